// Stand-in for the Android support library's v7 ActionBar: wraps the framework's
// android.app.ActionBar. The code calls some members by their obfuscated names; the meanings of
// a(), b() and the three boolean setters are read from the one caller (the preferences screen),
// and are a best reading, not a certainty:
//   a()          show()
//   b()          no effect (its meaning cannot be told from the caller)
//   a(boolean)   setDisplayHomeAsUpEnabled
//   b(boolean)   setHomeButtonEnabled
//   c(boolean)   setDisplayUseLogoEnabled
//   a(int)       setTitle(int)
package android.support.v7.app;

public class ActionBar {
	final android.app.ActionBar actionBar;

	ActionBar(android.app.ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	public void setTitle(int resId) {
		actionBar.setTitle(resId);
	}

	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
		actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	public void setHomeButtonEnabled(boolean enabled) {
		actionBar.setHomeButtonEnabled(enabled);
	}

	public void show() {
		actionBar.show();
	}

	public void a() {
		show();
	}

	public void b() {
	}

	public void a(boolean showHomeAsUp) {
		setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	public void b(boolean enabled) {
		setHomeButtonEnabled(enabled);
	}

	public void c(boolean useLogo) {
		actionBar.setDisplayUseLogoEnabled(useLogo);
	}

	public void a(int resId) {
		setTitle(resId);
	}
}
