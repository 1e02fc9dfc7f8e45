/*
 * Starts file uploads to a chat buddy. The Uri from a picker Intent is turned into a local path.
 * Images found through ImagePath go to IWI.photos. Every other file, and any "file" Uri, gets a
 * placeholder "uploading" message in the conversation and then an async upload task, keyed by a
 * random request id.
 */
package com.valdalia.iwi.managers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.async.fileUploadAsyncTask;
import com.valdalia.iwi.data.Message;
import com.valdalia.iwi.data.ProgressMessage;
import com.valdalia.iwi.data.Proto;
import com.valdalia.iwi.data.imageWrapper;
import com.valdalia.iwi.util.IWILOG;
import com.valdalia.iwi.util.ImagePath;
import com.valdalia.iwi.util.Util;

public class Attacher {

    /**
     * Input handed to fileUploadAsyncTask: the local path, the buddy, and the combined
     * "buddyKey#id" request id.
     */
    public static class FileTransferData {
        public final String fileUrl;
        public final String buddyKey;
        public final String requestId;

        public FileTransferData(String fileUrl, String buddyKey, String requestId) {
            this.fileUrl = fileUrl;
            this.buddyKey = buddyKey;
            this.requestId = requestId;
        }
    }

    /**
     * Pairs a result message with the buddy and request it belongs to.
     */
    public static class FileTransferResult {
        public final String msg;
        public final String buddyKey;
        public final String requestId;

        public FileTransferResult(String msg, String buddyKey, String requestId) {
            this.msg = msg;
            this.buddyKey = buddyKey;
            this.requestId = requestId;
        }
    }

    private static final String TAG = Attacher.class.getSimpleName();

    public static ProgressMessage makeProgressMessage(String buddyKey, String finalPath, String requestId) {
        String lc = finalPath.toLowerCase();
        String image = null;
        if (lc.endsWith(".jpg") || lc.endsWith(".jpeg") || lc.endsWith(".png") ||
                lc.endsWith(".bmp") || lc.endsWith(".gif")) {
            image = "file://" + finalPath;
        }
        return new ProgressMessage(buddyKey, "me", "", Util.getRString(R.string.uploading),
                Message.MessageType.SENT, System.currentTimeMillis(), -1L, image, requestId);
    }

    public static void uploadFile(Context context, Intent data, String buddyKey) {
        IWI.getInstance().getContentResolver();
        Uri uri = data.getData();
        IWILOG.i(TAG, "URI: "+ uri);
        // "file" Uris skip ImagePath and always take the generic upload, even for images.
        if (uri.getScheme().equals("file")) {
            IWILOG.i(TAG, "uploading file");
            uploadFile(uri.getPath(), buddyKey);
            return;
        }

        imageWrapper wrapper = ImagePath.getPath(context, uri);

        if (wrapper != null) {
        	// Images go to the photo manager, with the buddy key split into uid, proto and name;
        	// no progress message is added on this path.
        	if ("image".equals(wrapper.type)) {
        		String uid = Util.getUid(buddyKey);
        		Proto proto = Proto.fromString(Util.getProto(buddyKey));
        		String name = Util.getGid(Util.getBuid(buddyKey));
        		IWI.photos.upload(uid, proto, name, wrapper.path);
        	} else {
        		uploadFile(wrapper.path, buddyKey);
        	}
        } else {
        	IWILOG.e(TAG, "Could not find the actual file for: " + uri);
        }
    }

    public static void uploadFile(String fileName, String buddyKey) {

        // Eight random characters; the same id goes into the progress message and, joined to the
        // buddy key, into the transfer data.
        String requestId = Util.getRandomString(8);

        ProgressMessage pm = makeProgressMessage(buddyKey, fileName, requestId);

        // the transfer's request id is the buddy key followed by the random request id
        FileTransferData data = new FileTransferData(fileName, buddyKey, buddyKey+"#"+requestId);

        // Added before the task starts, so the placeholder is already in the conversation when the
        // task works with it.
        IWI.im.addMessage(buddyKey, pm);

        new fileUploadAsyncTask(pm).execute(data);
    }
}
