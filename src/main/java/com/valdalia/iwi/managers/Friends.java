/*
 * Keeps the client's view of buddies and pending buddy requests, and turns user actions on them
 * into server messages while mirroring the results in the local friends content provider. Incoming
 * messages enter through handleMessage, which dispatches on the "raw" field. Presence and info
 * updates go to a background fetch task, icon messages also fill an in-memory avatar map, and
 * account_notify messages become BuddyRequest entries that listeners hear about. Outgoing actions
 * such as block, alias, favorite, delete and mute send their message first and then update the
 * stored buddy. Keys built by Util.getKey from account uid, protocol and buddy id index the icon
 * map and are split back by Util.getUidProtoBuid.
 */
package com.valdalia.iwi.managers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.async.AsyncBuddyGet;
import com.valdalia.iwi.async.AsyncRemoveBuddies;
import com.valdalia.iwi.async.AsyncUpdateBuddy;
import com.valdalia.iwi.data.Account;
import com.valdalia.iwi.data.Buddy;
import com.valdalia.iwi.data.BuddyRequest;
import com.valdalia.iwi.data.Message;
import com.valdalia.iwi.data.Proto;
import com.valdalia.iwi.providers.FriendColumns;
import com.valdalia.iwi.util.IWILOG;
import com.valdalia.iwi.util.JSONUtil;
import com.valdalia.iwi.util.Pair;
import com.valdalia.iwi.util.Util;

import fj.F;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listeners registered through the base manager are cast to BuddyListListener whenever buddy
 * events fire, so every listener added to this manager must implement that interface.
 */
public class Friends extends BaseManager {
    private static final String TAG = Friends.class.getSimpleName();

    /**
     * REPORT and PIN hold the same values as the action and service that reportBuddy sends under.
     */
    public static final String REPORT = "report";
    public static final String PIN = "pin";
    private static final String DISCUSSION_TYPE = "discussion";


    private final Set adminGroups;
    /**
     * Pending requests in arrival order; each account_notify appends one without checking for
     * duplicates, and getBuddyRequests hands out this same list.
     */
    private final ArrayList<BuddyRequest> buddyRequests;
    private final HashMap caps;
    private final Map discussions;
    private final List groupInvitations;
    /**
     * Maps a buddy key to the avatar string from the latest buddy_icon message that carried one;
     * entries are overwritten but never cleared here.
     */
    private final HashMap<String, String> icons;
    private final Set joinedDiscussions;
    private final Set mutedGroups;
    /**
     * Keys explicitly marked as not being contacts; isContact treats any key missing from this
     * set, including unknown ones, as a contact.
     */
    private final Set<String> nonContacts;
    private final ContentResolver resolver;

    public Friends() {
        super(TAG);
        adminGroups = new HashSet();
        buddyRequests = new ArrayList();
        caps = new HashMap();
        discussions = new HashMap();
        groupInvitations = new ArrayList();
        icons = new HashMap();
        joinedDiscussions = new HashSet();
        mutedGroups = new HashSet();
        nonContacts = new HashSet();
        // The resolver is captured once, so IWI.getInstance() must already be available when this
        // manager is constructed.
        resolver = IWI.getInstance().getContentResolver();
    }

