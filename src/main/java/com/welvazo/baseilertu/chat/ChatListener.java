package com.welvazo.baseilertu.chat;

/**
 * Told when a page of chat messages has been loaded into the list.
 */
public interface ChatListener {
    void onDataLoadCompleted();
}
