package com.valdalia.iwi.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads the device's memory figures from /proc/meminfo.
 */
public class MemInfoReader {

	private static final String TAG = MemInfoReader.class.getSimpleName();

	private long totalSize = -1;

	/**
	 * Reads the "MemTotal:" line (given in kB). If the file cannot be read, the total stays -1.
	 */
	public void readMemInfo() {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/meminfo"));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("MemTotal:")) {
					String[] parts = line.substring("MemTotal:".length()).trim().split("\\s+");
					totalSize = Long.parseLong(parts[0]) * 1024;
					break;
				}
			}
		} catch (IOException e) {
			IWILOG.w(TAG, "cannot read /proc/meminfo: " + e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// nothing left to do
				}
			}
		}
	}

	/**
	 * Total memory in bytes, or -1 when readMemInfo found none.
	 */
	public long getTotalSize() {
		return totalSize;
	}
}
