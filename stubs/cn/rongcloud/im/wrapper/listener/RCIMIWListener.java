// Stand-in for the IM engine's listener: every event the engine fires, each with an empty body.
package cn.rongcloud.im.wrapper.listener;

import cn.rongcloud.im.wrapper.chatroom.RCIMIWChatRoomMemberAction;
import cn.rongcloud.im.wrapper.constants.RCIMIWBlacklistStatus;
import cn.rongcloud.im.wrapper.constants.RCIMIWBlockedMessageInfo;
import cn.rongcloud.im.wrapper.constants.RCIMIWChatRoomEntriesOperationType;
import cn.rongcloud.im.wrapper.constants.RCIMIWChatRoomStatus;
import cn.rongcloud.im.wrapper.constants.RCIMIWConnectionStatus;
import cn.rongcloud.im.wrapper.constants.RCIMIWConversationType;
import cn.rongcloud.im.wrapper.constants.RCIMIWMessageOperationPolicy;
import cn.rongcloud.im.wrapper.constants.RCIMIWMessageType;
import cn.rongcloud.im.wrapper.constants.RCIMIWPushNotificationLevel;
import cn.rongcloud.im.wrapper.constants.RCIMIWPushNotificationQuietHoursLevel;
import cn.rongcloud.im.wrapper.constants.RCIMIWTimeOrder;
import cn.rongcloud.im.wrapper.constants.RCIMIWTypingStatus;
import cn.rongcloud.im.wrapper.constants.RCIMIWUltraGroupTypingStatus;
import cn.rongcloud.im.wrapper.constants.RCIMIWUltraGroupTypingStatusInfo;
import cn.rongcloud.im.wrapper.conversation.RCIMIWConversation;
import cn.rongcloud.im.wrapper.conversation.RCIMIWSearchConversationResult;
import cn.rongcloud.im.wrapper.messages.RCIMIWMediaMessage;
import cn.rongcloud.im.wrapper.messages.RCIMIWMessage;

import java.util.List;
import java.util.Map;

public abstract class RCIMIWListener {
    public void onMessageReceived(RCIMIWMessage message, int left, boolean offline, boolean hasPackage) {
    }

    public void onConnectionStatusChanged(RCIMIWConnectionStatus status) {
    }

    public void onConversationTopStatusSynced(RCIMIWConversationType type, String targetId, String channelId, boolean top) {
    }

    public void onRemoteMessageRecalled(RCIMIWMessage message) {
    }

    public void onPrivateReadReceiptReceived(String targetId, String channelId, long timestamp) {
    }

    public void onRemoteMessageExpansionUpdated(Map<String, String> expansion, RCIMIWMessage message) {
    }

    public void onRemoteMessageExpansionForKeyRemoved(RCIMIWMessage message, List<String> keys) {
    }

    public void onChatRoomMemberChanged(String roomId, List<RCIMIWChatRoomMemberAction> actions) {
    }

    public void onTypingStatusChanged(RCIMIWConversationType type, String targetId, String channelId, List<RCIMIWTypingStatus> userTypingStatus) {
    }

    public void onConversationReadStatusSyncMessageReceived(RCIMIWConversationType type, String targetId, long timestamp) {
    }

    public void onChatRoomEntriesSynced(String roomId) {
    }

    public void onChatRoomEntriesChanged(RCIMIWChatRoomEntriesOperationType type, String roomId, Map<String, String> entries) {
    }

    public void onRemoteUltraGroupMessageExpansionUpdated(List<RCIMIWMessage> messages) {
    }

    public void onRemoteUltraGroupMessageModified(List<RCIMIWMessage> messages) {
    }

    public void onRemoteUltraGroupMessageRecalled(List<RCIMIWMessage> messages) {
    }

    public void onUltraGroupReadTimeReceived(String targetId, String channelId, long timestamp) {
    }

    public void onUltraGroupTypingStatusChanged(List<RCIMIWUltraGroupTypingStatusInfo> info) {
    }

