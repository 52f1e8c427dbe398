// Stand-in for the IM engine's RCIMIWMessageType enum.
package cn.rongcloud.im.wrapper.constants;

public enum RCIMIWMessageType {
    TEXT, IMAGE, FILE, SIGHT, VOICE, REFERENCE, GIF, USER_CUSTOM, LOCATION, RECALL
}
