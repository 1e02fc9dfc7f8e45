package com.valdalia.iwi.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.async.AsyncHttpPost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Crash handler. On an uncaught exception it writes a report file into app storage, and
 * checkErrorAndPost posts such files on a later run.
 */
public class ErrorReporter implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "ErrorReporter";

	// / System Default Exception handler
	private Thread.UncaughtExceptionHandler previousHandler;

	// / Singleton
	private static ErrorReporter instance;

	// / App context
	private Context context;

	private long time;
	private String filePath;

	// / Device Information
	private String androidVersion;
	private String phoneModel;
	private String board;
	private String brand;
	private String device;
	private String display;
	private String fingerPrint;
	private String host;
	private String id;
	private String product;
	private String tags;
	private String type;
	private String user;

	// / Package Information
	private String packageName;

	// / End of Report
	private String EOL = "\n";

	/**
	 * Installs this reporter as the default uncaught exception handler
	 */
	private ErrorReporter(Context context) {
		this.context = context;
		// Keeps the prior default handler so uncaughtException can pass the crash on after saving
		// the report.
		this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}
	
    private void collectInformation() {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi;

        // Collect package name and phone specs
        try {
            // The Build fields are filled only if this lookup succeeds. Otherwise they stay null
            // and print as "null".
            pi = pm.getPackageInfo(context.getPackageName(), 0);
            this.packageName = pi.packageName;

            this.phoneModel = android.os.Build.MODEL;
            this.androidVersion = android.os.Build.VERSION.RELEASE;
            this.board = android.os.Build.BOARD;
            this.brand = android.os.Build.BRAND;
            this.device = android.os.Build.DEVICE;
            this.display = android.os.Build.DISPLAY;
            this.fingerPrint = android.os.Build.FINGERPRINT;
            this.host = android.os.Build.HOST;
            this.id = android.os.Build.ID;
            this.product = android.os.Build.PRODUCT;
            this.tags = android.os.Build.TAGS;
            this.time = android.os.Build.TIME;
            this.type = android.os.Build.TYPE;
            this.user = android.os.Build.USER;
        } catch (PackageManager.NameNotFoundException ex) {
        }

    }
    
    /**
     * @return information about user's phone
     */
    private String createInformationString() {
        collectInformation();

        String returnVal = "";

        returnVal += "Package: " + this.packageName;
        returnVal += "\n";
        // filePath is set only by checkErrorAndPost, so it reads null if the crash happens
        // before that has run.
        returnVal += "FilePath: " + this.filePath;
        returnVal += "\n";
        returnVal += "Phone Model: " + this.phoneModel;
        returnVal += "\n";
        returnVal += "Android Version: " + this.androidVersion;
        returnVal += "\n";
        returnVal += "Board: " + this.board;
        returnVal += "\n";
        returnVal += "Brand: " + this.brand;
        returnVal += "\n";
        returnVal += "Device: " + this.device;
        returnVal += "\n";
        returnVal += "Display: " + this.display;
        returnVal += "\n";
        returnVal += "Finger Print: " + this.fingerPrint;
        returnVal += "\n";
        returnVal += "Host: " + this.host;
        returnVal += "\n";
        returnVal += "ID: " + this.id;
        returnVal += "\n";
        returnVal += "Product: " + this.product;
        returnVal += "\n";
        returnVal += "Tags: " + this.tags;
        returnVal += "\n";
        returnVal += "Time: " + this.time;
        returnVal += "\n";
        returnVal += "Type: " + this.type;
        returnVal += "\n";
        returnVal += "User: " + this.user;
        returnVal += "\n";
        returnVal += "Total Internal memory: " + getTotalInternalMemorySize();
        returnVal += "\n";
        returnVal += "Available Internal memory: "
				+ getAvailableInternalMemorySize();
        returnVal += "\n";

        return returnVal;
    }

	/**
	 * Wraps the error in a single-message envelope: {ack:0, ssid, messages:[{seq:0,
	 * from:{system:"client", ssid}, to:{system}, data:{method, data:error}}]}. Returns null if
	 * building any part throws.
	 */
	private JSONObject doFormatJSONObject(JSONObject error, String system, String method) {
		JSONObject json = new JSONObject();

		try {
			JSONObject from = new JSONObject();
			from.put("system", "client");
			from.put("ssid", IWI.dispatcher.getSSID());

			JSONObject to = new JSONObject();
			to.put("system", system);

			JSONObject data = new JSONObject();
			data.put("method", method);
			data.put("data", error);

			JSONObject msg = new JSONObject();
			msg.put("seq", 0);
			msg.put("from", from);
			msg.put("to", to);
			msg.put("data",data);

			JSONArray msgs = new JSONArray();
			msgs.put(msg);

			json.put("ack", 0);
			json.put("ssid", IWI.dispatcher.getSSID());
			json.put("messages", msgs);

		} catch (Exception e) {
			json = null;
		}
		
		return json;
	}

	private JSONObject formatJSONObject(JSONObject error) {
		return doFormatJSONObject(error, "exceptions", "add_exception");
	}

	private JSONObject formatJSONObject(JSONObject error, String system, String method) {
		return doFormatJSONObject(error, system, method);
	}

	/**
	 * @return available bytes on the internal data partition
	 */
	private long getAvailableInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		// Sizes are multiplied as long values. For example, 1,000,000 blocks of 4096 bytes give
		// 4,096,000,000, which is beyond int range.
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	/**
	 * Reads the dump file, deletes it and returns its content as Base64
	 */
	private String getBase64FromDump(String dumpFileName) {
		// The file is deleted in the finally block whatever the read outcome, so a dump is encoded
		// at most once.
		File file = new File(getLogPath() + "/" + dumpFileName);
		byte[] bytes = new byte[(int) file.length()];
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			fis.read(bytes);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
			bytes = null;
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			file.delete();
		}

		return new String(Base64Coder.encode(bytes));
	}

	/**
	 * @param extension
	 *            Extension of the error files to look for
	 * @return List of matching files in the log path
	 */
	private String[] getErrorFileList(final String extension) {
		// mkdir makes sure the directory exists before listing. filePath must already be set when
		// this is called.
		File path = new File(filePath + "/");
		path.mkdir();
		return path.list(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(extension);
			}
		});
	}

	/**
	 * Returns already placed ErrorReporter or creates new one
	 */
	public static ErrorReporter getInstance(Context context) {
		// Only the first call's context is kept, and later contexts are ignored. Construction also
		// installs the handler, so the first call decides when crashes start being caught.
		if (instance == null) {
			instance = new ErrorReporter(context);
		}

		return instance;
	}

	/**
	 * @return total bytes of the internal data partition
	 */
	private long getTotalInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;
	}

	/**
	 * Saves error report to a randomly named file in app storage
	 * @param error
	 * @param extension
	 */
	private void saveToFile(String error, String extension) {
		// Any failure is dropped, so the crash still reaches the previous handler.
		try {
			Random generator = new Random();
			// Names look like "stack-4217.rest_rpc_msg", with the number in 0..99998. A repeated
			// number overwrites the older file.
			int random = generator.nextInt(99999);
			String FileName = "stack-" + random + extension;
			// openFileOutput writes into getFilesDir(), the same directory getLogPath returns, so
			// checkErrorAndPost finds these files.
			FileOutputStream trace = context.openFileOutput(FileName,
					Context.MODE_PRIVATE);
			trace.write(error.getBytes());
			trace.close();
		} catch (Exception e) {

		}
	}
	
	/**
	 * Check for saved errors, post them to the server and delete them
	 */
	public void checkErrorAndPost() {
		// Each .rest_rpc_msg file is read back line by line with "\n" endings, posted to
		// /user/error and then deleted. An exception before the delete leaves the file for the
		// next call.
		filePath = getLogPath();
		String[] filesREST = getErrorFileList(Constants.REST_RPC_MSG_EXTENSION);
		for (String curFile : filesREST) {
			try {
				String queue = "";
				BufferedReader input = new BufferedReader(new FileReader(
						filePath + "/" + curFile));
				String line = "";
				while ((line = input.readLine()) != null) {
					queue += line + EOL;
				}
				input.close();

				if(queue != null) {
					AsyncHttpPost.request("/user/error", queue, false);
				}

				// Delete file
				File file = new File(filePath + "/" + curFile);
				file.delete();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * @return Directory of app storage
	 */
	public String getLogPath() {
		return context.getFilesDir().getAbsolutePath();
	}

	public void sendLoggedError(JSONObject error){
		try {
			// If doFormatJSONObject returns null, toString throws and the catch only logs it.
			AsyncHttpPost.request("/user/error", formatJSONObject(error, "errormonitor", "log_error_public").toString(), false);
		} catch (Exception e){
			IWILOG.w(TAG,e.toString());
		}
	}

	/**
	 * Catch all exceptions and save them to separate file
	 */
	@Override
	public void uncaughtException(Thread t, Throwable e) {

		// Report layout: app version, date, device information, stack trace, then the causes.
		String Report = "";
		Date CurDate = new Date();
		Report += "App version: " + Util.appVersion + EOL;
		Report += "Error Report collected on : " + CurDate.toString() + EOL
				+ EOL;
		Report += "Information :" + EOL;
		Report += EOL + EOL;
		Report += createInformationString() + EOL + EOL;
		Report += "Stack :" + EOL;
		Report += EOL;
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		String stacktrace = result.toString();
		Report += stacktrace + EOL;

		Throwable cause = e.getCause();
		if (cause != null) {
			Report += "Cause :" + EOL;
			Report += EOL;
			while (cause != null) {
				// Each cause's trace alone, not the text printed before it.
				((StringWriter) result).getBuffer().setLength(0);
				cause.printStackTrace(printWriter);
				stacktrace = result.toString();
				Report += stacktrace;

				cause = cause.getCause();
			}
		}

		printWriter.close();
		Report += "****  End of current Report ***" + EOL;

		// The report is saved before forwarding because the previous handler may end the process.
		saveToFile(Report, Constants.REST_RPC_MSG_EXTENSION);
		previousHandler.uncaughtException(t, e);
	}
}
