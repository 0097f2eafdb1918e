/*
 * Sends one HTTP request per instance on AsyncTask's worker thread and packs the outcome into a
 * Result, which onPostExecute hands to the ResponseCallback. The session cookie is shared by the
 * whole process in a static field backed by the preferences. Every request sends it, and any
 * Set-Cookie with the same name replaces it. A static set holds each task from onPreExecute until
 * it completes or is cancelled, so cancelAllRequests can reach it. Network, I/O, HTTP-status and
 * in-body error codes all become one code and message, so callers handle a single error path.
 */
package kr.co.ixrerel.fitrainer.api;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kr.co.ixrerel.fitrainer.R;
import kr.co.ixrerel.fitrainer.util.Constant;
import kr.co.ixrerel.fitrainer.util.Log;
import kr.co.ixrerel.fitrainer.util.SettingPreference;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request to the server. The arguments of execute are:
 * (url) for GET; (url, body, "POST"|"PUT"|"DELETE") for a JSON body, "" meaning none;
 * (url, Map fields, "PUT_FILE"|"POST_FILE", Map files) for multipart/form-data, where files maps
 * part names to local file paths.
 * Exactly one method of the callback (which may be null) runs on the UI thread, unless the task
 * was cancelled: then none does.
 */
public class HttpLoadTask extends AsyncTask<Object, Void, HttpLoadTask.Result> {
	private static final String COOKIE_NAME = "connect.sid";
	private static final String BOUNDARY = "----FitrainerFormBoundary7MA4YWxkTrZu0gW";
	private static final String LINE_END = "\r\n";
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 60000;

	/**
	 * Session cookie value; read back from the preferences when the process has been restarted.
	 */
	private static String sessionId;
	/**
	 * Guarded by its own monitor. It is changed on the UI thread when a task starts, completes or
	 * is cancelled, and by cancelAllRequests from any thread.
	 */
	private static final Set<HttpLoadTask> runningTasks = new HashSet<HttpLoadTask>();

	private Context mContext;
	private ResponseCallback mCallback;

	/**
	 * Outcome handed from the worker thread to onPostExecute: a body on success, else a code and
	 * message.
	 */
	static class Result {
		/**
		 * A non-null json means success. Otherwise code and msg describe the failure.
		 */
		JSONObject json;
		int code;
		String msg;
	}

	public HttpLoadTask(Context context, ResponseCallback callback) {
		mContext = context;
		mCallback = callback;
	}

	/**
	 * Cancels every request still running. Their callbacks never fire, so stale answers cannot
	 * overwrite newer ones. Safe from any thread.
	 */
	public static void cancelAllRequests() {
		synchronized (runningTasks) {
			for (HttpLoadTask task : runningTasks) {
				task.cancel(true);
			}
			runningTasks.clear();
		}
	}

	/**
	 * Forgets the session cookie kept in memory. Callers also clear the saved one with
	 * SettingPreference.clearSessionId().
	 */
	public static synchronized void clearCookie() {
		sessionId = null;
	}

	private static synchronized String getSessionId() {
		// Reloaded lazily from the prefs. If only clearCookie is called, the saved value comes
		// back on the next request.
		if (sessionId == null) {
			sessionId = SettingPreference.getSessionId();
		}
		return sessionId;
	}

	private static synchronized void setSessionId(String value) {
		sessionId = value;
		// Memory and prefs are updated together, so the cookie survives a process restart.
		SettingPreference.setPreference(COOKIE_NAME, value);
	}

	/**
	 * The system property fitrainer.base_url, when set, replaces the APIWrapper.base_url prefix.
	 */
	private static String resolveUrl(String url) {
		String base = System.getProperty("fitrainer.base_url");
		// URLs that do not start with APIWrapper.base_url are sent unchanged, even when the
		// property is set.
		if (base == null || !url.startsWith(APIWrapper.base_url)) {
			return url;
		}
		if (!base.endsWith("/")) {
			base += "/";
		}
		// Only the prefix is swapped: base_url followed by a path becomes the property value, a
		// slash, and that same path.
		return base + url.substring(APIWrapper.base_url.length());
	}

	@Override
	protected void onPreExecute() {
		synchronized (runningTasks) {
			runningTasks.add(this);
		}
	}

