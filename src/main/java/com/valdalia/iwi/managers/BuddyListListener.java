/*
 * Callbacks for buddy-list changes: updated buddies, muted group names, incoming group invitations
 * and buddy requests.
 */
package com.valdalia.iwi.managers;

import com.valdalia.iwi.data.Buddy;
import com.valdalia.iwi.data.BuddyRequest;
import com.valdalia.iwi.data.GroupInvitation;

import java.util.List;

public interface BuddyListListener extends Listener {

	void onMutedGroups(List<String> bgroups);

	void onBuddyUpdate(List<Buddy> buds);

	void onGroupInvitation(GroupInvitation invitation);

	void onBuddyRequest(BuddyRequest request);

}
