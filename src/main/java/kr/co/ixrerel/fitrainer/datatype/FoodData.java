/*
 * Holds one food item's nutrition values as public fields. They are filled from a JSON object by
 * parseJson, from another instance by the copy constructor, or from a Parcel. The Parcel stores
 * values by position, so writeToParcel and readFromParcel must keep the same field order. CREATOR
 * rebuilds an instance through the Parcel constructor, and toString lists every field for logging.
 */
package kr.co.ixrerel.fitrainer.datatype;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class FoodData implements Parcelable
{
	public String	id;
	public String	name;
	public double	calorie;
	public double	serving;
	public String	servingUnit;
	public double	capacity;
	public String	capUnit;
	public double	carbohydrate;
	public double	protein;
	public double	fat;
	public double	sodium;
	
	public FoodData()
	{
	}
	
	/**
	 * Copies each field one by one. The String fields share references with fData, which is
	 * harmless because Strings are immutable. A null fData throws NullPointerException.
	 */
	public FoodData(FoodData fData)
	{
		this.id = fData.id;
		this.name = fData.name;
		this.calorie = fData.calorie;
		this.serving = fData.serving;
		this.servingUnit = fData.servingUnit;
		this.capacity = fData.capacity;
		this.capUnit = fData.capUnit;
		this.carbohydrate = fData.carbohydrate;
		this.protein = fData.protein;
		this.fat = fData.fat;
		this.sodium = fData.sodium;
	}
	
	public FoodData(Parcel in)
	{
		readFromParcel(in);
	}
	
	/**
	 * The int calorie widens to double. id and every other field stay null or 0.0.
	 */
	public FoodData(String name, int calorie)
	{
		this.name = name;
		this.calorie = calorie;
	}
	
	public FoodData(String id, String name, double calorie, double serving, String unit, double capacity, String capUnit, double carbohydrate,
			double protein, double fat, double sodium)
	{
		this.id = id;
		this.name = name;
		this.calorie = calorie;
		this.serving = serving;
		this.servingUnit = unit;
		this.capacity = capacity;
		this.capUnit = capUnit;
		this.carbohydrate = carbohydrate;
		this.protein = protein;
		this.fat = fat;
		this.sodium = sodium;
	}
	
	/**
	 * Missing numeric keys give NaN from optDouble, and only the four nutrient values are then
	 * reset to 0.0, so calorie, serving and capacity stay NaN when absent. A missing "name" makes
	 * getString throw JSONException. The exception is caught and printed after id is already set,
	 * so the remaining fields keep their earlier values.
	 */
	public void parseJson(final JSONObject fItem)
	{
		try
		{
			JSONObject basis = fItem.optJSONObject("basis");
			id = fItem.optString("id");
			name = fItem.getString("name");
			// Without a "basis" object, serving and servingUnit keep whatever values they held
			// before this call. The "cap" block below behaves the same way.
			if (basis != null)
			{
				serving = basis.optDouble("val");
				servingUnit = basis.optString("unit");
			}
			JSONObject cap = fItem.optJSONObject("cap");
			if (cap != null)
			{
				capacity = cap.optDouble("val");
				capUnit = cap.optString("unit");
			}
			calorie = fItem.optDouble("calorie");
			carbohydrate = fItem.optDouble("carbo");
			protein = fItem.optDouble("protein");
			fat = fItem.optDouble("fat");
			sodium = fItem.optDouble("sodium");
			
			if (Double.isNaN(carbohydrate))
				carbohydrate = 0.0;
			if (Double.isNaN(protein))
				protein = 0.0;
			if (Double.isNaN(fat))
				fat = 0.0;
			if (Double.isNaN(sodium))
				sodium = 0.0;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(final Parcel dest, final int flags)
	{
		// readFromParcel reads values back in exactly this order, so adding or moving a field
		// needs the same change there.
		dest.writeString(id);
		dest.writeString(name);
		dest.writeDouble(calorie);
		dest.writeDouble(serving);
		dest.writeString(servingUnit);
		dest.writeDouble(capacity);
		dest.writeString(capUnit);
		dest.writeDouble(carbohydrate);
		dest.writeDouble(protein);
		dest.writeDouble(fat);
		dest.writeDouble(sodium);
	}
	
	public static final Parcelable.Creator<FoodData>	CREATOR	= new Parcelable.Creator<FoodData>()
																{
																	public FoodData createFromParcel(Parcel in)
																	{
																		return new FoodData(in);
																	}
																	
																	public FoodData[] newArray(int size)
																	{
																		return new FoodData[size];
																	}
																};
	
	/**
	 * Mirrors writeToParcel value for value. It is private, so only this class's Parcel
	 * constructor reaches it.
	 */
	private void readFromParcel(Parcel in)
	{
		id = in.readString();
		name = in.readString();
		calorie = in.readDouble();
		serving = in.readDouble();
		servingUnit = in.readString();
		capacity = in.readDouble();
		capUnit = in.readString();
		carbohydrate = in.readDouble();
		protein = in.readDouble();
		fat = in.readDouble();
		sodium = in.readDouble();
	}
	
	@Override
	public String toString()
	{
		return "FoodData [id=" + id + ", name=" + name + ", calorie=" + calorie + ", serving=" + serving + ", servingUnit=" + servingUnit
				+ ", capacity=" + capacity + ", capUnit=" + capUnit + ", carbohydrate=" + carbohydrate + ", protein=" + protein + ", fat="
				+ fat + ", sodium=" + sodium + "]";
	}
	
}
