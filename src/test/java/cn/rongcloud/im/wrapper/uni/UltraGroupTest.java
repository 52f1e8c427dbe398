/*
 * Exercises ultra-group features across hosts: per-channel unread and mention counts, read-status
 * sync to another device, modification, expansion, recall and typing by sender and receiver,
 * clearing by channel or across all channels, and the split of batch remote loads into matched and
 * unmatched messages. Its send helper attaches mentioned user ids and waits for onMessageSent, and
 * count turns a load method name into its Loaded event to read the reported count. Each test uses
 * TestHost.unique for the guild id, so counts are not affected by other tests' groups.
 */
package cn.rongcloud.im.wrapper.uni;

import static cn.rongcloud.im.wrapper.uni.MessagingTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.im.wrapper.constants.RCIMIWConversationType;
import cn.rongcloud.im.wrapper.constants.RCIMIWErrorCode;
import cn.rongcloud.im.wrapper.constants.RCIMIWMessageOperationPolicy;
import cn.rongcloud.im.wrapper.constants.RCIMIWMessageType;
import cn.rongcloud.im.wrapper.constants.RCIMIWTimeOrder;
import cn.rongcloud.im.wrapper.constants.RCIMIWUltraGroupTypingStatus;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.junit.Test;

public class UltraGroupTest {
    private static final int ULTRA_GROUP = RCIMIWConversationType.ULTRA_GROUP.ordinal();

    private static JSONObject send(TestHost from, String group, String channel, String text, String... mentioned) {
        JSONObject message = (JSONObject) from.call("createTextMessage", "type", ULTRA_GROUP, "targetId", group,
                "channelId", channel, "text", text);
        // The varargs become mentionedUserIds; with no arguments the list is empty.
        message.put("mentionedUserIds", List.of(mentioned));
        assertEquals(0, from.call("sendMessage", "message", message));
        // The sent copy from onMessageSent is returned, so callers get the messageUId and sentTime
        // assigned on sending.
        return from.last("onMessageSent").getJSONObject("message");
    }

    private static int count(TestHost host, String load, Object... keysAndValues) {
        host.call(load, keysAndValues);
        // Derives the event from the method name, for example "loadUltraGroupUnreadCount" gives
        // "onUltraGroupUnreadCountLoaded".
        return host.last("on" + load.substring("load".length()) + "Loaded").getIntValue("count");
    }

    @Test
    public void channelsAndTheirUnreadCountsAreKeptApart() {
        TestHost alice = TestHost.signedIn("alice");
        TestHost bob = TestHost.signedIn("bob");
        TestHost alicesPhone = ConversationsTest.secondDevice(alice);
        String guild = TestHost.unique("guild");
        send(bob, guild, "news", "n1");
        long news2 = send(bob, guild, "news", "n2", alice.userId).getLongValue("sentTime");
        send(bob, guild, "chat", "c1", alice.userId);
        // A message in another guild with no channel counts only toward the all-guild totals
        // below.
        send(bob, TestHost.unique("other"), null, "elsewhere");

        alice.call("loadConversationsForAllChannel", "type", ULTRA_GROUP, "targetId", guild);
        // One conversation per channel used, "news" and "chat".
        assertEquals(2, alice.last("onConversationsLoadedForAllChannel").getJSONArray("conversations").size());
        // The guild has three unread messages: n1, n2 and c1; n2 and c1 mention alice, giving 2.
        assertEquals(3, count(alice, "loadUltraGroupUnreadCount", "targetId", guild));
        assertEquals(2, count(alice, "loadUltraGroupUnreadMentionedCount", "targetId", guild));
        // Across all guilds there is one more unread message, "elsewhere", giving 4; it mentions
        // nobody, so the mentioned total stays 2.
        assertEquals(4, count(alice, "loadUltraGroupAllUnreadCount"));
        assertEquals(2, count(alice, "loadUltraGroupAllUnreadMentionedCount"));

        // Marking "news" read up to n2's time clears n1 and n2, so only c1 stays unread in the
        // guild.
        alice.call("syncUltraGroupReadStatus", "targetId", guild, "channelId", "news", "timestamp", news2);
        assertEquals(0, alice.last("onUltraGroupReadStatusSynced").getIntValue("code"));
        assertEquals(1, count(alice, "loadUltraGroupUnreadCount", "targetId", guild));
        // The host from secondDevice must receive the read time and report the same single unread
        // message.
        JSONObject readTime = alicesPhone.last("onUltraGroupReadTimeReceived");
        assertEquals("news", readTime.getString("channelId"));
        assertEquals(news2, readTime.getLongValue("timestamp"));
        assertEquals(1, count(alicesPhone, "loadUltraGroupUnreadCount", "targetId", guild));
    }

