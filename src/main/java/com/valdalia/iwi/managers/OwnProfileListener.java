package com.valdalia.iwi.managers;

import com.valdalia.iwi.data.OwnProfile;

import java.util.List;

import org.json.JSONObject;

/**
 * Callbacks for changes to the user's own profile and replies to profile requests.
 */
public interface OwnProfileListener extends Listener
{
    /** called when cp points change */
    public void onCpPointsChanged();

    /** called when the profile is updated with a new location */
    public void onLocationChanged(final String location);

    /** called when a user links a profile pic that is a new image */
    public void onProfilePhotoChanged();

    /** called when the users bio changes */
    void onBioChanged(final String bio);
    
    /**
     * Gets the service name and the server's suggestion payload.
     */
    void onTypedItemsSuggested(final String service, final JSONObject json);

    /**
     * Gets the item type and only the newly added entries.
     */
    public void onTypedItemsAdded(final OwnProfile.ItemType type,
            final List<JSONObject> added);

    /** called when the own profile has been read */
    void onProfileRead();

    /** username available response */
    void onUsernameAvailability(final String username, final Boolean available);

    /** consumer profile was deleted */
    void onProfileDeleted();
}
