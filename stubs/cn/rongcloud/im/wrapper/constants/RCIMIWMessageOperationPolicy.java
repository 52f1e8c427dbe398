// Stand-in for the IM engine's RCIMIWMessageOperationPolicy enum.
package cn.rongcloud.im.wrapper.constants;

public enum RCIMIWMessageOperationPolicy {
    LOCAL, REMOTE, LOCAL_REMOTE
}
