/*
 * Builds an article page from the arguments Bundle that newInstance fills. onCreateView reads them
 * back each time the view is made, so the page can be rebuilt when the fragment is recreated. The
 * WebView is held in a field only while the view exists, so that the refresh menu item can reach
 * it; onDestroyView clears the field again.
 */
package com.mivorio.dev603083.app835516;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * One article page: the title, the relative date and, in a WebView, the item's body, or with
 * openInApp its link. Links tapped in the body open in the browser; with openInApp they stay in
 * the page, and the refresh item of rss_content_options_menu reloads it.
 */
public class RSSContentFragment extends Fragment {
	private static final String ARG_TITLE = "title";
	private static final String ARG_LINK = "link";
	private static final String ARG_TEXT = "text";
	private static final String ARG_DATE = "date";
	private static final String ARG_OPEN_IN_APP = "openInApp";

	private WebView webView;

	static Fragment newInstance(String title, String link, String text, String date, boolean openInApp) {
		RSSContentFragment fragment = new RSSContentFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		args.putString(ARG_LINK, link);
		args.putString(ARG_TEXT, text);
		args.putString(ARG_DATE, date);
		args.putBoolean(ARG_OPEN_IN_APP, openInApp);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, the fragment's options menu items, refresh among them, never reach
		// onOptionsItemSelected.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		boolean openInApp = args.getBoolean(ARG_OPEN_IN_APP);
		String link = args.getString(ARG_LINK);

		View view = inflater.inflate(R.layout.rss_content_fragment, container, false);
		((TextView) view.findViewById(R.id.rss_content_title)).setText(args.getString(ARG_TITLE));
		((TextView) view.findViewById(R.id.rss_content_date)).setText(args.getString(ARG_DATE));

		webView = (WebView) view.findViewById(R.id.rss_content_web);
		// An empty or missing link falls back to the body text even when openInApp is set, because
		// there is no page to load.
		if (openInApp && link != null && !link.equals("")) {
			// With a client, links tapped in the page load in the page too.
			webView.setWebViewClient(new WebViewClient());
			webView.loadUrl(link);
		} else {
			// Without a client, a tapped link opens in the browser.
			webView.loadDataWithBaseURL(link, args.getString(ARG_TEXT), "text/html", "utf-8", null);
		}
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The null check covers a menu press after onDestroyView has dropped the view; the item
		// then goes on to the superclass.
		if (item.getItemId() == R.id.refresh && webView != null) {
			webView.reload();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroyView() {
		webView = null;
		super.onDestroyView();
	}
}
