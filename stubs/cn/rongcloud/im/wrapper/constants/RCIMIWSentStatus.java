// Stand-in for the IM engine's RCIMIWSentStatus enum.
package cn.rongcloud.im.wrapper.constants;

public enum RCIMIWSentStatus {
    SENDING, FAILED, SENT, READ, CANCELED
}
