/*
 * Sends commands over a socket.io connection one at a time, using sequence numbers and
 * acknowledgements, and routes incoming raw messages. sendMessage stamps each JSON body with
 * "send" set to the next sequence and queues it; sendMessagesToServer emits the oldest entry not
 * yet transmitted, then sends nothing more until that message's ack arrives. receiveAck drops
 * queued entries up to the acked sequence and sends the next one, while retransmit marks entries
 * from the last ack onward as unsent. onMessage stores the session id on LOGIN, runs
 * request_reflect callbacks by request id, resets on BAD_SESSID and hands everything else to
 * EventDispatcher.
 */
package com.valdalia.iwi;

import android.os.SystemClock;

import com.github.nkzawa.socketio.client.Ack;
import com.valdalia.iwi.async.AsyncHttpPost;
import com.valdalia.iwi.managers.EventDispatcher;
import com.valdalia.iwi.util.IWILOG;
import com.valdalia.iwi.util.JSONUtil;
import com.valdalia.iwi.util.Util;

import fj.F;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

public class Dispatcher {

	public static final int GET_COOKIE_RPC_ID = 1;
	private static final String TAG = Dispatcher.class.getSimpleName();
	private static final long RETRANSMIT_TIMEOUT = 1000 * 10; // 10 seconds
	private static final long RETRANSMIT_TIMER = RETRANSMIT_TIMEOUT + 400; // 400 millis leeway
	private static final int MAX_NUMBER_TRANSMISSIONS = 10;
	private static final int MAX_QUEUE_SIZE_INCOMING_MESSAGES = 200;
	private static final int MAX_INVALID_ACKS_BEFORE_RESET = 10;


	// Async Response Handling
	private Map<String, F<JSONObject, Void>> callbackMap = new HashMap<String, F<JSONObject, Void>>();

	// Out Going Messages
	private Map<Integer, JSONObject> messageMap = new HashMap<Integer, JSONObject>();
	private int highestSeqSent = -1;
	public volatile boolean isRunning = false;
	/**
	 * FIFO of messages awaiting an ack; entries leave only through clearSequence when an ack
	 * covers them, or when reset and cookieReset replace the whole queue.
	 */
	public Queue<OutgoingIwiMessage> outgoingQueue = new LinkedList<Dispatcher.OutgoingIwiMessage>();
	private boolean isReseting = false;

	/* SEQUENCE */
	public int seq = 1;
	/**
	 * Sequence of the message emitted and not yet acked; 0 means none is in flight, which is what
	 * lets sendMessagesToServer send. _lastAck holds the last acked sequence, from which
	 * retransmit resends.
	 */
	public int _waitingAck = 0;
	public int _lastAck = 0;

	private String ssid = null;
	public int messageCount = 0;
	public boolean hasRequest = false;
	// set once the queue contents have been logged for an oversized queue
	public boolean queueLogged = false;

	private void addToOutgoingQueue(String command, JSONObject msg) {
		// Post-increment: the first message after a reset gets sequence 1 and seq becomes 2. The
		// same number goes into the "send" field and onto the wrapper, so the server's ack can be
		// matched against queued entries.
		int seq = this.seq++;
		try {
			msg.put("send", seq);
		}
		catch (JSONException e) {
			IWILOG.e(TAG, e.toString());
		}
		final OutgoingIwiMessage outgoingIwiMessage = new OutgoingIwiMessage(command, msg);
		outgoingIwiMessage.sequence = seq;
		outgoingQueue.offer(outgoingIwiMessage);
	}

	private String generateRequestId() {
		String requestId;
		// Draws 8-character random ids until one is not already in callbackMap, so two pending
		// callbacks never share an id.
		do {
			requestId = Util.getRandomString(8);
		}
		while (callbackMap.containsKey(requestId));
		return requestId;
	}

