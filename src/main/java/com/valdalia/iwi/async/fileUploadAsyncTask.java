/*
 * The multipart body is built in three pieces: the form fields and the file part's headers as one
 * in-memory head, the file itself streamed from disk, and a short closing tail. The total length
 * is known before sending, so the connection streams the body instead of buffering it.
 * doInBackground runs on a worker thread and returns a FileTransferResult. onProgressUpdate and
 * onPostExecute run on the main thread: the first drives the progress message, the second shows a
 * toast or sends the link.
 */
package com.valdalia.iwi.async;

import android.os.AsyncTask;
import android.widget.Toast;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.data.ProgressMessage;
import com.valdalia.iwi.managers.Attacher.FileTransferData;
import com.valdalia.iwi.managers.Attacher.FileTransferResult;
import com.valdalia.iwi.managers.IwiPreferences;
import com.valdalia.iwi.util.Constants;
import com.valdalia.iwi.util.IWILOG;
import com.valdalia.iwi.util.JSONUtil;
import com.valdalia.iwi.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads one file to the gateway's HTTP upload path as multipart/form-data (fields "sessid" and
 * "request_id", the file in part "file") and moves the chat's progress message along as the bytes
 * go out. The gateway answers {"url": ...}; that link is then sent to the buddy as a chat message.
 * A failed upload ends with a result whose msg is null.
 */
public class fileUploadAsyncTask extends AsyncTask<FileTransferData, Integer, FileTransferResult> {

	private static final String TAG = fileUploadAsyncTask.class.getSimpleName();
	private static final String UPLOAD_PATH = "/user/upload";
	private static final String CRLF = "\r\n";
	/**
	 * In milliseconds; both the connect and the read wait up to 60 s.
	 */
	private static final int TIMEOUT = 60 * 1000;

	private final ProgressMessage progressMessage;

	public fileUploadAsyncTask(ProgressMessage pm) {
		this.progressMessage = pm;
	}

	@Override
	protected FileTransferResult doInBackground(FileTransferData... params) {
		// Only the first argument is used, so execute must be given at least one FileTransferData.
		final FileTransferData data = params[0];
		final File file = new File(data.fileUrl);
		final String url = IwiPreferences.getAddress(IwiPreferences.HTTP_BASE_URL, Constants.REST_RPC_POST_URL) + UPLOAD_PATH;
		final String boundary = "----iwi" + Util.getRandomString(16);

		// The type is guessed from the file name's extension; an unknown extension falls back to
		// the generic binary type.
		String mime = URLConnection.guessContentTypeFromName(file.getName());
		if (mime == null)
			mime = "application/octet-stream";

		StringBuilder head = new StringBuilder();
		String sessid = IWI.dispatcher.getSSID();
		// With no session id, the sessid part is left out entirely rather than sent empty.
		if (sessid != null)
			appendField(head, boundary, "sessid", sessid);
		appendField(head, boundary, "request_id", data.requestId);
		head.append("--").append(boundary).append(CRLF);
		head.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(file.getName()).append("\"").append(CRLF);
		head.append("Content-Type: ").append(mime).append(CRLF).append(CRLF);
		// The tail ends the file's bytes with CRLF, then the closing delimiter, which is the
		// boundary wrapped in "--".
		String tail = CRLF + "--" + boundary + "--" + CRLF;

		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			byte[] headBytes = head.toString().getBytes("UTF-8");
			byte[] tailBytes = tail.getBytes("UTF-8");
			long fileLength = file.length();
			in = new FileInputStream(file);

			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			conn.setRequestProperty("User-Agent", Util.userAgent);
			// The declared length must equal the bytes written, for example a 300-byte head, a
			// 10000-byte file and a 33-byte tail give 10333. A file that changes size while
			// uploading breaks this.
			conn.setFixedLengthStreamingMode(headBytes.length + fileLength + tailBytes.length);

			OutputStream out = conn.getOutputStream();
			out.write(headBytes);
			byte[] chunk = new byte[8192];
			long sent = 0;
			// Starting at -1 makes the first chunk always publish.
			int lastPercent = -1;
			int n;
			while ((n = in.read(chunk)) != -1) {
				out.write(chunk, 0, n);
				sent += n;
				// The long arithmetic keeps sent*100 from overflowing. For example, 8192 of 20000
				// bytes gives 819200/20000 = 40 after integer division. The fileLength check
				// avoids dividing by zero.
				int percent = fileLength > 0 ? (int) (sent * 100 / fileLength) : 100;
				// Publishing only on a change caps progress updates at about 101, whatever the
				// file size.
				if (percent != lastPercent) {
					lastPercent = percent;
					publishProgress(percent);
				}
			}
			out.write(tailBytes);
			out.close();

			int code = conn.getResponseCode();
			// Any status outside 200 to 299 counts as a failure.
			if (code / 100 != 2) {
				IWILOG.e(TAG, "upload of " + data.fileUrl + " answered " + code);
				return new FileTransferResult(null, data.buddyKey, data.requestId);
			}
			JSONObject reply = new JSONObject(AsyncHttpPost.readAll(conn.getInputStream()));
			return new FileTransferResult(JSONUtil.getString("url", reply), data.buddyKey, data.requestId);
		}
		catch (IOException e) {
			IWILOG.e(TAG, "upload of " + data.fileUrl + " failed: " + e);
		}
		catch (JSONException e) {
			IWILOG.e(TAG, "bad upload reply for " + data.fileUrl + ": " + e);
		}
		finally {
			if (in != null) {
				try {
					in.close();
				}
				catch (IOException e) {
				}
			}
			if (conn != null)
				conn.disconnect();
		}
		// Reached only after an IO or JSON exception was caught above.
		return new FileTransferResult(null, data.buddyKey, data.requestId);
	}

	/**
	 * Appends one part: the delimiter line, its header, a blank line, then the value and CRLF.
	 */
	private static void appendField(StringBuilder sb, String boundary, String name, String value) {
		sb.append("--").append(boundary).append(CRLF);
		sb.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(CRLF).append(CRLF);
		sb.append(value).append(CRLF);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		progressMessage.setMax(100);
		progressMessage.setProgress(values[0]);
		// The progress bar shows new values only when the conversation binds its views again.
		IWI.im.invalidateConversations();
	}

	@Override
	protected void onPostExecute(FileTransferResult result) {
		// A null msg is the single signal for every failure path in doInBackground.
		if (result.msg == null) {
			Util.showToast(IWI.getInstance(), Util.getRString(R.string.failed), Toast.LENGTH_LONG);
			return;
		}
		IWILOG.i(TAG, "uploaded " + result.requestId + ": " + result.msg);
		IWI.im.sendMessage(result.msg, result.buddyKey);
	}
}
