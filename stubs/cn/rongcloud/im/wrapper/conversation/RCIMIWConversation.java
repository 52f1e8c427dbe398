// Stand-in for the IM engine's conversation, made from the local store.
package cn.rongcloud.im.wrapper.conversation;

import cn.rongcloud.im.wrapper.constants.RCIMIWConversationType;
import cn.rongcloud.im.wrapper.constants.RCIMIWPushNotificationLevel;
import cn.rongcloud.im.wrapper.messages.RCIMIWMessage;

public class RCIMIWConversation {
    public RCIMIWConversationType conversationType;
    public String targetId;
    public String channelId;
    public int unreadCount;
    public int mentionedCount;
    public boolean top;
    public String draft;
    public RCIMIWMessage lastMessage;
    public RCIMIWPushNotificationLevel notificationLevel;
    public long operationTime;
}