	/**
	 * Returns at most one message, the first queued entry whose numberTransmissions is 0; the list
	 * is empty when the queue is empty or every entry has been sent at least once.
	 */
	private List<OutgoingIwiMessage> getNextOutgoingMessages() {
		final LinkedList<OutgoingIwiMessage> nextBatch = new LinkedList<OutgoingIwiMessage>();
		Iterator<OutgoingIwiMessage> iterator = outgoingQueue.iterator();
		while (iterator.hasNext()) {
			final OutgoingIwiMessage omsg = iterator.next();
			if (omsg.numberTransmissions == 0) {
				nextBatch.add(omsg);
			}
			if (nextBatch.size() > 0)
				break;
		}

		return nextBatch;
	}

	private void removeCallback(String requestId) {
		callbackMap.remove(requestId);
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
		// Also persisted under the "sessid" preference, which reset() checks instead of this
		// field.
		IWI.iwiPreferences.setPref("sessid", ssid);
	}

	public String getSSID() {
		if (this.ssid == null) {
			IWILOG.w(TAG, "using a temporary ssid!!!");
			return null;
		}
		return ssid;
	}

	public boolean hasAuthenticatedSession() {
		if (ssid != null)
			return true;
		return false;
	}

	public void pause() {
		IWILOG.i(TAG, "pause()");
		Alarms.cancelAlarm(Alarms.RETRANSMIT_ACTION);
		isRunning = false;
	}

