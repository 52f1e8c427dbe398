// Stand-in for the IM engine's error codes.
package cn.rongcloud.im.wrapper.constants;

public enum RCIMIWErrorCode {
    SUCCESS(0),
    PARAM_ERROR(1),
    ENGINE_DESTROYED(2),
    DATABASE_NOT_OPENED(3),
    NOT_CONNECTED(4),
    MESSAGE_NOT_FOUND(5),
    CONVERSATION_NOT_FOUND(6),
    REJECTED_BY_BLACKLIST(7),
    NOT_SENDER(8),
    FILE_NOT_FOUND(9),
    NOT_RUNNING(10),
    CHATROOM_NOT_EXIST(11),
    NOT_IN_CHATROOM(12),
    ENTRY_EXISTS(13),
    ENTRY_NOT_FOUND(14),
    NOT_ENTRY_OWNER(15);

    private final int code;

    RCIMIWErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
