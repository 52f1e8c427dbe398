// Stand-in for the IM engine's creation options.
package cn.rongcloud.im.wrapper.options;

import cn.rongcloud.im.wrapper.constants.RCIMIWLogLevel;

public class RCIMIWEngineOptions {
    public RCIMIWLogLevel logLevel;
}
