/*
 * Batches error reports as JSON and posts them to the backend through ErrorReporter. The public
 * logToBackend captures the caller's stack, builds a record and queues it. The first record added
 * to an empty queue schedules a send one second later on the static handler, so records logged
 * within that second go out together.
 */
package com.valdalia.iwi.util;

import android.os.Handler;

import com.valdalia.iwi.IWI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorMonitorSender {
	private static final String TAG = "ErrorMonitorSender";
	/**
	 * Created when the class loads, so it posts to the Looper of the thread that first touches
	 * this class.
	 */
	private static Handler handler = new Handler();
	private static boolean loggingError = false;
	private static List<JSONObject> queuedErrors = new ArrayList<JSONObject>();
	private static Runnable sendErrorsToBackend = new Runnable() {
		@Override
		public void run() {
			// Under the queue's lock, so an error logged meanwhile waits and then schedules its own send.
			synchronized (queuedErrors) {
				try {
					for (JSONObject message : queuedErrors)
						ErrorReporter.getInstance(IWI.getInstance()).sendLoggedError(message);
				} catch(Exception e) {
					IWILOG.w(TAG, "exception actually sending errors to backend");
				}
				queuedErrors.clear();
			}
		}
	};
	
	/**
	 * Empty; calling it only forces class loading, and with it the creation of the handler on the
	 * calling thread.
	 */
	public static void init() {}
	
	private static void logToBackend(String tag, int line, String filename, String message, String level, String stackTrace) throws JSONException {
		JSONObject jsonOutput = new JSONObject();
		String pathName = "iwi/" + Util.appVersion + "/" + filename;
		jsonOutput.put("service","Android");
		jsonOutput.put("shard", 0);
		jsonOutput.put("levelname",level);
		jsonOutput.put("pathname",pathName);
		jsonOutput.put("lineno", line);
		jsonOutput.put("levelno",40); //40 is just the number logging uses for ERROR
		jsonOutput.put("message",String.format("%s: %d : %s %n%n%s", pathName, line, message, stackTrace));
		jsonOutput.put("host",Util.userAgent);

		synchronized (queuedErrors) {
			queuedErrors.add(jsonOutput);
			// Only the first record schedules a send; for example, three errors within one second
			// give a single run that sends all three.
			if(queuedErrors.size() == 1)
				handler.postDelayed(sendErrorsToBackend, 1000);
		}
	}

	public static void logToBackend(String tag, String message, String level) {
		try {
			// Drops a call made while another is still running; the flag is cleared again in
			// finally.
			if(loggingError)
				return;
			
			loggingError = true;
			List<StackTraceElement> stackTrace = Arrays.asList(Thread.currentThread().getStackTrace());
			
			// Frame 4 is taken as the reporting site, and the frames before it are left out of
			// both the location and the trace text.
			int lineNumber = stackTrace.get(4).getLineNumber();
			String fileName = stackTrace.get(4).getFileName();
			
			ArrayList<String> stackString = new ArrayList<String>(stackTrace.size());
			for(int i = 4; i < stackTrace.size(); i++)
				stackString.add(stackTrace.get(i).toString());
			
			logToBackend(tag,lineNumber,fileName,message,level, StringUtils.join(stackString, "\n"));
		} catch(Exception e) {
			IWILOG.w(TAG, "error sending errors to backend " + e.getMessage());
		} finally {
			loggingError = false;
		}
	}
}