	public void connect() {
		Map<String, Object> command = new HashMap<String, Object>();
		command.put("version", Util.appVersion);

		try {
			sendMessage("START", JSONUtil.encode(command));
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void cookieReset(String msg, int fetch) {

		if (ssid == null) {
			// not logged in, no need to reset
			IWILOG.w(TAG, "called reset when ssid is null! not doing it");
			return;
		}

		// stop() clears the counters, then the queue is replaced, so pending messages are dropped
		// and cookie_reset_new goes out as sequence 1.
		stop();
		IWI.accounts.handleReset();
		// replace outgoingQueue
		seq = 1;
		_lastAck = 0;
		_waitingAck = 0;
		outgoingQueue = new LinkedList<Dispatcher.OutgoingIwiMessage>();

		Map<String, Object> command = new HashMap<String, Object>();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("message", msg);
		params.put("fetch", fetch);
		command.put("params", params);

		try {
			sendMessage("cookie_reset_new", JSONUtil.encode(command));

		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void reset() {
		IWILOG.i(TAG, "reset");
		if (IWI.iwiPreferences.getPref("sessid") == null) {
			IWILOG.w(TAG, "called reset when ssid is null! not doing it");
			return;
		}

		stop();
		// Set after stop(), which clears it, so further BAD_SESSID errors wait for this reset.
		isReseting = true;
		IWI.accounts.handleReset();
		// replace outgoingQueue
		seq = 1;
		_lastAck = 0;
		_waitingAck = 0;
		outgoingQueue = new LinkedList<Dispatcher.OutgoingIwiMessage>();

		// With no connected socket no START can be sent, so the reset flag is cleared at once;
		// otherwise connect() queues START and the flag stays set until LOGIN arrives.
		if (IWI.iwiService.socketio == null || IWI.iwiService.socketio.connected() == false) {
			isReseting = false;
		}
		else {
			connect();
		}
	}

	public void resume() {
		IWILOG.i(TAG, "resume()");
		// Precondition: a session id must already be set, or the assertion throws.
		Assert.assertNotNull(ssid);
		isRunning = true;
		sendMessagesToServer(false);
	}

	public synchronized void sendMessage(String command, JSONObject json) {
		addToOutgoingQueue(command, json);
		// Logs the pending commands once, the first time more than 7 are queued; only this method
		// sets queueLogged.
		if (outgoingQueue.size() > 7 && !queueLogged ) {
			StringBuilder b = new StringBuilder();
			Iterator<OutgoingIwiMessage> iterator = outgoingQueue.iterator();
			while(iterator.hasNext()){
				final OutgoingIwiMessage omsg = iterator.next();
				b.append(omsg.command);
				b.append(";");
			}
		
			IWILOG.e(TAG, "Message Queue " +  String.valueOf(outgoingQueue.size()) + " messages = " + b.toString());
			queueLogged = true; 
		}
		sendMessagesToServer(false);
	}

	/**
	 * Marks every entry with sequence at or above current as unsent; lower entries keep their
	 * count. With current 3 and queued 3, 4, 5, all three go back to 0 and the next send picks 3.
	 */
	private void unSend(int current) {
		Iterator<OutgoingIwiMessage> iterator = outgoingQueue.iterator();
		while (iterator.hasNext()) {
			final OutgoingIwiMessage omsg = iterator.next();
			if (omsg.sequence < current)
				continue;
			omsg.numberTransmissions = 0;
		}
	}

	public synchronized void retransmit() {
		unSend(_lastAck);
		// Clearing the wait flag is what unblocks sendMessagesToServer; with _lastAck 0 every
		// entry is marked, since sequences start at 1.
		_waitingAck = 0;
		sendMessagesToServer(false);
	}

	private void clearSequence(int upto) {
		Iterator<OutgoingIwiMessage> iterator = outgoingQueue.iterator();
		while (iterator.hasNext()) {
			final OutgoingIwiMessage omsg = iterator.next();
			// Removal goes through the iterator so the queue can change while it is walked.
			if (omsg.sequence <= upto)
				iterator.remove();
		}
	}

	/**
	 * Both branches clear the queue up to the ack and unblock sending; a mismatch is only logged.
	 * Waiting for 5 and receiving 7 removes 1 through 7, sets _lastAck to 7 and sends 8 if it is
	 * unsent.
	 */
	private synchronized void receiveAck(int ack) {
		if (ack == _waitingAck) {
			clearSequence(ack);
			_waitingAck = 0;
			_lastAck = ack;
			sendMessagesToServer(false);
			return;
		}
		else {		
			IWILOG.e(TAG, "wrong ack last ack=" + _lastAck + " expected=" + _waitingAck + " received=" + ack);
			clearSequence(ack); // we got early messages
			_waitingAck = 0;
			_lastAck = ack;
			sendMessagesToServer(false);
		}

	}

	private boolean isWaiting() {
		return _waitingAck > 0;

	}

	private synchronized void sendMessagesToServer(boolean directCall) {
		// Unless called directly, the service is started and bound first; the method then returns
		// without sending while an ack is pending, the socket is absent or disconnected, or
		// nothing is unsent.
		if (!directCall) {
			IWI.getInstance().startAndBindIwiService(false);
		}
		if (isWaiting())
			return;

		if (IWI.iwiService.socketio == null || IWI.iwiService.socketio.connected() == false)
			return;

		final List<OutgoingIwiMessage> mlist = getNextOutgoingMessages();
		if (mlist == null) {
			cookieReset("we tried to many times to send a message! resetting...", 0);
			return;
		}

		if (mlist.isEmpty())
			return;

		// The wifi lock is held only across the emit loop.
		IWI.getInstance().aquireWifiLock();
		for (OutgoingIwiMessage msg : mlist) {
			msg.timestamp = SystemClock.elapsedRealtime();
			msg.numberTransmissions++;
			try {
				// The session id is added at send time, so a message queued before LOGIN carries
				// the id current when it goes out; a JSONException here is ignored and the message
				// is sent without it.
				msg.message.put("sessid", getSSID());
			}
			catch (JSONException e) {
			}
			// Set before emit so that the ack callback compares against this message's sequence.
			_waitingAck = msg.sequence;
			IWI.iwiService.socketio.emit(msg.command, msg.message, new Ack() {
				@Override
				public void call(Object... args) {
					// The first ack argument is cast to Integer, and a non-null value goes to
					// receiveAck, which synchronizes on this Dispatcher.
					Integer ack = (Integer) args[0];
					if (ack != null)
						receiveAck(ack);
				}
			});
		}
		IWI.getInstance().releaseWifiLock();
	}

	public void sendPhpMessage(String Url, JSONObject jObj) {

		try {

			// With org.json, putting a null ssid removes the "sessid" key instead of storing null.
			jObj.put("sessid", ssid);
			AsyncHttpPost.request(Url, jObj.toString(), true);

		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void start(boolean isCookie) {
		IWILOG.i(TAG, "start()");
		isRunning = true;
		sendMessagesToServer(false);
		IWI.accounts.onDispatcherStarted(isCookie);
	}

	/**
	 * Resets counters and flags but leaves outgoingQueue and callbackMap alone; reset and
	 * cookieReset replace the queue themselves.
	 */
	public void stop() {
		IWILOG.i(TAG, "stop");
		Alarms.cancelAlarm(Alarms.RETRANSMIT_ACTION);
		messageMap = new HashMap<Integer, JSONObject>();
		seq = 1;
		_waitingAck = 0;
		_lastAck = 0;
		messageCount = 0;
		highestSeqSent = -1;
		isReseting = false;
	}

	/*
	 * ASYNC RESPONE HANDLING
	 */
	public String storeCallback(F<JSONObject, Void> callback) {
		// The returned id is sent with the request; the request_reflect branch of onMessage runs
		// the callback and then removes it, so each one runs at most once.
		final String requestId = generateRequestId();
		callbackMap.put(requestId, callback);
		return requestId;
	}

	/* SENDER */
	public void senderStarted() {
		IWILOG.i(TAG, "senderStarted");
		if (ssid != null)
			resume();
	}

	public void senderStopped() {
		IWILOG.i(TAG, "senderStopped");
		pause();
	}

	/*
	 * INCOMING MESSAGES
	 */

	public void onMessage(JSONObject data) {

		// Any incoming message restarts a stopped dispatcher, which also triggers a send and
		// onDispatcherStarted(false).
		if (isRunning == false) {
			start(false);
		}

		// Messages without a "raw" field are ignored.
		if (data.has("raw")) {
			String command = JSONUtil.getString("raw", data);
			JSONObject dataObject = JSONUtil.getJSONObject("data", data);

			if ("LOGIN".equals(command)) {
				String sessionid = JSONUtil.getString("sessid", dataObject);
				setSsid(sessionid);
				// LOGIN ends the reset begun by START and resumes sending with the new session id.
				isReseting = false;
				sendMessagesToServer(false);
				IWI.accounts.onDispatcherStarted(true);
			}
			else if ("request_reflect".equalsIgnoreCase(command)) {
				String requestId = JSONUtil.getString("request_id", dataObject);
				if (requestId != null) {
					F<JSONObject, Void> callback = callbackMap.get(requestId);
					if (callback != null) {
						callback.f(data);
						removeCallback(requestId);
					}
				}
			}
			else if ("ERR".equalsIgnoreCase(command)) {

				String value = JSONUtil.getString("value", dataObject);
				if ("BAD_SESSID".equalsIgnoreCase(value)) {
					// A BAD_SESSID starts one reset; later ones are ignored until LOGIN or stop()
					// clears the flag.
					if (!isReseting)
						reset();
				}
			}
			else if ("IDENT".equals(command)) {
				// do nothing for now
			}
			else {
				// else pass everything else to EventDispatcher
				EventDispatcher.processIncomingMessage(data);
			}
		}
	}

	/**
	 * Queue entry: the sequence is set after construction by addToOutgoingQueue, and
	 * numberTransmissions counts emits until unSend puts it back to 0.
	 */
	static class OutgoingIwiMessage {

		public final JSONObject message;
		public int numberTransmissions;
		public long timestamp;
		public int sequence;
		public String command;

		public OutgoingIwiMessage(String cmd, JSONObject msg) {
			this.command = cmd;
			this.message = msg;
		}

	}

}
