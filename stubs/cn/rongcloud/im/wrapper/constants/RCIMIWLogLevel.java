// Stand-in for the IM engine's RCIMIWLogLevel enum.
package cn.rongcloud.im.wrapper.constants;

public enum RCIMIWLogLevel {
    NONE, ERROR, WARN, INFO, DEBUG, VERBOSE
}
