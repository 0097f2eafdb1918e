/*
 * Describes one person in a search result (identity, thumbnail, gender, age, and whether an
 * invitation or a PT link already exists) and passes it between Android components as a Parcel.
 */
package kr.co.ixrerel.fitrainer.datatype;

import android.os.Parcel;
import android.os.Parcelable;

public class SearchResultData implements Parcelable {
	public String id;
	public String name;
	public String email;
	public String thumbUrl;
	public boolean alreadyInvited;
	public boolean alreadyInPT;
	public boolean isMale;
	public int age;

	public int describeContents() {
		return 0;
	}

	public SearchResultData(Parcel in) {
		readFromParcel(in);
	}

	public SearchResultData() {

	}

	public SearchResultData(String id, String name, String email,
			String thumbUrl, boolean alreadyInvited, boolean alreadyInPT,
			boolean isMale, int age) {
		super();
		this.id = id;
		this.name = name;
		this.email = email;
		this.thumbUrl = thumbUrl;
		this.alreadyInvited = alreadyInvited;
		this.alreadyInPT = alreadyInPT;
		this.isMale = isMale;
		this.age = age;
	}

	/**
	 * The three flags are written as ints 1 or 0 after the four strings; readFromParcel must keep
	 * this order, since Parcel values carry no names.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(email);
		dest.writeString(thumbUrl);
		dest.writeInt((alreadyInvited) ? 1 : 0);
		dest.writeInt((alreadyInPT) ? 1 : 0);
		dest.writeInt((isMale) ? 1 : 0);
		dest.writeInt(age);
	}

	private void readFromParcel(Parcel in) {
		id = in.readString();
		name = in.readString();
		email = in.readString();
		thumbUrl = in.readString();
		// Only 1 reads back as true; any other int gives false.
		alreadyInvited = in.readInt() == 1 ? true : false;
		alreadyInPT = in.readInt() == 1 ? true : false;
		isMale = in.readInt() == 1 ? true : false;
		age = in.readInt();
	}

	public static final Parcelable.Creator<SearchResultData> CREATOR = new Parcelable.Creator<SearchResultData>() {
		public SearchResultData createFromParcel(Parcel in) {
			return new SearchResultData(in);
		}

		public SearchResultData[] newArray(int size) {
			return new SearchResultData[size];
		}
	};

}
