package com.draveno.cto;

import android.os.Parcel;
import android.os.Parcelable;

import com.draveno.to.PlaceTO;
import com.draveno.to.UserTO;
import com.draveno.util.StringUtils;
import com.draveno.wao.WAOUtils;

import java.util.Date;

import org.json.JSONObject;

/**
 * Represents one status post on top of StreamCTO. It adds a reply target, a place and its
 * visibility, reaction counters, view, comment and popularity figures, a link and a stream format
 * id. createUserStatus maps each JSON key onto a setter, and the Parcel constructor and
 * writeToParcel carry the same fields after the superclass's own part. The two long constructors
 * set only a subset: view count, popularity, link, format id, root id and the dislike, passby,
 * cool and awesome counters keep their defaults. Visibility is held as an int in which any
 * positive value means public.
 */
public class UserStatusCTO extends StreamCTO {

    private static final String TAG = "com.foobar.cto.UserStatusTO";

    /**
     * Lets the framework rebuild this subtype through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<UserStatusCTO> CREATOR = new Parcelable.Creator<UserStatusCTO>() {
        @Override
        public UserStatusCTO createFromParcel(Parcel in) {
            return new UserStatusCTO(in);
        }

        @Override
        public UserStatusCTO[] newArray(int size) {
            return new UserStatusCTO[size];
        }
    };

    /**
     * Reaction counters are shorts that start at 0, so constructors that skip them leave zero
     * counts.
     */
    private short mLikeNo = 0;
    private short mDislikeNo = 0;
    private short mPassbyNo = 0;
    private short mCoolNo = 0;
    private short mAwesomeNo = 0;
    private int mToUid;
    private String mToUserName;
    private long mToStatusId;
    private PlaceTO mPlaceTO;
    /**
     * Holds 1 when the place is public and 0 when not, as set by createUserStatus and the boolean
     * constructor; the int constructor stores whatever value it is given.
     */
    private int mPlaceVisibility;
    private int mCommentNo;
    private short mFavoritedNo;
    private short mForwardedNo;
    private byte mStreamFormatId;
    private String mLink;
    private long mToRootSid;
    private int mViewNo;
    private int mPopularity;

    /**
     * Delegates to createUserStatus; null input gives null.
     */
    public static StreamCTO create(JSONObject object) {
        return createUserStatus(object);
    }

    public UserStatusCTO() {

    }

    /**
     * Takes place visibility as an int and stores it unchanged.
     */
    public UserStatusCTO(long sid, byte streamTypeId,
                         String text,
                         long createdAt,
                         String sourceName,
                         UserTO userTO,
                         int replyToUid,
                         String replyToUserName,
                         long replyToStatusId,
                         PlaceTO placeTO,
                         int isPlacePublicVisible,
                         int commentNo,
                         short likeNo,
                         short favoritedNo,
                         short forwardedNo) {
        super(sid, streamTypeId, text, createdAt, sourceName, userTO);
        mToUid = replyToUid;
        mToUserName = replyToUserName;
        mToStatusId = replyToStatusId;
        mPlaceTO = placeTO;
        mPlaceVisibility = isPlacePublicVisible;
        mCommentNo = commentNo;
        mLikeNo = likeNo;
        mFavoritedNo = favoritedNo;
        mForwardedNo = forwardedNo;
    }

    /**
     * Same as the other constructor, except that createdAt is a Date and visibility is a boolean
     * stored as 1 or 0; for example, true gives mPlaceVisibility 1.
     */
    public UserStatusCTO(long sid,
                         byte streamTypeId,
                         String text,
                         Date createdAt,
                         String sourceName,
                         UserTO userTO,
                         int toUid,
                         String replyToUserName,
                         long toStatusId,
                         PlaceTO placeTO,
                         boolean isPlacePublicVisible,
                         int commentNo,
                         short likeNo,
                         short favoritedNo,
                         short forwardedNo) {
        super(sid, streamTypeId, text, createdAt, sourceName, userTO);
        mToUid = toUid;
        mToUserName = replyToUserName;
        mToStatusId = toStatusId;
        mPlaceTO = placeTO;
        mPlaceVisibility = (isPlacePublicVisible) ? 1 : 0;
        mCommentNo = commentNo;
        mLikeNo = likeNo;
        mFavoritedNo = favoritedNo;
        mForwardedNo = forwardedNo;
    }

