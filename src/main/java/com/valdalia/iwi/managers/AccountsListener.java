/*
 * Callbacks for a subscriber to account events: signing on and off, sign-off of all accounts,
 * login and token failures, linking and unlinking, and account icons.
 */
package com.valdalia.iwi.managers;

import com.valdalia.iwi.data.Account;

public interface AccountsListener extends Listener {

	void onSigningOn(Account account);

	void onSignedOn(Account account);

	void onSigningOff(Account account);

	void onSignedOff(Account account);

	void onSignOffAll();

	void onCookieLoginFailed();

	void onInvalidUserOrPassword(Account account);

	void onInvalidAuthToken(Account account);

	void onLinkSuccess();

	void onAccountIcon(String url);

	void onUnlinkSuccess();

}
