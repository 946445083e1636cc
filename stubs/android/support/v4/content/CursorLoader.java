// Stand-in for the Android support library's CursorLoader: hands the query on to the framework's
// android.content.CursorLoader, built with the support class's six arguments.
package android.support.v4.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class CursorLoader extends Loader<Cursor> {
	public CursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		super(new android.content.CursorLoader(context, uri, projection, selection, selectionArgs, sortOrder));
	}
}
