/*
 * Describes a trainer linked to a user (names, images, status, and session progress with its last
 * update time) and carries it across Android components as a Parcel. The parcel order puts userId
 * second and ends with the update time. writeToParcel and readFromParcel must keep that order in
 * step, since values are matched by position only.
 */
package kr.co.ixrerel.fitrainer.datatype;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class TrainerData implements Parcelable {
	public String id;
	public String trainerName;
	public String profileImage;
	public String profileThumb;
	public String status;
	public String userId;
	public int sessionDone;
	public int sessionTotal;
	public String sessionName;
	public Date sessionUpdateDate;

	public int describeContents() {
		return 0;
	}

	public TrainerData(Parcel in) {
		readFromParcel(in);
	}

	public TrainerData() {

	}

	/**
	 * The arguments run id, then userId, then the trainer details, which is not the order the
	 * fields are declared in.
	 */
	public TrainerData(String id, String userId, String trainerName,
			String profileImage, String profileThumb, String status,
			int sessionDone, int sessionTotal, String sessionName, Date sessionUpdateDate) {
		super();
		this.id = id;
		this.userId = userId;
		this.trainerName = trainerName;
		this.profileImage = profileImage;
		this.profileThumb = profileThumb;
		this.status = status;
		this.sessionDone = sessionDone;
		this.sessionTotal = sessionTotal;
		this.sessionName = sessionName;
		this.sessionUpdateDate = sessionUpdateDate;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(userId);
		dest.writeString(trainerName);
		dest.writeString(profileImage);
		dest.writeString(profileThumb);
		dest.writeString(status);
		dest.writeInt(sessionDone);
		dest.writeInt(sessionTotal);
		dest.writeString(sessionName);
		// A null sessionUpdateDate travels as 0 and is read back as null.
		dest.writeLong(sessionUpdateDate == null ? 0 : sessionUpdateDate.getTime());
	}

	private void readFromParcel(Parcel in) {
		id = in.readString();
		userId = in.readString();
		trainerName = in.readString();
		profileImage = in.readString();
		profileThumb = in.readString();
		status = in.readString();
		sessionDone = in.readInt();
		sessionTotal = in.readInt();
		sessionName = in.readString();
		long updated = in.readLong();
		// An update time of exactly epoch 0 is indistinguishable from null and also reads back as
		// null.
		sessionUpdateDate = updated == 0 ? null : new Date(updated);
	}

	public static final Parcelable.Creator<TrainerData> CREATOR = new Parcelable.Creator<TrainerData>() {
		public TrainerData createFromParcel(Parcel in) {
			return new TrainerData(in);
		}

		public TrainerData[] newArray(int size) {
			return new TrainerData[size];
		}
	};
	
	/**
	 * Lists only identity, images and status; the session counts, session name and update time are
	 * left out of the text.
	 */
	@Override
	public String toString() {
		return "id=" + id + ",trainerName=" + trainerName
			+",profileImage=" + profileImage + ",profileThumb="
			+ profileThumb + ",status=" + status;
	}
}
