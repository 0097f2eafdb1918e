/*
 * Holds one food intake entry: its index, meal category, amount, calories, unit and food details.
 * It can be turned into a slacktivism entry that carries only a size category, a calorie value and
 * a label. It is parcelled field by field, with the food nested as a Parcelable.
 */
package kr.co.ixrerel.fitrainer.datatype;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class DietaryData implements Parcelable {

	public String idx;
	public String category;
	public double intake;
	public double calorie;
	public String unit;
	
	public FoodData food;
	
	public boolean isSlacktivism;
	public String slackCategory;
	public int slackCalorie;

	@Override
	public int describeContents() {
		return 0;
	}

	public DietaryData(Parcel in) {
		readFromParcel(in);
	}
	
	public DietaryData() {}

	public DietaryData(String idx, String category, double intake,
			double calorie, String unit, FoodData food) {
		super();
		this.idx = idx;
		this.category = category;
		this.intake = intake;
		this.calorie = calorie;
		this.unit = unit;
		this.food = food;
	}

	/**
	 * slackCat must be one of DietarySlacktivismData.categories. Any previous food is replaced by
	 * a new FoodData whose only field set here is the label name, and intake and calorie are left
	 * unchanged.
	 */
	public void setSlacktivismData(Context context, String slackCat, int cal) {
		isSlacktivism = true;
		slackCalorie = cal;
		slackCategory = slackCat;
		food = new FoodData();
		food.name = DietarySlacktivismData.getCategoryName(context, slackCat);
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(idx);
		dest.writeString(category);
		dest.writeDouble(intake);
		dest.writeDouble(calorie);
		dest.writeString(unit);
		// The food is nested as a Parcelable and is read back with FoodData's class loader.
		dest.writeParcelable(food, 0);
		dest.writeInt(isSlacktivism ? 1 : 0);
		dest.writeString(slackCategory);
		dest.writeInt(slackCalorie);
	}

	private void readFromParcel(Parcel in) {
		idx = in.readString();
		category = in.readString();
		intake = in.readDouble();
		calorie = in.readDouble();
		unit = in.readString();
		food = in.readParcelable(FoodData.class.getClassLoader());
		// Any non-zero int reads back as true; writeToParcel writes 1 or 0.
		isSlacktivism = in.readInt() != 0 ? true : false; 
		slackCategory = in.readString();
		slackCalorie = in.readInt();
	};

	public static final Parcelable.Creator<DietaryData> CREATOR = new Parcelable.Creator<DietaryData>() {
		public DietaryData createFromParcel(Parcel in) {
			return new DietaryData(in);
		}

		public DietaryData[] newArray(int size) {
			return new DietaryData[size];
		}
	};

	@Override
	public String toString() {
		// This calls food.toString directly, so food must be set before this is called.
		return "DietaryData [idx=" + idx + ", category=" + category
				+ ", intake=" + intake + ", calorie=" + calorie + ", unit="
				+ unit + ", food=" + food.toString() + ", isSlacktivism="
				+ isSlacktivism + ", slackCategory=" + slackCategory
				+ ", slackCalorie=" + slackCalorie + "]";
	}
}