	@Override
	protected Result doInBackground(Object... params) {
		Result result = new Result();
		HttpURLConnection conn = null;
		try {
			String url = resolveUrl((String) params[0]);
			// Fewer than three arguments means a GET.
			String method = params.length > 2 ? (String) params[2] : "GET";
			Log.d("HttpLoadTask " + method + " " + url);

			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setUseCaches(false);
			conn.setRequestProperty("User-Agent", Constant.USER_AGENT);
			String sid = getSessionId();
			if (sid != null) {
				conn.setRequestProperty("Cookie", COOKIE_NAME + "=" + sid);
			}

			if ("PUT_FILE".equals(method) || "POST_FILE".equals(method)) {
				conn.setRequestMethod("PUT_FILE".equals(method) ? "PUT" : "POST");
				@SuppressWarnings("unchecked")
				Map<String, Object> fields = (Map<String, Object>) params[1];
				@SuppressWarnings("unchecked")
				Map<String, String> files = params.length > 3 ? (Map<String, String>) params[3] : null;
				writeMultipart(conn, fields, files);
			} else if (params.length > 2) {
				conn.setRequestMethod(method);
				String body = (String) params[1];
				// DELETE sends no body at all when it has none
				if ((body != null && body.length() > 0) || !"DELETE".equals(method)) {
					byte[] bytes = (body == null ? "" : body).getBytes("UTF-8");
					conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
					conn.setDoOutput(true);
					// A fixed length lets the body stream without chunked encoding or buffering
					// the whole body in the connection.
					conn.setFixedLengthStreamingMode(bytes.length);
					OutputStream out = conn.getOutputStream();
					out.write(bytes);
					out.close();
				}
			} else {
				conn.setRequestMethod("GET");
			}

			// getResponseCode sends the request. The cookie is read before the body, so error
			// responses can still renew the session.
			int status = conn.getResponseCode();
			readSessionCookie(conn);
			// getErrorStream may be null when there is no body, and then the text is empty.
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			String text = in == null ? "" : readText(in);
			Log.d("HttpLoadTask " + status + " " + url + " " + text);

			JSONObject json = null;
			try {
				// An unparsable body fails only on 2xx: for example, an empty 204 gives
				// ERROR_INVALID_JSON. On other statuses json stays null, and fillResult uses the
				// HTTP status and reason phrase.
				json = new JSONObject(text);
			} catch (JSONException e) {
				if (status < 300) {
					result.code = APIWrapper.ERROR_INVALID_JSON;
					result.msg = APIWrapper.ERROR_MSG_INVALID_JSON;
					return result;
				}
			}
			fillResult(result, status, json, conn.getResponseMessage());
		} catch (UnknownHostException e) {
			networkError(result, e);
		} catch (ConnectException e) {
			networkError(result, e);
		} catch (SocketTimeoutException e) {
			networkError(result, e);
		} catch (IOException e) {
			e.printStackTrace();
			result.code = APIWrapper.ERROR_IO_ERROR;
			result.msg = mContext.getString(R.string.util_error_io);
		} catch (Exception e) {
			e.printStackTrace();
			result.code = APIWrapper.ERROR_UNKNOWN;
			result.msg = mContext.getString(R.string.util_error_unknown);
		} finally {
			if (conn != null) {
				// Runs on every path, including the early return for invalid JSON.
				conn.disconnect();
			}
		}
		return result;
	}

	private void networkError(Result result, IOException e) {
		e.printStackTrace();
		result.code = APIWrapper.ERROR_NETWORK;
		result.msg = mContext.getString(R.string.util_error_network);
	}

	/**
	 * Success is a 2xx status whose body has no code other than 200 (in "result" or at the top).
	 * Otherwise the code is the body's, else the HTTP status, and the message is the body's
	 * "msg" or "message", else the HTTP reason phrase.
	 */
	private static void fillResult(Result result, int status, JSONObject json, String reason) {
		JSONObject envelope = null;
		if (json != null) {
			envelope = json.optJSONObject("result");
			// A "result" object without "code" is not used as the envelope. The top level is
			// checked instead, so {"code":200} still counts as the body's code.
			if (envelope == null || !envelope.has("code")) {
				envelope = json;
			}
		}
		boolean hasCode = envelope != null && envelope.has("code");
		// A non-numeric "code" falls back to the HTTP status.
		int code = hasCode ? envelope.optInt("code", status) : status;

		// Status 200 with {"result":{"code":401,"msg":"m"}} fails with code 401 and message "m".
		// Status 200 with {"code":200} succeeds.
		if (status >= 200 && status < 300 && (!hasCode || code == APIWrapper.STATUS_CODE_OK)) {
			result.json = json;
			return;
		}
		result.code = code;
		String msg = null;
		if (envelope != null) {
			msg = envelope.optString("msg", null);
			if (msg == null) {
				msg = envelope.optString("message", null);
			}
		}
		if (msg == null) {
			// For example, a 500 with a non-JSON body and no reason phrase gets the message "HTTP
			// 500".
			msg = reason != null ? reason : "HTTP " + status;
		}
		result.msg = msg;
	}

