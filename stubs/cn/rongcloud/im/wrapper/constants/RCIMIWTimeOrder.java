// Stand-in for the IM engine's RCIMIWTimeOrder enum.
package cn.rongcloud.im.wrapper.constants;

public enum RCIMIWTimeOrder {
    BEFORE, AFTER
}
