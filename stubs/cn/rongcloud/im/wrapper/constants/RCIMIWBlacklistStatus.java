// Stand-in for the IM engine's RCIMIWBlacklistStatus enum.
package cn.rongcloud.im.wrapper.constants;

public enum RCIMIWBlacklistStatus {
    NOT_IN_BLACKLIST, IN_BLACKLIST
}
