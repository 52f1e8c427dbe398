/*
 * Bridges a uni-app JavaScript layer to the RCIMIWEngine messaging engine. JavaScript calls the
 * single exposed method invokeMethod with a name and a params object. A switch routes the call to
 * a private handler, which reads typed values out of the fastjson params, turns integer codes into
 * enum constants by ordinal, calls the engine held in the engine field, and invokes the
 * UniJSCallback with the engine's int result or with a converted message. Results the engine
 * produces later come back through the inner listener, which packs them into JSONObjects and fires
 * them as module events named "IRCIMIWListener:" plus the callback name. create must run before
 * the other handlers, because it builds the engine and attaches that listener.
 */
package cn.rongcloud.im.wrapper.uni;

import cn.rongcloud.im.wrapper.RCIMIWEngine;
import cn.rongcloud.im.wrapper.chatroom.RCIMIWChatRoomMemberAction;
import cn.rongcloud.im.wrapper.constants.RCIMIWBlacklistStatus;
import cn.rongcloud.im.wrapper.constants.RCIMIWBlockedMessageInfo;
import cn.rongcloud.im.wrapper.constants.RCIMIWChatRoomEntriesOperationType;
import cn.rongcloud.im.wrapper.constants.RCIMIWChatRoomStatus;
import cn.rongcloud.im.wrapper.constants.RCIMIWConnectionStatus;
import cn.rongcloud.im.wrapper.constants.RCIMIWConversationType;
import cn.rongcloud.im.wrapper.constants.RCIMIWCustomMessagePolicy;
import cn.rongcloud.im.wrapper.constants.RCIMIWErrorCode;
import cn.rongcloud.im.wrapper.constants.RCIMIWLogLevel;
import cn.rongcloud.im.wrapper.constants.RCIMIWMessageOperationPolicy;
import cn.rongcloud.im.wrapper.constants.RCIMIWMessageType;
import cn.rongcloud.im.wrapper.constants.RCIMIWPushNotificationLevel;
import cn.rongcloud.im.wrapper.constants.RCIMIWPushNotificationQuietHoursLevel;
import cn.rongcloud.im.wrapper.constants.RCIMIWReceivedStatus;
import cn.rongcloud.im.wrapper.constants.RCIMIWSentStatus;
import cn.rongcloud.im.wrapper.constants.RCIMIWTimeOrder;
import cn.rongcloud.im.wrapper.constants.RCIMIWTypingStatus;
import cn.rongcloud.im.wrapper.constants.RCIMIWUltraGroupTypingStatus;
import cn.rongcloud.im.wrapper.constants.RCIMIWUltraGroupTypingStatusInfo;
import cn.rongcloud.im.wrapper.conversation.RCIMIWConversation;
import cn.rongcloud.im.wrapper.conversation.RCIMIWSearchConversationResult;
import cn.rongcloud.im.wrapper.listener.IGetMessageCallback;
import cn.rongcloud.im.wrapper.listener.RCIMIWListener;
import cn.rongcloud.im.wrapper.messages.RCIMIWMediaMessage;
import cn.rongcloud.im.wrapper.messages.RCIMIWMessage;
import cn.rongcloud.im.wrapper.options.RCIMIWEngineOptions;
import cn.rongcloud.im.wrapper.platform.RCIMIWPlatformConverter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends UniModule, which supplies mUniSDKInstance. That instance is used twice: create takes the
 * Android context from it, and sendEvent fires events through it.
 */
public class RCUniIMModule extends UniModule {

    /**
     * Null until create runs. The handlers other than create use this field directly without
     * checking it, so create has to be the first call from JavaScript. A second create replaces
     * the field with a new engine, and destroy leaves it set.
     */
    private RCIMIWEngine engine = null;

    private String getStringFromMap(Map<String, Object> map, String key) {
        return map.containsKey(key) ? (String) map.get(key) : null;
    }

