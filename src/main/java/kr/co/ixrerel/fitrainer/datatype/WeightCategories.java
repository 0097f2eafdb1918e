/*
 * Holds the catalogue of weight-training exercises loaded from a server JSON reply, and keeps it
 * in two places: per-body-part lists in the instance map, and one flat sorted list in a static
 * field that every instance shares. parseJson must run before any lookup, because both stores
 * start empty, and each later call replaces their contents. Searches and id lookups then read
 * these stores. Static helpers map the fixed category codes to localized names by array position.
 */
package kr.co.ixrerel.fitrainer.datatype;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kr.co.ixrerel.fitrainer.R;
import kr.co.ixrerel.fitrainer.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeightCategories {

	/**
	 * Maps a part code to its exercises in input order; only parseJson fills it.
	 */
	private HashMap<String, ArrayList<WeightTrainingData>> categories;
	/**
	 * Static, so it outlives destroyInstance, and it is the list the static getExerciseWithId
	 * reads.
	 */
	private static ArrayList<WeightTrainingData> exerciseList = new ArrayList<WeightTrainingData>();

	/**
	 * Position matters: index i pairs with entry i of the weight_category string array.
	 */
	private static String[] categoryCode = new String[] { "C", "B", "L", "S",
			"AB", "A", "E", "T", };
	
	public static WeightCategories instance;
	
	public static WeightCategories getInstance() {
		return instance;
	}
	
	/**
	 * Replaces any previous instance; getInstance returns null until this runs.
	 */
	public static WeightCategories createInstance() {
		instance = new WeightCategories();
		return instance;
	}
	
	public static void destroyInstance() {
		instance = null;
	}

	public WeightCategories() {
		categories = new HashMap<String, ArrayList<WeightTrainingData>>();
	}

	public void parseJson(JSONObject json) {
		try {
			categories.clear();
			exerciseList.clear();
			// Expects result.data to be an array of objects, each holding an id and a wt object; a
			// missing key throws, and the catch leaves the entries parsed so far in place.
			JSONArray data = json.getJSONObject("result").getJSONArray("data");
			for (int i = 0; i < data.length(); ++i) {
				JSONObject wt = data.getJSONObject(i).getJSONObject("wt");
				String id = data.getJSONObject(i).getString("id");

				String part = wt.getString("part");
				String name = wt.getString("name");
				// optString gives an empty string when icon is absent; for the own key only its
				// presence counts, and its value is ignored.
				String icon = wt.optString("icon");
				boolean userCreated = wt.has("own");
				WeightTrainingData weightData = new WeightTrainingData(id, part, name, icon, userCreated);
				
				if(categories.get(part) != null) {
					ArrayList<WeightTrainingData> partList = categories.get(part);
					partList.add(weightData);
				} else {
					ArrayList<WeightTrainingData> partList = new ArrayList<WeightTrainingData>();
					partList.add(weightData);
					categories.put(part, partList);
				}
				
				exerciseList.add(weightData);
				Log.d(weightData.toString());
				
				// Orders built-in exercises before user-created ones, then by name with
				// case-sensitive compareTo, so "Squat" sorts before "bench".
				Collections.sort(exerciseList, new Comparator<WeightTrainingData>() {

					@Override
					public int compare(WeightTrainingData lhs, WeightTrainingData rhs) {
						
						if(lhs.userCreated && !rhs.userCreated) {
							return 1;
						} else if (!lhs.userCreated && rhs.userCreated) {
							return -1;
						} 
						
						return lhs.name.compareTo(rhs.name);
					}					
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static String[] getCategoryCodes() {
		return categoryCode;
	}
	
	/**
	 * Case-insensitive substring match over the flat sorted list; an empty query returns every
	 * exercise, and for example "PRESS" matches "Bench press".
	 */
	public ArrayList<WeightTrainingData> searchExercises(String q) {
		q = q.toLowerCase(Locale.US);
		ArrayList<WeightTrainingData> result = new ArrayList<WeightTrainingData>();
		for(WeightTrainingData o : exerciseList) {
			if(o.name.toLowerCase(java.util.Locale.US).contains(q)) {
				result.add(o);
			}
		}
		return result;
	}
	
	public ArrayList<WeightTrainingData> searchExercises(String cat, String q) {
		q = q.toLowerCase(Locale.US);
		ArrayList<WeightTrainingData> result = new ArrayList<WeightTrainingData>();
		ArrayList<WeightTrainingData> categoryData = getExercises(cat);
		for(WeightTrainingData o : categoryData) {
			if(o.name.toLowerCase(java.util.Locale.US).contains(q)) {
				result.add(o);
			}
		}
		return result;
	}
	
	public ArrayList<WeightTrainingData> getExercises() {
		return exerciseList;
	}

	/**
	 * Returns the stored list itself, so a caller that changes it alters the catalogue; an unknown
	 * code gets a fresh empty list rather than null.
	 */
	public ArrayList<WeightTrainingData> getExercises(String cat) {
		ArrayList<WeightTrainingData> list = categories.get(cat);
		if(list == null)
			return new ArrayList<WeightTrainingData>();
		return list;
	}

	/**
	 * Finds the code's position, e.g. "L" is index 2, and returns entry 2 of weight_category; an
	 * unknown code gives null.
	 */
	public static String getCategoryName(Context context, String code) {
		String[] categoryName = context.getResources().getStringArray(
				R.array.weight_category);
		List<String> codes = Arrays.asList(categoryCode);
		int index = codes.indexOf(code);
		return (index != -1) ? categoryName[index] : null;
	}

	/**
	 * Scans every part list for the id and returns that exercise's part, or null when no entry
	 * matches.
	 */
	public String getCategoryCode(String id) {
		Iterator<String> iter = categories.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			ArrayList<WeightTrainingData> data = categories.get(key);
			for (int i = 0; i < data.size(); ++i) {
				WeightTrainingData w = data.get(i);
				if (w != null && w.id.equals(id)) {
					return w.part;
				}
			}
		}
		return null;
	}
	
	public String getExerciseName(String id) {
		
		for(WeightTrainingData data : exerciseList) {
			if(data.id.equals(id)) {
				return data.name;
			}
		}
		
		return null;
	}
	
	public static WeightTrainingData getExerciseWithId(String id) {
		for(WeightTrainingData data : exerciseList) {
			if(data.id.equals(id)) {
				return data;
			}
		}
		
		return null;
	}
}
