// Stand-in for the Android support library's LocalBroadcastManager: one instance per process
// that delivers intents to the receivers registered with it. Matching uses IntentFilter.match on
// action, type, scheme, data and categories; delivery is asynchronous on the main looper, as in
// the real class.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * The library also has sendBroadcastSync, which delivers on the calling thread; it is absent here.
 */
public final class LocalBroadcastManager {
	private static final int MSG_EXEC_PENDING_BROADCASTS = 1;
	private static final Object lock = new Object();
	private static LocalBroadcastManager instance;

	private final Context appContext;
	private final HashMap<BroadcastReceiver, ArrayList<ReceiverRecord>> receivers = new HashMap<>();
	private final HashMap<String, ArrayList<ReceiverRecord>> actions = new HashMap<>();
	private final ArrayList<BroadcastRecord> pendingBroadcasts = new ArrayList<>();
	private final Handler handler;

	private static final class ReceiverRecord {
		final IntentFilter filter;
		final BroadcastReceiver receiver;
		boolean broadcasting;
		boolean dead;

		ReceiverRecord(IntentFilter filter, BroadcastReceiver receiver) {
			this.filter = filter;
			this.receiver = receiver;
		}
	}

	private static final class BroadcastRecord {
		final Intent intent;
		final ArrayList<ReceiverRecord> receivers;

		BroadcastRecord(Intent intent, ArrayList<ReceiverRecord> receivers) {
			this.intent = intent;
			this.receivers = receivers;
		}
	}

	/**
	 * The library creates one instance per process and keeps it, ignoring any later context.
	 */
	public static LocalBroadcastManager getInstance(Context context) {
		synchronized (lock) {
			// One application per process, so one instance; a new application (a new Robolectric
			// test) gets a fresh instance rather than the previous one's receivers.
			Context app = context.getApplicationContext();
			if (instance == null || instance.appContext != app) {
				instance = new LocalBroadcastManager(app);
			}
			return instance;
		}
	}

	private LocalBroadcastManager(Context context) {
		appContext = context;
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MSG_EXEC_PENDING_BROADCASTS) {
					executePendingBroadcasts();
				} else {
					super.handleMessage(msg);
				}
			}
		};
	}

	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		synchronized (receivers) {
			ReceiverRecord entry = new ReceiverRecord(filter, receiver);
			ArrayList<ReceiverRecord> filters = receivers.get(receiver);
			if (filters == null) {
				filters = new ArrayList<>(1);
				receivers.put(receiver, filters);
			}
			filters.add(entry);
			for (int i = 0; i < filter.countActions(); i++) {
				String action = filter.getAction(i);
				ArrayList<ReceiverRecord> entries = actions.get(action);
				if (entries == null) {
					entries = new ArrayList<>(1);
					actions.put(action, entries);
				}
				entries.add(entry);
			}
		}
	}

	public void unregisterReceiver(BroadcastReceiver receiver) {
		synchronized (receivers) {
			ArrayList<ReceiverRecord> filters = receivers.remove(receiver);
			if (filters == null) {
				return;
			}
			for (ReceiverRecord record : filters) {
				record.dead = true;
				for (int i = 0; i < record.filter.countActions(); i++) {
					String action = record.filter.getAction(i);
					ArrayList<ReceiverRecord> entries = actions.get(action);
					if (entries != null) {
						for (int k = entries.size() - 1; k >= 0; k--) {
							ReceiverRecord entry = entries.get(k);
							if (entry.receiver == receiver) {
								entry.dead = true;
								entries.remove(k);
							}
						}
						if (entries.isEmpty()) {
							actions.remove(action);
						}
					}
				}
			}
		}
	}

	/**
	 * Queues the intent for every receiver whose filter matches it; returns whether any matched.
	 */
	public boolean sendBroadcast(Intent intent) {
		synchronized (receivers) {
			String action = intent.getAction();
			String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
			Uri data = intent.getData();
			String scheme = intent.getScheme();
			Set<String> categories = intent.getCategories();

			ArrayList<ReceiverRecord> entries = actions.get(action);
			if (entries == null) {
				return false;
			}
			ArrayList<ReceiverRecord> matched = null;
			for (ReceiverRecord entry : entries) {
				if (entry.broadcasting) {
					continue;
				}
				int match = entry.filter.match(action, type, scheme, data, categories, "LocalBroadcastManager");
				if (match >= 0) {
					if (matched == null) {
						matched = new ArrayList<>();
					}
					matched.add(entry);
					entry.broadcasting = true;
				}
			}
			if (matched == null) {
				return false;
			}
			for (ReceiverRecord entry : matched) {
				entry.broadcasting = false;
			}
			pendingBroadcasts.add(new BroadcastRecord(intent, matched));
			if (!handler.hasMessages(MSG_EXEC_PENDING_BROADCASTS)) {
				handler.sendEmptyMessage(MSG_EXEC_PENDING_BROADCASTS);
			}
			return true;
		}
	}

	private void executePendingBroadcasts() {
		while (true) {
			BroadcastRecord[] broadcasts;
			synchronized (receivers) {
				int count = pendingBroadcasts.size();
				if (count <= 0) {
					return;
				}
				broadcasts = pendingBroadcasts.toArray(new BroadcastRecord[count]);
				pendingBroadcasts.clear();
			}
			for (BroadcastRecord broadcast : broadcasts) {
				for (ReceiverRecord record : broadcast.receivers) {
					if (!record.dead) {
						record.receiver.onReceive(appContext, broadcast.intent);
					}
				}
			}
		}
	}
}
