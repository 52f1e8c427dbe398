// Stand-in for the IM engine's RCIMIWCustomMessagePolicy enum.
package cn.rongcloud.im.wrapper.constants;

public enum RCIMIWCustomMessagePolicy {
    COMMAND, NORMAL, STATUS, STORAGE
}