    public void onMessageBlocked(RCIMIWBlockedMessageInfo info) {
    }

    public void onChatRoomStatusChanged(String targetId, RCIMIWChatRoomStatus status) {
    }

    public void onGroupMessageReadReceiptRequestReceived(String targetId, String messageUId) {
    }

    public void onGroupMessageReadReceiptResponseReceived(String targetId, String messageUId, Map<String, Long> respondUserIds) {
    }

    public void onConnected(int errorCode, String userId) {
    }

    public void onDatabaseOpened(int errorCode) {
    }

    public void onConversationLoaded(int errorCode, RCIMIWConversationType type, String targetId, String channelId, RCIMIWConversation conversation) {
    }

    public void onConversationsLoaded(int errorCode, List<RCIMIWConversationType> types, String channelId, long startTime, int count, List<RCIMIWConversation> conversations) {
    }

    public void onConversationRemoved(int errorCode, RCIMIWConversationType type, String targetId, String channelId) {
    }

    public void onConversationsRemoved(int errorCode, List<RCIMIWConversationType> types, String channelId) {
    }

    public void onTotalUnreadCountLoaded(int errorCode, String channelId, int count) {
    }

    public void onUnreadCountLoaded(int errorCode, RCIMIWConversationType type, String targetId, String channelId, int count) {
    }

    public void onUnreadCountByConversationTypesLoaded(int errorCode, List<RCIMIWConversationType> types, String channelId, boolean contain, int count) {
    }

    public void onUnreadMentionedCountLoaded(int errorCode, RCIMIWConversationType type, String targetId, String channelId, int count) {
    }

    public void onUltraGroupAllUnreadCountLoaded(int errorCode, int count) {
    }

    public void onUltraGroupAllUnreadMentionedCountLoaded(int errorCode, int count) {
    }

    public void onUnreadCountCleared(int errorCode, RCIMIWConversationType type, String targetId, String channelId, long timestamp) {
    }

    public void onDraftMessageSaved(int errorCode, RCIMIWConversationType type, String targetId, String channelId, String draft) {
    }

    public void onDraftMessageCleared(int errorCode, RCIMIWConversationType type, String targetId, String channelId) {
    }

    public void onDraftMessageLoaded(int errorCode, RCIMIWConversationType type, String targetId, String channelId, String draft) {
    }

    public void onBlockedConversationsLoaded(int errorCode, List<RCIMIWConversationType> types, String channelId, List<RCIMIWConversation> conversations) {
    }

    public void onConversationTopStatusChanged(int errorCode, RCIMIWConversationType type, String targetId, String channelId, boolean top) {
    }

    public void onConversationTopStatusLoaded(int errorCode, RCIMIWConversationType type, String targetId, String channelId, boolean top) {
    }

    public void onConversationReadStatusSynced(int errorCode, RCIMIWConversationType type, String targetId, String channelId, long timestamp) {
    }

    public void onMessageAttached(RCIMIWMessage message) {
    }

    public void onMessageSent(int errorCode, RCIMIWMessage message) {
    }

    public void onMediaMessageAttached(RCIMIWMediaMessage message) {
    }

    public void onMediaMessageSending(RCIMIWMediaMessage message, int progress) {
    }

    public void onSendingMediaMessageCanceled(int errorCode, RCIMIWMediaMessage message) {
    }

    public void onMediaMessageSent(int errorCode, RCIMIWMediaMessage message) {
    }

    public void onMediaMessageDownloading(RCIMIWMediaMessage message, int progress) {
    }

    public void onMediaMessageDownloaded(int errorCode, RCIMIWMediaMessage message) {
    }

    public void onDownloadingMediaMessageCanceled(int errorCode, RCIMIWMediaMessage message) {
    }

    public void onMessagesLoaded(int errorCode, RCIMIWConversationType type, String targetId, String channelId, long sentTime, RCIMIWTimeOrder order, List<RCIMIWMessage> messages) {
    }

