/*
 * Builds a Serializable user record from a JSON object. The object holds id, nick, grade and
 * gender, a "dob" object with a full date plus year, month and day parts, and a "profile" object
 * with two image URLs. The constructor and the static parseOwnerType read the same keys but handle
 * missing parts differently. The constructor keeps whatever it has read and lets exceptions
 * propagate, while parseOwnerType returns null instead.
 */
package kr.co.ixrerel.fitrainer.datatype;

import android.util.Log;

import java.io.Serializable;
import java.util.Date;

import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONObject;

public class OwnerType implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public String			id;
	public String			nick;
	public String			grade;
	public String			gender;
	public Date				full;
	public int				year;
	public int				month;
	public int				day;
	public String			thumb;
	public String			img;
	
	public OwnerType()
	{
	}
	
	/**
	 * Missing string keys become empty strings through optString. Profile URLs are read only when
	 * "dob" is present, so without "dob" the full date, the date parts, thumb and img all stay
	 * null or 0.
	 */
	public OwnerType(JSONObject ownerType) throws Exception
	{
		JSONObject dob;
		
		id = ownerType.optString("id");
		nick = ownerType.optString("nick");
		grade = ownerType.optString("grade");
		gender = ownerType.optString("gender");
		dob = ownerType.optJSONObject("dob");
		if (dob != null)
		{
			full = Util.getDateFromISODateString(dob.optString("full"));
			year = dob.optInt("year");
			month = dob.optInt("month");
			day = dob.optInt("day");
			
			JSONObject profile = ownerType.optJSONObject("profile");
			if (profile != null)
			{
				thumb = profile.optString("thumb");
				img = profile.optString("img");
			}
		}
	}
	
	/**
	 * Returns the filled object only when both "dob" and "profile" are JSON objects. It returns
	 * null for a null argument, for a missing or non-object "dob" (getJSONObject throws and the
	 * catch handles it), for a missing "profile", and for any exception from date parsing.
	 */
	public static OwnerType parseOwnerType(final JSONObject ownerType)
	{
		OwnerType data = null;
		
		if (ownerType == null)
		{
			Log.d("dev.tag", "ownerType is null");
			return data;
		}
		
		data = new OwnerType();
		
		data.id = ownerType.optString("id");
		data.nick = ownerType.optString("nick");
		data.grade = ownerType.optString("grade");
		data.gender = ownerType.optString("gender");
		JSONObject dob;
		try
		{
			dob = ownerType.getJSONObject("dob");
			if (dob == null)
			{
				Log.d("dev.tag", "dob is null");
				return null;
			}
			
			data.full = Util.getDateFromISODateString(dob.optString("full"));
			// optInt gives 0 for any missing date part.
			data.year = dob.optInt("year");
			data.month = dob.optInt("month");
			data.day = dob.optInt("day");
			
			JSONObject profile = ownerType.optJSONObject("profile");
			if (profile == null)
			{
				Log.d("dev.tag", "profile is null");
				return null;
			}
			
			data.thumb = profile.optString("thumb");
			data.img = profile.optString("img");
		}
		catch (Exception e)
		{
			Log.d("dev.tag", "exception");
			e.printStackTrace();
			return null;
		}
		
		return data;
	}
}
