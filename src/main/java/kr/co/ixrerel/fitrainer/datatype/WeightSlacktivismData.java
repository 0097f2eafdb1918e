/*
 * Maps the slacktivism strength codes S, M and L to localized names by their position in the
 * weight_slacktivism string array.
 */
package kr.co.ixrerel.fitrainer.datatype;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import kr.co.ixrerel.fitrainer.R;

public class WeightSlacktivismData {

	public static String[] strength = new String[] { "S", "M", "L" };
	
	public static String getStrengthName(Context context, String cat) {
		String[] names = context.getResources().getStringArray(R.array.weight_slacktivism);
		List<String> strengthList = Arrays.asList(strength);
		int index = strengthList.indexOf(cat);
		// A code outside the three gives null.
		return (index < 0) ? null : names[index];
	}
}
