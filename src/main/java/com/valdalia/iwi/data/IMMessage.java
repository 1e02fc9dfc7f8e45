/*
 * Renders one text chat line as a list row. getView reuses a row only if it already carries an
 * IMMessageHolder tag; otherwise it inflates a new row. It then styles the text by message type,
 * adds emoticons if that preference is on, and sets the font size for every type but
 * notifications. After setting the background it hands the row to Message.getView.
 * createSystemMessage builds a system line sent from "iwi", stamped with the current time and
 * given pk_id -1.
 */
package com.valdalia.iwi.data;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.util.Emoticons;

public class IMMessage extends Message {
    public IMMessage(String key, String from, String from_display, String msg, MessageType mtype, long timestamp,
            long pk_id)
    {
        super(key, from, from_display, msg, mtype, timestamp, pk_id);
    }

    public static Message createSystemMessage(String uid, String msg)
    {
        return new IMMessage(uid, "iwi", "", msg, MessageType.SYSTEM, System.currentTimeMillis(), -1);
    }

    @Override
    public View getView(int position, View cv, android.view.LayoutInflater li)
    {
        // The holder is read from the tag below, so a row with no tag must be inflated again.
        if (cv == null || cv.getTag() == null)
        {
            cv = newView(li);
        }

        IMMessageHolder imHolder = (IMMessageHolder)cv.getTag();
        TextView tv = imHolder.msgView;
        // Each known type picks its text style, and failed sent messages get the failed style; any
        // other type throws.
        switch (messageType)
        {
            case NOTIFICATION:
                tv.setTextAppearance(li.getContext(), R.style.notification_message);
                break;
            case SENT:
                tv.setTextAppearance(li.getContext(), isFailed() ? R.style.failed : R.style.me_message);
                break;
            case RECEIVED:
                tv.setTextAppearance(li.getContext(), R.style.opponent_message);
                break;
            case SYSTEM:
                tv.setTextAppearance(li.getContext(), R.style.system_message);
                break;
            default:
                throw new IllegalArgumentException("unmatched case in getStatusHeader messageType: " + messageType);

        }

        if (IWI.iwiPreferences.getEmoticonsPref())
        {
            tv.setText(Emoticons.getSmiledText(IWI.getInstance(), msg));
        }
        else
        {
            tv.setText(msg);
        }

        // Notifications keep the size from their style; the other types follow the font size set
        // in preferences.
        if (messageType != MessageType.NOTIFICATION)
        {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, IWI.iwiPreferences.getChatFontSize());
        }

        setBackgroundColor(cv);

        // The base class finishes the row that was prepared here.
        return super.getView(position, cv, li);
    }

    @Override
    public int getViewType()
    {
        return VIEW_TYPE_IM;
    }

    protected View newView(LayoutInflater li)
    {
        return new IMMessageHolder().newView(li, R.layout.im_message_view);
    }

    public static class IMMessageHolder extends MessageHolder {
        public TextView msgView;

        @Override
        protected View newView(LayoutInflater li, int resId)
        {
            View v = super.newView(li, resId);
            msgView = (TextView)v.findViewById(R.id.im_message);
            // Tagging the view with its holder is what lets getView reuse the row later.
            v.setTag(this);
            return v;
        }
    }
}
