/*
 * Holds a set of string values with an integer uid, one value per named area such as login,
 * sign-up, chat and settings. It has no logic: values come in through the 16-argument constructor
 * or through setters and are read back through getters.
 */
package com.welvazo.baseilertu.entity;

public class Language {

    /**
     * The 16-argument constructor does not set uid, so uid stays 0 until setUid is called.
     */
    private int uid;

    private String alert_msg;

    private String forgot_pass;

    private String login;

    private String signUp;

    private String lert;

    private String friend;

    private String iGroup;

    private String iCall;

    private String more;

    private String setting;

    private String profile;

    private String password;

    private String message;

    private String photo;

    private String common;

    public String getCommon() {
        return common;
    }

    public void setCommon(String common) {
        this.common = common;
    }

    public String getAlert_msg() {
        return alert_msg;
    }

    public void setAlert_msg(String alert_msg) {
        this.alert_msg = alert_msg;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    /**
     * Declared after some methods, but it is an ordinary field that the constructor sets like the
     * others.
     */
    private String chat;

    /**
     * The parameter order does not follow the field order: chat, forgot_pass, alert_msg and common
     * come last. Callers must pass values in exactly this order, because every parameter is a
     * String and two swapped values still compile.
     */
    public Language(String login, String signUp, String lert, String friend, String iGroup, String iCall, String more, String setting, String profile, String password, String message, String photo, String chat, String forgot_pass, String alert_msg, String common) {
        this.login = login;
        this.signUp = signUp;
        this.lert = lert;
        this.friend = friend;
        this.iGroup = iGroup;
        this.iCall = iCall;
        this.more = more;
        this.setting = setting;
        this.profile = profile;
        this.password = password;
        this.message = message;
        this.photo = photo;
        this.chat = chat;
        this.forgot_pass = forgot_pass;
        this.alert_msg = alert_msg;
        this.common = common;
    }

    /**
     * Leaves every string null and uid 0 until the setters fill them.
     */
    public Language() {
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getSignUp() {
        return signUp;
    }

    public void setSignUp(String signUp) {
        this.signUp = signUp;
    }

    public String getLert() {
        return lert;
    }

    public void setLert(String lert) {
        this.lert = lert;
    }

    public String getFriend() {
        return friend;
    }

    public void setFriend(String friend) {
        this.friend = friend;
    }

    /**
     * The accessor name keeps the field's lowercase i, as in getiGroup.
     */
    public String getiGroup() {
        return iGroup;
    }

    public void setiGroup(String iGroup) {
        this.iGroup = iGroup;
    }

    public String getiCall() {
        return iCall;
    }

    public void setiCall(String iCall) {
        this.iCall = iCall;
    }

    public String getMore() {
        return more;
    }

    public String getForgot_pass() {
        return forgot_pass;
    }

    public void setForgot_pass(String forgot_pass) {
        this.forgot_pass = forgot_pass;
    }

    public void setMore(String more) {
        this.more = more;
    }

    public String getSetting() {
        return setting;
    }

    public void setSetting(String setting) {
        this.setting = setting;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getChat() {
        return chat;
    }

    public void setChat(String chat) {
        this.chat = chat;
    }
}
