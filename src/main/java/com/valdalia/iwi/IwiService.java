/*
 * Keeps a Socket.IO websocket session open as a sticky Android service and hands every server
 * message to IWI.dispatcher. start() saves the started flag to SharedPreferences, builds the
 * socket in startConnectionThread and registers a connectivity receiver; stop() undoes all three
 * and cancels the alarms. Socket listeners run on the client library's threads and post work to
 * messageHandler, which runs it on the thread that created the service. Liveness is kept in
 * lastNetworkReceiveTime, which the connect, CHECK and event listeners update and keepAlive reads
 * on each keep-alive command to decide whether to ping, connect or rebuild. Failed connections
 * retry through reconnect alarms whose interval backs off in preferences, and the saved started
 * flag lets onCreate restart the session after the process dies.
 */
package com.valdalia.iwi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;
import android.os.SystemClock;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.engineio.client.Transport;
import com.github.nkzawa.engineio.parser.Packet;
import com.github.nkzawa.socketio.client.Ack;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.valdalia.iwi.data.Account;
import com.valdalia.iwi.managers.IwiPreferences;
import com.valdalia.iwi.util.IWILOG;
import com.valdalia.iwi.util.Util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class IwiService extends Service {
    /**
     * Shared by every instance and by the listeners. Null means no socket: startConnectionThread
     * sets it and abortConnection clears it.
     */
    public static Socket socketio;
    /**
     * The latest engine.io transport from the manager's "transport" event. ping writes a raw PING
     * packet straight onto it.
     */
    private static Transport engineTransport;
    /**
     * Local IP recorded on each connect. The connectivity receiver compares it with the current IP
     * to decide whether to drop the socket.
     */
    private static String lastIp = null;
    /**
     * Posts work from socket and receiver callbacks to the thread that built the service. It holds
     * the service only through a WeakReference.
     */
    private final Handler messageHandler = new messageHandler(this);
    /**
     * Parameter types used by onCreate to look up the foreground methods by reflection.
     */
    private static final Class<?>[] mSetForegroundSignature = new Class[] {
            boolean.class};
    private static final Class<?>[] mStartForegroundSignature = new Class[] {
            int.class, Notification.class};
    private static final Class<?>[] mStopForegroundSignature = new Class[] {
            boolean.class};
    /**
     * SENDER_STARTED is the foreground notification id. RELEASE_WAKE_LOCK and START are
     * messageHandler codes, so their values must not clash with SEND, RECONNECT, RETRANSMIT and
     * COOKIE_RESET below.
     */
    private static final int SENDER_STARTED = 1;
    private static final int SENDER_STOPPED = 2;
    private static final int RELEASE_WAKE_LOCK = 3;
    private static final int START = 7;

    private static String TAG = "IWIService";
    private ConnectivityManager connectivityManager;
    /**
     * Private "IwiService" preferences that hold "isStarted" and "retryInterval". It is assigned
     * in onCreate, so any method that uses it must run after onCreate.
     */
    private SharedPreferences servicePrefs;
    /**
     * BroadcastReceiver.isInitialStickyBroadcast, or null where the platform lacks it. The
     * connectivity receiver only calls it when it is non-null.
     */
    private static Method isInitialStickyBroadcast;
    /**
     * Only read here, to log in keepAlive how long ago the last send was.
     */
    private static long lastNetworkSendTime;
    /**
     * elapsedRealtime of the last sign of life from the server. While it is still 0, now minus it
     * is the time since boot. So a keepAlive more than 15 minutes after boot, before any connect,
     * takes the reconnect branch.
     */
    private static long lastNetworkReceiveTime;
    /**
     * Time of the previous connectivity broadcast. Broadcasts within 300 ms of it do not trigger
     * another reconnect.
     */
    private static long lastBroadcastReceived;
    /**
     * Set by scheduleReconnect. The CHECK and event listeners use it to cancel a pending reconnect
     * alarm and reset the backoff.
     */
    private static boolean reconnect = false;
    /**
     * Counts connect attempts from reconnect and keepAlive. The connect listener resets it, and so
     * does keepAlive once it reports errors. keepAlive reports only after more than 10 attempts.
     */
    private static int reconnectAttempt = 0;
    // Filled on the socket thread, read and cleared by keepAlive.
    private static Map<String, String> errors = java.util.Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * CRC32 values of exception cause class names, one entry per error, duplicates included.
     * keepAlive clears errors but not this list, so a cause class whose trace was stored once is
     * not stored again.
     */
    private static List<Long> crcList = new ArrayList<Long>();
    /**
     * In-memory copy of "isStarted". Change it only through setStarted so the saved value stays in
     * step.
     */
    private boolean started;

    /**
     * Message codes handled by messageHandler.handleMessage.
     */
    private static final int SEND = 0;
    private static final int RECONNECT = 4;
    private static final int RETRANSMIT = 5;
    private static final int COOKIE_RESET = 6;

    // Hardcoded settings
    private static final int KEEPALIVE_INTERVAL = 5 * 60 * 1000;
    /**
     * 15 minutes, which is three keep-alive intervals. If nothing is received for this long,
     * keepAlive calls reconnect instead of pinging.
     */
    private static final int SOCKET_TIMEOUT = 15 * 60 * 1000;
    /**
     * 30 minutes. After this long without a receive, and with more than 10 attempts, keepAlive
     * logs and clears the collected transport errors.
     */
    private static final int ERROR_TIMEOUT = 30 * 60 * 1000;

    private NotificationManager mNM;
    private LocalBinder<IwiService> binder;

    /**
     * Resolved in onCreate. Either the startForeground/stopForeground pair is non-null, or, where
     * lookup fails, both are null and mSetForeground is set.
     */
    private Method mSetForeground;
    private Method mStartForeground;
    private Method mStopForeground;
    /**
     * Argument arrays reused on every reflective call. They are filled just before each
     * invokeMethod.
     */
    private Object[] mSetForegroundArgs = new Object[1];
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];

    /**
     * Looks up BroadcastReceiver.isInitialStickyBroadcast, which older platforms may lack.
     */
    private static void initCompatibility() {
        try {
            // getMethod throws NoSuchMethodException when the method is absent, which leads to the
            // null fallback.
            isInitialStickyBroadcast = BroadcastReceiver.class.getMethod(
                    "isInitialStickyBroadcast");
        } catch (NoSuchMethodException e) {
            // not available, fall back
            isInitialStickyBroadcast = null;
        }
    }

    static {
        // Runs once when the class loads, before any receiver can read the field.
        initCompatibility();
    }

    /**
     * Calls a reflected method on this service. Errors thrown by the target and access errors are
     * swallowed, so a failed foreground call has no visible effect.
     */
    void invokeMethod(Method method, Object[] args) {
        try {
            method.invoke(this, args);
        } catch (InvocationTargetException e) {
            // Should not happen.
        } catch (IllegalAccessException e) {
            // Should not happen.
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The LocalBinder created in onCreate. It is null after onDestroy.
        return binder;

    }

    public boolean isNetworkConnected() {
        // Returns false when there is no active network, or when the active one reports not
        // available or not connected.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isAvailable()
                || !networkInfo.isConnected()) {
            return false;
        }

        return true;
    }

    public boolean isStarted() {
        return started;
    }

    private void setStarted(boolean started) {
        this.started = started;
        // commit() writes synchronously, so wasStarted sees the latest value even if the process
        // dies right after.
        servicePrefs.edit().putBoolean("isStarted", started).commit();
    }

    public void maybeStartForegroundService() {
        // Goes foreground only when the status-bar preference is on and at least one account is
        // ONLINE.
        if (IWI.iwiPreferences.getStatusBarPref() && IWI.accounts.getNumAccounts(Account.State.ONLINE) > 0)
            startForegroundCompat();
    }

    /**
     * Schedule the next keep-alive interval using Android's alarm service.
     */
    private static synchronized void scheduleKeepAlive() {
        // Called after each socket setup and at the end of every keepAlive, so the keep-alive
        // keeps recurring every 5 minutes.
        Alarms.scheduleAlarm(Alarms.ACTION_KEEPALIVE, KEEPALIVE_INTERVAL, false);
    }

    private synchronized void scheduleReconnect() {
        // Backoff trace from the 3000 ms default: 4500, 6750, 10125, 15187, 22780, then capped at
        // 30000 on every later call. Only cancelReconnect(true) puts it back to 3000.
        long interval = servicePrefs.getLong("retryInterval", 3000L);
        // grow the interval by 1.5x, capped at 30 seconds
        cancelReconnect(false);
        reconnect = true;
        interval = (long) Math.min(1.5 * interval, 30000.0);
        IWILOG.i(TAG, "Rescheduling connection in " + interval + "ms.");
        servicePrefs.edit().putLong("retryInterval", interval).commit();
        Alarms.scheduleAlarm(Alarms.ACTION_RECONNECT, interval);
    }

    private void abortConnection() {
        if (socketio != null) {
            // The reference is cleared after disconnecting so the next startConnectionThread
            // builds a new socket instead of refusing.
            socketio.disconnect();
            socketio = null;
        }
    }

    /**
     * Builds and configures the socket, attaches all listeners and starts an asynchronous connect.
     * No thread is created here; the Socket.IO client delivers callbacks on its own threads.
     */
    private synchronized void startConnectionThread() {
        // Refuses to build a second socket. Callers that want a new one must go through
        // abortConnection first.
        if (socketio != null) {
            IWILOG.e(TAG, "Socket is not null this shouldn't be called");
        } else {
            try {
                IO.Options opts = new IO.Options();
                // If any step below throws, sc stays null and is still assigned to
                // opts.sslContext.
                SSLContext sc = null;
                try {
                    KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
                    trusted.load(null, null);
                    sc = SSLContext.getInstance("TLS");
                    // default trust managers: the server certificate is verified
                    sc.init(null, null, null);

                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                // Websocket only, with no polling transport. forceNew gives each socket its own
                // manager, and reconnection lets the library retry on its own alongside the
                // service's alarms.
                opts.transports = new String[]{"websocket"};
                opts.secure = true;
                opts.sslContext = sc;
                opts.forceNew = true;
                opts.reconnection = true;

                // Server address from preferences under GATEWAY_URL, with a built-in default.
                socketio = IO.socket(IwiPreferences.getAddress(IwiPreferences.GATEWAY_URL, "https://gateway.messenger.example"), opts);

                // Three cases. A saved "sessid" that the dispatcher lacks is restored and
                // COOKIE_RESET is posted. No saved "sessid" posts START (dispatcher.connect). If
                // both exist, nothing is posted.
                if (IWI.iwiPreferences.getPref("sessid") != null && IWI.dispatcher.getSSID() == null) {
                    IWI.dispatcher.setSsid(IWI.iwiPreferences.getPref("sessid"));
                    // Posted rather than called, so the dispatcher runs on the handler's thread
                    // and not inside socket setup.
                    Message.obtain(messageHandler, COOKIE_RESET).sendToTarget();
                } else if (IWI.iwiPreferences.getPref("sessid") == null) {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("compress", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Message.obtain(messageHandler, START).sendToTarget();

                }

                // The manager emits "transport" for each new transport, so these per-transport
                // listeners are attached again after every transport change.
                socketio.io().on("transport", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        final Transport transport = (Transport) args[0];
                        engineTransport = transport;

                        transport.on("error", new Emitter.Listener() {
                            @Override
                            public void call(Object... args) {
                                // Only errors with a cause are kept. Each trace is keyed by the
                                // decimal CRC32 of the cause's class name and is stored only the
                                // first time that checksum appears.
                                Exception e = (Exception) args[0];
                                long chk = 0;
                                if (e.getCause() != null) {
                                    StringWriter error = new StringWriter();
                                    e.getCause().printStackTrace(new PrintWriter(error));
                                    String trace = error.toString();
                                    byte bytes[] = e.getCause().getClass().getName().getBytes();
                                    Checksum checksum = new CRC32();
                                    checksum.update(bytes, 0, bytes.length);
                                    chk = checksum.getValue();
                                    if (!crcList.contains(chk)) {
                                        errors.put(String.valueOf(chk), trace);
                                    }
                                    crcList.add(chk);
                                }
                            }
                        });
                        // Sends the stored "route" cookie with each transport request. It pairs
                        // with the responseHeaders listener below, which saves it.
                        transport.on("requestHeaders", new Emitter.Listener() {
                            @Override
                            public void call(Object... args) {
                                Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
                                String cookie = IWI.iwiPreferences.getPref("route");
                                if (cookie != null) {
                                    headers.put("Cookie", java.util.Collections.singletonList(cookie));
                                }
                            }
                        });
                        transport.on("responseHeaders", new Emitter.Listener() {
                            @Override
                            public void call(Object... args) {
                                Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
                                // Only the first Set-Cookie value is kept, and it is sent back
                                // verbatim as the Cookie header.
                                List<String> cookie = headers.get("Set-Cookie");
                                if (cookie != null) {
                                    IWI.iwiPreferences.setPref("route", cookie.get(0));
                                }
                            }
                        });
                    }
                });
                // On connect: ping if keepAlive asked for it, zero the attempt counter, cancel any
                // reconnect and reset the backoff, record the IP, then announce the session and
                // sequence with "received" and post RETRANSMIT.
                socketio.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        if (pingOnConnect) {
                            ping();
                        }
                        reconnectAttempt = 0;
                        cancelReconnect(true);
                        lastIp = Util.getLocalIp();
                        JSONObject obj = new JSONObject();
                        try {
                            String sid = IWI.dispatcher.getSSID();
                            // Session id fallback chain: dispatcher, then saved "sessid"
                            // preference, then a random id from Util.
                            sid = (sid == null ? IWI.iwiPreferences.getPref("sessid") : sid);
                            String sessid = (sid == null ? Util.getRandomSSID() : sid);
                            obj.put("sessid", sessid);
                            obj.put("seq", IWI.dispatcher.seq);
                            // abortConnection on another thread can clear socketio after connect.
                            // In that case a fresh socket is built instead of emitting.
                            if (socketio == null) {
                                IWILOG.e(TAG, "socket is null. This should never happen");
                                abortConnection();
                                startConnectionThread();
                                return;
                            }
                            socketio.emit("received", obj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (socketio == null) {
                            IWILOG.e(TAG, "socket is null. This should never happen-send");
                            abortConnection();
                            startConnectionThread();
                        } else {
                            // RETRANSMIT lets the dispatcher resend on the handler thread.
                            // Stamping the receive time makes the connect itself count as a sign
                            // of life for keepAlive.
                            Message.obtain(messageHandler, RETRANSMIT).sendToTarget();
                            lastNetworkReceiveTime = SystemClock.elapsedRealtime();
                        }
                    }
                }).on("CHECK", new Emitter.Listener() {

                    @Override
                    public void call(Object... args) {
                        // A CHECK counts as liveness. It also cancels a pending reconnect and
                        // resets the backoff when one was scheduled.
                        if (reconnect) {
                            cancelReconnect(true);
                        }
                        lastNetworkReceiveTime = SystemClock.elapsedRealtime();
                    }
                }).on("LOGIN", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        // LOGIN, ERR and request_reflect payloads reach dispatcher.onMessage
                        // wrapped as {"raw": eventName, "data": payload}. The "event" listener
                        // instead passes its parsed "data" string.
                        JSONObject obj = (JSONObject) args[0];
                        try {
                            JSONObject wrapped = new JSONObject();
                            wrapped.put("raw", "LOGIN");
                            wrapped.put("data", obj);
                            IWILOG.w(TAG, obj.toString());
                            Message.obtain(messageHandler, SEND, wrapped).sendToTarget();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }).on("ERR", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        JSONObject obj = (JSONObject) args[0];
                        try {
                            JSONObject wrapped = new JSONObject();
                            wrapped.put("raw", "ERR");
                            wrapped.put("data", obj);
                            Message.obtain(messageHandler, SEND, wrapped).sendToTarget();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }).on("request_reflect", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        JSONObject obj = (JSONObject) args[0];
                        try {
                            JSONObject wrapped = new JSONObject();
                            wrapped.put("raw", "request_reflect");
                            wrapped.put("data", obj);
                            Message.obtain(messageHandler, SEND, wrapped).sendToTarget();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }).on("event", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        // Same liveness handling as CHECK.
                        if (reconnect) {
                            cancelReconnect(true);
                        }
                        lastNetworkReceiveTime = SystemClock.elapsedRealtime();
                        try {
                            JSONObject object = (JSONObject) args[0];
                            // A second argument is the server's ack callback. It is answered with
                            // the payload's "sequence" value before the message is dispatched.
                            if (args.length > 1 && args[1] != null) {
                                Ack fn = (Ack) args[1];
                                Object seq = object.get("sequence");
                                fn.call(seq);
                            }
                            // "data" holds a JSON string that is parsed here. A missing "sequence"
                            // or "data", or text that won't parse, throws JSONException, and the
                            // message is logged and not dispatched.
                            Message.obtain(messageHandler, SEND, new JSONObject(object.getString("data"))).sendToTarget();
                        } catch (JSONException e) {
                            IWILOG.e("e", e.getMessage());
                            e.printStackTrace();
                        }

                    }
                }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        // Reconnects only while started and online. After stop, started is false.
                        // While offline, the connectivity receiver calls reconnect once the
                        // network returns.
                        if (started && isNetworkConnected()) {
                            scheduleReconnect();
                        }
                    }
                });
                // connect() returns at once. The keep-alive is armed now so a connect that never
                // completes is still retried by keepAlive.
                socketio.connect();
                scheduleKeepAlive();
            } catch (URISyntaxException e) {
                // Thrown by IO.socket for a malformed address. socketio then stays null, so the
                // next keepAlive or reconnect calls startConnectionThread again.
                IWILOG.e(TAG, e.getMessage());

            }

        }

    }

    private boolean wasStarted() {
        // Saved flag that survives process death. It defaults to false.
        return servicePrefs.getBoolean("isStarted", false);
    }

    /**
     * Cancels the currently scheduled keep-alive interval.
     */
    private static void cancelKeepAlive() {
        Alarms.cancelAlarm(Alarms.ACTION_KEEPALIVE);
    }

    /**
     * Cancels a reconnection that was scheduled, if any.
     */

    private void cancelReconnect(boolean forceReset) {
        // true also resets the backoff to its 3000 ms base. false only cancels the pending alarm.
        if (forceReset)
            servicePrefs.edit().putLong("retryInterval", 3000L).commit();
        Alarms.cancelAlarm(Alarms.ACTION_RECONNECT);
    }

    /**
     * Initializes the service if it crashed or was stopped for some unknown reason
     * while it was marked as started.
     */
    private void handleCrashedService() {
        // Notifications are cleared on every create. The connection is restarted only if the saved
        // flag says the service was running.
        IWI.iwiNotifications.clearAllNotifications();
        if (wasStarted() == true) {
            /*
             * We probably didn't get a chance to clean up gracefully, so do it now.
			 */
            cancelReconnect(true);
            cancelKeepAlive();

			/* Shall we get going again? */
            start();
        }

    }

    /**
     * Set by keepAlive when it had to call connect. The connect listener then pings, and ping
     * clears the flag in its finally block.
     */
    private static boolean pingOnConnect = false;

    private void ping() {
        // Sends a raw engine.io PING on the current transport, then a Socket.IO "check" event with
        // the session id and dispatcher seq. Liveness is updated by the CHECK listener, not here.
        engineTransport.send(new Packet[] { new Packet(Packet.PING) });
        JSONObject obj = new JSONObject();
        try {
            String sid = IWI.dispatcher.getSSID();
            sid = (sid == null ? IWI.iwiPreferences.getPref("sessid") : sid);
            String sessid = (sid == null ? Util.getRandomSSID() : sid);
            obj.put("sessid", sessid);
            obj.put("seq", IWI.dispatcher.seq);
            socketio.emit("check", obj);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            pingOnConnect = false;
        }
    }

    /**
     * Runs on each keep-alive command. It reports transport errors, logs a backed-up outgoing
     * queue, then pings, connects, reconnects or rebuilds while holding the wifi lock, and always
     * re-arms the next keep-alive.
     */
    private synchronized void keepAlive() {
        long now = SystemClock.elapsedRealtime();
        IWILOG.i(TAG, "lastNetworkSendTime was " + ((now - lastNetworkSendTime) / 1000) + " seconds ago");
        IWILOG.i(TAG, "lastNetworkReceiveTime was " + ((now - lastNetworkReceiveTime) / 1000) + " seconds ago");
        // Example: 31 minutes without receive and reconnectAttempt 11 logs the collected traces,
        // clears them and zeroes the counter. With only 10 attempts nothing is reported.
        if ((now - lastNetworkReceiveTime) >= ERROR_TIMEOUT && reconnectAttempt > 10) {
            if (errors.size() > 0) {
                IWILOG.e(TAG, "No Connection" + errors.toString());
            }
            errors.clear();
            reconnectAttempt = 0;
        }
        // With more than 2 queued messages and a network up, logs the queue size and the first
        // commands. i is checked after appending, so at most 11 commands are listed.
        if (isNetworkConnected() && IWI.dispatcher.outgoingQueue.size() > 2) {
            int i = 0;
            StringBuilder builder = new StringBuilder();
            Iterator<Dispatcher.OutgoingIwiMessage> iterator = IWI.dispatcher.outgoingQueue.iterator();
            while (iterator.hasNext()) {
                i++;
                Dispatcher.OutgoingIwiMessage outgoingIwiMessage = iterator.next();
                builder.append(outgoingIwiMessage.command);
                builder.append(";");
                if (i > 10)
                    break;
            }
            IWILOG.e(TAG, " Service Message Queue " + String.valueOf(IWI.dispatcher.outgoingQueue.size()) + " messages = " + builder.toString());
        }
        IWI.getInstance().aquireWifiLock();
        // Example: last receive 16 minutes ago calls reconnect() if online, which does nothing
        // unless started. At 10 minutes, a connected socket is pinged, and a disconnected one is
        // counted, connected, and marked to ping on connect.
        if ((now - lastNetworkReceiveTime) >= SOCKET_TIMEOUT) {
            if (isNetworkConnected())
                reconnect();
        } else if (socketio != null) {
            if (socketio.connected()) {
                ping();
            } else {
                reconnectAttempt++;
                socketio.connect();
                pingOnConnect = true;
            }
        } else {
            IWILOG.e(TAG, "Attempting to start connection thread from Keepalive");
            startConnectionThread();
        }
        // Re-armed on every path, offline included, so the keep-alive loop never stops while
        // alarms are not cancelled.
        scheduleKeepAlive();
        IWI.getInstance().releaseWifiLock();
    }

    /**
     * Handles the start, stop and foreground commands as well as the scheduled reconnect
     * and keep-alive alarms. A null Intent starts the service.
     *
     * @param intent: the incoming Intent
     */
    private void handleCommand(Intent intent) {
        // Routes each start command by action. A null intent, such as a sticky restart, counts as
        // START. The wake lock released at the end uses the same tag as the RELEASE_WAKE_LOCK
        // message.
        IWILOG.i(TAG, "handleCommand" + " intent: " + intent);
        if (intent != null) {
            if (intent.getAction().equals("com.valdalia.iwi.iwiservice.START")) {
                start();
            } else if (intent.getAction().equals(
                    "com.valdalia.iwi.iwiservice.START_FOREGROUND")) {
                startForegroundCompat();
            } else if (intent.getAction().equals(
                    "com.valdalia.iwi.iwiservice.STOP")) {
                stop();
            } else if (intent.getAction().equals(
                    "com.valdalia.iwi.RECONNECT")) {
                reconnect();
            } else if (intent.getAction().equals(
                    "com.valdalia.iwi.KEEPALIVE")) {
                keepAlive();
            } else if (intent.getAction().equals(
                    "com.valdalia.iwi.iwiservice.STOP_FOREGROUND")) {
                stopForegroundCompat();
            } else {
                IWILOG.e(TAG, "unknown action: " + intent.getAction());
                // Throwing skips the wake-lock release at the end of this method.
                throw new IllegalArgumentException("unknown action: " + intent.getAction());
            }
        } else {
            start();
        }
        IWI.getInstance().releaseWakeLock("IwiServicehandleCommand");
    }

    @Override
    public void onDestroy() {
        // stop the service if it was running
        if (started)
            stop();

        if (binder != null) {
            binder.close();
            binder = null;
        }

        // make sure we cleanup the foreground service notification as needed
        stopForegroundCompat();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // onStartCommand is overridden without calling super, so this runs only where the platform
        // calls onStart directly. handleCommand therefore runs once per command.
        super.onStart(intent, startId);
        handleCommand(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        /*
         * On newer platforms, use what is available. Otherwise, fallback to methods available on
         * older platforms
		 */
        try {
            // getMethod finds these public Service methods on platforms that have them. Otherwise
            // the older setForeground is used.
            mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
        } catch (NoSuchMethodException e) {
            mStartForeground = mStopForeground = null;
            try {
                mSetForeground = getClass().getMethod("setForeground",
                        mSetForegroundSignature);
            } catch (NoSuchMethodException ee) {
                // Without either API the service cannot be created.
                throw new IllegalStateException(
                        "OS doesn't have Service.startForeground OR Service.setForeground!");
            }
        }

        binder = new LocalBinder<IwiService>(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // permitAll stops StrictMode from flagging blocking work on this thread, such as the
            // synchronous preference commits and socket calls made from command handling. The
            // empty VM policy enables no VM checks.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        }
        // those have to be setup first, since following methods might depend on it.
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Must be set before handleCrashedService, which reads "isStarted" through wasStarted.
        servicePrefs = getSharedPreferences("IwiService", MODE_PRIVATE);

        // the rest
        handleCrashedService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent);
        // START_STICKY makes the system recreate the service after killing it and pass a null
        // intent, which handleCommand treats as START.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // When the binding ends, stop the connection, leave the foreground and stop the service.
        // Returning false means onRebind is not called later.
        stop();
        stopForegroundCompat();
        this.stopSelf();
        return false;
    }

    public void reconnect() {
        // Does nothing unless started. A missing socket is rebuilt and a disconnected one is
        // reconnected. While online, another reconnect alarm is scheduled even if already
        // connected; a later CHECK or event cancels it.
        if (this.started == true) {
            reconnectAttempt++;
            if (socketio != null) {
                if (socketio.connected()) {
                    IWILOG.w(TAG, "not doing anything");
                } else {
                    socketio.connect();
                }
            } else {
                IWILOG.e(TAG, "Attempting to start connection thread from Reconnect");
                startConnectionThread();
            }
            if (isNetworkConnected())
                scheduleReconnect();
        }
    }

    public synchronized void start() {
        // Ignored when already started or while IWI reports the service is being bound.
        if (started) {
            IWILOG.w("IwiService", "Attempt to start connection that is already active");
            return;
        }

        if (IWI.getInstance().isServiceBinding()) {
            IWILOG.w("IwiService", "Attempt to start connection while we are binding");
            return; // don't start if binding to our own IwiService service.
        }

        // The flag is saved before the socket is built, so a crash during setup still leads
        // handleCrashedService to restart.
        this.setStarted(true);

        // get the ball rolling
        startConnectionThread();
        // sign up for network change notifications
        registerReceiver(connectivityChangedReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        maybeStartForegroundService();
    }

    /**
     * This is the method that can be called to monitor network connectivity changes.
     * <p/>
     * It does a simple reconnect to make sure that we ride out bad connections.
     */
    private BroadcastReceiver connectivityChangedReceiver = new BroadcastReceiver() {
        private static final String TAG = "BroadcastReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            // "android.net.conn.CONNECTIVITY_CHANGE" is sticky; the initial sticky broadcast is ignored
            IWILOG.w(TAG,  "onReceive called with a  intent: " + intent);
            // Ignores any intent whose action is not the connectivity change.
            if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // we are only listening for ConnectivityManager.CONNECTIVITY_ACTION
                // but just in case
                IWILOG.w(TAG, "onReceive called with a bad intent: " + intent);
                return;
            }
            // registerReceiver delivers the current sticky connectivity broadcast at once, and it
            // is skipped here. If the reflective call fails, the result stays null and the
            // broadcast is handled normally.
            if (isInitialStickyBroadcast != null) {
                Boolean isInitialStickyBroadcastResult = null;
                try {
                    isInitialStickyBroadcastResult = (Boolean)isInitialStickyBroadcast.invoke(this);
                } catch (IllegalArgumentException e) {
                    IWILOG.e(TAG,  "" + e);
                } catch (IllegalAccessException e) {
                    IWILOG.e(TAG,  "" + e);
                } catch (InvocationTargetException e) {
                    IWILOG.e(TAG,  "" + e);
                }
                if ((isInitialStickyBroadcastResult != null) && isInitialStickyBroadcastResult) {
                    IWILOG.w(TAG, "ignoring sticky broadcast " + intent);
                    return;
                }
            }

            // Acquired only after the early returns. The RELEASE_WAKE_LOCK message posted at the
            // end releases it on the handler thread.
            IWI.getInstance().acquireWakeLock(TAG);
            NetworkInfo currentNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            NetworkInfo otherNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
            boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
            boolean disconnected = !IwiService.this.isNetworkConnected();

            IWILOG.i(TAG, "current network info: " + currentNetworkInfo);
            IWILOG.i(TAG, "other network info: " + otherNetworkInfo);
            IWILOG.i(TAG, "intent: " + intent + " extras: " + intent.getExtras());
            IWILOG.i(TAG, "isNetworkConnected? " + !disconnected);
            IWILOG.i(TAG, "noConnectivity? " + noConnectivity);
            IWILOG.i(TAG, "reason: " + reason);
            IWILOG.i(TAG, "isFailover? " + isFailover);

            // When offline or failing over, the socket is dropped unless both IPs are known and
            // equal. Example: same IP before and after a failover keeps the socket. An unknown IP
            // on either side always disconnects.
            String newIp = Util.getLocalIp();
            // handle the network change
            if (disconnected || isFailover) {
                if (lastIp != null && newIp != null) {
                    if (!newIp.equals(lastIp))
                        socketio.disconnect();
                } else {
                    socketio.disconnect();
                }
            }
            // Debounce: two broadcasts 100 ms apart reconnect only on the first. The timestamp is
            // updated for every broadcast that gets this far.
            if (!disconnected && (SystemClock.elapsedRealtime() - lastBroadcastReceived) > 300) {
                IwiService.this.reconnect();
            }
            lastBroadcastReceived = SystemClock.elapsedRealtime();
            Message.obtain(messageHandler, RELEASE_WAKE_LOCK).sendToTarget();
        }
    };

    /**
     * Stops the connection and cancels all scheduled alarms.
     */
    public synchronized void stop() {
        if (!started) {
            IWILOG.w(TAG, "Attempt to stop connection not active.");
            return;
        }
        // The flag is cleared before disconnecting, so the EVENT_DISCONNECT listener, which checks
        // started, does not schedule a reconnect.
        this.setStarted(false);
        Alarms.cancelAll();
        unregisterReceiver(connectivityChangedReceiver);
        abortConnection();

    }


    void startForegroundCompat() {
        Notification notification = IWI.iwiNotifications.getServiceNotification();
		/*
         * On newer platforms, use the "new" foreground service APIs. For older platforms, use the
		 * older setForeground API, along with NotificationManager.notify()
		 */
        if (mStartForeground != null) {
            // startForeground(SENDER_STARTED, notification) shows the notification itself.
            mStartForegroundArgs[0] = Integer.valueOf(SENDER_STARTED);
            mStartForegroundArgs[1] = notification;
            invokeMethod(mStartForeground, mStartForegroundArgs);
        } else {
            mSetForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(mSetForeground, mSetForegroundArgs);
            // setForeground does not post a notification, so it is posted here under the same id.
            mNM.notify(SENDER_STARTED, notification);
        }
    }

    /**
     * This helper method is used to stop this service from running in the foreground.
     */
    void stopForegroundCompat() {
		/*
		 * On newer platforms, use the "new" foreground service APIs. For older platforms, use the
		 * older setForeground API, along with NotificationManager.cancel()
		 */
        if (mStopForeground != null) {
            // true also removes the notification.
            mStopForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(mStopForeground, mStopForegroundArgs);
        } else {
            // The notification is cancelled under the id used when starting, then the foreground
            // flag is cleared.
            mNM.cancel(SENDER_STARTED);
            mSetForegroundArgs[0] = Boolean.FALSE;
            invokeMethod(mSetForeground, mSetForegroundArgs);
        }
    }

    /**
     * Static with a WeakReference so queued messages do not keep the service alive. Only RECONNECT
     * uses the service. The other cases call the IWI singletons and work even after the service is
     * gone.
     */
    private static class messageHandler extends Handler {
        private final WeakReference<IwiService> mService;

        public messageHandler(IwiService mService) {
            this.mService = new WeakReference<IwiService>(mService);
        }

        @Override
        public void handleMessage(Message msg) {
            IwiService service = mService.get();
            switch (msg.what) {
                case SEND:
                    IWI.dispatcher.onMessage((JSONObject) msg.obj);
                    break;

                case RECONNECT:
                    service.reconnect();
                    break;

                case COOKIE_RESET:
                    IWI.dispatcher.cookieReset("start", 1);
                    break;

                case RETRANSMIT:
                    IWI.dispatcher.retransmit();
                    break;
                case RELEASE_WAKE_LOCK:
                    IWI.getInstance().releaseWakeLock("IwiServicehandleCommand");
                    break;
                case START:
                    IWI.dispatcher.connect();
                    break;
                default:
                    // Any code without a case throws, so a new message code must get a case here.
                    throw new RuntimeException("unhandled case in Network.handler switch!");

            }
        }
    }
}
