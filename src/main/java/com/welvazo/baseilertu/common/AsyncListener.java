package com.welvazo.baseilertu.common;

/**
 * Receives the result of a RequestTask: the response text, or "timeout", "error" or "" on failure.
 */
public interface AsyncListener {
    void onRequestCompleted(String result);
}
