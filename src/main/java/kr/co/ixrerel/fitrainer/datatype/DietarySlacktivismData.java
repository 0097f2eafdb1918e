package kr.co.ixrerel.fitrainer.datatype;

import android.content.Context;

import java.util.Arrays;

import kr.co.ixrerel.fitrainer.R;

/**
 * Category codes for slacktivism food entries.
 */
public class DietarySlacktivismData {
	public static String[] categories = {"S", "M", "L", "XL", "N"}; 

	/**
	 * code must be in categories; its index selects the label in dietary_slacktivism, so the orders
	 * must match.
	 */
	public static String getCategoryName(Context c, String code) {
    	String[] names = c.getResources().getStringArray(R.array.dietary_slacktivism);
    	int idx = Arrays.asList(categories).indexOf(code);
		return names[idx];
	}
}
