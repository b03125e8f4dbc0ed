package com.pelvotix.sbs.error.tracking.android.intern;

import android.os.AsyncTask;

import com.pelvotix.sbs.error.tracking.android.intern.net.Async;
import com.pelvotix.sbs.error.tracking.android.intern.net.AsyncCallback;
import com.pelvotix.sbs.error.tracking.android.intern.net.HttpClient;
import com.pelvotix.sbs.error.tracking.android.intern.net.MalformedJsonException;
import com.pelvotix.sbs.error.tracking.android.intern.net.NetworkException;
import com.pelvotix.sbs.error.tracking.android.intern.utils.JSONUtils;
import com.pelvotix.sbs.error.tracking.android.intern.utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the one-off start metrics and error payloads, and keeps on disk any new error that could
 * not be delivered so it is retried on a later send.
 */
public class PayloadOutbox {

	private static final String METRICS_HAS_BEEN_SEND_KEY = "metricsHasBeenSend";

	/**
	 * Static, so every PayloadOutbox instance shares one flag. Volatile because it is read and
	 * written from the caller's thread and from the delivery tasks.
	 */
	public static volatile boolean metricsHasBeenSend;

	/**
	 * Filled while stored files are read and emptied by pruneSendErrors after a successful send. A
	 * concurrent queue because both happen on background tasks.
	 */
	final ConcurrentLinkedQueue<File> cachedErrorFiles = new ConcurrentLinkedQueue<File>();

	public PayloadOutbox() {
		setMetricsHasBeenSend(false);
	}

	/**
	 * Write a JSONObject to disk.
	 *
	 * @param object   object to store on disk
	 * @param filePath path on disk to store
	 * @throws IOException
	 */
	protected static void writeToFile(@NotNull JSONObject object,
									  @NotNull String filePath) throws IOException {

		Logger.v("Storing: " + object);
		Logger.v("Cache Path: " + filePath);

		OutputStreamWriter writer = null;
		try {
			// FileOutputStream truncates an existing file, so a second write to the same path
			// replaces the first payload.
			writer = new OutputStreamWriter(new FileOutputStream(filePath), Charset
					.forName("UTF-8").newEncoder());
			writer.write(object.toString());
			writer.flush();

			Logger.e(String.format("Saved unsent error to disk (%s) ", filePath));

		} finally {
			// Closing in finally releases the handle even when write throws; the IOException still
			// reaches the caller.
			if (writer != null) {
				writer.close();
			}
		}
	}

	/**
	 * Store the SBS Error payload on disk.
	 *
	 * @param error JSONObject of error to be sent
	 */
	public synchronized void saveErrorPayload(@NotNull JSONObject error) {
		try {
			// The name is the cache path plus the current millisecond, e.g. "<cache>/12345.json".
			// The cache path already ends in "/".
			writeToFile(error, String.format("%s%d.json",
					SBSErrorTrackingCore.getCachePath(),
					System.currentTimeMillis()));
		} catch (IOException e) {
			// The failure is only logged, so this payload is not kept anywhere.
			Logger.w("Unable to save sbs error.", e);
		}
	}

	/**
	 * Deliver all SBS Error payloads.
	 *
	 * @param background delivery of error payloads
	 * @param error      a {@link com.pelvotix.sbs.error.tracking.android.intern.Error} to report or null
	 *                   to just send cached payloads.
	 */
	public void sendAllPayloads(boolean background, @Nullable final Error error) {
		// Both calls start background work and return at once. Metrics go first, and an error is
		// never held back by them.
		deliverMetrics();
		deliverError(error);

		// ensure that this function is run synchronously when called from the
		// main thread
		if (background != true) {
			// This is a fixed five-second wait, not a join. The calling thread resumes after it
			// whether or not delivery finished.
			try {
				// free the main thread while we wait for network operations
				// to complete, but not forever
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				Logger.e("main thread couldn't wait for network thread to finish.", e);
			}
		}
	}

