/*
 * A Handler that can suspend and restart one delayed Runnable. postDelayedPausable records the
 * absolute fire time. pause removes the runnable and keeps the remaining delay. resume reposts it
 * with that delay. Only the most recently posted runnable is tracked.
 */
package com.valdalia.iwi.util;

import android.os.Handler;
import android.os.Message;

import java.util.Date;

public class PausingHandler extends Handler {
    long fireTime = -1; // Time when this event is to be executed
    private boolean isPaused = false; // Flag if the timer was paused
    Runnable myRunnable = null; // Runnable to restart
    Message pausedMessage = null;
    long timeLeft = -1; // Time left when paused

    public boolean pause() {
        boolean waspaused;
        // Returns false when nothing was posted or it is already paused.
        if (fireTime == -1 || isPaused) {
            waspaused = false;
        } else {
            isPaused = true;
            // Can be negative if the fire time has passed; resume then reposts with a negative
            // delay.
            timeLeft = fireTime - (new Date()).getTime();
            removeCallbacks(myRunnable);
            waspaused = true;
        }
        return waspaused;
    }

    public boolean postDelayedPausable(Runnable r, long delayMillis) {
        fireTime = (new Date()).getTime() + delayMillis;
        myRunnable = r;
        return postDelayed(r, delayMillis);
    }

    public boolean resume() {
        boolean wasresumed;
        if (!isPaused) {
            wasresumed = false;
        } else {
            // For example, posted with 5000 ms and paused 2000 ms later, timeLeft is 3000. Resume
            // reposts it 3000 ms out and sets a new fireTime.
            fireTime = (new Date()).getTime() + timeLeft;
            wasresumed = postDelayed(myRunnable, timeLeft);
            timeLeft = -1;
            isPaused = false;
        }
        return wasresumed;
    }
}
