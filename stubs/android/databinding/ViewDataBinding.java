// Stand-in for the Android data binding library's ViewDataBinding: a plain base holding the
// bound layout's root view (obfuscated field b_3, getRoot) and a(int, Object) = setVariable,
// which a binding overrides for the variables it has; this base has none and returns false.
package android.databinding;

import android.view.View;

public class ViewDataBinding {
	public final View b_3;

	protected ViewDataBinding(View root) {
		this.b_3 = root;
	}

	public boolean a(int variableId, Object value) {
		return false;
	}
}
