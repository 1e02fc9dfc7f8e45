/*
 * Reports whether the screen is on. It calls PowerManager.isScreenOn through reflection when the
 * platform has that method, and otherwise reads the last screen-on or screen-off broadcast.
 */
package com.valdalia.iwi.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Compatibility {
	private static PowerManager powerManager = null;
	private static Method method_isScreenOn = null;
	
	static {
		initCompatibility();
	};

	private static void initCompatibility() {
		try {
			// Looked up once at class load; a null method makes isScreenOn take the broadcast
			// path.
			method_isScreenOn = PowerManager.class.getMethod("isScreenOn");
		} 
		catch (NoSuchMethodException nsme) { method_isScreenOn = null; } 
		catch(Exception e) { method_isScreenOn = null; }
	}

	public static boolean isScreenOn(Context context) {
		if(method_isScreenOn != null) {
			try {
				powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE); 
				return (Boolean)(method_isScreenOn.invoke(powerManager, (Object[])null));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (Exception e) {
	
			}
		} else {
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_SCREEN_ON);
			// A null receiver only returns the current sticky intent matching the filter and
			// registers nothing.
			Intent intent = context.registerReceiver(null, filter);
			if (intent != null) {
				return intent.getAction().equals(Intent.ACTION_SCREEN_ON);
			}
		}
		// Reports the screen as on when reflection fails or no matching broadcast is found.
		return true;
	}
}
