/*
 * Describes one exercise in the catalogue: its id, body-part code, name, icon, and whether the
 * user created it. It can be copied field by field or sent through a Parcel.
 */
package kr.co.ixrerel.fitrainer.datatype;

import android.os.Parcel;
import android.os.Parcelable;

public class WeightTrainingData implements Parcelable {

	public String id;
	public String part;
	public String name;
	public String icon;
	
	/**
	 * Set by WeightCategories when the server entry has an own key; such exercises sort after
	 * built-in ones there.
	 */
	public boolean userCreated;
	
	public WeightTrainingData(String id, String part, String name, String icon, boolean userCreated) {
		super();
		this.id = id;
		this.part = part;
		this.name = name;
		this.icon = icon;
		this.userCreated = userCreated;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Copies references only; the String fields are immutable, so the copy and the source stay
	 * independent.
	 */
	public WeightTrainingData(WeightTrainingData data) {
		this.id = data.id;
		this.part = data.part;
		this.name = data.name;
		this.icon = data.icon;
		this.userCreated = data.userCreated;
	}
	
	public WeightTrainingData(Parcel in){
    	readFromParcel(in);
    }
	
	/**
	 * Field order here and in readFromParcel must stay identical; userCreated travels as the int 1
	 * or 0, and any value other than 1 reads back as false.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(part);
		dest.writeString(name);
		dest.writeString(icon);
		dest.writeInt(userCreated ? 1 : 0);
	}

    private void readFromParcel(Parcel in) {
    	id = in.readString();
    	part = in.readString();
    	name = in.readString();
    	icon = in.readString();
    	userCreated = in.readInt() == 1;
    }

    @Override
    public String toString() {
    	return "WeightTrainingData [id=" + id + ", part=" + part + ", name="
    			+ name + ", icon=" + icon + ", userCreated=" + userCreated
    			+ "]";
    }

    public static final Parcelable.Creator<WeightTrainingData> CREATOR = new Parcelable.Creator<WeightTrainingData>()
    {
        public WeightTrainingData createFromParcel(Parcel in)
        {
            return new WeightTrainingData(in); 
        }
 
        public WeightTrainingData[] newArray(int size)
        {
            return new WeightTrainingData[size];
        }
    };
}
