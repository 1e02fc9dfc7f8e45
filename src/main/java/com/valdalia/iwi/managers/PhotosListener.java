package com.valdalia.iwi.managers;

/**
 * Photos casts each registered listener to this type, so its listeners must implement it.
 */
public interface PhotosListener extends Listener {
    /**
     * Called when a photo stream has been updated from the backend.
     *
     * @param key the key of the stream that was updated
     */
    public void onPhotoStreamUpdate(String key);
}
