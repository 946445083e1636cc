// Stand-in for the Android support library's AppCompatActivity: the support action bar calls
// hand on to the framework Activity's own action bar (setActionBar, getActionBar,
// invalidateOptionsMenu).
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {
	private ActionBar supportActionBar;

	public void setSupportActionBar(Toolbar toolbar) {
		setActionBar(toolbar);
		supportActionBar = null;
	}

	public ActionBar getSupportActionBar() {
		android.app.ActionBar actionBar = getActionBar();
		if (actionBar == null) {
			return null;
		}
		if (supportActionBar == null || supportActionBar.actionBar != actionBar) {
			supportActionBar = new ActionBar(actionBar);
		}
		return supportActionBar;
	}

	public void supportInvalidateOptionsMenu() {
		invalidateOptionsMenu();
	}
}
