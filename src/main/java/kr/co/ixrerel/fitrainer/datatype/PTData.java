/*
 * Parcelable record of four Strings. writeToParcel and readFromParcel move them in the same order:
 * id, userId, name, status. CREATOR rebuilds instances through the Parcel constructor. Any of the
 * four may be null, because Parcel.writeString accepts null and readString returns it.
 */
package kr.co.ixrerel.fitrainer.datatype;

import android.os.Parcel;
import android.os.Parcelable;

public class PTData implements Parcelable
{
	public String	id;
	public String	userId;
	public String	name;
	public String	status;
	
	public PTData()
	{
	}
	
	public PTData(Parcel in)
	{
		readFromParcel(in);
	}
	
	public PTData(String id, String userId, String name, String status)
	{
		this.id = id;
		this.userId = userId;
		this.name = name;
		this.status = status;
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
	}
	
	public static final Parcelable.Creator<PTData>	CREATOR	= new Parcelable.Creator<PTData>()
															{
																public PTData createFromParcel(Parcel in)
																{
																	return new PTData(in);
																}
																
																public PTData[] newArray(int size)
																{
																	return new PTData[size];
																}
															};
	
	/**
	 * Must read in exactly the order writeToParcel wrote. All four values are Strings, so a
	 * swapped pair would silently swap values rather than fail.
	 */
	private void readFromParcel(Parcel in)
	{
		id = in.readString();
		userId = in.readString();
		name = in.readString();
		status = in.readString();
	}
}
