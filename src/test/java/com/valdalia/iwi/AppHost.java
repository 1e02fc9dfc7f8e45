package com.valdalia.iwi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.valdalia.iwi.activities.Home;
import com.valdalia.iwi.activities.SigninActivity;
import com.valdalia.iwi.data.Account;
import com.valdalia.iwi.data.Proto;
import com.valdalia.iwi.managers.IwiPreferences;
import com.valdalia.iwi.util.Util;
import com.valdalia.iwi.views.ProtocolsView;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
		// The socket is a static field: one left by an earlier test of the same class (same sandbox)
		// would stop this app from connecting.
		if (IwiService.socketio != null) {
			IwiService.socketio.disconnect();
			IwiService.socketio = null;
		}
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

	/**
	 * Idles the main looper until the condition holds; false when it still fails after the time.
	 * The looper's clock moves on with the time waited, so delayed work (throttled loaders,
	 * timeouts) runs as it would on a device.
	 */
	public static boolean idleUntil(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		do {
			idle();
			if (condition.call())
				return true;
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
		} while (System.currentTimeMillis() < end);
		return false;
	}

	/** The launcher activity last started by launch(), for driving its lifecycle. */
	public static ActivityController<? extends Activity> launcher;

	/** The launcher activity as Android starts it, and the screen it hands over to when it starts one at once. */
	public static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		shadowOf(app).clearNextStartedActivities();
		launcher = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
		Activity activity = launcher.get();
		if (activity.isFinishing() || shadowOf(app).peekNextStartedActivity() != null)
			activity = next();
		return activity;
	}

	/** The activity last started (startActivity or ForResult, from any screen), created and resumed with its intent; null if none. */
	public static Activity next() throws Exception {
		Intent intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null)
			return null;
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}

	/** The activity last started, checked to be of that class, created and resumed with its intent. */
	public static <T extends Activity> T next(Class<T> cls) {
		Intent next = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next == null || !cls.getName().equals(next.getComponent().getClassName()))
			throw new AssertionError("expected " + cls.getSimpleName() + " to start, got " + next);
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** Home as the launcher starts it. */
	public static Home home() {
		Application app = RuntimeEnvironment.getApplication();
		return Robolectric.buildActivity(Home.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
	}

	/** Idles until the condition holds, up to 5 s; else fails naming what was awaited. */
	public static void until(Callable<Boolean> condition, String what) throws Exception {
		if (!idleUntil(condition, 5000))
			throw new AssertionError("timed out: " + what);
	}

	/** The first view showing exactly that text, root itself or under it; null if none. */
	public static View withText(View root, String text) {
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
			return root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Adds an account as a user does: the protocols grid, the protocol's item, then the sign-in form
	 * filled and sent; waits for the gateway's answer. Returns the sign-in screen (finishing once
	 * signed on); the account is IWI.accounts.getAccount(normalized username, proto).
	 */
	public static SigninActivity signOn(Proto proto, String username, String password) throws Exception {
		ProtocolsView protocols = Robolectric.buildActivity(ProtocolsView.class).setup().get();
		GridView grid = (GridView) protocols.findViewById(R.id.protocols);
		int position = proto.getIndex();
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		SigninActivity signin = (SigninActivity) next();
		((EditText) signin.findViewById(R.id.username)).setText(username);
		((EditText) signin.findViewById(R.id.password)).setText(password);
		signin.findViewById(R.id.signin_button).performClick();
		final Account account = IWI.accounts.getAccount(Util.normalizeUid(username, proto), proto);
		idleUntil(() -> account == null || account.getState() != Account.State.SIGNING_ON, 5000);
		return signin;
	}
}
