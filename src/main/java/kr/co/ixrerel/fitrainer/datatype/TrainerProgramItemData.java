/*
 * One exercise inside a program: exercise id and name, category, weight and repetition count. It
 * can be duplicated with the copy constructor and is sent through a Parcel as five values in a
 * fixed order.
 */
package kr.co.ixrerel.fitrainer.datatype;

import android.os.Parcel;
import android.os.Parcelable;

public class TrainerProgramItemData implements Parcelable {
	public String id;
	public String name;
	public String category;
	public double weight;
	public int times;

	public int describeContents() {
		return 0;
	}

	public TrainerProgramItemData(Parcel in) {
		readFromParcel(in);
	}

	public TrainerProgramItemData() {

	}

	/**
	 * The exercise id and name go into id and name; TrainerProgramData passes the category's part
	 * string as category.
	 */
	public TrainerProgramItemData(String exerciseId, String exerciseName,
			String category, double weight, int times) {
		this.id = exerciseId;
		this.name = exerciseName;
		this.category = category;
		this.weight = weight;
		this.times = times;
	}

	public TrainerProgramItemData(TrainerProgramItemData copiedData) {
		this.id = copiedData.id;
		this.name = copiedData.name;
		this.category = copiedData.category;
		this.weight = copiedData.weight;
		this.times = copiedData.times;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(category);
		dest.writeDouble(weight);
		dest.writeInt(times);
	}

	/**
	 * Reads in the exact order of writeToParcel: three strings, a double, then an int.
	 */
	private void readFromParcel(Parcel in) {
		id = in.readString();
		name = in.readString();
		category = in.readString();
		weight = in.readDouble();
		times = in.readInt();
	}

	public static final Parcelable.Creator<TrainerProgramItemData> CREATOR = new Parcelable.Creator<TrainerProgramItemData>() {
		public TrainerProgramItemData createFromParcel(Parcel in) {
			return new TrainerProgramItemData(in);
		}

		public TrainerProgramItemData[] newArray(int size) {
			return new TrainerProgramItemData[size];
		}
	};
}
