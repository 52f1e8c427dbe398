// Stand-in for the IM engine's RCIMIWUltraGroupTypingStatus enum.
package cn.rongcloud.im.wrapper.constants;

public enum RCIMIWUltraGroupTypingStatus {
    TEXT
}
