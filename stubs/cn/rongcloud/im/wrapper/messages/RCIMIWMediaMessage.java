// Stand-in for the IM engine's media message: image, file, sight, voice and GIF messages.
package cn.rongcloud.im.wrapper.messages;

public class RCIMIWMediaMessage extends RCIMIWMessage {
    public String local;
    public String remote;
    public String name;
    public long size;
    public int duration;
}
