/*
 * Callbacks for chat events. Most identify the chat by a key string; the typing callbacks also
 * carry the sender, and history arrives with the buddy and a message count.
 */
package com.valdalia.iwi.managers;

import com.valdalia.iwi.data.Buddy;
import com.valdalia.iwi.data.Message;

public abstract interface IMListener
  extends Listener
{
  public abstract void onActiveChatClosed(String key);
  
  public abstract void onCommPointMissing(String key, String commPoint);
  
  public abstract void onHistoryArrived(Buddy buddy, int count, String key);
  
  public abstract void onJoinedDiscussion(String key);
  
  public abstract void onMessageAdded(String key, Message message);
  
  /**
   * The only callback with a result: each implementer returns a boolean to the code that notifies
   * it.
   */
  public abstract boolean onMessageReceived(String key, String text);
  
  public abstract void onNewActiveChat(String key);
  
  public abstract void onNewOpenChat(String key);
  
  public abstract void onNotTyping(String key, String from);
  
  public abstract void onTyped(String key, String from);
  
  public abstract void onTyping(String key, String from);
  
  public abstract void onUnreadMessage(String key);
  
  public abstract void onUnreadMessageRemoved(String key);
}
