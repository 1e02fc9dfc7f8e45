/*
 * Base for managers. It keeps a list of listeners that refuses duplicate subscriptions and unknown
 * unsubscriptions, and it sends RPCs to IWI.dispatcher. Every send overload ends in the
 * six-argument send, which checks the account, can attach a request id and encodes the data as
 * JSON.
 */
package com.valdalia.iwi.managers;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.data.Account;
import com.valdalia.iwi.data.Proto;
import com.valdalia.iwi.util.IWILOG;
import com.valdalia.iwi.util.JSONUtil;
import com.valdalia.iwi.util.MessageFactory;

import fj.F;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseManager {

    private static final String TAG = "BaseManager";
    protected final List<Listener> listeners;
    private final String name;


    /**
     * Requests that carry both "uid" and "proto" are dropped when IWI.accounts.getAccount returns
     * null; ecallback, if given, gets "no_account". The callback is used only when inner is true,
     * through a stored request id. A JSON encoding failure is printed, and nothing is sent.
     */
    public void send(String from, String method, Map<String,Object> data, F<JSONObject,Void> callback, F<String,Void> ecallback, Boolean inner) {
        // account_login and account_relogin skip this check, so they are sent even when getAccount
        // finds no account.
        if (data.containsKey("uid") && data.containsKey("proto") && (!method.equals("account_login") && !method.equals("account_relogin"))) {
            Account account = IWI.accounts.getAccount((String)data.get("uid"), (Proto)data.get("proto"));
            if (account == null) {
                IWILOG.w(TAG,"not sending rpc: "+method+" because the account: "+account+" is not online!");
                if (ecallback != null) {
                    ecallback.f("no_account");
                }
                return;
            }
        }
        // A null inner counts as false.
        if (inner != null && inner.booleanValue()) {
            data.put("request_id", IWI.dispatcher.storeCallback(callback));
        }
        try {
            JSONObject send = JSONUtil.encode(data);
            IWI.dispatcher.sendMessage(method, send);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Wraps the data with MessageFactory, marked from the caller to "client", and posts it to the
     * given URL through the dispatcher.
     */
    public void sendPhp(String from, String method, String Url, Map<String,Object> data)
    {
    	JSONObject requestMessage = MessageFactory.createMessage(method, data, from, "client", null);
    	IWI.dispatcher.sendPhpMessage(Url, requestMessage);
    }


    public BaseManager(String name) {
        this.name = name;
        listeners = new ArrayList<Listener>();
    }

    public boolean isSubscribed(Listener listener) {
        return listeners.contains(listener);
    }

    /**
     * Passes no callbacks, so no reply handler is registered.
     */
    public void send(String from, String method, Map<String,Object> data) {
        send(from,method,data,null,null);
    }

    protected void send(String from, String method, Map<String,Object> data, F<JSONObject,Void> callback) {
        send(from,method,data,callback,null,false);
    }

    protected void send(String from, String method, Map<String,Object> data, F<JSONObject,Void> callback, F<String,Void> ecallback) {
        send(from,method,data,callback,ecallback,false);
    }

    /**
     * The only overload that sets inner to true, which stores the callback and adds "request_id"
     * to the data.
     */
    protected void sendInnerRequestId(String from, String method, Map<String,Object> data, F<JSONObject,Void> callback) {
        send(from,method,data,callback,null,true);
    }

    /**
     * A second subscription of an equal listener throws a RuntimeException that names this
     * manager.
     */
    public void subscribe(Listener listener) {
        if (listeners.contains(listener)) {
            throw new RuntimeException("already subscribed to: "+name);
        }
        listeners.add(listener);
    }

    /**
     * Unsubscribing a listener that is not in the list throws as well, so subscribe and
     * unsubscribe calls must be paired.
     */
    public void unsubscribe(Listener listener) {
        if (!listeners.contains(listener)) {
            throw new RuntimeException("not subscribed to: "+name);
        }
        listeners.remove(listener);
    }

}
