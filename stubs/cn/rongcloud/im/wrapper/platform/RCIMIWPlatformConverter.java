// Stand-in for the IM engine's converter between its model objects and the plain maps JS sees.
package cn.rongcloud.im.wrapper.platform;

import cn.rongcloud.im.wrapper.chatroom.RCIMIWChatRoomMemberAction;
import cn.rongcloud.im.wrapper.constants.RCIMIWBlockedMessageInfo;
import cn.rongcloud.im.wrapper.constants.RCIMIWMessageType;
import cn.rongcloud.im.wrapper.constants.RCIMIWTypingStatus;
import cn.rongcloud.im.wrapper.constants.RCIMIWUltraGroupTypingStatusInfo;
import cn.rongcloud.im.wrapper.conversation.RCIMIWConversation;
import cn.rongcloud.im.wrapper.conversation.RCIMIWSearchConversationResult;
import cn.rongcloud.im.wrapper.messages.RCIMIWMediaMessage;
import cn.rongcloud.im.wrapper.messages.RCIMIWMessage;
import cn.rongcloud.im.wrapper.options.RCIMIWEngineOptions;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.EnumSet;
import java.util.Map;

public class RCIMIWPlatformConverter {
    private static final EnumSet<RCIMIWMessageType> MEDIA_TYPES = EnumSet.of(RCIMIWMessageType.IMAGE,
            RCIMIWMessageType.FILE, RCIMIWMessageType.SIGHT, RCIMIWMessageType.VOICE, RCIMIWMessageType.GIF);

    private static final int ENUMS_AS_ORDINALS = JSON.DEFAULT_GENERATE_FEATURE & ~SerializerFeature.WriteEnumUsingName.mask;

    private static Map<String, Object> toMap(Object object) {
        return object == null ? null : JSON.parseObject(JSON.toJSONString(object, ENUMS_AS_ORDINALS));
    }

    private static <T extends RCIMIWMessage> T toMessage(Map<String, Object> map, Class<T> type) {
        if (map == null) {
            return null;
        }
        JSONObject object = new JSONObject(map);
        T message = JSON.parseObject(object.toJSONString(), type);
        message.referenceMessage = convertMessage(object.getJSONObject("referenceMessage"));
        return message;
    }

    public static Map<String, Object> convertMessage(RCIMIWMessage message) {
        return toMap(message);
    }

    public static RCIMIWMessage convertMessage(Map<String, Object> map) {
        if (map == null) {
            return null;
        }
        RCIMIWMessageType type = new JSONObject(map).getObject("messageType", RCIMIWMessageType.class);
        Class<? extends RCIMIWMessage> kind = MEDIA_TYPES.contains(type) ? RCIMIWMediaMessage.class : RCIMIWMessage.class;
        return toMessage(map, kind);
    }

    public static Map<String, Object> convertMediaMessage(RCIMIWMediaMessage message) {
        return toMap(message);
    }

    public static RCIMIWMediaMessage convertMediaMessage(Map<String, Object> map) {
        return toMessage(map, RCIMIWMediaMessage.class);
    }

    public static Map<String, Object> convertConversation(RCIMIWConversation conversation) {
        return toMap(conversation);
    }

    public static Map<String, Object> convertSearchConversationResult(RCIMIWSearchConversationResult result) {
        return toMap(result);
    }

    public static Map<String, Object> convertTypingStatus(RCIMIWTypingStatus status) {
        return toMap(status);
    }

    public static Map<String, Object> convertUltraGroupTypingStatusInfo(RCIMIWUltraGroupTypingStatusInfo info) {
        return toMap(info);
    }

    public static Map<String, Object> convertChatRoomMemberAction(RCIMIWChatRoomMemberAction action) {
        return toMap(action);
    }

    public static Map<String, Object> convertBlockedMessageInfo(RCIMIWBlockedMessageInfo info) {
        return toMap(info);
    }

    public static RCIMIWEngineOptions convertEngineOptions(Map<String, Object> map) {
        return new JSONObject(map).toJavaObject(RCIMIWEngineOptions.class);
    }
}
