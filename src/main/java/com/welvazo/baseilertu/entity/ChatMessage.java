package com.welvazo.baseilertu.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvazo.baseilertu.chat.MessageStatus;
import com.welvazo.baseilertu.chat.MessageType;

/**
 * A chat message, or an Info row (a date header or the no-message placeholder) in the chat list.
 * id is the local row id (0 until stored) and messageId the server id (null until sent). The
 * Parcel layout is fixed by the order in writeToParcel and the Parcel constructor, so the two must
 * change together.
 */
public class ChatMessage implements Parcelable {

    private long id;
    private String messageId;
    private long conversationId;
    private Conversation.ConversationType conversationType;
    private MessageType messageType;
    private MessageStatus messageStatus;
    private String message;
    private String imageUrl;
    private String imagePath;
    private User sender;
    private String sendTime;
    // Display date "dd/MM/yyyy". Never null: the chat compares it with equals.
    private String sendDate = "";
    private boolean leftSide;

    public ChatMessage() {
    }

    /**
     * An Info row showing text. Its send date is the text too, so a date header answers
     * getSendDate with its own date.
     */
    public ChatMessage(String text) {
        this.messageType = MessageType.Info;
        this.message = text;
        this.sendDate = text != null ? text : "";
    }

    public ChatMessage(String messageId, long conversationId,
                       Conversation.ConversationType conversationType, MessageType messageType,
                       MessageStatus messageStatus, String message, String imageUrl,
                       String imagePath, User sender, String sendTime) {
        this.messageId = messageId;
        this.conversationId = conversationId;
        this.conversationType = conversationType;
        this.messageType = messageType;
        this.messageStatus = messageStatus;
        this.message = message;
        this.imageUrl = imageUrl;
        this.imagePath = imagePath;
        this.sender = sender;
        this.sendTime = sendTime;
    }

    /**
     * Two messages are equal when both have a server id and the ids match. Without a server id
     * on either side, they are equal when both have the same local id. Otherwise, such as for
     * Info rows, only the same object is equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ChatMessage)) return false;
        ChatMessage other = (ChatMessage) obj;
        if (hasMessageId() || other.hasMessageId()) {
            return hasMessageId() && other.hasMessageId() && messageId.equals(other.messageId);
        }
        return id != 0 && id == other.id;
    }

    @Override
    public int hashCode() {
        if (hasMessageId()) {
            return messageId.hashCode();
        }
        if (id != 0) {
            return (int) (id ^ (id >>> 32));
        }
        return System.identityHashCode(this);
    }

    private boolean hasMessageId() {
        return messageId != null && !messageId.isEmpty();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public long getConversationId() {
        return conversationId;
    }

    public void setConversationId(long conversationId) {
        this.conversationId = conversationId;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public void setConversationType(Conversation.ConversationType conversationType) {
        this.conversationType = conversationType;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    public MessageStatus getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(MessageStatus messageStatus) {
        this.messageStatus = messageStatus;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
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

    public User getSender() {
        return sender;
    }

    public void setSender(User sender) {
        this.sender = sender;
    }

    public String getSendTime() {
        return sendTime;
    }

    public void setSendTime(String sendTime) {
        this.sendTime = sendTime;
    }

    public String getSendDate() {
        return sendDate;
    }

    public void setSendDate(String sendDate) {
        this.sendDate = sendDate;
    }

    public boolean isLeftSide() {
        return leftSide;
    }

    public void setLeftSide(boolean leftSide) {
        this.leftSide = leftSide;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Fields are written positionally. A new field must go in at the same position here and in
        // the Parcel constructor. Enums travel by name; null is written as null.
        parcel.writeLong(id);
        parcel.writeString(messageId);
        parcel.writeLong(conversationId);
        parcel.writeString(conversationType != null ? conversationType.name() : null);
        parcel.writeString(messageType != null ? messageType.name() : null);
        parcel.writeString(messageStatus != null ? messageStatus.name() : null);
        parcel.writeString(message);
        parcel.writeString(imageUrl);
        parcel.writeString(imagePath);
        // writeParcelable records the class name, so a null sender is allowed.
        parcel.writeParcelable(sender, i);
        parcel.writeString(sendTime);
        parcel.writeString(sendDate);
        parcel.writeInt(leftSide ? 1 : 0);
    }

    protected ChatMessage(Parcel in) {
        id = in.readLong();
        messageId = in.readString();
        conversationId = in.readLong();
        String type = in.readString();
        conversationType = type != null ? Conversation.ConversationType.valueOf(type) : null;
        type = in.readString();
        messageType = type != null ? MessageType.valueOf(type) : null;
        type = in.readString();
        messageStatus = type != null ? MessageStatus.valueOf(type) : null;
        message = in.readString();
        imageUrl = in.readString();
        imagePath = in.readString();
        sender = in.readParcelable(User.class.getClassLoader());
        sendTime = in.readString();
        sendDate = in.readString();
        leftSide = in.readInt() == 1;
    }

    public static final Creator<ChatMessage> CREATOR = new Creator<ChatMessage>() {
        @Override
        public ChatMessage createFromParcel(Parcel in) {
            return new ChatMessage(in);
        }

        @Override
        public ChatMessage[] newArray(int size) {
            return new ChatMessage[size];
        }
    };
}
