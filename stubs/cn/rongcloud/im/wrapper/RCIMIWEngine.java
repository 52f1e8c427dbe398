// Stand-in for the IM engine: a local store per user, and the in-process RCIMIWServer in place of the cloud.
package cn.rongcloud.im.wrapper;

import android.content.Context;

import cn.rongcloud.im.wrapper.RCIMIWServer.Entry;
import cn.rongcloud.im.wrapper.RCIMIWServer.Room;
import cn.rongcloud.im.wrapper.chatroom.RCIMIWChatRoomMemberAction;
import cn.rongcloud.im.wrapper.constants.RCIMIWBlacklistStatus;
import cn.rongcloud.im.wrapper.constants.RCIMIWChatRoomEntriesOperationType;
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

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

public class RCIMIWEngine {
    private static final RCIMIWServer server = RCIMIWServer.INSTANCE;
    private static final long TRANSFER_STEP_MILLIS = 100;

    private static final class Conversation {
        RCIMIWConversationType type;
        String targetId;
        String channelId;
        String draft;
        long draftTime;
        boolean top;
    }

    private static final class Store {
        final List<RCIMIWMessage> messages = new ArrayList<>();
        final Map<String, Conversation> conversations = new LinkedHashMap<>();
        int nextId = 1;
    }

    private final Map<String, Store> stores = new HashMap<>();
    private final Set<Integer> uploads = new HashSet<>();
    private final Set<Integer> downloads = new HashSet<>();
    private RCIMIWListener listener;
    private RCIMIWLogLevel logLevel;
    private volatile boolean destroyed;
    private boolean connected;
    private String userId;
    private Store store;
    private Path downloadFolder;

