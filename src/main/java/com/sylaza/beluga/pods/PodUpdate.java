/*
 * Holds one immutable pod update (author, text and HTML, name parts, image flag, optional
 * location, a via string, an admin flag and an optional Poll) and passes it between processes as a
 * Parcelable. Values arrive either from PodUpdateBuilder or from a Parcel that the private
 * constructor reads back in writeToParcel's order.
 */
package com.sylaza.beluga.pods;

import android.os.Parcel;
import android.os.Parcelable;

import com.sylaza.beluga.common.StringUtil;

import javax.annotation.concurrent.Immutable;

@Immutable
public class PodUpdate implements Parcelable {

    private final String podId;
    private final long creationTimeMicroSeconds;
    private final String userId;
    private final int index;
    private final String text;
    private final String html;
    private final String firstName;
    private final String lastName;
    private final boolean hasImage;
    /**
     * Boxed so that null can mean no location; hasLocation is true only when both are non-null.
     */
    private final Double longitude;
    private final Double latitude;
    private final String via;
    private final boolean isAdminUpdate;
    private final Poll poll;

    PodUpdate(PodUpdateBuilder builder) {
        this.podId = builder.getPodId();
        this.creationTimeMicroSeconds = builder.getCreationTimeMicroSeconds();
        this.userId = builder.getUserId();
        this.index = builder.getIndex();
        this.text = builder.getText();
        this.html = builder.getHtml();
        this.firstName = builder.getFirstName();
        this.lastName = builder.getLastName();
        this.hasImage = builder.getHasImage();
        this.longitude = builder.getLongitude();
        this.latitude = builder.getLatitude();
        this.via = builder.getVia();
        this.isAdminUpdate = builder.getAdminUpdate();
        this.poll = builder.getPoll();
    }

    private PodUpdate(Parcel in) {
        podId = in.readString();
        creationTimeMicroSeconds = in.readLong();
        userId = in.readString();
        index = in.readInt();
        text = in.readString();
        html = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        hasImage = in.readInt() != 0;
        // A flag int comes before the coordinates: nonzero means both doubles follow, and zero
        // means neither was written, so both fields become null.
        if (in.readInt() != 0) {
            longitude = in.readDouble();
            latitude = in.readDouble();
        } else {
            longitude = null;
            latitude = null;
        }
        via = in.readString();
        isAdminUpdate = in.readInt() != 0;
        poll = in.readParcelable(Poll.class.getClassLoader());
    }

    public String getPodId() {
        return podId;
    }

    /**
     * Converts microseconds to milliseconds by truncating division: 2,500,999 becomes 2500.
     */
    public long getCreationTime() {
        return creationTimeMicroSeconds / 1000;
    }

    public long getCreationTimeMicroSeconds() {
        return creationTimeMicroSeconds;
    }

    public boolean hasUserId() {
        return userId != null;
    }

    public String getUserId() {
        return userId;
    }

    public int getIndex() {
        return index;
    }

    public String getText() {
        return text;
    }

    public String getHtml() {
        return html;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public boolean getHasImage() {
        return hasImage;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public boolean hasLocation() {
        return latitude != null && longitude != null;
    }

    public String getVia() {
        return via;
    }

    /**
     * Joins the name parts that are present with one space. Both set gives first, a space, then
     * last; only one set gives that part alone; neither gives an empty string. A part counts as
     * missing whenever StringUtil.isEmptyOrNull reports it.
     */
    public String getFullName() {
        if (StringUtil.isEmptyOrNull(firstName) && StringUtil.isEmptyOrNull(lastName)) {
            return "";
        } else if (!StringUtil.isEmptyOrNull(firstName) && !StringUtil.isEmptyOrNull(lastName)) {
            return firstName + " " + lastName;
        } else if (!StringUtil.isEmptyOrNull(firstName)) {
            return firstName;
        } else {
            return lastName;
        }
    }

    public boolean getAdminUpdate() {
        return isAdminUpdate;
    }

    public Poll getPoll() { return poll; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(podId);
        dest.writeLong(creationTimeMicroSeconds);
        dest.writeString(userId);
        dest.writeInt(index);
        dest.writeString(text);
        dest.writeString(html);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeInt(hasImage ? 1 : 0);
        // Location is written only when both coordinates exist. If just one is set the flag is 0,
        // so after unparcelling both are null, which matches hasLocation already being false.
        if (longitude != null && latitude != null) {
            dest.writeInt(1);
            dest.writeDouble(longitude);
            dest.writeDouble(latitude);
        } else {
            dest.writeInt(0);
        }
        dest.writeString(via);
        dest.writeInt(isAdminUpdate ? 1 : 0);
        // Poll may be null: writeParcelable then writes a null marker and the reading constructor
        // gets null back. It is written last, matching the read order.
        dest.writeParcelable(poll, 0);
    }

    public static final Creator<PodUpdate> CREATOR = new Creator<PodUpdate>() {
        public PodUpdate createFromParcel(Parcel in) {
            return new PodUpdate(in);
        }

        public PodUpdate[] newArray(int size) {
            return new PodUpdate[size];
        }
    };
}
