package com.valdalia.iwi.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.adapters.TabsAdapter;
import com.valdalia.iwi.data.Buddy;
import com.valdalia.iwi.data.BuddyRequest;
import com.valdalia.iwi.fragments.AccountsFragment;
import com.valdalia.iwi.fragments.ContactsFragment;
import com.valdalia.iwi.fragments.IMFragment;
import com.valdalia.iwi.managers.IMListener;
import com.valdalia.iwi.managers.IwiPreferences;
import com.valdalia.iwi.util.AppRater;
import com.valdalia.iwi.util.IWILOG;
import com.valdalia.iwi.util.Util;
import com.valdalia.iwi.views.HistorySearchView;
import com.valdalia.iwi.views.PreferencesView;
import com.valdalia.iwi.views.PrimPopup;
import com.valdalia.iwi.widgets.IwiBar;
import com.valdalia.iwi.widgets.LeftDrawerGarment;
import com.valdalia.iwi.widgets.NotificationCenter;
import com.valdalia.iwi.widgets.RightDrawerGarment;

import java.util.List;

/**
 * The launcher and main screen: the contacts tab and, while a chat is open, the chat tab, in a
 * pager under the IwiBar headers. The left drawer offers the app's other screens, the right one
 * the open chat's actions (IMFragment fills rightDrawerContent).
 * Intent extras: "chatKey" opens that chat, "suggested_tab" (a tab's fragment class name, e.g.
 * CONTACTS_TAB) selects that tab, "accountsKey" opens the accounts screen.
 */
