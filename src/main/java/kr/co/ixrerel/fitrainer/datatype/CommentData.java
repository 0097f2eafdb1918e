/*
 * Holds one comment: its id, time, author id, name and thumbnail, and its text. The extra
 * constructor also records a count of new comments and an opponent id. It is parcelled in a fixed
 * order, with the date sent as milliseconds.
 */
package kr.co.ixrerel.fitrainer.datatype;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class CommentData implements Parcelable {
	
	public String id;
	public Date date;
	public String userId;
	public String userName;
	public String thumbUrl;
	public String text;
	
	/**
	 * Only the eight-argument constructor sets opponentId and newComments; the six-argument one
	 * leaves them null and 0.
	 */
	public String opponentId;
	public int newComments;
	
	@Override
	public int describeContents() {
		return 0;
	}

	public CommentData(Parcel in) {
		readFromParcel(in);
	}
	
	public CommentData() {}
		
	public CommentData(String id, Date date, String userId, String userName, String thumb, String text) {
		super();
		this.id = id;
		this.date = date;
		this.userId = userId;
		this.userName = userName;
		this.thumbUrl = thumb;
		this.text = text;
	}

	public CommentData(String id, Date date, String userId, String userName, String thumb, String text, int newcmts, String opponentId) {
		super();
		this.id = id;
		this.date = date;
		this.userId = userId;
		this.userName = userName;
		this.thumbUrl = thumb;
		this.text = text;
		this.newComments = newcmts;
		this.opponentId = opponentId;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		// The date is sent as epoch milliseconds, so it must be non-null here. readFromParcel
		// rebuilds an equal Date from the same value.
		dest.writeLong(date.getTime());
		dest.writeString(userId);	
		dest.writeString(userName);
		dest.writeString(thumbUrl);
		dest.writeString(text);
		dest.writeInt(newComments);
		dest.writeString(opponentId);
	}
	
	/**
	 * Reads back in exactly the order writeToParcel wrote.
	 */
	private void readFromParcel(Parcel in) {
		id = in.readString();
		date = new Date(in.readLong());
		userId = in.readString();
		userName = in.readString();
		thumbUrl = in.readString();
		text = in.readString();
		newComments = in.readInt();
		opponentId = in.readString();
	};
		
	public static final Parcelable.Creator<CommentData> CREATOR = new Parcelable.Creator<CommentData>() {
		public CommentData createFromParcel(Parcel in) {
			return new CommentData(in);
		}

		public CommentData[] newArray(int size) {
			return new CommentData[size];
		}
	};

	@Override
	public String toString() {
		return "CommentData [id=" + id + ", date=" + date + ", userId="
				+ userId + ", userName=" + userName + ", thumbUrl=" + thumbUrl
				+ ", text=" + text + ", newComments=" + newComments
				+ ", opponentId=" + opponentId + "]";
	}
}
