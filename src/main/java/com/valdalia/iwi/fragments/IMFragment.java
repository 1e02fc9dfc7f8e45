/*
 * Runs one chat window inside the Home activity. It inflates the conversation list, input box,
 * emoticon grid and voice widget, binds them to the chat key IWI.im reports as open, and rebuilds
 * them whenever onNewOpenChat fires. It subscribes to IM, buddy-list and profile events in
 * onCreateView and unsubscribes in onDestroyView; IM and buddy events become list refreshes,
 * typing labels and read decisions. Chat actions are shared between a right-drawer menu built from
 * Home's views and a shortcut button, and the last rememberable choice is persisted as
 * "NAME###argument". Camera, gallery, upload and location results return through onActivityResult
 * and are uploaded or written into the input box, and text meant for a chat with no view yet is
 * parked in textForKey.
 */
package com.valdalia.iwi.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.activities.Home;
import com.valdalia.iwi.activities.LocationPicker;
import com.valdalia.iwi.adapters.ConversationAdapter;
import com.valdalia.iwi.adapters.EmoAdapter;
import com.valdalia.iwi.data.Buddy;
import com.valdalia.iwi.managers.Attacher;
import com.valdalia.iwi.managers.BuddyListListener;
import com.valdalia.iwi.managers.IMListener;
import com.valdalia.iwi.managers.OwnProfileListener;
import com.valdalia.iwi.util.Constants;
import com.valdalia.iwi.util.Emoticons;
import com.valdalia.iwi.util.IWILOG;
import com.valdalia.iwi.util.IntentChooser;
import com.valdalia.iwi.util.JSONUtil;
import com.valdalia.iwi.util.Util;
import com.valdalia.iwi.views.PullToRefreshListView;
import com.valdalia.iwi.widgets.IwiBar;

import fj.F;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import junit.framework.Assert;

/**
 * one IM window.
 * encapsulates everything that goes on in the IM window
 *
 */
