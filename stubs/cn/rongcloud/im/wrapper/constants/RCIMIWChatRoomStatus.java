// Stand-in for the IM engine's chat room status enum; only server administration sets a status, which the stand-in has not.
package cn.rongcloud.im.wrapper.constants;

public enum RCIMIWChatRoomStatus {
}
