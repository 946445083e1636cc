// Stand-in for the Android support library's v7 Toolbar: the framework's android.widget.Toolbar
// under the support name, so layouts and setSupportActionBar can use it.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {
	public Toolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
