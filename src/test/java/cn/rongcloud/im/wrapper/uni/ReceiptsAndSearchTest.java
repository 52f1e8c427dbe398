/*
 * Drives two or three signed-in TestHost pages through the module's invokeMethod bridge, checking
 * the synchronous reply of each call and the events the pages see afterwards. It covers private
 * and group read receipts, message expansion updates and key removals, private typing status, and
 * the three search calls. Every test makes fresh users with TestHost.signedIn, so results cannot
 * be affected by other tests' users. Messages are sent with MessagingTest.send, and its result
 * supplies the messageId, messageUId and sentTime that later calls and assertions use.
 */
package cn.rongcloud.im.wrapper.uni;

import static cn.rongcloud.im.wrapper.uni.MessagingTest.GROUP;
import static cn.rongcloud.im.wrapper.uni.MessagingTest.PRIVATE;
import static cn.rongcloud.im.wrapper.uni.MessagingTest.send;
import static cn.rongcloud.im.wrapper.uni.MessagingTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.im.wrapper.constants.RCIMIWErrorCode;
import cn.rongcloud.im.wrapper.constants.RCIMIWSentStatus;

import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

public class ReceiptsAndSearchTest {
    /**
     * Reads the sender's stored copy back through the synchronous getMessageById reply, so the
     * assertions see the status after receipts were applied rather than the object captured at
     * send time.
     */
    private static int sentStatus(TestHost host, JSONObject message) {
        return ((JSONObject) host.call("getMessageById", "messageId", message.getIntValue("messageId")))
                .getJSONObject("message").getIntValue("sentStatus");
    }

    @Test
    public void aPrivateReadReceiptMarksTheOtherSidesMessagesReadUpToItsTime() {
        TestHost alice = TestHost.signedIn("alice");
        TestHost bob = TestHost.signedIn("bob");
        JSONObject first = send(alice, PRIVATE, bob.userId, "first");
        // Taken from bob's copy of "first" before "second" is sent, so the receipt time falls
        // between the two messages; that is why only the first one is expected to turn READ.
        long readUpTo = bob.last("onMessageReceived").getJSONObject("message").getLongValue("sentTime");
        JSONObject second = send(alice, PRIVATE, bob.userId, "second");

        assertEquals(0, bob.call("sendPrivateReadReceiptMessage", "targetId", alice.userId, "timestamp", readUpTo));
        assertEquals(0, bob.last("onPrivateReadReceiptMessageSent").getIntValue("code"));
        JSONObject receipt = alice.last("onPrivateReadReceiptReceived");
        assertEquals(bob.userId, receipt.getString("targetId"));
        assertEquals(readUpTo, receipt.getLongValue("timestamp"));
        // Statuses are compared as enum ordinals because that is how sentStatus comes back in the
        // JSON.
        assertEquals(RCIMIWSentStatus.READ.ordinal(), sentStatus(alice, first));
        assertEquals(RCIMIWSentStatus.SENT.ordinal(), sentStatus(alice, second));
    }

    @Test
    public void groupReadReceiptsGoFromRequesterToMembersAndBack() {
        TestHost alice = TestHost.signedIn("alice");
        TestHost bob = TestHost.signedIn("bob");
        TestHost carol = TestHost.signedIn("carol");
        JSONObject sent = send(alice, GROUP, "team", "read this");
        assertEquals(0, alice.call("sendGroupReadReceiptRequest", "message", sent));
        assertEquals(0, alice.last("onGroupReadReceiptRequestSent").getIntValue("code"));
        assertEquals(sent.getString("messageUId"), bob.last("onGroupMessageReadReceiptRequestReceived").getString("messageUId"));
        assertEquals("team", carol.last("onGroupMessageReadReceiptRequestReceived").getString("targetId"));

        // Each member answers with its own received copy of the message, taken from its latest
        // onMessageReceived, not with the sender's object.
        bob.call("sendGroupReadReceiptResponse", "targetId", "team", "messages", List.of(bob.last("onMessageReceived").getJSONObject("message")));
        carol.call("sendGroupReadReceiptResponse", "targetId", "team", "messages", List.of(carol.last("onMessageReceived").getJSONObject("message")));
        assertEquals(0, carol.last("onGroupReadReceiptResponseSent").getIntValue("code"));
        // respondUserIds maps each responder's user id to a response time, and alice's latest
        // event is expected to hold both responses.
        JSONObject responses = alice.last("onGroupMessageReadReceiptResponseReceived").getJSONObject("respondUserIds");
        assertEquals(2, responses.size());
        assertTrue(responses.getLongValue(bob.userId) > 0);
        // Carol responded after bob, so her recorded time must be strictly larger than his.
        assertTrue(responses.getLongValue(carol.userId) > responses.getLongValue(bob.userId));
    }

