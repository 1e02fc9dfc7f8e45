/*
 * Presents the active chats as an expandable list with at most one group: a "chats" header whose
 * children are the chat keys held by IWI.im. getGroupCount returns 1 only when there is at least
 * one active chat, and getChildrenCount returns the full active-chat count. getChild hands
 * getChildView a key, which it resolves to a Buddy through IWI.buddyList. Each row reuses one
 * inflated layout whose views are cached in a ChatsItemHolder, then filled with the last message,
 * a styled title, an icon, a prim image, a timestamp and an unread marker. Click handlers call
 * back into IWI.im to close a chat or clean up, or show the friend's info.
 */
package com.valdalia.iwi.adapters;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.data.Buddy;
import com.valdalia.iwi.data.Message;
import com.valdalia.iwi.util.IWILOG;
import com.valdalia.iwi.util.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ChatsAdapter extends BaseExpandableListAdapter {

    private final static String TAG = ChatsAdapter.class.getSimpleName();

    private LayoutInflater inflater;

    /**
     * Display density, used to turn PRIM_SIZE from dp into pixels; at a density of 2.0 the 18 dp
     * prim becomes 36 px.
     */
    private final float scale;

    /** Prim size in dp */
    private final static int PRIM_SIZE = 18;

    public ChatsAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        scale = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // groupPosition is ignored because there is only one group, so childPosition indexes the
        // active chats directly; getChildView casts the result to String.
        return IWI.im.getActiveChat(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is the hash of the chat key, which can collide; hasStableIds returns false, so
        // the list does not rely on these ids staying fixed.
        return getChild(groupPosition, childPosition).hashCode();
    }

    /**
     * Inflates the row without attaching it to parent, as AdapterView requires, and stores the
     * looked-up views as the tag so later binds skip findViewById.
     */
    private View newView(boolean isGroup, ViewGroup parent) {
        View result = inflater.inflate(R.layout.chats_view_buddy, parent, false);
        ChatsItemHolder holder = new ChatsItemHolder();
        holder.wrapper = (LinearLayout)result.findViewById(R.id.chat_wrapper);
        holder.toptext = (TextView) result.findViewById(R.id.toptext);
        holder.buddyIcon = (ImageView) result.findViewById(R.id.buddy_icon);
        holder.buddy_icon_wrap = (FrameLayout) result.findViewById(R.id.buddy_icon_wrap);
        holder.lastMessage = (TextView) result.findViewById(R.id.bottomtext);
        holder.closeChat = result.findViewById(R.id.close_chat);
        holder.prim = (ImageView) result.findViewById(R.id.primitive_icon);
        holder.timestamp = (TextView) result.findViewById(R.id.timestamp);
        holder.alert = result.findViewById(R.id.chats_alert);
        result.setTag(holder);
        return result;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        View result = convertView;
        final String key = (String) getChild(groupPosition, childPosition);
        Buddy buddy = IWI.buddyList.getBuddy(key);

        // fall back to a temporary buddy for unknown keys
        if (buddy == null) {
            IWILOG.w(TAG, "buddy is null! key: " + key + " making a temp one");
            buddy = new Buddy(key);
        }

        // A recycled view is reused only if its tag is a ChatsItemHolder; anything else gets a
        // freshly inflated row.
        if (result == null || !(result.getTag() instanceof ChatsItemHolder)) {
            result = newView(buddy.isGroup(), parent);
        }
        ChatsItemHolder holder = (ChatsItemHolder)result.getTag();

        // Listeners are set again on every bind because a recycled row may still hold a listener
        // for another chat's key.
        holder.closeChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IWI.im.closeActiveChat(key, true);
            }
        });

        final Message lastMessage = IWI.im.getLastMessage(buddy);
        holder.lastMessage.setText(lastMessage == null ? "" : lastMessage.getMessage());

        final Context context = inflater.getContext();
        CharSequence toptext;
        String displAlias = buddy.getDisplAlias();
        // A group's title is its name alone when there is no last message, otherwise "sender to
        // group" with three differently styled parts.
        if (buddy.isGroup()) {
            if (lastMessage == null) {
                SpannableString string = new SpannableString(displAlias);
                TextAppearanceSpan groupSpan = new TextAppearanceSpan(context,
                        R.style.chats_group_name);
                string.setSpan(groupSpan, 0, displAlias.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                toptext = string;
            } else {
                String by;
                if (lastMessage.getMessageType() == Message.MessageType.SENT) {
                    by = Message.ME;
                } else {
                    // we want the group alias first, but if it doesn't exist we will use author
                    String author = lastMessage.getAlias() != null ? lastMessage.getAlias() :
                        lastMessage.getAuthor();
                    by = Util.shortenName(author);
                }

                // With by = "Ann" and a group called "Team", text is "Ann to Team".
                String text = by + " to " + displAlias;

                SpannableString string = new SpannableString(text);

                // color the name who sent the message
                TextAppearanceSpan senderSpan = new TextAppearanceSpan(context,
                        R.style.chats_sender);
                string.setSpan(senderSpan, 0, by.length(),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                // color the "to" string
                TextAppearanceSpan toSpan = new TextAppearanceSpan(context, R.style.chats_to);
                // The end offset subtracts the two spaces from " to ". For "Ann to Team" this span
                // covers offsets 4 to 6, which is exactly "to". The next span starts at 3 + 4 = 7,
                // which is "Team".
                string.setSpan(toSpan, by.length() + 1, by.length() + 1 + " to ".length() - 2,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                // color the group name
                TextAppearanceSpan groupNameSpan = new TextAppearanceSpan(context,
                        R.style.chats_group_name);
                string.setSpan(groupNameSpan, by.length() + " to ".length(),
                        text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                toptext = string;
            }
            // The group default image stands in while loading, for an empty path and on failure;
            // the image is cached in memory and on disc.
            if (IWI.iwiPreferences.getBuddyIconsPref()) {
                final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                        .showStubImage(R.drawable.default_group_image)
                        .showImageForEmptyUri(R.drawable.default_group_image)
                        .showImageOnFail(R.drawable.default_group_image)
                        .cacheInMemory().cacheOnDisc().build();
                ImageLoader.getInstance().displayImage(buddy.getIconPath(), holder.buddyIcon, displayOptions);
                holder.buddyIcon.setVisibility(View.VISIBLE);
            } else {
                holder.buddyIcon.setVisibility(View.GONE);
            }
            // Group rows never show a prim icon.
            holder.prim.setVisibility(View.GONE);
        } else {
            SpannableString string = new SpannableString(displAlias);
            TextAppearanceSpan buddySpan = new TextAppearanceSpan(context,
                    R.style.chats_sender);
            string.setSpan(buddySpan, 0, displAlias.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            toptext = string;

            if (IWI.iwiPreferences.getBuddyIconsPref()) {
                final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                        .showStubImage(R.drawable.default_image)
                        .showImageForEmptyUri(R.drawable.default_image)
                        .showImageOnFail(R.drawable.default_image)
                        .cacheInMemory().cacheOnDisc().build();
                ImageLoader.getInstance().displayImage(buddy.getIconPath(), holder.buddyIcon, displayOptions);
                holder.buddyIcon.setVisibility(View.VISIBLE);
                // With icons on, the prim overlays the icon's bottom-right corner; without them it
                // is centred in the wrapper. The + 0.5f rounds the pixel size, e.g. 18 × 1.5 = 27
                // → 27.5 → 27 px.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        (int) (PRIM_SIZE * scale + 0.5f), (int) (PRIM_SIZE * scale + 0.5f),
                        Gravity.BOTTOM | Gravity.RIGHT);
                holder.prim.setLayoutParams(params);
            } else {
                holder.buddyIcon.setVisibility(View.GONE);
                holder.prim.setLayoutParams(new FrameLayout.LayoutParams(
                        (int) (PRIM_SIZE * scale + 0.5f), (int) (PRIM_SIZE * scale + 0.5f),
                        Gravity.CENTER));
            }
            holder.prim.setVisibility(View.VISIBLE);
            holder.prim.setImageDrawable(Util.getPrimDrawable(buddy.getPrim()));
        }
        holder.toptext.setText(toptext);

        // Tapping the icon area opens friend info for this chat's key, for group and buddy rows
        // alike.
        holder.buddy_icon_wrap.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Util.showFriendInfo(context, key);
            }
        });

        // The timestamp field doubles as a status: -2 shows the "failed" string, -1 shows
        // "sending", and any other value is formatted by the message.
        if (lastMessage == null) {
            holder.timestamp.setText("");
        } else if (lastMessage.getTimestamp() == -2L) {
            holder.timestamp.setText(IWI.getInstance().getResources()
                    .getString(R.string.failed));
        } else if (lastMessage.getTimestamp() == -1L) {
            holder.timestamp.setText(IWI.getInstance().getResources()
                    .getString(R.string.sending));
        } else { // real timestamp
            holder.timestamp.setText(lastMessage.getDisplayTimestamp());
        }
        // An unread chat shows the alert view and the unread background. Otherwise the alert is
        // INVISIBLE, so it still takes up its space.
        boolean hasUnreadMessages = IWI.im.hasUnreadMessages(key);
        holder.alert.setVisibility(hasUnreadMessages ? View.VISIBLE : View.INVISIBLE);
        holder.wrapper.setBackgroundResource(hasUnreadMessages ?
                R.drawable.unread_item_background_holo_dark :
                R.drawable.item_background_holo_dark);
        return result;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return IWI.im.getActiveChatsCount();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // The single group has no data of its own; the header text comes from R.string.chats in
        // getGroupView.
        return "";
    }

    @Override
    public int getGroupCount() {
        // With no active chats there is no group at all, so no header is drawn.
        return IWI.im.getActiveChatsCount() > 0 ? 1 : 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        View result = convertView;
        // The header reuses the group layout and holder of MyExpandableListAdapter; unlike child
        // rows, a recycled header's tag is assumed to be that holder.
        MyExpandableListAdapter.GroupViewHolder holder;
        if (result == null) {
            result = inflater.inflate(R.layout.group_view, parent,
                    false);
            result.setTag(holder = MyExpandableListAdapter.GroupViewHolder.makeHolder(result));
        } else {
            holder = (MyExpandableListAdapter.GroupViewHolder)result.getTag();
        }
        holder.groupName.setText(R.string.chats);
        // The clean-up control appears when at least one active chat is fully read. For example,
        // with 3 active chats and 1 unread the check is 1 < 3, so it is shown.
        boolean hasReadChats = IWI.im.getNumberUnreadConversations() < IWI.im
                .getActiveChatsCount();
        if (hasReadChats)
            holder.cleanUp.setVisibility(View.VISIBLE);
        else
            holder.cleanUp.setVisibility(View.GONE);
        holder.groupIndicator.setVisibility(View.GONE);
        // The listener is set on every bind. The step after it expands the group each time the
        // header is drawn, so the chats list stays open, and this requires parent to be an
        // ExpandableListView.
        holder.cleanUp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                IWI.im.cleanUp();
            }
        });

        ((ExpandableListView) parent).expandGroup(groupPosition);
        return result;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are key hashes that move with positions, so they are reported as unstable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Caches the views of one chat row so getChildView can refill a recycled row without looking
     * them up again.
     */
    static class ChatsItemHolder {
        LinearLayout wrapper;
        TextView toptext;
        ImageView buddyIcon;
        TextView lastMessage;
        View closeChat;
        ImageView prim;
        TextView timestamp;
        View alert;
        FrameLayout buddy_icon_wrap;
    }

}
