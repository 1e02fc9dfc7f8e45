/*
 * Gives each subclass all the listener callbacks as do-nothing defaults, so a subclass overrides
 * only those it needs. It reports each pause and resume to IWI.appActivity and records each user
 * interaction with IWI.userActivity. On resume it shows a long toast when the service reports no
 * network. A subclass overriding onPause, onResume or onUserInteraction must call super, or that
 * reporting stops for it.
 */
package com.valdalia.iwi.activities;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.data.Account;
import com.valdalia.iwi.data.Buddy;
import com.valdalia.iwi.data.BuddyRequest;
import com.valdalia.iwi.data.FriendsFinderAccount;
import com.valdalia.iwi.data.GroupInvitation;
import com.valdalia.iwi.data.Message;
import com.valdalia.iwi.data.NewPerson;
import com.valdalia.iwi.data.OwnProfile;
import com.valdalia.iwi.data.SuggestedFriendsResult;
import com.valdalia.iwi.managers.AccountsListener;
import com.valdalia.iwi.managers.BuddyListListener;
import com.valdalia.iwi.managers.ConvHistoryListener;
import com.valdalia.iwi.managers.GroupChatMembersListener;
import com.valdalia.iwi.managers.IwiPreferencesListener;
import com.valdalia.iwi.managers.OwnProfileListener;
import com.valdalia.iwi.managers.StatusListener;
import com.valdalia.iwi.managers.UserActivityListener;
import com.valdalia.iwi.util.Util;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Base activity with empty default implementations of the app's listener callbacks.
 * A touch outside the window finishes the activity.
 */
