// Stand-in for the IM engine's message: one class holds the fields of every kind that is not media.
package cn.rongcloud.im.wrapper.messages;

import cn.rongcloud.im.wrapper.constants.RCIMIWConversationType;
import cn.rongcloud.im.wrapper.constants.RCIMIWCustomMessagePolicy;
import cn.rongcloud.im.wrapper.constants.RCIMIWMessageType;
import cn.rongcloud.im.wrapper.constants.RCIMIWReceivedStatus;
import cn.rongcloud.im.wrapper.constants.RCIMIWSentStatus;

import java.util.List;
import java.util.Map;

public class RCIMIWMessage {
    public RCIMIWConversationType conversationType;
    public RCIMIWMessageType messageType;
    public String targetId;
    public String channelId;
    public int messageId;
    public String messageUId;
    public String senderUserId;
    public RCIMIWSentStatus sentStatus;
    public RCIMIWReceivedStatus receivedStatus;
    public long sentTime;
    public Map<String, String> expansion;
    public List<String> mentionedUserIds;
    public String text;
    public double longitude;
    public double latitude;
    public String poiName;
    public String thumbnailPath;
    public RCIMIWMessage referenceMessage;
    public RCIMIWCustomMessagePolicy policy;
    public String identifier;
    public Map<String, String> fields;
}
