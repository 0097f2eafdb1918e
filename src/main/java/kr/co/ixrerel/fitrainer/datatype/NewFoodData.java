/*
 * Extends FoodData with an amount, a brand and a product name. It has its own Parcel layout of
 * twelve values and its own CREATOR, so unparceling through this class yields a NewFoodData.
 * parseJson is inherited from FoodData unchanged.
 */
package kr.co.ixrerel.fitrainer.datatype;

import android.os.Parcel;
import android.os.Parcelable;

public class NewFoodData extends FoodData implements Parcelable
{
	public double	amount;
	public String	brand;
	public String	productName;
	
	public NewFoodData()
	{
	}
	
	/**
	 * FoodData's no-argument constructor runs first, then this class's readFromParcel. FoodData's
	 * method of the same name is private, so it is not overridden and is not called here.
	 */
	public NewFoodData(Parcel in)
	{
		readFromParcel(in);
	}
	
	public NewFoodData(String name, int calorie)
	{
		this.name = name;
		this.calorie = calorie;
	}
	
	public NewFoodData(String id, String name, double calorie, double serving, String unit, double carbohydrate, double protein, double fat,
			double sodium, double amount, String brand, String productName)
	{
		this.id = id;
		this.name = name;
		this.calorie = calorie;
		this.serving = serving;
		this.servingUnit = unit;
		this.carbohydrate = carbohydrate;
		this.protein = protein;
		this.fat = fat;
		this.sodium = sodium;
		this.amount = amount;
		this.brand = brand;
		this.productName = productName;
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	/**
	 * This layout differs from FoodData's, so a parcel must be read by the CREATOR of the same
	 * class that wrote it. readFromParcel below must match this order value for value.
	 */
	@Override
	public void writeToParcel(final Parcel dest, final int flags)
	{
		dest.writeString(id);
		dest.writeString(name);
		dest.writeDouble(calorie);
		dest.writeDouble(serving);
		dest.writeString(servingUnit);
		dest.writeDouble(carbohydrate);
		dest.writeDouble(protein);
		dest.writeDouble(fat);
		dest.writeDouble(sodium);
		dest.writeDouble(amount);
		dest.writeString(brand);
		dest.writeString(productName);
	}
	
	/**
	 * This static field hides FoodData.CREATOR, so NewFoodData.CREATOR builds instances with this
	 * class's twelve-value layout.
	 */
	public static final Parcelable.Creator<NewFoodData>	CREATOR	= new Parcelable.Creator<NewFoodData>()
																{
																	public NewFoodData createFromParcel(Parcel in)
																	{
																		return new NewFoodData(in);
																	}
																	
																	public NewFoodData[] newArray(int size)
																	{
																		return new NewFoodData[size];
																	}
																};
	
	private void readFromParcel(Parcel in)
	{
		id = in.readString();
		name = in.readString();
		calorie = in.readDouble();
		serving = in.readDouble();
		servingUnit = in.readString();
		carbohydrate = in.readDouble();
		protein = in.readDouble();
		fat = in.readDouble();
		sodium = in.readDouble();
		amount = in.readDouble();
		brand = in.readString();
		productName = in.readString();
	}
	
}
