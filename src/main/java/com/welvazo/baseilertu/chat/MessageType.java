/*
 * Chat message kinds with their text codes. fromString matches case-insensitively, so "t" gives
 * Text and "INFO" gives Info, and it throws IllegalArgumentException for null or any other text
 * rather than returning a default.
 */
package com.welvazo.baseilertu.chat;

public enum MessageType {
    Text("T"),
    Image("I"),
    Info("info");

    private String text;

    MessageType(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    public static MessageType fromString(String text) {
        if (text != null) {
            for (MessageType type : MessageType.values()) {
                if (text.equalsIgnoreCase(type.text)) {
                    return type;
                }
            }
        }
        throw new IllegalArgumentException("No constant with text '" + text + "' found in MessageType");
    }

}