    @Test
    public void onlyTheSenderModifiesOrRecallsAndTheOthersAreTold() {
        TestHost alice = TestHost.signedIn("alice");
        TestHost bob = TestHost.signedIn("bob");
        String guild = TestHost.unique("guild");
        JSONObject sent = send(alice, guild, "news", "draft text");
        String uid = sent.getString("messageUId");
        JSONObject edit = (JSONObject) alice.call("createTextMessage", "type", ULTRA_GROUP, "targetId", guild,
                "channelId", "news", "text", "final text");

        // Bob did not send the message, so his edit is rejected with NOT_SENDER, and the sender's
        // edit afterwards succeeds.
        bob.call("modifyUltraGroupMessage", "messageUId", uid, "message", edit);
        assertEquals(RCIMIWErrorCode.NOT_SENDER.getCode(), bob.last("onUltraGroupMessageModified").getIntValue("code"));
        alice.call("modifyUltraGroupMessage", "messageUId", uid, "message", edit);
        assertEquals(0, alice.last("onUltraGroupMessageModified").getIntValue("code"));
        assertEquals("final text", bob.last("onRemoteUltraGroupMessageModified").getJSONArray("messages").getJSONObject(0).getString("text"));
        JSONObject bobsCopy = ((JSONObject) bob.call("getMessageByUId", "messageUId", uid)).getJSONObject("message");
        assertEquals("final text", bobsCopy.getString("text"));

        alice.call("updateUltraGroupMessageExpansion", "messageUId", uid, "expansion", TestHost.params("likes", "3"));
        assertEquals(0, alice.last("onUltraGroupMessageExpansionUpdated").getIntValue("code"));
        assertEquals("3", bob.last("onRemoteUltraGroupMessageExpansionUpdated").getJSONArray("messages")
                .getJSONObject(0).getJSONObject("expansion").getString("likes"));
        // Removal by bob reaches alice as an expansion update carrying an empty expansion, not as
        // a separate removal event.
        bob.call("removeUltraGroupMessageExpansion", "messageUId", uid, "keys", List.of("likes"));
        assertEquals(0, bob.last("onUltraGroupMessageExpansionRemoved").getIntValue("code"));
        assertTrue(alice.last("onRemoteUltraGroupMessageExpansionUpdated").getJSONArray("messages")
                .getJSONObject(0).getJSONObject("expansion").isEmpty());

        alice.call("recallUltraGroupMessage", "message", sent, "deleteRemote", true);
        JSONObject recalled = alice.last("onUltraGroupMessageRecalled");
        assertEquals(0, recalled.getIntValue("code"));
        assertTrue(recalled.getBooleanValue("deleteRemote"));
        // The recalled message reaches bob as a RECALL-type message.
        assertEquals(RCIMIWMessageType.RECALL.ordinal(), bob.last("onRemoteUltraGroupMessageRecalled")
                .getJSONArray("messages").getJSONObject(0).getIntValue("messageType"));

        alice.call("sendUltraGroupTypingStatus", "targetId", guild, "channelId", "news",
                "typingStatus", RCIMIWUltraGroupTypingStatus.TEXT.ordinal());
        assertEquals(0, alice.last("onUltraGroupTypingStatusSent").getIntValue("code"));
        JSONObject typing = bob.last("onUltraGroupTypingStatusChanged").getJSONArray("info").getJSONObject(0);
        assertEquals(alice.userId, typing.getString("userId"));
        assertEquals("news", typing.getString("channelId"));
    }

