package com.valdalia.iwi;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.valdalia.iwi.managers.IwiPreferences;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * The host's part of a run under Robolectric: the IwiService binding Android would hand to the
 * Application, the settings that point the app at the gateway stand-in, and idling the main looper.
 * Classes using it run with @LazyApplication(ON), so the binding is in place before IWI.onCreate
 * binds the service.
 */
public final class AppHost {

	private AppHost() {}

	public static IWI start(String socketUrl, String httpBase) throws Exception {
		IwiService service = new IwiService();
		Method bind = ShadowInstrumentation.class.getDeclaredMethod("setComponentNameAndServiceForBindService", ComponentName.class, IBinder.class);
		bind.setAccessible(true);
		bind.invoke(shadowOf(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation()),
				new ComponentName("com.valdalia.iwi", IwiService.class.getName()), new LocalBinder<IwiService>(service));
		IWI app = (IWI) RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(IwiPreferences.GATEWAY_URL, socketUrl)
				.putString(IwiPreferences.HTTP_BASE_URL, httpBase)
				.putString(IwiPreferences.LOCAL_IP_PROBE, "127.0.0.1").commit();
		ServiceController.of(service, new Intent(app, IwiService.class)).create();
		idle();
		return app;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds; false when it still fails after the time. */
	public static boolean idleUntil(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		do {
			idle();
			if (condition.call())
				return true;
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return false;
	}
}
