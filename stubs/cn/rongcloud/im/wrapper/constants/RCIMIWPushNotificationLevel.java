// Stand-in for the IM engine's RCIMIWPushNotificationLevel enum.
package cn.rongcloud.im.wrapper.constants;

public enum RCIMIWPushNotificationLevel {
    NONE, ALL_MESSAGE, MENTION, BLOCKED
}
