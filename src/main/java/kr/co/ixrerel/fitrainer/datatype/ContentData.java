/*
 * Holds one feed post built from a server JSON object: its id and creation time, the author's
 * nickname, thumbnail, trainer flag, gender and age, its location, its view, comment, like and
 * favorite counts, whether the user liked it, and its images, optional video and text. parseJson
 * fills each group independently, so a missing or malformed group leaves only its own fields at
 * their defaults. It is Serializable so it can be passed around whole.
 */
package kr.co.ixrerel.fitrainer.datatype;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentData implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public String id;							// "id"
	public Date created;						// "created_at"
	
	public String userName;						// "nick"
	public String thumbUrl;						// "profile": { "thumb" }

	public String userIdentifier;				// user "id"
	public boolean isTrainer;					// "grade": "TRAINER"
	public boolean isMale;						// "gender": "MALE" 
	public int age;								// "dob": { "full" }
	
	public double longitude;					// "longitude"
	public double latitude;						// "latitude"
	
	//**********************************************
	// "cnt": {
	//    "view",
	//    "comment",
	//    "like",
	//    "favorite"
	//  }

	public int views;
	public int likes;
	/**
	 * Read from content.ilike, not from the cnt block.
	 */
	public boolean ilike;
	public int comments;
	public int favorites;

	public ArrayList<HLImageData> images;
	
	public String videoUrl;
	public String videoThumb;
	
	public String text;

	public ContentData() {}
	
	/**
	 * userIdentifier, images and the video fields are not set here and stay null.
	 */
	public ContentData(String id, Date created, String userName, boolean isTrainer, boolean isMale, int age, String thumbUrl, double longitude,
			double latitude, int views, int likes, boolean isLike, int comments, int favorites, String text) {
		super();
		this.id = id;
		this.created = created;
		this.userName = userName;
		this.isTrainer = isTrainer;
		this.isMale = isMale;
		this.age = age;
		this.thumbUrl = thumbUrl;
		this.longitude = longitude;
		this.latitude = latitude;
		this.views = views;
		this.likes = likes;
		this.ilike = isLike;
		this.comments = comments;
		this.favorites = favorites;
		this.text = text;
	}

	public static ContentData parseJson(JSONObject in) {
		ContentData result = new ContentData();
		result.id = in.optString("id");
		result.created = Util.getDateFromISODateString(in.optString("created_at"));
		// The author fields are read in one try block. If "own", "USER", "nick", "id" or "dob" is
		// missing, the remaining author fields keep their defaults, while any set before the
		// failure remain.
		try {
			JSONObject user = in.getJSONObject("own").getJSONObject("USER");
			result.userName = user.getString("nick");
			result.userIdentifier = user.getString("id");
			JSONObject profileObj = user.optJSONObject("profile");
			if (profileObj != null) {
				result.thumbUrl = profileObj.optString("thumb");
			}
			String s = user.optString("grade");
			// grade and gender use optString, so an absent key gives "" and therefore false rather
			// than an error.
			result.isTrainer = s.equals("TRAINER") ? true : false;
			s = user.optString("gender");
			result.isMale = s.equals("MALE") ? true : false;
			s = user.getJSONObject("dob").optString("full");
			// The age is derived from the date-of-birth string by Util.getAge.
			result.age = Util.getAge(s);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject loc = in.optJSONObject("__location");
		if (loc != null) {
			// optDouble yields NaN for a missing coordinate, and 0.0 stays when "__location"
			// itself is absent.
			result.longitude = loc.optDouble("longitude");
			result.latitude = loc.optDouble("latitude");
		}
		JSONObject cnt = in.optJSONObject("cnt");
		if (cnt != null) {
			result.views = cnt.optInt("view");
			result.comments = cnt.optInt("comment");
			result.likes = cnt.optInt("like");
			result.favorites = cnt.optInt("favorite");
		}
 
		// images is always a non-null list after parsing, even if no images are read.
		result.images = new ArrayList<HLImageData>();
		// A malformed image entry aborts the loop and the video read. Images added before the
		// failure are kept.
		try {
			JSONObject content = in.optJSONObject("content");
			if (content != null) {
				result.ilike = content.optBoolean("ilike");
				JSONArray jArrImg = content.optJSONArray("imgs");
				if (jArrImg != null) {
					for (int i = 0; i < jArrImg.length(); i++) {
						JSONObject img = jArrImg.getJSONObject(i);
						HLImageData imgData = new HLImageData(img.getString("idx"), img.getString("thumb"), img.getString("img"));
						result.images.add(imgData);
					}
				}
				JSONObject video = content.optJSONObject("video");
				if (video != null) {
					result.videoUrl = video.getString("v");
					result.videoThumb = video.getString("thumb");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The text is read outside the try above, so it survives an image or video parse error.
		JSONObject contentObj = in.optJSONObject("content");
		if (contentObj != null) {
			result.text = contentObj.optString("txt");
		}
		
		return result;
	}
	
}
