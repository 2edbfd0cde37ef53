/*
 * Records how the app answered one Dart call: the last success value, the error code and a
 * not-implemented flag. It counts every answer, so tests can catch replies that are missing or
 * repeated.
 */
package com.callenia.diaoyulao.app;

import io.flutter.plugin.common.MethodChannel;

/** The Dart side's end of one call: records what the app answered, and how often. */
public final class Reply implements MethodChannel.Result {
    public Object value;
    public String errorCode;
    public boolean notImplemented;
    public int answers;

    @Override
    public void success(Object result) {
        value = result;
        answers++;
    }

    @Override
    public void error(String code, String message, Object details) {
        // The message and details are dropped; the tests compare only codes.
        errorCode = code;
        answers++;
    }

    @Override
    public void notImplemented() {
        notImplemented = true;
        answers++;
    }
}
