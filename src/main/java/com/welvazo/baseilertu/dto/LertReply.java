/*
 * Holds one reply to an alert: its time, text, status and author. It is filled from a reply XML
 * element by tag name through XMLUtils.getString, and carried across Android components as a
 * Parcelable.
 */
package com.welvazo.baseilertu.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvazo.baseilertu.common.XMLUtils;

import org.w3c.dom.Element;

public class LertReply implements Parcelable {
    private String datetime;
    private String note;
    private String status;
    private String username;

    public LertReply() {
    }

    /**
     * Maps the replyDateTime, replyNote, replyStatus and replyBy tags to datetime, note, status
     * and username.
     */
    public LertReply(Element element) {
        this.datetime= XMLUtils.getString(element,"replyDateTime");
        this.note=XMLUtils.getString(element,"replyNote");
        this.status = XMLUtils.getString(element,"replyStatus");
        this.username =XMLUtils.getString(element,"replyBy");
    }

    /**
     * Private, so it is reached only through CREATOR; it reads the four strings in the order
     * writeToParcel writes them.
     */
    private LertReply(Parcel in){
        this.datetime=in.readString();
        this.note=in.readString();
        this.status=in.readString();
        this.username=in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(datetime);
        parcel.writeString(note);
        parcel.writeString(status);
        parcel.writeString(username);
    }

    @Override
    public int describeContents() {
        return 0;
    }



    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * LertMessage uses this through createTypedArrayList to rebuild its reply list.
     */
    public static final Creator<LertReply> CREATOR = new Creator<LertReply>() {
        @Override
        public LertReply createFromParcel(Parcel in) {
            return new LertReply(in);
        }

        @Override
        public LertReply[] newArray(int size) {
            return new LertReply[size];
        }
    };
}