public class Home extends IWIActivity implements IMListener, IwiBar.TabListener,
		ContactsFragment.ContactsFragmentListener {

	private static final String TAG = Home.class.getSimpleName();

	/** The "suggested_tab" value that selects the contacts tab. */
	public static final String CONTACTS_TAB = ContactsFragment.class.getName();

	private IwiBar.Tab tabContacts;
	public IwiBar.Tab tabChat;
	public IwiBar.Tab currentTab;

	public LeftDrawerGarment leftUndergarment;
	public RightDrawerGarment rightUndergarment;
	public LinearLayout rightDrawerContent;

	private IwiBar iwiBar;
	private TabsAdapter tabsAdapter;
	private ViewPager pager;
	private View tabChatButton;
	private NotificationCenter notificationCenter;
	private boolean subscribed = false;
	private boolean waitingForAccount = false;

	/** Runs chat tab changes after IM's listener loop, which they would change. */
	private final Handler handler = new Handler();

	private final Runnable syncChatTab = new Runnable() {
		@Override
		public void run() {
			String key = IWI.im.getCurrentOpenChatKey();
			if (key == null) {
				removeChatTab();
			} else {
				iwiBar.setIMHeader(key);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// First run: with no account, the registration screen until it has been seen, then the
		// accounts screen; both come back here once an account is in. The registration screen's
		// sign-in screens only finish, so Home waits under them (onRestart); the accounts screen
		// calls Util.goHome.
		if (IWI.accounts.getNumAccounts() == 0) {
			if (!IWI.iwiPreferences.getBool(IwiPreferences.PREF_SEEN_REGISTRATION)) {
				startActivity(new Intent(this, VerificationActivity.class));
				waitingForAccount = true;
				return;
			}
			startActivity(new Intent(this, AccountsWrapper.class)
					.putExtra(AccountsFragment.FROM_HOME_ONCREATE, true));
			finish();
			return;
		}

		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home);

		leftUndergarment = new LeftDrawerGarment(this, R.layout.home_left_drawer, R.id.home_root);
		rightUndergarment = new RightDrawerGarment(this, R.layout.home_right_drawer, R.id.home_content);
		rightDrawerContent = (LinearLayout) findViewById(R.id.home_right_drawer_content);
		setupLeftDrawer();

		iwiBar = new IwiBar(this);
		findViewById(R.id.home_menu_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rightUndergarment.closeDrawer();
				leftUndergarment.toggleDrawer();
			}
		});

		pager = (ViewPager) findViewById(R.id.pager);
		tabsAdapter = new TabsAdapter(this, iwiBar, pager);
		tabContacts = iwiBar.newTab(this, R.id.home_tab_contacts, 0, tabsAdapter);
		tabChat = iwiBar.newTab(this, R.id.home_tab_chat, 1, tabsAdapter);
		tabChatButton = findViewById(R.id.home_tab_chat);
		tabsAdapter.addTab(new TabsAdapter.Wrapper(ContactsFragment.class));
		// A chat still open in IM (the activity was recreated) gets its tab back.
		if (IWI.im.getCurrentOpenChatKey() != null) {
			addChatTab(null);
		}
		iwiBar.setSelectedNavigationItem(tabContacts.getPosition());

		IWI.im.subscribe(this);
		IWI.buddyList.subscribe(this);
		subscribed = true;

		if (savedInstanceState == null) {
			handleIntent(getIntent());
			IWI.versionCheck.checkVersion(this);
			AppRater.appLaunched(this);
		}
	}

	/**
	 * Back from the first-run screens: a new Home once an account is in, else nothing to show.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (waitingForAccount) {
			waitingForAccount = false;
			if (IWI.accounts.getNumAccounts() > 0) {
				startActivity(new Intent(this, Home.class));
			}
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// IMFragment reads the extras of getIntent() when it resumes.
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(syncChatTab);
		if (subscribed) {
			IWI.im.unsubscribe(this);
			IWI.buddyList.unsubscribe(this);
			subscribed = false;
		}
		super.onDestroy();
	}

	private void handleIntent(Intent intent) {
		String key = intent.getStringExtra("chatKey");
		if (key != null) {
			openChat(key);
		} else if (intent.hasExtra("suggested_tab")) {
			int position = tabsAdapter.getPosByClass(intent.getStringExtra("suggested_tab"));
			if (position >= 0) {
				iwiBar.setSelectedNavigationItem(position);
			}
		}
		if (intent.getBooleanExtra("accountsKey", false)) {
			startActivity(new Intent(this, AccountsWrapper.class));
		}
	}

	private void setupLeftDrawer() {
		final View status = findViewById(R.id.home_drawer_status);
		status.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new PrimPopup(status).showPopDownMenu();
			}
		});
		startsActivity(R.id.home_drawer_status_message, EditStatusActivity.class);
		startsActivity(R.id.home_drawer_accounts, AccountsWrapper.class);
		startsActivity(R.id.home_drawer_sleep_mode, SleepModeActivity.class);
		startsActivity(R.id.home_drawer_settings, PreferencesView.class);
		startsActivity(R.id.home_drawer_history, HistorySearchView.class);
		startsActivity(R.id.home_drawer_invite, IWIInviter.class);

		notificationCenter = new NotificationCenter((LinearLayout) findViewById(R.id.home_buddy_requests), this);
		notificationCenter.refresh();
	}

	/** A left drawer row that closes the drawer and starts cls. */
	private void startsActivity(int rowId, final Class<?> cls) {
		findViewById(rowId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				leftUndergarment.closeDrawer(false);
				startActivity(new Intent(Home.this, cls));
			}
		});
	}

	/**
	 * Makes key IM's open chat and shows it in the chat tab.
	 */
	private void openChat(String key) {
		IWILOG.i(TAG, "openChat " + key);
		IWI.im.addActiveChat(key, true);
		if (isTabChatAdded()) {
			iwiBar.setSelectedNavigationItem(tabChat.getPosition());
		} else {
			addChatTab(tabChat.getPosition());
		}
		iwiBar.setIMHeader(key);
	}

	/**
	 * Adds the chat page; with a position the chat tab is selected too.
	 */
	private void addChatTab(Integer position) {
		tabChatButton.setVisibility(View.VISIBLE);
		tabsAdapter.addTab(new TabsAdapter.Wrapper(IMFragment.class), position);
	}

	private void removeChatTab() {
		if (!isTabChatAdded()) {
			return;
		}
		if (currentTab == tabChat) {
			iwiBar.setSelectedNavigationItem(tabContacts.getPosition());
		}
		tabsAdapter.removeTab(tabChat.getPosition());
		tabChatButton.setVisibility(View.GONE);
	}

	private IMFragment getIMFragment() {
		return (IMFragment) tabsAdapter.getFragmentByPosition(tabChat.getPosition());
	}

	public IwiBar getIwiBar() {
		return iwiBar;
	}

	/**
	 * home.xml has one pane: the pager shows one tab at a time.
	 */
	public boolean isTwoPane() {
		return false;
	}

	public boolean isTabChatAdded() {
		return tabsAdapter.hasTab(IMFragment.class.getName());
	}

	public void toggleRightDrawer() {
		rightUndergarment.toggleDrawer();
	}

	@Override
	public boolean onChildClick(ExpandableListView parentAdapter, View view, int groupPosition,
			int childPosition, long id, String key) {
		openChat(key);
		return true;
	}

	@Override
	public void onTabSelected(IwiBar.Tab tab) {
		currentTab = tab;
		leftUndergarment.closeDrawer();
		if (tab == tabChat) {
			iwiBar.updateIMHeader();
		}
	}

	@Override
	public void onTabUnselected(IwiBar.Tab tab) {
		// Leaving the chat puts its keyboard away.
		if (tab == tabChat) {
			Util.hideSoftKeyboard(this, pager.getWindowToken());
		}
	}

	@Override
	public void onTabReselected(IwiBar.Tab tab) {
		currentTab = tab;
		leftUndergarment.closeDrawer();
	}

	/**
	 * IM calls this inside its listener loop; null when the open chat closed.
	 */
	@Override
	public void onNewOpenChat(String key) {
		handler.removeCallbacks(syncChatTab);
		handler.post(syncChatTab);
	}

	@Override
	public void onBuddyRequest(BuddyRequest buddyRequest) {
		notificationCenter.refresh();
	}

	@Override
	public void onBuddyUpdate(List<Buddy> buddies) {
		// The chat header shows the open chat's name and presence.
		if (isTabChatAdded()) {
			iwiBar.updateIMHeader();
		}
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		if (currentTab != null && currentTab == tabChat) {
			getIMFragment().onUserInteraction();
		}
	}

	@Override
	public boolean onSearchRequested() {
		if (currentTab != null && currentTab == tabChat) {
			return getIMFragment().onSearchRequested();
		}
		startActivity(new Intent(this, Searchable.class));
		return true;
	}
}
