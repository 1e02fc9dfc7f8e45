package com.valdalia.iwi.managers;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.data.Buddy;
import com.valdalia.iwi.data.Photo;
import com.valdalia.iwi.data.PhotoStream;
import com.valdalia.iwi.data.Proto;
import com.valdalia.iwi.util.IWILOG;
import com.valdalia.iwi.util.JSONUtil;
import com.valdalia.iwi.util.Util;

import java.util.HashMap;
import java.util.Map;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds photo streams by stream key and handles backend "photo" replies. Every registered listener
 * must implement PhotosListener, because stream updates are cast to it.
 */
public class Photos extends BaseManager {

    private final static String TAG = Photos.class.getSimpleName();

    /**
     * Maps a group ID to "uid#proto" of the account that asked for it. Only
     * sendGetPhotoStreamForAccount fills it, when a gid is given, and getUidProtoGid reads it
     * back.
     */
    private final Map groupToAccountMap;
    /**
     * Maps PhotoStream.getKey() to its PhotoStream. Entries are added or replaced here but never
     * removed.
     */
    private final Map streamsMap;

    public static class PhotosUploadParam {
        public final String uid;
        public final Proto proto;
        public final String gid;
        public final String streamID;
        public final String path;
        public final String requestId;

        public PhotosUploadParam(String u, Proto p, String g, String s, String pa, String r) {
            uid = u;
            proto = p;
            gid = g;
            streamID = s;
            path = pa;
            requestId = r;
        }
    }

    public static class PhotosUploadResult {
        public final String uid;
        public final Proto proto;
        public final String gid;
        public final String streamID;
        public final String requestId;
        public String jsonData;

        public PhotosUploadResult(String u, Proto p, String g, String s, String r, String jd) {
            uid = u;
            proto = p;
            gid = g;
            streamID = s;
            requestId = r;
            jsonData = jd;
        }
    }

    public Photos() {
        super(TAG);

        streamsMap = new HashMap();
        groupToAccountMap = new HashMap();
    }

    /**
     * This method returns an array with 3 elements: [uid, proto, groupID] In
     * this order. For groups the uid and proto are resolved from the group ID;
     * null is returned when the group is not known.
     */
    private String[] getUidProtoGid(String uid, Proto proto) {
        // Stays null for a group whose gid was never recorded in groupToAccountMap.
        String[] result = null;
        if (Proto.PROTO_GROUPS.equals(proto)) {
            // We need to resolve the gid to uid and proto;
            String uidProto = (String) groupToAccountMap.get(uid);
            if (uidProto != null) {
                // The stored value is uid + "#" + proto, so split[0] is the account uid and
                // split[1] the protocol name.
                String[] split = uidProto.split("#");
                result = new String[]{
                        split[0], split[1], uid
                };
            }
        } else {
            // A non-group protocol has no gid, so the third slot is null and callers leave out the
            // "gid" field.
            result = new String[]{
                    uid, proto.toString(), null
            };
        }

        return result;
    }

    private void handleDeletePhoto(JSONObject data) {
    }

