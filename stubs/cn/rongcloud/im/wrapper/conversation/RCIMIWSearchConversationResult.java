// Stand-in for the IM engine's conversation search hit.
package cn.rongcloud.im.wrapper.conversation;

public class RCIMIWSearchConversationResult {
    public RCIMIWConversation conversation;
    public int count;

    public RCIMIWSearchConversationResult(RCIMIWConversation conversation, int count) {
        this.conversation = conversation;
        this.count = count;
    }
}
