package com.valdalia.iwi.managers;

import com.valdalia.iwi.data.Account;
import com.valdalia.iwi.util.IWILOG;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues events and sends them as one "log_event" request. Because log sends right away, the queue
 * normally holds a single event.
 */
public class Stats extends BaseManager {
	public static final String BLIST_RELOAD_TIME = "blist_reload_time";

	/** The tag we use in the logs */
	private static final String TAG = "Stats";

	/** the string to mark the sign on event */
	public static final String SIGN_ON = "sign_on";

	/** the FIFO that holds all the events */
	private final ArrayList<JSONObject> events;

	/** save a time for an event so we can log it when endEventTiming is called */
	private final HashMap<String, Long> timedEvents;

	public Stats() {
		super("Stats");
		events = new ArrayList<JSONObject>();
		timedEvents = new HashMap<String, Long>();
	}

	/**
	 * Suffix that lets the same event be timed separately per account, "|" + proto + "#" + uid. It
	 * is empty for a null account.
	 */
	private String getAccountStr(Account a) {
		String out = "";
		if (a != null)
			out = "|" + a.proto.toString() + "#" + a.uid;
		return out;
	}

	/**
	 * send all the pending events
	 * 
	 * @param a
	 *            - for which account to send events, can be null
	 */
	private void sendEvents(Account a) {
		// The events are copied into the array before the queue is cleared below.
		JSONArray logEv = new JSONArray(events);

		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("events", logEv.toString());
		if (a != null) {
			args.put("username", a.uid);
			args.put("protocol", a.proto);
		}
		send("monitor", "log_event", args);
		// remove all elements
		events.clear();
	}

	/**
	 * start timing an event, it is logged when endEventTiming is called
	 */
	public void beginEventTiming(String name) {
		beginEventTiming(name, null);
	}

	public void beginEventTiming(String name, Account a) {
		timedEvents.put(name + getAccountStr(a), System.currentTimeMillis());
	}

	public void endEventTiming(String name) {
		endEventTiming(name, null);
	}

	public void endEventTiming(String name, Account a) {
		// Removing the entry means an end without a matching begin, or a second end, logs nothing.
		Long start = timedEvents.remove(name + getAccountStr(a));
		Long end = System.currentTimeMillis();
		if (start != null) {
			// Duration in seconds, e.g. 1500 ms is logged as 1.5.
			log(name, (double) (end - start) / 1000., a);
		}
	}

	/**
	 * Log an event to the server, this way we can monitor the events This
	 * method will add to the FIFO and send the pending events
	 * 
	 * @param n
	 *            - the event to log
	 */
	public void log(String n) {
		// Without data, the event is logged with data 1, as a plain count.
		log(n, 1, null);
	}

	public void log(String n, Account a) {
		log(n, 1, a);
	}

	public void log(String n, Object data) {
		log(n, data, null);
	}

	public void log(String n, Object data, Account a) {
		JSONObject ev = new JSONObject();

		try {
			ev.put("namespace", "android." + n);
			ev.put("data", data);
			// Whole seconds since the epoch.
			ev.put("start_time", System.currentTimeMillis() / 1000);
			IWILOG.i("Stats", ev.toString(2));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		events.add(ev);

		sendEvents(a);
	}
}