	/**
	 * Sends client metrics to the metrics endpoint, unless they have already been sent.
	 *
	 * @return access to the thread executing the stacked event.
	 */
	@Nullable
	public AsyncTask deliverMetrics() {

		// Before init has created the SBSInfo, nothing is sent and the flag stays unset, so a
		// later call still tries.
		if (SBSErrorTrackingCore.shared.getSbsInfo() == null
				|| SBSErrorTrackingCore.shared.getSbsInfo().invalid()) {
			return null;
		}

		if (metricsHasBeenSend()) {
			return null;
		}

		// Set before the task starts so that overlapping calls send the start request only once.
		// The catch below clears it again on failure.
		setMetricsHasBeenSend(true);

		return Async.safeAsync(new Runnable() {
			@Override
			public void run() {
				final JSONObject jsonOutput = PayloadBuilder.buildPayloadForStartRequest();
				try {
					Logger.v("Deliver Metrics.");

					final HttpResponse response = HttpClient.post(SBSErrorTrackingCore.getMetricsEndpoint(), jsonOutput);
					final String responseCode = String.valueOf(response.getStatusLine().getStatusCode());
					Logger.v(EntityUtils.toString(response.getEntity(), "UTF-8") + "[" + responseCode + "]");

					// The status is classified by the first digit of its decimal text; 2xx and 3xx
					// count as delivered.
					if (responseCode.startsWith("2")) {
						setMetricsHasBeenSend(true);
					} else if (responseCode.startsWith("3")) {
						// a redirect response is treated as delivered
						setMetricsHasBeenSend(true);
					} else if (responseCode.startsWith("4")) {
						throw new MalformedJsonException("The metrics json was malformed, remove it from any queue. [responseCode = " + responseCode + "]");
					} else if (responseCode.startsWith("5")) {
						throw new NetworkException("The backend is having temporary problems. Retry later. [responseCode = " + responseCode + "]");

					} else {
						throw new UnknownError("Server Status Response Code: " + responseCode);
					}

				} catch (final Exception e) {
					// Clearing the flag makes the next deliverMetrics call send again. This also
					// happens after a 4xx.
					Logger.w("Unable to send metrics, trying to send later.");
					setMetricsHasBeenSend(false);
				}
			}
		});
	}

	/**
	 * Sends the error to SBS Server
	 *
	 * @param error object to be sent to the SBS Server
	 */
	public void deliverError(@Nullable final Error error) {

		loadAllStoredErrors(new AsyncCallback() {
			@Override
			public void callback(@NotNull final Object result) {
				// Payloads read from disk come first, and the new error, if any, is appended last.
				final JSONArray mergedErrors = mergeErrors(result);

				JSONObject newError = new JSONObject();
				if (error != null) {
					newError = PayloadBuilder.buildErrorPayload(error);
					mergedErrors.put(newError);
				}

				// With nothing stored and no new error, no request is made.
				if (mergedErrors.length() < 1) {
					return;
				}

				final JSONObject finalNewError = newError;
				Async.safeAsync(new Runnable() {
					@Override
					public void run() {
						final JSONObject output = PayloadBuilder.buildPayload(mergedErrors);

						try {
							Logger.v("Deliver Errors.");
							final HttpResponse response = HttpClient.post(SBSErrorTrackingCore.getErrorEndpoint(), output);
							final String responseCode = String.valueOf(response.getStatusLine().getStatusCode());
							Logger.v(EntityUtils.toString(response.getEntity(), "UTF-8") + "[" + responseCode + "]");
							if (responseCode.startsWith("2")) {
								// Deletes every file recorded in cachedErrorFiles, including files
								// that were empty or could not be parsed.
								pruneSendErrors();
							} else if (responseCode.startsWith("3")) {
								// a redirect response is treated as delivered
								pruneSendErrors();
							} else if (responseCode.startsWith("4")) {
								throw new MalformedJsonException("The metrics json was malformed, remove it from any queue. [responseCode = " + responseCode + "]");
							} else if (responseCode.startsWith("5")) {
								throw new NetworkException("The backend is having temporary problems. Retry later. [responseCode = " + responseCode + "]");
							} else {
								throw new UnknownError("Server Status Response Code: " + responseCode);
							}
						} catch (final IOException e) {
							// Only the new error is written back. Stored files are not pruned on
							// failure, so they go out again next time. After a 4xx the new error
							// is dropped.
							if (error != null && !(e instanceof MalformedJsonException)) {
								Logger.w("Could not send error(s) to SBSErrorTracking, saving to disk to send later.", e);
								// Failed to send, just store this sbs
								// error for now
								saveErrorPayload(finalNewError);
							}
						}
					}
				});
			}
		});
	}

