/*
 * Holds body measurements and a nested blood pressure pair, built from a JSON profile by parseJson
 * or rebuilt from a Parcel. The Parcel stores nine doubles, with systolic and diastolic flattened
 * in place of the BloodPressure object. readFromParcel wraps those two values in a new
 * BloodPressure. BloodPressure is an inner class, so each instance is created inside a
 * PhysicalData method or constructor, which supplies the enclosing instance.
 */
package kr.co.ixrerel.fitrainer.datatype;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class PhysicalData implements Parcelable
{
	public double		height;
	public double		weight;
	public double		muscle;
	public double		fat;
	public double		fatPercent;
	public BloodPressure bp;
	public double		glucose;
	public double		activity;
	
	/**
	 * Starts bp at 0.0 and 0.0 so that writeToParcel and toString can read bp.sys and bp.dia
	 * without a null check.
	 */
	public PhysicalData()
	{
		bp = new BloodPressure(0.0, 0.0);
	}
	
	public PhysicalData(Parcel in)
	{
		readFromParcel(in);
	}
	
	public PhysicalData(double height, double weight, double muscle, double fat, double fatPercent, double systolic, double diastolic,
			double glucose, double activity)
	{
		this.height = height;
		this.weight = weight;
		this.muscle = muscle;
		this.fat = fat;
		this.fatPercent = fatPercent;
		this.bp = new BloodPressure(systolic, diastolic);
		this.glucose = glucose;
		this.activity = activity;
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(final Parcel dest, final int flags)
	{
		dest.writeDouble(height);
		dest.writeDouble(weight);
		dest.writeDouble(muscle);
		dest.writeDouble(fat);
		dest.writeDouble(fatPercent);
		dest.writeDouble(bp.sys);
		dest.writeDouble(bp.dia);
		dest.writeDouble(glucose);
		dest.writeDouble(activity);
	}
	
	public static final Parcelable.Creator<PhysicalData>	CREATOR	= new Parcelable.Creator<PhysicalData>()
																	{
																		public PhysicalData createFromParcel(Parcel in)
																		{
																			return new PhysicalData(in);
																		}
																		
																		public PhysicalData[] newArray(int size)
																		{
																			return new PhysicalData[size];
																		}
																	};
	
	private void readFromParcel(Parcel in)
	{
		height = in.readDouble();
		weight = in.readDouble();
		muscle = in.readDouble();
		fat = in.readDouble();
		fatPercent = in.readDouble();
		double systolic = in.readDouble();
		double diastolic = in.readDouble();
		bp = new BloodPressure(systolic, diastolic);
		glucose = in.readDouble();
		activity = in.readDouble();
	}
	
	/**
	 * Returns null only if an exception is thrown, such as a NullPointerException for a null
	 * profile; otherwise it returns a new instance.
	 */
	public static PhysicalData parseJson(JSONObject profile)
	{
		PhysicalData phy = null;
		
		try
		{
			double weight, height, activity, muscle, fat, glucose, fatPercent;
			JSONObject bpObj;
			double systolic = 0.0;
			double diastolic = 0.0;
			
			weight = profile.optDouble("weight");
			height = profile.optDouble("height");
			activity = profile.optDouble("activity");
			muscle = profile.optDouble("muscle");
			fat = profile.optDouble("fat");
			glucose = profile.optDouble("glucose");
			
			// fatPercent is a fraction, computed before fat's NaN check: fat 15 and weight 60 give
			// 0.25. A missing fat or weight leaves it NaN, and a weight of 0 gives Infinity, or
			// NaN when fat is also 0.
			fatPercent = fat / weight;
			
			// height, weight and activity keep NaN when their keys are missing; only muscle, fat
			// and glucose fall back to 0.0.
			if (Double.isNaN(muscle))
				muscle = 0.0;
			if (Double.isNaN(fat))
				fat = 0.0;
			if (Double.isNaN(glucose))
				glucose = 0.0;
			
			bpObj = profile.optJSONObject("bpressure");
			// Without a "bpressure" object both values stay 0.0. If the object is present but a
			// key is missing, that value becomes NaN.
			if (bpObj != null)
			{
				systolic = bpObj.optDouble("sys");
				diastolic = bpObj.optDouble("dia");
			}
			
			phy = new PhysicalData(height, weight, muscle, fat, fatPercent, systolic, diastolic, glucose, activity);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return phy;
	}
	
	@Override
	public String toString()
	{
		return "PhysicalData [height=" + height + ", weight=" + weight + ", muscle=" + muscle + ", fat=" + fat + ", fatPercent="
				+ fatPercent + ", bp=" + bp + ", glucose=" + glucose + ", activity=" + activity + "]";
	}
	
	public class BloodPressure
	{
		public BloodPressure(double systolic, double diastolic)
		{
			sys = systolic;
			dia = diastolic;
		}
		
		public double	sys;
		public double	dia;
		
		@Override
		public String toString()
		{
			// Joins the two values with no separator; for example, sys 120 and dia 80 give
			// "sys=120.0dia=80.0".
			String temp = "";
			temp += "sys=" + sys;
			temp += "dia=" + dia;
			return temp;
		}
	}
}
