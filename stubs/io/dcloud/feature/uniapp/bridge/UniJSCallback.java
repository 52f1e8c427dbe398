// Stand-in for the JS host's callback that hands a module's reply back to JS.
package io.dcloud.feature.uniapp.bridge;

/**
 * Lacks invokeAndKeepAlive, unlike the uni-app interface.
 */
public interface UniJSCallback {
    void invoke(Object data);
}
