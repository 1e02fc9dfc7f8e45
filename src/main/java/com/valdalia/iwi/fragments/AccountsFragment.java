/*
 * Lists the accounts held by IWI.accounts below a header row and offers a context menu on each row
 * to sign on or off, unlink, delete or set an icon. onActivityCreated builds the views, takes the
 * account adapter sorted by protocol and subscribes to account events; onDestroyView detaches the
 * adapter and unsubscribes. Sign-on, sign-off and auth-failure events refresh the on/off switch
 * image. With a "proto" argument the bulk controls are hidden and a sign-on of that protocol
 * returns a result carrying the caller's callback. With the FROM_HOME_ONCREATE extra set, a
 * sign-on goes home.
 */
package com.valdalia.iwi.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.adapters.AccountsAdapter;
import com.valdalia.iwi.data.Account;
import com.valdalia.iwi.dialogs.Dialogs;
import com.valdalia.iwi.managers.AccountsListener;
import com.valdalia.iwi.util.Base64Coder;
import com.valdalia.iwi.util.Constants;
import com.valdalia.iwi.util.IWILOG;
import com.valdalia.iwi.util.ImageUtils;
import com.valdalia.iwi.util.IntentChooser;
import com.valdalia.iwi.util.Util;
import com.valdalia.iwi.views.ProtocolsView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;

