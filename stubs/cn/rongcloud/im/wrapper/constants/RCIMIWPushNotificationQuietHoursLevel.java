// Stand-in for the IM engine's RCIMIWPushNotificationQuietHoursLevel enum.
package cn.rongcloud.im.wrapper.constants;

public enum RCIMIWPushNotificationQuietHoursLevel {
    NONE, MENTION_MESSAGE, BLOCKED
}