    public void onUnreadMentionedMessagesLoaded(int errorCode, RCIMIWConversationType type, String targetId, String channelId, List<RCIMIWMessage> messages) {
    }

    public void onFirstUnreadMessageLoaded(int errorCode, RCIMIWConversationType type, String targetId, String channelId, RCIMIWMessage message) {
    }

    public void onMessageInserted(int errorCode, RCIMIWMessage message) {
    }

    public void onMessagesInserted(int errorCode, List<RCIMIWMessage> messages) {
    }

    public void onMessageCleared(int errorCode, RCIMIWConversationType type, String targetId, String channelId, long timestamp) {
    }

    public void onLocalMessagesDeleted(int errorCode, List<RCIMIWMessage> messages) {
    }

    public void onMessagesDeleted(int errorCode, RCIMIWConversationType type, String targetId, String channelId, List<RCIMIWMessage> messages) {
    }

    public void onMessageRecalled(int errorCode, RCIMIWMessage message) {
    }

    public void onPrivateReadReceiptMessageSent(int errorCode, String targetId, String channelId, long timestamp) {
    }

    public void onMessageExpansionUpdated(int errorCode, String messageUId, Map<String, String> expansion) {
    }

    public void onMessageExpansionForKeysRemoved(int errorCode, String messageUId, List<String> keys) {
    }

    public void onMessageReceiveStatusChanged(int errorCode, long messageId) {
    }

    public void onMessageSentStatusChanged(int errorCode, long messageId) {
    }

    public void onChatRoomJoined(int errorCode, String targetId) {
    }

    public void onChatRoomJoining(String targetId) {
    }

    public void onChatRoomLeft(int errorCode, String targetId) {
    }

    public void onChatRoomMessagesLoaded(int errorCode, String targetId, List<RCIMIWMessage> messages, long syncTime) {
    }

    public void onChatRoomEntryAdded(int errorCode, String targetId, String key) {
    }

    public void onChatRoomEntriesAdded(int errorCode, String targetId, Map<String, String> entries, Map<String, Integer> errorEntries) {
    }

    public void onChatRoomEntryLoaded(int errorCode, String targetId, Map<String, String> entry) {
    }

    public void onAllChatRoomEntriesLoaded(int errorCode, String targetId, Map<String, String> entries) {
    }

    public void onChatRoomEntryRemoved(int errorCode, String targetId, String key) {
    }

    public void onChatRoomEntriesRemoved(int errorCode, String targetId, List<String> keys) {
    }

    public void onBlacklistAdded(int errorCode, String userId) {
    }

    public void onBlacklistRemoved(int errorCode, String userId) {
    }

    public void onBlacklistStatusLoaded(int errorCode, String userId, RCIMIWBlacklistStatus status) {
    }

    public void onBlacklistLoaded(int errorCode, List<String> userIds) {
    }

    public void onMessagesSearched(int errorCode, RCIMIWConversationType type, String targetId, String channelId, String keyword, long startTime, int count, List<RCIMIWMessage> messages) {
    }

    public void onMessagesSearchedByTimeRange(int errorCode, RCIMIWConversationType type, String targetId, String channelId, String keyword, long startTime, long endTime, int offset, int count, List<RCIMIWMessage> messages) {
    }

    public void onMessagesSearchedByUserId(int errorCode, String userId, RCIMIWConversationType type, String targetId, String channelId, long startTime, int count, List<RCIMIWMessage> messages) {
    }

    public void onConversationsSearched(int errorCode, List<RCIMIWConversationType> types, String channelId, List<RCIMIWMessageType> messageTypes, String keyword, List<RCIMIWSearchConversationResult> conversations) {
    }

    public void onGroupReadReceiptRequestSent(int errorCode, RCIMIWMessage message) {
    }

    public void onGroupReadReceiptResponseSent(int errorCode, String targetId, String channelId, List<RCIMIWMessage> messages) {
    }