    private void handleGetPhotoStreamForAccount(JSONObject data) {
        JSONObject edata = JSONUtil.getJSONObject("edata", data);
        String uid = JSONUtil.getString("uid", edata);
        Proto proto = Proto.fromString(JSONUtil.getString("proto", edata));
        int quota = JSONUtil.getInt("quota", edata);
        JSONArray streams = JSONUtil.getJSONArray("streams", edata);
        // With no stream, ask for one. The "createStreamIDs" reply comes back through
        // handleMessage into this same method.
        if (streams.length() == 0) {
            // no stream yet for this account, ask the backend to create one
            sendCreateStreamIDs(uid, proto);
        } else {
            try {
                // Only the first stream in the list is kept. The account quota from edata is
                // passed along with it.
                PhotoStream stream = new PhotoStream(uid, proto, quota, streams.getJSONObject(0));
                // Replaces any earlier stream with the same key before listeners are told.
                streamsMap.put(stream.getKey(), stream);
                notifyStreamUpdated(stream.getKey());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void handlePhotoFailed(JSONObject data) {
    }

    private void handlePhotoUploaded(JSONObject data) {
    }

    private void notifyStreamUpdated(String key) {
        for (Listener listener : listeners) {
            ((PhotosListener) listener).onPhotoStreamUpdate(key);
        }
    }

    public void deletePhoto(String streamKey, int position) {
        PhotoStream stream = (PhotoStream) streamsMap.get(streamKey);
        stream.sendDeletePhoto(position);
    }

    public void deletePhoto(String streamKey, String photoID) {
        PhotoStream stream = (PhotoStream) streamsMap.get(streamKey);
        stream.sendDeletePhoto(photoID);
    }

    /**
     * The stream must be known here. getPhotoPos and getPhotosCount instead fall back to -1 and 0.
     */
    public Photo getPhoto(String streamKey, int position) {
        Assert.assertTrue(streamsMap.containsKey(streamKey));
        PhotoStream stream = (PhotoStream) streamsMap.get(streamKey);
        return stream.getPhoto(position);
    }

    /**
     * Finds the position of photo with ID photoID in the stream with key stream
     * key. Returns -1 if the stream is not known.
     *
     * @param streamKey is the stream key
     * @param photoID   is the ID of the photo
     */
    public int getPhotoPos(String streamKey, String photoID) {
        if (!streamsMap.containsKey(streamKey))
            return -1;

        PhotoStream stream = (PhotoStream) streamsMap.get(streamKey);
        return stream.getPhotoPos(photoID);
    }

    public int getPhotosCount(String streamKey) {
        if (!streamsMap.containsKey(streamKey))
            return 0;

        PhotoStream stream = (PhotoStream) streamsMap.get(streamKey);
        return stream.getPhotosCount();
    }

    public String getStreamID(String streamKey) {
        if (!streamsMap.containsKey(streamKey))
            return null;

        PhotoStream stream = (PhotoStream) streamsMap.get(streamKey);
        return stream.streamID;
    }

    /**
     * Builds the key with Util.getPhotoStreamKey. Returns null until a stream for it has been
     * received.
     */
    public String getStreamID(String uid, Proto proto, String gid) {
        return getStreamID(Util.getPhotoStreamKey(uid, proto, gid));
    }

    public void handleGroupAdded(Buddy group) {
        updateGroupStream(group.getKey(), true);
    }

    /**
     * The "createStreamIDs" reply has the same shape as "getPhotoStreamsForAccount", so both use
     * one handler.
     */
    public void handleMessage(JSONObject data) {
        String name = JSONUtil.getString("name", data);
        if ("getPhotoStreamsForAccount".equals(name))
            handleGetPhotoStreamForAccount(data);
        else if ("createStreamIDs".equals(name))
            handleGetPhotoStreamForAccount(data);
        else if ("photoUploaded".equals(name))
            handlePhotoUploaded(data);
        else if ("photoFailed".equals(name))
            handlePhotoFailed(data);
        else if ("photosCommited".equals(name))
            ; // Nothing really
        else if ("deletePhoto".equals(name))
            handleDeletePhoto(data);
        else
            IWILOG.e(TAG, "unknown name: " + name);
    }

    /**
     * Sends to the backend the request to create stream IDs for the account and protocol pair
     *
     * @param uid the buddy name or group ID
     * @param proto the protocol
     */
    public void sendCreateStreamIDs(String uid, Proto proto) {
        JSONArray streams = new JSONArray();
        JSONObject stream = new JSONObject();

        try {
            // For groups, uid is a gid resolved through groupToAccountMap.
            // sendGetPhotoStreamForAccount must have run for that gid first.
            String[] split = getUidProtoGid(uid, proto);

            stream.put("uid", split[0]);
            // The protocol is carried as its name in split[1], so it is turned back into a Proto
            // here.
            stream.put("proto", Proto.fromString(split[1]));
            if (split[2] != null)
                stream.put("gid", split[2]);
        } catch (JSONException e) {
            IWILOG.e(TAG, "sendCreateStreamIDs: " + e.getMessage());
            e.printStackTrace();
        }

        streams.put(stream);

        Map data = new HashMap();
        data.put("accounts", streams);
        send("photo", "createStreamIDs", data);
    }

    /**
     * Sends to the backend the request to delete a photo from a stream
     *
     * @param uid the buddy name or group ID
     * @param proto the protocol
     * @param streamID the stream ID
     * @param photoID the photo ID
     */
    public void sendDeletePhoto(String uid, Proto proto, String streamID, String photoID) {

        // Same resolution as in sendCreateStreamIDs: a group gid needs a prior
        // sendGetPhotoStreamForAccount.
        String[] split = getUidProtoGid(uid, proto);

        Map data = Util.accountData(split[0], Proto.fromString(split[1]));
        if (split[2] != null)
            data.put("gid", split[2]);
        data.put("streamID", streamID);
        data.put("photoID", photoID);

        send("photo", "deletePhoto", data);
    }

    /**
     * Sends to the backend the request to get the photo streams for the account and protocol pair
     *
     * @param uid the buddy name
     * @param proto the protocol
     * @param gid the group ID, can be null
     */
    public void sendGetPhotoStreamForAccount(String uid, Proto proto, String gid) {
        Map data = Util.accountData(uid, proto);
        if (gid != null) {
            data.put("gid", gid);
            // Records which account owns the group, so later group requests can be sent for that
            // account.
            groupToAccountMap.put(gid, uid + "#" + proto);
        }
        send("photo", "getPhotoStreamsForAccount", data);
    }

    public void updateGroupStream(String groupKey, boolean checkProfileChanged) {
        // Returns null when the group key cannot be split. In that case nothing is sent.
        String[] uidProtoBuid = Util.getUidProtoBuid(groupKey);
        if (uidProtoBuid == null)
            return;

        String uid = uidProtoBuid[0];
        Proto proto = Proto.fromString(uidProtoBuid[1]);
        // Only the text before the first ';' is used as the group ID, e.g. "abc;x" gives "abc".
        String gid = uidProtoBuid[2].split(";")[0];
        // Asks again when forced, or when no stream ID is known yet for this group.
        if (checkProfileChanged || getStreamID(uid, proto, gid) == null)
            sendGetPhotoStreamForAccount(uid, proto, gid);
    }

    /**
     * Uploads the picture at path to the chat of account uid/proto with name (a buddy's id, or a
     * group's id without its ';', as Attacher gives it), as any file sent in a chat goes: a
     * progress message there, then the link as a message once the picture is up.
     */
    public void upload(String uid, Proto proto, String name, String path) {
        String key = Util.getKey(uid, proto, name);
        if (IWI.buddyList.getBuddy(key) == null && IWI.buddyList.getBuddy(key + ";") != null)
            key += ";";
        Attacher.uploadFile(path, key);
    }
}
