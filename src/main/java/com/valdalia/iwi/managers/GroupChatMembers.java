/*
 * Keeps an in-memory roster of group chat members per group id, plus the subset whose presence
 * counts as online. Every method first cuts the group id at its first ';', so ids that differ only
 * after it share one roster. updateGroupMember inserts or merges a member and moves it into or out
 * of the online set as its presence changes; removeGroupMember drops it from both and notifies
 * listeners. The other methods count, look up, list or sort members, send a kick command, or
 * delete a group's stored friend rows.
 */
package com.valdalia.iwi.managers;

import android.content.ContentResolver;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.data.Buddy;
import com.valdalia.iwi.data.Prim;
import com.valdalia.iwi.data.Proto;
import com.valdalia.iwi.providers.FriendColumns;
import com.valdalia.iwi.util.IWILOG;
import com.valdalia.iwi.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class GroupChatMembers extends BaseManager {
    private static String TAG = "GroupChatMembers";
    /**
     * Maps a group id prefix to a TreeMap from member key to Buddy; every inner map is a TreeMap,
     * so members come back in ascending key order.
     */
    private final Map  groupMembers  = new HashMap();
    /**
     * Maps a group id prefix to the set of member Buddy objects that are online; only
     * updateGroupMember and removeGroupMember change it.
     */
    private final Map  onlineBuddies = new HashMap();
    private final ContentResolver resolver;

    private void addOnline(String gid, Buddy buddy) {
        // only the part before the first ';' identifies the group
        gid = gid.split(";")[0];
        // The set is created on the first online member and never removed, so an emptied group
        // reads as 0 online rather than missing.
        if (!this.onlineBuddies.containsKey(gid)) {
            this.onlineBuddies.put(gid, new HashSet());
        }
        ((Set) this.onlineBuddies.get(gid)).add(buddy);
    }

    private void delOnline(String gid, Buddy buddy) {
        gid = gid.split(";")[0];
        if (this.onlineBuddies.containsKey(gid)) {
            ((Set) this.onlineBuddies.get(gid)).remove(buddy);
        }
    }

    public int getBuddiesCount(String gid) {
        int i = 0;
        gid = gid.split(";")[0];
        Map list = (Map) this.groupMembers.get(gid);
        if (list != null) {
            i = list.size();
        }
        return i;
    }

    public Buddy getBuddyByKey(String gid, String key) {
        gid = gid.split(";")[0];
        Map list = (Map) this.groupMembers.get(gid);
        if (list == null || !list.containsKey(key)) {
            return null;
        }
        return (Buddy) list.get(key);
    }

    public Buddy getBuddyByPosition(String gid, int i) {
        gid = gid.split(";")[0];
        // Copies and sorts all members on every call, so i indexes case-insensitive display-alias
        // order; e.g. "bob" and "Alice" give Alice at 0 and bob at 1, and i = 2 returns null.
        ArrayList buddies = new ArrayList(((Map) this.groupMembers.get(gid)).values());
        Collections.sort(buddies, new BuddyDisplayComparator());
        return i >= buddies.size() ? null : (Buddy) buddies.get(i);
    }

    public Buddy[] getGroupMembers(String gid) {
        gid = gid.split(";")[0];
        // The array follows the TreeMap's key order, not display order.
        Collection values = ((Map) this.groupMembers.get(gid)).values();
        Buddy[] members = new Buddy[values.size()];
        int i = 0;
        for (Object b : values) {
            members[i] = (Buddy) b;
            i++;
        }
        return members;
    }

    public Buddy getMember(String uid, Proto proto, String buid) {
        return getBuddyByKey(Util.getGid(buid), Util.getKey(uid, proto, buid));
    }

    public int getOnlineBuddiesCount(String gid) {
        int i = 0;
        gid = gid.split(";")[0];
        Set list = (Set) this.onlineBuddies.get(gid);
        if (list != null) {
            i = list.size();
        }
        return i;
    }

    public String getOnlineBuddiesString(String gid) {
        gid = gid.split(";")[0];
        Set list = (Set) this.onlineBuddies.get(gid);
        if (list == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        // Names appear in HashSet iteration order, which is unspecified.
        for (Object o : list) {
            Buddy b = (Buddy) o;
            if (first) {
                sb.append(b.getDisplAlias());
                first = false;
            } else {
                sb.append(", " + b.getDisplAlias());
            }
            // The length is checked after each name, so the result can pass 100 characters; e.g.
            // 98 characters plus ", Zed" gives 103, then "..." is appended and the loop stops.
            if (sb.length() >= 100) {
                sb.append("...");
                break;
            }
        }
        return sb.toString();
    }

    public GroupChatMembers() {
        super(TAG);
        this.resolver = IWI.getInstance().getContentResolver();
    }

    public void kickMember(String uid, Proto proto, String buid) {
        IWILOG.i(TAG, "kicking member: proto: " + proto + " buid: " + buid);
        Map cmd = new HashMap();
        cmd.put("ssid", IWI.dispatcher.getSSID());
        cmd.put("uid", uid);
        cmd.put("proto", proto);
        cmd.put("buid", buid);
        send("im", "kick_member", cmd);
    }

    public void notifyGroupMemberUpdate(Set gids) {
        // Each listener is cast to GroupChatMembersListener, so every listener registered with
        // this manager must implement it.
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((GroupChatMembersListener) it.next()).onGroupMemberUpdate(gids);
        }
    }

    public void removeGroup(String uid, Proto proto, String gid) {
        // Uses the full gid, including any ';' suffix, unlike the in-memory maps, and leaves the
        // in-memory roster for the group untouched.
        IWI.buddyList.performBuddyRemove(uid, proto, Util.getBuidFromGid(gid));
        this.resolver.delete(FriendColumns.FRIENDS_URI, "gid=?", new String[]{gid});
    }

    public void removeGroupMember(String uid, Proto proto, String gid, String buid) {
        IWILOG.i(TAG, "removeGroupMember : gid: " + gid + " buid: " + buid);
        gid = gid.split(";")[0];
        if (!this.groupMembers.containsKey(gid)) {
            this.groupMembers.put(gid, new TreeMap());
        }
        Map members = (Map) this.groupMembers.get(gid);
        // The key is built inline as uid#proto#buid and must equal the Buddy.getKey() value used
        // when the member was added, or the member is not found.
        String key = uid + "#" + proto.toString() + "#" + buid;
        Buddy buddy = (Buddy) members.get(key);
        if (buddy == null) {
            IWILOG.w(TAG, "buddy_remove came for a group which does not contain that member");
            return;
        }
        members.remove(key);
        delOnline(gid, buddy);
        notifyGroupMemberUpdate(Collections.singleton(gid));
    }

    public void updateGroupMember(String gid, Buddy buddy) {
        boolean isOffline;
        gid = gid.split(";")[0];
        if (!this.groupMembers.containsKey(gid)) {
            this.groupMembers.put(gid, new TreeMap());
        }
        Map m = (Map) this.groupMembers.get(gid);
        String key = buddy.getKey();
        String buid = buddy.buid;
        Buddy b = (Buddy) m.get(key);
        if (b == null) {
            if (buddy.display == null) {
                buddy.display = buid;
            }
            m.put(key, buddy);
            // Online means a non-null presence other than PENDING, OFFLINE or INVISIBLE; only new
            // members in such a state enter the online set.
            if (!(buddy.primitive == null || buddy.primitive == Prim.PENDING || buddy.primitive == Prim.OFFLINE || buddy.primitive == Prim.INVISIBLE)) {
                addOnline(gid, buddy);
                return;
            }
            return;
        }
        // Presence before the merge, kept to detect a state change after the incoming fields are
        // applied.
        if (b.primitive == null || b.primitive == Prim.PENDING || b.primitive == Prim.OFFLINE || b.primitive == Prim.INVISIBLE) {
            isOffline = true;
        } else {
            isOffline = false;
        }
        // Each non-null incoming field overwrites the stored one and null fields keep the old
        // value, so an update carrying only a status leaves presence as it was. The stored Buddy
        // stays in both maps; the incoming object is not kept.
        b.updateAlias(buddy.getAlias());
        if (buddy.display != null) {
            b.display = buddy.display;
        }
        if (buddy.status != null) {
            b.status = buddy.status;
        }
        if (buddy.primitive != null) {
            b.primitive = buddy.primitive;
        }
        if (buddy.resource != null) {
            b.resource = buddy.resource;
        }
        if (buddy.icon != null) {
            b.icon = buddy.icon;
        }
        if (buddy.blocked != null) {
            b.blocked = buddy.blocked;
        }
        if (buddy.starred != null) {
            b.starred = buddy.starred;
        }
        if (b.display == null) {
            b.display = buid;
        }
        // Example: stored OFFLINE and incoming online, so b is added to the online set; stored
        // online and incoming OFFLINE, so it is removed; with no state change, both sets stay
        // unchanged.
        if (isOffline) {
            if (!(b.primitive == null || b.primitive == Prim.PENDING || b.primitive == Prim.OFFLINE || b.primitive == Prim.INVISIBLE)) {
                addOnline(gid, b);
                return;
            }
            return;
        } else if (b.primitive == null || b.primitive == Prim.PENDING || b.primitive == Prim.OFFLINE || b.primitive == Prim.INVISIBLE) {
            delOnline(gid, b);
            return;
        } else {
            return;
        }
    }

    static class BuddyDisplayComparator implements Comparator {
        @Override
        public int compare(Object first, Object second) {
            // Two members with equal aliases compare as 0, and Collections.sort is stable, so they
            // keep their key order.
            return ((Buddy) first).getDisplAlias().compareToIgnoreCase(((Buddy) second).getDisplAlias());
        }
    }
}
