/*
 * Shared constants for the app: numeric error and request codes, key strings, the server address
 * and user agent, a date pattern, string codes for grades, genders, screens, statuses and search
 * keywords, and ascending lookup arrays for activity multipliers and BMI bounds. Every member is
 * static final, so the class holds no state.
 */
package kr.co.ixrerel.fitrainer.util;

public class Constant {
	/**
	 * Shares the value 100 with REQ_CODE_BREAKFAST, so the two cannot be told apart by value
	 * alone.
	 */
	public static final int ERROR_NOT_SIGNED_UP = 100;

	public static final String EXTRA_EMAIL = "email";
	public static final String EXTRA_FACEBOOK_TOKEN = "fb_token";

	public static final String USER_AGENT = "Fitrainer/1.0";
	public static final String SERVER_API = "https://api.training-service.example";
	public static final String SHEALTH_PKG = "com.sec.android.app.shealth";

	/**
	 * The Z is quoted literal text, so SimpleDateFormat prints it as-is and does not convert to
	 * UTC; the zone comes from the formatter's own time zone setting.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	/* grade */
	public static final String GRADE_TRAINER = "TRAINER";
	public static final String GRADE_USER = "USER";

	/* gender */
	public static final String GENDER_MALE = "MALE";
	public static final String GENDER_FEMALE = "FEMALE";

	/* screen name */
	public static final String SCREEN_MEMBERS = "MEMBERS";
	public static final String SCREEN_FITNESS = "FITNESS";
	public static final String SCREEN_PHYSICAL = "PHYSICAL";
	public static final String SCREEN_CONTACT = "CONTACT";
	public static final String SCREEN_MYTRAINER = "MYTRAINER";

	/* status */
	public static final String STATUS_ACTIVE = "ACTIVE";
	/**
	 * Holds "PENDING", the same string as PENDING below, so a check against either constant
	 * matches the same value.
	 */
	public static final String STATUS_WAITING = "PENDING";
	public static final String STATUS_EXPIRED = "EXPIRED";
	public static final String STATUS_MYFITNESS = "MYFITNESS";

	/* search keyword */
	public static final String SEARCH_ACTIVE = "active";
	public static final String SEARCH_EXPIRED = "expired";

	public static final String PENDING = "PENDING";

	public static final int REQ_CODE_BREAKFAST = 100;
	public static final int REQ_CODE_LUNCH = 101;
	public static final int REQ_CODE_DINNER = 102;
	public static final int REQ_CODE_NONE = 199;

	/**
	 * Five ascending multipliers at indexes 0 to 4; any other index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final float[] ACTIVITY_INDEX = {1.2f, 1.375f, 1.55f, 1.725f, 1.9f};
	/**
	 * Six ascending bounds mark five intervals between neighbouring entries, for example 18.5 to
	 * 23.0 at indexes 1 and 2.
	 */
	public static final float[] BMI_range = {10.0f, 18.5f, 23.0f, 25.0f, 30.0f, 34.0f};

	public static final int NOTICE = 1;
	public static final int FAQ = 2;

	public static final long VIDEO_FILE_SIZE_LIMIT = 200;

	public static final int MAX_PT_SESSION = 99;
}
