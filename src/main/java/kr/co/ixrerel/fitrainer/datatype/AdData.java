/*
 * Holds an advertising banner's link URL and image URL, which parseJSON reads from the nested "ad"
 * then "banner" object of a JSON response.
 */
package kr.co.ixrerel.fitrainer.datatype;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AdData implements Serializable {

	private static final long serialVersionUID = 1L;
	public String linkUrl;
	public String imgUrl;
	
	public AdData(){}
	
	public AdData(String linkUrl, String imgUrl) {
		super();
		this.linkUrl = linkUrl;
		this.imgUrl = imgUrl;
	}
	
	public static AdData parseJSON(JSONObject parent) {
		AdData result = new AdData();
		
		try {
			String url = parent.getJSONObject("ad").getJSONObject("banner").getString("url");
			String imgUrl = parent.getJSONObject("ad").getJSONObject("banner").getString("img");
			result.linkUrl = url;
			result.imgUrl = imgUrl;
		} catch (JSONException e) {
			// If "ad", "banner", "url" or "img" is missing, the whole result becomes null rather
			// than a half-filled object, so callers must check for null.
			result = null;
			e.printStackTrace();
		}
		
		return result;
	}
}
