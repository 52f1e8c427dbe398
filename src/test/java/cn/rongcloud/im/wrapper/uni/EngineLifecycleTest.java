/*
 * Tests the engine lifecycle and the message builders through a single TestHost page. It covers
 * create with options such as logLevel, connect and disconnect with their status events, and
 * destroy. It also covers the create*Message calls, which hand back message objects directly, and
 * calls that are refused before any event fires. The logging test swaps System.err for an
 * in-memory stream to read what the engine prints, and restores it in a finally block.
 */
package cn.rongcloud.im.wrapper.uni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.im.wrapper.constants.RCIMIWConnectionStatus;
import cn.rongcloud.im.wrapper.constants.RCIMIWConversationType;
import cn.rongcloud.im.wrapper.constants.RCIMIWCustomMessagePolicy;
import cn.rongcloud.im.wrapper.constants.RCIMIWErrorCode;
import cn.rongcloud.im.wrapper.constants.RCIMIWLogLevel;
import cn.rongcloud.im.wrapper.constants.RCIMIWMessageType;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

public class EngineLifecycleTest {
    private static final int PRIVATE = RCIMIWConversationType.PRIVATE.ordinal();

    @Test
    public void createTakesTheLogLevelChangeLogLevelChangesItAndDestroyEndsTheEngine() {
        // The real System.err is saved and restored in finally. Without that, later tests in the
        // same JVM would print into this buffer.
        PrintStream err = System.err;
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // autoFlush is on so that printed output is in written before the test reads it.
        System.setErr(new PrintStream(written, true));
        try {
            TestHost page = new TestHost(TestHost.unique("quiet"));
            // logLevel NONE in the create options means connect prints nothing, which is checked
            // right away.
            page.call("create", "appKey", "key", "options", TestHost.params("logLevel", RCIMIWLogLevel.NONE.ordinal()));
            assertEquals(0, page.call("connect", "token", page.userId));
            assertEquals("", written.toString());
            // Raising the level to INFO makes the next call print a line with the method name and
            // the signed-in user.
            assertEquals(0, page.call("changeLogLevel", "level", RCIMIWLogLevel.INFO.ordinal()));
            page.call("loadTotalUnreadCount");
            // The captured output is passed as the failure message, so a failing run shows what
            // was actually printed.
            assertTrue(written.toString(), written.toString().contains("loadTotalUnreadCount as " + page.userId));

            // After destroy, every call returns ENGINE_DESTROYED: as a plain code from connect and
            // loadTotalUnreadCount, and in the code field of getMessageById's result object.
            // names() is empty after forget, so these refused calls fire no events.
            assertEquals(0, page.call("destroy"));
            page.forget();
            int destroyed = RCIMIWErrorCode.ENGINE_DESTROYED.getCode();
            assertEquals(destroyed, page.call("connect", "token", page.userId));
            assertEquals(destroyed, page.call("loadTotalUnreadCount"));
            assertEquals(destroyed, ((JSONObject) page.call("getMessageById", "messageId", 1)).getIntValue("code"));
            assertTrue(page.names().isEmpty());
        } finally {
            System.setErr(err);
        }
    }

    @Test
    public void connectSignsTheTokensUserInAndDisconnectSignsOut() {
        // The userId doubles as the token. connect returns 0, and the four events must come in
        // exactly this order, with the status going from CONNECTING to CONNECTED.
        TestHost page = new TestHost(TestHost.unique("alice"));
        page.call("create", "appKey", "key", "options", new JSONObject());
        assertEquals(0, page.call("connect", "token", page.userId, "timeout", 10));
        assertEquals(List.of("onConnectionStatusChanged", "onDatabaseOpened", "onConnected", "onConnectionStatusChanged"),
                page.names());
        assertEquals(RCIMIWConnectionStatus.CONNECTING.ordinal(), page.all("onConnectionStatusChanged").get(0).getIntValue("status"));
        assertEquals(0, page.last("onDatabaseOpened").getIntValue("code"));
        assertEquals(page.userId, page.last("onConnected").getString("userId"));
        assertEquals(0, page.last("onConnected").getIntValue("code"));
        assertEquals(RCIMIWConnectionStatus.CONNECTED.ordinal(), page.last("onConnectionStatusChanged").getIntValue("status"));

        // disconnect with receivePush true ends in SIGN_OUT.
        assertEquals(0, page.call("disconnect", "receivePush", true));
        assertEquals(RCIMIWConnectionStatus.SIGN_OUT.ordinal(), page.last("onConnectionStatusChanged").getIntValue("status"));
    }

