// Stand-in for the IM engine's typing status in an ultra group channel.
package cn.rongcloud.im.wrapper.constants;

public class RCIMIWUltraGroupTypingStatusInfo {
    public String targetId;
    public String channelId;
    public String userId;
    public int userNumbers;
    public RCIMIWUltraGroupTypingStatus status;
    public long timestamp;
}