    @Test
    public void clearingTakesOneChannelUpToATimeOrEveryChannel() {
        TestHost alice = TestHost.signedIn("alice");
        TestHost bob = TestHost.signedIn("bob");
        String guild = TestHost.unique("guild");
        long first = send(bob, guild, "news", "n1").getLongValue("sentTime");
        send(bob, guild, "news", "n2");
        send(bob, guild, "chat", "c1");

        // Clearing "news" up to n1's time with LOCAL_REMOTE removes n1 only, leaving n2 and c1
        // unread.
        alice.call("clearUltraGroupMessages", "targetId", guild, "channelId", "news", "timestamp", first,
                "policy", RCIMIWMessageOperationPolicy.LOCAL_REMOTE.ordinal());
        assertEquals(0, alice.last("onUltraGroupMessagesCleared").getIntValue("code"));
        assertEquals(2, count(alice, "loadUltraGroupUnreadCount", "targetId", guild));
        // Loading "news" from the remote side returns only n2, so the clear also reached the
        // remote history.
        alice.call("loadMessages", "type", ULTRA_GROUP, "targetId", guild, "channelId", "news", "sentTime", 0L,
                "order", RCIMIWTimeOrder.BEFORE.ordinal(), "policy", RCIMIWMessageOperationPolicy.REMOTE.ordinal(), "count", 10);
        assertEquals(List.of("n2"), texts(alice.last("onMessagesLoaded").getJSONArray("messages")));

        // A timestamp one minute ahead is later than every message sent, so every channel is
        // cleared and the unread count drops to 0.
        alice.call("clearUltraGroupMessagesForAllChannel", "targetId", guild, "timestamp", System.currentTimeMillis() + 60_000);
        assertEquals(0, alice.last("onUltraGroupMessagesClearedForAllChannel").getIntValue("code"));
        assertEquals(0, count(alice, "loadUltraGroupUnreadCount", "targetId", guild));
    }

    @Test
    public void aBatchLoadSplitsKnownMessagesFromUnknownOnes() {
        TestHost alice = TestHost.signedIn("alice");
        TestHost bob = TestHost.signedIn("bob");
        String guild = TestHost.unique("guild");
        // A message only inserted locally, with no channel, is stored but is not part of the
        // batch.
        alice.call("insertMessage", "message", alice.call("createTextMessage", "type", ULTRA_GROUP, "targetId", guild, "text", "local"));
        JSONObject sent = send(alice, guild, "news", "known");
        JSONObject unsent = (JSONObject) alice.call("createTextMessage", "type", ULTRA_GROUP, "targetId", guild, "text", "unknown");
        // The message that was sent is matched; the one only created, never sent, comes back as
        // not matched.
        alice.call("loadBatchRemoteUltraGroupMessages", "messages", List.of(sent, unsent));
        JSONObject loaded = alice.last("onBatchRemoteUltraGroupMessagesLoaded");
        assertEquals(List.of("known"), texts(loaded.getJSONArray("matchedMessages")));
        assertEquals(List.of("unknown"), texts(loaded.getJSONArray("notMatchedMessages")));
        // For the receiver, the matched entry must carry the messageId of bob's own received copy.
        bob.call("loadBatchRemoteUltraGroupMessages", "messages", List.of(sent));
        assertEquals(bob.last("onMessageReceived").getJSONObject("message").getIntValue("messageId"), bob
                .last("onBatchRemoteUltraGroupMessagesLoaded").getJSONArray("matchedMessages").getJSONObject(0).getIntValue("messageId"));
    }
}
