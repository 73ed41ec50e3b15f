/*
 * Holds one user review of a product as parsed by Gson, with score, text, images, like state and
 * the seller reply. getId exposes evaluationId as its identity, and the Parcel constructor reads
 * fields in the same order that writeToParcel writes them.
 */
package com.renvozo.diy.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.renvozo.diy.bean.base.Identifiable;

import java.io.Serializable;
import java.util.List;

public class CommentBean implements Parcelable, Identifiable, Serializable {
    @SerializedName("evaluation_id")
    public int evaluationId;
    @SerializedName("screen_name")
    public String screenName;
    @SerializedName("avatar")
    public String avatar;
    @SerializedName("total_score")
    public int totalScore;
    @SerializedName("evaluation")
    public String evaluation;
    @SerializedName("create_time")
    public String createTime;
    @SerializedName("like_count")
    public int likeCount;
    @SerializedName("reply")
    public String reply;
    @SerializedName("is_like")
    public boolean isLike;
    @SerializedName("sales_description")
    public String salesDescription;
    @SerializedName("evaluation_img")
    public List<String> evaluationImg;

    /**
     * The order here must mirror writeToParcel field by field, or every later field is read from
     * the wrong bytes.
     */
    protected CommentBean(Parcel in) {
        evaluationId = in.readInt();
        screenName = in.readString();
        avatar = in.readString();
        totalScore = in.readInt();
        evaluation = in.readString();
        createTime = in.readString();
        likeCount = in.readInt();
        reply = in.readString();
        // The boolean travels as one byte, 1 for true and 0 for false, and any non-zero byte reads
        // back as true.
        isLike = in.readByte() != 0;
        salesDescription = in.readString();
        evaluationImg = in.createStringArrayList();
    }

    /**
     * Identity for Identifiable is the server's evaluation id.
     */
    @Override
    public int getId() {
        return evaluationId;
    }

    public static final Creator<CommentBean> CREATOR = new Creator<CommentBean>() {
        @Override
        public CommentBean createFromParcel(Parcel in) {
            return new CommentBean(in);
        }

        @Override
        public CommentBean[] newArray(int size) {
            return new CommentBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(evaluationId);
        dest.writeString(screenName);
        dest.writeString(avatar);
        dest.writeInt(totalScore);
        dest.writeString(evaluation);
        dest.writeString(createTime);
        dest.writeInt(likeCount);
        dest.writeString(reply);
        dest.writeByte((byte) (isLike ? 1 : 0));
        dest.writeString(salesDescription);
        // writeStringList pairs with createStringArrayList in the constructor, so a null list is
        // written as null and read back as null.
        dest.writeStringList(evaluationImg);
    }
}
