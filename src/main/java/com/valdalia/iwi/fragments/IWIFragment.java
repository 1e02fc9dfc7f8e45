/*
 * Gives a support Fragment no-op bodies for the callbacks of the eight listener interfaces it
 * implements, and for further callbacks that carry no @Override, so a subclass overrides only what
 * it handles. Implementing the interfaces registers nothing: IWIFragment never subscribes itself.
 * A subclass that wants callbacks must subscribe to each manager and unsubscribe later, as
 * GroupProfileFragment does in onCreate and onDestroy. Every method here is empty except
 * onMessageReceived, which returns false.
 */
package com.valdalia.iwi.fragments;

import android.support.v4.app.Fragment;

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

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Base fragment with the same empty default implementations of the app's listener callbacks that
 * IWIActivity gives its activities, so a fragment overrides only the callbacks it reacts to.
 */
public class IWIFragment extends Fragment implements AccountsListener, BuddyListListener, ConvHistoryListener, GroupChatMembersListener,
		IwiPreferencesListener, OwnProfileListener, StatusListener, UserActivityListener {

	/**
	 * Methods are sorted by name, not grouped by interface.
	 */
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

	/**
	 * A subclass that holds a Buddy overrides this to swap in the fresh entry, as
	 * GroupProfileFragment does by matching with equals.
	 */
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

	public void onFriendJoined(SuggestedFriendsResult sfResult) {
	}

	public void onFriendsFinderAccounts(FriendsFinderAccount[] friendsFinderAccounts) {
	}

	@Override
	public void onGroupInvitation(GroupInvitation gInvitation) {
	}

	/**
	 * The raw Set mirrors the listener's signature. GroupProfileFragment overrides this to refresh
	 * its members only once its adapter exists.
	 */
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
	 * This is the only callback with a result. The default is false, so only an override can
	 * report anything else.
	 */
	public boolean onMessageReceived(String key, String text) {
		return false;
	}

	public void onMnpResultRemoved() {
	}

	/**
	 * The raw List of muted ids mirrors the listener's signature.
	 */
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

	/**
	 * The four sign-on and sign-off callbacks each receive the Account concerned; onSignOffAll
	 * above takes none.
	 */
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
	public void onUsernameAvailability(String username, Boolean isAvailable) {
	}

	public void onWantsToMeet(boolean bWants) {
	}
}
