/*
 * Parcelable record of one contract. It holds identity and status strings, a category, a goal,
 * contract and expiration dates, session counts, a thumbnail URL and a session update date. Dates
 * travel through the Parcel as epoch milliseconds in a long. readFromParcel rebuilds them with new
 * Date in the same slot order writeToParcel uses, so the two methods must change together.
 */
package kr.co.ixrerel.fitrainer.datatype;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class PTInfoData implements Parcelable
{
	public String	id;
	public String	userId;
	public String	name;
	public String	status;
	public String	category;
	public String	categoryName;
	public String	goal;
	public Date		contractDate;
	public Date		expirationDate;
	public int		sessionTotal;
	public int		sessionDone;
	public String	thumbUrl;
	public Date		sessionUpdateDate;
	
	public PTInfoData()
	{
	}
	
	public PTInfoData(Parcel in)
	{
		readFromParcel(in);
	}
	
	/**
	 * Stores the Date references passed in rather than copies, so later changes to those mutable
	 * Date objects show through here.
	 */
	public PTInfoData(String id, String userId, String name, String status, String category, String categoryName, String goal,
			Date contract, Date expiration, int sessionTotal, int sessionDone, String thumbUrl, Date sessionUpdateDate)
	{
		this.id = id;
		this.userId = userId;
		this.name = name;
		this.status = status;
		this.category = category;
		this.categoryName = categoryName;
		this.goal = goal;
		this.contractDate = contract;
		this.expirationDate = expiration;
		this.sessionTotal = sessionTotal;
		this.sessionDone = sessionDone;
		this.thumbUrl = thumbUrl;
		this.sessionUpdateDate = sessionUpdateDate;
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(final Parcel dest, final int flags)
	{
		dest.writeString(id);
		dest.writeString(userId);
		dest.writeString(name);
		dest.writeString(status);
		dest.writeString(category);
		dest.writeString(categoryName);
		dest.writeString(goal);
		// A null Date is written as 0 and read back as new Date(0), the epoch, not null. This also
		// applies to expirationDate and sessionUpdateDate.
		dest.writeLong(contractDate == null ? 0 : contractDate.getTime());
		dest.writeLong(expirationDate == null ? 0 : expirationDate.getTime());
		// The two ints and the thumbnail sit between the expiration long and the sessionUpdateDate
		// long, so readFromParcel must read them at the same point.
		dest.writeInt(sessionTotal);
		dest.writeInt(sessionDone);
		dest.writeString(thumbUrl);
		dest.writeLong(sessionUpdateDate == null ? 0 : sessionUpdateDate.getTime());
	}
	
	/**
	 * newArray returns an array of null slots; only createFromParcel builds instances.
	 */
	public static final Parcelable.Creator<PTInfoData>	CREATOR	= new Parcelable.Creator<PTInfoData>()
																{
																	public PTInfoData createFromParcel(Parcel in)
																	{
																		return new PTInfoData(in);
																	}
																	
																	public PTInfoData[] newArray(int size)
																	{
																		return new PTInfoData[size];
																	}
																};
	
	private void readFromParcel(Parcel in)
	{
		id = in.readString();
		userId = in.readString();
		name = in.readString();
		status = in.readString();
		category = in.readString();
		categoryName = in.readString();
		goal = in.readString();
		contractDate = new Date(in.readLong());
		expirationDate = new Date(in.readLong());
		sessionTotal = in.readInt();
		sessionDone = in.readInt();
		thumbUrl = in.readString();
		sessionUpdateDate = new Date(in.readLong());
	}
}
