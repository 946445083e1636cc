// Stand-in for the Android support library's LinearLayoutManager (vertical): reads and sets the
// scroll position of the RecyclerView stand-in it is set on.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager {
	RecyclerView recyclerView;

	public LinearLayoutManager(Context context) {
	}

	public int findFirstCompletelyVisibleItemPosition() {
		return recyclerView == null ? RecyclerView.NO_POSITION : recyclerView.findFirstCompletelyVisibleItemPosition();
	}

	public void scrollToPosition(int position) {
		// Dropped when unattached; the real one keeps it for first layout.
		if (recyclerView != null) {
			recyclerView.scrollToPosition(position);
		}
	}
}
