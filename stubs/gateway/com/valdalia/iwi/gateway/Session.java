package com.valdalia.iwi.gateway;

import com.corundumstudio.socketio.SocketIOClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

/**
 * One session of the gateway stand-in (see Gateway): the accounts signed on in it, its outgoing
 * events and their sequence numbers, and what the session itself set (presence, time zone,
 * activity). A session is held either by a socket.io client (the app, or a test's plain client) or,
 * for a test acting as "the other side", by nothing: then events are only kept in its log, and the
 * test drives it with command().
 */
public final class Session {

	final Gateway gateway;
	final String sessid;
	final boolean virtual;
	SocketIOClient client;
	ScheduledFuture<?> expiry;

	/** Account keys ("proto:username") signed on in this session, in sign-on order. */
	final LinkedHashSet<String> accounts = new LinkedHashSet<String>();
	int eventSeq = 0;
	/** Events sent and not acked yet, by sequence; sent again when the client comes back. */
	final LinkedHashMap<Integer, Map<String, Object>> unacked = new LinkedHashMap<Integer, Map<String, Object>>();
	/** Everything sent to this session, as {raw, data}, for tests. */
	final List<Map<String, Object>> log = new ArrayList<Map<String, Object>>();

	Integer prim;
	String status;
	String ad;
	Boolean autoAway;
	Long timeZone;
	Boolean active;
	long lastUserActivity;
	boolean linked;

	Session(Gateway gateway, String sessid, boolean virtual) {
		this.gateway = gateway;
		this.sessid = sessid;
		this.virtual = virtual;
	}

	public String sessid() {
		return sessid;
	}

	public boolean isConnected() {
		synchronized (gateway) {
			return client != null;
		}
	}

	/** Every message sent to this session so far, each {raw, data}. */
	public List<Map<String, Object>> events() {
		synchronized (gateway) {
			return new ArrayList<Map<String, Object>>(log);
		}
	}

	/** The data of every message of that raw type (or plain event name: LOGIN, ERR, request_reflect). */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> events(String raw) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		synchronized (gateway) {
			for (Map<String, Object> m : log) {
				if (raw.equals(m.get("raw")))
					out.add((Map<String, Object>) m.get("data"));
			}
		}
		return out;
	}

	/** Sends a command as the app would (method and payload, e.g. "DATA" {uid, proto, buid, msg}). */
	public void command(String method, Map<String, Object> payload) {
		gateway.command(this, method, payload);
	}

	/** Sends a chat message from this session's first account to buid (a buddy, or "gid;" for a group). */
	public void say(String buid, String text) {
		Map<String, Object> d = firstAccount();
		d.put("buid", buid);
		d.put("msg", text);
		command("DATA", d);
	}

	/** Sends a typing state ("typing", "typed", "not_typing") from this session's first account. */
	public void typing(String buid, String state) {
		Map<String, Object> d = firstAccount();
		d.put("buid", buid);
		d.put("state", state);
		command("typing", d);
	}

	/** Signs this session's accounts off. */
	public void signOffAll() {
		command("signoff_all", new LinkedHashMap<String, Object>());
	}

	private Map<String, Object> firstAccount() {
		String key;
		synchronized (gateway) {
			key = accounts.isEmpty() ? null : accounts.iterator().next();
		}
		if (key == null)
			throw new IllegalStateException("no account signed on in session " + sessid);
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("uid", key.substring(key.indexOf(':') + 1));
		d.put("proto", key.substring(0, key.indexOf(':')));
		return d;
	}
}
