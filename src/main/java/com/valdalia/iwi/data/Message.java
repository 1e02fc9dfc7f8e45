/*
 * Abstract base for one chat message shown as a row in a list: it holds the message's key, author,
 * alias, text, type, timestamp and index, and fills in the header and footer that every row
 * shares. Rows are built through MessageHolder.newView, which inflates a common frame, swaps its
 * content stub for a subclass layout and tags the row with the holder. getView later reads that
 * tag back, so any convertView it gets must come from newView. The timestamp also carries state:
 * -1 means sending, -2 means failed, and any other value is a time. ME and SENDING are read from
 * string resources when the class loads, so the IWI instance must be available by then.
 */
package com.valdalia.iwi.data;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.util.Util;

public abstract class Message {
	
	/**
	 * View type ids returned by getViewType run from 0 to 4 so that VIEW_TYPES_COUNT, 5, bounds
	 * them; adding a type means raising the count as well.
	 */
	public static final int VIEW_TYPE_IM = 0;
	public static final int VIEW_TYPE_VOICEIM = 1;
	public static final int VIEW_TYPE_PHOTO = 2;
	public static final int VIEW_TYPE_PROGRESS = 3;
	public static final int VIEW_TYPE_PHOTO_COMMENT = 4;
	
	
	public static final int VIEW_TYPES_COUNT = 5;
	
	/**
	 * Resolved once, at class load, through IWI.getInstance().
	 */
	public static final String ME =  IWI.getInstance().getResources().getString(R.string.me);
	private static final String SENDING = IWI.getInstance().getResources().getString(R.string.sending);
	
	
    /**
     * Used as the account lookup key for sent messages and, with author appended, as the
     * buddy-list lookup key for other messages.
     */
    protected final String key;
    protected final String author;
    
    protected final String buddyAlias;
    
    protected final String msg;
    protected final MessageType messageType;
    protected final long index;
    /**
     * Not final because setTimestamp moves a message from the -1 (sending) or -2 (failed) sentinel
     * to a real time.
     */
    protected long timestamp;
 
    public Message (String key, String author, String buddyAlias,
            String msg, MessageType messageType, long t, long i) {
        this.key = key;
        this.author = author;
        
        this.buddyAlias = buddyAlias;
        
        this.msg = msg;
        this.messageType = messageType;
        this.timestamp = t;
        this.index = i;
    }
    
    
  
    
    
    /**
     * Messages match on type, key, text and timestamp; author and index are ignored. The alias is
     * compared only when both sides have one, so a null alias on either side never causes a
     * mismatch. key and msg must be non-null on this object. Example: the same text held once with
     * timestamp -1 and once with a real time is not equal.
     */
    public boolean equals(Object o) {
        if (this == o)
            return true;
        else if(!(o instanceof Message))
            return false;

        Message m = (Message)o;
        if (!this.messageType.equals(m.messageType))
            return false;
        if (!this.key.equals(m.key))
            return false;
        if (buddyAlias != null && m.buddyAlias != null && !buddyAlias.equals(m.buddyAlias))
            return false;
        if (!msg.equals(m.msg))
            return false;
        if (this.timestamp != m.timestamp)
            return false;

        return true;
    }
    
    public String getAlias() {
        return this.buddyAlias;
    }
    
    public String getAuthor() {
    	return this.author;
    }

    /**
     * Formats relative to the current clock, so the result changes as time passes; the -1 and -2
     * sentinels are passed through unchanged, unlike in getView.
     */
    public String getDisplayTimestamp() {
        return (String) Util.toTimeString(this.timestamp, System.currentTimeMillis()); 
    }
    
    /**
     * Sent messages use the account's icon. Received and system messages look up the buddy-list
     * icon and prefix a found name with a fixed avatar base address, returning null when there is
     * none. Notifications have no icon, and any other type throws.
     */
    public String getIconPath() {
        switch (messageType) {
            case SENT: {
                return IWI.accounts.getAccountIconPath(key);
            }

            case RECEIVED:
            case SYSTEM: {
            	// A null author adds nothing to the lookup key, so key "k" with no author looks up
            	// "k".
            	String ico = IWI.buddyList.getIcon(key + (author != null ? author : ""));
            	return ico != null ? "https://www.chatapp.example/avatars/" + ico : null;
            }

            case NOTIFICATION: {
                return null;
            }

            default: {
                throw new IllegalArgumentException(
                        "unmatched case in getIconPath messageType: " + messageType);
            }
        }
    }
    
    public long getIndex() {
        return index;
    }
    
    public String getKey() {
        return key;
    }
    
    public String getMessage() {
        return msg;
    }
    
    public MessageType getMessageType() {
        return messageType;
    }
    
    public long getTimestamp() {
        return timestamp;
    }
    
    public abstract int getViewType();
    