    public void onNotificationQuietHoursChanged(int errorCode, String startTime, int spanMinutes, RCIMIWPushNotificationQuietHoursLevel level) {
    }

    public void onNotificationQuietHoursRemoved(int errorCode) {
    }

    public void onNotificationQuietHoursLoaded(int errorCode, String startTime, int spanMinutes, RCIMIWPushNotificationQuietHoursLevel level) {
    }

    public void onConversationNotificationLevelChanged(int errorCode, RCIMIWConversationType type, String targetId, String channelId, RCIMIWPushNotificationLevel level) {
    }

    public void onConversationNotificationLevelLoaded(int errorCode, RCIMIWConversationType type, String targetId, String channelId, RCIMIWPushNotificationLevel level) {
    }

    public void onConversationTypeNotificationLevelChanged(int errorCode, RCIMIWConversationType type, RCIMIWPushNotificationLevel level) {
    }

    public void onConversationTypeNotificationLevelLoaded(int errorCode, RCIMIWConversationType type, RCIMIWPushNotificationLevel level) {
    }

    public void onUltraGroupDefaultNotificationLevelChanged(int errorCode, String targetId, RCIMIWPushNotificationLevel level) {
    }

    public void onUltraGroupDefaultNotificationLevelLoaded(int errorCode, String targetId, RCIMIWPushNotificationLevel level) {
    }

    public void onUltraGroupChannelDefaultNotificationLevelChanged(int errorCode, String targetId, String channelId, RCIMIWPushNotificationLevel level) {
    }

    public void onUltraGroupChannelDefaultNotificationLevelLoaded(int errorCode, String targetId, String channelId, RCIMIWPushNotificationLevel level) {
    }

    public void onPushContentShowStatusChanged(int errorCode, boolean showContent) {
    }

    public void onPushLanguageChanged(int errorCode, String language) {
    }

    public void onPushReceiveStatusChanged(int errorCode, boolean receive) {
    }

    public void onMessageCountLoaded(int errorCode, RCIMIWConversationType type, String targetId, String channelId, int count) {
    }

    public void onTopConversationsLoaded(int errorCode, List<RCIMIWConversationType> types, String channelId, List<RCIMIWConversation> conversations) {
    }

    public void onGroupMessageToDesignatedUsersAttached(RCIMIWMessage message) {
    }

    public void onGroupMessageToDesignatedUsersSent(int errorCode, RCIMIWMessage message) {
    }

    public void onUltraGroupReadStatusSynced(int errorCode, String targetId, String channelId, long timestamp) {
    }

    public void onConversationsLoadedForAllChannel(int errorCode, RCIMIWConversationType type, String targetId, List<RCIMIWConversation> conversations) {
    }

    public void onUltraGroupUnreadMentionedCountLoaded(int errorCode, String targetId, int count) {
    }

    public void onUltraGroupUnreadCountLoaded(int errorCode, String targetId, int count) {
    }

    public void onUltraGroupMessageModified(int errorCode, String messageUId) {
    }

    public void onUltraGroupMessageRecalled(int errorCode, RCIMIWMessage message, boolean deleteRemote) {
    }

    public void onUltraGroupMessagesCleared(int errorCode, String targetId, String channelId, long timestamp, RCIMIWMessageOperationPolicy policy) {
    }

    public void onUltraGroupMessagesClearedForAllChannel(int errorCode, String targetId, long timestamp) {
    }

    public void onUltraGroupTypingStatusSent(int errorCode, String targetId, String channelId, RCIMIWUltraGroupTypingStatus typingStatus) {
    }

    public void onBatchRemoteUltraGroupMessagesLoaded(int errorCode, List<RCIMIWMessage> afterTimeMessages, List<RCIMIWMessage> beforeTimeMessages) {
    }

    public void onUltraGroupMessageExpansionUpdated(int errorCode, Map<String, String> expansion, String messageUId) {
    }

    public void onUltraGroupMessageExpansionRemoved(int errorCode, String messageUId, List<String> keys) {
    }
}
