/*
 * One per-exercise weight record for a chart day: an identifier, body part, name and weight,
 * parcelled in a fixed order.
 */
package kr.co.ixrerel.fitrainer.datatype;

import android.os.Parcel;
import android.os.Parcelable;

public class ChartWeightData implements Parcelable {

	/**
	 * ChartData.parseJson fills this field from the JSON "cat" key.
	 */
	public String id;
	public String part;
	public String name;
	public double weight;
	
	
	@Override
	public int describeContents() {
		return 0;
	}

	public ChartWeightData(Parcel in) {
		readFromParcel(in);
	}
	
	public ChartWeightData() {}
	
	public ChartWeightData(String id, String part, String name, double weight) {
		super();
		this.id = id;
		this.part = part;
		this.name = name;
		this.weight = weight;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(part);
		dest.writeString(name);
		dest.writeDouble(weight);	
	}
	
	private void readFromParcel(Parcel in) {
		id = in.readString();
		part = in.readString();
		name = in.readString();
		weight = in.readDouble();
	};
	
	public static final Parcelable.Creator<ChartWeightData> CREATOR = new Parcelable.Creator<ChartWeightData>() {
		public ChartWeightData createFromParcel(Parcel in) {
			return new ChartWeightData(in);
		}

		public ChartWeightData[] newArray(int size) {
			return new ChartWeightData[size];
		}
	};

	@Override
	public String toString() {
		// ChartData.toString embeds this text when it prints its weight list.
		return "ChartWeightData [id=" + id + ", part=" + part + ", name="
				+ name + ", weight=" + weight + "]";
	}
}
