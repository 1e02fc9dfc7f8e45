/*
 * Receives the set of group id prefixes whose member lists changed.
 */
package com.valdalia.iwi.managers;

import java.util.Set;

public interface GroupChatMembersListener extends Listener {
    void onGroupMemberUpdate(Set set);
}
