/*
 * Runs as a started service. Each start intent other than a cancel is queued on a single worker
 * thread, which downloads FROM_URI into TO_PATH and answers with local broadcasts named BROADCAST
 * plus a status. A cancel is handled on the main thread: it adds the URI to the cancelled set and,
 * if that URI is the one running, disconnects its connection. The worker checks the set before
 * connecting, before every read and after each read timeout. pending counts queued and running
 * requests, and the service stops itself once that count drops to zero.
 */
package com.mivorio.dev603083.app835516;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one request at a time on its own worker thread, and
 * reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry
 * every extra of the request. CANCEL is handled as it arrives, so it reaches the running download
 * as well as queued ones.
 */
public class FileDownloader extends Service {

	private static final String ACTION_CANCEL = "com.mivorio.dev603083.app835516.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.mivorio.dev603083.app835516.FileDownloader.broadcast.";
	private static final String EXTRA = "com.mivorio.dev603083.app835516.extra.";
	/** A blocked read wakes up this often, so a Cancel reaches a download whose host has gone silent. */
	private static final int READ_TIMEOUT_MS = 2000;

	/**
	 * With one thread, downloads run one after another in the order they were started, so
	 * runningUri and runningConnection describe at most one download at any time.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * The set is written on the main thread and read on the worker, hence the synchronized set.
	 * download removes its URI when it ends, so a later request for the same URI starts clean.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
	private volatile String runningUri;
	private volatile HttpURLConnection runningConnection;

	private Handler handler;
	private LocalBroadcastManager broadcastManager;
	/** Requests queued or running; main thread only. */
	private int pending;
	/**
	 * stopSelf(int) stops the service only when its id is the newest start. Passing the latest id
	 * lets the service stop once pending reaches zero, while a newer start keeps it alive.
	 */
	private int lastStartId;

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		lastStartId = startId;
		if (ACTION_CANCEL.equals(intent.getAction())) {
			String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
			// With nothing queued or running there is nothing to cancel, so this start simply
			// ends.
			if (pending > 0 && fromUri != null) {
				cancelled.add(fromUri);
				HttpURLConnection connection = runningConnection;
				if (fromUri.equals(runningUri) && connection != null) {
					// disconnect() waits for a blocked read to return, so it runs off the main thread.
					new Thread(connection::disconnect).start();
				}
			} else {
				stopSelf(startId);
			}
		} else {
			pending++;
			worker.execute(new Runnable() {
				@Override
				public void run() {
					download(intent);
					// pending is only touched on the main thread, so the decrement is posted there
					// instead of being done on the worker.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (--pending == 0) {
								stopSelf(lastStartId);
							}
						}
					});
				}
			});
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		worker.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void download(Intent request) {
		String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
		File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
		HttpURLConnection connection = null;
		runningUri = fromUri;
		try {
			// Catches a cancel that arrived while the request was still waiting in the queue.
			if (cancelled.contains(fromUri)) {
				send("CANCELLED", request);
				return;
			}
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			runningConnection = connection;
			connection.setReadTimeout(READ_TIMEOUT_MS);
			String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300) {
				sendError(request, getString(R.string.file_downloader_error_http, code, connection.getResponseMessage()));
				return;
			}
			String contentType = connection.getContentType();
			if (isUnacceptable(contentType, request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"))) {
				sendError(request, getString(R.string.file_downloader_error_content_type, contentType));
				return;
			}
			// The length is -1 when the host sends none. The completeness check below is then
			// skipped, and TOTAL_BYTES carries -1.
			long totalBytes = connection.getContentLength();
			send("DOWNLOADING", request);

			long progressBytes = 0;
			// Starting at 0 makes the first chunk report at once; later reports come at most every
			// 500 ms.
			long lastReport = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[16384];
				int count;
				while (!cancelled.contains(fromUri) && (count = read(in, buffer, fromUri)) != -1) {
					out.write(buffer, 0, count);
					progressBytes += count;
					long now = System.currentTimeMillis();
					if (now - lastReport >= 500) {
						lastReport = now;
						sendProgress(request, progressBytes, totalBytes);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (cancelled.contains(fromUri)) {
				file.delete();
				send("CANCELLED", request);
			} else if (totalBytes >= 0 && progressBytes < totalBytes) {
				// The host closed the connection before the whole file arrived.
				file.delete();
				// For example, if 600 bytes of a 1000-byte file arrive, the partial file is
				// removed and the error message carries both numbers.
				sendError(request, getString(R.string.file_downloader_error_incomplete, progressBytes, totalBytes));
			} else {
				// The last throttled report may be stale, so a final PROGRESS with the full count
				// goes out before DOWNLOADED.
				sendProgress(request, progressBytes, totalBytes);
				send("DOWNLOADED", request);
			}
		} catch (IOException e) {
			file.delete();
			// A disconnect from onStartCommand makes the blocked read throw, so that IOException
			// is reported as CANCELLED rather than as an error.
			if (cancelled.contains(fromUri)) {
				send("CANCELLED", request);
			} else {
				sendError(request, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			runningConnection = null;
			runningUri = null;
			cancelled.remove(fromUri);
		}
	}

	/** Reads again after each timeout while the download is not cancelled; -1 once it is. */
	private int read(InputStream in, byte[] buffer, String fromUri) throws IOException {
		while (true) {
			try {
				return in.read(buffer);
			} catch (SocketTimeoutException e) {
				if (cancelled.contains(fromUri)) {
					return -1;
				}
			}
		}
	}

	/** Compares the type without parameters such as charset, ignoring case. */
	private static boolean isUnacceptable(String contentType, ArrayList<String> unacceptable) {
		if (contentType == null || unacceptable == null) {
			return false;
		}
		// A type such as "text/html; charset=UTF-8" is cut to "text/html", which matches a listed
		// "TEXT/HTML".
		String type = contentType.split(";")[0].trim();
		for (String name : unacceptable) {
			if (type.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	private Intent reply(String what, Intent request) {
		Intent broadcast = new Intent(BROADCAST + what);
		// LocalBroadcastManager matches intents like any other intent filter, so a receiver's
		// filter must list CATEGORY_DEFAULT to get these broadcasts.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Every extra of the request is copied, so receivers can tell downloads apart by FROM_URI
		// or TO_PATH.
		broadcast.putExtras(request);
		return broadcast;
	}

	private void send(String what, Intent request) {
		broadcastManager.sendBroadcast(reply(what, request));
	}

	private void sendProgress(Intent request, long progressBytes, long totalBytes) {
		Intent broadcast = reply("PROGRESS", request);
		broadcast.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
		broadcast.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void sendError(Intent request, String message) {
		Intent broadcast = reply("ERROR", request);
		broadcast.putExtra(EXTRA + "ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(broadcast);
	}
}