    /**
     * convertView must be non-null and carry a MessageHolder tag set by newView, or the cast and
     * field reads fail. The method sets the header name by message type and the footer's text and
     * style by send state, then returns the same view.
     */
    public View getView (int position, View convertView, LayoutInflater inflater) {
        MessageHolder holder = (MessageHolder)convertView.getTag();
        
        TextView statusHeader = holder.buddyName;
        switch (messageType) {
	        case SENT: {
	            statusHeader.setText(ME);
	            break;
	        }
	        case RECEIVED: {
	            statusHeader.setText(buddyAlias);
	            break;
	        }
	        case NOTIFICATION: {
	            statusHeader.setText("");
	            break;
	        }
	        case SYSTEM: {
	            statusHeader.setText(buddyAlias);
	            break;
	        }
	        default: {
	            throw new IllegalArgumentException(
	                    "unmatched case in getStatusHeader messageType: " + messageType);
	        }
        }
        // The sentinel states take priority over time formatting: -1 shows SENDING, -2 shows the
        // failed string, and anything else shows the relative time.
        String status;
        if (isSending()) status = SENDING;
        else if (isFailed()) status = Util.getRString(R.string.failed);
        else status = (String) Util.toTimeString(timestamp, System.currentTimeMillis());

        
        TextView statusFooter = holder.timestamp;
        // The style is chosen in the same order as the text (failed first, then sending), so text
        // and style always agree.
        statusFooter.setTextAppearance(inflater.getContext(),isFailed() ? R.style.failed:( isSending() ? R.style.sending: R.style.timestamp));
        statusFooter.setText(status);

        return convertView;
    }
    
    public boolean isFailed() {
    	return this.timestamp == -2;
    }
    
    public boolean isSending() {
    	return this.timestamp == -1;
    }
    
    /**
     * System messages share the buddy colour, and only notifications get the system colour; any
     * other type throws.
     */
    protected void setBackgroundColor(View view) {
        switch(messageType) {
	        case RECEIVED: {
	            view.setBackgroundResource(R.color.buddy_message_bcolor);
	            return;
	        }
        
	        case SENT: {
	        	view.setBackgroundResource(R.color.me_message_bcolor);
	            return;
	        }
        
	        case NOTIFICATION: {
	            view.setBackgroundResource(R.color.system_message_bcolor);
	            return;
	        }
        
	        case SYSTEM: {
	        	view.setBackgroundResource(R.color.buddy_message_bcolor);
	            return;
	        }
	        default: {
	            throw new IllegalArgumentException(
	                    "unmatched case in getStatusHeader messageType: " + messageType);
	        }
        }
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    
    /**
     * Received messages join alias and text with a space, system messages with ": ". For example,
     * alias "Ann" and text "hi" give "Ann hi" for a received message and "Ann: hi" for a system
     * message.
     */
    @Override
    public String toString() {
        switch (messageType) {
            case SENT: {
                return msg;
            }
        
            case NOTIFICATION: {
                return msg;
            }
        
            case RECEIVED: {
                return buddyAlias + " " + msg;
            }
            
            case SYSTEM: {
                return buddyAlias + ": " + msg;
            }
        
            default: {
                throw new IllegalArgumentException(
                    "unmatched case in getStatusHeader messageType: " + messageType);
            }
        }
    }
      
    
    public enum MessageType {NOTIFICATION, RECEIVED, SENT, SYSTEM}
    
    /**
     * Caches one row's child views so a recycled row needs no further lookups; newView fills the
     * public fields.
     */
    public abstract static class MessageHolder {
        
    	public TextView buddyName;
    	public TextView timestamp;
    	
    	public View divider;
    	public View divider2;
    	
    	public View blueBar;
    	public ImageView icon;	
    	
    	public ImageView primitiveIcon;
    	public View picAndPrim;
    	
    	public View placeholder;
    	
        
        
        /**
         * Inflates the shared frame without a parent, replaces the content stub with layoutId, and
         * looks up the frame's views. Any id that is absent from the resulting tree leaves its
         * field null.
         */
        protected View newView(LayoutInflater inflater, int layoutId) {
            View v = inflater.inflate(R.layout.message_view, null);
            ViewStub stub = (ViewStub) v.findViewById(R.id.message_content);
            
            stub.setLayoutResource(layoutId);
            stub.inflate();
                      
            this.buddyName = (TextView) v.findViewById(R.id.message_buddy_name);
            this.timestamp = (TextView) v.findViewById(R.id.message_timestamp);
            
            this.divider = v.findViewById(R.id.divider);
            this.divider2 = v.findViewById(R.id.divider2);
            
            this.blueBar = v.findViewById(R.id.blue_bar);
            this.icon = (ImageView) v.findViewById(R.id.icon);
            
            
            this.primitiveIcon = (ImageView) v.findViewById(R.id.primitive_icon);
            
            this.picAndPrim = v.findViewById(R.id.pic_and_prim);
            
            this.placeholder = v.findViewById(R.id.placeholder);
            
            // The tag links the row to this holder; getView casts it back.
            v.setTag(this);
            return v;
        }
    }
}
