// Stand-in for the JS host's start: loads RCUniIMModule and passes it one invokeMethod JSON object per input line.
package io.dcloud.feature.uniapp;

import cn.rongcloud.im.wrapper.uni.RCUniIMModule;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

public class UniHost {
    public static void main(String[] args) throws Exception {
        RCUniIMModule module = new RCUniIMModule();
        // Context is null and events print to stdout here; a real uni-app page instance has an
        // Android context and sends events to JS.
        module.mUniSDKInstance = new UniSDKInstance(null,
                (event, params) -> System.out.println("event " + event + " " + JSON.toJSONString(params)));
        UniJSCallback callback = data -> System.out.println("callback " + JSON.toJSONString(data));
        Method method = module.getClass().getMethod("invokeMethod", JSONObject.class, UniJSCallback.class);
        if (!method.isAnnotationPresent(UniJSMethod.class)) {
            throw new IllegalStateException("invokeMethod is not a JS method");
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) {
                method.invoke(module, JSON.parseObject(line), callback);
            }
        }
    }
}
