/*
 * Holds one review entry as mapped by Gson, and can be passed between components as a Parcelable
 * or Serializable. getId returns evaluationId to satisfy Unique. The Parcel constructor reads the
 * fields in the same order writeToParcel writes them. A field added to one must be added at the
 * same position in the other, or every value after it is read wrongly.
 */
package com.renvozo.meiyin.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.renvozo.meiyin.bean.base.Unique;

import java.io.Serializable;
import java.util.List;

/**
 * 评论内容的Bean
 */
public class CommentBean implements Parcelable, Unique, Serializable {

    /**
     * Used as the entry's id through getId.
     */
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
    /**
     * Image URLs of the review, parceled as a string list.
     */
    @SerializedName("evaluation_img")
    public List<String> evaluationImg;

    /**
     * The only constructor, and it is protected, so instances are built from a Parcel, by the
     * CREATOR or by a subclass.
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
        // The Parcel has no boolean slot here, so the flag travels as a byte: 1 for true, 0 for
        // false.
        isLike = in.readByte() != 0;
        salesDescription = in.readString();
        evaluationImg = in.createStringArrayList();
    }

    @Override
    public int getId() {
        return evaluationId;
    }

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
        dest.writeStringList(evaluationImg);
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
}
