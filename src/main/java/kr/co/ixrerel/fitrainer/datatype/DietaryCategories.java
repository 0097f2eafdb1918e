/*
 * Maps dietary meal category codes to localized names by their position in a string-array
 * resource.
 */
package kr.co.ixrerel.fitrainer.datatype;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import kr.co.ixrerel.fitrainer.R;

public class DietaryCategories {
	
	/**
	 * The positions must match the entries of R.array.dietary_category.
	 */
	private static String[] categoryCode = {"B", "L", "D", "S", "N"};
	
	public static DietaryCategories instance = null;
	public static String[] getCategoryCodes() {
		return categoryCode;
	}
	public static String getCategoryName(Context c, String code) {
    	String[] categoryName = c.getResources().getStringArray(R.array.dietary_category);
		List<String> codes = Arrays.asList(categoryCode);
    	// An unknown code returns null here instead of indexing the array.
    	int idx = codes.indexOf(code);
		return (idx != -1) ? categoryName[idx] : null;
	}
}
