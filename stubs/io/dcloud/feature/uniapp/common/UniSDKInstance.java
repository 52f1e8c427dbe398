// Stand-in for the JS host's page instance: it holds the Android context and passes module events to JS.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

import java.util.Map;

public class UniSDKInstance {
    public interface EventSink {
        void onEvent(String event, Map<String, Object> params);
    }

    private final Context context;
    private final EventSink sink;

    public UniSDKInstance(Context context, EventSink sink) {
        this.context = context;
        this.sink = sink;
    }

    public Context getContext() {
        return context;
    }

    public void fireModuleEvent(String event, UniModule module, Map<String, Object> params) {
        sink.onEvent(event, params);
    }
}
