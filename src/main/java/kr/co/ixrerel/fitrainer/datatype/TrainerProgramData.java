/*
 * Holds a trainer's exercise program (id, idx, name, set count and a list of exercise items),
 * built from a server JSON object or passed between Android components as a Parcel with the items
 * nested as a typed list. Both the JSON constructor and readFromParcel append to allItems, which
 * the field initializer creates before either runs.
 */
package kr.co.ixrerel.fitrainer.datatype;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrainerProgramData  implements Parcelable {
	public ArrayList<TrainerProgramItemData> allItems = new ArrayList<TrainerProgramItemData>();

	public String id;
	public String idx;
	public String name;
	public int sets;

	public TrainerProgramData(Parcel in) {
		readFromParcel(in);
	}

	public TrainerProgramData() {

	}

	public TrainerProgramData(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Takes only id and name; idx, sets and allItems start at their defaults.
	 */
	public TrainerProgramData(TrainerProgramData copied) {
		id = copied.id;
		name = copied.name;
	}

	/**
	 * A missing key stops parsing at that point and is logged; items already added stay, so a
	 * failure on the third entry leaves two items. idx is never read from JSON.
	 */
	public TrainerProgramData(JSONObject tp) {
		try {
			this.id = tp.getString("id");
			this.name = tp.getString("name");
			this.sets = tp.getInt("sets");
			JSONArray progs = tp.getJSONArray("progs");
			for (int i = 0; i < progs.length(); i++) {
				JSONObject prog = progs.getJSONObject(i);
				JSONObject cat = prog.getJSONObject("cat");
				String catId = cat.getString("id");
				String catName = cat.getString("name");
				String catPart = cat.getString("part");
				double weight = prog.getDouble("weight");
				int times = prog.getInt("times");
				// The category's part string becomes the item's category field.
				TrainerProgramItemData item = new TrainerProgramItemData(catId, catName, catPart, weight, times);
				allItems.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * writeTypedList pairs with readTypedList in readFromParcel; each item is written by its own
	 * writeToParcel and rebuilt through TrainerProgramItemData.CREATOR.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.id);
		dest.writeString(this.idx);
		dest.writeString(this.name);
		dest.writeInt(this.sets);
		dest.writeTypedList(allItems);
	}
	
	public static final Parcelable.Creator<TrainerProgramData> CREATOR = new Parcelable.Creator<TrainerProgramData>() {
		public TrainerProgramData createFromParcel(Parcel in) {
			return new TrainerProgramData(in);
		}

		public TrainerProgramData[] newArray(int size) {
			return new TrainerProgramData[size];
		}
	};
	
	private void readFromParcel(Parcel in) {
		this.id = in.readString();
		this.idx = in.readString();
		this.name = in.readString();
		this.sets = in.readInt();
		// readTypedList fills the list created by the field initializer, which already exists when
		// the Parcel constructor runs.
		in.readTypedList(allItems, TrainerProgramItemData.CREATOR);
	}

	@Override
	public String toString() {
		return "TrainerProgramData [id=" + id + ", idx=" + idx + ", name=" + name + ", sets=" + sets + ", allItems="
				+ allItems + "]";
	}
}
