/*
 * Hands the URL to the system as a view intent, and the system picks the app; when no app can
 * handle it, ActivityNotFoundException goes to the caller.
 */
package com.mivorio.dev603083.app835516;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a link in the user's browser. Throws ActivityNotFoundException when no app can show it;
 * callers catch it.
 */
final class BrowserLauncher {
	static void openUrl(Activity activity, String url) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
