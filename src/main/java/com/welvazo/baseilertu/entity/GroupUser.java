/*
 * Records one user's membership in one group as a pair of ids, set once in the constructor and
 * then only read.
 */
package com.welvazo.baseilertu.entity;

/**
 * Membership of a user in a group.
 */
public class GroupUser {

    private long groupId;
    private long userId;

    public GroupUser(long groupId, long userId) {
        this.groupId = groupId;
        this.userId = userId;
    }

    public long getGroupId() {
        return groupId;
    }

    public long getUserId() {
        return userId;
    }
}
