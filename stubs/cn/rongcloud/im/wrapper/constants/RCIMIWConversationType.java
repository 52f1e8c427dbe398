// Stand-in for the IM engine's RCIMIWConversationType enum.
package cn.rongcloud.im.wrapper.constants;

public enum RCIMIWConversationType {
    INVALID, PRIVATE, GROUP, CHATROOM, SYSTEM, ULTRA_GROUP
}
