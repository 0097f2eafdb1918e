/*
 * Carries one schedule entry (event name and content, linked PT id, status and category, owner,
 * time range, thumbnail and session progress) across Android components as a Parcel. Values come
 * in through the full constructor or by direct field assignment.
 */
package kr.co.ixrerel.fitrainer.datatype;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

public class ScheduleData implements Parcelable {
	public String id;
	public String status;
	public String name; // event name
	public String ptId;
	public String ptStatus;
	public String ptCategoryName;
	public String userId;
	public Date from;
	public Date to;
	public String _do; // event content 
	public String thumbUrl;
	public int sessionDone; // event confirmed session
	public int sessionTotal;// event total session

	public int describeContents() {
		return 0;
	}

	public ScheduleData(Parcel in) {
		readFromParcel(in);
	}

	public ScheduleData() {

	}

	/**
	 * The argument order differs from the field order: ptId follows _do, and thumbUrl and ptStatus
	 * come last, so callers must match this signature rather than the field list.
	 */
	public ScheduleData(String id, String status, String name, String userId,
			Date from, Date to, String _do, String ptId,
			String ptCategoryName, int sessionDone, int sessionTotal,
			String thumbUrl, String ptStatus) {

		this.id = id;
		this.status = status;
		this.name = name;
		this.userId = userId;
		this.from = from;
		this.to = to;
		this._do = _do;
		this.ptId = ptId;
		this.ptCategoryName = ptCategoryName;
		this.sessionDone = sessionDone;
		this.sessionTotal = sessionTotal;
		this.thumbUrl = thumbUrl;
		this.ptStatus = ptStatus;
	}

	public void parseJson(JSONObject schedule) {
	}

	/**
	 * Dates go out as epoch milliseconds, with null written as 0; readFromParcel must read the
	 * same thirteen values in exactly this order, since Parcel values carry no names.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(status);
		dest.writeString(name);
		dest.writeString(userId);
		dest.writeLong((from==null) ? 0 : from.getTime());
		dest.writeLong((to==null) ? 0 : to.getTime());
		dest.writeString(_do);
		dest.writeString(ptId);
		dest.writeString(ptCategoryName);
		dest.writeInt(sessionDone);
		dest.writeInt(sessionTotal);
		dest.writeString(thumbUrl);
		dest.writeString(ptStatus);
	}

	/**
	 * Reads in write order; strings come back as written, including null.
	 */
	private void readFromParcel(Parcel in) {
		id = in.readString();
		status = in.readString();
		name = in.readString();
		userId = in.readString();
		from = new Date(in.readLong());
		to = new Date(in.readLong());
		_do = in.readString();
		ptId = in.readString();
		ptCategoryName = in.readString();
		sessionDone = in.readInt();
		sessionTotal = in.readInt();
		thumbUrl = in.readString();
		ptStatus = in.readString();
	}

	public static final Parcelable.Creator<ScheduleData> CREATOR = new Parcelable.Creator<ScheduleData>() {
		public ScheduleData createFromParcel(Parcel in) {
			return new ScheduleData(in);
		}

		public ScheduleData[] newArray(int size) {
			return new ScheduleData[size];
		}
	};
}