// has ListView, EditText
public class    IMFragment extends IWIFragment
    implements IMListener, BuddyListListener, OwnProfileListener,
        IwiBar.TabListener {

    protected static final String TAG = IMFragment.class.getSimpleName();

    /**
     * Output file for a camera capture. onPictureClicked creates it, the saved instance state
     * carries it across activity recreation, and imageCaptured consumes it and clears the field;
     * gallery and upload results delete it instead.
     */
    private File tempCameraFile;
    /**
     * Distinguishes the location picker's result from the Constants request codes in the
     * onActivityResult switch.
     */
    public static final int LOCATION_PICKER_REQUEST_CODE = 13;

    /**
     * Stays null until setupViews reaches setupAdapter, which only happens while a chat key is
     * open, so callbacks check it before refreshing.
     */
    private ConversationAdapter convAdapter;
    private PullToRefreshListView listview;

    /**
     * One chat action shared by the drawer and the shortcut button. name is the key persisted in
     * preferences. clickListener receives an argument string: null from the drawer, or the stored
     * argument from the shortcut. isRememberable decides whether choosing the action replaces the
     * shortcut and its saved preference.
     */
    public static class IMChatAction {

        public final String name;
        public final F<String, Void> clickListener;
        public final int iconResource;
        public final int stringResource;
        public final boolean isRememberable;

        /**
         * Actions built with this constructor are rememberable.
         */
        public IMChatAction(
                String name,
                F<String, Void> clickListener,
                int iconResource,
                int stringResource) {
            this(name, clickListener, iconResource, stringResource, true);
        }

        public IMChatAction(
                String name,
                F<String, Void> clickListener,
                int iconResource,
                int stringResource,
                boolean isRememberable) {
            this.name = name;
            this.clickListener = clickListener;
            this.iconResource = iconResource;
            this.stringResource = stringResource;
            this.isRememberable = isRememberable;
        }
    }

    /**
     * Input text parked per chat key while no view exists to show it; setupListeners restores and
     * removes the entry. A fresh empty map replaces it on every onCreateView.
     */
    private Map<String, String> textForKey;

    /**
     * Kept so setupListeners can detach the previous watcher before adding a new one. Otherwise
     * each rebind would stack another watcher on the same EditText and send every typing state
     * more than once.
     */
    private TextWatcher textWatcher;

    /**
     * Not rememberable, so running it from the drawer never replaces the shortcut button.
     */
    private IMChatAction actionClearWindow = new IMChatAction("CLEAR_WINDOW", new F<String, Void>() {
        @Override
        public Void f(String x) {
            onClearWindowClicked();
            return null;
        }}, R.drawable.icn_clear_light, R.string.menu_clear_window, false);
    private IMChatAction actionEmoticon = new IMChatAction("EMOTICONS", new F<String, Void>() {
        @Override
        public Void f(String x) {
            onShowEmoticonsClicked();
            return null;
        }}, R.drawable.icn_smiley_light, R.string.emoticons);

    private IMChatAction actionPhotoAlbum = new IMChatAction("PHOTO_ALBUM", new F<String, Void>() {
        @Override
        public Void f(String x) {
            return null;
        }}, R.drawable.icn_gallery_light, R.string.menu_photos, false);
    private IMChatAction actionShareLocation = new IMChatAction("SHARE_LOCATION", new F<String, Void>() {
        @Override
        public Void f(String x) {
            onShareLocationClicked();
            return null;
        }}, R.drawable.icn_location_light, R.string.share_location);
    /**
     * Forwards the shortcut's stored argument, the index of a previously chosen image intent, so
     * the shortcut can reopen that same app without the chooser.
     */
    private IMChatAction actionSharePicture = new IMChatAction("SHARE_PICTURE", new F<String, Void>() {
        @Override
        public Void f(String x) {
            onPictureClicked(x);
            return null;
        }}, R.drawable.icn_camera_white, R.string.chat_actions_attach_picture);
    private IMChatAction actionViewHistory = new IMChatAction("VIEW_HISTORY", new F<String, Void>() {
        @Override
        public Void f(String x) {
            onHistoryClicked();
            return null;
        }}, R.drawable.icn_magnifier_light, R.string.history, false);
    private IMChatAction actionVoiceIM = new IMChatAction("VOICE_IM", new F<String, Void>() {
        @Override
        public Void f(String x) {
            onStartVoiceIMClicked();
            return null;
        }}, R.drawable.icn_mic_light, R.string.voice_im);

    /**
     * Used when no preference is saved or when the saved name matches nothing in allActions.
     */
    public IMChatAction defaultAction = actionSharePicture;
    /**
     * Lookup table for findAction; a stored name that matches none of these entries falls back to
     * defaultAction.
     */
    private IMChatAction[] allActions = {
        actionSharePicture,
        actionShareLocation,
        actionEmoticon,
        actionViewHistory,
        actionClearWindow,
    };
    /**
     * Same as the one-to-one list but without history, and used for chats whose Buddy reports
     * isGroup().
     */
    private IMChatAction[] groupChatActions = {
        actionSharePicture,
        actionShareLocation,
        actionEmoticon,
        actionClearWindow,
    };
    private IMChatAction[] chatActions = {
        actionSharePicture,
        actionShareLocation,
        actionEmoticon,
        actionViewHistory,
        actionClearWindow,
    };

    /**
     * Shortcut wrapper, its icon and the action it currently runs; all three are set by
     * updateActionShortcut.
     */
    private View actionShortcut;
    private ImageView actionShortcutImage;
    private IMChatAction actionShortcutItem;

    /**
     * Assigned in onAttach by casting the host activity, so the host must be a Home. The drawer,
     * tab bar and pane checks all go through it.
     */
    private Home home;

    private ArrayList<View> groupChatDrawerItems;
    private ArrayList<View> chatDrawerItems;

    private Buddy groupToInviteTo;

    /**
     * Stats label logged once, with the first message sent after the chat was opened with
     * EXTRA_LOG. logTextExtra is cleared by that send or by any edit of the input text.
     */
    private String logText;
    private boolean logTextExtra = false;
    public static final String EXTRA_LOG = "send_log";

    /**
     * Codes for updateWidgets. NONE hides both widgets, EMO and VOICE toggle one widget and hide
     * the other, and EMO_CLEAR hides only the emoticon grid.
     */
    private static final int WIDGET_NONE = 0;
    private static final int WIDGET_EMO = 1;
    private static final int WIDGET_VOICE = 2;

    private static final int WIDGET_EMO_CLEAR = 3;

    /**
     * True while the chat tab is showing. In single-pane layout it decides whether incoming
     * messages and user interaction count as reading the chat.
     */
    private boolean isTabSelected = false;

    /**
     * Packs the chat key, plus the optional action and extras, into the fragment arguments.
     */
    public static IMFragment newInstance(
            String chatKey,
            String action,
            Bundle extras) {
        IMFragment frag = new IMFragment();

        // The bundle's initial capacity counts only the entries that will be put; for example, an
        // action with no extras gives 1 + 1 + 0 = 2.
        int sz = 1 + (action != null ? 1 : 0) + (extras != null ? 1 : 0);
        Bundle args = new Bundle(sz);
        if (action != null) {
            args.putString("action", action);
        }
        if (extras != null) {
            args.putBundle("extras", extras);
        }
        args.putString("key", chatKey);

        frag.setArguments(args);

        return frag;
    }

    public IMFragment() {}

    @Override
    // restore file for sending pic from camera when activity state restored after exiting
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.getString("temp") != null)
            tempCameraFile = new File(savedInstanceState.getString("temp"));
    }

    @Override
    // saving file to send pics from camera when activity state saved after exiting
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (tempCameraFile != null) {
            Uri uri = Uri.fromFile(tempCameraFile);
            outState.putString("temp", uri.getPath());
        }
    }

    /**
     * Reselecting only restores the flag; unlike onTabSelected it does not scroll the list.
     */
    public void onTabReselected(IwiBar.Tab tab) {
        isTabSelected = true;
    }

    /**
     * Jumps the list to its end so the newest messages are visible when the tab comes back.
     */
    public void onTabSelected(IwiBar.Tab tab) {
        this.isTabSelected = true;
        if (this.convAdapter != null) {
            this.listview.setSelection(convAdapter.getCount());
        }
    }

    /**
     * Closes the right drawer, which holds this chat's actions, so it is not left open over
     * another tab.
     */
    public void onTabUnselected(IwiBar.Tab tab) {
        this.isTabSelected = false;
        home.rightUndergarment.closeDrawer();
    }

    /**
     * Does nothing if no capture file exists. The return value of delete is ignored, and the field
     * keeps its reference.
     */
    private void deleteTempFile() {
        if (tempCameraFile == null) return;
        tempCameraFile.delete();
    }

    /**
     * Asks the media scanner to index the file so the photo shows up in gallery apps.
     */
    public static void galleryAddPic(File imageFile, Context activity) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(imageFile);
        mediaScanIntent.setData(contentUri);
        activity.sendBroadcast(mediaScanIntent);
    }

    /**
     * The result intent is not read; the photo comes from tempCameraFile. The assertions throw if
     * no chat is open or the file reference is gone. Group chats skip the upload but the photo is
     * still added to the gallery. Clearing the field afterwards keeps a later deleteTempFile from
     * deleting the saved photo.
     */
    private void imageCaptured(Intent data) {
        String key = IWI.im.getCurrentOpenChatKey();
        Assert.assertNotNull(key);
        Assert.assertNotNull(tempCameraFile);
        if (!Util.isGroup(key)) {
            Attacher.uploadFile(Uri.fromFile(tempCameraFile).getPath(), key);
        }
        galleryAddPic(tempCameraFile, getActivity()); // saving pic to gallery
        tempCameraFile = null;
    }

    public void setGroupToInviteTo(Buddy b) {
        groupToInviteTo = b;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebinds the views to the currently open chat before any shared content is applied to it.
        onNewOpenChat(IWI.im.getCurrentOpenChatKey());

        Intent i = getActivity().getIntent();
        String action = i.getAction();
        Bundle extras = i.getExtras();
        String key = i.getStringExtra("chatKey");

        // A non-null chatKey means the intent has extras, so extras cannot be null here. Shared
        // streams and text go to that chat.
        if (key != null) {
            handleExtras(key, action, extras);
            extras.remove("key");
        }
        if (action != null && extras != null) {
            extras.remove("action");
        }
        if (extras != null) {
            // Dropping the extras makes the next onResume find no chatKey, so the same share is
            // not uploaded or inserted twice.
            i.replaceExtras((Bundle) null);
        }

        // Runs after the rebind so the adapter that setupViews just created gets the indexes.
        loadLastIndexes();
    }

    /**
     * Copies the open chat's last marked and last received indexes into the adapter and redraws
     * it. Returns quietly when no chat is open or no adapter exists yet.
     */
    public void loadLastIndexes() {
        String key = IWI.im.getCurrentOpenChatKey();
        if (key == null || convAdapter == null)
            return;

        long lastMark = IWI.im.getLastMarkIndex(key);
        long lastRec = IWI.im.getLastRecvIndex(key);

        this.convAdapter.setLastIndexes(lastMark, lastRec);
        convAdapter.notifyDataSetChanged();
    }

    /**
     * handle content being passed in from Intent extras
     * @param action - of intent, to upload file
     * @param extras - containing data intent should be filled with
     */
    public void handleExtras(String key, String action, Bundle extras) {
        if (extras != null) {
            // EXTRA_STREAM holds one Uri for a single share or a list for a multiple share. Each
            // Uri is uploaded separately through a new intent that carries the original action.
            if (action != null && extras.containsKey(Intent.EXTRA_STREAM)) {
                ArrayList<Uri> uris = new ArrayList<Uri>();
                Object stream = extras.get(Intent.EXTRA_STREAM);

                if (stream instanceof Uri) {
                    uris.add((Uri) stream);
                } else if (stream instanceof List<?>) {
                    uris.addAll((ArrayList<Uri>) stream);
                } else {
                    IWILOG.w(TAG, "wtf");
                }

                for (Uri uri : uris) {
                    Intent intent = new Intent()
                        .setAction(action)
                        .setData(uri);
                    Attacher.uploadFile(getActivity(), intent, key);
                }
            }

            // The text parts are joined with newlines and the trailing one is cut off; for
            // example, ["a", "b"] becomes "a\nb\n" and then "a\nb".
            if (extras.containsKey(Intent.EXTRA_TEXT)) {
                ArrayList<String> texts = new ArrayList<String>();
                StringBuilder sb = new StringBuilder();

                Object text = extras.get(Intent.EXTRA_TEXT);
                if (text instanceof String) {
                    texts.add((String) text);
                } else if (text instanceof List<?>) {
                    texts.addAll((ArrayList<String>) text);
                }

                for (String txt : texts) {
                    sb.append(txt);
                    sb.append("\n");
                }

                if (sb.length() > 0) {
                    setInputText(key, sb.substring(0, sb.length() - 1));
                } else if (extras.containsKey(EXTRA_LOG)) {
                    String tempTxt = extras.getString(EXTRA_LOG);
                    logTextExtra = !TextUtils.isEmpty(tempTxt);
                    if (logTextExtra) {
                        logText = tempTxt;
                    }
                    IWILOG.i(TAG, "logTextExtra = " + logTextExtra);
                }
            }
        }
    }

    /**
     * Appends at the end of the input rather than at the cursor.
     */
    private void emoticonsClicked(View view, String s) {
        EditText t = (EditText) view.findViewById(R.id.chat_input);
        t.append(s);
    }

    public void onClearWindowClicked() {
        String s = IWI.im.getCurrentOpenChatKey();
        IWI.im.clearWindow(s);
    }

    /**
     * The capture file is created first because both the direct launch and the chooser pass its
     * Uri as the output target. If it cannot be created, a toast is shown and nothing is launched.
     */
    public void onPictureClicked(String argument) {
        try {
            tempCameraFile = Util.createImageFile();
        } catch (IOException ioe) {
            IWILOG.e(TAG, ioe.toString());
            Util.showToast(getActivity(), R.string.card_not_mounted, Toast.LENGTH_LONG);
            return;
        }

        // A drawer click passes null, and parseInt throws NumberFormatException for null as it
        // does for non-numbers, so the chooser is shown. A shortcut argument such as "2" launches
        // the third listed intent directly.
        Integer intentChoice = null;
        try {
            intentChoice = Integer.parseInt(argument);
        } catch (NumberFormatException nfe) {
            // OK
        }
        if (intentChoice != null) {
            IntentChooser.IntentInfo info =
                    IntentChooser.getIntentInfos(
                            getActivity(),
                            false,
                            false,
                            Uri.fromFile(tempCameraFile)).get(intentChoice);
            startActivityForResult(info.intent, info.requestCode);
        } else {
            // The chooser's callback remembers the picked index as the shortcut argument; for
            // example, choice 1 stores "SHARE_PICTURE###1".
            IntentChooser.showUploadIntents(
                    this,
                    false,
                    false,
                    Uri.fromFile(tempCameraFile),
                    new F<Integer, Void>() {
                        @Override
                        public Void f(final Integer choice) {
                            updateActionShortcut(
                                    actionShortcutItem,
                                    choice.toString());
                            return null;
                        }
                    });
        }
    }

    public void onShowEmoticonsClicked() {
        updateWidgets(getView(), WIDGET_EMO);
    }

    public void onShowPhotoAlbumClicked() {
        IWI.im.getCurrentOpenChatKey();
    }

    /**
     * The chat key travels with the picker and comes back in its result, so the location text
     * reaches the chat it was requested for.
     */
    public void onShareLocationClicked() {
        String key = IWI.im.getCurrentOpenChatKey();
        startActivityForResult(new Intent(
                getActivity(), LocationPicker.class).putExtra("key", key),
                LOCATION_PICKER_REQUEST_CODE);
    }

    public void onStartVoiceIMClicked() {
        updateWidgets(getView(), WIDGET_VOICE);
    }

    public void onHistoryClicked() {
        String key = IWI.im.getCurrentOpenChatKey();
        Util.showHistory(getActivity(), key);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is recreated along with the activity, so tempCameraFile survives only
        // through the saved instance state.
        setRetainInstance(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * textForKey must exist before setupViews reads it, and generateMenuItems must run before
     * setupDrawer adds its views to the drawer. Subscriptions come last, once the views are ready
     * for callbacks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.im_view_flipper, container, false);
        textForKey = new HashMap<String, String>();
        setupViews(view);
        generateMenuItems();
        setupDrawer();
        IWI.im.subscribe(this);
        IWI.buddyList.subscribe(this);
        IWI.profile.subscribe(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Unsubscribing before the views are torn down keeps IM and buddy callbacks from reaching
        // a destroyed layout.
        IWI.im.unsubscribe(this);
        IWI.buddyList.unsubscribe(this);
        IWI.profile.unsubscribe(this);
        super.onDestroyView();
    }

    /**
     * Runs from onCreateView and again from each onNewOpenChat, rebuilding the listeners, adapter,
     * emoticon grid and shortcut for the current key. When no chat is open it stops after the list
     * lookup, leaving convAdapter unset.
     */
    private void setupViews(View v) {
        if (v == null) return;

        View imView = v.findViewById(R.id.im_view);
        listview = (PullToRefreshListView) imView.findViewById(R.id.listview);

        TextView cpMessage = (TextView) imView.findViewById(R.id.cp_msg_text);
        cpMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }});

        String key = IWI.im.getCurrentOpenChatKey();
        if (key == null) {
            return;
        }
        setupListeners(v, key);
        if (this.textForKey.containsKey(key)) {
            setInputText(key, textForKey.get(key));
        }

        LayoutInflater inflater = (LayoutInflater)
                (getActivity()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setupAdapter(v, inflater, key);
        setupEmoticons(v);
        setupGroupPhotos(key);
        setupActionButton(v);

        // setTyping reads getView(), which is still null during onCreateView, so the typing label
        // is only cleared on later rebinds.
        listview.setSelection(convAdapter.getCount());
        setTyping(key, -1, null);
    }

    /**
     * The chat key is captured by the listeners when they are bound, which is why a chat change
     * needs a full rebind.
     */
    private void setupListeners(final View view, final String key) {
        view.findViewById(R.id.chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage(view, key);
            }});

        final PullToRefreshListView refreshView = 
                (PullToRefreshListView) view.findViewById(R.id.listview);
        // If history saving is off and the chat is not a group, the user is asked to enable it and
        // the spinner stops at once. Otherwise an empty chat fetches recent messages, and a
        // non-empty one asks for 30 messages before the oldest loaded timestamp, tagged "IMView"
        // so onHistoryArrived ends the refresh.
        refreshView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!IWI.iwiPreferences.getSaveHistory()
                        && !Util.isGroup(key)) {
                    showEnableHistoryDialog();
                    refreshView.onRefreshComplete();
                } else {
                    if (!IWI.im.hasMessages(key)) {
                        IWI.convhistory.sendGetRecent(key);
                    } else {
                        IWI.convhistory.sendGetConversation(
                                key,
                                "IMView",
                                0L,
                                IWI.im.getMessage(key, 0).getTimestamp(),
                                30,
                                true);
                    }
                }
            }});
        // Touching the list hides the emoticon grid and the keyboard. It returns false so the list
        // still scrolls and handles the event.
        refreshView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                updateWidgets(view, WIDGET_EMO_CLEAR);

                com.valdalia.iwi.util.Util.hideSoftKeyboard(
                        getActivity(), refreshView.getWindowToken());
                return false;
            }
        });

        // Restores parked text for this chat and removes it from the map so it is applied only
        // once.
        EditText text = (EditText) view.findViewById(R.id.chat_input);
        if (textForKey.containsKey(key)) {
            text.setText(textForKey.get(key));
            textForKey.remove(key);
        }
        text.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down Enter sends. Consuming it keeps a newline out of the input and
                // stops the matching key-up from sending again.
                if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        sendMessage(view, key);
                        return true;
                    }
                }
                return false;
            }
        });
        final ImageButton sendB = (ImageButton) view.findViewById(R.id.chat_send);

        // Makes the send button's initial visibility match any restored text before the watcher
        // takes over.
        boolean visible =
                text.getText().toString().trim().length() > 0;
        sendB.setVisibility(visible ? View.VISIBLE : View.GONE);

        if (textWatcher != null) {
            text.removeTextChangedListener(textWatcher);
        }
        // Typing state machine. The first non-blank edit sends "typing" and schedules a check 5000
        // ms later. The check sends "typed" once more than 5 s pass without an edit, and otherwise
        // schedules itself again. Clearing the input sends "not_typing". For example, edits at 0
        // and 3000 ms make the 5000 ms check see 2000 ms of idle time and wait; the 10000 ms check
        // sees 7000 ms and sends "typed".
        textWatcher = new TextWatcher() {

            final int SEND_TYPED_DELAY = 5000; // ms
            final int SEND_TYPED_MESSAGE_CODE = 0;
            // A Handler built with no looper argument binds to the looper of the thread that
            // creates it.
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == SEND_TYPED_MESSAGE_CODE) {
                        long now = SystemClock.elapsedRealtime();
                        if (sentTyping && now - lastEdit > SEND_TYPED_DELAY) {
                            IWI.im.sendTypingState("typed", key);
                            sentTyping = false;
                        } else if (sentTyping) {
                            // still typing: check again after the delay
                            handler.sendMessageDelayed(
                                    handler.obtainMessage(
                                            SEND_TYPED_MESSAGE_CODE),
                                    SEND_TYPED_DELAY);
                        }
                    }
                }
            };

            long lastEdit = -1;
            boolean sentTyping = false;

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                boolean visible = s.toString().trim().length() > 0;
                // Any edit cancels the pending invite stat, including setText calls made by the
                // code itself.
                logTextExtra = false;
                sendB.setVisibility(visible
                        ? View.VISIBLE : View.GONE);
                if (visible && !sentTyping) {
                    IWI.im.sendTypingState("typing", key);
                    sentTyping = true;
                    // The hasMessages guard keeps at most one idle check queued.
                    if (!handler.hasMessages(SEND_TYPED_MESSAGE_CODE)) {
                        handler.sendMessageDelayed(
                                handler.obtainMessage(SEND_TYPED_MESSAGE_CODE),
                                SEND_TYPED_DELAY);
                    }

                } else if (!visible && sentTyping) {
                    IWI.im.sendTypingState("not_typing", key);
                    sentTyping = false;
                }
                lastEdit = SystemClock.elapsedRealtime();
            }
        };

        text.addTextChangedListener(textWatcher);
    }

    /**
     * Builds a new adapter for this chat key and adds a long-press menu that copies a message's
     * text to the clipboard.
     */
    private void setupAdapter(View view, LayoutInflater inflater, String key) {
        convAdapter = new ConversationAdapter(inflater, key);
        final PullToRefreshListView refreshView = 
                (PullToRefreshListView) view.findViewById(R.id.listview);
        refreshView.setAdapter(convAdapter);

        registerForContextMenu(refreshView);
        refreshView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                    ContextMenu.ContextMenuInfo menuInfo) {

                AdapterView.AdapterContextMenuInfo adapterMenuInfo =
                        (AdapterView.AdapterContextMenuInfo) menuInfo;
                // The context-menu position counts one row ahead of the adapter's items, so one is
                // subtracted to index the adapter.
                final String s =
                        convAdapter.getItem(adapterMenuInfo.position - 1).toString();
                    menu.setHeaderTitle(s);
                    menu.add(0, 0, 1, R.string.copy)
                            .setOnMenuItemClickListener(
                                    new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            ClipboardManager clipboard = (ClipboardManager)
                                    getActivity().getSystemService(
                                            Context.CLIPBOARD_SERVICE);
                            clipboard.setText(s);
                            return true;
                        }
                    });
            }
        });
    }

    private void setupGroupPhotos(String key) {
    }

    /**
     * The preference holds "NAME" or "NAME###ARG". For example, "SHARE_PICTURE###2" selects the
     * picture action with argument "2", while "EMOTICONS" selects emoticons with no argument.
     */
    private void setupActionButton(View v) {
        actionShortcut = v.findViewById(R.id.actions_button_wrapper);
        actionShortcutImage = (ImageView) v.findViewById(R.id.actions_button);

        String actionName = IWI.iwiPreferences.getPref(
                "chatsLastAction", defaultAction.name);
        String[] action = actionName.split("###");
        String argument = null;
        if (action.length >= 2) argument = action[1];

        IMChatAction chatAction = null;
        chatAction = findAction(action[0]);
        if (chatAction == null) {
            chatAction = defaultAction;
        }
        updateActionShortcut(chatAction, argument);
    }

    /**
     * Linear search over allActions by name; returns null when nothing matches.
     */
    private IMChatAction findAction(String actionName) {
        for (IMChatAction chatAction : allActions) {
            if (chatAction.name.equals(actionName)) {
                return chatAction;
            }
        }
        return null;
    }

    /**
     * Only rememberable actions are written back to preferences, but the icon and click target
     * always change. The click listener replays the action with the fixed argument captured here.
     */
    private void updateActionShortcut(final IMChatAction action,
            final String arg) {
        if (action.isRememberable) {
            IWI.iwiPreferences.setPref(
                    "chatsLastAction",
                    action.name + (arg != null ? "###" + arg : ""));
        }
        actionShortcutItem = action;
        actionShortcutImage.setImageResource(action.iconResource);
        actionShortcut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.clickListener.f(arg);
            }});
    }

    // set up drawers
    private void generateMenuItems() {
        groupChatDrawerItems = new ArrayList<View>();
        chatDrawerItems = new ArrayList<View>();
        for (IMChatAction action : groupChatActions) {
            groupChatDrawerItems.add(generateMenuItem(action));
        }
        for (IMChatAction action : this.chatActions) {
            chatDrawerItems.add(generateMenuItem(action));
        }
    }

    private View generateMenuItem(final IMChatAction action) {
        // Inflated against the drawer container for its layout parameters but not attached;
        // updateRightDrawer attaches it later.
        final View view =  LayoutInflater.from(home)
                .inflate(R.layout.im_view_action_row,
                        home.rightDrawerContent,
                        false);
        view.findViewById(R.id.button_layout)
                .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Drawer clicks always pass a null argument. A rememberable action then
                    // becomes the shortcut with no argument, which replaces any argument stored
                    // before.
                    action.clickListener.f(null);
                    home.rightUndergarment.closeDrawer();
                    if (action.isRememberable) {
                        updateActionShortcut(action, null);
                    }
                }});
        ((ImageView) view.findViewById(R.id.icon))
                .setImageResource(action.iconResource);
        ((TextView) view.findViewById(R.id.text))
                .setText(action.stringResource);
        return view;
    }

    /**
     * Replaces the drawer's contents with the group or one-to-one rows for the buddy; a null buddy
     * leaves the drawer empty. Returns if Home has no drawer content view.
     */
    private void updateRightDrawer(Buddy b) {
        if (home == null || home.rightDrawerContent == null) return;

        home.rightDrawerContent.removeAllViews();
        if (b != null) {
            if (b.isGroup()) {
                for (View item : groupChatDrawerItems) {
                    home.rightDrawerContent.addView(item);
                }
            } else {
                for (View item : chatDrawerItems) {
                    home.rightDrawerContent.addView(item);
                }
            }
        }
    }

    private void setupDrawer() {
        String key = IWI.im.getCurrentOpenChatKey();
        if (key == null) return;
        updateRightDrawer(IWI.buddyList.getBuddy(key));
    }

    /**
     * The clicked position indexes Emoticons.emoticon_list, so EmoAdapter must list the emoticons
     * in the same order. Choosing one also hides both widgets.
     */
    private void setupEmoticons(final View view) {
        GridView widget = (GridView) view.findViewById(R.id.emoticons_widget);
        widget.setAdapter(new EmoAdapter(getActivity()));
        widget.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(
                    AdapterView<?> parent,
                    View v,
                    int position,
                    long id) {

                emoticonsClicked(view, Emoticons.emoticon_list.get(position));
                updateWidgets(view, WIDGET_NONE);
            }
        });
    }

    /*
     * utils and helpers
     */

    public void onNewOpenChat(String key) {
        setupViews(getView());
        setupDrawer();
    }

    /**
     * Parks the text under the key when no view exists. Otherwise it shows the text, drops any
     * parked copy and moves the cursor to the end.
     */
    private void setInputText(String key, String s) {
        View view = getView();
        if (view == null) {
            textForKey.put(key, s);
            IWILOG.e(TAG, "view is null for key: " + key);
        } else {
            EditText text = (EditText) view.findViewById(R.id.chat_input);
            text.setText(s);
            textForKey.remove(key);
            Editable t = text.getText();
            Selection.setSelection(t, t.length());
        }
    }

    /**
     * typ is a string resource id, or -1 to clear the label; a resource id with a null alias
     * leaves the label unchanged.
     */
    private void setTyping(String key, int typ, String alias) {
        View view = getView();
        if (view != null) {
            TextView v = (TextView) view.findViewById(R.id.im_view_typing);
            if (typ == -1) {
                v.setText("");
            } else if (alias != null) {
                v.setText(alias + " " + Util.getRString(typ));
            }
        }
    }

    // update widgets for viewing emoticons, voice recognition from microphone

    private void updateWidgets(final View view, int widget) {
        switch (widget) {
            case WIDGET_EMO:

                View bubble = view.findViewById(R.id.emoticons_widget);
                // Tapping the emoticon action again hides the grid; showing it hides the voice
                // widget so only one panel is open at a time.
                if (bubble.getVisibility() == View.VISIBLE) {
                    bubble.setVisibility(View.GONE);
                } else {
                    bubble.setVisibility(View.VISIBLE);
                    view.findViewById(R.id.voice_im_widget)
                            .setVisibility(View.GONE);
                }
                break;

            case WIDGET_VOICE:

                bubble = view.findViewById(R.id.voice_im_widget);
                if (bubble.getVisibility() == View.VISIBLE) {
                    bubble.setVisibility(View.GONE);
                } else {
                    bubble.setVisibility(View.VISIBLE);
                    view.findViewById(R.id.emoticons_widget)
                            .setVisibility(View.GONE);
                }
                break;

            case WIDGET_EMO_CLEAR:

                view.findViewById(R.id.emoticons_widget)
                        .setVisibility(View.GONE);
                break;

            case WIDGET_NONE:

                view.findViewById(R.id.emoticons_widget)
                        .setVisibility(View.GONE);
                view.findViewById(R.id.voice_im_widget)
                        .setVisibility(View.GONE);
                break;

            default:
                break;
        }
    }

    /**
     * Sends the trimmed text only if it is not empty. The invite stat is logged at most once.
     * Clearing the input fires the watcher, which sends "not_typing" if "typing" was sent. The IM
     * header is updated even when nothing was sent.
     */
    private void sendMessage(View view, String key) {
        EditText text = (EditText) view.findViewById(R.id.chat_input);
        String sendStr = text.getText().toString().trim();
        if (sendStr.length() > 0) {
            IWI.im.sendMessage(sendStr, key);
            if (logTextExtra) {
                IWI.stats.log(
                        "invite",
                        JSONUtil.forPair(logText, 1));
                logTextExtra = false;
            }
            text.setText(null);
        }
        home.getIwiBar().updateIMHeader();
    }

    private void showEnableHistoryDialog() {
        // Records that the prompt was shown before displaying it; only the positive button turns
        // history saving on.
        IWI.iwiPreferences.setPref("enable_history_shown", true);
        final Context context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.enable_history)
                .setCancelable(true)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int id) {
                        IWI.iwiPreferences.setPref(
                                "saveHistory",
                                true);
                    }
                })
                .setNegativeButton(R.string.not_now,
                        new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialog,
                            int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /*
     * callbacks
     */

    @Override
    public void onMessageAdded(String key, com.valdalia.iwi.data.Message msg) {
        // Only a message for the open chat redraws the list.
        if (key.equals(IWI.im.getCurrentOpenChatKey())) {
            if (convAdapter != null) {
                convAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onHistoryArrived(Buddy b, int countAdded, String tag) {
        // Both a refresh tagged "IMView" and history for the open chat stop the spinner. The
        // selection lands just past the newly loaded rows, allowing for the leading row; for
        // example, 30 added gives position 31.
        if (tag.equalsIgnoreCase("IMView")
                || b.getKey().equals(IWI.im.getCurrentOpenChatKey())) {
            if (listview == null) return;
            listview.onRefreshComplete();
            listview.setSelection(countAdded + 1);
        }
    }

    @Override
    public void onBuddyUpdate(List<Buddy> buddies) {
        if (convAdapter != null) {
            convAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTyped(String key, String alias) {
        if (key.equals(IWI.im.getCurrentOpenChatKey())) {
            setTyping(key, R.string.typed_message, alias);
        }
    }

    @Override
    public void onTyping(String key, String alias) {
        if (key.equals(IWI.im.getCurrentOpenChatKey())) {
            setTyping(key, R.string.is_typing, alias);
        }
    }

    @Override
    public void onNotTyping(String key, String alias) {
        if (key.equals(IWI.im.getCurrentOpenChatKey())) {
            setTyping(key, -1, null);
        }
    }

    @Override
    public boolean onMessageReceived(final String key, String text) {
        boolean officiallyRead = false;
        // The return value says whether the message counts as read. Single-pane layout needs the
        // fragment resumed, the chat open and the chat tab selected; two-pane layout skips the tab
        // check.
        if (!home.isTwoPane()) {
            if (isResumed() && key.equals(IWI.im.getCurrentOpenChatKey())
                    && this.isTabSelected) {
                officiallyRead = true;
            }
        } else if (isResumed() && key.equals(IWI.im.getCurrentOpenChatKey())) {
            officiallyRead = true;
        }
        return officiallyRead;
    }

    /**
     * Opens the current chat's history and returns false.
     */
    public boolean onSearchRequested() {
        String key = IWI.im.getCurrentOpenChatKey();
        Util.showHistory(getActivity(), key);
        return false;
    }

    @Override
    public void onActivityResult(
            final int code,
            final int result,
            final Intent data) {
        // Only RESULT_OK is handled, so a cancelled capture leaves the temp file in place.
        if (result == Activity.RESULT_OK) {
            String key;
            switch (code) {
                case Constants.SELECT_IMAGE_REQUEST:
                    key = IWI.im.getCurrentOpenChatKey();
                    if (key != null) {
                        Attacher.uploadFile(getActivity(), data, key);
                    }
                    // The temp file was created for a possible camera capture; the gallery result
                    // does not use it, so it is deleted.
                    deleteTempFile();
                    break;

                case Constants.UPLOAD_FILE_REQUEST:

                    key = IWI.im.getCurrentOpenChatKey();
                    if (key != null) {
                        Attacher.uploadFile(getActivity(), data, key);
                    }
                    deleteTempFile();
                    break;

                // The chat key comes back from the picker, not from the current chat, so the text
                // lands in the chat the picker was opened for.
                case LOCATION_PICKER_REQUEST_CODE:
                    Bundle extra = data.getExtras();
                    String name = extra.getString("name");
                    String vicinity = extra.getString("vicinity");
                    key = extra.getString("key");
                    double lat = extra.getDouble("lat");
                    double lng = extra.getDouble("lng");

                    // Locale.US keeps a '.' decimal separator and %n inserts the platform line
                    // separator. Coordinates get ten decimals, so a latitude of 1.5 becomes
                    // "1.5000000000".
                    setInputText(
                            key,
                            String.format(
                                    Locale.US,
                                    "%s%n%s%nmaps.google.com/?q=%.10f,%.10f",
                                    name, vicinity, lat, lng));
                    break;

                case Constants.CAPTURE_IMAGE_REQUEST:
                    imageCaptured(data);
                    break;

                default:
                    IWILOG.w(TAG, "unexpected request code " + code);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Sets the tab flag from whether the chat tab is current when the fragment attaches.
        home = (Home) activity;
        if (home.tabChat == home.currentTab) {
            this.isTabSelected = true;
        } else {
            this.isTabSelected = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void onUserInteraction() {
        // When the chat is visible, either as the selected tab or in two-pane layout, any
        // interaction clears its unread count and marks its messages read.
        if (this.isTabSelected || home.isTwoPane()) {
            String key = IWI.im.getCurrentOpenChatKey();
            if (key != null) {
                IWI.im.removeUnreadMessages(key);
                IWI.im.markMsgsAsRead(key);
            }
        }
    }
}
