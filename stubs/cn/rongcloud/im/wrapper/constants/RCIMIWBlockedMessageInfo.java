// Stand-in for the IM engine's record of a message blocked by server-side moderation.
package cn.rongcloud.im.wrapper.constants;

public class RCIMIWBlockedMessageInfo {
    public RCIMIWConversationType conversationType;
    public String targetId;
    public String channelId;
    public String blockedMsgUId;
}