    /**
     * The superclass reads its fields first, then this class reads in exactly the order
     * writeToParcel writes them. The seven counters come back as boxed values cast to Short,
     * matching writeValue on the write side, so changing the write type on one side alone breaks
     * the read.
     */
    protected UserStatusCTO(Parcel in) {
        super(in);
        mStreamFormatId = in.readByte();
        mLink = in.readString();
        mToStatusId = in.readLong();
        mToRootSid = in.readLong();
        mToUid = in.readInt();
        mToUserName = in.readString();
        mPlaceTO = in.readParcelable(getClass().getClassLoader());
        mPlaceVisibility = in.readInt();
        mViewNo = in.readInt();
        mCommentNo = in.readInt();
        mPopularity = in.readInt();
        mFavoritedNo = (Short) in.readValue(null);
        mForwardedNo = (Short) in.readValue(null);
        mLikeNo = (Short) in.readValue(null);
        mDislikeNo = (Short) in.readValue(null);
        mPassbyNo = (Short) in.readValue(null);
        mCoolNo = (Short) in.readValue(null);
        mAwesomeNo = (Short) in.readValue(null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass data must come first because the Parcel constructor calls super(in) before
        // reading anything here.
        super.writeToParcel(dest, flags);
        dest.writeByte(mStreamFormatId);
        dest.writeString(mLink);
        dest.writeLong(mToStatusId);
        dest.writeLong(mToRootSid);
        dest.writeInt(mToUid);
        dest.writeString(mToUserName);
        dest.writeParcelable(mPlaceTO, flags);
        dest.writeInt(mPlaceVisibility);
        dest.writeInt(mViewNo);
        dest.writeInt(mCommentNo);
        dest.writeInt(mPopularity);
        // Each short autoboxes to a Short, which writeValue tags with its type so readValue
        // returns a Short again.
        dest.writeValue(mFavoritedNo);
        dest.writeValue(mForwardedNo);
        dest.writeValue(mLikeNo);
        dest.writeValue(mDislikeNo);
        dest.writeValue(mPassbyNo);
        dest.writeValue(mCoolNo);
        dest.writeValue(mAwesomeNo);
    }

    /**
     * Builds a status from its JSON representation.
     *
     * @param jsonObject
     * @return null when jsonObject is null
     */
    public static UserStatusCTO createUserStatus(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        // Each field is filled from one top-level key; place and user come from the nested "place"
        // and "user" objects.
        UserStatusCTO userStatusCTO = new UserStatusCTO();
        PlaceTO placeTO = PlaceTO.create(WAOUtils.getJSONObject(jsonObject, "place"));
        userStatusCTO.setPlaceTO(placeTO);

        UserTO userTO = UserTO.create(WAOUtils.getJSONObject(jsonObject, "user"));
        userStatusCTO.setUserTO(userTO);
        userStatusCTO.setSid(WAOUtils.getJSONLong(jsonObject, "id"));
        // The intent type and stream type are looked up from the "action" and "object_type"
        // strings, while the format id is derived from the whole object by WAOUtils.
        userStatusCTO.setIntentTypeId(WAOUtils.getIntentTypeId(WAOUtils.getJSONString(jsonObject, "action")));
        userStatusCTO.setStreamTypeId(WAOUtils.getStreamTypeId(WAOUtils.getJSONString(jsonObject, "object_type")));
        // Free-text fields (text, to_user_name, link) go through StringUtils.decodeString before
        // storage; ids and counts are stored as read.
        userStatusCTO.setText(StringUtils.decodeString(WAOUtils.getJSONString(jsonObject, "text")));
        userStatusCTO.setCreatedAt(WAOUtils.getJSONLong(jsonObject, "created_at_ts"));
        userStatusCTO.setSourceName(WAOUtils.getJSONString(jsonObject, "source"));
        userStatusCTO.setStreamFormatId(WAOUtils.getStreamFormatIdFromJSON(jsonObject));
        userStatusCTO.setToUid(WAOUtils.getJSONInt(jsonObject, "to_user_id"));
        userStatusCTO.setToUserName(StringUtils.decodeString(WAOUtils.getJSONString(jsonObject, "to_user_name")));
        userStatusCTO.setToStatusId(WAOUtils.getJSONLong(jsonObject, "to_status_id"));
        userStatusCTO.setToRootSid(WAOUtils.getJSONLong(jsonObject, "to_root_sid"));
        // The boolean is stored as 1 or 0, so getIsPlacePublicVisible later reads 1 back as true.
        userStatusCTO.setPlaceVisibility(WAOUtils.getJSONBoolean(jsonObject, "place_public") ? 1 : 0);
        userStatusCTO.setViewNo(WAOUtils.getJSONInt(jsonObject, "view_count"));
        userStatusCTO.setCommentNo(WAOUtils.getJSONInt(jsonObject, "comment_count"));
        userStatusCTO.setFavoritedNo(WAOUtils.getJSONShort(jsonObject, "favorited_count"));
        userStatusCTO.setForwardedNo(WAOUtils.getJSONShort(jsonObject, "forwarded_count"));
        userStatusCTO.setLikeNo(WAOUtils.getJSONShort(jsonObject, "like_count"));
        userStatusCTO.setDislikeNo(WAOUtils.getJSONShort(jsonObject, "dislike_count"));
        userStatusCTO.setPassbyNo(WAOUtils.getJSONShort(jsonObject, "passby_count"));
        userStatusCTO.setCoolNo(WAOUtils.getJSONShort(jsonObject, "cool_count"));
        userStatusCTO.setAwesomeNo(WAOUtils.getJSONShort(jsonObject, "awesome_count"));
        userStatusCTO.setPopularity(WAOUtils.getJSONInt(jsonObject, "popularity"));
        userStatusCTO.setLink(StringUtils.decodeString(WAOUtils.getJSONString(jsonObject, "link")));

        return userStatusCTO;
    }

    /**
     * True for any positive value, so 1 and 2 both count as public while 0 and negatives do not.
     */
    public boolean getIsPlacePublicVisible() {
        return mPlaceVisibility > 0;
    }

    public int getPlaceVisibility() {
        return mPlaceVisibility;
    }

    /**
     * Adds the like, cool and awesome counts as ints, so the sum cannot overflow a short; for
     * example, 30000 + 30000 + 1 gives 60001. Dislike and passby counts are left out.
     */
    public int getTotalLikeNo() {
        return (mLikeNo + mCoolNo + mAwesomeNo);
    }

    public byte getStreamFormatId() {
        return mStreamFormatId;
    }

    public void setStreamFormatId(byte streamFormatId) {
        mStreamFormatId = streamFormatId;
    }

    public String getLink() {
        return mLink;
    }

    public void setLink(String link) {
        mLink = link;
    }

    public long getToStatusId() {
        return mToStatusId;
    }

    public void setToStatusId(long toStatusId) {
        mToStatusId = toStatusId;
    }

    public long getToRootSid() {
        return mToRootSid;
    }

    public void setToRootSid(long toRootSid) {
        mToRootSid = toRootSid;
    }

    public int getToUid() {
        return mToUid;
    }

    public void setToUid(int toUid) {
        mToUid = toUid;
    }

    public String getToUserName() {
        return mToUserName;
    }

    public void setToUserName(String toUserName) {
        mToUserName = toUserName;
    }

    @Override
    public PlaceTO getPlaceTO() {
        return mPlaceTO;
    }

    public void setPlaceTO(PlaceTO placeTO) {
        mPlaceTO = placeTO;
    }

    public void setPlaceVisibility(int placeVisibility) {
        mPlaceVisibility = placeVisibility;
    }

    public int getViewNo() {
        return mViewNo;
    }

    public void setViewNo(int viewNo) {
        mViewNo = viewNo;
    }

    public int getCommentNo() {
        return mCommentNo;
    }

    public void setCommentNo(int commentNo) {
        mCommentNo = commentNo;
    }

    public short getFavoritedNo() {
        return mFavoritedNo;
    }

    public void setFavoritedNo(short favoritedNo) {
        mFavoritedNo = favoritedNo;
    }

    public short getForwardedNo() {
        return mForwardedNo;
    }

    public void setForwardedNo(short forwardedNo) {
        mForwardedNo = forwardedNo;
    }

    public short getLikeNo() {
        return mLikeNo;
    }

    public void setLikeNo(short likeNo) {
        mLikeNo = likeNo;
    }

    public short getDislikeNo() {
        return mDislikeNo;
    }

    public void setDislikeNo(short dislikeNo) {
        mDislikeNo = dislikeNo;
    }

    public short getPassbyNo() {
        return mPassbyNo;
    }

    public void setPassbyNo(short passbyNo) {
        mPassbyNo = passbyNo;
    }

    public short getCoolNo() {
        return mCoolNo;
    }

    public void setCoolNo(short coolNo) {
        mCoolNo = coolNo;
    }

    public short getAwesomeNo() {
        return mAwesomeNo;
    }

    public void setAwesomeNo(short awesomeNo) {
        mAwesomeNo = awesomeNo;
    }

    public int getPopularity() {
        return mPopularity;
    }

    public void setPopularity(int popularity) {
        mPopularity = popularity;
    }
}
