// Stand-in for the IM engine's RCIMIWChatRoomEntriesOperationType enum.
package cn.rongcloud.im.wrapper.constants;

public enum RCIMIWChatRoomEntriesOperationType {
    UPDATE, REMOVE
}
