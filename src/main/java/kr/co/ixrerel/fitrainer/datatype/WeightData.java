/*
 * Carries one logged weight-training entry (exercise, category, weight, repetitions and sets) and
 * can be passed between Android components as a Parcelable. An entry may instead be marked as
 * slacktivism; in that case setSlacktivismData stores the part and strength and rebuilds the
 * display name.
 */
package kr.co.ixrerel.fitrainer.datatype;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import kr.co.ixrerel.fitrainer.R;

public class WeightData implements Parcelable {

	public String idx;
	public String exerciseId;
	public String categoryCode;
	public String exerciseName;
	public double weight;
	/**
	 * Only the seven-argument constructor sets this, to "kg"; the other constructors leave it
	 * null.
	 */
	public String unit;
	public int count;
	public int set;
	
	/* Slacktivism에서만 사용되는 값 */
	public boolean isSlacktivism;
	public String slackPart;
	public String slackStrength;
	/***********************************/
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes seven fields in an order that readFromParcel must read back identically; unit and the
	 * slacktivism fields are not written, so a copy built from a parcel has them at their
	 * defaults.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(idx);
		dest.writeString(exerciseId);
		dest.writeString(categoryCode);
		dest.writeString(exerciseName);
		dest.writeDouble(weight);
		dest.writeInt(count);
		dest.writeInt(set);
	}

    private void readFromParcel(Parcel in) {
    	idx = in.readString();
    	exerciseId = in.readString();
    	categoryCode = in.readString();
    	exerciseName = in.readString();
    	weight = in.readDouble();
    	count = in.readInt();
    	set = in.readInt();
    }

    public WeightData(Parcel in){
    	readFromParcel(in);
    }
    
	public WeightData() {
		
	}
	
	/**
	 * Overwrites exerciseName with the exercise_strength string followed by the strength name in
	 * parentheses; an unknown strength code makes that name null, which String.format prints as
	 * "null".
	 */
	public void setSlacktivismData(Context context, String slacktivismPart, String strength) {
		isSlacktivism = true;
		slackPart = slacktivismPart;
		slackStrength = strength;
		exerciseName = String.format("%s(%s)", context.getResources().getString(R.string.exercise_strength), WeightSlacktivismData.getStrengthName(context, strength));
	}
	
	public WeightData(String _idx, String _exerciseId, String _categoryCode, String _exerciseName, double _weight, int _count, int _set) {
		unit = "kg";
		idx = _idx;
		exerciseId = _exerciseId;
		categoryCode = _categoryCode;
		exerciseName = _exerciseName;
		weight = _weight;
		count = _count;
		set = _set;
	}
	
	@Override
	public String toString() {
		return "WeightData [idx=" + idx + ", exerciseId=" + exerciseId
				+ ", categoryCode=" + categoryCode + ", exerciseName="
				+ exerciseName + ", weight=" + weight + ", unit=" + unit
				+ ", count=" + count + ", set=" + set + ", isSlacktivism=" + isSlacktivism + ", slackPart=" + slackPart
				+ ", slackStrength=" + slackStrength + "]";
	}

	public static final Parcelable.Creator<WeightData> CREATOR = new Parcelable.Creator<WeightData>()
    {
        public WeightData createFromParcel(Parcel in)
        {
            return new WeightData(in); 
        }
 
        public WeightData[] newArray(int size)
        {
            return new WeightData[size];
        }
    };

}
