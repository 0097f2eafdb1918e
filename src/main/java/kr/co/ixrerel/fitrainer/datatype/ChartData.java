/*
 * Holds one day of chart values: the date, body measurements, aerobic calories and minutes,
 * dietary values and a list of per-exercise weights. parseJson builds it from a JSON object where
 * every section is optional. writeToParcel and readFromParcel carry it between Android components
 * in a fixed field order, and hasNaN flags records whose double values could not be read.
 */
package kr.co.ixrerel.fitrainer.datatype;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

import kr.co.ixrerel.fitrainer.util.Log;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChartData implements Parcelable {

	public Date date;
	
	public PhysicalData phy;
	
	public int aeCal;
	public int aeMins;	
	public int dietaryCal;
	public double dietaryHeight;
	public double activity;
	public ArrayList<ChartWeightData> weightData;
	/**
	 * Neither the full constructor nor parseJson sets this field; it is only parcelled and
	 * printed.
	 */
	public double weight;
	
	@Override
	public int describeContents() {
		return 0;
	}

	public ChartData(Parcel in) {
		readFromParcel(in);
	}
	
	public ChartData() {}

	public ChartData(Date date, PhysicalData phy, int aeCal, int aeMins, int dietaryCal, double dietaryHeight, double activity, ArrayList<ChartWeightData> weightData) {
		super();
		this.date = date;
		this.phy = phy;
		this.aeCal = aeCal;
		this.aeMins = aeMins;
		this.dietaryCal = dietaryCal;
		this.dietaryHeight = dietaryHeight;
		this.activity = activity;
		this.weightData = weightData;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(date);
		dest.writeParcelable(phy, 0);
		dest.writeInt(aeCal);	
		dest.writeInt(aeMins);
		dest.writeInt(dietaryCal);
		dest.writeDouble(dietaryHeight);
		dest.writeDouble(activity);
		// The list is written as a typed list and rebuilt with ChartWeightData.CREATOR on read; a
		// null list stays null when it is read back.
		dest.writeTypedList(weightData);
		dest.writeDouble(weight);
	}
	
	private void readFromParcel(Parcel in) {
		date = (Date) in.readSerializable();
		phy = in.readParcelable(PhysicalData.class.getClassLoader());
		aeCal = in.readInt();
		aeMins = in.readInt();
		dietaryCal = in.readInt();
		dietaryHeight = in.readDouble();
		activity = in.readDouble();
		weightData = in.createTypedArrayList(ChartWeightData.CREATOR);
		weight = in.readDouble();
	};
	
	public static final Parcelable.Creator<ChartData> CREATOR = new Parcelable.Creator<ChartData>() {
		public ChartData createFromParcel(Parcel in) {
			return new ChartData(in);
		}

		public ChartData[] newArray(int size) {
			return new ChartData[size];
		}
	};
	
	/**
	 * org.json's optDouble returns NaN for a missing key, so this detects dietary values absent
	 * from the JSON. It needs phy and phy.bp to be non-null.
	 */
	public boolean hasNaN() {
		return Double.isNaN(activity) || Double.isNaN(dietaryHeight) ||
				Double.isNaN(phy.activity) || Double.isNaN(phy.fat) ||
				Double.isNaN(phy.height) || Double.isNaN(phy.muscle) ||
				Double.isNaN(phy.weight) || Double.isNaN(phy.fat) ||
				Double.isNaN(phy.bp.sys) || Double.isNaN(phy.bp.dia);
	}
	
	/**
	 * Each top-level section ("date", "phy", "ae", "dietary", "wts") is optional. A missing
	 * section leaves its fields at null or 0, except that missing dietary doubles become NaN.
	 */
	public static ChartData parseJson(JSONObject rootObject) {
		Date date = null;
		PhysicalData phy = null;
		int aeCal = 0, aeMins = 0, dietaryCal = 0;
		double dietaryHeight = 0., activity = 0.;
		
		JSONObject dateObj = rootObject.optJSONObject("date");
		if (dateObj != null) {
			try {
				String dateStr = dateObj.getString("full");
				// If the date string cannot be parsed, the error is printed and date stays null;
				// the rest of the parse goes on.
				date = Util.getDateFromISODateString(dateStr);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		JSONObject phyJson = rootObject.optJSONObject("phy");
		if (phyJson != null) {
			phy = PhysicalData.parseJson(phyJson);			
		}
		JSONObject aeJson = rootObject.optJSONObject("ae");
		if (aeJson != null) {
			aeCal = aeJson.optInt("calorie");
			aeMins = aeJson.optInt("mins");
		}
		JSONObject dietaryJson = rootObject.optJSONObject("dietary");
		if (dietaryJson != null) {
			dietaryCal = dietaryJson.optInt("calorie");
			// optDouble gives NaN when the key is absent. hasNaN relies on this.
			dietaryHeight = dietaryJson.optDouble("height");
			activity = dietaryJson.optDouble("activity");
			
			// The dietary section's weight is stored in phy. If there was no "phy" section, an
			// empty PhysicalData is created just to hold it.
			if (phy == null) {
				phy = new PhysicalData();
			}
			phy.weight = dietaryJson.optDouble("weight");
		}
		// weightData stays null when "wts" is absent, and becomes an empty list when "wts" is
		// present but empty.
		ArrayList<ChartWeightData> weightData = null;
		JSONArray wts = rootObject.optJSONArray("wts");
		if (wts != null) {
			weightData = new ArrayList<ChartWeightData>();
			// Each entry is parsed on its own. An entry that lacks "cat", "part", "name" or
			// "weight" is skipped, and the others are still added.
			for (int i = 0; i < wts.length(); i++) {
				try {
					JSONObject obj = wts.getJSONObject(i);
					String cat = obj.getString("cat");
					String part = obj.getString("part");
					String name = obj.getString("name");
					double weight = obj.getDouble("weight");
					// The "cat" value becomes the ChartWeightData id.
					ChartWeightData data = new ChartWeightData(cat, part, name, weight);
					weightData.add(data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
		}
		ChartData d = new ChartData(date, phy, aeCal, aeMins, dietaryCal, dietaryHeight, activity, weightData);
		Log.i("parsed data:" + d.toString());
		return d;
	}

	@Override
	public String toString() {
		return "ChartData [date=" + date + ", phy=" + phy + ", aeCal="
				+ aeCal + ", aeMins=" + aeMins + ", dietaryCal=" + dietaryCal
				+ ", dietaryHeight=" + dietaryHeight + ", activity="
				+ activity + ", weightData=" + weightData + ", weight="
				+ weight + "]";
	}
	
	
}
