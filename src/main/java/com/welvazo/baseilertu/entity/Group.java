package com.welvazo.baseilertu.entity;

/**
 * A chat group the user belongs to.
 */
public class Group {

    private long id;
    private String groupName;
    private GroupType groupType;
    private int totalMember;
    private String imageUrl;
    private String imagePath;

    /**
     * Each type has a text code, stored in the group_type column and used as grouptype in server
     * XML. "T" is a tour group.
     */
    public enum GroupType {
        Tour("T");

        private String text;

        GroupType(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        /**
         * Lookup is case-insensitive. Null or an unknown code throws IllegalArgumentException;
         * this never returns null.
         */
        public static GroupType fromString(String text) {
            if (text != null) {
                for (GroupType type : GroupType.values()) {
                    if (text.equalsIgnoreCase(type.text)) {
                        return type;
                    }
                }
            }
            throw new IllegalArgumentException("No constant with text '" + text + "' found in GroupType");
        }
    }

    public Group() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public GroupType getGroupType() {
        return groupType;
    }

    public void setGroupType(GroupType groupType) {
        this.groupType = groupType;
    }

    public int getTotalMember() {
        return totalMember;
    }

    public void setTotalMember(int totalMember) {
        this.totalMember = totalMember;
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
