// Stand-in for the IM engine's message look-up callback.
package cn.rongcloud.im.wrapper.listener;

import cn.rongcloud.im.wrapper.messages.RCIMIWMessage;

public interface IGetMessageCallback {
    void onSuccess(RCIMIWMessage message);

    void onError(int errorCode);
}
