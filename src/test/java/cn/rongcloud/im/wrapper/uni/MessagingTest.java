/*
 * Tests sending, receiving and storing messages between signed-in TestHost users. It covers the
 * attached, sent and received event sequence, offline queuing, group delivery, custom message
 * policies, and media upload and download with progress and cancellation. It also covers lookup by
 * id and UId, time-paged history from the local store or remote, local inserts, deletes and status
 * changes, recall, and group messages aimed at chosen users. The static helpers text, send and
 * texts and the PRIVATE and GROUP ordinals are also imported by ChatRoomTest and
 * ConversationsTest, so changing them affects those files.
 */
package cn.rongcloud.im.wrapper.uni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.im.wrapper.constants.RCIMIWConversationType;
import cn.rongcloud.im.wrapper.constants.RCIMIWCustomMessagePolicy;
import cn.rongcloud.im.wrapper.constants.RCIMIWErrorCode;
import cn.rongcloud.im.wrapper.constants.RCIMIWMessageOperationPolicy;
import cn.rongcloud.im.wrapper.constants.RCIMIWMessageType;
import cn.rongcloud.im.wrapper.constants.RCIMIWReceivedStatus;
import cn.rongcloud.im.wrapper.constants.RCIMIWSentStatus;
import cn.rongcloud.im.wrapper.constants.RCIMIWTimeOrder;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class MessagingTest {
    static final int PRIVATE = RCIMIWConversationType.PRIVATE.ordinal();
    static final int GROUP = RCIMIWConversationType.GROUP.ordinal();
    /**
     * Operation policy ordinals. In the history test, REMOTE still returns messages that LOCAL
     * clearing removed from the store.
     */
    private static final int LOCAL = RCIMIWMessageOperationPolicy.LOCAL.ordinal();
    private static final int REMOTE = RCIMIWMessageOperationPolicy.REMOTE.ordinal();

    /**
     * Builds a text message object without sending it, so callers can add fields such as
     * mentionedUserIds before calling sendMessage.
     */
    static JSONObject text(TestHost from, int type, String to, String text) {
        return (JSONObject) from.call("createTextMessage", "type", type, "targetId", to, "text", text);
    }

    /** Sends a text and returns the sender's copy as onMessageSent carries it. */
    static JSONObject send(TestHost from, int type, String to, String text) {
        // The call must return 0 even when delivery later fails, because the failure arrives in
        // onMessageSent. The returned object is the message from that event, so a failed send
        // gives a copy with sentStatus FAILED.
        assertEquals(0, from.call("sendMessage", "message", text(from, type, to, text)));
        return from.last("onMessageSent").getJSONObject("message");
    }

    /**
     * Maps messages to their text in order; a message with no text field gives null.
     */
    static List<String> texts(JSONArray messages) {
        return messages.stream().map(m -> ((JSONObject) m).getString("text")).collect(Collectors.toList());
    }

    @Test
    public void aSentMessageIsAttachedSentAndReceived() {
        TestHost alice = TestHost.signedIn("alice");
        TestHost bob = TestHost.signedIn("bob");
        // A location message checks that type-specific fields such as poiName survive delivery.
        JSONObject location = (JSONObject) alice.call("createLocationMessage", "type", PRIVATE, "targetId", bob.userId,
                "longitude", 1.5, "latitude", 2.5, "poiName", "park");
        assertEquals(0, alice.call("sendMessage", "message", location));

        // onMessageAttached carries sentStatus SENDING; onMessageSent then has code 0, SENT, a
        // messageUId and a positive sentTime.
        assertEquals(RCIMIWSentStatus.SENDING.ordinal(), alice.last("onMessageAttached").getJSONObject("message").getIntValue("sentStatus"));
        JSONObject sent = alice.last("onMessageSent");
        assertEquals(0, sent.getIntValue("code"));
        assertEquals(RCIMIWSentStatus.SENT.ordinal(), sent.getJSONObject("message").getIntValue("sentStatus"));
        assertNotNull(sent.getJSONObject("message").getString("messageUId"));
        assertTrue(sent.getJSONObject("message").getLongValue("sentTime") > 0);

        // On the receiver, targetId is the sender's userId and messageUId matches the sender's
        // copy; offline is false for live delivery.
        JSONObject received = bob.last("onMessageReceived");
        assertFalse(received.getBooleanValue("offline"));
        assertEquals("park", received.getJSONObject("message").getString("poiName"));
        assertEquals(alice.userId, received.getJSONObject("message").getString("targetId"));
        assertEquals(sent.getJSONObject("message").getString("messageUId"), received.getJSONObject("message").getString("messageUId"));
    }

    @Test
    public void messagesQueueWhileTheReceiverIsOfflineAndArriveOnConnect() {
        TestHost alice = TestHost.signedIn("alice");
        TestHost bob = TestHost.signedIn("bob");
        // bob is offline, so alice's two sends are accepted but nothing reaches him yet.
        bob.call("disconnect");
        send(alice, PRIVATE, bob.userId, "one");
        send(alice, PRIVATE, bob.userId, "two");
        assertTrue(bob.all("onMessageReceived").isEmpty());

        // On reconnect the queued messages arrive in send order, marked offline, and left counts
        // down to 0 on the last: 1 then 0.
        bob.call("connect", "token", bob.userId);
        List<JSONObject> received = bob.all("onMessageReceived");
        assertEquals(List.of("one", "two"), received.stream().map(r -> r.getJSONObject("message").getString("text"))
                .collect(Collectors.toList()));
        assertEquals(List.of(1, 0), received.stream().map(r -> r.getIntValue("left")).collect(Collectors.toList()));
        assertTrue(received.get(0).getBooleanValue("offline"));
    }

    @Test
    public void groupMessagesReachEveryOtherUserAndASendWhileSignedOutFails() {
        TestHost alice = TestHost.signedIn("alice");
        TestHost bob = TestHost.signedIn("bob");
        TestHost carol = TestHost.signedIn("carol");
        // A group message reaches every other signed-in user but not the sender.
        send(alice, GROUP, "team", "all hands");
        assertEquals("team", bob.last("onMessageReceived").getJSONObject("message").getString("targetId"));
        assertEquals("all hands", carol.last("onMessageReceived").getJSONObject("message").getString("text"));
        assertTrue(alice.all("onMessageReceived").isEmpty());

        // While signed out, the send call still returns 0; the event reports NOT_CONNECTED, and
        // the returned copy is FAILED.
        alice.call("disconnect");
        JSONObject failed = send(alice, PRIVATE, bob.userId, "lost");
        assertEquals(RCIMIWErrorCode.NOT_CONNECTED.getCode(), alice.last("onMessageSent").getIntValue("code"));
        assertEquals(RCIMIWSentStatus.FAILED.ordinal(), failed.getIntValue("sentStatus"));
    }

    @Test
    public void theCustomMessagePolicyDecidesWhetherTheReceiverStoresAndCountsIt() {
        TestHost alice = TestHost.signedIn("alice");
        TestHost bob = TestHost.signedIn("bob");
        // One custom message per policy value. All 4 reach bob's onMessageReceived, but only 2 are
        // stored and only 1 counts as unread.
        for (RCIMIWCustomMessagePolicy policy : RCIMIWCustomMessagePolicy.values()) {
            alice.call("sendMessage", "message", alice.call("createCustomMessage", "type", PRIVATE, "targetId", bob.userId,
                    "policy", policy.ordinal(), "messageIdentifier", "app:" + policy, "fields", new JSONObject()));
        }
        assertEquals(4, bob.all("onMessageReceived").size());
        bob.call("loadMessageCount", "type", PRIVATE, "targetId", alice.userId);
        assertEquals(2, bob.last("onMessageCountLoaded").getIntValue("count"));
        bob.call("loadUnreadCount", "type", PRIVATE, "targetId", alice.userId);
        assertEquals(1, bob.last("onUnreadCountLoaded").getIntValue("count"));
    }

    @Test
    public void mediaIsUploadedWithProgressThenDeliveredAndDownloaded() throws Exception {
        TestHost alice = TestHost.signedIn("alice");
        TestHost bob = TestHost.signedIn("bob");
        Path file = Files.createTempFile("photo", ".jpg");
        // Three known bytes let the downloaded file be compared exactly.
        Files.write(file, new byte[]{1, 2, 3});
        JSONObject image = (JSONObject) alice.call("createImageMessage", "type", PRIVATE, "targetId", bob.userId,
                "path", file.toString());
        // The upload reports progress 25, 50, 75 and 100 before onMediaMessageSent, which carries
        // the remote address that bob's copy also holds.
        assertEquals(0, alice.call("sendMediaMessage", "message", image));
        assertNotNull(alice.last("onMediaMessageAttached"));
        JSONObject sent = alice.last("onMediaMessageSent");
        assertEquals(0, sent.getIntValue("code"));
        assertEquals(List.of(25, 50, 75, 100), alice.all("onMediaMessageSending").stream()
                .map(e -> e.getIntValue("progress")).collect(Collectors.toList()));
        assertNotNull(sent.getJSONObject("message").getString("remote"));

        JSONObject received = bob.last("onMessageReceived").getJSONObject("message");
        assertEquals(sent.getJSONObject("message").getString("remote"), received.getString("remote"));
        // bob downloads with the received copy; the downloaded copy's local path holds the same
        // three bytes.
        assertEquals(0, bob.call("downloadMediaMessage", "message", received));
        JSONObject downloaded = bob.last("onMediaMessageDownloaded");
        assertEquals(0, downloaded.getIntValue("code"));
        assertFalse(bob.all("onMediaMessageDownloading").isEmpty());
        Path local = Path.of(downloaded.getJSONObject("message").getString("local"));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(local));
    }

    @Test
    public void cancellingStopsARunningTransferAndRefusesOneThatIsNotRunning() throws Exception {
        TestHost alice = TestHost.signedIn("alice");
        TestHost bob = TestHost.signedIn("bob");
        // An empty temp file; the send is cancelled right after it is attached.
        Path file = Files.createTempFile("clip", ".mp4");
        JSONObject sight = (JSONObject) alice.call("createSightMessage", "type", PRIVATE, "targetId", bob.userId,
                "path", file.toString(), "duration", 3);
        alice.call("sendMediaMessage", "message", sight);
        // The cancel uses the attached copy from onMediaMessageAttached.
        JSONObject attached = alice.last("onMediaMessageAttached").getJSONObject("message");
        alice.call("cancelSendingMediaMessage", "message", attached);
        assertEquals(0, alice.last("onSendingMediaMessageCanceled").getIntValue("code"));
        // The 600 ms wait gives a transfer that was not stopped time to finish; no sent or
        // received event may appear.
        Thread.sleep(600);
        assertTrue(alice.all("onMediaMessageSent").isEmpty());
        assertTrue(bob.all("onMessageReceived").isEmpty());

        // A second cancel of the same message, and a download cancel for a message bob never
        // downloaded, both report NOT_RUNNING.
        alice.call("cancelSendingMediaMessage", "message", attached);
        assertEquals(RCIMIWErrorCode.NOT_RUNNING.getCode(), alice.last("onSendingMediaMessageCanceled").getIntValue("code"));
        bob.call("cancelDownloadingMediaMessage", "message", attached);
        assertEquals(RCIMIWErrorCode.NOT_RUNNING.getCode(), bob.last("onDownloadingMediaMessageCanceled").getIntValue("code"));

        // Pointing local at a file that does not exist makes the send fail with FILE_NOT_FOUND in
        // onMediaMessageSent.
        sight.put("local", file.resolveSibling("missing.mp4").toString());
        alice.call("sendMediaMessage", "message", sight);
        assertEquals(RCIMIWErrorCode.FILE_NOT_FOUND.getCode(), alice.last("onMediaMessageSent").getIntValue("code"));
    }

    @Test
    public void aDownloadCanBeCancelledWhileItRuns() throws Exception {
        TestHost alice = TestHost.signedIn("alice");
        TestHost bob = TestHost.signedIn("bob");
        Path file = Files.createTempFile("notes", ".txt");
        alice.call("sendMediaMessage", "message", alice.call("createFileMessage", "type", PRIVATE, "targetId", bob.userId,
                "path", file.toString()));
        JSONObject received = bob.last("onMessageReceived").getJSONObject("message");
        // The cancel comes straight after the download starts and must find it still running;
        // after 600 ms no onMediaMessageDownloaded may have fired.
        bob.call("downloadMediaMessage", "message", received);
        bob.call("cancelDownloadingMediaMessage", "message", received);
        assertEquals(0, bob.last("onDownloadingMediaMessageCanceled").getIntValue("code"));
        Thread.sleep(600);
        assertTrue(bob.all("onMediaMessageDownloaded").isEmpty());
    }

    @Test
    public void messagesAreLookedUpByIdAndByUId() {
        TestHost alice = TestHost.signedIn("alice");
        // The target need not be a signed-in user; the sent copy still gets a messageId and a
        // messageUId to look it up by.
        JSONObject sent = send(alice, PRIVATE, "someone", "find me");
        JSONObject byId = (JSONObject) alice.call("getMessageById", "messageId", sent.getIntValue("messageId"));
        assertEquals(0, byId.getIntValue("code"));
        assertEquals("find me", byId.getJSONObject("message").getString("text"));
        JSONObject byUId = (JSONObject) alice.call("getMessageByUId", "messageUId", sent.getString("messageUId"));
        assertEquals(0, byUId.getIntValue("code"));
        assertEquals(sent.getIntValue("messageId"), byUId.getJSONObject("message").getIntValue("messageId"));

        // An unknown UId gives MESSAGE_NOT_FOUND, with a message key that is present but null
        // rather than missing.
        JSONObject missing = (JSONObject) alice.call("getMessageByUId", "messageUId", "no such");
        assertEquals(RCIMIWErrorCode.MESSAGE_NOT_FOUND.getCode(), missing.getIntValue("code"));
        assertTrue(missing.containsKey("message"));
        assertNull(missing.get("message"));
    }

    @Test
    public void historyIsPagedByTimeFromTheLocalStoreOrTheServer() {
        TestHost alice = TestHost.signedIn("alice");
        TestHost bob = TestHost.signedIn("bob");
        // Four messages in time order: one, two, three, @bob. second is two's sentTime, the pivot
        // for the paged loads.
        send(alice, PRIVATE, bob.userId, "one");
        long second = send(alice, PRIVATE, bob.userId, "two").getLongValue("sentTime");
        send(alice, PRIVATE, bob.userId, "three");
        JSONObject mention = text(alice, PRIVATE, bob.userId, "@bob");
        mention.put("mentionedUserIds", List.of(bob.userId));
        alice.call("sendMessage", "message", mention);

        // sentTime 0 with BEFORE starts from the newest, so count 2 gives the two latest, newest
        // first: @bob, three.
        bob.call("loadMessages", "type", PRIVATE, "targetId", alice.userId, "sentTime", 0L,
                "order", RCIMIWTimeOrder.BEFORE.ordinal(), "policy", LOCAL, "count", 2);
        assertEquals(List.of("@bob", "three"), texts(bob.last("onMessagesLoaded").getJSONArray("messages")));
        // AFTER second leaves out two itself and lists later messages oldest first: three, @bob.
        bob.call("loadMessages", "type", PRIVATE, "targetId", alice.userId, "sentTime", second,
                "order", RCIMIWTimeOrder.AFTER.ordinal(), "policy", LOCAL, "count", 10);
        assertEquals(List.of("three", "@bob"), texts(bob.last("onMessagesLoaded").getJSONArray("messages")));
        // BEFORE second also leaves out two, so only one remains.
        bob.call("loadMessages", "type", PRIVATE, "targetId", alice.userId, "sentTime", second,
                "order", RCIMIWTimeOrder.BEFORE.ordinal(), "policy", LOCAL, "count", 10);
        assertEquals(List.of("one"), texts(bob.last("onMessagesLoaded").getJSONArray("messages")));

        // Clearing locally up to second removes one and two, inclusive, so 2 remain in the store.
        bob.call("clearMessages", "type", PRIVATE, "targetId", alice.userId, "timestamp", second, "policy", LOCAL);
        bob.call("loadMessageCount", "type", PRIVATE, "targetId", alice.userId);
        assertEquals(2, bob.last("onMessageCountLoaded").getIntValue("count"));
        // REMOTE still returns all four, newest first. one, at index 3, is no longer stored
        // locally, so its messageId is 0.
        bob.call("loadMessages", "type", PRIVATE, "targetId", alice.userId, "sentTime", 0L,
                "order", RCIMIWTimeOrder.BEFORE.ordinal(), "policy", REMOTE, "count", 10);
        assertEquals(List.of("@bob", "three", "two", "one"), texts(bob.last("onMessagesLoaded").getJSONArray("messages")));
        assertEquals(0, bob.last("onMessagesLoaded").getJSONArray("messages").getJSONObject(3).getIntValue("messageId"));

        // With one and two cleared, the first unread is three, and @bob is the only unread
        // mention.
        bob.call("loadFirstUnreadMessage", "type", PRIVATE, "targetId", alice.userId);
        assertEquals("three", bob.last("onFirstUnreadMessageLoaded").getJSONObject("message").getString("text"));
        bob.call("loadUnreadMentionedMessages", "type", PRIVATE, "targetId", alice.userId);
        assertEquals(List.of("@bob"), texts(bob.last("onUnreadMentionedMessagesLoaded").getJSONArray("messages")));
    }

    @Test
    public void theLocalStoreTakesInsertsDeletesAndStatusChanges() {
        TestHost alice = TestHost.signedIn("alice");
        JSONObject note = text(alice, PRIVATE, "dave", "note");
        // Inserts go only to the local store. The note plus a and b from insertMessages give
        // dave's conversation 3 messages.
        assertEquals(0, alice.call("insertMessage", "message", note));
        JSONObject inserted = alice.last("onMessageInserted").getJSONObject("message");
        alice.call("insertMessages", "messages", List.of(text(alice, PRIVATE, "dave", "a"), text(alice, PRIVATE, "dave", "b")));
        assertEquals(2, alice.last("onMessagesInserted").getJSONArray("messages").size());
        alice.call("loadMessageCount", "type", PRIVATE, "targetId", "dave");
        assertEquals(3, alice.last("onMessageCountLoaded").getIntValue("count"));

        // Sent and received status changes on the inserted note are read back through
        // getMessageById.
        int id = inserted.getIntValue("messageId");
        alice.call("changeMessageSentStatus", "messageId", id, "sentStatus", RCIMIWSentStatus.READ.ordinal());
        assertEquals(0, alice.last("onMessageSentStatusChanged").getIntValue("code"));
        alice.call("changeMessageReceiveStatus", "messageId", id, "receivedStatus", RCIMIWReceivedStatus.LISTENED.ordinal());
        assertEquals(0, alice.last("onMessageReceiveStatusChanged").getIntValue("code"));
        JSONObject changed = ((JSONObject) alice.call("getMessageById", "messageId", id)).getJSONObject("message");
        assertEquals(RCIMIWSentStatus.READ.ordinal(), changed.getIntValue("sentStatus"));
        assertEquals(RCIMIWReceivedStatus.LISTENED.ordinal(), changed.getIntValue("receivedStatus"));
        // An id with no stored message reports MESSAGE_NOT_FOUND.
        alice.call("changeMessageSentStatus", "messageId", 9999, "sentStatus", 0);
        assertEquals(RCIMIWErrorCode.MESSAGE_NOT_FOUND.getCode(), alice.last("onMessageSentStatusChanged").getIntValue("code"));

        // deleteLocalMessages removes the note and deleteMessages removes a, leaving only b.
        alice.call("deleteLocalMessages", "messages", List.of(inserted));
        alice.call("deleteMessages", "type", PRIVATE, "targetId", "dave",
                "messages", alice.last("onMessagesInserted").getJSONArray("messages").subList(0, 1));
        alice.call("loadMessageCount", "type", PRIVATE, "targetId", "dave");
        assertEquals(1, alice.last("onMessageCountLoaded").getIntValue("count"));
    }

    @Test
    public void onlyTheSenderRecallsAndEveryCopyBecomesARecallNotice() {
        TestHost alice = TestHost.signedIn("alice");
        TestHost bob = TestHost.signedIn("bob");
        JSONObject sent = send(alice, PRIVATE, bob.userId, "oops");
        JSONObject received = bob.last("onMessageReceived").getJSONObject("message");

        // Only the sender may recall: bob's attempt on his received copy fails with NOT_SENDER.
        bob.call("recallMessage", "message", received);
        assertEquals(RCIMIWErrorCode.NOT_SENDER.getCode(), bob.last("onMessageRecalled").getIntValue("code"));

        // alice's recall turns both stored copies into RECALL messages. bob is told through
        // onRemoteMessageRecalled, and his copy loses its text.
        assertEquals(0, alice.call("recallMessage", "message", sent));
        assertEquals(0, alice.last("onMessageRecalled").getIntValue("code"));
        int recall = RCIMIWMessageType.RECALL.ordinal();
        assertEquals(recall, bob.last("onRemoteMessageRecalled").getJSONObject("message").getIntValue("messageType"));
        JSONObject bobsCopy = ((JSONObject) bob.call("getMessageById", "messageId", received.getIntValue("messageId")))
                .getJSONObject("message");
        assertEquals(recall, bobsCopy.getIntValue("messageType"));
        assertNull(bobsCopy.getString("text"));
        JSONObject alicesCopy = ((JSONObject) alice.call("getMessageByUId", "messageUId", sent.getString("messageUId")))
                .getJSONObject("message");
        assertEquals(recall, alicesCopy.getIntValue("messageType"));
    }

    @Test
    public void aGroupMessageToDesignatedUsersReachesOnlyThem() {
        TestHost alice = TestHost.signedIn("alice");
        TestHost bob = TestHost.signedIn("bob");
        TestHost carol = TestHost.signedIn("carol");
        // Only the listed userIds receive the message, so carol, also in team, gets nothing. The
        // flow fires its own Attached and Sent events, and the sent copy has a nonzero sentTime.
        assertEquals(0, alice.call("sendGroupMessageToDesignatedUsers", "message", text(alice, GROUP, "team", "psst"),
                "userIds", List.of(bob.userId)));
        assertEquals("psst", alice.last("onGroupMessageToDesignatedUsersAttached").getJSONObject("message").getString("text"));
        assertEquals(0, alice.last("onGroupMessageToDesignatedUsersSent").getIntValue("code"));
        assertEquals("psst", bob.last("onMessageReceived").getJSONObject("message").getString("text"));
        assertTrue(carol.all("onMessageReceived").isEmpty());
        assertNotEquals(0, alice.last("onGroupMessageToDesignatedUsersSent").getJSONObject("message").getLongValue("sentTime"));
    }
}