    @Test
    public void expansionChangesReachTheOtherHolderOfTheMessage() {
        TestHost alice = TestHost.signedIn("alice");
        TestHost bob = TestHost.signedIn("bob");
        JSONObject sent = send(alice, PRIVATE, bob.userId, "vote");
        String uid = sent.getString("messageUId");
        assertEquals(0, alice.call("updateMessageExpansion", "messageUId", uid, "expansion", TestHost.params("yes", "1", "no", "0")));
        assertEquals(0, alice.last("onMessageExpansionUpdated").getIntValue("code"));
        JSONObject remote = bob.last("onRemoteMessageExpansionUpdated");
        assertEquals("1", remote.getJSONObject("expansion").getString("yes"));
        assertEquals(uid, remote.getJSONObject("message").getString("messageUId"));

        // The receiver removes a key that the sender set; alice must get the remote removal, and
        // her stored copy must keep only "yes".
        bob.call("removeMessageExpansionForKeys", "messageUId", uid, "keys", List.of("no"));
        assertEquals(0, bob.last("onMessageExpansionForKeysRemoved").getIntValue("code"));
        assertEquals(List.of("no"), alice.last("onRemoteMessageExpansionForKeyRemoved").getJSONArray("keys"));
        JSONObject alicesCopy = ((JSONObject) alice.call("getMessageByUId", "messageUId", uid)).getJSONObject("message");
        assertEquals(JSONObject.parseObject("{\"yes\":\"1\"}"), alicesCopy.getJSONObject("expansion"));

        // The reply to an unknown UID is not checked; the failure is expected in the event's code
        // instead.
        alice.call("updateMessageExpansion", "messageUId", "no such", "expansion", TestHost.params("k", "v"));
        assertEquals(RCIMIWErrorCode.MESSAGE_NOT_FOUND.getCode(), alice.last("onMessageExpansionUpdated").getIntValue("code"));
    }

    @Test
    public void typingStatusReachesThePrivateTarget() {
        TestHost alice = TestHost.signedIn("alice");
        TestHost bob = TestHost.signedIn("bob");
        assertEquals(0, alice.call("sendTypingStatus", "type", PRIVATE, "targetId", bob.userId, "currentType", "RC:TxtMsg"));
        JSONObject typing = bob.last("onTypingStatusChanged");
        assertEquals(alice.userId, typing.getString("targetId"));
        JSONObject status = typing.getJSONArray("userTypingStatus").getJSONObject(0);
        assertEquals(alice.userId, status.getString("userId"));
        assertEquals("RC:TxtMsg", status.getString("contentType"));
        // The sender itself must get no typing event.
        assertTrue(alice.all("onTypingStatusChanged").isEmpty());
    }

    @Test
    public void searchFindsMatchingTextsAndFileNamesWithinItsBounds() throws Exception {
        TestHost alice = TestHost.signedIn("alice");
        TestHost bob = TestHost.signedIn("bob");
        // Three of the four texts contain "lunch"; the file message created below is a temporary
        // file whose name starts with "lunch-menu".
        long first = send(alice, PRIVATE, bob.userId, "lunch at noon").getLongValue("sentTime");
        send(bob, PRIVATE, alice.userId, "lunch? sure");
        send(alice, PRIVATE, bob.userId, "dinner");
        long fourth = send(alice, PRIVATE, bob.userId, "lunch again").getLongValue("sentTime");
        Path menu = Files.createTempFile("lunch-menu", ".pdf");
        alice.call("sendMediaMessage", "message", alice.call("createFileMessage", "type", PRIVATE, "targetId", bob.userId,
                "path", menu.toString()));
        // Waiting for onMediaMessageSent makes sure the file message is stored before any search
        // runs.
        alice.last("onMediaMessageSent");

        alice.call("searchMessages", "type", PRIVATE, "targetId", bob.userId, "keyword", "lunch", "startTime", 0L, "count", 10);
        JSONObject found = alice.last("onMessagesSearched");
        assertEquals("lunch", found.getString("keyword"));
        // Four hits are the three "lunch" texts plus the file message, which matches by its file
        // name.
        assertEquals(4, found.getJSONArray("messages").size());
        // With startTime at the fourth message's time and count 1, the single hit is "lunch?
        // sure"; the newer "dinner" does not match the keyword.
        alice.call("searchMessages", "type", PRIVATE, "targetId", bob.userId, "keyword", "lunch", "startTime", fourth, "count", 1);
        assertEquals(List.of("lunch? sure"), texts(alice.last("onMessagesSearched").getJSONArray("messages")));

        alice.call("searchMessagesByTimeRange", "type", PRIVATE, "targetId", bob.userId, "keyword", "lunch",
                "startTime", first, "endTime", fourth, "offset", 1, "count", 5);
        JSONObject ranged = alice.last("onMessagesSearchedByTimeRange");
        // Hits in the range from first to fourth, newest first, are "lunch again", "lunch? sure"
        // and "lunch at noon"; offset 1 skips the first of them, so this assertion also implies
        // that endTime is inclusive.
        assertEquals(List.of("lunch? sure", "lunch at noon"), texts(ranged.getJSONArray("messages")));
        assertEquals(1, ranged.getIntValue("offset"));

        // With no keyword, alice's own messages older than the fourth are "dinner" and "lunch at
        // noon", returned newest first.
        alice.call("searchMessagesByUserId", "userId", alice.userId, "type", PRIVATE, "targetId", bob.userId,
                "startTime", fourth, "count", 5);
        assertEquals(List.of("dinner", "lunch at noon"), texts(alice.last("onMessagesSearchedByUserId").getJSONArray("messages")));
    }
}
