/*
 * Forwards log calls to android.util.Log, looking up the level method by reflection on every call.
 * The one-argument overloads use the fixed TAG, and every overload goes through printLog. printLog
 * splits long text into 4000-character pieces, written as consecutive entries. Reflection failures
 * are printed as stack traces instead of being thrown.
 */
package kr.co.ixrerel.fitrainer.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Log Class
 */
public class Log {
	static final String TAG = "Fitrainer";
	/**
	 * When false, printLog returns before any lookup, silencing every level.
	 */
	static final boolean LOG = true;

	public static void i(String tag, String string) {
		printLog("i", tag, string);
	}

	public static void e(String tag, String string) {
		printLog("e", tag, string);
	}

	public static void d(String tag, String string) {
		printLog("d", tag, string);
	}

	public static void v(String tag, String string) {
		printLog("v", tag, string);
	}

	public static void w(String tag, String string) {
		printLog("w", tag, string);
	}

	public static void i(String string) {
		printLog("i", TAG, string);
	}

	public static void e(String string) {
		printLog("e", TAG, string);
	}

	public static void d(String string) {
		printLog("d", TAG, string);
	}

	public static void v(String string) {
		printLog("v", TAG, string);
	}

	public static void w(String string) {
		printLog("w", TAG, string);
	}

	/**
	 * level must name a static method of android.util.Log that takes two Strings, such as "i" or
	 * "e"; any other name ends in a caught, printed NoSuchMethodException.
	 */
	public static void printLog(String level, String tag, String string) {
		if (!LOG) {
			return;
		}

		// substring length
		int max_str_length = 4000;
		int i = 0;
		int n = 0;

		try {
			Class<?> logClass = Class.forName("android.util.Log");
			Class<?>[] paramTypes = {String.class, String.class};
			Method method = logClass.getDeclaredMethod(level, paramTypes);

			// Runs length/4000 + 1 times: 9000 characters gives pieces 0-4000, 4000-8000 and
			// 8000-9000, while exactly 8000 adds an empty third piece. An empty string logs one
			// empty entry; a null string throws NullPointerException, which no catch here handles.
			for (i = 0; i <= string.length() / max_str_length; i++) {
				n = (i + 1) * max_str_length;
				// Clamps the last piece's end so substring does not run past the text.
				if (n > string.length()) {
					n = string.length();
				}
				// The receiver is null because the target method is static.
				method.invoke(null, tag, string.substring(i * max_str_length, n));
			}

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
}
