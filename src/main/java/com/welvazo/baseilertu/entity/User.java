package com.welvazo.baseilertu.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user known to the app: the signed-in user (Me), friends, friend requests and other members.
 * The Parcel layout is fixed by the order in writeToParcel and the Parcel constructor, so the two
 * must change together.
 */
public class User implements Parcelable {

    private long id;
    private String email;
    private String firstName;
    private String lastName;
    private String telNo;
    private UserType userType;
    private boolean active;
    private String imageUrl;
    private String imagePath;

    /**
     * Each type has an integer code, stored in the user_type column and sent as the text of
     * user_type in server XML.
     */
    public enum UserType {
        Me(0), Friend(1), Request(2), U(3), Member(4);

        private int value;

        UserType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Never returns null. Unknown codes map to Member.
         */
        public static UserType fromInt(int value) {
            for (UserType type : UserType.values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return Member;
        }

        /**
         * Accepts the code as decimal text ("1") or the constant name in any case ("friend").
         * Null, empty or unknown text throws IllegalArgumentException.
         */
        public static UserType fromString(String text) {
            if (text != null) {
                String trimmed = text.trim();
                for (UserType type : UserType.values()) {
                    if (trimmed.equals(String.valueOf(type.value)) || trimmed.equalsIgnoreCase(type.name())) {
                        return type;
                    }
                }
            }
            throw new IllegalArgumentException("No constant with text '" + text + "' found in UserType");
        }
    }

    public User() {
    }

    public User(long id, String email, String firstName, String lastName, String telNo,
                UserType userType, boolean isActive, String imageUrl, String imagePath) {
        this.id = id;
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.telNo = telNo;
        this.userType = userType;
        this.active = isActive;
        this.imageUrl = imageUrl;
        this.imagePath = imagePath;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getTelNo() {
        return telNo;
    }

    public void setTelNo(String telNo) {
        this.telNo = telNo;
    }

    public UserType getUserType() {
        return userType;
    }

    public void setUserType(UserType userType) {
        this.userType = userType;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(id);
        parcel.writeString(email);
        parcel.writeString(firstName);
        parcel.writeString(lastName);
        parcel.writeString(telNo);
        // The enum travels by name; a null type is written as null and read back as null.
        parcel.writeString(userType != null ? userType.name() : null);
        parcel.writeInt(active ? 1 : 0);
        parcel.writeString(imageUrl);
        parcel.writeString(imagePath);
    }

    protected User(Parcel in) {
        id = in.readLong();
        email = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        telNo = in.readString();
        String type = in.readString();
        userType = type != null ? UserType.valueOf(type) : null;
        active = in.readInt() == 1;
        imageUrl = in.readString();
        imagePath = in.readString();
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
