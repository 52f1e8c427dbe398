// Stand-in for the IM engine's RCIMIWConnectionStatus enum.
package cn.rongcloud.im.wrapper.constants;

public enum RCIMIWConnectionStatus {
    CONNECTING, CONNECTED, SIGN_OUT
}
