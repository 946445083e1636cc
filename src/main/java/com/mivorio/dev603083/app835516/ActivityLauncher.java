/*
 * Hands the intent straight to the given screen's startActivity and adds nothing of its own, so
 * the launch runs from that screen's task.
 */
package com.mivorio.dev603083.app835516;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts screens from other screens. Throws ActivityNotFoundException when nothing handles the
 * intent; callers catch it.
 */
final class ActivityLauncher {
	static void startActivity(Activity activity, Intent intent) {
		activity.startActivity(intent);
	}
}
