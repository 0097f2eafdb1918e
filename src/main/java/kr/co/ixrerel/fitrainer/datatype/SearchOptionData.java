/*
 * Holds the filter for searching people (an optional age range, which genders and roles to
 * include, and a radius) and stores it both as a Parcel and as Gson JSON in the settings store.
 * getFromPreference returns the saved filter, or the match-all defaults of the no-argument
 * constructor when nothing parses; writeToPreference overwrites the saved filter.
 */
package kr.co.ixrerel.fitrainer.datatype;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import kr.co.ixrerel.fitrainer.util.SettingPreference;

public class SearchOptionData implements Parcelable {
	public boolean useAge;
	public int ageFrom;
	public int ageTo;
	public boolean isMale;
	public boolean isFemale;
	public boolean isUser;
	public boolean isTrainer;
	public int radius;

	public int describeContents() {
		return 0;
	}

	public SearchOptionData(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * The defaults match everyone: age filtering off with a 0 to 99 range, both genders, both
	 * roles, and a radius of 9999. The literal 00 is an octal literal equal to 0.
	 */
	public SearchOptionData() {
		this.useAge = false;
		this.ageFrom = 00;
		this.ageTo = 99;
		this.isMale = true;
		this.isFemale = true;
		this.isUser = true;
		this.isTrainer = true;
		this.radius = 9999;
	}

	/**
	 * The distance argument is stored as radius.
	 */
	public SearchOptionData(boolean useAge, int ageFrom, int ageTo,
			boolean isMale, boolean isFemale, boolean isUser,
			boolean isTrainer, int distance) {
		this.useAge = useAge;
		this.ageFrom = ageFrom;
		this.ageTo = ageTo;
		this.isMale = isMale;
		this.isFemale = isFemale;
		this.isUser = isUser;
		this.isTrainer = isTrainer;
		this.radius = distance;
	}

	/**
	 * Booleans travel as ints 1 or 0; readFromParcel reads the eight values in the same order.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt((useAge) ? 1 : 0);
		dest.writeInt(ageFrom);
		dest.writeInt(ageTo);
		dest.writeInt((isMale) ? 1 : 0);
		dest.writeInt((isFemale) ? 1 : 0);
		dest.writeInt((isUser) ? 1 : 0);
		dest.writeInt((isTrainer) ? 1 : 0);
		dest.writeInt(radius);
	}

	private void readFromParcel(Parcel in) {
		// Only 1 reads back as true.
		useAge = (in.readInt() == 1) ? true : false;
		ageFrom = in.readInt();
		ageTo = in.readInt();
		isMale = (in.readInt() == 1) ? true : false;
		isFemale = (in.readInt() == 1) ? true : false;
		isUser = (in.readInt() == 1) ? true : false;
		isTrainer = (in.readInt() == 1) ? true : false;
		radius = in.readInt();
	}

	public static final Parcelable.Creator<SearchOptionData> CREATOR = new Parcelable.Creator<SearchOptionData>() {
		public SearchOptionData createFromParcel(Parcel in) {
			return new SearchOptionData(in);
		}

		public SearchOptionData[] newArray(int size) {
			return new SearchOptionData[size];
		}
	};
	
	private static String KEY_SEARCH_OPTION = "search_option";
	/**
	 * A plain Gson skips static fields by default, so the key and CREATOR are not written, only
	 * the eight filter fields.
	 */
	public void writeToPreference(Context context){
		GsonBuilder gsonBuilder = new GsonBuilder();
		Gson gson = gsonBuilder.create();
		String strOption = gson.toJson(this);
		SettingPreference.setPreference(KEY_SEARCH_OPTION, strOption);
	}
	
	/**
	 * If Gson yields null, as it does for a missing stored string, a default filter is built, so
	 * callers get the defaults instead of null.
	 */
	public static SearchOptionData getFromPreference(Context context){
		GsonBuilder gsonBuilder = new GsonBuilder();
		Gson gson = gsonBuilder.create();
		String strOption = SettingPreference.getPreference(KEY_SEARCH_OPTION);
		SearchOptionData savedOption = gson.fromJson(strOption, SearchOptionData.class);

		if (savedOption == null) {
			savedOption = new SearchOptionData();
		}
		return savedOption;
	}
}
