/*
 * Describes one chat conversation, which is either a group or a friend. It carries a display name,
 * image, unread count and last-message preview. Two conversations are the same only if they have
 * the same numeric id and the same type; equals and hashCode both follow that rule.
 */
package com.welvazo.baseilertu.entity;

public class Conversation {

    private long id;
    private String name;
    private ConversationType conversationType;
    private String imageUrl;
    private String imagePath;
    private int totalNewMessage;
    private String lastMessage;
    /**
     * Stored as a string, just as it is set.
     */
    private String lastRecieved; //Last message datetime recieved

    @Override
    public boolean equals(Object obj) {
        if(obj==null || !(obj instanceof  Conversation)) return false;
        Conversation cObj=(Conversation) obj;
        // A Group and a Friend conversation that both have id 5 are not equal, because the types
        // differ.
        if(this.id==cObj.id && this.conversationType==cObj.conversationType) return true;
        return false;
    }

    // Hashes what equals compares, so equal conversations meet in hash sets and maps.
    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int and mixes in the type, so id 5 gives 31 * 5 plus the
        // type's hash.
        return 31 * (int) (id ^ (id >>> 32)) + (conversationType == null ? 0 : conversationType.hashCode());
    }

    public enum ConversationType{
        /**
         * Each constant carries the short code that fromString matches: "G" for Group and "U" for
         * Friend.
         */
        Group("G"),Friend("U");
        private String text;

        public String getText() {
            return text;
        }

        ConversationType(String text) {
            this.text=text;
        }
        /**
         * Matches without regard to case, so "g" returns Group; null or an unknown code such as
         * "X" throws IllegalArgumentException.
         */
        public static ConversationType fromString(String text) {
            if (text != null) {
                for (ConversationType c : ConversationType.values()) {
                    if (text.equalsIgnoreCase(c.text)) {
                        return c;
                    }
                }
            }
            throw new IllegalArgumentException("No constant with text " + text + " found");
        }
    }
    public Conversation() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ConversationType getConversationType() {
        return conversationType;
    }

    public void setConversationType(ConversationType conversationType) {
        this.conversationType = conversationType;
    }

    public int getTotalNewMessage() {
        return totalNewMessage;
    }

    public void setTotalNewMessage(int totalNewMessage) {
        this.totalNewMessage = totalNewMessage;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        // Keeps at most 50 characters, so an 80-character message is stored as its first 50 and
        // null stays null.
        this.lastMessage = lastMessage != null && lastMessage.length() > 50 ? lastMessage.substring(0,50) : lastMessage;
    }

    public String getLastRecieved() {
        return lastRecieved;
    }

    public void setLastRecieved(String lastRecieved) {
        this.lastRecieved = lastRecieved;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
