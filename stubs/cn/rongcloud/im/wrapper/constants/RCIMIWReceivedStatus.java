// Stand-in for the IM engine's RCIMIWReceivedStatus enum.
package cn.rongcloud.im.wrapper.constants;

public enum RCIMIWReceivedStatus {
    UNREAD, READ, LISTENED, DOWNLOADED
}
