/*
 * Holds one aerobic exercise entry: its identifiers and name, calories and time, four
 * intensity-related values, the chosen intensity, distance and amount. It can also be flagged as a
 * slacktivism entry, whose display name comes from the category label. It is passed between
 * Android components as a Parcelable, where writeToParcel and readFromParcel must keep the same
 * field order.
 */
package kr.co.ixrerel.fitrainer.datatype;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class AerobicsData implements Parcelable{

	public String id;
	public String idx;
	public String name;
	public float kcal;
	public int time;
	
	public double low;
	public double med;
	public double high;
	public double cust;
	
	public String intensity;
	public double dist;
	public double amount;
	
	public boolean isSlacktivism;
	public String slackCat;
	
	@Override
	public int describeContents() {
		return 0;
	}

	public AerobicsData(Parcel in) {
		readFromParcel(in);
	}
	
	public AerobicsData() {}
	
	/**
	 * cat must be one of AerobicsSlacktivismData.categories, because its position there selects
	 * the label. The name is overwritten with that label, and the existing intensity fields are
	 * left as they are.
	 */
	public void setSlacktivismData(Context context, String cat) {
		isSlacktivism = true;
		slackCat = cat;
		
		name = String.format("%s", AerobicsSlacktivismData.getCategoryName(context, cat));
	}
	
	/**
	 * kcal, time and the slacktivism fields are not set here and keep their defaults of 0, false
	 * and null.
	 */
	public AerobicsData(String id, String idx, String name, double low, double medium, double high, double custom, String intensity, double dist, double amount) {
		super();
		this.id = id;
		this.idx = idx;
		this.name = name;
		this.low = low;
		this.med = medium;
		this.high = high;
		this.cust = custom;
		this.intensity = intensity;
		this.dist = dist;
		this.amount = amount;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(idx);
		dest.writeString(name);
		dest.writeFloat(kcal);
		dest.writeInt(time);
		dest.writeDouble(low);
		dest.writeDouble(med);
		dest.writeDouble(high);
		dest.writeDouble(cust);
		dest.writeString(intensity);
		dest.writeDouble(dist);
		dest.writeDouble(amount);
		// The boolean is sent as an int, 1 for true and 0 for false; readFromParcel treats only 1
		// as true.
		dest.writeInt(isSlacktivism ? 1 : 0);
		dest.writeString(slackCat);
	}
	
	private void readFromParcel(Parcel in) {
		id = in.readString();
		idx = in.readString();
		name = in.readString();
		kcal = in.readFloat();
		time = in.readInt();
		low = in.readDouble();
		med = in.readDouble();
		high = in.readDouble();
		cust = in.readDouble();
		intensity = in.readString();
		dist = in.readDouble();
		amount = in.readDouble();
		isSlacktivism = in.readInt() == 1 ? true : false;
		slackCat = in.readString();
	};
	
	/**
	 * Android looks up this static CREATOR field by name to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<AerobicsData> CREATOR = new Parcelable.Creator<AerobicsData>() {
		public AerobicsData createFromParcel(Parcel in) {
			return new AerobicsData(in);
		}

		public AerobicsData[] newArray(int size) {
			return new AerobicsData[size];
		}
	};
}