    /**
     * Looks up one row by account uid, protocol and buid, expecting at most one match. It returns
     * null when the query yields no cursor or no rows, and throws IllegalStateException if rows
     * exist but the cursor cannot move to the first one.
     */
    private Buddy getBuddyInternal(String uid, Proto protocol, String buid) {
        Uri uri = FriendColumns.FRIENDS_URI;
        String selection = "auid=? AND proto=? AND buid=?";
        String args[] = {uid, protocol.toString(), buid};
        Cursor cursor = resolver.query(uri, null, selection, args, "_alias");

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                Assert.assertEquals(cursor.getCount(), 1);
                if (cursor.moveToFirst()) {
                    Buddy buddy = Buddy.fromCursor(cursor);
                    cursor.close();
                    return buddy;
                }
                throw new IllegalStateException((new StringBuilder(
                        "cursor.moveToFirst failed buid: ")).append(buid).toString());
            } 
            cursor.close();
        }
        return null;
    }

    /**
     * The whole message is handed to AsyncBuddyGet unparsed; the background task does the reading
     * and storing.
     */
    private void handleBuddyAdded(JSONObject message) {
        new AsyncBuddyGet().execute(new JSONObject[]{
                message
                });
    }

    /**
     * Icon messages also go through the normal buddy fetch before their avatars are cached.
     */
    private void handleBuddyIcons(JSONObject message) {
        handleBuddyAdded(message);
        updateBuddyIcons(message);
    }

    /**
     * Username is lowercased and buddy_name normalized before use, so the account lookup and the
     * stored request use canonical ids.
     */
    private void handleBuddyRequest(JSONObject message) {
        IWILOG.i(TAG, (new StringBuilder("handleBuddyRequest message: ")).append(message).toString());
        JSONObject data = JSONUtil.getJSONObject("data", message);
        String uid = JSONUtil.getString("username", data).toLowerCase();
        Proto protocol = Proto.fromString(JSONUtil.getString("protocol", data));
        String buid = Util.normalizeBuid(JSONUtil.getString("buddy_name", data));
        String alias = JSONUtil.getString("alias", data);
        Account account = IWI.accounts.getAccount(uid, protocol);

        // A request for an account this client does not know is logged and dropped, so listeners
        // and notifications never see it.
        if (account == null) {
            IWILOG.e(TAG, "handleBuddyRequest account is null!!");
        } else {
            BuddyRequest buddyRequest = new BuddyRequest(uid, protocol,
                    account.getDisplAlias(), buid, alias);

            buddyRequests.add(buddyRequest);
            fireBuddyRequest(buddyRequest);
            
            // When the request carries no alias, the notification shows the buddy id instead.
            IWI.iwiNotifications.showBuddyRequestNotification(account.getDisplAlias(), protocol, buid,
                    alias != null ? alias : buid);

        }
    }

    /**
     * Removes the row from the friends table and then from the group members table, in that order.
     */
    public void performBuddyRemove(String uid, Proto protocol, String buid) {
        String deleteArgs[] = {uid, protocol.toString(), buid};
        resolver.delete(FriendColumns.FRIENDS_URI, "auid=? AND proto=? AND buid=?",
                deleteArgs);
        //also remove from group members table
        String gid = buid.split(";")[0];
        // The gid is the buid text before the first semicolon: for "g1;alice" it is "g1", and a
        // buid with no semicolon is used whole as the gid.
        IWI.groupChatMembers.removeGroupMember(uid, protocol, gid, buid);
    }

    private void performBuddyUpdate(Buddy buddy) {
        (new AsyncUpdateBuddy(buddy)).execute(new Void[0]);
    }

    /**
     * Listeners are notified with null to signal that the pending list changed, even when the
     * request was not in the list.
     */
    private boolean removeBuddyRequest(BuddyRequest buddyRequest) {
        boolean result = buddyRequests.remove(buddyRequest);
        fireBuddyRequest(null);
        return result;
    }

    /**
     * Chooses between the full list and online-only buddies, then starts the reload timer for this
     * account.
     */
    private void requestBuddyList(Account account, boolean onlineOnly) {
        HashMap<String, Object> data = new HashMap();
        data.put("username", account.uid);
        data.put("protocol", account.proto);
        if (!onlineOnly)
            send("im", "get_buddy_list", data);
        else
            send("im", "get_online_buddies", data);
        IWI.stats.beginEventTiming(Stats.BLIST_RELOAD_TIME, account);
    }

    /**
     * Only auth_add sends an alias (the buid) and a group ("Buddies" when no list name is given),
     * with check 1. Every other type sends check 0 and itself as the action (auth_deny or
     * auth_block). In both cases the request is then removed from
     * the pending list and listeners are notified.
     */
    private void respondToBuddyRequest(String type, BuddyRequest buddyRequest, String listname) {
        HashMap<String, Object> data = new HashMap();
        data.put("username", buddyRequest.getAuid());
        data.put("protocol", buddyRequest.getProto());
        data.put("buddy_name", buddyRequest.getBuid());
        if (type.equals("auth_add")) {
            data.put("alias", buddyRequest.getBuid());
            if (listname != null)
                data.put("group", listname);
            else
                data.put("group", "Buddies");
            data.put("check", Integer.valueOf(1));
        } else {
            data.put("check", Integer.valueOf(0));
            data.put("action", type);
        }
        // The request is dropped from the pending list right after sending, without waiting for
        // any server reply.
        send("im", "buddy_request", data);
        removeBuddyRequest(buddyRequest);
    }

    /**
     * Privacy carries the wanted state the way the buddy list does: 0 blocks, 1 allows.
     */
    private void sendBuddyAction(String action, Buddy buddy, boolean blocked) {
        HashMap<String, Object> data = new HashMap();
        data.put("username", buddy.account_uid);
        data.put("protocol", buddy.proto);
        data.put("buddy_name", buddy.buid);
        data.put("privacy", Integer.valueOf(blocked ? 0 : 1));
        send("im", action, data);
    }

    /**
     * Only buddy_add and buddy_remove carry a group; a null listname falls back to the default
     * list resource, and other actions send just account, protocol and buddy name.
     */
    private void sendBuddyAction(String action, String uid, Proto protocol, String jid, String listname) {
        HashMap<String, Object> data = new HashMap();
        data.put("username", uid);
        data.put("protocol", protocol);
        data.put("buddy_name", jid);
        if (action.equals("buddy_add") | action.equals("buddy_remove")) {
            if (listname != null)
                data.put("group", listname);
            else
                data.put("group", Util.getRString(R.string.default_list));
        }
        send("im", action, data);
    }

    private void sendBuddyAliasChange(Buddy buddy, String alias) {
        HashMap<String, Object> data = new HashMap();
        data.put("buddy_name", buddy.buid);
        data.put("username", buddy.account_uid);
        data.put("protocol", buddy.proto);
        data.put("alias", alias);
        send("im", "change_buddy_alias", data);
    }

    /**
     * The preference service uses the keys "proto" and "buid", unlike the "protocol" and
     * "buddy_name" keys of the im messages. The starred flag is set on the object after sending
     * and persisted in the background.
     */
    private void sendFavorite(Buddy buddy, boolean starred) {
        HashMap<String, Object> data = new HashMap();
        data.put("username", buddy.account_uid);
        data.put("proto", buddy.proto);
        data.put("buid", buddy.buid);
        data.put("favourite", Boolean.valueOf(starred));
        send("preference", "favorite_buddy", data);
        // Update the local DB
        buddy.starred = starred;
        performBuddyUpdate(buddy);
    }

    private void updateBuddyBlock(Buddy buddy, boolean blocked) {
        buddy.blocked = blocked;
        performBuddyUpdate(buddy);
    }

    /**
     * Entries without an avatar are skipped. The username is trimmed and lowercased so the keys it
     * builds match other lookups, and a later entry for the same buddy overwrites an earlier one.
     */
    public void updateBuddyIcons(JSONObject message) {
        JSONObject data = JSONUtil.getJSONObject("data", message);
        String uid = JSONUtil.getString("username", data).trim().toLowerCase();
        Proto protocol = Proto.fromString(JSONUtil.getString("protocol", data));
        JSONArray buddyArray = JSONUtil.getJSONArray("list", data);
        List buddies = JSONUtil.jsonArrayToList(buddyArray);
        for (Iterator iterator = buddies.iterator(); iterator.hasNext(); ) {
            JSONObject bi = (JSONObject) iterator.next();
            if (bi.has("avatar")) {
                String avatar = JSONUtil.getString("avatar", bi);
                String buid = JSONUtil.getString("buddy_name", bi);
                String key = Util.getKey(uid, protocol, buid);
                icons.put(key, avatar);
            }
        }
    }

    /**
     * The loop's update step adds each buddy's list name to a set, so the final notification names
     * each group once. For buddies in lists A, A and B, updateGroupMember runs three times and the
     * notification receives {A, B}.
     */
    private void updateGroupMembers(List<Buddy> buddies) {
        String groupName;
        HashSet groups = new HashSet();
        for (Iterator<Buddy> iterator = buddies.iterator(); iterator.hasNext(); groups.add(groupName)) {
            Buddy buddy = iterator.next();
            groupName = buddy.getListName();
            IWI.groupChatMembers.updateGroupMember(groupName, buddy);
        }
        IWI.groupChatMembers.notifyGroupMemberUpdate(groups);
    }

    public void addBuddyToFavorites(Buddy buddy) {
        sendFavorite(buddy, true);
        Util.showToast(IWI.getInstance(),
                (new StringBuilder()).append(buddy.getDisplAlias())
                        .append(" has been marked as a favorite.").toString(), Toast.LENGTH_SHORT);
    }

    public void addNonBuddyKey(String key) {
        nonContacts.add(key);
    }

    /**
     * The alias is set on the object first so the background update stores the new name.
     */
    public void aliasBuddy(Buddy buddy, String alias) {
        buddy.setAlias(alias);
        sendBuddyAliasChange(buddy, alias);
        performBuddyUpdate(buddy);
    }

    /**
     * The server is asked for privacy 0 first, then the local row is marked blocked.
     */
    public void blockBuddy(Buddy buddy) {
        sendBuddyAction("buddy_set_privacy", buddy, true);
        updateBuddyBlock(buddy, true);
        Util.showToast(IWI.getInstance(),
                (new StringBuilder()).append(buddy.getDisplAlias())
                        .append(" has been blocked.").toString(), Toast.LENGTH_LONG);
    }

    /**
     * The remove message names the buddy's current list as its group; then the local row and group
     * membership are deleted and the Im manager is told the key.
     */
    public void deleteBuddy(Buddy buddy) {
        sendBuddyAction("buddy_remove", buddy.account_uid, buddy.proto, buddy.buid,
                buddy.getListName());
        performBuddyRemove(buddy.account_uid, buddy.proto, buddy.buid);
        // Send buddy removed event to Im manager
        IWI.im.handleBuddyRemoved(buddy.getKey());
        Util.showToast(IWI.getInstance(),
                (new StringBuilder()).append(buddy.getDisplAlias()).append(" has been deleted.")
                        .toString(), Toast.LENGTH_LONG);
    }

    /**
     * Scans accounts in the order getAccounts returns them and stops at the first account of the
     * same protocol whose buddy list holds buid. Returns Pair(account, buddy), or null when no
     * account matches.
     */
    public Pair findBuddy(Proto protocol, String buid) {
        Buddy buddy = null;
        Pair result = null;
        Account account;
        for (Iterator iterator = IWI.accounts.getAccounts().iterator(); iterator.hasNext();) {

            account = (Account) iterator.next();
            if (account.proto.equals(protocol)) {
                buddy = IWI.buddyList.getBuddy(account.uid, account.proto, buid);
                if (buddy != null) {
                    result = new Pair(account, buddy);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * The loop body is empty; each listener is called in the update clause. A null argument means
     * the pending list shrank rather than grew.
     */
    public void fireBuddyRequest(BuddyRequest buddyRequest) {
        for (Iterator<Listener> iterator = listeners.iterator(); iterator.hasNext(); ((BuddyListListener) iterator
                .next()).onBuddyRequest(buddyRequest))
            ;
    }

    /**
     * Listeners receive the full list, including any group members already handled above.
     */
    public void fireBuddyUpdate(ArrayList<Buddy> buddies) {
        // Group members in the update refresh their groups' member lists first.
        ArrayList<Buddy> members = new ArrayList<Buddy>();
        for (Buddy buddy : buddies)
            if (buddy.isGroupMember())
                members.add(buddy);
        if (!members.isEmpty())
            updateGroupMembers(members);
        for (Iterator<Listener> iterator = listeners.iterator(); iterator.hasNext(); ((BuddyListListener) iterator
                .next()).onBuddyUpdate(buddies))
            ;
    }

    /**
     * Buids that Util.isGroupMember recognizes return null without touching the database; other
     * keys are split into uid, protocol and buid for the lookup.
     */
    public Buddy getBuddy(String key) {
        String parts[] = Util.getUidProtoBuid(key);
        Buddy buddy = null;
        if (!Util.isGroupMember(parts[2]))
            buddy = getBuddyInternal(parts[0], Proto.fromString(parts[1]), parts[2]);
        return buddy;
    }

    /**
     * Builds a key only to split it again in getBuddy(String), so both overloads apply the same
     * group-member check.
     */
    public Buddy getBuddy(String uid, Proto protocol, String jid) {
        return getBuddy(Util.getKey(uid, protocol, jid));
    }

    /**
     * The live list is returned, so changes made by callers alter the pending requests.
     */
    public ArrayList<BuddyRequest> getBuddyRequests() {
        return buddyRequests;
    }

    public String getIcon(String key) {
        return icons.get(key);
    }

    /**
     * Deleting the account's buddies runs on a background task, so it may finish after this call
     * returns.
     */
    public void handleAccountRemoved(Account account) {
        (new AsyncRemoveBuddies()).execute(new Account[]{account});
    }


    /**
     * Four presence and info messages share one path, icons take a second, account_notify a third;
     * any other raw value is ignored.
     */
    public void handleMessage(JSONObject message) {
        String raw = JSONUtil.getString("raw", message);
        if ("buddy_info".equals(raw))
            handleBuddyAdded(message);
        else if ("buddy_signed_on".equals(raw))
            handleBuddyAdded(message);
        else if ("buddy_update".equals(raw))
            handleBuddyAdded(message);
        else if ("buddy_signed_off".equals(raw))
            handleBuddyAdded(message);
        else if ("buddy_icon".equals(raw))
            handleBuddyIcons(message);
        else if ("account_notify".equals(raw))
            handleBuddyRequest(message);
    }

    /**
     * Writes every column from the buddy's content values through a resolver fetched afresh from
     * IWI rather than the cached one.
     */
    public void insertBuddyIntoDatabase(Buddy buddy) {
        IWI iwi = IWI.getInstance();
        ContentResolver resolver = iwi.getContentResolver();
        Uri uri = FriendColumns.FRIENDS_URI;
        ContentValues content = buddy.getContentValues();
        resolver.insert(uri, content);
    }

    public boolean isAdminForGroup(String key) {
        return adminGroups.contains(key);
    }

    public boolean isContact(String key) {
        boolean result;
        if (!nonContacts.contains(key))
            result = true;
        else
            result = false;
        return result;
    }

    public boolean isGroupMuted(String key) {
        return mutedGroups.contains(key);
    }

    /**
     * The group is dropped locally right after sending, without waiting for a reply.
     */
    public void leaveGroup(Buddy buddy) {
        HashMap<String, Object> data = new HashMap();
        data.put("username", buddy.account_uid);
        data.put("protocol", buddy.proto);
        data.put("gid", buddy.getGid());
        send("im", "leave_group", data);
        IWI.groupChatMembers.removeGroup(buddy.account_uid, buddy.proto, buddy.getGid());
    }

    /**
     * The key is split into uid, protocol and buid, and the gid is derived from the buid.
     * mutedGroups is updated with that gid, not the full key.
     */
    public void muteGroup(String key, boolean isMuted) {
        String parts[] = Util.getUidProtoBuid(key);
        HashMap<String, Object> data = new HashMap();
        data.put("username", parts[0]);
        data.put("protocol", Proto.fromString(parts[1]));
        String gid = Util.getGid(parts[2]);
        data.put("gid", gid);
        data.put("mute", Boolean.valueOf(isMuted));
        send("preference", "mute_group", data);
        if (isMuted)
            mutedGroups.add(gid);
        else
            mutedGroups.remove(gid);
        // The buddy comes from the buddy list by key, gets its muted flag set and is written back
        // through insertBuddyIntoDatabase.
        Buddy buddy = IWI.buddyList.getBuddy(key);
        buddy.muted = isMuted;
        insertBuddyIntoDatabase(buddy);
    }


    public void removeBuddyFromFavorites(Buddy buddy) {
        sendFavorite(buddy, false);
        Util.showToast(IWI.getInstance(),
                (new StringBuilder()).append(buddy.getDisplAlias())
                        .append(" is no longer marked as a favorite.").toString(), Toast.LENGTH_SHORT);
    }

    public void removeNonBuddyKey(String key) {
        nonContacts.remove(key);
    }

    /**
     * Sends the report under the IWI account, with the last messages exchanged with jid as a
     * history array.
     */
    public void reportBuddy(String jid, String reportType) {
        HashMap data = new HashMap();
        data.put("uid", IWI.accounts.getIwiAccountUid());
        data.put("proto", Proto.PROTO_IWI);
        data.put("xuid", jid);
        data.put("report_type", reportType);
        JSONArray history = new JSONArray();
        String key = Util.getKey(IWI.accounts.getIwiAccountUid(), Proto.PROTO_IWI, jid);
        List<Message> messages = IWI.im.getMessages(key);
        // Only the last 20 messages are attached to the report
        int start = Math.max(0, messages.size() - 20);
        for (int i = start; i < messages.size(); i++) {
            Message m = messages.get(i);
            HashMap map = new HashMap();
            map.put("msg", m.getMessage());
            // Messages of type SENT are tagged "me"; every other type counts as from the buddy.
            if (m.getMessageType() == Message.MessageType.SENT) {
                map.put("who", "me");
            } else {
                map.put("who", "buddy");
            }
            map.put("timestamp", Util.timeToISOString(m.getTimestamp()));
            // A message that fails to encode is skipped and the rest are still sent.
            try {
                history.put(JSONUtil.encode(map));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        data.put("history", history);
        send("pin", "report", data);
    }

    /**
     * Only online accounts are asked, one request per account.
     */
    public void requestBuddyList(boolean onlineOnly) {
        Account account;
        for (Iterator iterator = IWI.accounts.getAccounts(Account.State.ONLINE).iterator();
             iterator.hasNext();) {
            account = (Account) iterator.next();
            requestBuddyList(account, onlineOnly);
        }
    }

    /**
     * The listname becomes the group in the buddy_add message; null selects the default list.
     */
    public void sendAddBuddy(String uid, Proto protocol, String jid,
                             String listname) {
        sendBuddyAction("buddy_add", uid, protocol, jid,
                listname);
    }


    /**
     * Asks the IWI directory for one page (from 0) of the people whose username or display name
     * starts with query; the callback gets the request_reflect reply {people, more}.
     */
    public void searchPeople(String query, int page, F<JSONObject, Void> callback) {
        HashMap<String, Object> data = new HashMap();
        data.put("query", query);
        data.put("page", Integer.valueOf(page));
        sendInnerRequestId("im", "search_people", data, callback);
    }

    public void sendAuthAdd(BuddyRequest buddyRequest, String listname) {
        respondToBuddyRequest("auth_add", buddyRequest, listname);
    }

    public void sendAuthBlock(BuddyRequest buddyRequest) {
        respondToBuddyRequest("auth_block", buddyRequest, null);
    }

    public void sendAuthDeny(BuddyRequest buddyRequest) {
        respondToBuddyRequest("auth_deny", buddyRequest, null);
    }


    /**
     * Sends buddy_set_privacy like blockBuddy, asking for privacy 1 (allowed).
     */
    public void unblockBuddy(Buddy buddy) {
        // Asks for privacy 1 first, then clears the local blocked flag.
        sendBuddyAction("buddy_set_privacy", buddy, false);
        updateBuddyBlock(buddy, false);
        Util.showToast(IWI.getInstance(),
                (new StringBuilder()).append(buddy.getDisplAlias())
                        .append(" has been unblocked.").toString(), Toast.LENGTH_LONG);
    }


}