    private RCIMIWEngine(RCIMIWLogLevel logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * Context and appKey are ignored in this stub. The RongCloud SDK uses the app key to bind the
     * engine to an app on its service.
     */
    public static RCIMIWEngine create(Context context, String appKey, RCIMIWEngineOptions options) {
        RCIMIWEngine engine = new RCIMIWEngine(options.logLevel == null ? RCIMIWLogLevel.NONE : options.logLevel);
        synchronized (server) {
            server.engines.add(engine);
        }
        return engine;
    }

    public void setListener(RCIMIWListener listener) {
        this.listener = listener;
    }

    private int run(boolean needsStore, Runnable work) {
        synchronized (server) {
            if (destroyed) {
                return RCIMIWErrorCode.ENGINE_DESTROYED.getCode();
            }
            if (needsStore && store == null) {
                return RCIMIWErrorCode.DATABASE_NOT_OPENED.getCode();
            }
            if (logLevel.compareTo(RCIMIWLogLevel.INFO) >= 0) {
                String call = StackWalker.getInstance().walk(frames -> frames
                        .takeWhile(f -> f.getClassName().startsWith(RCIMIWEngine.class.getName()))
                        .reduce((inner, outer) -> outer)).get().getMethodName();
                System.err.println("RCIMIWEngine " + call + (userId == null ? "" : " as " + userId));
            }
            work.run();
            return 0;
        }
    }

    private static int code(RCIMIWErrorCode code) {
        return code.getCode();
    }

    private static RCIMIWMessage copy(RCIMIWMessage message) {
        return RCIMIWPlatformConverter.convertMessage(RCIMIWPlatformConverter.convertMessage(message));
    }

    private static String channel(String channelId) {
        return channelId == null ? "" : channelId;
    }

    private static String key(RCIMIWConversationType type, String targetId, String channelId) {
        return type + "/" + targetId + "/" + channel(channelId);
    }

    private static String key(RCIMIWMessage message) {
        return key(message.conversationType, message.targetId, message.channelId);
    }

    private static boolean isPrivate(RCIMIWConversationType type) {
        return type == RCIMIWConversationType.PRIVATE || type == RCIMIWConversationType.SYSTEM;
    }

    private List<RCIMIWEngine> othersOf(String user) {
        List<RCIMIWEngine> engines = server.online(user);
        engines.remove(this);
        return engines;
    }

    // ---- lifecycle and connection

    public int destroy() {
        synchronized (server) {
            int code = run(false, this::goOffline);
            destroyed = true;
            server.engines.remove(this);
            return code;
        }
    }

    public int changeLogLevel(RCIMIWLogLevel level) {
        return run(false, () -> logLevel = level);
    }

    public int connect(String token, int timeout) {
        if (!destroyed && (token == null || token.isEmpty())) {
            return code(RCIMIWErrorCode.PARAM_ERROR);
        }
        return run(false, () -> {
            goOffline();
            listener.onConnectionStatusChanged(RCIMIWConnectionStatus.CONNECTING);
            // Any non-empty token is taken as the user id here, and timeout is ignored. In the
            // RongCloud SDK the token is a credential issued by the app server, and the user id is
            // reported back through onConnected.
            userId = token;
            store = stores.computeIfAbsent(token, k -> new Store());
            listener.onDatabaseOpened(0);
            server.users.add(token);
            server.online.computeIfAbsent(token, k -> new ArrayList<>()).add(this);
            connected = true;
            listener.onConnected(0, token);
            listener.onConnectionStatusChanged(RCIMIWConnectionStatus.CONNECTED);
            List<RCIMIWMessage> queued = server.queues.remove(token);
            for (int i = 0; queued != null && i < queued.size(); i++) {
                receive(queued.get(i), queued.size() - i - 1, true);
            }
        });
    }

    /**
     * receivePush is ignored in this stub. In the RongCloud SDK it decides whether push
     * notifications still arrive after disconnecting.
     */
    public int disconnect(boolean receivePush) {
        return run(false, () -> {
            goOffline();
            listener.onConnectionStatusChanged(RCIMIWConnectionStatus.SIGN_OUT);
        });
    }

    private void goOffline() {
        if (connected) {
            server.online.get(userId).remove(this);
            connected = false;
        }
        uploads.clear();
        downloads.clear();
    }

    // ---- message factories

    private <T extends RCIMIWMessage> T newMessage(T message, RCIMIWMessageType messageType,
                                                   RCIMIWConversationType type, String targetId, String channelId) {
        message.messageType = messageType;
        message.conversationType = type;
        message.targetId = targetId;
        message.channelId = channelId;
        message.senderUserId = userId;
        return message;
    }

    private RCIMIWMediaMessage newMedia(RCIMIWMessageType messageType, RCIMIWConversationType type, String targetId,
                                        String channelId, String path, int duration) {
        RCIMIWMediaMessage message = newMessage(new RCIMIWMediaMessage(), messageType, type, targetId, channelId);
        message.local = path;
        message.duration = duration;
        Path file = path == null ? null : toPath(path);
        if (file != null && Files.isRegularFile(file)) {
            message.name = file.getFileName().toString();
            try {
                message.size = Files.size(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return message;
    }

    public RCIMIWMessage createTextMessage(RCIMIWConversationType type, String targetId, String channelId, String text) {
        RCIMIWMessage message = newMessage(new RCIMIWMessage(), RCIMIWMessageType.TEXT, type, targetId, channelId);
        message.text = text;
        return message;
    }

    public RCIMIWMediaMessage createImageMessage(RCIMIWConversationType type, String targetId, String channelId, String path) {
        return newMedia(RCIMIWMessageType.IMAGE, type, targetId, channelId, path, 0);
    }

    public RCIMIWMediaMessage createFileMessage(RCIMIWConversationType type, String targetId, String channelId, String path) {
        return newMedia(RCIMIWMessageType.FILE, type, targetId, channelId, path, 0);
    }

    public RCIMIWMediaMessage createSightMessage(RCIMIWConversationType type, String targetId, String channelId,
                                                 String path, int duration) {
        return newMedia(RCIMIWMessageType.SIGHT, type, targetId, channelId, path, duration);
    }

    public RCIMIWMediaMessage createVoiceMessage(RCIMIWConversationType type, String targetId, String channelId,
                                                 String path, int duration) {
        return newMedia(RCIMIWMessageType.VOICE, type, targetId, channelId, path, duration);
    }

    public RCIMIWMediaMessage createGIFMessage(RCIMIWConversationType type, String targetId, String channelId, String path) {
        return newMedia(RCIMIWMessageType.GIF, type, targetId, channelId, path, 0);
    }

    public RCIMIWMessage createReferenceMessage(RCIMIWConversationType type, String targetId, String channelId,
                                                RCIMIWMessage referenceMessage, String text) {
        RCIMIWMessage message = createTextMessage(type, targetId, channelId, text);
        message.messageType = RCIMIWMessageType.REFERENCE;
        message.referenceMessage = referenceMessage;
        return message;
    }

    public RCIMIWMessage createCustomMessage(RCIMIWConversationType type, String targetId, String channelId,
                                             RCIMIWCustomMessagePolicy policy, String messageIdentifier,
                                             Map<String, String> fields) {
        RCIMIWMessage message = newMessage(new RCIMIWMessage(), RCIMIWMessageType.USER_CUSTOM, type, targetId, channelId);
        message.policy = policy;
        message.identifier = messageIdentifier;
        message.fields = fields;
        return message;
    }

    public RCIMIWMessage createLocationMessage(RCIMIWConversationType type, String targetId, String channelId,
                                               double longitude, double latitude, String poiName, String thumbnailPath) {
        RCIMIWMessage message = newMessage(new RCIMIWMessage(), RCIMIWMessageType.LOCATION, type, targetId, channelId);
        message.longitude = longitude;
        message.latitude = latitude;
        message.poiName = poiName;
        message.thumbnailPath = thumbnailPath;
        return message;
    }

    // ---- local store

    private Conversation conversation(RCIMIWConversationType type, String targetId, String channelId) {
        return store.conversations.computeIfAbsent(key(type, targetId, channelId), k -> {
            Conversation conversation = new Conversation();
            conversation.type = type;
            conversation.targetId = targetId;
            conversation.channelId = channelId;
            return conversation;
        });
    }

    private void store(RCIMIWMessage message) {
        message.messageId = store.nextId++;
        if (message.sentTime == 0) {
            message.sentTime = server.now();
        }
        store.messages.add(message);
        conversation(message.conversationType, message.targetId, message.channelId);
    }

    private RCIMIWMessage byId(int messageId) {
        return store.messages.stream().filter(m -> m.messageId == messageId).findFirst().orElse(null);
    }

    private RCIMIWMessage byUId(String messageUId) {
        return store.messages.stream().filter(m -> Objects.equals(messageUId, m.messageUId)).findFirst().orElse(null);
    }

    private List<RCIMIWMessage> messagesIn(String key) {
        return store.messages.stream().filter(m -> key.equals(key(m))).collect(Collectors.toList());
    }

    private boolean isUnread(RCIMIWMessage message) {
        return !userId.equals(message.senderUserId) && message.receivedStatus == RCIMIWReceivedStatus.UNREAD;
    }

    private boolean mentionsMe(RCIMIWMessage message) {
        return isUnread(message) && message.mentionedUserIds != null && message.mentionedUserIds.contains(userId);
    }

    private int countIn(String key, Predicate<RCIMIWMessage> filter) {
        return (int) messagesIn(key).stream().filter(filter).count();
    }

    private void markRead(String key, long timestamp) {
        messagesIn(key).stream().filter(m -> isUnread(m) && m.sentTime <= timestamp)
                .forEach(m -> m.receivedStatus = RCIMIWReceivedStatus.READ);
    }

    private boolean exists(Conversation conversation) {
        String key = key(conversation.type, conversation.targetId, conversation.channelId);
        return conversation.draft != null || conversation.top || !messagesIn(key).isEmpty();
    }

    private RCIMIWConversation toConversation(Conversation source) {
        String key = key(source.type, source.targetId, source.channelId);
        RCIMIWConversation conversation = new RCIMIWConversation();
        conversation.conversationType = source.type;
        conversation.targetId = source.targetId;
        conversation.channelId = source.channelId;
        conversation.unreadCount = countIn(key, this::isUnread);
        conversation.mentionedCount = countIn(key, this::mentionsMe);
        conversation.top = source.top;
        conversation.draft = source.draft;
        conversation.lastMessage = messagesIn(key).stream().max(Comparator.comparingLong(m -> m.sentTime)).orElse(null);
        conversation.notificationLevel = level(source.type, source.targetId, source.channelId);
        conversation.operationTime = Math.max(source.draftTime,
                conversation.lastMessage == null ? 0 : conversation.lastMessage.sentTime);
        return conversation;
    }

    private List<RCIMIWConversation> conversations(Predicate<Conversation> filter) {
        return store.conversations.values().stream().filter(c -> exists(c) && filter.test(c)).map(this::toConversation)
                .sorted(Comparator.comparing((RCIMIWConversation c) -> !c.top)
                        .thenComparing(c -> -c.operationTime))
                .collect(Collectors.toList());
    }

    private static Predicate<Conversation> ofTypes(List<RCIMIWConversationType> types, String channelId) {
        return c -> types.contains(c.type) && channel(c.channelId).equals(channel(channelId));
    }

    private int unreadOf(Predicate<Conversation> filter, boolean mentioned) {
        return conversations(filter).stream().mapToInt(c -> mentioned ? c.mentionedCount : c.unreadCount).sum();
    }

    private RCIMIWConversation loadedConversation(RCIMIWConversationType type, String targetId, String channelId) {
        Conversation conversation = store.conversations.get(key(type, targetId, channelId));
        return conversation == null || !exists(conversation) ? null : toConversation(conversation);
    }

    public int getMessageById(int messageId, IGetMessageCallback callback) {
        return lookUp(callback, () -> byId(messageId));
    }

    public int getMessageByUId(String messageUId, IGetMessageCallback callback) {
        return lookUp(callback, () -> byUId(messageUId));
    }

    private int lookUp(IGetMessageCallback callback, Supplier<RCIMIWMessage> find) {
        int code = run(true, () -> {
            RCIMIWMessage message = find.get();
            if (message == null) {
                callback.onError(code(RCIMIWErrorCode.MESSAGE_NOT_FOUND));
            } else {
                callback.onSuccess(message);
            }
        });
        if (code != 0) {
            callback.onError(code);
        }
        return code;
    }

    // ---- sending and receiving

    private List<String> recipients(RCIMIWConversationType type, String targetId) {
        if (isPrivate(type)) {
            return List.of(targetId);
        }
        List<String> users = new ArrayList<>(type == RCIMIWConversationType.CHATROOM
                ? server.rooms.containsKey(targetId) ? server.rooms.get(targetId).members : List.of()
                : server.users);
        users.remove(userId);
        return users;
    }

    private void attach(RCIMIWMessage message) {
        message.senderUserId = userId;
        message.sentStatus = RCIMIWSentStatus.SENDING;
        message.sentTime = 0;
        store(message);
    }

    private int deliver(RCIMIWMessage message, List<String> to) {
        RCIMIWErrorCode refusal = null;
        Room room = server.rooms.get(message.targetId);
        if (!connected) {
            refusal = RCIMIWErrorCode.NOT_CONNECTED;
        } else if (message.conversationType == RCIMIWConversationType.PRIVATE
                && server.blacklist(message.targetId).contains(userId)) {
            refusal = RCIMIWErrorCode.REJECTED_BY_BLACKLIST;
        } else if (message.conversationType == RCIMIWConversationType.CHATROOM
                && (room == null || !room.members.contains(userId))) {
            refusal = RCIMIWErrorCode.NOT_IN_CHATROOM;
        }
        message.sentStatus = refusal == null ? RCIMIWSentStatus.SENT : RCIMIWSentStatus.FAILED;
        if (refusal != null) {
            return code(refusal);
        }
        message.messageUId = server.newUId();
        message.sentTime = server.now();
        server.messages.put(message.messageUId, copy(message));
        if (message.conversationType == RCIMIWConversationType.CHATROOM) {
            room.history.add(copy(message));
        }
        for (String user : to) {
            List<RCIMIWEngine> engines = server.online(user);
            if (engines.isEmpty()) {
                server.queues.computeIfAbsent(user, k -> new ArrayList<>()).add(copy(message));
            }
            engines.forEach(e -> e.receive(copy(message), 0, false));
        }
        return 0;
    }

    private void receive(RCIMIWMessage message, int left, boolean offline) {
        if (isPrivate(message.conversationType)) {
            message.targetId = message.senderUserId;
        }
        RCIMIWCustomMessagePolicy policy = message.messageType == RCIMIWMessageType.USER_CUSTOM ? message.policy : null;
        message.receivedStatus = policy == RCIMIWCustomMessagePolicy.STORAGE
                ? RCIMIWReceivedStatus.READ : RCIMIWReceivedStatus.UNREAD;
        if (policy != RCIMIWCustomMessagePolicy.COMMAND && policy != RCIMIWCustomMessagePolicy.STATUS) {
            store(message);
        }
        listener.onMessageReceived(message, left, offline, false);
    }

    public int sendMessage(RCIMIWMessage message) {
        return run(true, () -> {
            attach(message);
            listener.onMessageAttached(message);
            listener.onMessageSent(deliver(message, recipients(message.conversationType, message.targetId)), message);
        });
    }

    public int sendGroupMessageToDesignatedUsers(RCIMIWMessage message, List<String> userIds) {
        return run(true, () -> {
            attach(message);
            listener.onGroupMessageToDesignatedUsersAttached(message);
            listener.onGroupMessageToDesignatedUsersSent(deliver(message, userIds), message);
        });
    }

    private static Path toPath(String path) {
        return path.startsWith("file:") ? Paths.get(URI.create(path)) : Paths.get(path);
    }

    private void transfer(Set<Integer> running, RCIMIWMediaMessage message, String path, IntConsumer progress,
                          Consumer<Path> done, IntConsumer failed) {
        Path file = path == null ? null : toPath(path);
        if (file == null || !Files.isRegularFile(file)) {
            failed.accept(code(RCIMIWErrorCode.FILE_NOT_FOUND));
            return;
        }
        running.add(message.messageId);
        new Thread(() -> {
            // Progress here always advances in four fixed 25-point steps, each
            // TRANSFER_STEP_MILLIS apart, whatever the file size. The RongCloud SDK reports
            // progress from the actual transfer to its service.
            for (int step = 25; step <= 100; step += 25) {
                try {
                    Thread.sleep(TRANSFER_STEP_MILLIS);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (server) {
                    if (destroyed || !running.contains(message.messageId)) {
                        return;
                    }
                    progress.accept(step);
                    if (step == 100) {
                        running.remove(message.messageId);
                        done.accept(file);
                    }
                }
            }
        }).start();
    }

    public int sendMediaMessage(RCIMIWMediaMessage message) {
        return run(true, () -> {
            attach(message);
            listener.onMediaMessageAttached(message);
            transfer(uploads, message, message.local, step -> listener.onMediaMessageSending(message, step), file -> {
                try {
                    message.remote = server.upload(file);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                listener.onMediaMessageSent(deliver(message, recipients(message.conversationType, message.targetId)),
                        message);
            }, code -> {
                message.sentStatus = RCIMIWSentStatus.FAILED;
                listener.onMediaMessageSent(code, message);
            });
        });
    }

    public int cancelSendingMediaMessage(RCIMIWMediaMessage message) {
        return run(true, () -> {
            boolean running = uploads.remove(message.messageId);
            if (running) {
                byId(message.messageId).sentStatus = RCIMIWSentStatus.CANCELED;
                message.sentStatus = RCIMIWSentStatus.CANCELED;
            }
            listener.onSendingMediaMessageCanceled(running ? 0 : code(RCIMIWErrorCode.NOT_RUNNING), message);
        });
    }

    public int downloadMediaMessage(RCIMIWMediaMessage message) {
        return run(true, () -> transfer(downloads, message, message.remote,
                step -> listener.onMediaMessageDownloading(message, step), file -> {
                    try {
                        if (downloadFolder == null) {
                            downloadFolder = Files.createTempDirectory("rcimiw-downloads");
                        }
                        Path local = downloadFolder.resolve(file.getFileName());
                        Files.copy(file, local, StandardCopyOption.REPLACE_EXISTING);
                        message.local = local.toString();
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                    RCIMIWMessage stored = byId(message.messageId);
                    if (stored instanceof RCIMIWMediaMessage) {
                        ((RCIMIWMediaMessage) stored).local = message.local;
                    }
                    listener.onMediaMessageDownloaded(0, message);
                }, code -> listener.onMediaMessageDownloaded(code, message)));
    }

    public int cancelDownloadingMediaMessage(RCIMIWMediaMessage message) {
        return run(true, () -> listener.onDownloadingMediaMessageCanceled(
                downloads.remove(message.messageId) ? 0 : code(RCIMIWErrorCode.NOT_RUNNING), message));
    }

    // ---- changes to a sent message, everywhere it is held

    private static RCIMIWMessage replace(List<RCIMIWMessage> messages, String messageUId,
                                         UnaryOperator<RCIMIWMessage> change) {
        for (int i = 0; i < messages.size(); i++) {
            if (messageUId.equals(messages.get(i).messageUId)) {
                messages.set(i, change.apply(messages.get(i)));
                return messages.get(i);
            }
        }
        return null;
    }

    private int change(String messageUId, boolean senderOnly, UnaryOperator<RCIMIWMessage> change,
                       BiConsumer<RCIMIWEngine, RCIMIWMessage> notifyOthers) {
        RCIMIWMessage original = messageUId == null ? null : server.messages.get(messageUId);
        if (original == null) {
            return code(RCIMIWErrorCode.MESSAGE_NOT_FOUND);
        }
        if (senderOnly && !original.senderUserId.equals(userId)) {
            return code(RCIMIWErrorCode.NOT_SENDER);
        }
        server.messages.put(messageUId, change.apply(original));
        server.queues.values().forEach(queue -> replace(queue, messageUId, change));
        server.rooms.values().forEach(room -> replace(room.history, messageUId, change));
        for (RCIMIWEngine engine : new ArrayList<>(server.engines)) {
            for (Store held : engine.stores.values()) {
                RCIMIWMessage changed = replace(held.messages, messageUId, change);
                if (changed != null && held == engine.store && engine.connected && !userId.equals(engine.userId)) {
                    notifyOthers.accept(engine, changed);
                }
            }
        }
        return 0;
    }

    private static RCIMIWMessage withIdentityOf(RCIMIWMessage content, RCIMIWMessage source) {
        content.conversationType = source.conversationType;
        content.targetId = source.targetId;
        content.channelId = source.channelId;
        content.messageId = source.messageId;
        content.messageUId = source.messageUId;
        content.senderUserId = source.senderUserId;
        content.sentStatus = source.sentStatus;
        content.receivedStatus = source.receivedStatus;
        content.sentTime = source.sentTime;
        content.expansion = source.expansion;
        return content;
    }

    private static RCIMIWMessage recallNotice(RCIMIWMessage message) {
        RCIMIWMessage notice = withIdentityOf(new RCIMIWMessage(), message);
        notice.messageType = RCIMIWMessageType.RECALL;
        return notice;
    }

    private static UnaryOperator<RCIMIWMessage> expand(Map<String, String> expansion, List<String> removedKeys) {
        return message -> {
            Map<String, String> merged = new HashMap<>(message.expansion == null ? Map.of() : message.expansion);
            merged.putAll(expansion);
            merged.keySet().removeAll(removedKeys);
            message.expansion = merged;
            return message;
        };
    }

    public int recallMessage(RCIMIWMessage message) {
        return run(true, () -> {
            int code = change(message.messageUId, true, RCIMIWEngine::recallNotice,
                    (engine, notice) -> engine.listener.onRemoteMessageRecalled(notice));
            listener.onMessageRecalled(code, code == 0 ? recallNotice(message) : message);
        });
    }

    public int updateMessageExpansion(String messageUId, Map<String, String> expansion) {
        return run(true, () -> listener.onMessageExpansionUpdated(change(messageUId, false, expand(expansion, List.of()),
                (engine, changed) -> engine.listener.onRemoteMessageExpansionUpdated(expansion, changed)),
                messageUId, expansion));
    }

    public int removeMessageExpansionForKeys(String messageUId, List<String> keys) {
        return run(true, () -> listener.onMessageExpansionForKeysRemoved(change(messageUId, false, expand(Map.of(), keys),
                (engine, changed) -> engine.listener.onRemoteMessageExpansionForKeyRemoved(changed, keys)),
                messageUId, keys));
    }

    // ---- history and the local store

    private RCIMIWMessage withLocalId(RCIMIWMessage message) {
        RCIMIWMessage held = byUId(message.messageUId);
        message.messageId = held == null ? 0 : held.messageId;
        return message;
    }

    private List<RCIMIWMessage> remoteMessages(RCIMIWConversationType type, String targetId, String channelId) {
        Map<String, Object> settings = server.settings(userId);
        long cleared = (Long) settings.getOrDefault("cleared:" + key(type, targetId, channelId), 0L);
        List<RCIMIWMessage> messages = new ArrayList<>();
        for (RCIMIWMessage held : server.messages.values()) {
            RCIMIWMessage message = copy(held);
            if (isPrivate(type) && !userId.equals(message.senderUserId)) {
                message.targetId = userId.equals(message.targetId) ? message.senderUserId : null;
            }
            if (key(message).equals(key(type, targetId, channelId)) && message.sentTime > cleared
                    && !settings.containsKey("deleted:" + message.messageUId)) {
                messages.add(withLocalId(message));
            }
        }
        return messages;
    }

    private static List<RCIMIWMessage> page(List<RCIMIWMessage> messages, long sentTime, RCIMIWTimeOrder order, int count) {
        boolean before = order == RCIMIWTimeOrder.BEFORE;
        return messages.stream().filter(m -> before ? sentTime == 0 || m.sentTime < sentTime : m.sentTime > sentTime)
                .sorted(Comparator.comparingLong(m -> before ? -m.sentTime : m.sentTime))
                .limit(Math.max(count, 0)).collect(Collectors.toList());
    }

    public int loadMessages(RCIMIWConversationType type, String targetId, String channelId, long sentTime,
                            RCIMIWTimeOrder order, RCIMIWMessageOperationPolicy policy, int count) {
        return run(true, () -> listener.onMessagesLoaded(0, type, targetId, channelId, sentTime, order,
                page(policy == RCIMIWMessageOperationPolicy.LOCAL ? messagesIn(key(type, targetId, channelId))
                        : remoteMessages(type, targetId, channelId), sentTime, order, count)));
    }

    public int loadMessageCount(RCIMIWConversationType type, String targetId, String channelId) {
        return run(true, () -> listener.onMessageCountLoaded(0, type, targetId, channelId,
                countIn(key(type, targetId, channelId), m -> true)));
    }

    public int loadFirstUnreadMessage(RCIMIWConversationType type, String targetId, String channelId) {
        return run(true, () -> listener.onFirstUnreadMessageLoaded(0, type, targetId, channelId,
                messagesIn(key(type, targetId, channelId)).stream().filter(this::isUnread)
                        .min(Comparator.comparingLong(m -> m.sentTime)).orElse(null)));
    }

    public int loadUnreadMentionedMessages(RCIMIWConversationType type, String targetId, String channelId) {
        return run(true, () -> listener.onUnreadMentionedMessagesLoaded(0, type, targetId, channelId,
                messagesIn(key(type, targetId, channelId)).stream().filter(this::mentionsMe).collect(Collectors.toList())));
    }

    public int insertMessage(RCIMIWMessage message) {
        return run(true, () -> {
            store(message);
            listener.onMessageInserted(0, message);
        });
    }

    public int insertMessages(List<RCIMIWMessage> messages) {
        return run(true, () -> {
            messages.forEach(this::store);
            listener.onMessagesInserted(0, messages);
        });
    }

    private void clear(Predicate<RCIMIWMessage> inConversation, long timestamp) {
        store.messages.removeIf(m -> inConversation.test(m) && m.sentTime <= timestamp);
    }

    public int clearMessages(RCIMIWConversationType type, String targetId, String channelId, long timestamp,
                             RCIMIWMessageOperationPolicy policy) {
        return run(true, () -> {
            String key = key(type, targetId, channelId);
            clear(m -> key.equals(key(m)), timestamp);
            if (policy != RCIMIWMessageOperationPolicy.LOCAL) {
                keep("cleared:" + key, timestamp);
            }
            listener.onMessageCleared(0, type, targetId, channelId, timestamp);
        });
    }

    private void removeLocal(List<RCIMIWMessage> messages) {
        Set<Integer> ids = messages.stream().map(m -> m.messageId).collect(Collectors.toSet());
        store.messages.removeIf(m -> ids.contains(m.messageId));
    }

    public int deleteLocalMessages(List<RCIMIWMessage> messages) {
        return run(true, () -> {
            removeLocal(messages);
            listener.onLocalMessagesDeleted(0, messages);
        });
    }

    public int deleteMessages(RCIMIWConversationType type, String targetId, String channelId,
                              List<RCIMIWMessage> messages) {
        return run(true, () -> {
            removeLocal(messages);
            messages.stream().filter(m -> m.messageUId != null)
                    .forEach(m -> keep("deleted:" + m.messageUId, true));
            listener.onMessagesDeleted(0, type, targetId, channelId, messages);
        });
    }

    public int changeMessageSentStatus(int messageId, RCIMIWSentStatus status) {
        return run(true, () -> {
            RCIMIWMessage message = byId(messageId);
            if (message != null) {
                message.sentStatus = status;
            }
            listener.onMessageSentStatusChanged(message == null ? code(RCIMIWErrorCode.MESSAGE_NOT_FOUND) : 0, messageId);
        });
    }

    public int changeMessageReceiveStatus(int messageId, RCIMIWReceivedStatus status) {
        return run(true, () -> {
            RCIMIWMessage message = byId(messageId);
            if (message != null) {
                message.receivedStatus = status;
            }
            listener.onMessageReceiveStatusChanged(message == null ? code(RCIMIWErrorCode.MESSAGE_NOT_FOUND) : 0, messageId);
        });
    }

    // ---- read receipts and typing status

    public int sendPrivateReadReceiptMessage(String targetId, String channelId, long timestamp) {
        return run(true, () -> {
            for (RCIMIWEngine engine : server.engines) {
                Store held = engine.stores.get(targetId);
                if (held == null) {
                    continue;
                }
                String key = key(RCIMIWConversationType.PRIVATE, userId, channelId);
                held.messages.stream().filter(m -> key.equals(key(m)) && targetId.equals(m.senderUserId)
                        && m.sentTime <= timestamp).forEach(m -> m.sentStatus = RCIMIWSentStatus.READ);
                if (engine.connected && targetId.equals(engine.userId)) {
                    engine.listener.onPrivateReadReceiptReceived(userId, channelId, timestamp);
                }
            }
            listener.onPrivateReadReceiptMessageSent(0, targetId, channelId, timestamp);
        });
    }

    public int sendGroupReadReceiptRequest(RCIMIWMessage message) {
        return run(true, () -> {
            for (String user : recipients(RCIMIWConversationType.GROUP, message.targetId)) {
                server.online(user).forEach(engine -> engine.listener
                        .onGroupMessageReadReceiptRequestReceived(message.targetId, message.messageUId));
            }
            listener.onGroupReadReceiptRequestSent(0, message);
        });
    }

    public int sendGroupReadReceiptResponse(String targetId, String channelId, List<RCIMIWMessage> messages) {
        return run(true, () -> {
            for (RCIMIWMessage message : messages) {
                Map<String, Long> responses = server.receipts.computeIfAbsent(message.messageUId, k -> new LinkedHashMap<>());
                responses.put(userId, server.now());
                server.online(message.senderUserId).forEach(engine -> engine.listener
                        .onGroupMessageReadReceiptResponseReceived(targetId, message.messageUId, new LinkedHashMap<>(responses)));
            }
            listener.onGroupReadReceiptResponseSent(0, targetId, channelId, messages);
        });
    }

    public int sendTypingStatus(RCIMIWConversationType type, String targetId, String channelId, String currentType) {
        return run(true, () -> {
            RCIMIWTypingStatus status = new RCIMIWTypingStatus();
            status.userId = userId;
            status.contentType = currentType;
            status.sentTime = server.now();
            for (String user : recipients(type, targetId)) {
                server.online(user).forEach(engine -> engine.listener.onTypingStatusChanged(type,
                        isPrivate(type) ? userId : targetId, channelId, List.of(status)));
            }
        });
    }

    // ---- search

    private static boolean matches(RCIMIWMessage message, String keyword) {
        return message.text != null && message.text.contains(keyword) || message instanceof RCIMIWMediaMessage
                && ((RCIMIWMediaMessage) message).name != null && ((RCIMIWMediaMessage) message).name.contains(keyword);
    }

    private List<RCIMIWMessage> search(String key, Predicate<RCIMIWMessage> filter, int offset, int count) {
        return messagesIn(key).stream().filter(filter).sorted(Comparator.comparingLong(m -> -m.sentTime))
                .skip(Math.max(offset, 0)).limit(Math.max(count, 0)).collect(Collectors.toList());
    }

    public int searchMessages(RCIMIWConversationType type, String targetId, String channelId, String keyword,
                              long startTime, int count) {
        return run(true, () -> listener.onMessagesSearched(0, type, targetId, channelId, keyword, startTime, count,
                search(key(type, targetId, channelId),
                        m -> matches(m, keyword) && (startTime == 0 || m.sentTime < startTime), 0, count)));
    }

    public int searchMessagesByTimeRange(RCIMIWConversationType type, String targetId, String channelId, String keyword,
                                         long startTime, long endTime, int offset, int count) {
        return run(true, () -> listener.onMessagesSearchedByTimeRange(0, type, targetId, channelId, keyword, startTime,
                endTime, offset, count, search(key(type, targetId, channelId),
                        m -> matches(m, keyword) && m.sentTime >= startTime && m.sentTime <= endTime, offset, count)));
    }

    public int searchMessagesByUserId(String userId, RCIMIWConversationType type, String targetId, String channelId,
                                      long startTime, int count) {
        return run(true, () -> listener.onMessagesSearchedByUserId(0, userId, type, targetId, channelId, startTime, count,
                search(key(type, targetId, channelId),
                        m -> userId.equals(m.senderUserId) && (startTime == 0 || m.sentTime < startTime), 0, count)));
    }

    public int searchConversations(List<RCIMIWConversationType> types, String channelId,
                                   List<RCIMIWMessageType> messageTypes, String keyword) {
        return run(true, () -> {
            List<RCIMIWSearchConversationResult> results = new ArrayList<>();
            for (RCIMIWConversation conversation : conversations(ofTypes(types, channelId))) {
                int count = countIn(key(conversation.conversationType, conversation.targetId, conversation.channelId),
                        m -> messageTypes.contains(m.messageType) && matches(m, keyword));
                if (count > 0) {
                    results.add(new RCIMIWSearchConversationResult(conversation, count));
                }
            }
            listener.onConversationsSearched(0, types, channelId, messageTypes, keyword, results);
        });
    }

    // ---- conversations

    public int loadConversation(RCIMIWConversationType type, String targetId, String channelId) {
        return run(true, () -> {
            RCIMIWConversation conversation = loadedConversation(type, targetId, channelId);
            listener.onConversationLoaded(conversation == null ? code(RCIMIWErrorCode.CONVERSATION_NOT_FOUND) : 0,
                    type, targetId, channelId, conversation);
        });
    }

    public int loadConversations(List<RCIMIWConversationType> types, String channelId, long startTime, int count) {
        return run(true, () -> listener.onConversationsLoaded(0, types, channelId, startTime, count,
                conversations(ofTypes(types, channelId)).stream()
                        .filter(c -> startTime == 0 || c.operationTime < startTime)
                        .limit(Math.max(count, 0)).collect(Collectors.toList())));
    }

    private void removeConversations(Predicate<Conversation> filter) {
        store.conversations.values().removeIf(c -> {
            boolean remove = filter.test(c);
            if (remove) {
                String key = key(c.type, c.targetId, c.channelId);
                store.messages.removeIf(m -> key.equals(key(m)));
            }
            return remove;
        });
    }

    public int removeConversation(RCIMIWConversationType type, String targetId, String channelId) {
        return run(true, () -> {
            boolean found = loadedConversation(type, targetId, channelId) != null;
            String key = key(type, targetId, channelId);
            removeConversations(c -> key.equals(key(c.type, c.targetId, c.channelId)));
            listener.onConversationRemoved(found ? 0 : code(RCIMIWErrorCode.CONVERSATION_NOT_FOUND),
                    type, targetId, channelId);
        });
    }

    public int removeConversations(List<RCIMIWConversationType> types, String channelId) {
        return run(true, () -> {
            removeConversations(ofTypes(types, channelId));
            listener.onConversationsRemoved(0, types, channelId);
        });
    }

    public int changeConversationTopStatus(RCIMIWConversationType type, String targetId, String channelId, boolean top) {
        return run(true, () -> {
            conversation(type, targetId, channelId).top = top;
            listener.onConversationTopStatusChanged(0, type, targetId, channelId, top);
            for (RCIMIWEngine engine : othersOf(userId)) {
                engine.conversation(type, targetId, channelId).top = top;
                engine.listener.onConversationTopStatusSynced(type, targetId, channelId, top);
            }
        });
    }

    public int loadConversationTopStatus(RCIMIWConversationType type, String targetId, String channelId) {
        return run(true, () -> {
            Conversation conversation = store.conversations.get(key(type, targetId, channelId));
            listener.onConversationTopStatusLoaded(0, type, targetId, channelId, conversation != null && conversation.top);
        });
    }

    public int loadTopConversations(List<RCIMIWConversationType> types, String channelId) {
        return run(true, () -> listener.onTopConversationsLoaded(0, types, channelId,
                conversations(ofTypes(types, channelId).and(c -> c.top))));
    }

    public int saveDraftMessage(RCIMIWConversationType type, String targetId, String channelId, String draft) {
        return run(true, () -> {
            Conversation conversation = conversation(type, targetId, channelId);
            conversation.draft = draft;
            conversation.draftTime = server.now();
            listener.onDraftMessageSaved(0, type, targetId, channelId, draft);
        });
    }

    public int loadDraftMessage(RCIMIWConversationType type, String targetId, String channelId) {
        return run(true, () -> {
            Conversation conversation = store.conversations.get(key(type, targetId, channelId));
            listener.onDraftMessageLoaded(0, type, targetId, channelId, conversation == null ? null : conversation.draft);
        });
    }

    public int clearDraftMessage(RCIMIWConversationType type, String targetId, String channelId) {
        return run(true, () -> {
            Conversation conversation = store.conversations.get(key(type, targetId, channelId));
            if (conversation != null) {
                conversation.draft = null;
            }
            listener.onDraftMessageCleared(0, type, targetId, channelId);
        });
    }

    // ---- unread counts

    public int loadUnreadCount(RCIMIWConversationType type, String targetId, String channelId) {
        return run(true, () -> listener.onUnreadCountLoaded(0, type, targetId, channelId,
                countIn(key(type, targetId, channelId), this::isUnread)));
    }

    public int loadTotalUnreadCount(String channelId) {
        return run(true, () -> listener.onTotalUnreadCountLoaded(0, channelId,
                unreadOf(ofTypes(List.of(RCIMIWConversationType.values()), channelId), false)));
    }

    public int loadUnreadCountByConversationTypes(List<RCIMIWConversationType> types, String channelId, boolean contain) {
        return run(true, () -> listener.onUnreadCountByConversationTypesLoaded(0, types, channelId, contain,
                unreadOf(ofTypes(types, channelId).and(c -> contain || !isBlocked(c)), false)));
    }

    public int loadUnreadMentionedCount(RCIMIWConversationType type, String targetId, String channelId) {
        return run(true, () -> listener.onUnreadMentionedCountLoaded(0, type, targetId, channelId,
                countIn(key(type, targetId, channelId), this::mentionsMe)));
    }

    public int clearUnreadCount(RCIMIWConversationType type, String targetId, String channelId, long timestamp) {
        return run(true, () -> {
            markRead(key(type, targetId, channelId), timestamp);
            listener.onUnreadCountCleared(0, type, targetId, channelId, timestamp);
        });
    }

    public int syncConversationReadStatus(RCIMIWConversationType type, String targetId, String channelId, long timestamp) {
        return run(true, () -> {
            listener.onConversationReadStatusSynced(0, type, targetId, channelId, timestamp);
            for (RCIMIWEngine engine : othersOf(userId)) {
                engine.markRead(key(type, targetId, channelId), timestamp);
                engine.listener.onConversationReadStatusSyncMessageReceived(type, targetId, timestamp);
            }
        });
    }

    // ---- do-not-disturb and push settings

    private Object setting(String key, Object fallback) {
        return server.settings(userId).getOrDefault(key, fallback);
    }

    private void keep(String key, Object value) {
        server.settings(userId).put(key, value);
    }

    private RCIMIWPushNotificationLevel level(RCIMIWConversationType type, String targetId, String channelId) {
        List<String> keys = new ArrayList<>(List.of("level:" + key(type, targetId, channelId)));
        if (type == RCIMIWConversationType.ULTRA_GROUP) {
            keys.add("channelLevel:" + key(type, targetId, channelId));
            keys.add("ultraGroupLevel:" + targetId);
        }
        keys.add("typeLevel:" + type);
        return keys.stream().map(k -> (RCIMIWPushNotificationLevel) setting(k, null)).filter(Objects::nonNull)
                .findFirst().orElse(RCIMIWPushNotificationLevel.NONE);
    }

    private boolean isBlocked(Conversation conversation) {
        return level(conversation.type, conversation.targetId, conversation.channelId) == RCIMIWPushNotificationLevel.BLOCKED;
    }

    public int changeNotificationQuietHours(String startTime, int spanMinutes, RCIMIWPushNotificationQuietHoursLevel level) {
        return run(true, () -> {
            keep("quietHours", new Object[]{startTime, spanMinutes, level});
            listener.onNotificationQuietHoursChanged(0, startTime, spanMinutes, level);
        });
    }

    public int removeNotificationQuietHours() {
        return run(true, () -> {
            server.settings(userId).remove("quietHours");
            listener.onNotificationQuietHoursRemoved(0);
        });
    }

    public int loadNotificationQuietHours() {
        return run(true, () -> {
            Object[] quiet = (Object[]) setting("quietHours", new Object[]{null, 0, RCIMIWPushNotificationQuietHoursLevel.NONE});
            listener.onNotificationQuietHoursLoaded(0, (String) quiet[0], (Integer) quiet[1],
                    (RCIMIWPushNotificationQuietHoursLevel) quiet[2]);
        });
    }

    private RCIMIWPushNotificationLevel levelSetting(String key) {
        return (RCIMIWPushNotificationLevel) setting(key, RCIMIWPushNotificationLevel.NONE);
    }

    public int changeConversationNotificationLevel(RCIMIWConversationType type, String targetId, String channelId,
                                                   RCIMIWPushNotificationLevel level) {
        return run(true, () -> {
            keep("level:" + key(type, targetId, channelId), level);
            listener.onConversationNotificationLevelChanged(0, type, targetId, channelId, level);
        });
    }

    public int loadConversationNotificationLevel(RCIMIWConversationType type, String targetId, String channelId) {
        return run(true, () -> listener.onConversationNotificationLevelLoaded(0, type, targetId, channelId,
                levelSetting("level:" + key(type, targetId, channelId))));
    }

    public int changeConversationTypeNotificationLevel(RCIMIWConversationType type, RCIMIWPushNotificationLevel level) {
        return run(true, () -> {
            keep("typeLevel:" + type, level);
            listener.onConversationTypeNotificationLevelChanged(0, type, level);
        });
    }

    public int loadConversationTypeNotificationLevel(RCIMIWConversationType type) {
        return run(true, () -> listener.onConversationTypeNotificationLevelLoaded(0, type, levelSetting("typeLevel:" + type)));
    }

    public int changeUltraGroupDefaultNotificationLevel(String targetId, RCIMIWPushNotificationLevel level) {
        return run(true, () -> {
            keep("ultraGroupLevel:" + targetId, level);
            listener.onUltraGroupDefaultNotificationLevelChanged(0, targetId, level);
        });
    }

    public int loadUltraGroupDefaultNotificationLevel(String targetId) {
        return run(true, () -> listener.onUltraGroupDefaultNotificationLevelLoaded(0, targetId,
                levelSetting("ultraGroupLevel:" + targetId)));
    }

    public int changeUltraGroupChannelDefaultNotificationLevel(String targetId, String channelId,
                                                               RCIMIWPushNotificationLevel level) {
        return run(true, () -> {
            keep("channelLevel:" + key(RCIMIWConversationType.ULTRA_GROUP, targetId, channelId), level);
            listener.onUltraGroupChannelDefaultNotificationLevelChanged(0, targetId, channelId, level);
        });
    }

    public int loadUltraGroupChannelDefaultNotificationLevel(String targetId, String channelId) {
        return run(true, () -> listener.onUltraGroupChannelDefaultNotificationLevelLoaded(0, targetId, channelId,
                levelSetting("channelLevel:" + key(RCIMIWConversationType.ULTRA_GROUP, targetId, channelId))));
    }

    public int loadBlockedConversations(List<RCIMIWConversationType> types, String channelId) {
        return run(true, () -> listener.onBlockedConversationsLoaded(0, types, channelId,
                conversations(ofTypes(types, channelId).and(this::isBlocked))));
    }

    public int changePushContentShowStatus(boolean showContent) {
        return run(true, () -> {
            keep("pushContentShow", showContent);
            listener.onPushContentShowStatusChanged(0, showContent);
        });
    }

    public int changePushLanguage(String language) {
        return run(true, () -> {
            keep("pushLanguage", language);
            listener.onPushLanguageChanged(0, language);
        });
    }

    public int changePushReceiveStatus(boolean receive) {
        return run(true, () -> {
            keep("pushReceive", receive);
            listener.onPushReceiveStatusChanged(0, receive);
        });
    }

    // ---- blacklist

    public int addToBlacklist(String userId) {
        return run(true, () -> {
            server.blacklist(this.userId).add(userId);
            listener.onBlacklistAdded(0, userId);
        });
    }

    public int removeFromBlacklist(String userId) {
        return run(true, () -> {
            server.blacklist(this.userId).remove(userId);
            listener.onBlacklistRemoved(0, userId);
        });
    }

    public int loadBlacklistStatus(String userId) {
        return run(true, () -> listener.onBlacklistStatusLoaded(0, userId, server.blacklist(this.userId).contains(userId)
                ? RCIMIWBlacklistStatus.IN_BLACKLIST : RCIMIWBlacklistStatus.NOT_IN_BLACKLIST));
    }

    public int loadBlacklist() {
        return run(true, () -> listener.onBlacklistLoaded(0, new ArrayList<>(server.blacklist(userId))));
    }

    // ---- chat rooms

    private void toOtherMembers(Room room, Consumer<RCIMIWEngine> event) {
        for (String member : room.members) {
            if (!member.equals(userId)) {
                server.online(member).forEach(event);
            }
        }
    }

    private void entriesChanged(String targetId, Room room, RCIMIWChatRoomEntriesOperationType type,
                                Map<String, String> entries) {
        if (!entries.isEmpty()) {
            toOtherMembers(room, engine -> engine.listener.onChatRoomEntriesChanged(type, targetId, entries));
        }
    }

    private void membersChanged(String targetId, Room room, RCIMIWChatRoomMemberAction.ActionType type) {
        List<RCIMIWChatRoomMemberAction> actions = List.of(new RCIMIWChatRoomMemberAction(userId, type));
        toOtherMembers(room, engine -> engine.listener.onChatRoomMemberChanged(targetId, actions));
    }

    public int joinChatRoom(String targetId, int messageCount, boolean autoCreate) {
        return run(true, () -> {
            listener.onChatRoomJoining(targetId);
            Room room = autoCreate ? server.rooms.computeIfAbsent(targetId, k -> new Room()) : server.rooms.get(targetId);
            if (room == null) {
                listener.onChatRoomJoined(code(RCIMIWErrorCode.CHATROOM_NOT_EXIST), targetId);
                return;
            }
            room.members.add(userId);
            listener.onChatRoomJoined(0, targetId);
            List<RCIMIWMessage> last = room.history.subList(Math.max(0, room.history.size() - Math.max(messageCount, 0)),
                    room.history.size());
            for (int i = 0; i < last.size(); i++) {
                receive(copy(last.get(i)), last.size() - i - 1, false);
            }
            listener.onChatRoomEntriesSynced(targetId);
            membersChanged(targetId, room, RCIMIWChatRoomMemberAction.ActionType.JOIN);
        });
    }

    public int leaveChatRoom(String targetId) {
        return run(true, () -> {
            Room room = server.rooms.get(targetId);
            if (room == null || !room.members.remove(userId)) {
                listener.onChatRoomLeft(code(RCIMIWErrorCode.NOT_IN_CHATROOM), targetId);
                return;
            }
            Map<String, String> removed = new LinkedHashMap<>();
            room.entries.entrySet().removeIf(e -> {
                boolean remove = e.getValue().deleteWhenLeft && userId.equals(e.getValue().owner);
                if (remove) {
                    removed.put(e.getKey(), e.getValue().value);
                }
                return remove;
            });
            entriesChanged(targetId, room, RCIMIWChatRoomEntriesOperationType.REMOVE, removed);
            membersChanged(targetId, room, RCIMIWChatRoomMemberAction.ActionType.LEAVE);
            listener.onChatRoomLeft(0, targetId);
        });
    }

    public int loadChatRoomMessages(String targetId, long timestamp, RCIMIWTimeOrder order, int count) {
        return run(true, () -> {
            Room room = server.rooms.get(targetId);
            List<RCIMIWMessage> messages = room == null ? List.of() : page(room.history, timestamp, order, count).stream()
                    .map(m -> withLocalId(copy(m))).collect(Collectors.toList());
            long syncTime = messages.isEmpty() ? timestamp : messages.get(messages.size() - 1).sentTime;
            listener.onChatRoomMessagesLoaded(room == null ? code(RCIMIWErrorCode.CHATROOM_NOT_EXIST) : 0, targetId,
                    messages, syncTime);
        });
    }

    private Room memberRoom(String targetId) {
        Room room = server.rooms.get(targetId);
        return room != null && room.members.contains(userId) ? room : null;
    }

    private int addEntry(Room room, String key, String value, boolean deleteWhenLeft, boolean overwrite) {
        if (room == null) {
            return code(RCIMIWErrorCode.NOT_IN_CHATROOM);
        }
        if (room.entries.containsKey(key) && !overwrite) {
            return code(RCIMIWErrorCode.ENTRY_EXISTS);
        }
        Entry entry = new Entry();
        entry.value = value;
        entry.owner = userId;
        entry.deleteWhenLeft = deleteWhenLeft;
        room.entries.put(key, entry);
        return 0;
    }

    private int removeEntry(Room room, String key, boolean force) {
        if (room == null) {
            return code(RCIMIWErrorCode.NOT_IN_CHATROOM);
        }
        Entry entry = room.entries.get(key);
        if (entry == null) {
            return code(RCIMIWErrorCode.ENTRY_NOT_FOUND);
        }
        if (!force && !userId.equals(entry.owner)) {
            return code(RCIMIWErrorCode.NOT_ENTRY_OWNER);
        }
        room.entries.remove(key);
        return 0;
    }

    public int addChatRoomEntry(String targetId, String key, String value, boolean deleteWhenLeft, boolean overwrite) {
        return addChatRoomEntries(targetId, Collections.singletonMap(key, value), deleteWhenLeft, overwrite,
                (code, errors) -> listener.onChatRoomEntryAdded(code, targetId, key));
    }

    public int addChatRoomEntries(String targetId, Map<String, String> entries, boolean deleteWhenLeft, boolean overwrite) {
        return addChatRoomEntries(targetId, entries, deleteWhenLeft, overwrite,
                (code, errors) -> listener.onChatRoomEntriesAdded(code, targetId, entries, errors));
    }

    private int addChatRoomEntries(String targetId, Map<String, String> entries, boolean deleteWhenLeft, boolean overwrite,
                                   BiConsumer<Integer, Map<String, Integer>> result) {
        return run(true, () -> {
            Room room = memberRoom(targetId);
            Map<String, Integer> errors = new LinkedHashMap<>();
            Map<String, String> added = new LinkedHashMap<>();
            entries.forEach((key, value) -> {
                int code = addEntry(room, key, value, deleteWhenLeft, overwrite);
                if (code == 0) {
                    added.put(key, value);
                } else {
                    errors.put(key, code);
                }
            });
            result.accept(errors.isEmpty() ? 0 : errors.values().iterator().next(), errors);
            if (room != null) {
                entriesChanged(targetId, room, RCIMIWChatRoomEntriesOperationType.UPDATE, added);
            }
        });
    }

    public int removeChatRoomEntry(String targetId, String key, boolean force) {
        return removeChatRoomEntries(targetId, List.of(key), force,
                code -> listener.onChatRoomEntryRemoved(code, targetId, key));
    }

    public int removeChatRoomEntries(String targetId, List<String> keys, boolean force) {
        return removeChatRoomEntries(targetId, keys, force, code -> listener.onChatRoomEntriesRemoved(code, targetId, keys));
    }

    private int removeChatRoomEntries(String targetId, List<String> keys, boolean force, IntConsumer result) {
        return run(true, () -> {
            Room room = memberRoom(targetId);
            Map<String, String> removed = new LinkedHashMap<>();
            int failure = 0;
            for (String key : keys) {
                String value = room == null || !room.entries.containsKey(key) ? null : room.entries.get(key).value;
                int code = removeEntry(room, key, force);
                if (code == 0) {
                    removed.put(key, value);
                } else {
                    failure = code;
                }
            }
            result.accept(failure);
            if (room != null) {
                entriesChanged(targetId, room, RCIMIWChatRoomEntriesOperationType.REMOVE, removed);
            }
        });
    }

    public int loadChatRoomEntry(String targetId, String key) {
        return run(true, () -> {
            Room room = server.rooms.get(targetId);
            Entry entry = room == null ? null : room.entries.get(key);
            listener.onChatRoomEntryLoaded(entry == null ? code(RCIMIWErrorCode.ENTRY_NOT_FOUND) : 0, targetId,
                    entry == null ? Map.of() : Collections.singletonMap(key, entry.value));
        });
    }

    public int loadAllChatRoomEntries(String targetId) {
        return run(true, () -> {
            Room room = server.rooms.get(targetId);
            Map<String, String> entries = new LinkedHashMap<>();
            if (room != null) {
                room.entries.forEach((key, entry) -> entries.put(key, entry.value));
            }
            listener.onAllChatRoomEntriesLoaded(room == null ? code(RCIMIWErrorCode.CHATROOM_NOT_EXIST) : 0, targetId,
                    entries);
        });
    }

    // ---- ultra groups

    private Predicate<Conversation> ultraGroup(String targetId) {
        return c -> c.type == RCIMIWConversationType.ULTRA_GROUP && (targetId == null || targetId.equals(c.targetId));
    }

    public int loadConversationsForAllChannel(RCIMIWConversationType type, String targetId) {
        return run(true, () -> listener.onConversationsLoadedForAllChannel(0, type, targetId,
                conversations(c -> c.type == type && targetId.equals(c.targetId))));
    }

    public int loadUltraGroupUnreadCount(String targetId) {
        return run(true, () -> listener.onUltraGroupUnreadCountLoaded(0, targetId, unreadOf(ultraGroup(targetId), false)));
    }

    public int loadUltraGroupUnreadMentionedCount(String targetId) {
        return run(true, () -> listener.onUltraGroupUnreadMentionedCountLoaded(0, targetId,
                unreadOf(ultraGroup(targetId), true)));
    }

    public int loadUltraGroupAllUnreadCount() {
        return run(true, () -> listener.onUltraGroupAllUnreadCountLoaded(0, unreadOf(ultraGroup(null), false)));
    }

    public int loadUltraGroupAllUnreadMentionedCount() {
        return run(true, () -> listener.onUltraGroupAllUnreadMentionedCountLoaded(0, unreadOf(ultraGroup(null), true)));
    }

    public int syncUltraGroupReadStatus(String targetId, String channelId, long timestamp) {
        return run(true, () -> {
            String key = key(RCIMIWConversationType.ULTRA_GROUP, targetId, channelId);
            markRead(key, timestamp);
            listener.onUltraGroupReadStatusSynced(0, targetId, channelId, timestamp);
            for (RCIMIWEngine engine : othersOf(userId)) {
                engine.markRead(key, timestamp);
                engine.listener.onUltraGroupReadTimeReceived(targetId, channelId, timestamp);
            }
        });
    }

    public int modifyUltraGroupMessage(String messageUId, RCIMIWMessage message) {
        return run(true, () -> listener.onUltraGroupMessageModified(change(messageUId, true,
                held -> withIdentityOf(copy(message), held),
                (engine, changed) -> engine.listener.onRemoteUltraGroupMessageModified(List.of(changed))), messageUId));
    }

    public int recallUltraGroupMessage(RCIMIWMessage message, boolean deleteRemote) {
        return run(true, () -> {
            int code = change(message.messageUId, true, RCIMIWEngine::recallNotice,
                    (engine, notice) -> engine.listener.onRemoteUltraGroupMessageRecalled(List.of(notice)));
            listener.onUltraGroupMessageRecalled(code, code == 0 ? recallNotice(message) : message, deleteRemote);
        });
    }

    public int clearUltraGroupMessages(String targetId, String channelId, long timestamp,
                                       RCIMIWMessageOperationPolicy policy) {
        return run(true, () -> {
            String key = key(RCIMIWConversationType.ULTRA_GROUP, targetId, channelId);
            clear(m -> key.equals(key(m)), timestamp);
            if (policy != RCIMIWMessageOperationPolicy.LOCAL) {
                keep("cleared:" + key, timestamp);
            }
            listener.onUltraGroupMessagesCleared(0, targetId, channelId, timestamp, policy);
        });
    }

    public int clearUltraGroupMessagesForAllChannel(String targetId, long timestamp) {
        return run(true, () -> {
            clear(m -> m.conversationType == RCIMIWConversationType.ULTRA_GROUP && targetId.equals(m.targetId), timestamp);
            listener.onUltraGroupMessagesClearedForAllChannel(0, targetId, timestamp);
        });
    }

    public int sendUltraGroupTypingStatus(String targetId, String channelId, RCIMIWUltraGroupTypingStatus typingStatus) {
        return run(true, () -> {
            RCIMIWUltraGroupTypingStatusInfo info = new RCIMIWUltraGroupTypingStatusInfo();
            info.targetId = targetId;
            info.channelId = channelId;
            info.userId = userId;
            info.userNumbers = 1;
            info.status = typingStatus;
            info.timestamp = server.now();
            for (String user : recipients(RCIMIWConversationType.ULTRA_GROUP, targetId)) {
                server.online(user).forEach(engine -> engine.listener.onUltraGroupTypingStatusChanged(List.of(info)));
            }
            listener.onUltraGroupTypingStatusSent(0, targetId, channelId, typingStatus);
        });
    }

    public int loadBatchRemoteUltraGroupMessages(List<RCIMIWMessage> messages) {
        return run(true, () -> {
            List<RCIMIWMessage> known = new ArrayList<>();
            List<RCIMIWMessage> unknown = new ArrayList<>();
            for (RCIMIWMessage message : messages) {
                RCIMIWMessage held = message.messageUId == null ? null : server.messages.get(message.messageUId);
                if (held == null) {
                    unknown.add(message);
                } else {
                    known.add(withLocalId(copy(held)));
                }
            }
            listener.onBatchRemoteUltraGroupMessagesLoaded(0, known, unknown);
        });
    }

    public int updateUltraGroupMessageExpansion(String messageUId, Map<String, String> expansion) {
        return run(true, () -> listener.onUltraGroupMessageExpansionUpdated(change(messageUId, false,
                expand(expansion, List.of()),
                (engine, changed) -> engine.listener.onRemoteUltraGroupMessageExpansionUpdated(List.of(changed))),
                expansion, messageUId));
    }

    public int removeUltraGroupMessageExpansion(String messageUId, List<String> keys) {
        return run(true, () -> listener.onUltraGroupMessageExpansionRemoved(change(messageUId, false,
                expand(Map.of(), keys),
                (engine, changed) -> engine.listener.onRemoteUltraGroupMessageExpansionUpdated(List.of(changed))),
                messageUId, keys));
    }
}
