/*
 * Keeps a few flags and values as fields of the single Application object, so any component with a
 * context can read what another component set. Every field except mainTabActive changes only
 * through its setter. mainTabActive has no setter and is kept by the activity lifecycle callbacks
 * registered in onCreate. Callers read the syncing, queueing and chat flags and lastSync through
 * the getters and write them back when their state changes.
 */
package com.welvazo.baseilertu.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.welvazo.baseilertu.activity.MainTab;
import com.welvazo.baseilertu.entity.Conversation;

import java.util.Date;

/**
 * Application-wide state shared by the chat screens, the message sync and the push service.
 */
public class BaseILertU extends Application {

    /**
     * Both flags start false, and nothing here resets them, so a caller that sets one true must
     * set it false again itself.
     */
    private boolean syncingMessage = false;
    private boolean queueing = false;
    /**
     * Start of the running message sync; null when none has run yet.
     */
    private Date lastSync;
    /**
     * These start false and change only through their setters.
     */
    private boolean chatting = false;
    private boolean deeperThanChat = false;
    private boolean mainTabActive = false;
    /**
     * conversationId is 0 and conversationType is null until their setters are called.
     */
    private long conversationId;
    private Conversation.ConversationType conversationType;

    @Override
    public void onCreate() {
        super.onCreate();

        // True only between a MainTab's onResume and its onPause.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // instanceof also matches subclasses of MainTab; resuming any other activity
                // leaves the flag unchanged.
                if (activity instanceof MainTab) {
                    mainTabActive = true;
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Android pauses the old activity before resuming the next one, so during a switch
                // between two MainTab screens the flag is briefly false.
                if (activity instanceof MainTab) {
                    mainTabActive = false;
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public boolean isSyncingMessage() {
        return syncingMessage;
    }

    public void setSyncingMessage(boolean syncingMessage) {
        this.syncingMessage = syncingMessage;
    }

    public boolean isQueueing() {
        return queueing;
    }

    public void setQueueing(boolean queueing) {
        this.queueing = queueing;
    }

    public Date getLastSync() {
        return lastSync;
    }

    public void setLastSync(Date lastSync) {
        this.lastSync = lastSync;
    }

    public boolean isChatting() {
        return chatting;
    }

    public void setChatting(boolean chatting) {
        this.chatting = chatting;
    }

    public boolean isDeeperThanChat() {
        return deeperThanChat;
    }

    public void setDeeperThanChat(boolean deeperThanChat) {
        this.deeperThanChat = deeperThanChat;
    }

    /**
     * False until a MainTab has resumed, because only the lifecycle callbacks ever write it.
     */
    public boolean isMainTabActive() {
        return mainTabActive;
    }

    public void setConversationId(long conversationId) {
        this.conversationId = conversationId;
    }

    public void setConversationType(Conversation.ConversationType conversationType) {
        this.conversationType = conversationType;
    }
}
