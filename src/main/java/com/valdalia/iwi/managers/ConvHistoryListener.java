/*
 * Listener callbacks for conversation history; ConvHistory fires onSearchResult once per parsed
 * message, then onSearchResultsArrived with the same index.
 */
package com.valdalia.iwi.managers;

import com.valdalia.iwi.data.Buddy;
import com.valdalia.iwi.data.Message;

public interface ConvHistoryListener extends Listener {
	public void onHistoryArrived(Buddy buddy, String tid);

	public void onConversationArrived(Buddy buddy, Message im, String tid);

	public void onSearchResult(Message message, int idx);

	public void onSearchResultsArrived(int idx);
}
