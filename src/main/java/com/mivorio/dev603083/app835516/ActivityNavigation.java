/*
 * Works out where Up leads from the names a MivorioActivity lists, starts that screen, and builds
 * the About dialog from the package's version name. getParentClassName reads only the screen's own
 * class name and package name and keeps no state. navigateUp calls it and returns false when it
 * finds no parent, so the caller can fall back to other handling. Both entry points return true
 * when they handled the action.
 */
package com.mivorio.dev603083.app835516;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AppCompatActivity;

/**
 * Up navigation and the About dialog for the options menu (see ActivityHelper.handleMenuItem).
 */
final class ActivityNavigation {

	private ActivityNavigation() {
	}

	/**
	 * Returns the full class name of the screen Up leads to, or null when there is none.
	 * The names come from the screen's getParentClassNamesArray() (relative to the package;
	 * the first entry is the app's home):
	 * a screen whose class name extends an entry (e.g. "Podcast39749_Episode" and
	 * "Podcast39749") goes up to that entry; any other listed screen goes up to the home.
	 * The home itself and screens outside the list have no parent.
	 */
	static String getParentClassName(Activity activity) {
		if (!(activity instanceof MivorioActivity)) {
			return null;
		}
		String[] names = ((MivorioActivity) activity).getParentClassNamesArray();
		if (names == null || names.length == 0) {
			return null;
		}
		// Entries are relative names, so each one is turned into a full class name under the
		// package; package a.b with entry Music gives a.b.Music.
		String prefix = activity.getPackageName() + ".";
		String className = activity.getClass().getName();
		boolean listed = false;
		// A prefix match returns at once, so the first entry in the list that prefixes the class
		// name wins, even over an exact entry further on.
		for (String name : names) {
			String candidate = prefix + name;
			if (className.equals(candidate)) {
				listed = true;
			} else if (className.startsWith(candidate)) {
				return candidate;
			}
		}
		String home = prefix + names[0];
		// With names {Main, Music}: class pkg.Music is listed and is not home, so Up goes to
		// pkg.Main; class pkg.Main is home and returns null.
		if (listed && !className.equals(home)) {
			return home;
		}
		return null;
	}

	/**
	 * Starts the parent screen, clearing the screens above it, and finishes this one.
	 * Returns false when there is no parent.
	 */
	static boolean navigateUp(AppCompatActivity activity) {
		String parent = getParentClassName(activity);
		if (parent == null) {
			return false;
		}
		Intent upIntent = new Intent();
		upIntent.setClassName(activity, parent);
		// If an instance of the parent is already in the task, CLEAR_TOP brings it forward and
		// closes the screens above it instead of stacking a new copy.
		upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(upIntent);
		activity.finish();
		return true;
	}

	/**
	 * Shows the About dialog: the app's name and version.
	 */
	static boolean showAbout(AppCompatActivity activity) {
		// Stays empty when the lookup fails, and the dialog still shows with an empty version.
		String version = "";
		try {
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Our own package is always installed.
		}
		new AlertDialog.Builder(activity)
				.setTitle(R.string.app_name)
				.setMessage(activity.getString(R.string.about_version, version))
				.setPositiveButton(android.R.string.ok, null)
				.show();
		return true;
	}
}