public class IWIActivity extends FragmentActivity implements AccountsListener, BuddyListListener, ConvHistoryListener, GroupChatMembersListener,
        IwiPreferencesListener, OwnProfileListener, StatusListener, UserActivityListener {

    /**
     * Compares the touch coordinates with the decor view's hit rectangle. A press that starts
     * outside, for example at x=500 when the rectangle spans 0 to 480, finishes the activity and
     * consumes the event. Move or up events outside still pass to super.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final Rect rect = new Rect();
        getWindow().getDecorView().getHitRect(rect);
        if (!rect.contains((int) ev.getX(), (int) ev.getY())) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                finish();
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Default impl just finishes this activity
     * 
     * @return true if event was handled, false otherwise
     */
    protected boolean onActionBarBack() {
        finish();
        return true;
    }

    @Override
    public void onAccountIcon(String accountIcon) {
    }

    public void onActiveChatClosed(String chatId) {
    }

    @Override
    public void onActivity() {
    }

    @Override
    public void onBioChanged(String mode) {
    }

    public void onBroadcastUpdated() {
    }

    @Override
    public void onBuddyRequest(BuddyRequest buddyRequest) {
    }

    @Override
    public void onBuddyUpdate(List<Buddy> buddies) {
    }

    public void onCommPointMissing(String cpList, String cpType) {
    }

    @Override
    public void onConversationArrived(Buddy buddy, Message message, String fromUid) {
    }

    @Override
    public void onCookieLoginFailed() {
    }

    public void onCpCostUpdate(String result) {
    }

    @Override
    public void onCpPointsChanged() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void onFriendJoined(SuggestedFriendsResult sfResult) {
    }

    public void onFriendsFinderAccounts(FriendsFinderAccount[] friendsFinderAccounts) {

    }

    @Override
    public void onGroupInvitation(GroupInvitation gInvitation) {
    }

    @Override
    public void onGroupMemberUpdate(Set contactIds) {
    }

    public void onHistoryArrived(Buddy buddy, int result, String fromUid) {
    }

    @Override
    public void onHistoryArrived(Buddy buddy, String fromUid) {
    }

    @Override
    public void onInvalidAuthToken(Account account) {
    }

    @Override
    public void onInvalidUserOrPassword(Account account) {
    }

    public void onInviteCreated(String inviteCode) {
    }

    public void onJoinedDiscussion(String discussionId) {
    }

    @Override
    public void onLinkSuccess() {
    }

    public void onListUpdate() {
    }

    @Override
    public void onLocationChanged(String myLocation) {
    }

    public void onMessageAdded(String fromUid, Message message) {
    }

    /**
     * The default returns false for every key and text.
     */
    public boolean onMessageReceived(String key, String text) {
        return false;
    }

    public void onMnpResultRemoved() {
    }

    @Override
    public void onMutedGroups(List mutedIds) {
    }

    public void onNewActiveChat(String uid) {
    }

    public void onNewOpenChat(String uid) {
    }

    public void onNewProfileCreated(String sessionToken) {
    }

    public void onNoMoreResults() {
    }

    public void onNotTyping(String uid, String lastTypedDate) {
    }

    public void onOAuthDataFetched(JSONObject dataJSON) {
    }

    public void onOAuthFailed() {
    }

    public void onOAuthResult(JSONObject dataJSON) {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with activityResume in onResume, so IWI.appActivity sees every pause of every
        // subclass.
        IWI.appActivity.activityPause(this);
    }

    public void onPhoneVerified() {
    }

    @Override
    public void onProfileDeleted() {
    }

    public void onProfileFetched(NewPerson newPerson) {
    }

    @Override
    public void onProfilePhotoChanged() {
    }

    @Override
    public void onProfileRead() {
    }

    @Override
    public void onResume() {
        super.onResume();
        IWI.appActivity.activityResume(this);

        // No toast while the service does not exist yet. The warning repeats on each resume for as
        // long as the network is down.
        if (IWI.iwiService != null && !IWI.iwiService.isNetworkConnected()) {
            Util.showToast(this, R.string.network_problem, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onSearchResult(Message message, int pos) {
    }

    @Override
    public void onSearchResultsArrived(int startLimit) {
    }

    public void onShowCaptcha(String imageUrl) {
    }

    @Override
    public void onShowMnpTab(boolean value) {
    }

    @Override
    public void onSignOffAll() {
    }

    @Override
    public void onSignedOff(Account acc) {
    }

    @Override
    public void onSignedOn(Account acc) {
    }

    @Override
    public void onSigningOff(Account acc) {

    }

    @Override
    public void onSigningOn(Account acc) {

    }

    public void onSignupError(String errorText) {
    }

    @Override
    public void onStatusChanged() {
    }

    public void onSuggestedFriendsArrived(SuggestedFriendsResult[] sfResult) {
    }

    public void onTyped(String uid, String lastTypedDate) {
    }

    @Override
    public void onTypedItemsAdded(OwnProfile.ItemType itemType, List list) {
    }

    @Override
    public void onTypedItemsSuggested(String clueText, JSONObject dataObject) {
    }

    public void onTyping(String uid, String status) {
    }

    @Override
    public void onUnlinkSuccess() {
    }

    public void onUnreadMessage(String fromUid) {
    }

    public void onUnreadMessageRemoved(String fromUid) {
    }

    @Override
    public void onUserInteraction() {
        // The framework calls this for each key, touch or trackball event before dispatching it,
        // so every subclass records activity without extra code.
        IWI.userActivity.recordActivity();
    }

    @Override
    public void onUsernameAvailability(String username, Boolean isAvailable) {
    }

    public void onWantsToMeet(boolean bWants) {
    }

    /**
     * Hook for showing an up caret in the action bar; no-op by default.
     */
    protected void setActionBarAsBack() {
    }

    /**
     * Hook for showing the app icon in the action bar; no-op by default.
     */
    protected void setActionBarAsHome() {
    }

    protected void shakeView(View v) {
        // Delegates to Util, with this activity as the context.
        Util.shakeView(v, this);
    }

    protected void showLongToast(int stringId) {
        // Shorthand for a long toast built from a string resource.
        Util.showToast(this, stringId, Toast.LENGTH_LONG);
    }
}
