/*
 * Delivery states of a chat message with integer codes. fromInt maps a code back and returns Other
 * for null or unknown codes, so fromInt(-1) gives Failed and fromInt(5) gives Other.
 */
package com.welvazo.baseilertu.chat;

public enum MessageStatus {
    Sending(0),
    Sent(1),
    Failed(-1),
    Other(2);

    private int status;

    MessageStatus(int status) {
        this.status = status;
    }

    public int getValue() {
        return status;
    }

    public static MessageStatus fromInt(Integer value) {
        if (value != null) {
            for (MessageStatus type : MessageStatus.values()) {
                if (value == type.status) {
                    return type;
                }
            }
        }
        return Other;
    }
}
