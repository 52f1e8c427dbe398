/*
 * Exercises chat rooms end to end through signed-in TestHost users: each test drives calls by
 * method name with key/value arguments, then checks the events each host recorded. The first test
 * covers joining, including a room that does not exist yet. It also covers member-only sending,
 * replaying a set number of recent messages on join, member change notices and time-paged room
 * history. The second test covers room entries: who owns them, the overwrite and force rules, and
 * entries dropped when their owner leaves. The send and texts helpers come from MessagingTest, so
 * changes to their return shapes affect these assertions.
 */
package cn.rongcloud.im.wrapper.uni;

import static cn.rongcloud.im.wrapper.uni.MessagingTest.send;
import static cn.rongcloud.im.wrapper.uni.MessagingTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.im.wrapper.chatroom.RCIMIWChatRoomMemberAction;
import cn.rongcloud.im.wrapper.constants.RCIMIWChatRoomEntriesOperationType;
import cn.rongcloud.im.wrapper.constants.RCIMIWConversationType;
import cn.rongcloud.im.wrapper.constants.RCIMIWErrorCode;
import cn.rongcloud.im.wrapper.constants.RCIMIWTimeOrder;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class ChatRoomTest {
    /**
     * Conversation types travel as enum ordinals, so this is the integer that calls and events use
     * for a chat room.
     */
    private static final int CHATROOM = RCIMIWConversationType.CHATROOM.ordinal();

    /**
     * Asserts only the synchronous return of 0. The outcome of the join, such as
     * CHATROOM_NOT_EXIST, arrives separately in onChatRoomJoined and is checked by the callers.
     * messageCount says how many recent room messages to replay on join.
     */
    private static void join(TestHost host, String room, int messageCount, boolean autoCreate) {
        assertEquals(0, host.call("joinChatRoom", "targetId", room, "messageCount", messageCount, "autoCreate", autoCreate));
    }

    @Test
    public void joiningLeavingAndTheRoomsHistory() {
        TestHost alice = TestHost.signedIn("alice");
        TestHost bob = TestHost.signedIn("bob");
        TestHost carol = TestHost.signedIn("carol");
        // The test relies on this room not existing yet, since bob's join without autoCreate must
        // fail with CHATROOM_NOT_EXIST.
        String room = TestHost.unique("lobby");
        join(bob, room, 0, false);
        assertEquals(RCIMIWErrorCode.CHATROOM_NOT_EXIST.getCode(), bob.last("onChatRoomJoined").getIntValue("code"));

        // alice creates the room. Her last three events must be joining, joined and entries
        // synced, in that order, so reordering those events breaks this check.
        join(alice, room, 0, true);
        assertEquals(List.of("onChatRoomJoining", "onChatRoomJoined", "onChatRoomEntriesSynced"),
                alice.names().subList(alice.names().size() - 3, alice.names().size()));
        // Three messages give a history to slice later. second's sentTime is the pivot for
        // loadChatRoomMessages, and bob's join with count 2 should replay exactly second and
        // third.
        send(alice, CHATROOM, room, "first");
        long second = send(alice, CHATROOM, room, "second").getLongValue("sentTime");
        send(alice, CHATROOM, room, "third");
        // carol never joined, so her send call still returns 0 (send asserts it) while
        // onMessageSent carries NOT_IN_CHATROOM.
        send(carol, CHATROOM, room, "not a member");
        assertEquals(RCIMIWErrorCode.NOT_IN_CHATROOM.getCode(), carol.last("onMessageSent").getIntValue("code"));

        TestHost dave = TestHost.signedIn("dave");
        // A messageCount of -1 joins the existing room but replays nothing, so dave gets no
        // onMessageReceived for the three earlier messages.
        join(dave, room, -1, false);
        assertEquals(0, dave.last("onChatRoomJoined").getIntValue("code"));
        assertTrue(dave.all("onMessageReceived").isEmpty());

        bob.forget();
        // With messageCount 2, only the newest two of the three stored room messages are replayed,
        // oldest first: second then third. first and carol's rejected send are not among them.
        join(bob, room, 2, false);
        assertEquals(0, bob.last("onChatRoomJoined").getIntValue("code"));
        assertEquals(List.of("second", "third"), bob.all("onMessageReceived").stream()
                .map(r -> r.getJSONObject("message").getString("text")).collect(Collectors.toList()));
        // alice, already a member, is told of bob's join; the first action in the change carries
        // his userId and the JOIN ordinal.
        JSONObject change = alice.last("onChatRoomMemberChanged").getJSONArray("actions").getJSONObject(0);
        assertEquals(bob.userId, change.getString("userId"));
        assertEquals(RCIMIWChatRoomMemberAction.ActionType.JOIN.ordinal(), change.getIntValue("actionType"));

        send(bob, CHATROOM, room, "hello room");
        assertEquals("hello room", alice.last("onMessageReceived").getJSONObject("message").getString("text"));
        // carol's failed send did not make her a member, so room traffic still does not reach her.
        assertTrue(carol.all("onMessageReceived").isEmpty());

        // Loads after second's sentTime, so second itself is excluded. With up to 10 requested,
        // the result is third then hello room, in time order.
        bob.call("loadChatRoomMessages", "targetId", room, "timestamp", second, "order", RCIMIWTimeOrder.AFTER.ordinal(), "count", 10);
        JSONObject loaded = bob.last("onChatRoomMessagesLoaded");
        assertEquals(List.of("third", "hello room"), texts(loaded.getJSONArray("messages")));
        // Index 1 of bob's received list (second, third, hello room) is third. The history copy of
        // third must carry the same messageId as the copy replayed on join.
        assertEquals(bob.all("onMessageReceived").get(1).getJSONObject("message").getIntValue("messageId"),
                loaded.getJSONArray("messages").getJSONObject(0).getIntValue("messageId"));
        // syncTime must move past the pivot, since later messages were loaded.
        assertTrue(loaded.getLongValue("syncTime") > second);

        // Leaving succeeds, and alice, still a member, gets a LEAVE member change.
        bob.call("leaveChatRoom", "targetId", room);
        assertEquals(0, bob.last("onChatRoomLeft").getIntValue("code"));
        assertEquals(RCIMIWChatRoomMemberAction.ActionType.LEAVE.ordinal(),
                alice.last("onChatRoomMemberChanged").getJSONArray("actions").getJSONObject(0).getIntValue("actionType"));
    }

    @Test
    public void entriesBelongToMembersAndChangesReachTheOthers() {
        TestHost alice = TestHost.signedIn("alice");
        TestHost bob = TestHost.signedIn("bob");
        TestHost carol = TestHost.signedIn("carol");
        String room = TestHost.unique("stage");
        // alice creates the room and bob joins it. carol stays out, so her entry writes are
        // refused.
        join(alice, room, 0, true);
        join(bob, room, 0, false);

        // A non-member's add reports NOT_IN_CHATROOM in the event code; the call's own return is
        // not checked here.
        carol.call("addChatRoomEntry", "targetId", room, "key", "topic", "value", "x");
        assertEquals(RCIMIWErrorCode.NOT_IN_CHATROOM.getCode(), carol.last("onChatRoomEntryAdded").getIntValue("code"));
        // A new key reaches the other members as an UPDATE change that carries the key and its
        // value.
        alice.call("addChatRoomEntry", "targetId", room, "key", "topic", "value", "music");
        assertEquals(0, alice.last("onChatRoomEntryAdded").getIntValue("code"));
        JSONObject changed = bob.last("onChatRoomEntriesChanged");
        assertEquals(RCIMIWChatRoomEntriesOperationType.UPDATE.ordinal(), changed.getIntValue("operationType"));
        assertEquals("music", changed.getJSONObject("entries").getString("topic"));

        // Without overwrite, a key that already exists is refused with ENTRY_EXISTS even though
        // the value differs.
        bob.call("addChatRoomEntry", "targetId", room, "key", "topic", "value", "sports");
        assertEquals(RCIMIWErrorCode.ENTRY_EXISTS.getCode(), bob.last("onChatRoomEntryAdded").getIntValue("code"));
        // The batch add is partial: topic fails and appears in errorEntries keyed by name with
        // ENTRY_EXISTS, while seat is added. deleteWhenLeft ties seat to bob's membership, which
        // the leave near the end relies on.
        bob.call("addChatRoomEntries", "targetId", room, "entries", TestHost.params("topic", "sports", "seat", "3"), "deleteWhenLeft", true);
        JSONObject batch = bob.last("onChatRoomEntriesAdded");
        assertEquals(JSONObject.parseObject("{\"topic\":" + RCIMIWErrorCode.ENTRY_EXISTS.getCode() + "}"), batch.getJSONObject("errorEntries"));
        // With overwrite the same write succeeds. The load then reads sports, and alice's later
        // plain remove fails as a non-owner, so the overwrite made bob the owner of topic.
        bob.call("addChatRoomEntry", "targetId", room, "key", "topic", "value", "sports", "overwrite", true);
        bob.call("loadChatRoomEntry", "targetId", room, "key", "topic");
        assertEquals("sports", bob.last("onChatRoomEntryLoaded").getJSONObject("entry").getString("topic"));

        // alice adds a and b herself so that she can remove them as their owner further down.
        alice.call("addChatRoomEntries", "targetId", room, "entries", TestHost.params("a", "1", "b", "2"));
        // A plain remove by a non-owner fails with NOT_ENTRY_OWNER. With force the remove
        // succeeds, and bob sees a REMOVE change.
        alice.call("removeChatRoomEntry", "targetId", room, "key", "topic");
        assertEquals(RCIMIWErrorCode.NOT_ENTRY_OWNER.getCode(), alice.last("onChatRoomEntryRemoved").getIntValue("code"));
        alice.call("removeChatRoomEntry", "targetId", room, "key", "topic", "force", true);
        assertEquals(0, alice.last("onChatRoomEntryRemoved").getIntValue("code"));
        assertEquals(RCIMIWChatRoomEntriesOperationType.REMOVE.ordinal(), bob.last("onChatRoomEntriesChanged").getIntValue("operationType"));
        // Removing several keys at once succeeds for keys the caller owns.
        alice.call("removeChatRoomEntries", "targetId", room, "keys", List.of("a", "b"));
        assertEquals(0, alice.last("onChatRoomEntriesRemoved").getIntValue("code"));

        // Leaving drops seat because it was added with deleteWhenLeft; alice's change event names
        // seat with its value 3. After this nothing is left: topic, a and b were removed, and seat
        // went with bob.
        bob.call("leaveChatRoom", "targetId", room);
        assertEquals("3", alice.last("onChatRoomEntriesChanged").getJSONObject("entries").getString("seat"));
        alice.call("loadAllChatRoomEntries", "targetId", room);
        assertTrue(alice.last("onAllChatRoomEntriesLoaded").getJSONObject("entries").isEmpty());
        alice.call("loadChatRoomEntry", "targetId", room, "key", "seat");
        // A key that is absent is reported as ENTRY_NOT_FOUND in the event code.
        assertEquals(RCIMIWErrorCode.ENTRY_NOT_FOUND.getCode(), alice.last("onChatRoomEntryLoaded").getIntValue("code"));
    }
}
