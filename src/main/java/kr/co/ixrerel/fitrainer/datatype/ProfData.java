/*
 * Holds one {id, name} pair and carries it between components as a Parcelable; the Parcel
 * constructor reads the two strings back in the order writeToParcel wrote them.
 */
package kr.co.ixrerel.fitrainer.datatype;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A profession or goal {id, name} from GET profs. Kept as plain fields, since ProfileData also
 * stores it through Gson.
 */
public class ProfData implements Parcelable {
	public String id;
	public String name;

	public ProfData() {
	}

	public ProfData(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Must read id, then name, which is the order writeToParcel writes them; either field may be
	 * null.
	 */
	public ProfData(Parcel in) {
		id = in.readString();
		name = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
	}

	public static final Parcelable.Creator<ProfData> CREATOR = new Parcelable.Creator<ProfData>() {
		public ProfData createFromParcel(Parcel in) {
			return new ProfData(in);
		}

		public ProfData[] newArray(int size) {
			return new ProfData[size];
		}
	};
}
