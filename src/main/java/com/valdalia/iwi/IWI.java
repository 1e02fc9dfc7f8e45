/*
 * Application object that builds the app-wide static managers, image loader and locks, and starts
 * and binds the long-running IwiService once per process. onCreate fixes the order: the broadcast
 * action names first, then the wake and Wi-Fi locks and the ServiceConnection, then the service
 * start and bind, then the managers and the image loader. isBinding and isBound form a small state
 * machine. startAndBindIwiService moves it to binding, onServiceConnected to bound, and
 * unbindIwiService or onServiceDisconnected back to idle. Other code reaches the service through
 * the static iwiService field and the instance through getInstance.
 */
package com.valdalia.iwi;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.StrictMode;
import android.support.v4.content.LocalBroadcastManager;

import com.valdalia.iwi.adapters.IwiDB;
import com.valdalia.iwi.data.Account;
import com.valdalia.iwi.managers.Accounts;
import com.valdalia.iwi.managers.AdManager;
import com.valdalia.iwi.managers.AppActivity;
import com.valdalia.iwi.managers.ConvHistory;
import com.valdalia.iwi.managers.Friends;
import com.valdalia.iwi.managers.GroupChatMembers;
import com.valdalia.iwi.managers.IM;
import com.valdalia.iwi.managers.IwiAccount;
import com.valdalia.iwi.managers.IwiNotifications;
import com.valdalia.iwi.managers.IwiPreferences;
import com.valdalia.iwi.managers.OwnProfileManager;
import com.valdalia.iwi.managers.Photos;
import com.valdalia.iwi.managers.SleepMode;
import com.valdalia.iwi.managers.Stats;
import com.valdalia.iwi.managers.Status;
import com.valdalia.iwi.managers.UserActivity;
import com.valdalia.iwi.managers.VersionCheck;
import com.valdalia.iwi.util.AuthImageDownloader;
import com.valdalia.iwi.util.ErrorMonitorSender;
import com.valdalia.iwi.util.ErrorReporter;
import com.valdalia.iwi.util.IWILOG;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public class IWI extends Application {

    /**
     * The static manager fields from here to db are null until onCreate calls initManagers, so
     * they must not be read earlier in the process.
     */
    public static Dispatcher dispatcher;

    public static Accounts accounts;

    public static IwiAccount iwiAccount;

    public static IwiPreferences iwiPreferences;

    public static Friends buddyList;

    public static IM im;

    public static IwiNotifications iwiNotifications;

    public static UserActivity userActivity;

    public static Status status;

    public static Stats stats;

    public static AppActivity appActivity;

    public static VersionCheck versionCheck;

    public static GroupChatMembers groupChatMembers;

    public static Photos photos;

    public static ConvHistory convhistory;

    public static OwnProfileManager profile;

    public static AdManager adManager;

    public static SleepMode sleepMode;

    public static IwiDB db;

    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected, so it is null while the
     * service is unbound or still binding.
     */
    public static IwiService iwiService;

    private static final String TAG = IWI.class.getSimpleName();

    /**
     * Reference-counted partial wake lock. startAndBindIwiService acquires it and
     * onServiceConnected releases it, which keeps the CPU awake until the bind completes.
     */
    PowerManager.WakeLock wakeLock;

    WifiManager.WifiLock wifiLock;

    private static IWI singleton;

    private ServiceConnection iwiServiceConnection;

    /**
     * True only between onServiceConnected and an unbind or disconnect.
     */
    private boolean isBound;

    /**
     * True from the bind request until the connection callback arrives. It stops a second start
     * and bind while the first is pending.
     */
    private boolean isBinding;

    /**
     * Both action names are built from the package name in onCreate, before any bind can connect
     * and broadcast them.
     */
    public static String ACTION_SERVICE_CONNECTED;

    public static String ACTION_SERVICE_DISCONNECTED;

    /**
     * Returns null until the base context is attached, which comes before any receiver is made.
     */
    public static IWI getInstance() {
        return singleton;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Set here as well as in onCreate, so getInstance works for code that runs before
        // onCreate.
        singleton = this;
    }

    private void initManagers() {
        db = new IwiDB();
        dispatcher = new Dispatcher();
        accounts = new Accounts();
        iwiAccount = new IwiAccount();
        iwiPreferences = new IwiPreferences();
        buddyList = new Friends();
        im = new IM();
        iwiNotifications = new IwiNotifications();
        userActivity = new UserActivity();
        status = new Status();
        stats = new Stats();
        appActivity = new AppActivity();
        versionCheck = new VersionCheck();
        groupChatMembers = new GroupChatMembers();
        photos = new Photos();
        convhistory = new ConvHistory();
        profile = new OwnProfileManager();
        adManager = AdManager.getInstance();
        sleepMode = new SleepMode();
    }

    private void setupLocks() {
        PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "IWI partial wake lock");
        // With reference counting, each acquire needs its own release before the lock is freed.
        // Two acquires followed by one release still leave it held.
        wakeLock.setReferenceCounted(true);

        WifiManager wm = (WifiManager)getSystemService(WIFI_SERVICE);
        wifiLock = wm.createWifiLock("IWI wifi lock");
        wifiLock.setReferenceCounted(true);
    }

    private void setupServiceConnection() {
        iwiServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                IWILOG.i(TAG, "onServiceConnected");

                // Relies on the service returning a LocalBinder from onBind. Because the service
                // runs in this process, the binder object is handed over directly.
                LocalBinder<IwiService> mLocalBinder = (LocalBinder<IwiService>)binder;
                iwiService = mLocalBinder.getService();
                isBound = true;
                isBinding = false;

                // The service may already be running from an earlier start, so start is called
                // only when it has not started yet.
                if (!iwiService.isStarted())
                    iwiService.start();

                LocalBroadcastManager.getInstance(IWI.this).sendBroadcast(new Intent(ACTION_SERVICE_CONNECTED));

                // Balances the acquire made in startAndBindIwiService once the connection is up.
                releaseWakeLock(TAG + "-onServiceConnected");
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                IWILOG.i(TAG, "onServiceDisconnected");
                iwiService = null;
                // Unlike unbindIwiService, this path sends no ACTION_SERVICE_DISCONNECTED
                // broadcast.
                isBinding = false;
                isBound = false;
            }
        };
    }

    private void startForeground(){
        // IwiService interprets the action string, so foreground and background are switched with
        // startService rather than through the binder.
        startService(new Intent(this, IwiService.class).setAction("com.valdalia.iwi.iwiservice.START_FOREGROUND"));
    }

    public void acquireWakeLock(final String wakeLockTag) {
        wakeLock.acquire();
    }

    public void aquireWifiLock() {
        wifiLock.acquire();
    }

    public boolean isServiceBinding() {
        return isBinding;
    }

    public boolean isServiceBound() {
        return isBound;
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate() {
        IWILOG.i(TAG, "onCreate");
        super.onCreate();

        IWI.ACTION_SERVICE_CONNECTED = getPackageName() + ".onServiceConnected";
        // These must be set before the bind below, because onServiceConnected broadcasts
        // ACTION_SERVICE_CONNECTED.
        IWI.ACTION_SERVICE_DISCONNECTED = getPackageName() + ".onServiceDisconnected";

        singleton = this;

        // Locks and the connection object are created first, because startAndBindIwiService
        // acquires the wake lock and passes iwiServiceConnection to bindService.
        setupLocks();

        setupServiceConnection();

        // The connection callback is delivered on the main thread after onCreate returns, so
        // initManagers below still runs before onServiceConnected.
        startAndBindIwiService(false);

        initManagers();

        initImageLoader(getApplicationContext());

        ErrorReporter.getInstance(this).checkErrorAndPost();
        ErrorMonitorSender.init();


        // StrictMode exists only from API 9 (Gingerbread), hence the version check.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        }


    }

    public static void initImageLoader(Context context) {

        // The size limit is passed to whichever memory cache is chosen below.
        int memoryCacheSize = 1769472;

        MemoryCache memoryCache;
        // API level 9 and above get LruMemoryCache. Older devices fall back to
        // LRULimitedMemoryCache with the same limit.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            memoryCache = new LruMemoryCache(memoryCacheSize);
        } else {
            memoryCache = new LRULimitedMemoryCache(memoryCacheSize);
        }

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2).memoryCache(memoryCache)
                .denyCacheImageMultipleSizesInMemory()
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .imageDownloader(new AuthImageDownloader(context, 1000, 1000))
                .build();
        ImageLoader.getInstance().init(config);

    }

    @Override
    public void onTerminate() {
        IWILOG.i(TAG, "onTerminate");
        // Android calls onTerminate only in emulated processes, so on a real device this unbind
        // does not run.
        super.onTerminate();

        unbindIwiService();
    }

    public void releaseWakeLock(final String wakeLockTag) {

        // Releasing a reference-counted lock that is not held throws, so an extra release is
        // logged instead.
        if (wakeLock.isHeld())
            wakeLock.release();
        else
            IWILOG.i(TAG, "wakelock was not held");
    }

    public void releaseWifiLock() {
        if (wifiLock.isHeld())
            wifiLock.release();
    }

    public void startAndBindIwiService(boolean bringToforeground) {
        IWILOG.i(TAG, "bindIwiService()");

        // Three cases. A pending bind does nothing, an existing bind only logs when a foreground
        // start was requested, and otherwise the service is started and bound.
        if (isBinding)
        {
            IWILOG.i(TAG, "I am binding!...");
        } else if (isBound)
        {
            if (bringToforeground)
            {
                IWILOG.e(TAG, "I am bound already!");
            }
        } else{
            acquireWakeLock(TAG + "startAndBindIwiService");

            final Intent serviceIntent = new Intent(this, IwiService.class)
                    .setAction("com.valdalia.iwi.iwiservice.START");

            // Starting the service as well as binding it keeps it alive after an unbind, until
            // unbindIwiService calls stopService.
            startService(serviceIntent);

            bindService(serviceIntent, iwiServiceConnection, Context.BIND_AUTO_CREATE);

            isBinding = true;
        }
    }

    public void stopForeground() {
        startService(new Intent(this, IwiService.class).setAction("com.valdalia.iwi.iwiservice.STOP_FOREGROUND"));
    }

    public void unbindIwiService() {
        IWILOG.i(TAG, "unbindIwiService()");

        if (isBound) {
            unbindService(iwiServiceConnection);

            stopService(new Intent(this, IwiService.class));

            isBinding = false;
            isBound = false;

            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_SERVICE_DISCONNECTED));
        } else {
            IWILOG.w(TAG, "service wasn't bound, son!");
        }
    }

    public void updateForegroundNotification(){
        // Foreground runs only when the status-bar preference is on and at least one account is
        // ONLINE. For example, with the preference on and zero online accounts, the service goes
        // to the background.
        if (iwiPreferences.getStatusBarPref() && IWI.accounts.getNumAccounts(Account.State.ONLINE)>0)
            startForeground();
        else
            stopForeground();
    }
}