    @Test
    public void eachCreateCallRepliesWithTheMessageItWasGiven() throws Exception {
        TestHost page = TestHost.signedIn("builder");
        // A 1234-byte temp file lets the file message's name and size be checked against real file
        // data.
        Path file = Files.createTempFile("report", ".pdf");
        Files.write(file, new byte[1234]);
        String path = file.toString();

        // create calls hand the message object back from call, so the result is cast and read
        // directly.
        JSONObject text = (JSONObject) page.call("createTextMessage", "type", PRIVATE, "targetId", "bob", "text", "hello");
        assertEquals("hello", text.getString("text"));
        assertEquals("bob", text.getString("targetId"));
        assertEquals(PRIVATE, text.getIntValue("conversationType"));
        assertEquals(RCIMIWMessageType.TEXT.ordinal(), text.getIntValue("messageType"));

        JSONObject fileMessage = (JSONObject) page.call("createFileMessage", "type", PRIVATE, "targetId", "bob", "path", path);
        // name is the file's own name and size its length in bytes; local keeps the path exactly
        // as given.
        assertEquals(file.getFileName().toString(), fileMessage.getString("name"));
        assertEquals(1234, fileMessage.getLongValue("size"));
        assertEquals(path, fileMessage.getString("local"));
        for (String kind : List.of("createImageMessage", "createGIFMessage")) {
            assertEquals(path, ((JSONObject) page.call(kind, "type", PRIVATE, "targetId", "bob", "path", path)).getString("local"));
        }
        // Sight and voice messages take a duration. A voice message built without one is still
        // typed VOICE.
        for (String kind : List.of("createSightMessage", "createVoiceMessage")) {
            JSONObject media = (JSONObject) page.call(kind, "type", PRIVATE, "targetId", "bob", "path", path, "duration", 7);
            assertEquals(7, media.getIntValue("duration"));
        }
        assertEquals(RCIMIWMessageType.VOICE.ordinal(), ((JSONObject) page.call("createVoiceMessage", "type", PRIVATE,
                "targetId", "bob", "path", path)).getIntValue("messageType"));

        // The quoted message is nested whole under referenceMessage, next to the new text.
        JSONObject reference = (JSONObject) page.call("createReferenceMessage", "type", PRIVATE, "targetId", "bob",
                "referenceMessage", text, "text", "quoting");
        assertEquals("quoting", reference.getString("text"));
        assertEquals("hello", reference.getJSONObject("referenceMessage").getString("text"));

        // The identifier passed as messageIdentifier comes back under identifier, together with
        // policy and fields.
        JSONObject custom = (JSONObject) page.call("createCustomMessage", "type", PRIVATE, "targetId", "bob",
                "policy", RCIMIWCustomMessagePolicy.STORAGE.ordinal(), "messageIdentifier", "app:card",
                "fields", TestHost.params("title", "Card"));
        assertEquals("app:card", custom.getString("identifier"));
        assertEquals(RCIMIWCustomMessagePolicy.STORAGE.ordinal(), custom.getIntValue("policy"));
        assertEquals("Card", custom.getJSONObject("fields").getString("title"));

        JSONObject location = (JSONObject) page.call("createLocationMessage", "type", PRIVATE, "targetId", "bob",
                "longitude", 116.4, "latitude", 39.9, "poiName", "Square", "thumbnailPath", path);
        // A delta of 0 means the coordinates must come back exactly as given.
        assertEquals(116.4, location.getDoubleValue("longitude"), 0);
        assertEquals(39.9, location.getDoubleValue("latitude"), 0);
        assertEquals("Square", location.getString("poiName"));
        assertEquals(path, location.getString("thumbnailPath"));
    }

    @Test
    public void refusedCallsReplyWithTheirCodeAndFireNothing() {
        TestHost page = new TestHost(TestHost.unique("nobody"));
        page.call("create", "appKey", "key", "options", new JSONObject());
        int paramError = RCIMIWErrorCode.PARAM_ERROR.getCode();
        // An empty token is refused with PARAM_ERROR as the return value.
        assertEquals(paramError, page.call("connect", "token", ""));
        // Without a connection no database is open, so calls on the local store return
        // DATABASE_NOT_OPENED.
        assertEquals(RCIMIWErrorCode.DATABASE_NOT_OPENED.getCode(), page.call("loadMessageCount", "type", PRIVATE, "targetId", "bob"));
        // A reference message without referenceMessage, and a send without message, are both
        // PARAM_ERROR.
        assertEquals(paramError, page.call("createReferenceMessage", "type", PRIVATE, "targetId", "bob", "text", "quoting"));
        assertEquals(paramError, page.call("sendMessage"));
        // None of the refused calls fired an event.
        assertTrue(page.names().isEmpty());
    }
}
