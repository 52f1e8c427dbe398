// Stand-in for the IM engine's typing status of one user.
package cn.rongcloud.im.wrapper.constants;

public class RCIMIWTypingStatus {
    public String userId;
    public String contentType;
    public long sentTime;
}
