/*
 * Holds one alert record read from an XML element, with its poster, location, station and replies,
 * and carries it between Android components as a Parcelable. The Element constructor reads the
 * record's attributes and child tags and builds one LertReply per nested reply element. When the
 * note type is "json" in any letter case, Gson also parses the note text into the nested
 * NoteDetail. writeToParcel and the Parcel constructors must write and read fields in the same
 * order, and that includes the nested reply list and NoteDetail.
 */
package com.welvazo.baseilertu.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvazo.baseilertu.common.Utils;
import com.welvazo.baseilertu.common.XMLUtils;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LertMessage implements Parcelable{
    private String id;
    private String note;
    private String lastRepliedStatus;
    /**
     * Holds only the first 16 characters of the shareDateTime text, cut in the Element
     * constructor.
     */
    private String sharedDatetime;

    private String lertImageUrl;
    private String username;
    private String userImageUrl;
    private String userTel;
    private String userEmail;
    /**
     * Latitude and longitude stay 0.0 when built with the no-argument constructor.
     */
    private double latitude;
    private double longitude;
    private String stationName;
    private String noteType;
    /**
     * Empty after the no-argument constructor; after the Element constructor it has one entry per
     * reply element, in document order.
     */
    private List<LertReply> replies;
    /**
     * Set only when noteType is json and Gson parses the note; otherwise it stays null and only
     * the raw note string is kept.
     */
    private NoteDetail noteDetail;


    /**
     * Gson fills lertBy, lertType and lertDetail from the JSON keys named in SerializedName, and
     * fills tel from a key with the same name as the field.
     */
    public static class NoteDetail implements Parcelable{
        @SerializedName("lert_by")
        private String lertBy;

        @SerializedName("lert_type")
        private String lertType;

        @SerializedName("lert_detail")
        private String lertDetail;
        private String tel;

        public String getTel() {
            return tel;
        }

        public void setTel(String tel) {
            this.tel = tel;
        }

        public String getLertBy() {
            return lertBy;
        }

        public void setLertBy(String lertBy) {
            this.lertBy = lertBy;
        }

        public String getLertType() {
            return lertType;
        }

        public void setLertType(String lertType) {
            this.lertType = lertType;
        }

        public String getLertDetail() {
            return lertDetail;
        }

        public void setLertDetail(String lertDetail) {
            this.lertDetail = lertDetail;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(tel);
            parcel.writeString(lertBy);
            parcel.writeString(lertType);
            parcel.writeString(lertDetail);
        }

        public  NoteDetail() {
        }


        protected NoteDetail(Parcel in) {
            tel = in.readString();
            lertBy = in.readString();
            lertType=in.readString();
            lertDetail= in.readString();
        }

        /**
         * Builds four labelled lines, each "label : value" followed by a newline; each value first
         * goes through Utils.stringNotNull, so the labels appear even when a field was never set.
         */
        public String toDisplay(){
            StringBuilder sb=new StringBuilder("");
            sb.append("ชื่อผู้แจ้ง : ").append(Utils.stringNotNull(this.getLertBy())).append("\n");
            sb.append("เบอร์ติดต่อ : ").append(Utils.stringNotNull(this.getTel())).append("\n");
            sb.append("ประเภท : ").append(Utils.stringNotNull(this.getLertType())).append("\n");
            sb.append("รายละเอียด : ").append(Utils.stringNotNull(this.getLertDetail())).append("\n");
            return sb.toString();
        }


        /**
         * Parcel calls this to rebuild NoteDetail, for example when LertMessage reads its
         * noteDetail with readParcelable.
         */
        public static final Creator<NoteDetail> CREATOR = new Creator<NoteDetail>() {
            @Override
            public NoteDetail createFromParcel(Parcel in) {
                return new NoteDetail(in);
            }

            @Override
            public NoteDetail[] newArray(int size) {
                return new NoteDetail[size];
            }
        };
    }

    public NoteDetail getNoteDetail() {
        return noteDetail;
    }

    public void setNoteDetail(NoteDetail noteDetail) {
        this.noteDetail = noteDetail;
    }

    /**
     * Only replies gets a value here; the other reference fields stay null and the coordinates
     * stay 0.0.
     */
    public LertMessage() {
        this.replies=new ArrayList<LertReply>();
    }
    /**
     * Expects the element to contain shareDateTime, a user with given and family, and a location
     * with latitude and longitude, because their text is read without null checks.
     * getElementsByTagName searches all descendants, and item(0) takes the first match.
     */
    public LertMessage(Element element) {
        this.id=element.getAttribute("id");
        this.note=XMLUtils.getString(element,"note");
        this.noteType=XMLUtils.getString(element,"note_type");
        // The lowercase comparison also accepts "JSON" or "Json". If parsing fails, the stack
        // trace is printed and construction goes on with noteDetail left null.
        if (this.noteType != null && this.noteType.toLowerCase().equals("json")) {
            try {
                Gson gson = new Gson();
                this.noteDetail = gson.fromJson(this.note, NoteDetail.class);
            }catch(Exception e){e.printStackTrace();}
        }
        this.lertImageUrl = XMLUtils.getString(element,"sourceImageUrl");
        NodeList shareDateTimeList=element.getElementsByTagName("shareDateTime");
        // Keeps the first 16 characters, so a 19-character timestamp loses its last 3; text
        // shorter than 16 characters throws StringIndexOutOfBoundsException.
        this.sharedDatetime = shareDateTimeList.item(0).getTextContent().substring(0,16);
        Element ownerElement=(Element) element.getElementsByTagName("user").item(0);
        // Joins the first given and family texts with one space, so given "A" and family "B" give
        // "A B".
        this.username =ownerElement.getElementsByTagName("given").item(0).getTextContent()+" "
        +ownerElement.getElementsByTagName("family").item(0).getTextContent();
        this.userImageUrl =XMLUtils.getString(ownerElement,"imageUrl");
        this.userTel= XMLUtils.getString(ownerElement,"phone");
        this.userEmail=XMLUtils.getString(ownerElement,"email");
        Element locationElement = (Element) element.getElementsByTagName("location").item(0);
        // Double.parseDouble throws NumberFormatException if the text is not numeric.
        this.latitude = Double.parseDouble(locationElement.getElementsByTagName("latitude").item(0).getTextContent());
        this.longitude = Double.parseDouble(locationElement.getElementsByTagName("longitude").item(0).getTextContent());
        Element stationElement= XMLUtils.getElement(element,"station");
        this.stationName=XMLUtils.getString(stationElement,"name");
        this.lastRepliedStatus=XMLUtils.getString(element,"lastRepliedStatus");

        List<LertReply> lertReplies=new ArrayList<>();
        // Collects reply elements at any depth under this element, in document order, and that
        // order is the order of the list.
        NodeList replies=element.getElementsByTagName("reply");
        for(int i=0;i<replies.getLength();i++){
            Element reply=(Element) replies.item(i);
            LertReply lertReply=new LertReply(reply);
            lertReplies.add(lertReply);
        }
        this.replies=lertReplies;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getLastRepliedStatus() {
        return lastRepliedStatus;
    }

    public void setLastRepliedStatus(String lastRepliedStatus) {
        this.lastRepliedStatus = lastRepliedStatus;
    }

    public String getLertImageUrl() {
        return lertImageUrl;
    }

    public void setLertImageUrl(String lertImageUrl) {
        this.lertImageUrl = lertImageUrl;
    }

    public String getSharedDatetime() {
        return sharedDatetime;
    }

    public void setSharedDatetime(String sharedDatetime) {
        this.sharedDatetime = sharedDatetime;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserImageUrl() {
        return userImageUrl;
    }

    public void setUserImageUrl(String userImageUrl) {
        this.userImageUrl = userImageUrl;
    }

    public String getUserTel() {
        return userTel;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public void setUserTel(String userTel) {
        this.userTel = userTel;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getStationName() {
        return stationName;
    }

    public void setStationName(String stationName) {
        this.stationName = stationName;
    }

    public List<LertReply> getReplies() {
        return replies;
    }

    public void setReplies(List<LertReply> replies) {
        this.replies = replies;
    }

    public String getNoteType() {
        return noteType;
    }

    public void setNoteType(String noteType) {
        this.noteType = noteType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(note);
        parcel.writeString(lastRepliedStatus);
        parcel.writeString(lertImageUrl);
        parcel.writeString(sharedDatetime);
        parcel.writeString(username);
        parcel.writeString(userImageUrl);
        parcel.writeString(userTel);
        parcel.writeString(userEmail);
        parcel.writeDouble(latitude);
        parcel.writeDouble(longitude);
        parcel.writeString(stationName);
        parcel.writeString(noteType);
        parcel.writeTypedList(replies);
        parcel.writeParcelable(noteDetail,i);
    }

    /**
     * Reads in exactly the order writeToParcel wrote, so adding a field means adding it at the
     * same position in both.
     */
    protected LertMessage(Parcel in) {
        id = in.readString();
        note = in.readString();
        lastRepliedStatus = in.readString();
        lertImageUrl = in.readString();
        sharedDatetime = in.readString();
        username = in.readString();
        userImageUrl = in.readString();
        userTel = in.readString();
        userEmail=in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        stationName = in.readString();
        noteType=in.readString();
        // Builds a new ArrayList, using LertReply.CREATOR for each entry.
        replies = in.createTypedArrayList(LertReply.CREATOR);
        // Uses NoteDetail's class loader to find its CREATOR; a noteDetail that was null when
        // written reads back as null.
        noteDetail=in.readParcelable(NoteDetail.class.getClassLoader());
    }

    public static final Creator<LertMessage> CREATOR = new Creator<LertMessage>() {
        @Override
        public LertMessage createFromParcel(Parcel in) {
            return new LertMessage(in);
        }

        @Override
        public LertMessage[] newArray(int size) {
            return new LertMessage[size];
        }
    };


}
