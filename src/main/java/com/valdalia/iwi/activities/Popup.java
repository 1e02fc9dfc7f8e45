package com.valdalia.iwi.activities;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Window;
import android.view.WindowManager;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.adapters.PopupSwipeAdapter;
import com.valdalia.iwi.managers.IMListener;
import com.valdalia.iwi.util.IWILOG;
import com.valdalia.iwi.util.Util;

public class Popup extends IWIActivity implements IMListener, SensorEventListener {
    public final static String MULTIPLE_CHATS_EXTRA = "multiple_chats";
    private static final String TAG = Popup.class.getSimpleName();
    private PopupSwipeAdapter popupSwipeAdapter;
    private ViewPager viewPager;
    // Far until the proximity sensor reports, so a phone without one is not taken as pocketed.
    private float distance = Float.MAX_VALUE;
    private SensorManager sensorManager;

    private void restartActivity(boolean multipleChats) {
        Intent intent = new Intent(this, Popup.class);
        intent.putExtra(Popup.MULTIPLE_CHATS_EXTRA, multipleChats);
        startActivity(intent);
        finish();
    }

    private void setDismissKeyguard() {
        Window window = getWindow();
        WindowManager.LayoutParams attr = window.getAttributes();
        attr.flags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        window.setAttributes(attr);
    }

    private void setWindowFlags() {
        Window window = getWindow();
        WindowManager.LayoutParams attr = window.getAttributes();
        attr.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        window.setAttributes(attr);
    }

    private void updateUI() {
        int unreadMessages = IWI.im.getNumberUnreadConversations();
        if (unreadMessages == 0) {
            finish();
            return;
        }
        if (unreadMessages == 1) {
            if (popupSwipeAdapter.getMultipleChats()) {
                restartActivity(false);
            } else {
                popupSwipeAdapter.updateUI();
            }
        } else {
            if (popupSwipeAdapter.getMultipleChats() || getCurrentFocus() == popupSwipeAdapter.getChatInput()) {
                popupSwipeAdapter.updateUI();
            } else {
                restartActivity(true);
            }
        }
    }

    public boolean isPhoneInPocket() {
        return distance < 5.0f;
    }

    @Override
    public void onAccuracyChanged(Sensor arg0, int arg1) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup);
        setWindowFlags();
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int index) {
                if (index != 1)
                    finish();
            }
        });
        Intent intent = getIntent();
        boolean isMultipleChat = intent.getBooleanExtra(Popup.MULTIPLE_CHATS_EXTRA, IWI.im.getNumberUnreadConversations() > 1);
        popupSwipeAdapter = new PopupSwipeAdapter(getSupportFragmentManager(), this, isMultipleChat);
        viewPager.setAdapter(popupSwipeAdapter);
        viewPager.setCurrentItem(1, false);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        IWI.im.subscribe(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        IWI.im.unsubscribe(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onSensorChanged(SensorEvent ev) {
        float value;
        if (ev.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            value = ev.values[0];
            distance = value;
            IWILOG.i(TAG, "value: " + value);
        }
    }

    @Override
    public void onUnreadMessage(String key) {
        updateUI();
    }

    @Override
    public void onUnreadMessageRemoved(String key) {
        updateUI();
    }

    public void startChatAndFinish(String key) {
        if (!isPhoneInPocket()) {
            setDismissKeyguard();
        }
        Util.startChat(this, key);
        finish();
    }
}
