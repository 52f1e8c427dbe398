// Stand-in for the IM cloud: one per process, shared by every engine in it.
package cn.rongcloud.im.wrapper;

import cn.rongcloud.im.wrapper.messages.RCIMIWMessage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class RCIMIWServer {
    static final RCIMIWServer INSTANCE = new RCIMIWServer();

    static final class Entry {
        String value;
        String owner;
        boolean deleteWhenLeft;
    }

    static final class Room {
        final Set<String> members = new LinkedHashSet<>();
        final List<RCIMIWMessage> history = new ArrayList<>();
        final Map<String, Entry> entries = new LinkedHashMap<>();
    }

    final Set<String> users = new LinkedHashSet<>();
    final Map<String, List<RCIMIWEngine>> online = new HashMap<>();
    final List<RCIMIWEngine> engines = new ArrayList<>();
    final Map<String, List<RCIMIWMessage>> queues = new HashMap<>();
    final Map<String, RCIMIWMessage> messages = new LinkedHashMap<>();
    final Map<String, Room> rooms = new HashMap<>();
    final Map<String, Map<String, Long>> receipts = new HashMap<>();
    private final Map<String, Set<String>> blacklists = new HashMap<>();
    private final Map<String, Map<String, Object>> settings = new HashMap<>();
    private long clock;
    private int count;
    private Path files;

    long now() {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }

    String newUId() {
        return String.format("UID-%08d", ++count);
    }

    List<RCIMIWEngine> online(String userId) {
        return new ArrayList<>(online.getOrDefault(userId, List.of()));
    }

    Set<String> blacklist(String userId) {
        return blacklists.computeIfAbsent(userId, k -> new LinkedHashSet<>());
    }

    Map<String, Object> settings(String userId) {
        return settings.computeIfAbsent(userId, k -> new HashMap<>());
    }

    String upload(Path file) throws IOException {
        if (files == null) {
            files = Files.createTempDirectory("rcimiw-server");
        }
        Path copy = files.resolve(++count + "-" + file.getFileName());
        Files.copy(file, copy);
        return copy.toUri().toString();
    }
}