public class AccountsFragment extends ListFragment
		implements AccountsListener
		{
	protected static final String TAG = AccountsFragment.class.getSimpleName();

	private AccountsAdapter adapter;

	/**
	 * Menu item ids used both when building the context menu and when dispatching the chosen item,
	 * so each must stay distinct.
	 */
	private static final int SIGN_ON = 0;
	private static final int SIGN_OFF = 1;
	private static final int UNLINK_ACCOUNT = 2;
	private static final int DELETE = 3;
	private static final int ICON = 4;
	/**
	 * Account picked for an icon upload; it is kept across the picker and crop activities and
	 * cleared after the upload.
	 */
	private Account accountToUploadIcon;
	/**
	 * Protocol name from the "proto" argument; when set, the fragment finishes once an account of
	 * that protocol signs on.
	 */
	String requiredProtoStr = null;
	
	private ImageView topSwitcher;
	private View topSwitcherHolder; 
	private LinearLayout headerView;
	private View registerButton;
	private View registerButtonSeparator;
	private View backButton;
	private View linkButton;
	private View linkButtonSeparator;
	/**
	 * tempImageUri holds the camera target or the picked image, tempCropUri the crop output; both
	 * carry state between onActivityResult calls.
	 */
	private Uri tempImageUri;
	private Uri tempCropUri;


	/**
	 * Intent extra; when true the back button is hidden and a sign-on leads home.
	 */
	public static String FROM_HOME_ONCREATE = "justStarted";


	private boolean applyContextMenuChoice(MenuItem item) {
		boolean handled = false;
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		int position = menuInfo.position;
 
		// Skip the header views so the position matches the adapter.
		position = position - getListView().getHeaderViewsCount();
		// populateContextMenu adds items only for position >= 0, so header rows never reach here
		// and only the upper bound is checked.
		if (position < IWI.accounts.getAccountAdapter().getCount()) {
			Account account = IWI.accounts.getAccountAdapter().getItem(position);
			switch (item.getItemId()) {
			case SIGN_ON:
				IWI.accounts.relogin(account);
				handled = true;
				break;
			case SIGN_OFF:
				IWI.accounts.signOff(account);
				handled = true;
				break;
			case UNLINK_ACCOUNT:
				IWI.accounts.unlinkAccount(account);
				// Unlink and delete call updateLinkAccounts right away instead of waiting for a
				// listener event.
				updateLinkAccounts();
				handled = true;
				break;
			case DELETE:
				handleDeleteAccount(account);
				handled = true;
				break;
			case ICON:
				handleAccountIcon(account);
				handled = true;
				break;
			default:
				IWILOG.e(TAG, "invalid choice in applyContextMenuChoice itemId:" + item.getItemId());
				handled = false;
			}
		}
		return handled;
	}
	/**
	 * The file the camera writes into is created before the chooser is shown; if creation fails,
	 * no chooser appears and accountToUploadIcon stays set.
	 */
	private void handleAccountIcon(Account account) {
		accountToUploadIcon = account;
		try {
			tempImageUri = Uri.fromFile(Util.createImageFile());
			IntentChooser.showUploadIntents(this, true, true, tempImageUri);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	private void handleDeleteAccount(final Account account) {
		Dialogs.showConfirmationDialog(
			getActivity(),
			R.string.confirm_account_delete,
			true,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					IWI.accounts.deleteAccount(account);
					updateLinkAccounts();
					dialog.dismiss();
				}
			},
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}
		);
	}

	private void iconUpload(Uri iconUri) {
		try {
			// Decodes a sampled bitmap for a 100x100 request, recompresses it as PNG and sends it
			// Base64 encoded together with the target account as a one-element JSON array.
			Bitmap bmp =  ImageUtils.decodeSampledBitmapFromStream(getActivity().getContentResolver(), iconUri, 100, 100);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] b = baos.toByteArray();
			Base64Coder.encode(b);
			// The gateway keeps the icon and answers "session" account_icon with its id.
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("accounts", new JSONArray().put(accountToUploadIcon.getAsJSON()));
			data.put("icon", new String(Base64Coder.encode(b)));
			IWI.accounts.send("session", "set_account_icon", data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static AccountsFragment newInstance(Bundle paramsBundle) {
			AccountsFragment accountsFragment =  new AccountsFragment();
			accountsFragment.setArguments(paramsBundle);
			return accountsFragment;
	}
	private void populateContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo) {
		// Skip the header views so the position matches the adapter.
		int headerViewsCount = getListView().getHeaderViewsCount();
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = acmi.position - headerViewsCount;
		if (position >= 0) {
			Account account = IWI.accounts.getAccountAdapter().getItem(position);
			menu.setHeaderTitle(account.toString());
			if (!account.isOnline()) {
				menu.add(0, SIGN_ON, 0, R.string.sign_in);
			} else {
				menu.add(0, SIGN_OFF, 0, R.string.sign_out);
			}
			if (account.isLinked()) {
				menu.add(0, UNLINK_ACCOUNT, 0, R.string.menu_unlink_account);
			}
			menu.add(0, DELETE, 0, R.string.delete);
			if (account.proto.hasAccountIcon()) {
				menu.add(0, ICON, 0, R.string.set_account_icon);
			}
		}
	}
	/**
	 * Orders accounts by the declaration order of their protocol enum; the adapter's sort is
	 * stable, so accounts with the same protocol keep their relative order.
	 */
	private static final Comparator<Account> accountComparator = new Comparator<Account>() {
		public int compare(Account a1, Account a2) {
			return a1.proto.ordinal() - a2.proto.ordinal();
		}
	};
	/**
	 * Only the first call after the view is created takes the adapter; onDestroyView sets it back
	 * to null, so the next view takes it again.
	 */
	private void setupAdapter() {
		if(adapter==null){
			adapter = IWI.accounts.getAccountAdapter();
			adapter.sort(accountComparator);
			setListAdapter(adapter);
		}else{
			IWILOG.e(TAG, "adapter was not null!!!!!!!!!!!!!!!!!");
		}
	}

	private void setupViews() {
		headerView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.accounts_header_view, null);
		ListView listView = getListView();
		// The header is added before setupAdapter sets the list adapter, the order
		// onActivityCreated keeps, because older ListView versions reject headers added after an
		// adapter.
		listView.addHeaderView(headerView);


		topSwitcher = (ImageView) getView().findViewById(R.id.top_switcher);
		topSwitcherHolder = getView().findViewById(R.id.signout);
		registerButton = getView().findViewById(R.id.register_button_wrap);
		registerButton.setVisibility(View.GONE);
		backButton = getView().findViewById(R.id.close_button);
		Intent it = getActivity().getIntent();
		if (it.hasExtra(FROM_HOME_ONCREATE) && it.getBooleanExtra(FROM_HOME_ONCREATE, false)) {
			backButton.setVisibility(View.GONE);
		} else {
			backButton.setVisibility(View.VISIBLE);
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().finish();
				}
			});
		}
		updateTopSwitcher();

		registerForContextMenu(listView);
		
		Bundle arguments = getArguments();
		if (arguments != null) {
			requiredProtoStr = arguments.getString("proto");
		}
		// Without a required protocol the switch toggles all accounts: if all are offline or
		// signing in it signs all on, otherwise it signs all off.
		if (requiredProtoStr == null) {
			topSwitcherHolder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (IWI.accounts.areAllAccountsOfflineOrSigningIn()) {
						IWI.accounts.signOnAll();
					} else {
						IWI.accounts.signOffAllAccounts();
					}
				}
			});
			getView().findViewById(R.id.add_new_account).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(getActivity(), ProtocolsView.class));
				}
			});
		} else {
			getView().findViewById(R.id.accounts_header).setVisibility(View.GONE);
			getView().findViewById(R.id.signout).setVisibility(View.GONE);
		}
	}

	private void updateLinkAccounts() {
		IWI.accounts.numLinkedAccounts();
		IWI.accounts.getNumAccounts();
	}

	/**
	 * Uses the same check as the switch's click handler, so the image and the click's action stay
	 * in step.
	 */
	private void updateTopSwitcher() {
		if (IWI.accounts.areAllAccountsOfflineOrSigningIn()) {
			topSwitcher.setImageResource(R.drawable.switch_off);
		} else {
			topSwitcher.setImageResource(R.drawable.switch_on);
		}
	}
	@Override
	public void onAccountIcon(String uri) {
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setupViews();
		setupAdapter();
		IWI.accounts.subscribe(this);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 62 takes the picked URI from data and falls through to 61. Below API level 7 the
		// uncropped image is uploaded at once. Otherwise it goes to the crop screen, and its result
		// (request 3) uploads tempCropUri after the switch. Unknown codes return without touching
		// state.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 3:
					break;
				case Constants.SELECT_IMAGE_REQUEST:
					tempImageUri = data.getData();
					// falls through to prepare the crop
				case Constants.CAPTURE_IMAGE_REQUEST:
					tempCropUri = Util.getTempUriForCrop();
					if (Constants.API_LEVEL < 7) {
						iconUpload(tempImageUri);
						accountToUploadIcon = null;
						tempImageUri = null;
						return;
					}
					IWILOG.e(TAG,"DoCrop Called");
					// The crop writes to tempCropUri at a 1:1 aspect; request code 3 routes its
					// result back to the first case.
					startActivityForResult(new Intent("com.android.camera.action.CROP").setDataAndType(tempImageUri, "image/*")
							.putExtra("aspectX", 1).putExtra("aspectY", 1).putExtra(MediaStore.EXTRA_OUTPUT, tempCropUri), 3);
					return;
				default:
					IWILOG.w(TAG, "unexpected request code " + requestCode);
					return;
			}
			// accountToUploadIcon must still be the one set by handleAccountIcon here, or
			// iconUpload has no account to send.
			iconUpload(tempCropUri);
			accountToUploadIcon = null;
			tempCropUri = null;
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);

		// Items that applyContextMenuChoice does not handle fall back to the superclass result.
		boolean applied = applyContextMenuChoice(item);
		return applied || super.onContextItemSelected(item);
	}
	@Override
	public void onCookieLoginFailed() {

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		populateContextMenu(menu, menuInfo);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.accounts_view, container, false);
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// below remove the adapter
		setListAdapter(null);
		adapter = null;
		// Unsubscribing pairs with the subscribe in onActivityCreated, so events stop once the
		// view and its widgets are gone.
		IWI.accounts.unsubscribe(this);
	}

	@Override
	public void onInvalidAuthToken(Account account) {
		updateLinkAccounts();
		updateTopSwitcher();
	}
	@Override
	public void onInvalidUserOrPassword(Account account) {
		updateLinkAccounts();
		updateTopSwitcher();
	}
	@Override
	public void onLinkSuccess() {
		Util.showToast(getActivity(),
				this.getString(R.string.link_success),
				Toast.LENGTH_LONG);
		updateLinkAccounts();
	}
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Skip the header views so the position matches the adapter.
		position = position - l.getHeaderViewsCount();
		if (position >= 0) {
			// A tap opens the same context menu as a long press.
			getActivity().openContextMenu(v);
		}
	}
	@Override
	public void onSignOffAll() {
		Util.showToast(getActivity(),
				this.getString(R.string.all_accounts_signed_out),
				Toast.LENGTH_LONG);
		updateLinkAccounts();
		updateTopSwitcher();
	}
	@Override
	public void onSignedOff(Account account) {
		updateLinkAccounts();
		updateTopSwitcher();
	}
	@Override
	public void onSignedOn(Account account) {
		Intent it = getActivity().getIntent();
		// A protocol match finishes with RESULT_OK and the caller's "callback" extra; the home
		// check below still runs afterwards, so both can act on one sign-on.
		if (requiredProtoStr != null && requiredProtoStr.equals(account.proto.userFriendlyString())) {
			Intent data = new Intent();
			data.putExtra("callback", it.getStringExtra("callback"));
			getActivity().setResult(Activity.RESULT_OK, data);
			getActivity().finish();
		}
		if (it.hasExtra(FROM_HOME_ONCREATE) && it.getBooleanExtra(FROM_HOME_ONCREATE, false)) {
			Util.goHome(getActivity());
			getActivity().finish();
		}

		updateLinkAccounts();
		updateTopSwitcher();
	}
	@Override
	public void onSigningOff(Account account) {
		updateLinkAccounts();
		updateTopSwitcher();
	}
	@Override
	public void onSigningOn(Account account) {
		updateLinkAccounts();
		updateTopSwitcher();
	}
	@Override
	public void onStart() {
		super.onStart();

		updateLinkAccounts();
	}

	@Override
	public void onUnlinkSuccess() {
		Util.showToast(getActivity(),
				getString(R.string.unlink_success),
				Toast.LENGTH_LONG);
		updateLinkAccounts();
	}

	/**
	 * Asks for confirmation before signing off all accounts; No only closes the dialog.
	 */
	public void signOffAll() {
		Dialogs.showConfirmationDialog(getActivity(), R.string.sign_out_all_q, true, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				IWI.accounts.signOffAll();
				dialog.dismiss();
			}

		}, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		});
	}
}
