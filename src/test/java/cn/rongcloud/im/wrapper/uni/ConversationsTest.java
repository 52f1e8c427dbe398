/*
 * Tests conversation-level features with several signed-in TestHost users. It covers the
 * conversation list and its order, pinned (top) status, drafts, search and removal, and unread and
 * mentioned counts. It also covers read-status sync, do-not-disturb hours, notification levels at
 * several scopes, push settings and the blacklist. secondDevice opens another TestHost for an
 * existing user, so that changes made on one device can be checked as sync events on the other.
 * Messages go through MessagingTest's send, and its sentTime values serve as time pivots for paged
 * loads and unread clearing.
 */
package cn.rongcloud.im.wrapper.uni;

import static cn.rongcloud.im.wrapper.uni.MessagingTest.GROUP;
import static cn.rongcloud.im.wrapper.uni.MessagingTest.PRIVATE;
import static cn.rongcloud.im.wrapper.uni.MessagingTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.im.wrapper.constants.RCIMIWBlacklistStatus;
import cn.rongcloud.im.wrapper.constants.RCIMIWConversationType;
import cn.rongcloud.im.wrapper.constants.RCIMIWErrorCode;
import cn.rongcloud.im.wrapper.constants.RCIMIWMessageType;
import cn.rongcloud.im.wrapper.constants.RCIMIWPushNotificationLevel;
import cn.rongcloud.im.wrapper.constants.RCIMIWPushNotificationQuietHoursLevel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class ConversationsTest {
    /**
     * Enum ordinals as the calls expect them. BLOCKED and MENTION are push notification levels
     * reused across the do-not-disturb tests.
     */
    private static final int ULTRA_GROUP = RCIMIWConversationType.ULTRA_GROUP.ordinal();
    private static final int BLOCKED = RCIMIWPushNotificationLevel.BLOCKED.ordinal();
    private static final int MENTION = RCIMIWPushNotificationLevel.MENTION.ordinal();

    /**
     * Maps a conversations array to its targetIds in order, so list assertions check both which
     * conversations appear and their order.
     */
    private static List<String> targets(JSONArray conversations) {
        return conversations.stream().map(c -> ((JSONObject) c).getString("targetId")).collect(Collectors.toList());
    }

    /**
     * Builds a fresh TestHost with the same userId, creates it with empty options and connects
     * using the userId as the token, as the other tests do. It does not assert the connect result,
     * so a failure shows only through later sync assertions.
     */
    static TestHost secondDevice(TestHost host) {
        TestHost device = new TestHost(host.userId);
        device.call("create", "appKey", "key", "options", new JSONObject());
        device.call("connect", "token", host.userId);
        return device;
    }

    @Test
    public void theConversationListComesFromTheLocalStoreWithTopConversationsFirst() {
        TestHost alice = TestHost.signedIn("alice");
        TestHost bob = TestHost.signedIn("bob");
        TestHost carol = TestHost.signedIn("carol");
        // The second device must exist before the top status change so that it can receive
        // onConversationTopStatusSynced.
        TestHost alicesPhone = secondDevice(alice);
        // Activity comes in this order: bob, carol, then the group. sinceGroup is the group
        // message's sentTime, used below as a startTime for paging.
        send(bob, PRIVATE, alice.userId, "hi from bob");
        send(carol, PRIVATE, alice.userId, "hi from carol");
        long sinceGroup = send(carol, GROUP, "team", "group hello").getLongValue("sentTime");
        // A draft for dave creates a conversation with no messages. The expected list is dave,
        // team, carol, bob, so conversations come newest first and the draft save counts as the
        // latest activity.
        alice.call("saveDraftMessage", "type", PRIVATE, "targetId", "dave", "draft", "unsent words");
        assertEquals(0, alice.last("onDraftMessageSaved").getIntValue("code"));

        List<Integer> both = List.of(PRIVATE, GROUP);
        alice.call("loadConversations", "conversationTypes", both, "startTime", 0L, "count", 10);
        assertEquals(List.of("dave", "team", carol.userId, bob.userId), targets(alice.last("onConversationsLoaded").getJSONArray("conversations")));
        // Pinning bob's conversation is mirrored to alicesPhone as a synced event with top true.
        alice.call("changeConversationTopStatus", "type", PRIVATE, "targetId", bob.userId, "top", true);
        assertEquals(0, alice.last("onConversationTopStatusChanged").getIntValue("code"));
        assertTrue(alicesPhone.last("onConversationTopStatusSynced").getBooleanValue("top"));
        // startTime sinceGroup leaves out team (at that time) and dave (later), so only bob and
        // carol remain. bob now precedes carol although carol's message is newer, because top
        // conversations come first.
        alice.call("loadConversations", "conversationTypes", both, "startTime", sinceGroup, "count", 2);
        assertEquals(List.of(bob.userId, carol.userId), targets(alice.last("onConversationsLoaded").getJSONArray("conversations")));
        // Filtering by GROUP alone returns only team.
        alice.call("loadConversations", "conversationTypes", List.of(GROUP), "startTime", 0L, "count", 10);
        assertEquals(List.of("team"), targets(alice.last("onConversationsLoaded").getJSONArray("conversations")));
        alice.call("loadConversationTopStatus", "type", PRIVATE, "targetId", bob.userId);
        assertTrue(alice.last("onConversationTopStatusLoaded").getBooleanValue("top"));
        alice.call("loadTopConversations", "conversationTypes", both);
        assertEquals(List.of(bob.userId), targets(alice.last("onTopConversationsLoaded").getJSONArray("conversations")));

        // carol's conversation has one unread message, her text, which is also its lastMessage.
        alice.call("loadConversation", "type", PRIVATE, "targetId", carol.userId);
        JSONObject loaded = alice.last("onConversationLoaded");
        assertEquals(0, loaded.getIntValue("code"));
        assertEquals(1, loaded.getJSONObject("conversation").getIntValue("unreadCount"));
        assertEquals("hi from carol", loaded.getJSONObject("conversation").getJSONObject("lastMessage").getString("text"));
        alice.call("loadDraftMessage", "type", PRIVATE, "targetId", "dave");
        assertEquals("unsent words", alice.last("onDraftMessageLoaded").getString("draft"));
        // Once the draft is cleared, dave's conversation holds nothing, so loading it reports
        // CONVERSATION_NOT_FOUND.
        alice.call("clearDraftMessage", "type", PRIVATE, "targetId", "dave");
        alice.call("loadConversation", "type", PRIVATE, "targetId", "dave");
        assertEquals(RCIMIWErrorCode.CONVERSATION_NOT_FOUND.getCode(), alice.last("onConversationLoaded").getIntValue("code"));

        // Both private texts contain hi while group hello does not, so two conversations match,
        // and the first has one matching message in its count.
        alice.call("searchConversations", "conversationTypes", both, "messageTypes", List.of(RCIMIWMessageType.TEXT.ordinal()), "keyword", "hi");
        JSONArray results = alice.last("onConversationsSearched").getJSONArray("conversations");
        assertEquals(2, results.size());
        assertEquals(1, results.getJSONObject(0).getIntValue("count"));

        // After bob's conversation and all GROUP conversations are removed, only carol's
        // conversation is left.
        alice.call("removeConversation", "type", PRIVATE, "targetId", bob.userId);
        assertEquals(0, alice.last("onConversationRemoved").getIntValue("code"));
        alice.call("removeConversations", "conversationTypes", List.of(GROUP));
        alice.call("loadConversations", "conversationTypes", both, "startTime", 0L, "count", 10);
        assertEquals(List.of(carol.userId), targets(alice.last("onConversationsLoaded").getJSONArray("conversations")));
        // Counting bob's messages after the removal gives 0.
        alice.call("loadMessageCount", "type", PRIVATE, "targetId", bob.userId);
        assertEquals(0, alice.last("onMessageCountLoaded").getIntValue("count"));
    }

    @Test
    public void unreadCountsFollowReadsClearsAndSyncFromTheSameUsersOtherDevice() {
        TestHost alice = TestHost.signedIn("alice");
        TestHost bob = TestHost.signedIn("bob");
        // The second device is opened first so that it receives the read-status sync message.
        TestHost alicesPhone = secondDevice(alice);
        send(bob, PRIVATE, alice.userId, "one");
        // Holds the sentTime of message one as alice received it; the clear below uses it as its
        // cutoff.
        long second = alice.last("onMessageReceived").getJSONObject("message").getLongValue("sentTime");
        // A group text that lists alice in mentionedUserIds counts as unread and also as an unread
        // mention in team.
        JSONObject mention = MessagingTest.text(bob, GROUP, "team", "@alice");
        mention.put("mentionedUserIds", List.of(alice.userId));
        bob.call("sendMessage", "message", mention);
        send(bob, PRIVATE, alice.userId, "two");

        alice.call("loadTotalUnreadCount");
        // Three unread in total: one, the mention and two.
        assertEquals(3, alice.last("onTotalUnreadCountLoaded").getIntValue("count"));
        alice.call("loadUnreadMentionedCount", "type", GROUP, "targetId", "team");
        assertEquals(1, alice.last("onUnreadMentionedCountLoaded").getIntValue("count"));
        // Clearing up to the time of one, inclusive, leaves only two unread in bob's conversation.
        alice.call("clearUnreadCount", "type", PRIVATE, "targetId", bob.userId, "timestamp", second);
        alice.call("loadUnreadCount", "type", PRIVATE, "targetId", bob.userId);
        assertEquals(1, alice.last("onUnreadCountLoaded").getIntValue("count"));

        // With team blocked, contain true counts blocked conversations too: two's 1 plus team's 1
        // gives 2. With contain false the blocked group is left out, giving 1.
        alice.call("changeConversationNotificationLevel", "type", GROUP, "targetId", "team", "level", BLOCKED);
        alice.call("loadUnreadCountByConversationTypes", "conversationTypes", List.of(PRIVATE, GROUP), "contain", true);
        assertEquals(2, alice.last("onUnreadCountByConversationTypesLoaded").getIntValue("count"));
        alice.call("loadUnreadCountByConversationTypes", "conversationTypes", List.of(PRIVATE, GROUP), "contain", false);
        assertEquals(1, alice.last("onUnreadCountByConversationTypesLoaded").getIntValue("count"));

        // A timestamp a minute past now is later than every message sent, so syncing it marks all
        // of bob's messages read.
        long now = System.currentTimeMillis() + 60_000;
        alice.call("syncConversationReadStatus", "type", PRIVATE, "targetId", bob.userId, "timestamp", now);
        assertEquals(0, alice.last("onConversationReadStatusSynced").getIntValue("code"));
        // The other device gets the exact timestamp, and its own unread count for bob drops to 0.
        assertEquals(now, alicesPhone.last("onConversationReadStatusSyncMessageReceived").getLongValue("timestamp"));
        alicesPhone.call("loadUnreadCount", "type", PRIVATE, "targetId", bob.userId);
        assertEquals(0, alicesPhone.last("onUnreadCountLoaded").getIntValue("count"));
    }

    @Test
    public void doNotDisturbSettingsAreKeptAndLoadedBack() {
        TestHost alice = TestHost.signedIn("alice");
        TestHost bob = TestHost.signedIn("bob");
        int mentionOnly = RCIMIWPushNotificationQuietHoursLevel.MENTION_MESSAGE.ordinal();
        // Quiet hours are a start time string plus a span in minutes: 22:00:00 for 480 minutes
        // runs until 06:00 the next day.
        alice.call("changeNotificationQuietHours", "startTime", "22:00:00", "spanMins", 480, "level", mentionOnly);
        alice.call("loadNotificationQuietHours");
        JSONObject quiet = alice.last("onNotificationQuietHoursLoaded");
        assertEquals("22:00:00", quiet.getString("startTime"));
        assertEquals(480, quiet.getIntValue("spanMins"));
        assertEquals(mentionOnly, quiet.getIntValue("level"));
        // After removal, the loaded span is 0.
        alice.call("removeNotificationQuietHours");
        alice.call("loadNotificationQuietHours");
        assertEquals(0, alice.last("onNotificationQuietHoursLoaded").getIntValue("spanMins"));

        // Levels are kept at four scopes: one conversation, a whole conversation type, an ultra
        // group's default and one channel of an ultra group. Each load returns what was set at
        // that scope.
        alice.call("changeConversationNotificationLevel", "type", PRIVATE, "targetId", bob.userId, "level", BLOCKED);
        alice.call("loadConversationNotificationLevel", "type", PRIVATE, "targetId", bob.userId);
        assertEquals(BLOCKED, alice.last("onConversationNotificationLevelLoaded").getIntValue("level"));
        alice.call("changeConversationTypeNotificationLevel", "type", GROUP, "level", MENTION);
        alice.call("loadConversationTypeNotificationLevel", "type", GROUP);
        assertEquals(MENTION, alice.last("onConversationTypeNotificationLevelLoaded").getIntValue("level"));
        alice.call("changeUltraGroupDefaultNotificationLevel", "targetId", "guild", "level", MENTION);
        alice.call("loadUltraGroupDefaultNotificationLevel", "targetId", "guild");
        assertEquals(MENTION, alice.last("onUltraGroupDefaultNotificationLevelLoaded").getIntValue("level"));
        alice.call("changeUltraGroupChannelDefaultNotificationLevel", "targetId", "guild", "channelId", "news", "level", BLOCKED);
        alice.call("loadUltraGroupChannelDefaultNotificationLevel", "targetId", "guild", "channelId", "news");
        assertEquals(BLOCKED, alice.last("onUltraGroupChannelDefaultNotificationLevelLoaded").getIntValue("level"));

        // These sends give alice conversations to match against the stored levels: bob's private
        // chat, guild without a channel and guild's news channel.
        send(bob, PRIVATE, alice.userId, "muted");
        send(bob, ULTRA_GROUP, "guild", "news item");
        // The channel is set when the text is built, since the send itself takes only the message.
        bob.call("sendMessage", "message", ((JSONObject) bob.call("createTextMessage", "type", ULTRA_GROUP,
                "targetId", "guild", "channelId", "news", "text", "channel news")));
        // Without a channelId, only bob's private conversation counts as blocked. guild's default
        // level is MENTION, not BLOCKED, so it is left out.
        alice.call("loadBlockedConversations", "conversationTypes", List.of(PRIVATE, ULTRA_GROUP));
        assertEquals(List.of(bob.userId), targets(alice.last("onBlockedConversationsLoaded").getJSONArray("conversations")));
        // With channelId news, guild is returned because that channel's default level was set to
        // BLOCKED.
        alice.call("loadBlockedConversations", "conversationTypes", List.of(ULTRA_GROUP), "channelId", "news");
        assertEquals(List.of("guild"), targets(alice.last("onBlockedConversationsLoaded").getJSONArray("conversations")));
    }

    @Test
    public void pushSettingEventsCarryTheValueSet() {
        TestHost alice = TestHost.signedIn("alice");
        // Push setting calls return 0, and their events echo the value that was set.
        assertEquals(0, alice.call("changePushContentShowStatus", "showContent", true));
        assertTrue(alice.last("onPushContentShowStatusChanged").getBooleanValue("showContent"));
        alice.call("changePushLanguage", "language", "zh_CN");
        assertEquals("zh_CN", alice.last("onPushLanguageChanged").getString("language"));
        // receive false comes back unchanged in the event, together with code 0.
        alice.call("changePushReceiveStatus", "receive", false);
        assertFalse(alice.last("onPushReceiveStatusChanged").getBooleanValue("receive"));
        assertEquals(0, alice.last("onPushReceiveStatusChanged").getIntValue("code"));
    }

    @Test
    public void aBlacklistedUserCannotSendPrivateMessagesUntilRemoved() {
        TestHost alice = TestHost.signedIn("alice");
        TestHost bob = TestHost.signedIn("bob");
        // Adding bob shows up three ways: the add event code, his IN_BLACKLIST status and his id
        // in the loaded list.
        alice.call("addToBlacklist", "userId", bob.userId);
        assertEquals(0, alice.last("onBlacklistAdded").getIntValue("code"));
        alice.call("loadBlacklistStatus", "userId", bob.userId);
        assertEquals(RCIMIWBlacklistStatus.IN_BLACKLIST.ordinal(), alice.last("onBlacklistStatusLoaded").getIntValue("status"));
        alice.call("loadBlacklist");
        assertEquals(List.of(bob.userId), alice.last("onBlacklistLoaded").getJSONArray("userIds"));

        // The block is one-way: bob's send call is accepted, but onMessageSent reports
        // REJECTED_BY_BLACKLIST and nothing reaches alice. alice can still send to bob.
        send(bob, PRIVATE, alice.userId, "let me in");
        assertEquals(RCIMIWErrorCode.REJECTED_BY_BLACKLIST.getCode(), bob.last("onMessageSent").getIntValue("code"));
        assertTrue(alice.all("onMessageReceived").isEmpty());
        send(alice, PRIVATE, bob.userId, "one way");
        assertEquals(0, alice.last("onMessageSent").getIntValue("code"));

        // After removal the status reads NOT_IN_BLACKLIST, and bob's next send succeeds.
        alice.call("removeFromBlacklist", "userId", bob.userId);
        alice.call("loadBlacklistStatus", "userId", bob.userId);
        assertEquals(RCIMIWBlacklistStatus.NOT_IN_BLACKLIST.ordinal(), alice.last("onBlacklistStatusLoaded").getIntValue("status"));
        send(bob, PRIVATE, alice.userId, "hello again");
        assertEquals(0, bob.last("onMessageSent").getIntValue("code"));
    }
}