	/**
	 * Returns an empty array when result is not a List or is empty. Only the first element's type
	 * is checked. Entries with an empty userId get the current one.
	 */
	public JSONArray mergeErrors(@NotNull Object result) {
		JSONArray mergedErrors = new JSONArray();
		if (result instanceof List<?> == false) {
			return mergedErrors;
		}

		List list = (List) result;
		if (list.isEmpty()) {
			return mergedErrors;
		}

		Object arrayItem = list.get(0);

		if (!(arrayItem instanceof JSONObject)) {
			throw new AssertionError("Not a JSONObject: " + arrayItem.getClass().getSimpleName());
		}

		for (int i = 0; i < list.size(); i++) {

			final JSONObject output = (JSONObject) list.get(i);

			try {
				// get throws when "userId" is absent; that is logged and the object is still
				// added.
				if (output.get("userId").equals("")) {
					output.put("userId", SBSErrorTrackingCore.shared.getSbsInfo().userId);
				}
			} catch (JSONException e) {
				Logger.e(e.getMessage(), e);
			}

			mergedErrors.put(output);
			Logger.v("Adding " + output.toString());
		}

		return mergedErrors;
	}

	protected boolean metricsHasBeenSend() {
		return metricsHasBeenSend;
	}

	/**
	 * Writes the static field through the instance, so the change applies to every instance.
	 */
	void setMetricsHasBeenSend(boolean metricsHasBeenSend) {
		this.metricsHasBeenSend = metricsHasBeenSend;
	}


	/**
	 * Load all stored error files and create a new List<JSONObject>.
	 *
	 * @param c callback which is executed on a separate thread
	 */
	public void loadAllStoredErrors(@NotNull final AsyncCallback c) {
		// The callback runs only when the cache directory exists. Otherwise deliverError sends
		// nothing, not even a new error.
		Async.safeAsync(new Runnable() {
			@Override
			public void run() {
				final File exceptionDir = new File(SBSErrorTrackingCore.getCachePath());

				final List<JSONObject> errors = new ArrayList<JSONObject>();

				if (exceptionDir.exists() && exceptionDir.isDirectory()) {
					for (File error : exceptionDir.listFiles()) {

						try {
							// Recorded before reading, so a file that fails to parse is still
							// deleted by the next successful send.
							cachedErrorFiles.add(error);

							final Scanner reader = new Scanner(new BufferedReader(new InputStreamReader(
									new FileInputStream(error),
									Charset.forName("UTF-8").newEncoder().charset())));

							StringBuffer sb = new StringBuffer();

							// nextLine drops line breaks and the lines are joined directly. This
							// suits the single-line JSON that writeToFile produces.
							while (reader.hasNextLine()) {
								sb.append(reader.nextLine());
							}
							reader.close();

							if (sb.length() > 0) {
								errors.add(JSONUtils.saveStringToJSONObject(sb.toString()));
							}
						} catch (final Exception e) {
							Logger.w("Problem sending unsent error from disk", e);
						}
					}
					c.callback(errors);
				}
			}
		});
	}

	/**
	 * Free up space by removing any stored sbs errors.
	 */
	protected void pruneSendErrors() {
		for (final File cacheFile : cachedErrorFiles) {
			Logger.d("Deleting sent error file " + cacheFile.getName());
			cacheFile.delete();
		}
		cachedErrorFiles.clear();
	}
}
