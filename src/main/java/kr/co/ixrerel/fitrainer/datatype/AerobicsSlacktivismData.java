/*
 * Maps aerobics slacktivism size codes to localized labels by their position in a string-array
 * resource.
 */
package kr.co.ixrerel.fitrainer.datatype;

import android.content.Context;

import java.util.Arrays;

import kr.co.ixrerel.fitrainer.R;

public class AerobicsSlacktivismData {
	public static String[] categories = {"S", "M", "L", "XL", "N"}; 

	public static String getCategoryName(Context c, String k) {
    	String[] ar = c.getResources().getStringArray(R.array.aerobics_slacktivism);
    	// k must be a code from categories, and its position selects the label, so both arrays
    	// must stay in the same order.
    	int idx = Arrays.asList(categories).indexOf(k);
		return ar[idx];
	}
}
