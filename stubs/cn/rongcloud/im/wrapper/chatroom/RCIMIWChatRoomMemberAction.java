// Stand-in for the IM engine's chat room member change.
package cn.rongcloud.im.wrapper.chatroom;

public class RCIMIWChatRoomMemberAction {
    public enum ActionType {
        JOIN, LEAVE
    }

    public String userId;
    public ActionType actionType;

    public RCIMIWChatRoomMemberAction(String userId, ActionType actionType) {
        this.userId = userId;
        this.actionType = actionType;
    }
}
