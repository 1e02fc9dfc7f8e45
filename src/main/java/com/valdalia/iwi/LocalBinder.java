package com.valdalia.iwi;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class LocalBinder<S> extends Binder {
    /**
     * Weak, so a binder still held elsewhere does not keep the service alive.
     */
    private WeakReference<S> mService;

    public LocalBinder(S service) {
        mService = new WeakReference<S>(service);
    }

    public void close() {
        mService = null;
    }

    public S getService() {
        // Null once closed, as when the service is gone.
        return mService == null ? null : mService.get();
    }
}
