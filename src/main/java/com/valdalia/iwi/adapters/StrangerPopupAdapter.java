/*
 * Supplies the entries of a profile popup menu by picking one of three fixed item arrays based on
 * the popup owner's state. Static items always show the same icon and label. The three nested item
 * classes read the owner again on every call to choose their icon and label. Each cast of the
 * owner to IStrangerProfilePopupContainer throws ClassCastException if the owner is some other
 * IViewWithPopup.
 */
package com.valdalia.iwi.adapters;

import android.content.Context;

import com.valdalia.iwi.R;
import com.valdalia.iwi.fragments.IViewWithPopup;
import com.valdalia.iwi.views.StrangerProfilePopup.IStrangerProfilePopupContainer;

public class StrangerPopupAdapter extends MenuPopupAdapter {

    /**
     * Shared instances: each StaticMenuItem takes a drawable resource and then a string resource,
     * and every array below reuses these objects.
     */
    public static final IMenuItem menuItemLeave = new StaticMenuItem(
            R.drawable.leave_button_icon, R.string.menu_leave);
    /**
     * Label depends on contact status, so it is a dynamic item rather than a StaticMenuItem.
     */
    public static final IMenuItem menuItemReportBlock = new ReportBlockMenuItem();
    public static final IMenuItem menuItemHistory = new StaticMenuItem(
            R.drawable.icn_search2, R.string.history);
    public static final IMenuItem menuItemShortcut = new StaticMenuItem(
            R.drawable.shortcut_icon, R.string.menu_shortcut);
    public static final IMenuItem menuItemMute = new MuteMenuItem();
    public static final IMenuItem menuItemInvite = new StaticMenuItem(
            R.drawable.invite_button_icon, R.string.invite);
    public static final IMenuItem menuItemChat = new StaticMenuItem(R.drawable.icn_chat,
            R.string.menu_chat);
    public static final IMenuItem menuItemAddToContacts = new AddToContactsMenuItem();
    public static final IMenuItem menuItemRename = new StaticMenuItem(R.drawable.icn_people,
            R.string.rename_title);


    /**
     * Array order is the display order. Contacts get rename and shortcut entries that
     * non-contacts lack.
     */
    public static final IMenuItem[] menuSetContact = {menuItemReportBlock, menuItemAddToContacts,
            menuItemRename, menuItemHistory, menuItemShortcut, menuItemChat};

    /**
     * Same order as the contact set, without rename and shortcut.
     */
    public static final IMenuItem[] menuSetNonContact = {menuItemReportBlock, menuItemAddToContacts,
            menuItemHistory, menuItemChat};

    /**
     * Groups get leave, mute and invite in place of the contact entries.
     */
    public static final IMenuItem[] menuSetGroup = {menuItemLeave, menuItemMute,
            menuItemHistory, menuItemShortcut, menuItemInvite, menuItemChat};



    public StrangerPopupAdapter(Context context, IStrangerProfilePopupContainer container) {
        super(context, container);
    }

    @Override
    protected IMenuItem[] getMenuSet() {
        final IStrangerProfilePopupContainer container = (IStrangerProfilePopupContainer) popupOwner;
        // The group test comes first, so a group that also reports isInContacts still gets
        // menuSetGroup.
        if (container.isGroup()) {
            return menuSetGroup;
        }

        if (container.isInContacts()) {
            return menuSetContact;
        }

        return menuSetNonContact;
    }

    /**
     * Fixed block icon; the label reads delete-or-block for contacts and report-or-block for
     * everyone else.
     */
    static class ReportBlockMenuItem implements IMenuItem {
        public int getIcon(IViewWithPopup popupOwner) {
            return R.drawable.icn_contact_block;
        }
        public int getName(IViewWithPopup popupOwner) {
            final IStrangerProfilePopupContainer container = (IStrangerProfilePopupContainer) popupOwner;
            return container.isInContacts()
                    ? R.string.delete_or_block
                    : R.string.report_or_block;
        }
    }

    /**
     * Three states, with icon and label following the same branches: a non-contact gets
     * add-to-contacts; a starred contact gets remove-from-favorites; an unstarred contact gets
     * add-to-favorites.
     */
    static class AddToContactsMenuItem implements IMenuItem {
        public int getIcon(IViewWithPopup popupOwner) {
            final IStrangerProfilePopupContainer container = (IStrangerProfilePopupContainer) popupOwner;
            if (container.isInContacts()) {
                return container.isStarred()
                        ? R.drawable.icn_favorite_exclude
                        : R.drawable.icn_favorite_add;
            }
            return R.drawable.icn_contact_add;
        }
        public int getName(IViewWithPopup popupOwner) {
            final IStrangerProfilePopupContainer container = (IStrangerProfilePopupContainer) popupOwner;
            if (container.isInContacts()) {
                return container.isStarred()
                        ? R.string.remove_from_favorites
                        : R.string.add_to_favorites;
            }
            return R.string.add_to_contacts_btn;
        }
    }

    /**
     * Icon shows the current state and the label offers the opposite action, e.g. when muted the
     * active mute icon is paired with unmute.
     */
    static class MuteMenuItem implements IMenuItem {
        public int getIcon(IViewWithPopup popupOwner) {
            final IStrangerProfilePopupContainer container = (IStrangerProfilePopupContainer) popupOwner;
            return container.isMuted() ? R.drawable.icn_mute_active : R.drawable.icn_mute;
        }

        public int getName(IViewWithPopup popupOwner) {
            final IStrangerProfilePopupContainer container = (IStrangerProfilePopupContainer) popupOwner;
            return container.isMuted() ? R.string.unmute : R.string.mute;
        }
    }
}
