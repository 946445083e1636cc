package com.mivorio.dev603083.app835516;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

// use this class to store helper methods having to do with activities.
final class ActivityHelper {

	// Use this method to get the current activity index (according to the current order of the array defined in the
	// XML arrays file, which maps the index of this activity to the class name).
	static int getActivityIndex(Context context) {
		// Stays -1 when the context's class is not listed in the array.
		int value = -1;
		String[] classNames;
		String compareClassName, activityClassName;
		activityClassName = context.getClass().getName();
		// Array entries are relative to the package, so the package name and a dot are prefixed
		// before comparing.
		compareClassName = context.getPackageName() + ".";

		classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		for (int i = 0, maxIndex = classNames.length; i < maxIndex; i++) {
			if (activityClassName.equals(compareClassName + classNames[i])) {
				value = i;
				break;
			}
		}
		return value;
	}

	// Use this method to get the activity index stored in the XML arrays file, which maps the
	// index of this activity to the class name. The method starts reading with the 000 array and continues to read
	// subsequent arrays until it finds a match.
	static int getActivityIndexByName(Context context, String activityName) {
		int value = -1;
		String[] classNames;
		String compareClassName;
		// Arrays are searched in this order and the first match wins.
		int[] arrays = new int[]{
				R.array.activity_000_classes
		};

		for (int arrayId : arrays) {
			classNames = context.getResources().getStringArray(arrayId);
			compareClassName = context.getPackageName() + ".";
			for (int i = 0, maxIndex = classNames.length; i < maxIndex; i++) {
				if (activityName.equals(compareClassName + classNames[i])) {
					value = i;
					break;
				}
			}
			// The returned index is relative to the array that matched, not a running total across
			// arrays.
			if (value > -1) {
				break;
			}
		}
		return value;
	}


	static String getActivityTitle(Context context, int id) {
		String[] titleArray = context.getResources().getStringArray(R.array.activity_000_titles);
		// Out-of-range ids, including the -1 the lookups return, give an empty title.
		if (titleArray != null && id >= 0 && id < titleArray.length) {
			return titleArray[id];
		} else {
			return "";
		}
	}

	/**
	 * Returns false for unhandled items so the caller can fall back to the default menu handling.
	 */
	static boolean handleMenuItem(AppCompatActivity ctx, MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				return ActivityNavigation.navigateUp(ctx);
			case R.id.about:
				return ActivityNavigation.showAbout(ctx);
			default:
				break;
		}
		return false;
	}
}