	private static void readSessionCookie(HttpURLConnection conn) {
		Map<String, List<String>> headers = conn.getHeaderFields();
		for (Map.Entry<String, List<String>> header : headers.entrySet()) {
			if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Set-Cookie")) {
				continue;
			}
			for (String cookie : header.getValue()) {
				// Only the name=value pair before the first ';' is examined. Attributes such as
				// Path are ignored.
				String pair = cookie.split(";", 2)[0].trim();
				if (pair.startsWith(COOKIE_NAME + "=")) {
					// Keeps everything after the cookie name and '='.
					setSessionId(pair.substring(COOKIE_NAME.length() + 1));
				}
			}
		}
	}

	/**
	 * Writes the text fields, then one part per file, with a fixed length so that no chunked
	 * encoding is needed.
	 */
	private static void writeMultipart(HttpURLConnection conn, Map<String, Object> fields, Map<String, String> files) throws IOException {
		List<Object> parts = new ArrayList<Object>();
		StringBuilder sb = new StringBuilder();
		if (fields != null) {
			for (Map.Entry<String, Object> field : fields.entrySet()) {
				sb.append("--").append(BOUNDARY).append(LINE_END);
				sb.append("Content-Disposition: form-data; name=\"").append(field.getKey()).append("\"").append(LINE_END);
				sb.append("Content-Type: text/plain; charset=UTF-8").append(LINE_END).append(LINE_END);
				sb.append(String.valueOf(field.getValue())).append(LINE_END);
			}
		}
		if (files != null) {
			for (Map.Entry<String, String> entry : files.entrySet()) {
				File file = new File(entry.getValue());
				String type = Util.getMimeType(file.getName());
				sb.append("--").append(BOUNDARY).append(LINE_END);
				sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey())
						.append("\"; filename=\"").append(file.getName()).append("\"").append(LINE_END);
				sb.append("Content-Type: ").append(type.length() > 0 ? type : "application/octet-stream").append(LINE_END).append(LINE_END);
				// Each file part's headers are stored as their own byte part. The file itself is
				// added as a File, so its content is streamed from disk later rather than held in
				// memory.
				parts.add(sb.toString().getBytes("UTF-8"));
				sb.setLength(0);
				parts.add(file);
				// The CRLF that ends the file's content begins the next part's bytes.
				sb.append(LINE_END);
			}
		}
		// The closing boundary carries a trailing "--" after the boundary string.
		sb.append("--").append(BOUNDARY).append("--").append(LINE_END);
		parts.add(sb.toString().getBytes("UTF-8"));

		long length = 0;
		for (Object part : parts) {
			// For example, 180 header bytes, a 5000-byte file and 2 + 50 trailing bytes give 5232.
			// The sum must equal the bytes actually written, or fixed-length streaming fails.
			length += part instanceof File ? ((File) part).length() : ((byte[]) part).length;
		}
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		conn.setDoOutput(true);
		conn.setFixedLengthStreamingMode(length);
		OutputStream out = conn.getOutputStream();
		byte[] buffer = new byte[8192];
		for (Object part : parts) {
			if (part instanceof File) {
				InputStream in = new FileInputStream((File) part);
				int n;
				// read returns -1 at the end of the file, which ends the loop.
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
				in.close();
			} else {
				out.write((byte[]) part);
			}
		}
		out.close();
	}

	private static String readText(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		// The body is decoded as UTF-8 whatever charset the response declares.
		return bytes.toString("UTF-8");
	}

	@Override
	protected void onPostExecute(Result result) {
		synchronized (runningTasks) {
			runningTasks.remove(this);
		}
		// With no callback the result is dropped, but the task has already left the running set.
		if (mCallback == null) {
			return;
		}
		if (result.json != null) {
			mCallback.onDataReceived(result.json);
		} else {
			mCallback.onError(result.code, result.msg);
		}
	}

	@Override
	protected void onCancelled(Result result) {
		synchronized (runningTasks) {
			runningTasks.remove(this);
		}
	}
}
