/*
 * Each host owns its own RCUniIMModule and collects two kinds of output from it. call() captures
 * the synchronous reply that invokeMethod hands to its callback. Module events go through the
 * UniSDKInstance listener into a list, are stored under their short names, and are read back with
 * all() and last(). Events can arrive on the engine's other threads, so every access to that list
 * is synchronized, and last() polls until a matching event shows up.
 */
package cn.rongcloud.im.wrapper.uni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Plays the JS page: calls RCUniIMModule.invokeMethod and records its replies and module events. */
class TestHost {
    /**
     * Shared by every host in the JVM, so each call to unique gets a fresh suffix, for example
     * "alice1" and then "alice2".
     */
    private static final AtomicInteger users = new AtomicInteger();
    private static final String PREFIX = "IRCIMIWListener:";

    final RCUniIMModule module = new RCUniIMModule();
    final String userId;
    private final List<Object> replies = new ArrayList<>();
    private final List<JSONObject> events = new ArrayList<>();

    TestHost(String userId) {
        this.userId = userId;
        // Event names are taken to start with PREFIX and are cut by its length without a check;
        // params are serialized and parsed again, so each recorded entry is a separate JSONObject.
        module.mUniSDKInstance = new UniSDKInstance(null, (event, params) -> {
            synchronized (events) {
                events.add(new JSONObject().fluentPut("event", event.substring(PREFIX.length()))
                        .fluentPut("params", JSON.parseObject(JSON.toJSONString(params))));
            }
        });
    }

    static String unique(String name) {
        return name + users.incrementAndGet();
    }

    /** A page that has created its engine and signed in as a new user. */
    static TestHost signedIn(String name) {
        TestHost host = new TestHost(unique(name));
        // Create must come before connect; connecting uses the generated userId as the token.
        assertEquals(0, host.call("create", "appKey", "key", "options", new JSONObject()));
        assertEquals(0, host.call("connect", "token", host.userId));
        return host;
    }

    /**
     * Expects key/value pairs with String keys; an odd count throws ArrayIndexOutOfBoundsException
     * and a non-String key throws ClassCastException.
     */
    static JSONObject params(Object... keysAndValues) {
        JSONObject params = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    /**
     * Requires invokeMethod to reply exactly once before it returns; the assertion fails on zero
     * or on several replies.
     */
    Object call(String name, Object... keysAndValues) {
        int before = replies.size();
        module.invokeMethod(params("name", name, "params", params(keysAndValues)), replies::add);
        assertEquals("replies to " + name, before + 1, replies.size());
        return replies.get(before);
    }

    List<JSONObject> all(String event) {
        List<JSONObject> found = new ArrayList<>();
        synchronized (events) {
            for (JSONObject recorded : events) {
                if (recorded.getString("event").equals(event)) {
                    found.add(recorded.getJSONObject("params"));
                }
            }
        }
        return found;
    }

    /** The latest params of the event, waiting a while for events fired from the engine's transfer threads. */
    JSONObject last(String event) {
        // Polls up to 100 times at 20 ms, so it waits about two seconds before failing.
        for (int i = 0; i < 100; i++) {
            List<JSONObject> found = all(event);
            if (!found.isEmpty()) {
                return found.get(found.size() - 1);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("no " + event + " event");
        // fail always throws, so this return is never reached; it is only needed to compile.
        return null;
    }

    List<String> names() {
        List<String> names = new ArrayList<>();
        synchronized (events) {
            events.forEach(recorded -> names.add(recorded.getString("event")));
        }
        return names;
    }

    /**
     * Clears recorded events only; replies stay, and call() is unaffected because it indexes from
     * the size before each call.
     */
    void forget() {
        synchronized (events) {
            events.clear();
        }
    }
}