    private HashMap<String, Object> toHashMap(JSONObject jsonObject) {
        HashMap<String, Object> map = JSON.parseObject(
                jsonObject.toJSONString(), HashMap.class);
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof JSONObject) {
                map.put(entry.getKey(), toHashMap((JSONObject) value));
            }
        }
        return map;
    }

    /**
     * Delivers a listener result to JavaScript. fireModuleEvent passes params under the given
     * event name on behalf of this module instance. The events built in the listener below all use
     * the prefix "IRCIMIWListener:", so that prefixed name is what a JS listener has to subscribe
     * to.
     */
    private void sendEvent(String event, JSONObject params) {
        mUniSDKInstance.fireModuleEvent(event, this, params);
    }

    @UniJSMethod
    public void invokeMethod(JSONObject params, UniJSCallback callback) {
        String name = params.getString("name");
        JSONObject paramsObject = params.getJSONObject("params");
        // The name must be present, because a Java switch on a String dereferences it. Matching is
        // exact and case-sensitive, so "Connect" does not reach connect.
        switch (name) {
            case "create":
                // create is the one handler that gets its values unpacked here (the appKey string
                // and the options object) instead of the whole params object.
                create(paramsObject.getString("appKey"), paramsObject.getJSONObject("options"), callback);
                break;
            case "destroy":
                // destroy reads nothing from params, so the inner object may be absent for this
                // name.
                destroy(callback);
                break;
            case "getMessageById":
                getMessageById(paramsObject, callback);
                break;
            case "getMessageByUId":
                getMessageByUId(paramsObject, callback);
                break;
            case "connect":
                connect(paramsObject, callback);
                break;
            case "disconnect":
                disconnect(paramsObject, callback);
                break;
            case "createTextMessage":
                createTextMessage(paramsObject, callback);
                break;
            case "createImageMessage":
                createImageMessage(paramsObject, callback);
                break;
            case "createFileMessage":
                createFileMessage(paramsObject, callback);
                break;
            case "createSightMessage":
                createSightMessage(paramsObject, callback);
                break;
            case "createVoiceMessage":
                createVoiceMessage(paramsObject, callback);
                break;
            case "createReferenceMessage":
                createReferenceMessage(paramsObject, callback);
                break;
            case "createGIFMessage":
                createGIFMessage(paramsObject, callback);
                break;
            case "createCustomMessage":
                createCustomMessage(paramsObject, callback);
                break;
            case "createLocationMessage":
                createLocationMessage(paramsObject, callback);
                break;
            case "sendMessage":
                sendMessage(paramsObject, callback);
                break;
            case "sendMediaMessage":
                sendMediaMessage(paramsObject, callback);
                break;
            case "cancelSendingMediaMessage":
                cancelSendingMediaMessage(paramsObject, callback);
                break;
            case "downloadMediaMessage":
                downloadMediaMessage(paramsObject, callback);
                break;
            case "cancelDownloadingMediaMessage":
                cancelDownloadingMediaMessage(paramsObject, callback);
                break;
            case "loadConversation":
                loadConversation(paramsObject, callback);
                break;
            case "loadConversations":
                loadConversations(paramsObject, callback);
                break;
            case "removeConversation":
                removeConversation(paramsObject, callback);
                break;
            case "removeConversations":
                removeConversations(paramsObject, callback);
                break;
            case "loadUnreadCount":
                loadUnreadCount(paramsObject, callback);
                break;
            case "loadTotalUnreadCount":
                loadTotalUnreadCount(paramsObject, callback);
                break;
            case "loadUnreadMentionedCount":
                loadUnreadMentionedCount(paramsObject, callback);
                break;
            case "loadUltraGroupAllUnreadCount":
                loadUltraGroupAllUnreadCount(paramsObject, callback);
                break;
            case "loadUltraGroupAllUnreadMentionedCount":
                loadUltraGroupAllUnreadMentionedCount(paramsObject, callback);
                break;
            case "loadUltraGroupUnreadCount":
                loadUltraGroupUnreadCount(paramsObject, callback);
                break;
            case "loadUltraGroupUnreadMentionedCount":
                loadUltraGroupUnreadMentionedCount(paramsObject, callback);
                break;
            case "loadUnreadCountByConversationTypes":
                loadUnreadCountByConversationTypes(paramsObject, callback);
                break;
            case "clearUnreadCount":
                clearUnreadCount(paramsObject, callback);
                break;
            case "saveDraftMessage":
                saveDraftMessage(paramsObject, callback);
                break;
            case "loadDraftMessage":
                loadDraftMessage(paramsObject, callback);
                break;
            case "clearDraftMessage":
                clearDraftMessage(paramsObject, callback);
                break;
            case "loadBlockedConversations":
                loadBlockedConversations(paramsObject, callback);
                break;
            case "changeConversationTopStatus":
                changeConversationTopStatus(paramsObject, callback);
                break;
            case "loadConversationTopStatus":
                loadConversationTopStatus(paramsObject, callback);
                break;
            case "syncConversationReadStatus":
                syncConversationReadStatus(paramsObject, callback);
                break;
            case "sendTypingStatus":
                sendTypingStatus(paramsObject, callback);
                break;
            case "loadMessages":
                loadMessages(paramsObject, callback);
                break;
            case "loadFirstUnreadMessage":
                loadFirstUnreadMessage(paramsObject, callback);
                break;
            case "loadUnreadMentionedMessages":
                loadUnreadMentionedMessages(paramsObject, callback);
                break;
            case "insertMessage":
                insertMessage(paramsObject, callback);
                break;
            case "insertMessages":
                insertMessages(paramsObject, callback);
                break;
            case "clearMessages":
                clearMessages(paramsObject, callback);
                break;
            case "deleteLocalMessages":
                deleteLocalMessages(paramsObject, callback);
                break;
            case "deleteMessages":
                deleteMessages(paramsObject, callback);
                break;
            case "recallMessage":
                recallMessage(paramsObject, callback);
                break;
            case "sendPrivateReadReceiptMessage":
                sendPrivateReadReceiptMessage(paramsObject, callback);
                break;
            case "sendGroupReadReceiptRequest":
                sendGroupReadReceiptRequest(paramsObject, callback);
                break;
            case "sendGroupReadReceiptResponse":
                sendGroupReadReceiptResponse(paramsObject, callback);
                break;
            case "updateMessageExpansion":
                updateMessageExpansion(paramsObject, callback);
                break;
            case "removeMessageExpansionForKeys":
                removeMessageExpansionForKeys(paramsObject, callback);
                break;
            case "changeMessageSentStatus":
                changeMessageSentStatus(paramsObject, callback);
                break;
            case "changeMessageReceiveStatus":
                changeMessageReceiveStatus(paramsObject, callback);
                break;
            case "joinChatRoom":
                joinChatRoom(paramsObject, callback);
                break;
            case "leaveChatRoom":
                leaveChatRoom(paramsObject, callback);
                break;
            case "loadChatRoomMessages":
                loadChatRoomMessages(paramsObject, callback);
                break;
            case "addChatRoomEntry":
                addChatRoomEntry(paramsObject, callback);
                break;
            case "addChatRoomEntries":
                addChatRoomEntries(paramsObject, callback);
                break;
            case "loadChatRoomEntry":
                loadChatRoomEntry(paramsObject, callback);
                break;
            case "loadAllChatRoomEntries":
                loadAllChatRoomEntries(paramsObject, callback);
                break;
            case "removeChatRoomEntry":
                removeChatRoomEntry(paramsObject, callback);
                break;
            case "removeChatRoomEntries":
                removeChatRoomEntries(paramsObject, callback);
                break;
            case "addToBlacklist":
                addToBlacklist(paramsObject, callback);
                break;
            case "removeFromBlacklist":
                removeFromBlacklist(paramsObject, callback);
                break;
            case "loadBlacklistStatus":
                loadBlacklistStatus(paramsObject, callback);
                break;
            case "loadBlacklist":
                loadBlacklist(paramsObject, callback);
                break;
            case "searchMessages":
                searchMessages(paramsObject, callback);
                break;
            case "searchMessagesByTimeRange":
                searchMessagesByTimeRange(paramsObject, callback);
                break;
            case "searchMessagesByUserId":
                searchMessagesByUserId(paramsObject, callback);
                break;
            case "searchConversations":
                searchConversations(paramsObject, callback);
                break;
            case "changeNotificationQuietHours":
                changeNotificationQuietHours(paramsObject, callback);
                break;
            case "removeNotificationQuietHours":
                removeNotificationQuietHours(paramsObject, callback);
                break;
            case "loadNotificationQuietHours":
                loadNotificationQuietHours(paramsObject, callback);
                break;
            case "changeConversationNotificationLevel":
                changeConversationNotificationLevel(paramsObject, callback);
                break;
            case "loadConversationNotificationLevel":
                loadConversationNotificationLevel(paramsObject, callback);
                break;
            case "changeConversationTypeNotificationLevel":
                changeConversationTypeNotificationLevel(paramsObject, callback);
                break;
            case "loadConversationTypeNotificationLevel":
                loadConversationTypeNotificationLevel(paramsObject, callback);
                break;
            case "changeUltraGroupDefaultNotificationLevel":
                changeUltraGroupDefaultNotificationLevel(paramsObject, callback);
                break;
            case "loadUltraGroupDefaultNotificationLevel":
                loadUltraGroupDefaultNotificationLevel(paramsObject, callback);
                break;
            case "changeUltraGroupChannelDefaultNotificationLevel":
                changeUltraGroupChannelDefaultNotificationLevel(paramsObject, callback);
                break;
            case "loadUltraGroupChannelDefaultNotificationLevel":
                loadUltraGroupChannelDefaultNotificationLevel(paramsObject, callback);
                break;
            case "changePushContentShowStatus":
                changePushContentShowStatus(paramsObject, callback);
                break;
            case "changePushLanguage":
                changePushLanguage(paramsObject, callback);
                break;
            case "changePushReceiveStatus":
                changePushReceiveStatus(paramsObject, callback);
                break;
            case "sendGroupMessageToDesignatedUsers":
                sendGroupMessageToDesignatedUsers(paramsObject, callback);
                break;
            case "loadMessageCount":
                loadMessageCount(paramsObject, callback);
                break;
            case "loadTopConversations":
                loadTopConversations(paramsObject, callback);
                break;
            case "syncUltraGroupReadStatus":
                syncUltraGroupReadStatus(paramsObject, callback);
                break;
            case "loadConversationsForAllChannel":
                loadConversationsForAllChannel(paramsObject, callback);
                break;
            case "modifyUltraGroupMessage":
                modifyUltraGroupMessage(paramsObject, callback);
                break;
            case "recallUltraGroupMessage":
                recallUltraGroupMessage(paramsObject, callback);
                break;
            case "clearUltraGroupMessages":
                clearUltraGroupMessages(paramsObject, callback);
                break;
            case "sendUltraGroupTypingStatus":
                sendUltraGroupTypingStatus(paramsObject, callback);
                break;
            case "clearUltraGroupMessagesForAllChannel":
                clearUltraGroupMessagesForAllChannel(paramsObject, callback);
                break;
            case "loadBatchRemoteUltraGroupMessages":
                loadBatchRemoteUltraGroupMessages(paramsObject, callback);
                break;
            case "updateUltraGroupMessageExpansion":
                updateUltraGroupMessageExpansion(paramsObject, callback);
                break;
            case "removeUltraGroupMessageExpansion":
                removeUltraGroupMessageExpansion(paramsObject, callback);
                break;
            case "changeLogLevel":
                changeLogLevel(paramsObject, callback);
                break;
            // An unrecognised name does nothing: no handler runs and the callback is not invoked,
            // so the JavaScript caller receives no reply.
            default:
                break;
        }
    }


    /**
     * Builds the engine for appKey, attaches the listener and then replies. engineOptions is
     * written to JSON text and parsed into a HashMap because convertEngineOptions takes a plain
     * map. engineOptions must be present, since toJSONString is called on it directly. A repeat
     * call replaces the engine and registers a new listener on the new instance.
     */
    private void create(String appKey, JSONObject engineOptions, UniJSCallback callback) {
        RCIMIWEngineOptions options = RCIMIWPlatformConverter.convertEngineOptions(JSON.parseObject(
                engineOptions.toJSONString(), HashMap.class));
        // The Android context comes from the uni SDK instance that UniModule provides to this
        // module.
        engine = RCIMIWEngine.create(mUniSDKInstance.getContext(), appKey, options);
        // The listener is attached immediately after creation. The IRCIMIWListener events below
        // are fired from its overrides, so an engine without it would produce no events on the
        // JavaScript side.
        engine.setListener(new RCIMIWListenerImpl());
        // No engine status is consulted here.
        callback.invoke(RCIMIWErrorCode.SUCCESS.getCode());
    }

    /**
     * Tears the engine down and replies SUCCESS. The field still refers to the destroyed engine
     * afterwards, so later calls reach that same instance.
     */
    private void destroy(UniJSCallback callback) {
        engine.destroy();
        callback.invoke(RCIMIWErrorCode.SUCCESS.getCode());
    }

    /**
     * The reply is an object, not a bare int: { code, message }. On success code is
     * RCIMIWErrorCode.SUCCESS.getCode() and message is the converted message. On error message is null. A
     * missing "messageId" reads as 0 through getIntValue.
     */
    private void getMessageById(JSONObject params, UniJSCallback callback) {
        int messageId = params.getIntValue("messageId");
        // The reply is sent from inside IGetMessageCallback, not from a listener event, and this
        // method itself invokes nothing. How soon that happens depends on the engine.
        engine.getMessageById(messageId, new IGetMessageCallback() {
            @Override
            public void onSuccess(RCIMIWMessage message) {
                JSONObject callbackObject = new JSONObject();
                callbackObject.put("code", RCIMIWErrorCode.SUCCESS.getCode());
                // The converted message is put into the reply directly. It does not go through the
                // JSON text round trip that the create handlers apply to their replies.
                callbackObject.put("message", RCIMIWPlatformConverter.convertMessage(message));
                callback.invoke(callbackObject);
            }

            @Override
            public void onError(int errorCode) {
                JSONObject callbackObject = new JSONObject();
                callbackObject.put("code", errorCode);
                callbackObject.put("message", null);
                callback.invoke(callbackObject);
            }
        });
    }

    /**
     * Looks up a message by its string UId and replies in the same {code, message} shape as
     * getMessageById. A missing "messageUId" reaches the engine as null, because getString returns
     * null for an absent key.
     */
    private void getMessageByUId(JSONObject params, UniJSCallback callback) {
        String messageUId = params.getString("messageUId");
        engine.getMessageByUId(messageUId, new IGetMessageCallback() {
            @Override
            public void onSuccess(RCIMIWMessage message) {
                JSONObject callbackObject = new JSONObject();
                callbackObject.put("code", RCIMIWErrorCode.SUCCESS.getCode());
                callbackObject.put("message", RCIMIWPlatformConverter.convertMessage(message));
                callback.invoke(callbackObject);
            }

            @Override
            public void onError(int errorCode) {
                JSONObject callbackObject = new JSONObject();
                callbackObject.put("code", errorCode);
                callbackObject.put("message", null);
                callback.invoke(callbackObject);
            }
        });
    }

    /**
     * Starts a connection with the token and timeout and replies with the int that engine.connect
     * returns. A missing "timeout" reads as 0 through getIntValue. The connection result and user
     * id are reported separately by the onConnected event, which carries its own code.
     */
    private void connect(JSONObject params, UniJSCallback callback) {
        String token = params.getString("token");
        int timeout = params.getIntValue("timeout");
        int result = engine.connect(token, timeout);
        callback.invoke(result);
    }

    /**
     * receivePush is false when the key is absent, since getBooleanValue returns false for a
     * missing key. The reply is the engine's int.
     */
    private void disconnect(JSONObject params, UniJSCallback callback) {
        boolean receivePush = params.getBooleanValue("receivePush");
        int result = engine.disconnect(receivePush);
        callback.invoke(result);
    }

    /**
     * Builds a text message and replies with it as a JSON object instead of an int code. The reply
     * has the same converted form that sendMessage reads from its "message" key and converts back.
     */
    private void createTextMessage(JSONObject params, UniJSCallback callback) {
        int conversationType = params.getIntValue("type");
        String targetId = params.getString("targetId");
        String channelId = params.getString("channelId");
        String text = params.getString("text");
        // The integer is used as an index into RCIMIWConversationType.values(): 0 picks the first
        // declared constant and 2 the third. It must lie within the enum's range, and a missing
        // "type" gives 0. The listener encodes types back with ordinal(), so both directions use
        // the same numbering, and reordering the enum constants would change what the numbers
        // mean.
        RCIMIWConversationType type = RCIMIWConversationType.values()[conversationType];
        RCIMIWMessage message = engine.createTextMessage(type, targetId, channelId, text);
        // The converter's result is written to JSON text and parsed back, so the callback receives
        // a fastjson JSONObject whatever type the converter returns.
        callback.invoke(JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertMessage(message))));
    }

    /**
     * Same flow as createTextMessage, but the engine builds a media message from the location in
     * "path", and convertMediaMessage builds the reply. That reply is the shape sendMediaMessage
     * later converts back.
     */
    private void createImageMessage(JSONObject params, UniJSCallback callback) {
        int conversationType = params.getIntValue("type");
        String targetId = params.getString("targetId");
        String channelId = params.getString("channelId");
        String imageUri = params.getString("path");
        RCIMIWConversationType type = RCIMIWConversationType.values()[conversationType];
        RCIMIWMediaMessage message = engine.createImageMessage(type, targetId, channelId, imageUri);
        callback.invoke(JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertMediaMessage(message))));
    }

    /**
     * Builds a file media message from the location in "path". The engine parameter is named
     * fileUri, but the value is passed exactly as the string the JS side sent.
     */
    private void createFileMessage(JSONObject params, UniJSCallback callback) {
        int conversationType = params.getIntValue("type");
        String targetId = params.getString("targetId");
        String channelId = params.getString("channelId");
        String fileUri = params.getString("path");
        RCIMIWConversationType type = RCIMIWConversationType.values()[conversationType];
        RCIMIWMediaMessage message = engine.createFileMessage(type, targetId, channelId, fileUri);
        callback.invoke(JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertMediaMessage(message))));
    }


    /**
     * Like createImageMessage, plus "duration", read with getIntValue so that a missing value
     * becomes 0. The video location comes from the same "path" key the other media creators use.
     */
    private void createSightMessage(JSONObject params, UniJSCallback callback) {
        int conversationType = params.getIntValue("type");
        String targetId = params.getString("targetId");
        String channelId = params.getString("channelId");
        String videoUri = params.getString("path");
        int duration = params.getIntValue("duration");
        RCIMIWConversationType type = RCIMIWConversationType.values()[conversationType];
        RCIMIWMediaMessage message = engine.createSightMessage(type, targetId, channelId, videoUri, duration);
        callback.invoke(JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertMediaMessage(message))));
    }

    /**
     * Builds a voice media message from "path" and "duration". As with the sight message, a
     * missing duration reaches the engine as 0.
     */
    private void createVoiceMessage(JSONObject params, UniJSCallback callback) {
        int conversationType = params.getIntValue("type");
        String targetId = params.getString("targetId");
        String channelId = params.getString("channelId");
        String voiceUri = params.getString("path");
        int duration = params.getIntValue("duration");
        RCIMIWConversationType type = RCIMIWConversationType.values()[conversationType];
        RCIMIWMediaMessage message = engine.createVoiceMessage(type, targetId, channelId, voiceUri, duration);
        callback.invoke(JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertMediaMessage(message))));
    }

    /**
     * Builds a message that quotes another one. The quoted message arrives as a JSON object under
     * "referenceMessage" and is converted to an engine message before the engine call. The quoting
     * text comes from "text".
     */
    private void createReferenceMessage(JSONObject params, UniJSCallback callback) {
        int conversationType = params.getIntValue("type");
        String targetId = params.getString("targetId");
        String channelId = params.getString("channelId");
        JSONObject messageObject = params.getJSONObject("referenceMessage");
        String text = params.getString("text");
        RCIMIWConversationType type = RCIMIWConversationType.values()[conversationType];

        // Without a quoted message, the reply is the PARAM_ERROR int instead of a message object,
        // so callers have to handle both reply types. The type lookup above still runs first, so
        // an out-of-range type fails before this check.
        if (messageObject == null) {
            callback.invoke(RCIMIWErrorCode.PARAM_ERROR.getCode());
            return;
        }
        RCIMIWMessage referenceMessage = RCIMIWPlatformConverter.convertMessage(messageObject);
        RCIMIWMessage message = engine.createReferenceMessage(type, targetId, channelId, referenceMessage, text);
        callback.invoke(JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertMessage(message))));
    }

    /**
     * Builds a GIF media message from "path" and replies with the converted media message, the
     * same way as the other media creators.
     */
    private void createGIFMessage(JSONObject params, UniJSCallback callback) {
        int conversationType = params.getIntValue("type");
        String targetId = params.getString("targetId");
        String channelId = params.getString("channelId");
        String gifUri = params.getString("path");
        RCIMIWConversationType type = RCIMIWConversationType.values()[conversationType];
        RCIMIWMediaMessage message = engine.createGIFMessage(type, targetId, channelId, gifUri);
        callback.invoke(JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertMediaMessage(message))));
    }

    /**
     * Builds a custom message from a conversation, a policy ordinal, a string identifier and a
     * field map. The reply is the converted message object.
     */
    private void createCustomMessage(JSONObject params, UniJSCallback callback) {
        int conversationType = params.getIntValue("type");
        String targetId = params.getString("targetId");
        String channelId = params.getString("channelId");
        int policy = params.getIntValue("policy");
        String messageIdentifier = params.getString("messageIdentifier");
        JSONObject fieldsObject = params.getJSONObject("fields");

        RCIMIWConversationType type = RCIMIWConversationType.values()[conversationType];
        // policy indexes RCIMIWCustomMessagePolicy.values() the same way the conversation type is
        // decoded. An absent policy means 0, the first declared constant.
        RCIMIWCustomMessagePolicy customMessagePolicy = RCIMIWCustomMessagePolicy.values()[policy];
        // The "fields" object must be present, since toJSONString is called on it. Its entries are
        // re-parsed into a HashMap, and that HashMap is passed to the engine as the field map.
        Map<String, String> fields = JSON.parseObject(
                fieldsObject.toJSONString(), HashMap.class);
        RCIMIWMessage message = engine.createCustomMessage(type, targetId, channelId, customMessagePolicy, messageIdentifier, fields);
        callback.invoke(JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertMessage(message))));
    }

    /**
     * Builds a location message from coordinates, a place name and a thumbnail path. The reply is
     * the converted message object.
     */
    private void createLocationMessage(JSONObject params, UniJSCallback callback) {
        int conversationType = params.getIntValue("type");
        String targetId = params.getString("targetId");
        String channelId = params.getString("channelId");
        // getDouble returns a boxed Double, and it is unboxed into these primitives, so both
        // "longitude" and "latitude" must be present in params.
        double longitude = params.getDouble("longitude");
        double latitude = params.getDouble("latitude");
        // The engine's locationName parameter is read from the "poiName" key.
        String locationName = params.getString("poiName");
        String thumbnailPath = params.getString("thumbnailPath");
        RCIMIWConversationType type = RCIMIWConversationType.values()[conversationType];
        RCIMIWMessage message = engine.createLocationMessage(type, targetId, channelId,
                longitude, latitude, locationName, thumbnailPath);
        callback.invoke(JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertMessage(message))));
    }

    /**
     * Converts the JS message object back into an engine message, sends it, and replies with the
     * engine's int. A missing "message" replies PARAM_ERROR without touching the engine. Later,
     * the listener's onMessageAttached and onMessageSent events carry the converted message, and
     * onMessageSent also carries a code.
     */
    private void sendMessage(JSONObject params, UniJSCallback callback) {
        JSONObject messageObject = params.getJSONObject("message");
        if (messageObject == null) {
            callback.invoke(RCIMIWErrorCode.PARAM_ERROR.getCode());
            return;
        }
        RCIMIWMessage message = RCIMIWPlatformConverter.convertMessage(messageObject);
        int result = engine.sendMessage(message);
        callback.invoke(result);
    }

    /**
     * Same guard and reply as sendMessage, but the object is converted with convertMediaMessage.
     * The listener later fires onMediaMessageSending with an int progress and onMediaMessageSent
     * with a code.
     */
    private void sendMediaMessage(JSONObject params, UniJSCallback callback) {
        JSONObject messageObject = params.getJSONObject("message");
        if (messageObject == null) {
            callback.invoke(RCIMIWErrorCode.PARAM_ERROR.getCode());
            return;
        }
        RCIMIWMediaMessage message = RCIMIWPlatformConverter.convertMediaMessage(messageObject);
        int result = engine.sendMediaMessage(message);
        callback.invoke(result);
    }

    /**
     * The media message to cancel is identified by its converted JSON object, with the same null
     * guard as sending. The listener's onSendingMediaMessageCanceled carries a code and the
     * message.
     */
    private void cancelSendingMediaMessage(JSONObject params, UniJSCallback callback) {
        JSONObject messageObject = params.getJSONObject("message");
        if (messageObject == null) {
            callback.invoke(RCIMIWErrorCode.PARAM_ERROR.getCode());
            return;
        }
        RCIMIWMediaMessage message = RCIMIWPlatformConverter.convertMediaMessage(messageObject);
        int result = engine.cancelSendingMediaMessage(message);
        callback.invoke(result);
    }

    /**
     * Asks the engine to download a media message given as a JSON object. The listener later fires
     * onMediaMessageDownloading with a progress value and onMediaMessageDownloaded with a code.
     */
    private void downloadMediaMessage(JSONObject params, UniJSCallback callback) {
        JSONObject messageObject = params.getJSONObject("message");
        if (messageObject == null) {
            callback.invoke(RCIMIWErrorCode.PARAM_ERROR.getCode());
            return;
        }
        RCIMIWMediaMessage message = RCIMIWPlatformConverter.convertMediaMessage(messageObject);
        int result = engine.downloadMediaMessage(message);
        callback.invoke(result);
    }

    /**
     * Mirrors cancelSendingMediaMessage for downloads. The listener's
     * onDownloadingMediaMessageCanceled carries the code and the message.
     */
    private void cancelDownloadingMediaMessage(JSONObject params, UniJSCallback callback) {
        JSONObject messageObject = params.getJSONObject("message");
        if (messageObject == null) {
            callback.invoke(RCIMIWErrorCode.PARAM_ERROR.getCode());
            return;
        }
        RCIMIWMediaMessage message = RCIMIWPlatformConverter.convertMediaMessage(messageObject);
        int result = engine.cancelDownloadingMediaMessage(message);
        callback.invoke(result);
    }

    /**
     * The reply holds only the int from the engine. The conversation itself arrives in the
     * onConversationLoaded event, which repeats type, targetId and channelId so that JavaScript
     * can match it to this request.
     */
    private void loadConversation(JSONObject params, UniJSCallback callback) {
        int type = params.getIntValue("type");
        String targetId = params.getString("targetId");
        String channelId = params.getString("channelId");
        RCIMIWConversationType conversationType = RCIMIWConversationType.values()[type];
        int result = engine.loadConversation(conversationType, targetId, channelId);
        callback.invoke(result);
    }


    /**
     * Each entry of "conversationTypes" is an enum ordinal, so [1, 3] becomes a list holding
     * values()[1] and values()[3] in that order. A missing array gives an empty list instead of an
     * error.
     */
    private void loadConversations(JSONObject params, UniJSCallback callback) {
        JSONArray types = params.getJSONArray("conversationTypes");
        String channelId = params.getString("channelId");
        // startTime must be present: getLong returns a boxed Long, and it is unboxed into this
        // primitive. count is 0 when absent.
        long startTime = params.getLong("startTime");
        int count = params.getIntValue("count");

        List<RCIMIWConversationType> conversationTypes = new ArrayList<>();
        for (int i = 0; types != null && i < types.size(); i++) {
            int type = types.getIntValue(i);
            RCIMIWConversationType conversationType = RCIMIWConversationType.values()[type];
            conversationTypes.add(conversationType);
        }
        // The conversations come back in onConversationsLoaded. That event echoes the types as
        // ordinals, together with channelId, startTime and count.
        int result = engine.loadConversations(conversationTypes, channelId, startTime, count);
        callback.invoke(result);
    }

    /**
     * Removes one conversation identified by type, targetId and channelId. onConversationRemoved
     * echoes the same three values with a code.
     */
    private void removeConversation(JSONObject params, UniJSCallback callback) {
        int type = params.getIntValue("type");
        String targetId = params.getString("targetId");
        String channelId = params.getString("channelId");
        RCIMIWConversationType conversationType = RCIMIWConversationType.values()[type];
        int result = engine.removeConversation(conversationType, targetId, channelId);
        callback.invoke(result);
    }

    /**
     * Decodes the type list the same way as loadConversations. There is no time or count, and a
     * missing array becomes an empty list.
     */
    private void removeConversations(JSONObject params, UniJSCallback callback) {
        JSONArray types = params.getJSONArray("conversationTypes");
        String channelId = params.getString("channelId");

        List<RCIMIWConversationType> conversationTypes = new ArrayList<>();
        for (int i = 0; types != null && i < types.size(); i++) {
            int type = types.getIntValue(i);
            RCIMIWConversationType conversationType = RCIMIWConversationType.values()[type];
            conversationTypes.add(conversationType);
        }

        int result = engine.removeConversations(conversationTypes, channelId);
        callback.invoke(result);
    }

    /**
     * Requests the unread count of one conversation. The count itself comes back in
     * onUnreadCountLoaded, beside the echoed type, targetId and channelId.
     */
    private void loadUnreadCount(JSONObject params, UniJSCallback callback) {
        int type = params.getIntValue("type");
        String targetId = params.getString("targetId");
        String channelId = params.getString("channelId");
        RCIMIWConversationType conversationType = RCIMIWConversationType.values()[type];
        int result = engine.loadUnreadCount(conversationType, targetId, channelId);
        callback.invoke(result);
    }

    /**
     * Only channelId is read, and it is null when absent. onTotalUnreadCountLoaded echoes the
     * channelId along with the count.
     */
    private void loadTotalUnreadCount(JSONObject params, UniJSCallback callback) {
        String channelId = params.getString("channelId");
        int result = engine.loadTotalUnreadCount(channelId);
        callback.invoke(result);
    }

    private void loadUnreadMentionedCount(JSONObject params, UniJSCallback callback) {
        int type = params.getIntValue("type");
        String targetId = params.getString("targetId");
        String channelId = params.getString("channelId");
        RCIMIWConversationType conversationType = RCIMIWConversationType.values()[type];
        int result = engine.loadUnreadMentionedCount(conversationType, targetId, channelId);
        callback.invoke(result);
    }

    /**
     * Reads nothing from params. The count arrives in onUltraGroupAllUnreadCountLoaded with a
     * code.
     */
    private void loadUltraGroupAllUnreadCount(JSONObject params, UniJSCallback callback) {
        int result = engine.loadUltraGroupAllUnreadCount();
        callback.invoke(result);
    }

    /**
     * Reads nothing from params. The result event is onUltraGroupAllUnreadMentionedCountLoaded,
     * which carries code and count.
     */
    private void loadUltraGroupAllUnreadMentionedCount(JSONObject params, UniJSCallback callback) {
        int result = engine.loadUltraGroupAllUnreadMentionedCount();
        callback.invoke(result);
    }

    /**
     * Only targetId is read. onUltraGroupUnreadCountLoaded echoes that targetId with the count.
     */
    private void loadUltraGroupUnreadCount(JSONObject params, UniJSCallback callback) {
        String targetId = params.getString("targetId");
        int result = engine.loadUltraGroupUnreadCount(targetId);
        callback.invoke(result);
    }

    /**
     * Only targetId is read. onUltraGroupUnreadMentionedCountLoaded echoes that targetId with the
     * count.
     */
    private void loadUltraGroupUnreadMentionedCount(JSONObject params, UniJSCallback callback) {
        String targetId = params.getString("targetId");
        int result = engine.loadUltraGroupUnreadMentionedCount(targetId);
        callback.invoke(result);
    }

    /**
     * Decodes the type list like loadConversations. contain is false when absent, and it is echoed
     * back in onUnreadCountByConversationTypesLoaded.
     */
    private void loadUnreadCountByConversationTypes(JSONObject params, UniJSCallback callback) {
        JSONArray types = params.getJSONArray("conversationTypes");
        String channelId = params.getString("channelId");
        boolean contain = params.getBooleanValue("contain");
        List<RCIMIWConversationType> conversationTypes = new ArrayList<>();
        for (int i = 0; types != null && i < types.size(); i++) {
            int type = types.getIntValue(i);
            RCIMIWConversationType conversationType = RCIMIWConversationType.values()[type];
            conversationTypes.add(conversationType);
        }
        int result = engine.loadUnreadCountByConversationTypes(conversationTypes, channelId, contain);
        callback.invoke(result);
    }

    /**
     * Clears unread state up to a time. "timestamp" must be present for the same unboxing reason
     * as startTime in loadConversations.
     */
    private void clearUnreadCount(JSONObject params, UniJSCallback callback) {
        int type = params.getIntValue("type");
        String targetId = params.getString("targetId");
        String channelId = params.getString("channelId");
        long timestamp = params.getLong("timestamp");
        RCIMIWConversationType conversationType = RCIMIWConversationType.values()[type];
        int result = engine.clearUnreadCount(conversationType, targetId, channelId, timestamp);
        callback.invoke(result);
    }

    /**
     * The draft text is passed exactly as given and is null when absent. onDraftMessageSaved
     * echoes the draft along with the conversation keys.
     */
    private void saveDraftMessage(JSONObject params, UniJSCallback callback) {
        int type = params.getIntValue("type");
        String targetId = params.getString("targetId");
        String channelId = params.getString("channelId");
        String draft = params.getString("draft");
        RCIMIWConversationType conversationType = RCIMIWConversationType.values()[type];
        int result = engine.saveDraftMessage(conversationType, targetId, channelId, draft);
        callback.invoke(result);
    }

    /**
     * The draft text is not in the reply. It arrives in onDraftMessageLoaded under "draft".
     */
    private void loadDraftMessage(JSONObject params, UniJSCallback callback) {
        int type = params.getIntValue("type");
        String targetId = params.getString("targetId");
        String channelId = params.getString("channelId");
        RCIMIWConversationType conversationType = RCIMIWConversationType.values()[type];
        int result = engine.loadDraftMessage(conversationType, targetId, channelId);
        callback.invoke(result);
    }

    /**
     * Clears the draft for one conversation. onDraftMessageCleared echoes the conversation keys
     * with a code.
     */
    private void clearDraftMessage(JSONObject params, UniJSCallback callback) {
        int type = params.getIntValue("type");
        String targetId = params.getString("targetId");
        String channelId = params.getString("channelId");
        RCIMIWConversationType conversationType = RCIMIWConversationType.values()[type];
        int result = engine.clearDraftMessage(conversationType, targetId, channelId);
        callback.invoke(result);
    }

    /**
     * Decodes the type list like loadConversations. The blocked conversations arrive in
     * onBlockedConversationsLoaded as converted objects.
     */
    private void loadBlockedConversations(JSONObject params, UniJSCallback callback) {
        JSONArray types = params.getJSONArray("conversationTypes");
        String channelId = params.getString("channelId");

        List<RCIMIWConversationType> conversationTypes = new ArrayList<>();
        for (int i = 0; types != null && i < types.size(); i++) {
            int type = types.getIntValue(i);
            RCIMIWConversationType conversationType = RCIMIWConversationType.values()[type];
            conversationTypes.add(conversationType);
        }
        int result = engine.loadBlockedConversations(conversationTypes, channelId);
        callback.invoke(result);
    }

    /**
     * top is false when absent, so a request that omits it asks to unpin.
     * onConversationTopStatusChanged echoes the value.
     */
    private void changeConversationTopStatus(JSONObject params, UniJSCallback callback) {
        int type = params.getIntValue("type");
        String targetId = params.getString("targetId");
        String channelId = params.getString("channelId");
        boolean top = params.getBooleanValue("top");
        RCIMIWConversationType conversationType = RCIMIWConversationType.values()[type];
        int result = engine.changeConversationTopStatus(conversationType, targetId, channelId, top);
        callback.invoke(result);
    }

    /**
     * The pinned flag arrives in onConversationTopStatusLoaded under "top".
     */
    private void loadConversationTopStatus(JSONObject params, UniJSCallback callback) {
        int type = params.getIntValue("type");
        String targetId = params.getString("targetId");
        String channelId = params.getString("channelId");
        RCIMIWConversationType conversationType = RCIMIWConversationType.values()[type];
        int result = engine.loadConversationTopStatus(conversationType, targetId, channelId);
        callback.invoke(result);
    }

    /**
     * timestamp must be present, because getLong is unboxed. onConversationReadStatusSynced echoes
     * the timestamp with a code.
     */
    private void syncConversationReadStatus(JSONObject params, UniJSCallback callback) {
        int type = params.getIntValue("type");
        String targetId = params.getString("targetId");
        String channelId = params.getString("channelId");
        long timestamp = params.getLong("timestamp");
        RCIMIWConversationType conversationType = RCIMIWConversationType.values()[type];
        int result = engine.syncConversationReadStatus(conversationType, targetId, channelId, timestamp);
        callback.invoke(result);
    }

    /**
     * currentType is passed as a string. Unlike "type", it is not decoded as an enum ordinal.
     */
    private void sendTypingStatus(JSONObject params, UniJSCallback callback) {
        int type = params.getIntValue("type");
        String targetId = params.getString("targetId");
        String channelId = params.getString("channelId");
        String currentType = params.getString("currentType");
        RCIMIWConversationType conversationType = RCIMIWConversationType.values()[type];
        int result = engine.sendTypingStatus(conversationType, targetId, channelId, currentType);
        callback.invoke(result);
    }

    /**
     * The anchor time comes from the "sentTime" key, not "timestamp", and must be present. order
     * and policy are ordinals into RCIMIWTimeOrder and RCIMIWMessageOperationPolicy, and when they
     * are absent the first constant of each is chosen. count is 0 when absent.
     */
    private void loadMessages(JSONObject params, UniJSCallback callback) {
        int type = params.getIntValue("type");
        String targetId = params.getString("targetId");
        String channelId = params.getString("channelId");
        long timestamp = params.getLong("sentTime");
        int order = params.getIntValue("order");
        int policy = params.getIntValue("policy");
        int count = params.getIntValue("count");

        RCIMIWConversationType conversationType = RCIMIWConversationType.values()[type];
        RCIMIWTimeOrder timeOrder = RCIMIWTimeOrder.values()[order];
        RCIMIWMessageOperationPolicy messageOperationPolicy = RCIMIWMessageOperationPolicy.values()[policy];
        int result = engine.loadMessages(conversationType, targetId, channelId,
                timestamp, timeOrder, messageOperationPolicy, count);
        // The messages themselves arrive in onMessagesLoaded, which echoes sentTime and the order
        // ordinal. The policy and count are not echoed.
        callback.invoke(result);
    }

    /**
     * Requests the first unread message of a conversation. onFirstUnreadMessageLoaded carries that
     * message converted to a JSON object.
     */
    private void loadFirstUnreadMessage(JSONObject params, UniJSCallback callback) {
        int type = params.getIntValue("type");
        String targetId = params.getString("targetId");
        String channelId = params.getString("channelId");

        RCIMIWConversationType conversationType = RCIMIWConversationType.values()[type];
        int result = engine.loadFirstUnreadMessage(conversationType, targetId, channelId);
        callback.invoke(result);
    }

    /**
     * The mentioned messages arrive as an array in onUnreadMentionedMessagesLoaded.
     */
    private void loadUnreadMentionedMessages(JSONObject params, UniJSCallback callback) {
        int type = params.getIntValue("type");
        String targetId = params.getString("targetId");
        String channelId = params.getString("channelId");

        RCIMIWConversationType conversationType = RCIMIWConversationType.values()[type];
        int result = engine.loadUnreadMentionedMessages(conversationType, targetId, channelId);
        callback.invoke(result);
    }

    /**
     * Inserts one message given as a JSON object, with the same PARAM_ERROR guard as sendMessage.
     * onMessageInserted carries a code and the converted message.
     */
    private void insertMessage(JSONObject params, UniJSCallback callback) {
        JSONObject messageObject = params.getJSONObject("message");
        if (messageObject == null) {
            callback.invoke(RCIMIWErrorCode.PARAM_ERROR.getCode());
            return;
        }
        RCIMIWMessage message = RCIMIWPlatformConverter.convertMessage(messageObject);
        int result = engine.insertMessage(message);
        callback.invoke(result);
    }

    /**
     * Each array element is read with getJSONObject(i) and converted in order. A missing
     * "messages" array inserts an empty list.
     */
    private void insertMessages(JSONObject params, UniJSCallback callback) {
        JSONArray messages = params.getJSONArray("messages");
        List<RCIMIWMessage> messageList = new ArrayList<>();
        for (int i = 0; messages != null && i < messages.size(); i++) {
            messageList.add(RCIMIWPlatformConverter.convertMessage(messages.getJSONObject(i)));
        }
        int result = engine.insertMessages(messageList);
        callback.invoke(result);
    }

    /**
     * Both "timestamp" and an operation policy ordinal are needed. The timestamp has to be
     * present, and an absent policy picks values()[0].
     */
    private void clearMessages(JSONObject params, UniJSCallback callback) {
        int type = params.getIntValue("type");
        String targetId = params.getString("targetId");
        String channelId = params.getString("channelId");
        long timestamp = params.getLong("timestamp");
        int policy = params.getIntValue("policy");

        RCIMIWConversationType conversationType = RCIMIWConversationType.values()[type];
        RCIMIWMessageOperationPolicy messageOperationPolicy = RCIMIWMessageOperationPolicy.values()[policy];
        int result = engine.clearMessages(conversationType, targetId, channelId, timestamp, messageOperationPolicy);
        callback.invoke(result);
    }

    /**
     * Builds the list of messages to delete in the same way as insertMessages.
     * onLocalMessagesDeleted returns the converted list with a code.
     */
    private void deleteLocalMessages(JSONObject params, UniJSCallback callback) {
        JSONArray messages = params.getJSONArray("messages");
        List<RCIMIWMessage> messageList = new ArrayList<>();
        for (int i = 0; messages != null && i < messages.size(); i++) {
            messageList.add(RCIMIWPlatformConverter.convertMessage(messages.getJSONObject(i)));
        }
        int result = engine.deleteLocalMessages(messageList);
        callback.invoke(result);
    }

    /**
     * Combines a conversation key with a message list. The type lookup runs before the list is
     * built, so an out-of-range type fails before any conversion.
     */
    private void deleteMessages(JSONObject params, UniJSCallback callback) {
        int type = params.getIntValue("type");
        String targetId = params.getString("targetId");
        String channelId = params.getString("channelId");
        JSONArray messages = params.getJSONArray("messages");

        RCIMIWConversationType conversationType = RCIMIWConversationType.values()[type];
        List<RCIMIWMessage> messageList = new ArrayList<>();
        for (int i = 0; messages != null && i < messages.size(); i++) {
            messageList.add(RCIMIWPlatformConverter.convertMessage(messages.getJSONObject(i)));
        }
        int result = engine.deleteMessages(conversationType, targetId, channelId, messageList);
        callback.invoke(result);
    }

    /**
     * Recalls a message given as a JSON object, with a PARAM_ERROR reply when it is missing.
     * onMessageRecalled carries a code and the converted message.
     */
    private void recallMessage(JSONObject params, UniJSCallback callback) {
        JSONObject messageObject = params.getJSONObject("message");
        if (messageObject == null) {
            callback.invoke(RCIMIWErrorCode.PARAM_ERROR.getCode());
            return;
        }
        RCIMIWMessage message = RCIMIWPlatformConverter.convertMessage(messageObject);
        int result = engine.recallMessage(message);
        callback.invoke(result);
    }

    /**
     * Sends a read receipt for a target and channel at a time. timestamp must be present, and
     * onPrivateReadReceiptMessageSent echoes all three values.
     */
    private void sendPrivateReadReceiptMessage(JSONObject params, UniJSCallback callback) {
        String targetId = params.getString("targetId");
        String channelId = params.getString("channelId");
        long timestamp = params.getLong("timestamp");
        int result = engine.sendPrivateReadReceiptMessage(targetId, channelId, timestamp);
        callback.invoke(result);
    }

    /**
     * Takes a full message object, guarded like sendMessage. onGroupReadReceiptRequestSent returns
     * it converted with a code.
     */
    private void sendGroupReadReceiptRequest(JSONObject params, UniJSCallback callback) {
        JSONObject messageObject = params.getJSONObject("message");
        if (messageObject == null) {
            callback.invoke(RCIMIWErrorCode.PARAM_ERROR.getCode());
            return;
        }
        RCIMIWMessage message = RCIMIWPlatformConverter.convertMessage(messageObject);
        int result = engine.sendGroupReadReceiptRequest(message);
        callback.invoke(result);
    }

    /**
     * Converts the "messages" array the same way as insertMessages. A missing array sends an empty
     * list, and onGroupReadReceiptResponseSent echoes the converted list.
     */
    private void sendGroupReadReceiptResponse(JSONObject params, UniJSCallback callback) {
        String targetId = params.getString("targetId");
        String channelId = params.getString("channelId");
        JSONArray messages = params.getJSONArray("messages");
        List<RCIMIWMessage> messageList = new ArrayList<>();
        for (int i = 0; messages != null && i < messages.size(); i++) {
            messageList.add(RCIMIWPlatformConverter.convertMessage(messages.getJSONObject(i)));
        }
        int result = engine.sendGroupReadReceiptResponse(targetId, channelId, messageList);
        callback.invoke(result);
    }

    /**
     * The "expansion" object must be present, since toJSONString is called on it. It is re-parsed
     * into a HashMap that is passed as the expansion map for the message UId.
     */
    private void updateMessageExpansion(JSONObject params, UniJSCallback callback) {
        String messageUId = params.getString("messageUId");
        JSONObject expansionObject = params.getJSONObject("expansion");
        Map<String, String> expansion = JSON.parseObject(
                expansionObject.toJSONString(), HashMap.class);
        int result = engine.updateMessageExpansion(messageUId, expansion);
        callback.invoke(result);
    }

    /**
     * Keys are copied one by one with getString, so a non-string entry becomes its string form. A
     * missing "keys" array passes an empty list.
     */
    private void removeMessageExpansionForKeys(JSONObject params, UniJSCallback callback) {
        String messageUId = params.getString("messageUId");
        JSONArray keys = params.getJSONArray("keys");
        List<String> keyList = new ArrayList<>();
        for (int i = 0; keys != null && i < keys.size(); i++) {
            keyList.add(keys.getString(i));
        }
        int result = engine.removeMessageExpansionForKeys(messageUId, keyList);
        callback.invoke(result);
    }

    /**
     * messageId is read as an int and defaults to 0. sentStatus indexes RCIMIWSentStatus.values().
     * onMessageSentStatusChanged reports the id back as a long.
     */
    private void changeMessageSentStatus(JSONObject params, UniJSCallback callback) {
        int messageId = params.getIntValue("messageId");
        int sentStatus = params.getIntValue("sentStatus");
        RCIMIWSentStatus status = RCIMIWSentStatus.values()[sentStatus];
        int result = engine.changeMessageSentStatus(messageId, status);
        callback.invoke(result);
    }

    /**
     * Same shape as changeMessageSentStatus, but the status is an ordinal of RCIMIWReceivedStatus.
     * The id returns as a long in onMessageReceiveStatusChanged.
     */
    private void changeMessageReceiveStatus(JSONObject params, UniJSCallback callback) {
        int messageId = params.getIntValue("messageId");
        int receivedStatus = params.getIntValue("receivedStatus");
        RCIMIWReceivedStatus status = RCIMIWReceivedStatus.values()[receivedStatus];
        int result = engine.changeMessageReceiveStatus(messageId, status);
        callback.invoke(result);
    }

    /**
     * messageCount is 0 and autoCreate is false when absent. The listener may report
     * onChatRoomJoining before onChatRoomJoined carries the code.
     */
    private void joinChatRoom(JSONObject params, UniJSCallback callback) {
        String targetId = params.getString("targetId");
        int messageCount = params.getIntValue("messageCount");
        boolean autoCreate = params.getBooleanValue("autoCreate");
        int result = engine.joinChatRoom(targetId, messageCount, autoCreate);
        callback.invoke(result);
    }

    /**
     * Only targetId is read. onChatRoomLeft echoes it with a code.
     */
    private void leaveChatRoom(JSONObject params, UniJSCallback callback) {
        String targetId = params.getString("targetId");
        int result = engine.leaveChatRoom(targetId);
        callback.invoke(result);
    }

    /**
     * timestamp must be present, and order indexes RCIMIWTimeOrder. onChatRoomMessagesLoaded
     * returns the messages along with a syncTime that the request does not supply.
     */
    private void loadChatRoomMessages(JSONObject params, UniJSCallback callback) {
        String targetId = params.getString("targetId");
        long timestamp = params.getLong("timestamp");
        int order = params.getIntValue("order");
        int count = params.getIntValue("count");

        RCIMIWTimeOrder timeOrder = RCIMIWTimeOrder.values()[order];
        int result = engine.loadChatRoomMessages(targetId, timestamp, timeOrder, count);
        callback.invoke(result);
    }

    /**
     * deleteWhenLeft and overwrite each default to false when absent. onChatRoomEntryAdded echoes
     * targetId and key with a code.
     */
    private void addChatRoomEntry(JSONObject params, UniJSCallback callback) {
        String targetId = params.getString("targetId");
        String key = params.getString("key");
        String value = params.getString("value");
        boolean deleteWhenLeft = params.getBooleanValue("deleteWhenLeft");
        boolean overwrite = params.getBooleanValue("overwrite");
        int result = engine.addChatRoomEntry(targetId, key, value, deleteWhenLeft, overwrite);
        callback.invoke(result);
    }

    /**
     * The "entries" object must be present, and it is re-parsed into a HashMap.
     * onChatRoomEntriesAdded returns the entries plus an errorEntries map of per-key integer
     * codes.
     */
    private void addChatRoomEntries(JSONObject params, UniJSCallback callback) {
        String targetId = params.getString("targetId");
        JSONObject entriesObject = params.getJSONObject("entries");
        boolean deleteWhenLeft = params.getBooleanValue("deleteWhenLeft");
        boolean overwrite = params.getBooleanValue("overwrite");

        Map<String, String> entries = JSON.parseObject(
                entriesObject.toJSONString(), HashMap.class);
        int result = engine.addChatRoomEntries(targetId, entries, deleteWhenLeft, overwrite);
        callback.invoke(result);
    }

    /**
     * The entry arrives in onChatRoomEntryLoaded as a map under "entry".
     */
    private void loadChatRoomEntry(JSONObject params, UniJSCallback callback) {
        String targetId = params.getString("targetId");
        String key = params.getString("key");
        int result = engine.loadChatRoomEntry(targetId, key);
        callback.invoke(result);
    }

    /**
     * The whole key-value set arrives in onAllChatRoomEntriesLoaded under "entries".
     */
    private void loadAllChatRoomEntries(JSONObject params, UniJSCallback callback) {
        String targetId = params.getString("targetId");
        int result = engine.loadAllChatRoomEntries(targetId);
        callback.invoke(result);
    }

    /**
     * force is false when absent. onChatRoomEntryRemoved echoes targetId and key.
     */
    private void removeChatRoomEntry(JSONObject params, UniJSCallback callback) {
        String targetId = params.getString("targetId");
        String key = params.getString("key");
        boolean force = params.getBooleanValue("force");
        int result = engine.removeChatRoomEntry(targetId, key, force);
        callback.invoke(result);
    }

    /**
     * Keys are copied as strings. A missing "keys" array gives an empty list, and force is false
     * when absent.
     */
    private void removeChatRoomEntries(JSONObject params, UniJSCallback callback) {
        String targetId = params.getString("targetId");
        JSONArray keysArray = params.getJSONArray("keys");
        boolean force = params.getBooleanValue("force");

        List<String> keys = new ArrayList<>();
        for (int i = 0; keysArray != null && i < keysArray.size(); i++) {
            keys.add(keysArray.getString(i));
        }
        int result = engine.removeChatRoomEntries(targetId, keys, force);
        callback.invoke(result);
    }

    /**
     * Only userId is read. onBlacklistAdded echoes the id with a code.
     */
    private void addToBlacklist(JSONObject params, UniJSCallback callback) {
        String userId = params.getString("userId");
        int result = engine.addToBlacklist(userId);
        callback.invoke(result);
    }

    /**
     * Only userId is read. onBlacklistRemoved echoes the id with a code.
     */
    private void removeFromBlacklist(JSONObject params, UniJSCallback callback) {
        String userId = params.getString("userId");
        int result = engine.removeFromBlacklist(userId);
        callback.invoke(result);
    }

    /**
     * The status arrives in onBlacklistStatusLoaded as an RCIMIWBlacklistStatus ordinal.
     */
    private void loadBlacklistStatus(JSONObject params, UniJSCallback callback) {
        String userId = params.getString("userId");
        int result = engine.loadBlacklistStatus(userId);
        callback.invoke(result);
    }

    /**
     * Reads nothing from params. The user ids arrive as an array in onBlacklistLoaded.
     */
    private void loadBlacklist(JSONObject params, UniJSCallback callback) {
        int result = engine.loadBlacklist();
        callback.invoke(result);
    }

    /**
     * startTime must be present, and count is 0 when absent. onMessagesSearched echoes keyword,
     * startTime and count beside the found messages.
     */
    private void searchMessages(JSONObject params, UniJSCallback callback) {
        int type = params.getIntValue("type");
        String targetId = params.getString("targetId");
        String channelId = params.getString("channelId");
        String keyword = params.getString("keyword");
        long startTime = params.getLong("startTime");
        int count = params.getIntValue("count");

        RCIMIWConversationType conversationType = RCIMIWConversationType.values()[type];
        int result = engine.searchMessages(conversationType, targetId, channelId, keyword, startTime, count);
        callback.invoke(result);
    }

    /**
     * Both "startTime" and "endTime" must be present, since each is unboxed from getLong. offset
     * and count default to 0.
     */
    private void searchMessagesByTimeRange(JSONObject params, UniJSCallback callback) {
        int type = params.getIntValue("type");
        String targetId = params.getString("targetId");
        String channelId = params.getString("channelId");
        String keyword = params.getString("keyword");
        long startTime = params.getLong("startTime");
        long endTime = params.getLong("endTime");
        int offset = params.getIntValue("offset");
        int count = params.getIntValue("count");

        RCIMIWConversationType conversationType = RCIMIWConversationType.values()[type];
        int result = engine.searchMessagesByTimeRange(conversationType, targetId, channelId,
                keyword, startTime, endTime, offset, count);
        callback.invoke(result);
    }

    /**
     * userId comes first in the engine call, ahead of the conversation key. startTime must be
     * present.
     */
    private void searchMessagesByUserId(JSONObject params, UniJSCallback callback) {
        String userId = params.getString("userId");
        int type = params.getIntValue("type");
        String targetId = params.getString("targetId");
        String channelId = params.getString("channelId");
        long startTime = params.getLong("startTime");
        int count = params.getIntValue("count");

        RCIMIWConversationType conversationType = RCIMIWConversationType.values()[type];
        int result = engine.searchMessagesByUserId(userId, conversationType, targetId, channelId, startTime, count);
        callback.invoke(result);
    }

    /**
     * Two lists are decoded: conversation types by RCIMIWConversationType ordinal, and message
     * types by RCIMIWMessageType ordinal. Either list is empty when its array is missing, and
     * values keep the array order.
     */
    private void searchConversations(JSONObject params, UniJSCallback callback) {
        JSONArray conversationTypesArray = params.getJSONArray("conversationTypes");
        String channelId = params.getString("channelId");
        JSONArray messageTypesArray = params.getJSONArray("messageTypes");
        String keyword = params.getString("keyword");
        List<RCIMIWConversationType> conversationTypes = new ArrayList<>();
        for (int i = 0; conversationTypesArray != null && i < conversationTypesArray.size(); i++) {
            int type = conversationTypesArray.getIntValue(i);
            RCIMIWConversationType conversationType = RCIMIWConversationType.values()[type];
            conversationTypes.add(conversationType);
        }
        List<RCIMIWMessageType> messageTypes = new ArrayList<>();
        for (int i = 0; messageTypesArray != null && i < messageTypesArray.size(); i++) {
            int type = messageTypesArray.getIntValue(i);
            RCIMIWMessageType messageType = RCIMIWMessageType.values()[type];
            messageTypes.add(messageType);
        }
        // onConversationsSearched echoes both lists as ordinals and returns search results built
        // by convertSearchConversationResult.
        int result = engine.searchConversations(conversationTypes, channelId, messageTypes, keyword);
        callback.invoke(result);
    }

    /**
     * startTime is a string here, not a number. The span is read from the "spanMins" key, and
     * level indexes RCIMIWPushNotificationQuietHoursLevel.values().
     */
    private void changeNotificationQuietHours(JSONObject params, UniJSCallback callback) {
        String startTime = params.getString("startTime");
        int spanMinutes = params.getIntValue("spanMins");
        int level = params.getIntValue("level");
        RCIMIWPushNotificationQuietHoursLevel notificationLevel = RCIMIWPushNotificationQuietHoursLevel.values()[level];
        int result = engine.changeNotificationQuietHours(startTime, spanMinutes, notificationLevel);
        callback.invoke(result);
    }

    /**
     * Reads nothing from params. onNotificationQuietHoursRemoved carries only a code.
     */
    private void removeNotificationQuietHours(JSONObject params, UniJSCallback callback) {
        int result = engine.removeNotificationQuietHours();
        callback.invoke(result);
    }

    /**
     * The quiet hours arrive in onNotificationQuietHoursLoaded under the same "startTime",
     * "spanMins" and "level" keys the change request uses.
     */
    private void loadNotificationQuietHours(JSONObject params, UniJSCallback callback) {
        int result = engine.loadNotificationQuietHours();
        callback.invoke(result);
    }

    /**
     * "level" indexes RCIMIWPushNotificationLevel.values(). Both ordinals must be in range, and an
     * absent level picks the first constant.
     */
    private void changeConversationNotificationLevel(JSONObject params, UniJSCallback callback) {
        int type = params.getIntValue("type");
        String targetId = params.getString("targetId");
        String channelId = params.getString("channelId");
        int conversationNotificationLevel = params.getIntValue("level");
        RCIMIWConversationType conversationType = RCIMIWConversationType.values()[type];
        RCIMIWPushNotificationLevel pushNotificationLevel = RCIMIWPushNotificationLevel.values()[conversationNotificationLevel];
        int result = engine.changeConversationNotificationLevel(conversationType,
                targetId, channelId, pushNotificationLevel);
        callback.invoke(result);
    }

    /**
     * The level arrives in onConversationNotificationLevelLoaded as an ordinal.
     */
    private void loadConversationNotificationLevel(JSONObject params, UniJSCallback callback) {
        int type = params.getIntValue("type");
        String targetId = params.getString("targetId");
        String channelId = params.getString("channelId");
        RCIMIWConversationType conversationType = RCIMIWConversationType.values()[type];
        int result = engine.loadConversationNotificationLevel(conversationType, targetId, channelId);
        callback.invoke(result);
    }

    /**
     * Sets a level for a whole conversation type, with no target or channel. The level is decoded
     * like changeConversationNotificationLevel.
     */
    private void changeConversationTypeNotificationLevel(JSONObject params, UniJSCallback callback) {
        int type = params.getIntValue("type");
        int conversationNotificationLevel = params.getIntValue("level");
        RCIMIWConversationType conversationType = RCIMIWConversationType.values()[type];
        RCIMIWPushNotificationLevel pushNotificationLevel = RCIMIWPushNotificationLevel.values()[conversationNotificationLevel];
        int result = engine.changeConversationTypeNotificationLevel(conversationType, pushNotificationLevel);
        callback.invoke(result);
    }

    /**
     * Only "type" is read. The level returns as an ordinal in
     * onConversationTypeNotificationLevelLoaded.
     */
    private void loadConversationTypeNotificationLevel(JSONObject params, UniJSCallback callback) {
        int type = params.getIntValue("type");
        RCIMIWConversationType conversationType = RCIMIWConversationType.values()[type];
        int result = engine.loadConversationTypeNotificationLevel(conversationType);
        callback.invoke(result);
    }

    /**
     * Sets the default level for one ultra group target. The level ordinal is decoded like the
     * other notification levels.
     */
    private void changeUltraGroupDefaultNotificationLevel(JSONObject params, UniJSCallback callback) {
        String targetId = params.getString("targetId");
        int conversationNotificationLevel = params.getIntValue("level");
        RCIMIWPushNotificationLevel pushNotificationLevel = RCIMIWPushNotificationLevel.values()[conversationNotificationLevel];
        int result = engine.changeUltraGroupDefaultNotificationLevel(targetId, pushNotificationLevel);
        callback.invoke(result);
    }

    /**
     * The default level arrives in onUltraGroupDefaultNotificationLevelLoaded, echoing targetId.
     */
    private void loadUltraGroupDefaultNotificationLevel(JSONObject params, UniJSCallback callback) {
        String targetId = params.getString("targetId");
        int result = engine.loadUltraGroupDefaultNotificationLevel(targetId);
        callback.invoke(result);
    }

    /**
     * Adds a channelId to the ultra group default, so the level applies to one channel of the
     * target.
     */
    private void changeUltraGroupChannelDefaultNotificationLevel(JSONObject params, UniJSCallback callback) {
        String targetId = params.getString("targetId");
        String channelId = params.getString("channelId");
        int conversationNotificationLevel = params.getIntValue("level");
        RCIMIWPushNotificationLevel pushNotificationLevel = RCIMIWPushNotificationLevel.values()[conversationNotificationLevel];
        int result = engine.changeUltraGroupChannelDefaultNotificationLevel(targetId, channelId, pushNotificationLevel);
        callback.invoke(result);
    }

    /**
     * onUltraGroupChannelDefaultNotificationLevelLoaded echoes both targetId and channelId with
     * the level ordinal.
     */
    private void loadUltraGroupChannelDefaultNotificationLevel(JSONObject params, UniJSCallback callback) {
        String targetId = params.getString("targetId");
        String channelId = params.getString("channelId");
        int result = engine.loadUltraGroupChannelDefaultNotificationLevel(targetId, channelId);
        callback.invoke(result);
    }

    /**
     * showContent is false when absent. onPushContentShowStatusChanged echoes it.
     */
    private void changePushContentShowStatus(JSONObject params, UniJSCallback callback) {
        boolean showContent = params.getBooleanValue("showContent");
        int result = engine.changePushContentShowStatus(showContent);
        callback.invoke(result);
    }

    /**
     * The language string is passed as given and may be null. onPushLanguageChanged echoes it.
     */
    private void changePushLanguage(JSONObject params, UniJSCallback callback) {
        String language = params.getString("language");
        int result = engine.changePushLanguage(language);
        callback.invoke(result);
    }

    /**
     * receive is false when absent. onPushReceiveStatusChanged echoes it.
     */
    private void changePushReceiveStatus(JSONObject params, UniJSCallback callback) {
        boolean receive = params.getBooleanValue("receive");
        int result = engine.changePushReceiveStatus(receive);
        callback.invoke(result);
    }

    /**
     * The "userIds" array is read before the message guard but is used only after it. A missing
     * array sends an empty id list, while a missing message replies PARAM_ERROR.
     */
    private void sendGroupMessageToDesignatedUsers(JSONObject params, UniJSCallback callback) {
        JSONObject messageObject = params.getJSONObject("message");
        JSONArray userIdsArray = params.getJSONArray("userIds");
        if (messageObject == null) {
            callback.invoke(RCIMIWErrorCode.PARAM_ERROR.getCode());
            return;
        }

        RCIMIWMessage message = RCIMIWPlatformConverter.convertMessage(messageObject);
        List<String> userIds = new ArrayList<>();
        for (int i = 0; userIdsArray != null && i < userIdsArray.size(); i++) {
            userIds.add(userIdsArray.getString(i));
        }
        int result = engine.sendGroupMessageToDesignatedUsers(message, userIds);
        callback.invoke(result);
    }

    /**
     * Requests the message count of a conversation. The count arrives in onMessageCountLoaded with
     * the conversation key echoed.
     */
    private void loadMessageCount(JSONObject params, UniJSCallback callback) {
        int type = params.getIntValue("type");
        String targetId = params.getString("targetId");
        String channelId = params.getString("channelId");
        RCIMIWConversationType conversationType = RCIMIWConversationType.values()[type];
        int result = engine.loadMessageCount(conversationType, targetId, channelId);
        callback.invoke(result);
    }

    /**
     * Decodes the type list like loadConversations. The pinned conversations arrive in
     * onTopConversationsLoaded.
     */
    private void loadTopConversations(JSONObject params, UniJSCallback callback) {
        JSONArray types = params.getJSONArray("conversationTypes");
        String channelId = params.getString("channelId");

        List<RCIMIWConversationType> conversationTypes = new ArrayList<>();
        for (int i = 0; types != null && i < types.size(); i++) {
            int type = types.getIntValue(i);
            RCIMIWConversationType conversationType = RCIMIWConversationType.values()[type];
            conversationTypes.add(conversationType);
        }
        int result = engine.loadTopConversations(conversationTypes, channelId);
        callback.invoke(result);
    }

    /**
     * timestamp must be present. onUltraGroupReadStatusSynced echoes targetId, channelId and
     * timestamp.
     */
    private void syncUltraGroupReadStatus(JSONObject params, UniJSCallback callback) {
        String targetId = params.getString("targetId");
        String channelId = params.getString("channelId");
        long timestamp = params.getLong("timestamp");
        int result = engine.syncUltraGroupReadStatus(targetId, channelId, timestamp);
        callback.invoke(result);
    }

    /**
     * No channelId is read. onConversationsLoadedForAllChannel returns conversations for the type
     * and target.
     */
    private void loadConversationsForAllChannel(JSONObject params, UniJSCallback callback) {
        int type = params.getIntValue("type");
        String targetId = params.getString("targetId");
        RCIMIWConversationType conversationType = RCIMIWConversationType.values()[type];
        int result = engine.loadConversationsForAllChannel(conversationType, targetId);
        callback.invoke(result);
    }

    /**
     * messageUId names the message to change, and "message" holds the new content as a JSON
     * object. The content is guarded like sendMessage.
     */
    private void modifyUltraGroupMessage(JSONObject params, UniJSCallback callback) {
        String messageUId = params.getString("messageUId");
        JSONObject messageObject = params.getJSONObject("message");
        if (messageObject == null) {
            callback.invoke(RCIMIWErrorCode.PARAM_ERROR.getCode());
            return;
        }

        RCIMIWMessage message = RCIMIWPlatformConverter.convertMessage(messageObject);
        int result = engine.modifyUltraGroupMessage(messageUId, message);
        callback.invoke(result);
    }

    /**
     * deleteRemote is false when absent. onUltraGroupMessageRecalled echoes it beside the
     * converted message.
     */
    private void recallUltraGroupMessage(JSONObject params, UniJSCallback callback) {
        JSONObject messageObject = params.getJSONObject("message");
        boolean deleteRemote = params.getBooleanValue("deleteRemote");
        if (messageObject == null) {
            callback.invoke(RCIMIWErrorCode.PARAM_ERROR.getCode());
            return;
        }

        RCIMIWMessage message = RCIMIWPlatformConverter.convertMessage(messageObject);
        int result = engine.recallUltraGroupMessage(message, deleteRemote);
        callback.invoke(result);
    }

    /**
     * timestamp must be present, and policy indexes RCIMIWMessageOperationPolicy.
     * onUltraGroupMessagesCleared echoes the policy as an ordinal.
     */
    private void clearUltraGroupMessages(JSONObject params, UniJSCallback callback) {
        String targetId = params.getString("targetId");
        String channelId = params.getString("channelId");
        long timestamp = params.getLong("timestamp");
        int policy = params.getIntValue("policy");
        RCIMIWMessageOperationPolicy messageOperationPolicy = RCIMIWMessageOperationPolicy.values()[policy];
        int result = engine.clearUltraGroupMessages(targetId, channelId, timestamp, messageOperationPolicy);
        callback.invoke(result);
    }

    /**
     * typingStatus indexes RCIMIWUltraGroupTypingStatus.values(), and an absent value selects the
     * first constant.
     */
    private void sendUltraGroupTypingStatus(JSONObject params, UniJSCallback callback) {
        String targetId = params.getString("targetId");
        String channelId = params.getString("channelId");
        int typingStatus = params.getIntValue("typingStatus");
        RCIMIWUltraGroupTypingStatus ultraGroupTypingStatus = RCIMIWUltraGroupTypingStatus.values()[typingStatus];
        int result = engine.sendUltraGroupTypingStatus(targetId, channelId, ultraGroupTypingStatus);
        callback.invoke(result);
    }

    /**
     * Reads targetId and a required timestamp, with no channel. The result event is
     * onUltraGroupMessagesClearedForAllChannel.
     */
    private void clearUltraGroupMessagesForAllChannel(JSONObject params, UniJSCallback callback) {
        String targetId = params.getString("targetId");
        long timestamp = params.getLong("timestamp");
        int result = engine.clearUltraGroupMessagesForAllChannel(targetId, timestamp);
        callback.invoke(result);
    }

    /**
     * Converts the message array like insertMessages. The reply event
     * onBatchRemoteUltraGroupMessagesLoaded splits its result into two arrays.
     */
    private void loadBatchRemoteUltraGroupMessages(JSONObject params, UniJSCallback callback) {
        JSONArray messages = params.getJSONArray("messages");
        List<RCIMIWMessage> messageList = new ArrayList<>();
        for (int i = 0; messages != null && i < messages.size(); i++) {
            messageList.add(RCIMIWPlatformConverter.convertMessage(messages.getJSONObject(i)));
        }
        int result = engine.loadBatchRemoteUltraGroupMessages(messageList);
        callback.invoke(result);
    }

    /**
     * Same expansion handling as updateMessageExpansion: "expansion" must be present and is
     * re-parsed into a HashMap.
     */
    private void updateUltraGroupMessageExpansion(JSONObject params, UniJSCallback callback) {
        String messageUId = params.getString("messageUId");
        JSONObject expansionObject = params.getJSONObject("expansion");
        Map<String, String> expansion = JSON.parseObject(
                expansionObject.toJSONString(), HashMap.class);
        int result = engine.updateUltraGroupMessageExpansion(messageUId, expansion);
        callback.invoke(result);
    }

    /**
     * Same key handling as removeMessageExpansionForKeys. The result event is
     * onUltraGroupMessageExpansionRemoved.
     */
    private void removeUltraGroupMessageExpansion(JSONObject params, UniJSCallback callback) {
        String messageUId = params.getString("messageUId");
        JSONArray keys = params.getJSONArray("keys");
        List<String> keyList = new ArrayList<>();
        for (int i = 0; keys != null && i < keys.size(); i++) {
            keyList.add(keys.getString(i));
        }
        int result = engine.removeUltraGroupMessageExpansion(messageUId, keyList);
        callback.invoke(result);
    }


    /**
     * level indexes RCIMIWLogLevel.values(). An absent level selects the first declared constant,
     * and the reply is the engine's int.
     */
    private void changeLogLevel(JSONObject params, UniJSCallback callback) {
        int level = params.getIntValue("level");
        RCIMIWLogLevel logLevel = RCIMIWLogLevel.values()[level];
        int result = engine.changeLogLevel(logLevel);
        callback.invoke(result);
    }


    /**
     * Inner (non-static) class, so its overrides can reach the enclosing module's sendEvent. Each
     * override copies its arguments into a JSONObject and fires the event named after the method.
     * Enums travel as ordinal(), messages and conversations go through the converter and a JSON
     * round trip, and maps and string lists are re-parsed into fastjson objects and arrays.
     */
    private class RCIMIWListenerImpl extends RCIMIWListener {

        @Override
        public void onMessageReceived(RCIMIWMessage message, int left, boolean offline, boolean hasPackage) {
            // "left", "offline" and "hasPackage" are forwarded exactly as the engine passes them.
            // The message goes through the same convert-and-reparse step as the create handlers.
            JSONObject params = new JSONObject();
            params.put("message", JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertMessage(message))));
            params.put("left", left);
            params.put("offline", offline);
            params.put("hasPackage", hasPackage);
            sendEvent("IRCIMIWListener:onMessageReceived", params);
        }

        @Override
        public void onConnectionStatusChanged(RCIMIWConnectionStatus status) {
            JSONObject params = new JSONObject();
            // The status is sent as its ordinal, so JavaScript has to share
            // RCIMIWConnectionStatus's declaration order to read it.
            params.put("status", status.ordinal());
            sendEvent("IRCIMIWListener:onConnectionStatusChanged", params);
        }

        @Override
        public void onConversationTopStatusSynced(RCIMIWConversationType type, String targetId,
                                                  String channelId, boolean top) {
            // Carries no code, unlike onConversationTopStatusChanged. type is sent as an ordinal
            // beside the target, channel and pinned flag.
            JSONObject params = new JSONObject();
            params.put("type", type.ordinal());
            params.put("targetId", targetId);
            params.put("channelId", channelId);
            params.put("top", top);
            sendEvent("IRCIMIWListener:onConversationTopStatusSynced", params);
        }

        @Override
        public void onRemoteMessageRecalled(RCIMIWMessage message) {
            // Wraps the converted message under "message", the same key the request handlers read
            // it from.
            JSONObject params = new JSONObject();
            params.put("message", JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertMessage(message))));
            sendEvent("IRCIMIWListener:onRemoteMessageRecalled", params);
        }

        @Override
        public void onPrivateReadReceiptReceived(String targetId, String channelId, long timestamp) {
            // timestamp stays a long in the JSON payload. No code is included.
            JSONObject params = new JSONObject();
            params.put("targetId", targetId);
            params.put("channelId", channelId);
            params.put("timestamp", timestamp);
            sendEvent("IRCIMIWListener:onPrivateReadReceiptReceived", params);
        }

        @Override
        public void onRemoteMessageExpansionUpdated(Map<String, String> expansion, RCIMIWMessage message) {
            JSONObject params = new JSONObject();
            // The expansion map is written to JSON text and parsed back into a JSONObject, so
            // JavaScript receives a plain key-value object.
            params.put("expansion", JSONObject.parseObject(JSON.toJSONString(expansion)));
            params.put("message", JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertMessage(message))));
            sendEvent("IRCIMIWListener:onRemoteMessageExpansionUpdated", params);
        }

        @Override
        public void onRemoteMessageExpansionForKeyRemoved(RCIMIWMessage message, List<String> keys) {
            JSONObject params = new JSONObject();
            params.put("message", JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertMessage(message))));
            // The key list goes through toJSONString and parseArray, which yields a fastjson
            // JSONArray of the strings.
            params.put("keys", JSON.parseArray(JSON.toJSONString(keys)));
            sendEvent("IRCIMIWListener:onRemoteMessageExpansionForKeyRemoved", params);
        }

        @Override
        public void onChatRoomMemberChanged(String roomId, List<RCIMIWChatRoomMemberAction> actions) {
            JSONObject params = new JSONObject();
            // The room id is sent under "targetId", whereas onChatRoomEntriesSynced and
            // onChatRoomEntriesChanged use "roomId".
            params.put("targetId", roomId);
            JSONArray array = new JSONArray();
            // A null actions list produces an empty array, because the null check is part of the
            // loop condition.
            for (int i = 0; actions != null && i < actions.size(); i++) {
                array.add(JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertChatRoomMemberAction(actions.get(i)))));
            }
            params.put("actions", array);
            sendEvent("IRCIMIWListener:onChatRoomMemberChanged", params);
        }

        @Override
        public void onTypingStatusChanged(RCIMIWConversationType type, String targetId, String channelId,
                                          List<RCIMIWTypingStatus> userTypingStatus) {
            JSONObject params = new JSONObject();
            params.put("type", type.ordinal());
            params.put("targetId", targetId);
            params.put("channelId", channelId);
            JSONArray array = new JSONArray();
            // Each typing status is converted with convertTypingStatus and reparsed, and the
            // converted entries are placed in list order.
            for (int i = 0; userTypingStatus != null && i < userTypingStatus.size(); i++) {
                array.add(JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertTypingStatus(userTypingStatus.get(i)))));
            }
            params.put("userTypingStatus", array);
            sendEvent("IRCIMIWListener:onTypingStatusChanged", params);
        }

        @Override
        public void onConversationReadStatusSyncMessageReceived(RCIMIWConversationType type,
                                                                String targetId, long timestamp) {
            // Carries no channelId, unlike onConversationReadStatusSynced. The timestamp is sent
            // as a long.
            JSONObject params = new JSONObject();
            params.put("type", type.ordinal());
            params.put("targetId", targetId);
            params.put("timestamp", timestamp);
            sendEvent("IRCIMIWListener:onConversationReadStatusSyncMessageReceived", params);
        }

        @Override
        public void onChatRoomEntriesSynced(String roomId) {
            JSONObject params = new JSONObject();
            // The only payload is the room id, under "roomId".
            params.put("roomId", roomId);
            sendEvent("IRCIMIWListener:onChatRoomEntriesSynced", params);
        }

        @Override
        public void onChatRoomEntriesChanged(RCIMIWChatRoomEntriesOperationType type, String roomId,
                                             Map<String, String> entries) {
            JSONObject params = new JSONObject();
            // The operation type is sent as an RCIMIWChatRoomEntriesOperationType ordinal under
            // "operationType", not "type".
            params.put("operationType", type.ordinal());
            params.put("roomId", roomId);
            params.put("entries", JSONObject.parseObject(JSON.toJSONString(entries)));
            sendEvent("IRCIMIWListener:onChatRoomEntriesChanged", params);
        }

        @Override
        public void onRemoteUltraGroupMessageExpansionUpdated(List<RCIMIWMessage> messages) {
            JSONObject params = new JSONObject();
            JSONArray array = new JSONArray();
            // The messages are converted one by one in order, and a null list gives an empty
            // "messages" array.
            for (int i = 0; messages != null && i < messages.size(); i++) {
                array.add(JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertMessage(messages.get(i)))));
            }
            params.put("messages", array);
            sendEvent("IRCIMIWListener:onRemoteUltraGroupMessageExpansionUpdated", params);
        }

        @Override
        public void onRemoteUltraGroupMessageModified(List<RCIMIWMessage> messages) {
            JSONObject params = new JSONObject();
            JSONArray array = new JSONArray();
            // Same packaging as onRemoteUltraGroupMessageExpansionUpdated, under a different event
            // name.
            for (int i = 0; messages != null && i < messages.size(); i++) {
                array.add(JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertMessage(messages.get(i)))));
            }
            params.put("messages", array);
            sendEvent("IRCIMIWListener:onRemoteUltraGroupMessageModified", params);
        }

        @Override
        public void onRemoteUltraGroupMessageRecalled(List<RCIMIWMessage> messages) {
            JSONObject params = new JSONObject();
            JSONArray array = new JSONArray();
            // Same array packaging again. Only the event name tells JavaScript that these messages
            // were recalled.
            for (int i = 0; messages != null && i < messages.size(); i++) {
                array.add(JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertMessage(messages.get(i)))));
            }
            params.put("messages", array);
            sendEvent("IRCIMIWListener:onRemoteUltraGroupMessageRecalled", params);
        }

        @Override
        public void onUltraGroupReadTimeReceived(String targetId, String channelId, long timestamp) {
            JSONObject params = new JSONObject();
            params.put("targetId", targetId);
            params.put("channelId", channelId);
            // targetId, channelId and timestamp are forwarded without a code.
            params.put("timestamp", timestamp);
            sendEvent("IRCIMIWListener:onUltraGroupReadTimeReceived", params);
        }

        @Override
        public void onUltraGroupTypingStatusChanged(List<RCIMIWUltraGroupTypingStatusInfo> info) {
            JSONObject params = new JSONObject();
            JSONArray array = new JSONArray();
            for (int i = 0; info != null && i < info.size(); i++) {
                // Each info object is converted with convertUltraGroupTypingStatusInfo and
                // reparsed, and the array keeps the list order.
                array.add(JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertUltraGroupTypingStatusInfo(info.get(i)))));
            }
            params.put("info", array);
            sendEvent("IRCIMIWListener:onUltraGroupTypingStatusChanged", params);
        }

        @Override
        public void onMessageBlocked(RCIMIWBlockedMessageInfo info) {
            JSONObject params = new JSONObject();
            // The blocked-message info is converted with convertBlockedMessageInfo and wrapped
            // under "info".
            params.put("info", JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertBlockedMessageInfo(info))));
            sendEvent("IRCIMIWListener:onMessageBlocked", params);
        }

        @Override
        public void onChatRoomStatusChanged(String targetId, RCIMIWChatRoomStatus status) {
            JSONObject params = new JSONObject();
            params.put("targetId", targetId);
            // The status is an RCIMIWChatRoomStatus ordinal, keyed beside the room's targetId.
            params.put("status", status.ordinal());
            sendEvent("IRCIMIWListener:onChatRoomStatusChanged", params);
        }

        @Override
        public void onGroupMessageReadReceiptRequestReceived(String targetId, String messageUId) {
            JSONObject params = new JSONObject();
            // Forwards targetId and messageUId with no code.
            params.put("targetId", targetId);
            params.put("messageUId", messageUId);
            sendEvent("IRCIMIWListener:onGroupMessageReadReceiptRequestReceived", params);
        }

        @Override
        public void onGroupMessageReadReceiptResponseReceived(String targetId, String messageUId,
                                                              Map<String, Long> respondUserIds) {
            JSONObject params = new JSONObject();
            params.put("targetId", targetId);
            params.put("messageUId", messageUId);
            // The respondUserIds map, with Long values, is reparsed into a JSONObject keyed by
            // user id.
            params.put("respondUserIds", JSONObject.parseObject(JSON.toJSONString(respondUserIds)));
            sendEvent("IRCIMIWListener:onGroupMessageReadReceiptResponseReceived", params);
        }

        @Override
        public void onConnected(int errorCode, String userId) {
            JSONObject params = new JSONObject();
            // The connection outcome goes under "code", the same key used by the other result
            // events.
            params.put("code", errorCode);
            params.put("userId", userId);
            sendEvent("IRCIMIWListener:onConnected", params);
        }

        @Override
        public void onDatabaseOpened(int errorCode) {
            JSONObject params = new JSONObject();
            // The payload is only the code from the engine.
            params.put("code", errorCode);
            sendEvent("IRCIMIWListener:onDatabaseOpened", params);
        }

        @Override
        public void onConversationLoaded(int errorCode, RCIMIWConversationType type, String targetId,
                                         String channelId, RCIMIWConversation conversation) {
            // Echoes the request's conversation key and adds the converted conversation. Together
            // these let JavaScript pair the event with loadConversation.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("type", type.ordinal());
            params.put("targetId", targetId);
            params.put("channelId", channelId);
            params.put("conversation", JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertConversation(conversation))));
            sendEvent("IRCIMIWListener:onConversationLoaded", params);
        }

        @Override
        public void onConversationsLoaded(int errorCode, List<RCIMIWConversationType> types,
                                          String channelId, long startTime,
                                          int count, List<RCIMIWConversation> conversations) {
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            JSONArray typesArray = new JSONArray();
            // The types are echoed back as ordinals in the order the engine lists them, the
            // inverse of the decoding in loadConversations.
            for (int i = 0; types != null && i < types.size(); i++) {
                typesArray.add(types.get(i).ordinal());
            }
            params.put("conversationTypes", typesArray);
            params.put("channelId", channelId);
            params.put("startTime", startTime);
            params.put("count", count);
            JSONArray conversationsArray = new JSONArray();
            // Each conversation goes through convertConversation and a reparse. A null list gives
            // an empty array.
            for (int i = 0; conversations != null && i < conversations.size(); i++) {
                conversationsArray.add(JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertConversation(conversations.get(i)))));
            }
            params.put("conversations", conversationsArray);
            sendEvent("IRCIMIWListener:onConversationsLoaded", params);
        }

        @Override
        public void onConversationRemoved(int errorCode, RCIMIWConversationType type,
                                          String targetId, String channelId) {
            // Echoes the removed conversation's key with the engine's code.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("type", type.ordinal());
            params.put("targetId", targetId);
            params.put("channelId", channelId);
            sendEvent("IRCIMIWListener:onConversationRemoved", params);
        }

        @Override
        public void onConversationsRemoved(int errorCode,
                                           List<RCIMIWConversationType> types, String channelId) {
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            // Echoes the types as ordinals so that JavaScript can match this event to
            // removeConversations.
            JSONArray typesArray = new JSONArray();
            for (int i = 0; types != null && i < types.size(); i++) {
                typesArray.add(types.get(i).ordinal());
            }
            params.put("conversationTypes", typesArray);
            params.put("channelId", channelId);
            sendEvent("IRCIMIWListener:onConversationsRemoved", params);
        }

        @Override
        public void onTotalUnreadCountLoaded(int errorCode, String channelId, int count) {
            // Sends code, channelId and count. channelId is forwarded exactly as received,
            // including null.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("channelId", channelId);
            params.put("count", count);
            sendEvent("IRCIMIWListener:onTotalUnreadCountLoaded", params);
        }

        @Override
        public void onUnreadCountLoaded(int errorCode, RCIMIWConversationType type,
                                        String targetId, String channelId, int count) {
            // Echoes the full conversation key together with the count.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("type", type.ordinal());
            params.put("targetId", targetId);
            params.put("channelId", channelId);
            params.put("count", count);
            sendEvent("IRCIMIWListener:onUnreadCountLoaded", params);
        }

        @Override
        public void onUnreadCountByConversationTypesLoaded(int errorCode,
                                                           List<RCIMIWConversationType> types, String channelId,
                                                           boolean contain, int count) {
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            // Echoes the type list, channelId and contain flag exactly as the request sent them,
            // beside the count.
            JSONArray typesArray = new JSONArray();
            for (int i = 0; types != null && i < types.size(); i++) {
                typesArray.add(types.get(i).ordinal());
            }
            params.put("conversationTypes", typesArray);
            params.put("channelId", channelId);
            params.put("contain", contain);
            params.put("count", count);
            sendEvent("IRCIMIWListener:onUnreadCountByConversationTypesLoaded", params);
        }

        @Override
        public void onUnreadMentionedCountLoaded(int errorCode, RCIMIWConversationType type,
                                                 String targetId, String channelId, int count) {
            // Same payload shape as onUnreadCountLoaded, under its own event name.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("type", type.ordinal());
            params.put("targetId", targetId);
            params.put("channelId", channelId);
            params.put("count", count);
            sendEvent("IRCIMIWListener:onUnreadMentionedCountLoaded", params);
        }

        @Override
        public void onUltraGroupAllUnreadCountLoaded(int errorCode, int count) {
            // Sends only code and count, because the request had no parameters.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("count", count);
            sendEvent("IRCIMIWListener:onUltraGroupAllUnreadCountLoaded", params);
        }

        @Override
        public void onUltraGroupAllUnreadMentionedCountLoaded(int errorCode, int count) {
            // Sends code and count, like onUltraGroupAllUnreadCountLoaded.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("count", count);
            sendEvent("IRCIMIWListener:onUltraGroupAllUnreadMentionedCountLoaded", params);
        }

        @Override
        public void onUnreadCountCleared(int errorCode, RCIMIWConversationType type, String targetId,
                                         String channelId, long timestamp) {
            // Echoes the timestamp passed to clearUnreadCount with the conversation key.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("type", type.ordinal());
            params.put("targetId", targetId);
            params.put("channelId", channelId);
            params.put("timestamp", timestamp);
            sendEvent("IRCIMIWListener:onUnreadCountCleared", params);
        }

        @Override
        public void onDraftMessageSaved(int errorCode, RCIMIWConversationType type,
                                        String targetId, String channelId, String draft) {
            // The saved draft is echoed back under "draft".
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("type", type.ordinal());
            params.put("targetId", targetId);
            params.put("channelId", channelId);
            params.put("draft", draft);
            sendEvent("IRCIMIWListener:onDraftMessageSaved", params);
        }

        @Override
        public void onDraftMessageCleared(int errorCode, RCIMIWConversationType type,
                                          String targetId, String channelId) {
            // The conversation key and the code are the whole payload.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("type", type.ordinal());
            params.put("targetId", targetId);
            params.put("channelId", channelId);
            sendEvent("IRCIMIWListener:onDraftMessageCleared", params);
        }

        @Override
        public void onDraftMessageLoaded(int errorCode, RCIMIWConversationType type,
                                         String targetId, String channelId, String draft) {
            // The loaded draft text arrives under "draft", the same key onDraftMessageSaved uses.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("type", type.ordinal());
            params.put("targetId", targetId);
            params.put("channelId", channelId);
            params.put("draft", draft);
            sendEvent("IRCIMIWListener:onDraftMessageLoaded", params);
        }

        @Override
        public void onBlockedConversationsLoaded(int errorCode,
                                                 List<RCIMIWConversationType> types, String channelId,
                                                 List<RCIMIWConversation> conversations) {
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            // The types are echoed as ordinals before the converted conversations, as in
            // onConversationsLoaded.
            JSONArray typesArray = new JSONArray();
            for (int i = 0; types != null && i < types.size(); i++) {
                typesArray.add(types.get(i).ordinal());
            }
            params.put("conversationTypes", typesArray);
            params.put("channelId", channelId);
            JSONArray conversationsArray = new JSONArray();
            for (int i = 0; conversations != null && i < conversations.size(); i++) {
                conversationsArray.add(JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertConversation(conversations.get(i)))));
            }
            params.put("conversations", conversationsArray);
            sendEvent("IRCIMIWListener:onBlockedConversationsLoaded", params);
        }

        @Override
        public void onConversationTopStatusChanged(int errorCode, RCIMIWConversationType type,
                                                   String targetId, String channelId, boolean top) {
            // Echoes the pinned flag that was requested, with the engine's code.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("type", type.ordinal());
            params.put("targetId", targetId);
            params.put("channelId", channelId);
            params.put("top", top);
            sendEvent("IRCIMIWListener:onConversationTopStatusChanged", params);
        }

        @Override
        public void onConversationTopStatusLoaded(int errorCode, RCIMIWConversationType type,
                                                  String targetId, String channelId, boolean top) {
            // The "top" key carries the loaded pinned flag.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("type", type.ordinal());
            params.put("targetId", targetId);
            params.put("channelId", channelId);
            params.put("top", top);
            sendEvent("IRCIMIWListener:onConversationTopStatusLoaded", params);
        }

        @Override
        public void onConversationReadStatusSynced(int errorCode, RCIMIWConversationType type,
                                                   String targetId, String channelId, long timestamp) {
            // Echoes the synced timestamp with the conversation key and the code.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("type", type.ordinal());
            params.put("targetId", targetId);
            params.put("channelId", channelId);
            params.put("timestamp", timestamp);
            sendEvent("IRCIMIWListener:onConversationReadStatusSynced", params);
        }

        @Override
        public void onMessageAttached(RCIMIWMessage message) {
            // Carries only the converted message, with no code.
            JSONObject params = new JSONObject();
            params.put("message", JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertMessage(message))));
            sendEvent("IRCIMIWListener:onMessageAttached", params);
        }

        @Override
        public void onMessageSent(int errorCode, RCIMIWMessage message) {
            // The code and the converted message are sent together under "code" and "message".
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("message", JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertMessage(message))));
            sendEvent("IRCIMIWListener:onMessageSent", params);
        }

        @Override
        public void onMediaMessageAttached(RCIMIWMediaMessage message) {
            // Converted with convertMediaMessage, so it includes the media fields.
            JSONObject params = new JSONObject();
            params.put("message", JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertMediaMessage(message))));
            sendEvent("IRCIMIWListener:onMediaMessageAttached", params);
        }

        @Override
        public void onMediaMessageSending(RCIMIWMediaMessage message, int progress) {
            // progress is forwarded exactly as the engine passes it, beside the converted media
            // message.
            JSONObject params = new JSONObject();
            params.put("message", JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertMediaMessage(message))));
            params.put("progress", progress);
            sendEvent("IRCIMIWListener:onMediaMessageSending", params);
        }

        @Override
        public void onSendingMediaMessageCanceled(int errorCode, RCIMIWMediaMessage message) {
            // A cancelled send reports its code and the converted media message.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("message", JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertMediaMessage(message))));
            sendEvent("IRCIMIWListener:onSendingMediaMessageCanceled", params);
        }

        @Override
        public void onMediaMessageSent(int errorCode, RCIMIWMediaMessage message) {
            // Reports the final send outcome for a media message.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("message", JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertMediaMessage(message))));
            sendEvent("IRCIMIWListener:onMediaMessageSent", params);
        }

        @Override
        public void onMediaMessageDownloading(RCIMIWMediaMessage message, int progress) {
            // Same shape as onMediaMessageSending, but for downloads.
            JSONObject params = new JSONObject();
            params.put("message", JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertMediaMessage(message))));
            params.put("progress", progress);
            sendEvent("IRCIMIWListener:onMediaMessageDownloading", params);
        }

        @Override
        public void onMediaMessageDownloaded(int errorCode, RCIMIWMediaMessage message) {
            // The final download outcome, with the converted media message.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("message", JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertMediaMessage(message))));
            sendEvent("IRCIMIWListener:onMediaMessageDownloaded", params);
        }

        @Override
        public void onDownloadingMediaMessageCanceled(int errorCode, RCIMIWMediaMessage message) {
            // A cancelled download reports its code and the message.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("message", JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertMediaMessage(message))));
            sendEvent("IRCIMIWListener:onDownloadingMediaMessageCanceled", params);
        }

        @Override
        public void onMessagesLoaded(int errorCode, RCIMIWConversationType type, String targetId,
                                     String channelId, long sentTime,
                                     RCIMIWTimeOrder order, List<RCIMIWMessage> messages) {
            // The order is sent back as an RCIMIWTimeOrder ordinal, and sentTime as a long,
            // matching the keys loadMessages reads.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("type", type.ordinal());
            params.put("targetId", targetId);
            params.put("channelId", channelId);
            params.put("sentTime", sentTime);
            params.put("order", order.ordinal());
            JSONArray messagesArray = new JSONArray();
            // The loaded messages are converted in list order. A null list gives an empty array.
            for (int i = 0; messages != null && i < messages.size(); i++) {
                messagesArray.add(JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertMessage(messages.get(i)))));
            }
            params.put("messages", messagesArray);
            sendEvent("IRCIMIWListener:onMessagesLoaded", params);
        }

        @Override
        public void onUnreadMentionedMessagesLoaded(int errorCode, RCIMIWConversationType type,
                                                    String targetId, String channelId, List<RCIMIWMessage> messages) {
            // Echoes the conversation key beside the converted mentioned messages.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("type", type.ordinal());
            params.put("targetId", targetId);
            params.put("channelId", channelId);
            JSONArray messagesArray = new JSONArray();
            for (int i = 0; messages != null && i < messages.size(); i++) {
                messagesArray.add(JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertMessage(messages.get(i)))));
            }
            params.put("messages", messagesArray);
            sendEvent("IRCIMIWListener:onUnreadMentionedMessagesLoaded", params);
        }

        @Override
        public void onFirstUnreadMessageLoaded(int errorCode, RCIMIWConversationType type,
                                               String targetId, String channelId, RCIMIWMessage message) {
            // The single first unread message is converted and wrapped under "message".
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("type", type.ordinal());
            params.put("targetId", targetId);
            params.put("channelId", channelId);
            params.put("message", JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertMessage(message))));
            sendEvent("IRCIMIWListener:onFirstUnreadMessageLoaded", params);
        }

        @Override
        public void onMessageInserted(int errorCode, RCIMIWMessage message) {
            // Reports the insert outcome with the converted message.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("message", JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertMessage(message))));
            sendEvent("IRCIMIWListener:onMessageInserted", params);
        }

        @Override
        public void onMessagesInserted(int errorCode, List<RCIMIWMessage> messages) {
            // Converts the inserted list in order under "messages".
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            JSONArray messagesArray = new JSONArray();
            for (int i = 0; messages != null && i < messages.size(); i++) {
                messagesArray.add(JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertMessage(messages.get(i)))));
            }
            params.put("messages", messagesArray);
            sendEvent("IRCIMIWListener:onMessagesInserted", params);
        }

        @Override
        public void onMessageCleared(int errorCode, RCIMIWConversationType type, String targetId,
                                     String channelId, long timestamp) {
            // Echoes the clear timestamp and the conversation key. The policy is not included.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("type", type.ordinal());
            params.put("targetId", targetId);
            params.put("channelId", channelId);
            params.put("timestamp", timestamp);
            sendEvent("IRCIMIWListener:onMessageCleared", params);
        }

        @Override
        public void onLocalMessagesDeleted(int errorCode, List<RCIMIWMessage> messages) {
            // The deleted local messages are converted back and sent with the code.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            JSONArray messagesArray = new JSONArray();
            for (int i = 0; messages != null && i < messages.size(); i++) {
                messagesArray.add(JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertMessage(messages.get(i)))));
            }
            params.put("messages", messagesArray);
            sendEvent("IRCIMIWListener:onLocalMessagesDeleted", params);
        }

        @Override
        public void onMessagesDeleted(int errorCode, RCIMIWConversationType type, String targetId,
                                      String channelId, List<RCIMIWMessage> messages) {
            // Echoes the conversation key and the converted messages.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("type", type.ordinal());
            params.put("targetId", targetId);
            params.put("channelId", channelId);
            JSONArray messagesArray = new JSONArray();
            for (int i = 0; messages != null && i < messages.size(); i++) {
                messagesArray.add(JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertMessage(messages.get(i)))));
            }
            params.put("messages", messagesArray);
            sendEvent("IRCIMIWListener:onMessagesDeleted", params);
        }

        @Override
        public void onMessageRecalled(int errorCode, RCIMIWMessage message) {
            // The recalled message is sent in its converted form.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("message", JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertMessage(message))));
            sendEvent("IRCIMIWListener:onMessageRecalled", params);
        }

        @Override
        public void onPrivateReadReceiptMessageSent(int errorCode, String targetId,
                                                    String channelId, long timestamp) {
            // Echoes targetId, channelId and timestamp from the read-receipt request.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("targetId", targetId);
            params.put("channelId", channelId);
            params.put("timestamp", timestamp);
            sendEvent("IRCIMIWListener:onPrivateReadReceiptMessageSent", params);
        }

        @Override
        public void onMessageExpansionUpdated(int errorCode, String messageUId,
                                               Map<String, String> expansion) {
            // The expansion map is reparsed into a JSONObject beside the messageUId.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("messageUId", messageUId);
            params.put("expansion", JSONObject.parseObject(JSON.toJSONString(expansion)));
            sendEvent("IRCIMIWListener:onMessageExpansionUpdated", params);
        }

        @Override
        public void onMessageExpansionForKeysRemoved(int errorCode, String messageUId,
                                                      List<String> keys) {
            // The removed keys go out as a JSONArray.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("messageUId", messageUId);
            params.put("keys", JSON.parseArray(JSON.toJSONString(keys)));
            sendEvent("IRCIMIWListener:onMessageExpansionForKeysRemoved", params);
        }

        @Override
        public void onMessageReceiveStatusChanged(int errorCode, long messageId) {
            // messageId is a long here, while changeMessageReceiveStatus reads it as an int.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("messageId", messageId);
            sendEvent("IRCIMIWListener:onMessageReceiveStatusChanged", params);
        }

        @Override
        public void onMessageSentStatusChanged(int errorCode, long messageId) {
            // Same shape as onMessageReceiveStatusChanged, reporting the sent-status change.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("messageId", messageId);
            sendEvent("IRCIMIWListener:onMessageSentStatusChanged", params);
        }

        @Override
        public void onChatRoomJoined(int errorCode, String targetId) {
            // Reports the join outcome with the room's targetId.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("targetId", targetId);
            sendEvent("IRCIMIWListener:onChatRoomJoined", params);
        }

        @Override
        public void onChatRoomJoining(String targetId) {
            // Carries only the targetId, with no code.
            JSONObject params = new JSONObject();
            params.put("targetId", targetId);
            sendEvent("IRCIMIWListener:onChatRoomJoining", params);
        }

        @Override
        public void onChatRoomLeft(int errorCode, String targetId) {
            // Reports the leave outcome with the targetId.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("targetId", targetId);
            sendEvent("IRCIMIWListener:onChatRoomLeft", params);
        }

        @Override
        public void onChatRoomMessagesLoaded(int errorCode, String targetId,
                                             List<RCIMIWMessage> messages, long syncTime) {
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("targetId", targetId);
            // The messages are converted in order, and syncTime is added after them as a long.
            JSONArray messagesArray = new JSONArray();
            for (int i = 0; messages != null && i < messages.size(); i++) {
                messagesArray.add(JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertMessage(messages.get(i)))));
            }
            params.put("messages", messagesArray);
            params.put("syncTime", syncTime);
            sendEvent("IRCIMIWListener:onChatRoomMessagesLoaded", params);
        }

        @Override
        public void onChatRoomEntryAdded(int errorCode, String targetId, String key) {
            JSONObject params = new JSONObject();
            // Echoes the key that was added, with the code.
            params.put("code", errorCode);
            params.put("targetId", targetId);
            params.put("key", key);
            sendEvent("IRCIMIWListener:onChatRoomEntryAdded", params);
        }

        @Override
        public void onChatRoomEntriesAdded(int errorCode, String targetId, Map<String, String> entries,
                                            Map<String, Integer> errorEntries) {
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("targetId", targetId);
            // Both maps are reparsed into JSONObjects. errorEntries holds integer values keyed by
            // entry key.
            params.put("entries", JSONObject.parseObject(JSON.toJSONString(entries)));
            params.put("errorEntries", JSONObject.parseObject(JSON.toJSONString(errorEntries)));
            sendEvent("IRCIMIWListener:onChatRoomEntriesAdded", params);
        }

        @Override
        public void onChatRoomEntryLoaded(int errorCode, String targetId, Map<String, String> entry) {
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("targetId", targetId);
            // The single loaded entry is sent as a map under "entry".
            params.put("entry", JSONObject.parseObject(JSON.toJSONString(entry)));
            sendEvent("IRCIMIWListener:onChatRoomEntryLoaded", params);
        }

        @Override
        public void onAllChatRoomEntriesLoaded(int errorCode, String targetId,
                                               Map<String, String> entries) {
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("targetId", targetId);
            // The full entry map goes under "entries".
            params.put("entries", JSONObject.parseObject(JSON.toJSONString(entries)));
            sendEvent("IRCIMIWListener:onAllChatRoomEntriesLoaded", params);
        }

        @Override
        public void onChatRoomEntryRemoved(int errorCode, String targetId, String key) {
            // Echoes the removed key, with the code.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("targetId", targetId);
            params.put("key", key);
            sendEvent("IRCIMIWListener:onChatRoomEntryRemoved", params);
        }

        @Override
        public void onChatRoomEntriesRemoved(int errorCode, String targetId, List<String> keys) {
            // The removed keys are sent as a JSONArray.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("targetId", targetId);
            params.put("keys", JSON.parseArray(JSON.toJSONString(keys)));
            sendEvent("IRCIMIWListener:onChatRoomEntriesRemoved", params);
        }

        @Override
        public void onBlacklistAdded(int errorCode, String userId) {
            // Echoes the added user id, with the code.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("userId", userId);
            sendEvent("IRCIMIWListener:onBlacklistAdded", params);
        }

        @Override
        public void onBlacklistRemoved(int errorCode, String userId) {
            // Echoes the removed user id, with the code.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("userId", userId);
            sendEvent("IRCIMIWListener:onBlacklistRemoved", params);
        }

        @Override
        public void onBlacklistStatusLoaded(int errorCode, String userId,
                                            RCIMIWBlacklistStatus status) {
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("userId", userId);
            // The status is an RCIMIWBlacklistStatus ordinal.
            params.put("status", status.ordinal());
            sendEvent("IRCIMIWListener:onBlacklistStatusLoaded", params);
        }

        @Override
        public void onBlacklistLoaded(int errorCode, List<String> userIds) {
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            // The user ids are reparsed into a JSONArray of strings.
            params.put("userIds", JSON.parseArray(JSON.toJSONString(userIds)));
            sendEvent("IRCIMIWListener:onBlacklistLoaded", params);
        }

        @Override
        public void onMessagesSearched(int errorCode, RCIMIWConversationType type, String targetId,
                                       String channelId, String keyword,
                                       long startTime, int count, List<RCIMIWMessage> messages) {
            // Echoes every search parameter (type ordinal, key, keyword, startTime, count) so that
            // JavaScript can match the result.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("type", type.ordinal());
            params.put("targetId", targetId);
            params.put("channelId", channelId);
            params.put("keyword", keyword);
            params.put("startTime", startTime);
            params.put("count", count);
            JSONArray messagesArray = new JSONArray();
            for (int i = 0; messages != null && i < messages.size(); i++) {
                messagesArray.add(JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertMessage(messages.get(i)))));
            }
            params.put("messages", messagesArray);
            sendEvent("IRCIMIWListener:onMessagesSearched", params);
        }

        @Override
        public void onMessagesSearchedByTimeRange(int errorCode, RCIMIWConversationType type,
                                                  String targetId, String channelId, String keyword,
                                                  long startTime, long endTime, int offset,
                                                  int count, List<RCIMIWMessage> messages) {
            // Echoes the time range, offset and count from searchMessagesByTimeRange beside the
            // messages.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("type", type.ordinal());
            params.put("targetId", targetId);
            params.put("channelId", channelId);
            params.put("keyword", keyword);
            params.put("startTime", startTime);
            params.put("endTime", endTime);
            params.put("offset", offset);
            params.put("count", count);
            JSONArray messagesArray = new JSONArray();
            for (int i = 0; messages != null && i < messages.size(); i++) {
                messagesArray.add(JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertMessage(messages.get(i)))));
            }
            params.put("messages", messagesArray);
            sendEvent("IRCIMIWListener:onMessagesSearchedByTimeRange", params);
        }

        @Override
        public void onMessagesSearchedByUserId(int errorCode, String userId, RCIMIWConversationType type,
                                               String targetId, String channelId,
                                               long startTime, int count, List<RCIMIWMessage> messages) {
            // Echoes userId first, then the conversation key, startTime and count.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("userId", userId);
            params.put("type", type.ordinal());
            params.put("targetId", targetId);
            params.put("channelId", channelId);
            params.put("startTime", startTime);
            params.put("count", count);
            JSONArray messagesArray = new JSONArray();
            for (int i = 0; messages != null && i < messages.size(); i++) {
                messagesArray.add(JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertMessage(messages.get(i)))));
            }
            params.put("messages", messagesArray);
            sendEvent("IRCIMIWListener:onMessagesSearchedByUserId", params);
        }

        @Override
        public void onConversationsSearched(int errorCode, List<RCIMIWConversationType> types,
                                            String channelId, List<RCIMIWMessageType> messageTypes,
                                            String keyword, List<RCIMIWSearchConversationResult> conversations) {
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            // The conversation types and message types go back as two separate ordinal arrays.
            JSONArray typesArray = new JSONArray();
            for (int i = 0; types != null && i < types.size(); i++) {
                typesArray.add(types.get(i).ordinal());
            }
            params.put("conversationTypes", typesArray);
            params.put("channelId", channelId);
            JSONArray messageTypesArray = new JSONArray();
            for (int i = 0; messageTypes != null && i < messageTypes.size(); i++) {
                messageTypesArray.add(messageTypes.get(i).ordinal());
            }
            params.put("messageTypes", messageTypesArray);
            params.put("keyword", keyword);
            JSONArray conversationsArray = new JSONArray();
            // The search results are converted with convertSearchConversationResult, not
            // convertConversation.
            for (int i = 0; conversations != null && i < conversations.size(); i++) {
                conversationsArray.add(JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertSearchConversationResult(conversations.get(i)))));
            }
            params.put("conversations", conversationsArray);
            sendEvent("IRCIMIWListener:onConversationsSearched", params);
        }

        @Override
        public void onGroupReadReceiptRequestSent(int errorCode, RCIMIWMessage message) {
            // Sends the converted request message with the code.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("message", JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertMessage(message))));
            sendEvent("IRCIMIWListener:onGroupReadReceiptRequestSent", params);
        }

        @Override
        public void onGroupReadReceiptResponseSent(int errorCode, String targetId,
                                                   String channelId, List<RCIMIWMessage> messages) {
            // Echoes targetId and channelId with the converted response messages.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("targetId", targetId);
            params.put("channelId", channelId);
            JSONArray messagesArray = new JSONArray();
            for (int i = 0; messages != null && i < messages.size(); i++) {
                messagesArray.add(JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertMessage(messages.get(i)))));
            }
            params.put("messages", messagesArray);
            sendEvent("IRCIMIWListener:onGroupReadReceiptResponseSent", params);
        }

        @Override
        public void onNotificationQuietHoursChanged(int errorCode, String startTime,
                                                    int spanMinutes,
                                                    RCIMIWPushNotificationQuietHoursLevel level) {
            // The span is written under "spanMins" and the level as a quiet-hours ordinal,
            // mirroring the request keys.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("startTime", startTime);
            params.put("spanMins", spanMinutes);
            params.put("level", level.ordinal());
            sendEvent("IRCIMIWListener:onNotificationQuietHoursChanged", params);
        }

        @Override
        public void onNotificationQuietHoursRemoved(int errorCode) {
            // The payload is only the code.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            sendEvent("IRCIMIWListener:onNotificationQuietHoursRemoved", params);
        }

        @Override
        public void onNotificationQuietHoursLoaded(int errorCode, String startTime, int spanMinutes,
                                                   RCIMIWPushNotificationQuietHoursLevel level) {
            // Uses the same three keys as onNotificationQuietHoursChanged, so JavaScript can read
            // both events alike.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("startTime", startTime);
            params.put("spanMins", spanMinutes);
            params.put("level", level.ordinal());
            sendEvent("IRCIMIWListener:onNotificationQuietHoursLoaded", params);
        }

        @Override
        public void onConversationNotificationLevelChanged(int errorCode, RCIMIWConversationType type,
                                                           String targetId, String channelId,
                                                           RCIMIWPushNotificationLevel level) {
            // The level is sent as an RCIMIWPushNotificationLevel ordinal beside the conversation
            // key.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("type", type.ordinal());
            params.put("targetId", targetId);
            params.put("channelId", channelId);
            params.put("level", level.ordinal());
            sendEvent("IRCIMIWListener:onConversationNotificationLevelChanged", params);
        }

        @Override
        public void onConversationNotificationLevelLoaded(int errorCode, RCIMIWConversationType type,
                                                          String targetId, String channelId,
                                                          RCIMIWPushNotificationLevel level) {
            // Same payload shape as the changed event, under its own event name.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("type", type.ordinal());
            params.put("targetId", targetId);
            params.put("channelId", channelId);
            params.put("level", level.ordinal());
            sendEvent("IRCIMIWListener:onConversationNotificationLevelLoaded", params);
        }

        @Override
        public void onConversationTypeNotificationLevelChanged(int errorCode, RCIMIWConversationType type,
                                                               RCIMIWPushNotificationLevel level) {
            // Only the type and level ordinals are sent, with no target or channel.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("type", type.ordinal());
            params.put("level", level.ordinal());
            sendEvent("IRCIMIWListener:onConversationTypeNotificationLevelChanged", params);
        }

        @Override
        public void onConversationTypeNotificationLevelLoaded(int errorCode, RCIMIWConversationType type,
                                                              RCIMIWPushNotificationLevel level) {
            // Mirrors onConversationTypeNotificationLevelChanged, reporting a loaded value.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("type", type.ordinal());
            params.put("level", level.ordinal());
            sendEvent("IRCIMIWListener:onConversationTypeNotificationLevelLoaded", params);
        }

        @Override
        public void onUltraGroupDefaultNotificationLevelChanged(int errorCode, String targetId,
                                                                RCIMIWPushNotificationLevel level) {
            // Sends targetId and the level ordinal.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("targetId", targetId);
            params.put("level", level.ordinal());
            sendEvent("IRCIMIWListener:onUltraGroupDefaultNotificationLevelChanged", params);
        }

        @Override
        public void onUltraGroupDefaultNotificationLevelLoaded(int errorCode, String targetId,
                                                               RCIMIWPushNotificationLevel level) {
            // The loaded default level for the target, as an ordinal.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("targetId", targetId);
            params.put("level", level.ordinal());
            sendEvent("IRCIMIWListener:onUltraGroupDefaultNotificationLevelLoaded", params);
        }

        @Override
        public void onUltraGroupChannelDefaultNotificationLevelChanged(int errorCode, String targetId,
                                                                       String channelId, RCIMIWPushNotificationLevel level) {
            // Adds channelId to the ultra group default payload.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("targetId", targetId);
            params.put("channelId", channelId);
            params.put("level", level.ordinal());
            sendEvent("IRCIMIWListener:onUltraGroupChannelDefaultNotificationLevelChanged", params);
        }

        @Override
        public void onUltraGroupChannelDefaultNotificationLevelLoaded(int errorCode, String targetId,
                                                                      String channelId, RCIMIWPushNotificationLevel level) {
            // Echoes targetId and channelId with the loaded level ordinal.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("targetId", targetId);
            params.put("channelId", channelId);
            params.put("level", level.ordinal());
            sendEvent("IRCIMIWListener:onUltraGroupChannelDefaultNotificationLevelLoaded", params);
        }

        @Override
        public void onPushContentShowStatusChanged(int errorCode, boolean showContent) {
            // Echoes the showContent flag with the code.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("showContent", showContent);
            sendEvent("IRCIMIWListener:onPushContentShowStatusChanged", params);
        }

        @Override
        public void onPushLanguageChanged(int errorCode, String language) {
            // Echoes the language string.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("language", language);
            sendEvent("IRCIMIWListener:onPushLanguageChanged", params);
        }

        @Override
        public void onPushReceiveStatusChanged(int errorCode, boolean receive) {
            // Echoes the receive flag.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("receive", receive);
            sendEvent("IRCIMIWListener:onPushReceiveStatusChanged", params);
        }

        @Override
        public void onMessageCountLoaded(int errorCode, RCIMIWConversationType type,
                                         String targetId, String channelId, int count) {
            // The message count arrives beside the conversation key.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("type", type.ordinal());
            params.put("targetId", targetId);
            params.put("channelId", channelId);
            params.put("count", count);
            sendEvent("IRCIMIWListener:onMessageCountLoaded", params);
        }

        @Override
        public void onTopConversationsLoaded(int errorCode,
                                             List<RCIMIWConversationType> types,
                                             String channelId,
                                             List<RCIMIWConversation> conversations) {
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            // Echoes the type ordinals, then the converted pinned conversations.
            JSONArray typesArray = new JSONArray();
            for (int i = 0; types != null && i < types.size(); i++) {
                typesArray.add(types.get(i).ordinal());
            }
            params.put("conversationTypes", typesArray);
            params.put("channelId", channelId);
            JSONArray conversationsArray = new JSONArray();
            for (int i = 0; conversations != null && i < conversations.size(); i++) {
                conversationsArray.add(JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertConversation(conversations.get(i)))));
            }
            params.put("conversations", conversationsArray);
            sendEvent("IRCIMIWListener:onTopConversationsLoaded", params);
        }

        @Override
        public void onGroupMessageToDesignatedUsersAttached(RCIMIWMessage message) {
            // Carries only the converted message, with no code.
            JSONObject params = new JSONObject();
            params.put("message", JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertMessage(message))));
            sendEvent("IRCIMIWListener:onGroupMessageToDesignatedUsersAttached", params);
        }

        @Override
        public void onGroupMessageToDesignatedUsersSent(int errorCode, RCIMIWMessage message) {
            // Reports the send outcome for a message sent to chosen users.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("message", JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertMessage(message))));
            sendEvent("IRCIMIWListener:onGroupMessageToDesignatedUsersSent", params);
        }

        @Override
        public void onUltraGroupReadStatusSynced(int errorCode, String targetId, String channelId,
                                                 long timestamp) {
            // Echoes targetId, channelId and timestamp with the code.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("targetId", targetId);
            params.put("channelId", channelId);
            params.put("timestamp", timestamp);
            sendEvent("IRCIMIWListener:onUltraGroupReadStatusSynced", params);
        }

        @Override
        public void onConversationsLoadedForAllChannel(int errorCode,
                                                       RCIMIWConversationType type, String targetId,
                                                       List<RCIMIWConversation> conversations) {
            // Echoes the type ordinal and targetId, with no channelId, beside the converted
            // conversations.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("type", type.ordinal());
            params.put("targetId", targetId);
            JSONArray conversationsArray = new JSONArray();
            for (int i = 0; conversations != null && i < conversations.size(); i++) {
                conversationsArray.add(JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertConversation(conversations.get(i)))));
            }
            params.put("conversations", conversationsArray);
            sendEvent("IRCIMIWListener:onConversationsLoadedForAllChannel", params);
        }

        @Override
        public void onUltraGroupUnreadMentionedCountLoaded(int errorCode, String targetId, int count) {
            // Sends the targetId and the mentioned count.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("targetId", targetId);
            params.put("count", count);
            sendEvent("IRCIMIWListener:onUltraGroupUnreadMentionedCountLoaded", params);
        }

        @Override
        public void onUltraGroupUnreadCountLoaded(int errorCode, String targetId, int count) {
            // Sends the targetId and the unread count.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("targetId", targetId);
            params.put("count", count);
            sendEvent("IRCIMIWListener:onUltraGroupUnreadCountLoaded", params);
        }

        @Override
        public void onUltraGroupMessageModified(int errorCode, String messageUId) {
            // Carries only the code and the messageUId of the modified message.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("messageUId", messageUId);
            sendEvent("IRCIMIWListener:onUltraGroupMessageModified", params);
        }

        @Override
        public void onUltraGroupMessageRecalled(int errorCode, RCIMIWMessage message, boolean deleteRemote) {
            JSONObject params = new JSONObject();
            // Echoes deleteRemote beside the converted recalled message.
            params.put("code", errorCode);
            params.put("message", JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertMessage(message))));
            params.put("deleteRemote", deleteRemote);
            sendEvent("IRCIMIWListener:onUltraGroupMessageRecalled", params);
        }

        @Override
        public void onUltraGroupMessagesCleared(int errorCode, String targetId, String channelId,
                                                long timestamp, RCIMIWMessageOperationPolicy policy) {
            // The policy goes back as an RCIMIWMessageOperationPolicy ordinal.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("targetId", targetId);
            params.put("channelId", channelId);
            params.put("timestamp", timestamp);
            params.put("policy", policy.ordinal());
            sendEvent("IRCIMIWListener:onUltraGroupMessagesCleared", params);
        }

        @Override
        public void onUltraGroupMessagesClearedForAllChannel(int errorCode, String targetId,
                                                             long timestamp) {
            // Echoes targetId and timestamp, with no channel.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("targetId", targetId);
            params.put("timestamp", timestamp);
            sendEvent("IRCIMIWListener:onUltraGroupMessagesClearedForAllChannel", params);
        }

        @Override
        public void onUltraGroupTypingStatusSent(int errorCode, String targetId, String channelId,
                                                 RCIMIWUltraGroupTypingStatus typingStatus) {
            // The typing status is sent as an RCIMIWUltraGroupTypingStatus ordinal.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("targetId", targetId);
            params.put("channelId", channelId);
            params.put("typingStatus", typingStatus.ordinal());
            sendEvent("IRCIMIWListener:onUltraGroupTypingStatusSent", params);
        }

        @Override
        public void onBatchRemoteUltraGroupMessagesLoaded(int errorCode,
                                                          List<RCIMIWMessage> afterTimeMessages,
                                                          List<RCIMIWMessage> beforeTimeMessages) {
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            JSONArray afterArray = new JSONArray();
            // afterTimeMessages are converted and sent under "matchedMessages".
            for (int i = 0; afterTimeMessages != null && i < afterTimeMessages.size(); i++) {
                afterArray.add(JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertMessage(afterTimeMessages.get(i)))));
            }
            params.put("matchedMessages", afterArray);
            JSONArray beforeArray = new JSONArray();
            // beforeTimeMessages are converted and sent under "notMatchedMessages".
            for (int i = 0; beforeTimeMessages != null && i < beforeTimeMessages.size(); i++) {
                beforeArray.add(JSONObject.parseObject(JSON.toJSONString(RCIMIWPlatformConverter.convertMessage(beforeTimeMessages.get(i)))));
            }
            params.put("notMatchedMessages", beforeArray);
            sendEvent("IRCIMIWListener:onBatchRemoteUltraGroupMessagesLoaded", params);
        }

        @Override
        public void onUltraGroupMessageExpansionUpdated(int errorCode, Map<String, String> expansion,
                                                         String messageUId) {
            // The expansion map is reparsed, and the payload names the message by messageUId.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("expansion", JSONObject.parseObject(JSON.toJSONString(expansion)));
            params.put("messageUId", messageUId);
            sendEvent("IRCIMIWListener:onUltraGroupMessageExpansionUpdated", params);
        }

        @Override
        public void onUltraGroupMessageExpansionRemoved(int errorCode, String messageUId,
                                                         List<String> keys) {
            // Echoes the messageUId and the removed keys as a JSONArray.
            JSONObject params = new JSONObject();
            params.put("code", errorCode);
            params.put("messageUId", messageUId);
            params.put("keys", JSON.parseArray(JSON.toJSONString(keys)));
            sendEvent("IRCIMIWListener:onUltraGroupMessageExpansionRemoved", params);
        }
    }
}
