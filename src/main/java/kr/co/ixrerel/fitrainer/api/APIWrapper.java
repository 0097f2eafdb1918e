/*
 * Sends requests from the client to a REST backend for workout, diet, body-measurement, scheduling
 * and social records. Each public method builds a URL path under base_url, may build a JSON body
 * from nested HashMaps with org.json, and passes the URL, body, HTTP method name and sometimes a
 * file map to a new HttpLoadTask together with the caller's ResponseCallback. getInstance lazily
 * creates a single instance, and that instance keeps the one Context every task receives. No call
 * blocks: each starts a fresh AsyncTask, and every call except searchLikes uses
 * THREAD_POOL_EXECUTOR, so several requests can be in flight at once. Many resources share one
 * path string and differ only by the method name passed along, and in most calls a null user id
 * becomes the path segment "me".
 */
package kr.co.ixrerel.fitrainer.api;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import kr.co.ixrerel.fitrainer.datatype.AerobicsData;
import kr.co.ixrerel.fitrainer.datatype.DietaryData;
import kr.co.ixrerel.fitrainer.datatype.NewFoodData;
import kr.co.ixrerel.fitrainer.datatype.PTInfoData;
import kr.co.ixrerel.fitrainer.datatype.PhysicalData;
import kr.co.ixrerel.fitrainer.datatype.ProfileData;
import kr.co.ixrerel.fitrainer.datatype.SearchOptionData;
import kr.co.ixrerel.fitrainer.datatype.TrainerProgramData;
import kr.co.ixrerel.fitrainer.datatype.TrainerProgramItemData;
import kr.co.ixrerel.fitrainer.datatype.WeightData;
import kr.co.ixrerel.fitrainer.util.Log;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-request state, so one instance serves every screen; each method call is independent
 * and returns before its request finishes.
 */
public class APIWrapper {
	
	/**
	 * The Context from the first getInstance call; every HttpLoadTask built here receives it.
	 */
	private Context mContext;
	/**
	 * Created on first use by getInstance and never replaced, so later contexts passed to
	 * getInstance are ignored.
	 */
	private static APIWrapper mInstance;
	
   /* 회원 */
	
	static final public String base_url = "https://api.workout-service.example/";
	
	String VERSION = "1"; // v1 api
	
	/**
	 * Both login overloads post to this path; only the "strategy" value in the body tells the
	 * server which kind of credential follows.
	 */
	String LOGIN = "login";
	String LOGOUT = "logout";
	String ACCOUNT_ME = "account/me";
	/**
	 * Used only by updateUserLocation, which sends a PUT with a "__location" object.
	 */
	String UPDATE_USER_LOCATION = "user/location";
	/**
	 * RETRIEVE_USER, CREATE_USER and UPDATE_USER share one path; the URL suffix and the method
	 * name passed to HttpLoadTask tell them apart.
	 */
	String RETRIEVE_USER = "user";
	String CREATE_USER = "user";
	String UPDATE_USER = "user";
	
	/* 전신 운동*/ 
	String RETRIEVE_WEIGHT_CATEGORIES = "wtcats";
	/**
	 * The category is created at this singular path, while the category list is read from the
	 * plural one with "?order=asc".
	 */
	String CREATE_WEIGHT_CATEGORY = "wtcat";
	/**
	 * The singular path serves the daily lookup by user/year/month/day, and the plural path serves
	 * the monthly lookup and the per-user list.
	 */
	String SEARCH_WEIGHT_TRAINING = "wtraining";
	String SEARCH_WEIGHT_TRAININGS = "wtrainings";
	/**
	 * Delete, update and create of a single weight entry all use this segment, followed by
	 * user/year/month/day, with an index for update and delete.
	 */
	String DELETE_WEIGHT_TRAINING = "wtraining";
	String UPDATE_WEIGHT_TRAINING = "wtraining";
	String RETRIEVE_WEIGHT_TRAININGS_ME = "wtrainings/me";
	
	/* 유산소 운동 */ 
	String SEARCH_AEROBICS = "aecats";
	/**
	 * Aerobic category creation posts here, while the category search uses the plural form with a
	 * name filter.
	 */
	String CREATE_AEROBICS_CATEGORY = "aecat";
	/**
	 * The daily lookup, delete, update and create of one aerobic entry use this singular path;
	 * only the monthly lookup uses the plural SEARCH_AEROBIC_EXERCISE.
	 */
	String RETRIEVE_AEROBIC_EXERCISE = "aerobic";
	String DELETE_AEROBIC_EXERCISE  = "aerobic";
	String UPDATE_AEROBIC_EXERCISE  = "aerobic";
	String SEARCH_AEROBIC_EXERCISE  = "aerobics";
	
	/* 식사 */ 
	String RETRIEVE_DIETARY = "dietary";
	/**
	 * All dietary calls share this segment; POST creates a batch for a day, PUT and DELETE act on
	 * one indexed entry, and a plain request reads a day.
	 */
	String CREATE_DIETARY = "dietary";
	String DELETE_DIETARY = "dietary";
	String UPDATE_DIETARY = "dietary";
	String SEARCH_FOODS = "foods";
	String RETRIEVE_TODAY = "today";

	/* PT */
	String SEARCH_USER_USER = "users/user";
	/**
	 * The PT contract calls share this root, and the accept, expire, update and done actions go
	 * through sub-paths under "pt/".
	 */
	String RETRIEVE_PT = "pt";
	String CREATE_PT = "pt";
	String SEARCH_PT = "pts";
	/**
	 * ACCEPT_PT, EXPIRE_PT and DONE_PT are sent as PUT with an empty body, with the contract id
	 * appended as the last segment.
	 */
	String ACCEPT_PT = "pt/activate";
	String EXPIRE_PT = "pt/expire";
	String DELETE_PT = "pt";
	String UPDATE_PT = "pt/info";
	String DONE_PT = "pt/done";
	String SEARCH_PT_CATEGORY = "ptcats";
	String CREATE_PT_CATEGORY = "ptcat";
	
	/**
	 * Both createWeightTraining and createWeightTrainingTP post here; the body's "wt" object
	 * carries either plain fields, "slack", or "tp".
	 */
	String CREATE_WEIGHT_TRAINING = "wtraining";
	String CREATE_AEROBICS = "aerobic";
	String CREATE_SCHEDULE = "schedule";
	String SEARCH_SCHEDULES = "schedules";
	String DELETE_SCHEDULE = "schedule";
	String UPDATE_SCHEDULE = "schedule";
	
	/**
	 * Create, update and retrieve of physical measurements share this segment and differ by
	 * method; the user/year/month/day suffix is the same for all three.
	 */
	String CREATE_PHYSICAL = "physical";
	String UPDATE_PHYSICAL = "physical";
	String RETRIEVE_PHYSICAL = "physical";

	/* 커뮤니티 댓글 */
	String CREATE_COMMENT = "comment";
	/**
	 * Comments are created under type/id but deleted by comment id alone.
	 */
	String DELETE_COMMENT = "comment";
	String SEARCH_COMMENTS = "comments";
	String CREATE_DAILY_COMMENT = "dailycomment";
	String DELETE_DAILY_COMMENT = "dailycomment";
	String SEARCH_DAILY_COMMENTS = "dailycomments";
	
	/* 더좋아요 */ 
	String CREATE_LIKE = "like";
	/**
	 * Create, delete and search of likes all append type then id to their path.
	 */
	String DELETE_LIKE = "like";
	String SEARCH_LIKES = "likes";
	
	String CREATE_FOOD = "food";
	
	String RETRIEVE_CHART = "chart";

	/**
	 * searchUsersNear appends "/near" and an optional "/trainer" or "/user" to this root.
	 */
	String SEARCH_USER = "users";
	String SEARCH_CONTENTS = "contents";
	String RETRIEVE_CONTENT = "content";
	String CREATE_CONTENT = "content";
	String DELETE_CONTENT = "content";
	String UPDATE_CONTENT = "content";
	
	/**
	 * The device token goes into the path after "/android/"; create is a POST with a notice flag
	 * and delete is a DELETE with an empty body.
	 */
	String CREATE_DEVICE_TOKEN = "device";
	String DELETE_DEVICE_TOKEN = "device";
	
	String RESET_PASSWORD = "findpassword";
	
	String SEARCH_DOTS = "dots";
	
	String NOTICES = "notices";
	String FAQS = "faqs";
	String PROFS = "profs";
	String SEARCH_RECOMMEND = "users/recommend";
	
	String CREATE_CONTACT = "contact";
	String DELETE_CONTACT = "contact";
	String SEARCH_CONTACT = "contacts";
	String CREATE_TRAINER_PROGRAM = "tprog";
	String SEARCH_TRAINER_PROGRAM = "tprogs";
	
	String SEARCH_ADS = "ads";
	
	/**
	 * updateUser sends one of these two values as "grade", depending on ProfileData.isTrainer.
	 */
	String GRADE_TRAINER = "TRAINER";
	String GRADE_USER = "USER";
	
	/**
	 * updateUser sends one of these two values as "gender", depending on ProfileData.isMan.
	 */
	String GENDER_MALE = "MALE";
	String GENDER_FEMALE = "FEMALE";
	
	// API 에서 사용되는 상수들
	public static final String PARENT_TYPE_USER = "user";
	public static final String PARENT_TYPE_CONTENT = "content";
	public static final String PARENT_TYPE_VENUE = "venue";
	public static final String PARENT_TYPE_PET = "pet";
	
	/**
	 * These values equal the path strings of the record endpoints, so a comment path reads, for
	 * example, "comment/wtraining/<id>".
	 */
	public static final String COMMENT_TYPE_CONTENT = "content";
	public static final String COMMENT_TYPE_WEIGHT = "wtraining";
	public static final String COMMENT_TYPE_DIETARY = "dietary";
	public static final String COMMENT_TYPE_AEROBICS = "aerobic";
	
	/**
	 * The like types follow the same scheme and add "user", so users can be liked as well as
	 * records.
	 */
	public static final String LIKE_TYPE_CONTENT = "content";
	public static final String LIKE_TYPE_WEIGHT = "wtraining";
	public static final String LIKE_TYPE_DIETARY = "dietary";
	public static final String LIKE_TYPE_AEROBIC = "aerobic";
	public static final String LIKE_TYPE_USER = "user";

	// 에러 코드에 따른 처리 사항을 이곳에서 정의할 수 있다.
	public static final int ERROR_GENERAL_SERVER_ERROR = 500;
	/**
	 * 103 and 500 are codes the server can return; the constants below 800 are not defined in this
	 * class.
	 */
	public static final int ERROR_EXISTING_EMAIL = 103;
	
	// 자체적으로 정의한 에러 코드
	public static final int ERROR_NETWORK = 800; // 네트워크에 접속할 수 없을 때
	/**
	 * The locally defined codes 800 and 900-902 are outside the standard HTTP status range, so
	 * they cannot be mistaken for STATUS_CODE_OK or a server status.
	 */
	public static final int ERROR_UNKNOWN = 900; // 알수 없는 에러
	public static final int ERROR_INVALID_JSON = 901; // 잘못된 JSON 형식일 때
	public static final int ERROR_IO_ERROR = 902; // IO 에러
	
	// 에러 메시지
	public static final String ERROR_MSG_INVALID_JSON = "invalid json";
	
	// 응답의 상태 코드
	public static final int STATUS_CODE_OK = 200;
	
	// 로딩 상태 메시지
	public static final int MSG_LOADING = 100;
	public static final int MSG_LOADING_START = 1;
	public static final int MSG_LOADING_DONE = 2;
	
	/**
	 * Private, so getInstance is the only way to get an instance.
	 */
	private APIWrapper(Context context) {
		mContext = context;
	}
	
	/**
	 * 이 클라스의 instance를 얻어온다.
	 */
	public static APIWrapper getInstance(Context context) {
		// The instance is created once, with the first caller's Context; the null check runs
		// without any lock.
		if ( mInstance == null )
			mInstance = new APIWrapper(context);
		return mInstance;
	}
	
	/**
	 * 어떤 map 자료로 부터 JSONObject 자료를 생성하는 함수
	 */
	public JSONObject getJSON( Map<?,?> map ) {
		
	    // Walks the top-level entries and copies them into one JSONObject, going at most one level
	    // deep.
	    @SuppressWarnings("rawtypes")
		Iterator iter = map.entrySet().iterator();
	    JSONObject holder = new JSONObject();
	    
	    while ( iter.hasNext() ) {
	    	
	    	@SuppressWarnings("unchecked")
			Map.Entry<String, Object> pairs = (Map.Entry<String, Object>)iter.next();
	    	String key = pairs.getKey();
	    	Object obj = pairs.getValue();
	    	
	    	// Strings, Booleans, Doubles and ready-made JSONObjects are stored directly; every
	    	// other value must be a Map.
	    	if ( obj instanceof String || obj instanceof Boolean || obj instanceof Double || obj instanceof JSONObject )
	    		try {
		    		holder.put(key, obj);
				} catch (JSONException e) {
					// A failed put is only printed, and the loop goes on with the remaining keys.
					e.printStackTrace();
				}
	    	else {
	    		// A nested map becomes its own JSONObject; its values are put as they are, without
	    		// recursing further.
	    		Map<?,?> m = (Map<?,?>) pairs.getValue();
	    		JSONObject data = new JSONObject();
	    		
	    		try {
	                @SuppressWarnings("rawtypes")
	    			Iterator iter2 = m.entrySet().iterator();
	    			
	    			while ( iter2.hasNext() ) {
	    				@SuppressWarnings("unchecked")
						Map.Entry<String,String> pairs2 = (Map.Entry<String,String>)iter2.next();
	    				data.put( pairs2.getKey(), pairs2.getValue() );
	    			
	    			}
	    	
	    			// The nested object is attached only after all of its entries are copied; a
	    			// JSONException stops that key and leaves it out.
	    			holder.put(key, data);
	    			
	    		} catch (JSONException e) {
	    			Log.e("Transforming", "There was an error packaging JSON:" + e);
	    		}	
	    	}

	    } 
	    
	    return holder;
	}
	
	/** 
	 * 사용자 로그인  
	 * */ 
	public void login( String email, String password, boolean remember_me, ResponseCallback callback ) {

		// Each call gets a new task, because an AsyncTask can be executed only once.
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		
		HashMap<String, Object> map = new HashMap<String, Object>();
		// The "local" strategy means the email and password are sent in the body; rememberme is
		// kept as a JSON boolean, not a string.
		map.put("strategy", "local");
		map.put("user", email);
		map.put("pw", password);
		map.put("rememberme", remember_me);
		
		
		// JSONObject(Map) turns the flat map into the request body; the key order in the output is
		// not fixed.
		JSONObject json = new JSONObject(map);
		String jsonString = json.toString();
		
		// The varargs are URL, body and method name; THREAD_POOL_EXECUTOR lets this run alongside
		// other pending requests instead of waiting for them.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + LOGIN, jsonString, "POST");
	
	}
	
	/* 사용자 로그인 */
	public void login( String fbToken, ResponseCallback callback ) {

		// The token login always asks to be remembered, unlike the email overload, where the
		// caller chooses.
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("strategy", "facebook");
		map.put("access_token", fbToken);
		map.put("rememberme", true);
		
		JSONObject json = new JSONObject(map);
		String jsonString = json.toString();
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + LOGIN, jsonString, "POST");
	
	}
	
	public void logout( ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		// Only the URL is passed, with no body or method name.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + LOGOUT );
		
	}
	
	/**
	 * 사용자 위치 정보 업데이트 
	 * */
	public void updateUserLocation( Location loc ) {
		
		// A null callback is passed, so the caller gets no result from a location update.
		HttpLoadTask task = new HttpLoadTask(mContext, null);
		
		HashMap<String, Object> map = new HashMap<String, Object>();
		
		HashMap<String, Object> mapLoc = new HashMap<String, Object>();
		mapLoc.put("latitude", loc.getLatitude());
		mapLoc.put("longitude", loc.getLongitude());
		// The coordinates are nested under "__location" as an object with latitude and longitude
		// keys.
		map.put("__location", new JSONObject(mapLoc));
		
		JSONObject json = new JSONObject(map);
		String jsonString = json.toString();
		
		Log.d( "updateUserLocation", jsonString );
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + UPDATE_USER_LOCATION, jsonString, "PUT");
	}
	
	/**
	 * 등록된 사용자 정보를 API 를 통해 얻어온다. 
	 * */ 
	public void retrieveUser( String id, ResponseCallback callback ) {
		HttpLoadTask task = new HttpLoadTask(mContext, callback);

		// With no id, the request reads the signed-in user through the "me" segment.
		if ( id == null )
			id = "me";
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + RETRIEVE_USER + "/" + id );
	}
	
	/**
	 * 회원가입을 API 로 조회한다.
	 * */
	public void createUser( String email, String password, String fbToken, String tel, ResponseCallback callback ) {
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		
		// The credentials go under "auth"; "fbat" is added only when a token is given, so an email
		// signup omits it.
		HashMap<String, String> mapAuth = new HashMap<String, String>();
		mapAuth.put("email", email);
		mapAuth.put("pw", password);
		
		if (fbToken != null)
			mapAuth.put("fbat", fbToken );
		
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("auth", new JSONObject(mapAuth));
		
		// "tel" is a top-level sibling of "auth" and is left out when null.
		if (tel != null)
			map.put("tel", tel);
	
		JSONObject json = new JSONObject(map);
		
		String jsonString = json.toString();
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + CREATE_USER, jsonString, "POST");
	}
	
	/**
	 * 사용자정보 업데이트 
	 * */ 
	public void updateUser( final ProfileData profileData, ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		
		HashMap<String, Object> mapUser = new HashMap<String, Object>();
		
		HashMap<String, Object> mapDob = new HashMap<String, Object>();
		// "dob" is sent only when a birthday is set; Calendar.MONTH is zero-based, so a birthday
		// in March gives month 2+1=3.
		if ( profileData.birthday != null) {
			
			Calendar cal = Calendar.getInstance();
			cal.setTime(profileData.birthday);
			mapDob.put("year", cal.get(Calendar.YEAR));
			mapDob.put("month", cal.get(Calendar.MONTH) + 1 );
			mapDob.put("day", cal.get(Calendar.DAY_OF_MONTH));
			
			mapUser.put("dob", new JSONObject(mapDob));
		}
		// The grade and gender strings are always sent, because both come from booleans.
		mapUser.put("grade", profileData.isTrainer? GRADE_TRAINER:GRADE_USER);
		mapUser.put("gender", profileData.isMan? GENDER_MALE: GENDER_FEMALE);
		mapUser.put("nick", profileData.name );
		mapUser.put("place", profileData.fitplace);
		mapUser.put("intro", profileData.intro);
		
		// Up to three specialty ids are sent in prof1, prof2, prof3 order; null slots are skipped,
		// so the array may be empty.
		ArrayList<String> profIds = new ArrayList<String>();
		if ( profileData.prof1 != null )			
			profIds.add(profileData.prof1.id);
		if ( profileData.prof2 != null )
			profIds.add(profileData.prof2.id);
		if ( profileData.prof3 != null )
			profIds.add(profileData.prof3.id);
		mapUser.put("profs", new JSONArray(profIds));
		
		HashMap<String, Object> mapPhy = new HashMap<String, Object>();
		// Height and weight are sent when zero or more, so 0 is sent as a value; activity is sent
		// only when positive.
		if ( profileData.height >= 0 ) 
			mapPhy.put("height", profileData.height);
		if ( profileData.weight >= 0 )
			mapPhy.put("weight", profileData.weight);
		if ( profileData.activity > 0 )
			mapPhy.put("activity", profileData.activity);
		mapUser.put("phy", new JSONObject(mapPhy));

		HashMap<String, Object> map = new HashMap<String, Object>();

		
		// The file map stays empty when no new image is chosen, and the profile fields are still
		// uploaded.
		HashMap<String, String> mapFile = new HashMap<String, String>();
		if ( profileData.newProfileImage != null )
			mapFile.put( "profile", profileData.newProfileImage);

		// Here the user JSON goes in as text under "user", not as a nested object, because the map
		// goes with the file map to the "PUT_FILE" mode.
		JSONObject json = new JSONObject(mapUser);
		String jsonString = json.toString();
		map.put("user", jsonString);
		
		Log.d("updateUser body:" + jsonString );
		Log.d("updateUser file:" + profileData.newProfileImage);
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + UPDATE_USER, map, "PUT_FILE", mapFile);
	}
	
	public void deleteProfileImage( ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		// Removing the profile image is a PUT to "user/delprofile" with an empty body.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + UPDATE_USER + "/delprofile", "", "PUT");
	}
	
	/**
	 * 전신운동 종류를 API 로 조회한다
	 * */ 
	public void retrieveWeightCategories( ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		
		// Categories are asked for in ascending order through a fixed query string.
		String url = base_url + RETRIEVE_WEIGHT_CATEGORIES + "?order=asc";
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
	}
	
	/**
	 * 전신운동 종류별 상세 카테고리를 API 로 등록한다. 
	 * */ 
	public void createWeightCategory( String category, String name, ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		
		// The body is {"wt":{"part":category,"name":name}}.
		HashMap<String, String> mapWeight = new HashMap<String, String>();
		mapWeight.put("part", category);
		mapWeight.put("name", name);
		
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("wt", new JSONObject(mapWeight));
		
		JSONObject json = new JSONObject(map);
		String jsonString = json.toString();
		
		Log.d( "createWeightCategory", jsonString );
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + CREATE_WEIGHT_CATEGORY, jsonString, "POST");
	}
	
	/**
	 * 유산소운동 카테고리를 등록한다.
	 * */ 
	public void createAerobicsCategory( AerobicsData data, ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		
		HashMap<String, Object> mapAe = new HashMap<String, Object>();
		mapAe.put("name", data.name);
		
		
		HashMap<String, Object> mapCalorie = new HashMap<String, Object>();
		
		// A positive distance sends "dist"; otherwise "cust" is sent, so exactly one of the two
		// keys is present.
		if ( data.dist > 0 )			
			mapCalorie.put( "dist", data.dist );
		else
			mapCalorie.put( "cust", data.cust );
		
		mapAe.put("calorie", new JSONObject(mapCalorie) );
		
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("ae", new JSONObject(mapAe));
		
		JSONObject json = new JSONObject(map);
		String jsonString = json.toString();
		
		Log.d( "createAerobicsCategory", jsonString );
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + CREATE_AEROBICS_CATEGORY, jsonString, "POST");
	}
	
	/**
	 * 전신운동 데이터를 특정 년월에 대해 조회한다. 
	 * 전신운동 조회시 호출되어야 하는 함수 
	 * */ 
	public void searchWeightTrainingMonthly( String userId, int year, int month, ResponseCallback callback ) {
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		// A null userId reads the signed-in user's records.
		if ( userId == null )
			userId = "me";
		// The year and month are appended as given, with no +1 shift, unlike the Date-based
		// methods; for example, year 2020 month 4 gives ".../wtrainings/me/monthly/2020/4".
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + SEARCH_WEIGHT_TRAININGS + "/" + userId + "/monthly/" +year + "/" + month );
		
	}
	
	/**
	 * 전신운동 데이터를 특정 년월일에 대해 조회한다. 
	 * */ 
	public void searchWeightTrainingDaily( String userId, int year, int month, int day, ResponseCallback callback ) {
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		if ( userId == null )
			userId = "me";
		// The daily lookup uses the singular "wtraining" path, while the monthly and per-user
		// lookups use "wtrainings".
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + SEARCH_WEIGHT_TRAINING + "/" + userId + "/" +year + "/" + month + "/" + day );
	}
	
	public void searchWeightTraining( String userId,  ResponseCallback callback ) {
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		if ( userId == null )
			userId = "me";
		// With no date segments this asks for the user's whole weight-training list.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + SEARCH_WEIGHT_TRAININGS + "/" + userId );
	}
	
	
	/**
	 * 내 전신운동 데이터를 조회한다. 
	 * */
	
	public void retrieveWeightTrainingsMe( ResponseCallback callback ) {
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		
		// A shortcut path for the signed-in user's records; it takes no user id or date.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + RETRIEVE_WEIGHT_TRAININGS_ME );
		
	}
	
	/**
	 * 전신운동 데이터 삭제 
	 * */
	public void deleteWeightTraining( String userId, int year, int month, int day, String idx, ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		if ( userId == null )
			userId = "me";
		// An entry is identified by user, date and idx, so the idx is needed as well as the date.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + DELETE_WEIGHT_TRAINING + "/" +userId + "/" + year + "/" + month + "/" + day + "/" + idx, "", "DELETE" );
	}
	
	/**
	 * 유산소운동 종류를 조회한다.
	 * */ 
	public void searchAerobics( String q, ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		try {
			// The query is URL-encoded as UTF-8, so "leg press" is sent as "w=leg+press"; results
			// are sorted by name in ascending order.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + SEARCH_AEROBICS + "?" + "sortby=name&order=asc&w=" + URLEncoder.encode(q, "UTF-8") );
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this branch does not run in practice; if it did, no
			// request would start and the callback would never be called.
			e.printStackTrace();
		}
	}
	
	/**
	 * 유산소운동 데이터 조회 
	 * */
	public void searchAerobicsMonthly( String userId, int year, int month, ResponseCallback callback ) {
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		if ( userId == null )
			userId = "me";
		// The monthly aerobic lookup uses the plural path, like the monthly weight lookup.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + SEARCH_AEROBIC_EXERCISE + "/" + userId + "/monthly/" +year + "/" + month );
		
	}
	
	/**
	 * 유산소운동 데이터를 특정 년월일에 대해 조회한다. 
	 * */ 
	public void searchAerobicsDaily( String userId, int year, int month, int day, ResponseCallback callback ) {
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		if ( userId == null )
			userId = "me";
		// The daily lookup uses the singular "aerobic" path, which is also the path of create,
		// update and delete.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + RETRIEVE_AEROBIC_EXERCISE + "/" + userId + "/" +year + "/" + month + "/" + day );
	}
	
	/**
	 * 유산소운동 데이터 삭제 
	 * */
	public void deleteAerobics( String userId, int year, int month, int day, String idx, ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		if ( userId == null )
			userId = "me";
		// The layout matches deleteWeightTraining: user, date, then the entry idx.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + DELETE_AEROBIC_EXERCISE + "/" +userId + "/" + year + "/" + month + "/" + day + "/" + idx, "", "DELETE" );
	}
	
	/**
	 * 식사관련 데이터 조회 
	 * */
	public void retrieveDietaryDaily( String id, int year, int month, int day, ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		if (id == null)
			id = "me";
		// A null id reads the signed-in user's meals for that day.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + RETRIEVE_DIETARY + "/" + id + "/" +year + "/" + month + "/" + day );
	}
	
	/**
	 * 식사관련 데이터 삭제
	 * */
	public void deleteDietary( String userId, int year, int month, int day, String idx, ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		if ( userId == null )
			userId = "me";
		// One meal entry is removed by its idx under the given day.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + DELETE_DIETARY + "/" + userId + "/" + year + "/" + month + "/" + day + "/" + idx, "", "DELETE" );
	}
	
	/**
	 * 사용자 음식 리스트 정보 
	 * */
	public void searchFoods( String q, ResponseCallback callback ) {
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		String order = "";
		// An empty query leaves out the sort parameters; a non-empty one sorts by food name in
		// ascending order, and q must not be null.
		if ( q.length() > 0 )
			order = "&sortby=food.name&order=asc";
		try {
			// "w" is always present, so an empty q sends "?w=" with nothing after it.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + SEARCH_FOODS + "?w=" + URLEncoder.encode(q, "UTF-8") + order);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 특정 일자의 today 정보 조회 
	 * */
	public void retrieveToday( String id, Date date, ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		// The Date is split in the device's default time zone, so a date near midnight may land on
		// the neighbouring day on the server.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		
		// Both branches build the same URL; only the user segment differs, using the given id or
		// "me", and the month is shifted by +1.
		if ( id != null )
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
					base_url + RETRIEVE_TODAY + "/" + id + "/" +cal.get(Calendar.YEAR) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DAY_OF_MONTH) );
		else
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + RETRIEVE_TODAY + "/me/" +cal.get(Calendar.YEAR) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DAY_OF_MONTH) );
	}
	
	/**
	 * 담당트레이너 정보 
	 * */
	public void searchUserUser( String email, ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		
		try {
			
			// The email is URL-encoded, and "op=invite" is sent along with it to the user search.
			String url = base_url + SEARCH_USER_USER + "?op=invite&" + "w=" + URLEncoder.encode(email, "UTF-8");
			
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * PT 계약생성
	 * @param id: 회원계약을 맺을 담당트레이너 id
	 * */
	public void createPT( String id, ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		
		HashMap<String, String> mapOwn = new HashMap<String, String>();
		// The body is {"own":{"uID":id}}, with the trainer id nested under "own".
		mapOwn.put("uID", id );
		
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("own", new JSONObject(mapOwn) );
		
		JSONObject json = new JSONObject( map );
		String jsonString = json.toString();
		
		Log.d( "createPT", jsonString );
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + CREATE_PT, jsonString, "POST" );
	}
	
	/**
	 * PT 계약검색
	 * @param id: PT계약 식별자 아이디
	 * */ 	
	public void retrievePT( String id, ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
	
		// One contract is read by its id; no "me" default applies here.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + RETRIEVE_PT + "/" + id );
	}
	
	/**
	 * PT 계약검색
	 * @param type: 조회 유형 (null 이면 전체)
	 * */ 
	public void searchPT( String type, ResponseCallback callback ) {

		HttpLoadTask task = new HttpLoadTask(mContext, callback);
	
		// A null type lists all contracts; otherwise the type becomes a path segment, as in
		// "pts/<type>".
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + SEARCH_PT + ( type == null? "" : "/" + type ) );
	}
	
	/**
	 * PT 회원이 트레이너 회원 요청을 승낙했을 경우 호출 
	 * */ 
	public void acceptPT( String id, ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
	
		// Accepting a contract is a PUT with an empty body to "pt/activate/<id>".
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + ACCEPT_PT + "/" + id, "", "PUT" );
	}
	
	/**
	 * PT 트레이너가 회원 요청을 거절했을 경우 호출 
	 * */
	public void expirePT( String id, ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
	
		// Expiring a contract is a PUT with an empty body to "pt/expire/<id>".
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + EXPIRE_PT + "/" + id, "", "PUT" );
	}
	
	/**
	 * PT 트레이너가 회원을 삭제했을 경우 호출
	 * */ 
	public void deletePT( String id, ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
	
		// Removal uses the base "pt/<id>" path with DELETE.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + DELETE_PT + "/" + id, "", "DELETE" );
	
	}
	
	/**
	 * PT 회원 등급별 
	 * */
	public void searchPTCategories( ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
	
		// The PT category list is read with a bare GET-style call: the URL only, with no body or
		// method name.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + SEARCH_PT_CATEGORY );
	
	}
	
	
	/**
	 * PT 회원 등급 설정
	 * */
	public void createPTCategory( String name, ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		
		// The body is {"pt":{"name":name}}.
		HashMap<String, String> mapPt = new HashMap<String, String>();
		mapPt.put("name", name );
		
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("pt", new JSONObject(mapPt));
		
		JSONObject json = new JSONObject(map);
		String jsonString = json.toString();
	
		Log.d( "createPTCategory", jsonString );
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + CREATE_PT_CATEGORY, jsonString, "POST" );
	    
	}
	
	/**
	 * PT 회원 정보 업데이트
	 * */
	public void updatePT( PTInfoData ptInfo, ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		
		// The contract id goes only into the URL, not into the body.
		String id = ptInfo.id;
		
		HashMap<String, Object> mapPt = new HashMap<String, Object>();
		mapPt.put("cat", ptInfo.category );
		mapPt.put("goal", ptInfo.goal );
		// The start and end dates go through Util.getISODateString, so their format is set there
		// and not here.
		mapPt.put("begin", Util.getISODateString(ptInfo.contractDate) );
		mapPt.put("end", Util.getISODateString(ptInfo.expirationDate));
		
		// Session counts are nested as {"total":n,"done":m}.
		HashMap<String, Integer> mapSessions = new HashMap<String, Integer>();
		mapSessions.put("total", ptInfo.sessionTotal);
		mapSessions.put("done", ptInfo.sessionDone);
		mapPt.put("sessions", new JSONObject(mapSessions));
		
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("pt", new JSONObject(mapPt));
		
		JSONObject json = new JSONObject(map);
		String jsonString = json.toString();
		
		Log.d( "updatePT", jsonString );
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + UPDATE_PT + "/" + id, jsonString, "PUT" );
	}
	
	/**
	 * PT회원이 PT트레이너에게 PT 수업 완료 표시 
	 * */
	public void donePT( String id, ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		
		Log.d( "donePT", id );
		
		// Marking a session done is a PUT with an empty body to "pt/done/<id>".
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + DONE_PT + "/" + id, "", "PUT" );
	}
		
	/**
	 * Records one weight-training entry for a user and day, taking the day from a Date rather than
	 * from separate numbers.
	 */
	public void createWeightTraining( String id, Date date, WeightData weightData, ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		HashMap<String, Object> map = new HashMap<String, Object>();
		
		if (id == null)
			id = "me";
		
		HashMap<String, Object> mapWt = new HashMap<String, Object>();
		
		// A normal entry sends category, weight, reps as "times" and "sets"; a slack entry sends
		// only "slack" with a body part and a strength.
		if ( !weightData.isSlacktivism ) {
			mapWt.put("cat", weightData.exerciseId );
			mapWt.put("weight", weightData.weight );
			mapWt.put("times", weightData.count );
			mapWt.put("sets", weightData.set );
		} else {
			HashMap<String, Object> mapSlack = new HashMap<String, Object>();
			mapSlack.put("part", weightData.slackPart);
			mapSlack.put("strength", weightData.slackStrength);
			mapWt.put("slack", new JSONObject(mapSlack));
		}
		
		map.put("wt", new JSONObject(mapWt));
		
		JSONObject json = new JSONObject(map);
		String jsonString = json.toString();

		Log.d( "createWeightTraining", jsonString );
	
		// The Date is broken into year, a 1-based month and day in the default time zone; a date
		// in March gives month 3.
		Calendar c = Calendar.getInstance();
		c.setTime(date);
	
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);

		// The path ends with the date, and the server assigns the new entry's index.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + CREATE_WEIGHT_TRAINING + "/" + id 
				+ "/" + year + "/" + month + "/" + day, jsonString, "POST" );
	
	}
	
	/**
	 * Records one aerobic entry for a user and day; the body carries either a "def" or a "slack"
	 * object.
	 */
	public void createAerobics( String id, Date date, AerobicsData data, ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		HashMap<String, Object> map = new HashMap<String, Object>();
		
		if (id == null)
			id = "me";
		
		HashMap<String, Object> mapAe = new HashMap<String, Object>();
		
		if ( !data.isSlacktivism ) {
			
			HashMap<String, Object> mapDef = new HashMap<String, Object>();
			mapDef.put("cat", data.id );
			// A positive distance gives unit "D"; otherwise a non-empty intensity string is sent
			// as the unit, and a null or empty one gives "C".
			if ( data.dist > 0 )			
				mapDef.put("unit", "D");
			else {
				if ( data.intensity != null && data.intensity.length() != 0 )
					mapDef.put("unit", data.intensity);
				else 
					mapDef.put("unit", "C");
			}
		
			// amount and calorie are sent as they are, whichever unit was chosen.
			mapDef.put("amount", data.amount );
			mapDef.put("calorie", data.kcal );
			
			mapAe.put("def", new JSONObject(mapDef));
			
		} else {
			
			// A slack entry sends its category and the calorie value only, with no amount or unit.
			HashMap<String, Object> mapSlack = new HashMap<String, Object>();
			mapSlack.put("cat", data.slackCat);
			mapSlack.put("calorie", data.kcal );
			mapAe.put("slack", new JSONObject(mapSlack));
		}
		
		
		map.put("ae", new JSONObject(mapAe));
	    
		JSONObject json = new JSONObject(map);
		String jsonString = json.toString();

		Log.d( "createAerobics", jsonString );
	
		// The date is split in the same way as in createWeightTraining, with the month shifted by
		// +1.
		Calendar c = Calendar.getInstance();
		c.setTime(date);
	
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + CREATE_AEROBICS + "/" + id 
			+ "/" + year + "/" + month + "/" + day, jsonString, "POST" );
		
	}
	
	/**
	 * Posts several meal entries for one day in a single request.
	 */
	public void createDietary( ArrayList<DietaryData> dataArray, Date date, ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
	
		HashMap<String, Object> map = new HashMap<String, Object>();
	
		// The user segment is always "me"; there is no parameter for another user.
		String id = "me";
		
		ArrayList<JSONObject> jsonArray = new ArrayList<JSONObject>();
		
		// Each DietaryData becomes one JSON object; an empty list gives an empty "dietary" array.
		for ( int i = 0; i < dataArray.size(); i++ ) {
			
			DietaryData data = dataArray.get(i);
			HashMap<String, Object> mapDietary = new HashMap<String, Object>();
			// "cat" is sent for every entry; non-slack entries add the food id and intake, and a
			// non-slack entry needs a non-null food.
			mapDietary.put("cat", data.category );
			
			if ( !data.isSlacktivism ) {
				mapDietary.put("food", data.food.id);
				mapDietary.put("intake", data.intake );
			} else {
				HashMap<String,Object> mapSlack = new HashMap<String, Object>();
				mapSlack.put("cat", data.slackCategory );
				mapSlack.put("calorie", data.slackCalorie);
				mapDietary.put("slack", new JSONObject(mapSlack));
			}
			
			jsonArray.add(new JSONObject(mapDietary));
		}

		// The list of JSONObjects goes under "dietary" and is turned into an array when the outer
		// JSONObject is built.
		map.put("dietary", jsonArray);
		
		String jsonString = new JSONObject(map).toString();
	
		Log.d( "createDietary", jsonString );
	
		Calendar c = Calendar.getInstance();
		c.setTime(date);
	
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		
		// The month in the path is 1-based, taken from the Calendar.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + CREATE_DIETARY + "/" + id 
			+ "/" + year + "/" + month + "/" + day, jsonString, "POST" );
	}
	
	/**
	 * Replaces one weight entry, identified by user, the given year, month and day, and
	 * weightData.idx.
	 */
	public void updateWeightTraining( String userId, WeightData weightData, int year, int month, int day, ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		HashMap<String, Object> map = new HashMap<String, Object>();
		
		if (userId == null)
			userId = "me";
		
		HashMap<String, Object> mapWt = new HashMap<String, Object>();
		if ( !weightData.isSlacktivism ) {
			mapWt.put("cat", weightData.exerciseId );
			mapWt.put("weight", weightData.weight );
			// The update body also carries "unit", which createWeightTraining does not send.
			mapWt.put("unit", weightData.unit);
			mapWt.put("times", weightData.count );
			mapWt.put("sets", weightData.set );
		} else {
			HashMap<String, Object> mapSlack = new HashMap<String, Object>();
			mapSlack.put("part", weightData.slackPart);
			mapSlack.put("strength", weightData.slackStrength);
			mapWt.put("slack", new JSONObject(mapSlack));
		}
		
		map.put("wt", new JSONObject(mapWt));
		
		JSONObject json = new JSONObject(map);
		String jsonString = json.toString();

		Log.d( "updateWeightTraining", jsonString );
	    
		// weightData.idx ends the path and picks which entry of that day is replaced.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + UPDATE_WEIGHT_TRAINING + "/" + userId 
			+ "/" + year + "/" + month + "/" + day + "/" + weightData.idx, jsonString, "PUT" );
		
	}
	
	/**
	 * Replaces one aerobic entry, picked by data.idx under the given user and date.
	 */
	public void updateAerobics( String userId, AerobicsData data, int year, int month, int day, ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		HashMap<String, Object> map = new HashMap<String, Object>();
		
		if (userId == null)
			userId = "me";
		
		HashMap<String, Object> mapAe = new HashMap<String, Object>();
		
		if ( !data.isSlacktivism ) {
			
			HashMap<String, Object> mapDef = new HashMap<String, Object>();
			mapDef.put("cat", data.id );
			// unit is D with a distance, otherwise intensity, and C when intensity is null or empty,
			// as on create.
			if ( data.dist > 0 )			
				mapDef.put("unit", "D");		
			else 
				mapDef.put("unit", data.intensity != null && data.intensity.length() != 0 ? data.intensity : "C" );
			mapDef.put("amount", data.amount );
			mapDef.put("calorie", data.kcal );
			mapAe.put("def", new JSONObject(mapDef));
			
		} else {
			
			HashMap<String, Object> mapSlack = new HashMap<String, Object>();
			mapSlack.put("cat", data.slackCat);
			mapSlack.put("calorie", data.kcal );
			mapAe.put("slack", new JSONObject(mapSlack));
		}
		
		map.put("ae", new JSONObject(mapAe));
		
		JSONObject json = new JSONObject(map);
		String jsonString = json.toString();

		Log.d( "updateAerobics", jsonString );
	    
		// The year, month and day are used as given, while the entry index comes from data.idx.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + UPDATE_AEROBIC_EXERCISE + "/" + userId
			+ "/" + year + "/" + month + "/" + day + "/" + data.idx, jsonString, "PUT" );
		
	}
	
	/**
	 * Replaces one meal entry, picked by data.idx under the given user and date.
	 */
	public void updateDietary( String userId, DietaryData data, int year, int month, int day, ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		HashMap<String, Object> map = new HashMap<String, Object>();
		
		if (userId == null)
			userId = "me";
		
		HashMap<String, Object> mapDietary= new HashMap<String, Object>();
		
		if ( !data.isSlacktivism ) {
			// Here "cat" is sent only for non-slack entries, whereas createDietary sends it for
			// every entry.
			mapDietary.put("cat", data.category );
			mapDietary.put("food", data.food.id);
			mapDietary.put("intake", data.intake);

		} else {

			HashMap<String,Object> mapSlack = new HashMap<String, Object>();
			mapSlack.put("cat", data.slackCategory );
			mapSlack.put("calorie", data.slackCalorie);
			mapDietary.put("slack", new JSONObject(mapSlack));		
		}
		
		map.put("dietary", new JSONObject(mapDietary));
		
		JSONObject json = new JSONObject(map);
		String jsonString = json.toString();

		Log.d( "updateDietary", jsonString );

		// The body wraps a single object under "dietary", not an array as on create.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + UPDATE_DIETARY + "/" + userId
			+ "/" + year + "/" + month + "/" + day + "/" + data.idx, jsonString, "PUT" );
	}
	
	/**
	 * Creates a time slot with a start and an end and an optional activity text and contract id.
	 */
	public void createSchedule( Date from, Date to, String ptId, String _do, ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		HashMap<String, Object> map = new HashMap<String, Object>();
		
		HashMap<String, Object> mapSched= new HashMap<String, Object>();
		// Both ends go through Util.getISODateString, so they must be non-null Dates.
		mapSched.put("from", Util.getISODateString(from));
		mapSched.put("to", Util.getISODateString(to));
		
		// "do" and "pt" are left out when null, so a slot can exist without a contract.
		if ( _do != null )
			mapSched.put("do", _do );
		if ( ptId != null )
			mapSched.put("pt", ptId);

		map.put("sched", new JSONObject(mapSched));
		
		JSONObject json = new JSONObject(map);
		String jsonString = json.toString();

		Log.d( "createSchedule", jsonString );

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + CREATE_SCHEDULE, jsonString, "POST" );
		
	}
	
	/**
	 * Builds the same body as createSchedule, then PUTs it to "schedule/<id>".
	 */
	public void updateSchedule( String id, Date from, Date to, String ptId, String _do, ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		HashMap<String, Object> map = new HashMap<String, Object>();
		
		HashMap<String, Object> mapSched= new HashMap<String, Object>();
		mapSched.put("from", Util.getISODateString(from));
		mapSched.put("to", Util.getISODateString(to));
		
		if ( _do != null )
			mapSched.put("do", _do );
		if ( ptId != null )
			mapSched.put("pt", ptId);

		map.put("sched", new JSONObject(mapSched));
		
		JSONObject json = new JSONObject(map);
		String jsonString = json.toString();

		Log.d( "updateSchedule", jsonString );

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + UPDATE_SCHEDULE + "/" + id, jsonString, "PUT" );
		
	}
	
	/**
	 * Reads only the signed-in user's slots for one day; the month is appended as given.
	 */
	public void searchSchedulesMeDaily( int year, int month, int day, ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);	
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + SEARCH_SCHEDULES + "/me"
				+ "/daily/" + year + "/" + month + "/" + day );
		
	}
	
	public void deleteSchedule( String id, ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);	
		
		// One slot is removed by its id alone.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + DELETE_SCHEDULE + "/" + id, "", "DELETE" );
		
	}
	
	/**
	 * Reads one day's measurements; a null userId becomes "me".
	 */
	public void retrievePhysical( String userId, int year, int month, int day, ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);	
		
		if (userId == null)
			userId = "me";
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + RETRIEVE_PHYSICAL + "/" + userId
				+ "/" + year  + "/" + month + "/" + day );
		
	}

	/**
	 * Posts one day's body measurements for a user.
	 */
	public void createPhysical( String userId, PhysicalData data, int year, int month, int day, ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		HashMap<String, Object> map = new HashMap<String, Object>();
		
		if (userId == null)
			userId = "me";
		
		HashMap<String, Object> mapPhy = new HashMap<String, Object>();
		// Height and weight are always sent; the other fields are sent only when positive.
		mapPhy.put("height", data.height);
		mapPhy.put("weight", data.weight);
		if ( data.muscle > 0 )
			mapPhy.put("muscle", data.muscle);
		if ( data.fat > 0 )
			mapPhy.put("fat", data.fat);
		if ( data.glucose > 0 )
			mapPhy.put("glucose", data.glucose);
		if ( data.activity > 0 )
			mapPhy.put("activity", data.activity);
		// Blood pressure is sent only when both readings are positive, for example sys 120 and dia
		// 80; data.bp must not be null.
		if ( data.bp.sys > 0 && data.bp.dia > 0 ) {
	        HashMap<String, Object> mapBp = new HashMap<String, Object>();				
			mapBp.put("sys", data.bp.sys);
			mapBp.put("dia", data.bp.dia);		
			mapPhy.put("bpressure", new JSONObject(mapBp));
		}

		map.put("phy", new JSONObject(mapPhy));
		
		JSONObject json = new JSONObject(map);
		String jsonString = json.toString();

		Log.d( "createPhysical", jsonString );

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + CREATE_PHYSICAL + "/" + userId
				+ "/" + year  + "/" + month + "/" + day, jsonString, "POST" );
		
	}

	/**
	 * Builds the same body as createPhysical and sends it as a PUT to the same date path.
	 */
	public void updatePhysical( String userId, PhysicalData data, int year, int month, int day, ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		
		if (userId == null)
			userId = "me";
		
		HashMap<String, Object> map = new HashMap<String, Object>();
		HashMap<String, Object> mapPhy = new HashMap<String, Object>();
		mapPhy.put("height", data.height);
		mapPhy.put("weight", data.weight);
		if ( data.muscle > 0 )
			mapPhy.put("muscle", data.muscle);
		if ( data.fat > 0 )
			mapPhy.put("fat", data.fat);
		if ( data.glucose > 0 )
			mapPhy.put("glucose", data.glucose);
		if ( data.activity > 0 )
			mapPhy.put("activity", data.activity);
		if ( data.bp.sys > 0 && data.bp.dia > 0 ) {
	        HashMap<String, Object> mapBp = new HashMap<String, Object>();				
			mapBp.put("sys", data.bp.sys);
			mapBp.put("dia", data.bp.dia);	
			mapPhy.put("bpressure", new JSONObject(mapBp));
		}
		
		map.put("phy", new JSONObject(mapPhy));
		
		JSONObject json = new JSONObject(map);
		String jsonString = json.toString();

		Log.d( "updatePhysical", jsonString );
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + UPDATE_PHYSICAL + "/" + userId
				+ "/" + year  + "/" + month + "/" + day, jsonString, "PUT" );

		
	}

	/**
	 * Posts comment text on a record, where type picks the record kind and id the record.
	 */
	public void createComment( String id, String type, String text, ResponseCallback callback ) {
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		HashMap<String, Object> map = new HashMap<String, Object>();
		
		HashMap<String, Object> mapTxt = new HashMap<String, Object>();
		mapTxt.put("txt", text);
		map.put("cmt", new JSONObject(mapTxt));
		
		JSONObject json = new JSONObject(map);
		String jsonString = json.toString();
		
		Log.d( "createComment", jsonString );
		
		// The path puts type before id, for example "comment/dietary/<id>".
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + CREATE_COMMENT + "/" + type + "/" + id, jsonString, "POST" );
		
	}
	
	/**
	 * Posts a comment on a user's day rather than on a single record.
	 */
	public void createDailyComment( String userId, Date date, String text, ResponseCallback callback ) {

		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		
		HashMap<String, Object> map = new HashMap<String, Object>();
		HashMap<String, Object> mapTxt = new HashMap<String, Object>();
		
		mapTxt.put( "txt", text );
		map.put( "cmt", new JSONObject(mapTxt));
		
		JSONObject json = new JSONObject(map);
		String jsonString = json.toString();
		
		Log.d( "createCommentDaily", jsonString );

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		
		// Unlike the other date-keyed calls, userId gets no "me" default here, so callers pass a
		// real id.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + CREATE_DAILY_COMMENT + "/" + userId + "/" 
				+ cal.get(Calendar.YEAR) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DAY_OF_MONTH), jsonString, "POST" );
	}
	
	public void deleteComment( String id, ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		
		// A comment is deleted by its own id; type is not needed.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + DELETE_COMMENT + "/" + id, "", "DELETE" );
	}
	
	public void deleteDailyComment( String id, ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		
		// A daily comment is deleted by its own id as well.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + DELETE_DAILY_COMMENT + "/" + id, "", "DELETE" );
	}
	
	public void searchComments( String id, String type, ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		
		// Comments come back oldest first, because of "order=asc".
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + SEARCH_COMMENTS + "/" + type + "/" + id + "?order=asc");
	}
	
	public void searchDailyComments( String userId, Date date, ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		
		// Uses the same user/year/month/day layout as createDailyComment, with the month shifted
		// by +1, and asks for ascending order.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + SEARCH_DAILY_COMMENTS + "/" + userId + "/"
		  + cal.get(Calendar.YEAR) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DAY_OF_MONTH)
		  + "?order=asc");
		
	}

	public void createLike( String id, String type, ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		
		// A like carries no body; the POST to type/id is the whole request.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + CREATE_LIKE + "/" + type + "/" + id, "", "POST" );
	}
	
	public void deleteLike( String id, String type, ResponseCallback callback ) {

		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		
		// Unliking mirrors createLike, using DELETE on the same type/id path.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + DELETE_LIKE + "/" + type + "/" + id, "", "DELETE" );

	}
	
	public void searchLikes( String id, String type, ResponseCallback callback ) {

		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		
		// This uses execute, so it runs on AsyncTask's default executor instead of
		// THREAD_POOL_EXECUTOR; on current Android that executor runs tasks one at a time.
		task.execute( base_url + SEARCH_LIKES + "/" + type + "/" + id );
	}
	
	/**
	 * Registers a food item with its serving size and optional nutrient values.
	 */
	public void createFood( NewFoodData food, ResponseCallback callback ) {

		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		HashMap<String, Object> map = new HashMap<String, Object>();
		
		HashMap<String, Object> mapFood = new HashMap<String, Object>();
		
		mapFood.put("name", food.name);
		
		// The serving unit is sent twice: once inside "cap" together with the amount, and once as
		// a top-level "unit".
		HashMap<String, Object> mapCap = new HashMap<String, Object>();
		mapCap.put("val", food.amount);
		mapCap.put("unit", food.servingUnit );
		mapFood.put( "cap", new JSONObject(mapCap));
		
		mapFood.put("unit", food.servingUnit);
		
		// Each nutrient is left out when it is zero or negative, so a food with calorie 0 has no
		// "calorie" key.
		if ( food.calorie > 0 )
			mapFood.put("calorie", food.calorie);
		if ( food.carbohydrate > 0 )
			mapFood.put("carbo", food.carbohydrate);
		if ( food.protein > 0 )
			mapFood.put("protein", food.protein);
		if ( food.fat > 0 )
			mapFood.put("fat", food.fat);
		if ( food.sodium > 0 )
			mapFood.put("sodium", food.sodium);
		
		map.put("food", new JSONObject(mapFood));
		
		JSONObject json = new JSONObject(map);
		String jsonString = json.toString();
		
		Log.d( "createComment", jsonString );
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + CREATE_FOOD, jsonString, "POST" );

	}
	
	/**
	 * Reads chart data for a user between two dates; a null id becomes "me".
	 */
	public void retrieveChart( String id, Date from, Date to, ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);		
		
		if (id == null) 
			id = "me";
		
		Calendar cf = Calendar.getInstance();
		Calendar ct = Calendar.getInstance();
		cf.setTime(from);
		ct.setTime(to);
		
		// Locale.US keeps ASCII digits; a start day of the 5th in March of year Y gives "Y,3,5",
		// with no zero padding.
		String strFrom = String.format(Locale.US, "%d,%d,%d", cf.get(Calendar.YEAR), cf.get(Calendar.MONTH) + 1, cf.get(Calendar.DAY_OF_MONTH));
		String strTo = String.format(Locale.US, "%d,%d,%d", ct.get(Calendar.YEAR), ct.get(Calendar.MONTH) + 1, ct.get(Calendar.DAY_OF_MONTH));
		
		// The from and to values go into the query string, not the path.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + RETRIEVE_CHART + "/" + id 
				+ "?" + "from=" + strFrom + "&to=" + strTo );
			
	}
	
	/**
	 * Finds users near a location, optionally only trainers or only regular users, within an
	 * optional radius.
	 */
	public void searchUsersNear( Location loc, SearchOptionData option, ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		
		// all, trainer, user
		String type = "";
		// Only trainers gives "/trainer", only users gives "/user", and both or neither gives no
		// filter segment.
		if ( option.isTrainer && !option.isUser )
			type = "/trainer";
		else if ( option.isUser && !option.isTrainer )
			type = "/user";

		
		String radius = "";
		// A radius of zero or less is left out, so the server's own default applies.
		if ( option.radius > 0 )
			radius = "&radius=" + option.radius;
	
		// The location is required here, because its coordinates are read without a null check.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + SEARCH_USER + "/near" + type 
				+ "?" + "lon=" + loc.getLongitude() + "&lat=" + loc.getLatitude() + radius );
			
	}

	public void retrieveContent( String id, ResponseCallback callback ){
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		
		// One post is read by its id.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + RETRIEVE_CONTENT + "/" + id);
	}
	
	/**
	 * The overload without a user searches across all users by passing a null userId.
	 */
	public void searchContents( Location loc, SearchOptionData option, int skip, int limit, ResponseCallback callback ) {
		
		searchContents(loc, null, option, skip, limit, callback);
		
	}

	public void searchContents( Location loc, String userId, SearchOptionData option, int skip, int limit, ResponseCallback callback ) {
        
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		
		// The coordinates are added only when a location is given.
		String location = "";
		if ( loc != null )
			location = "&lon=" + loc.getLongitude() + "&lat=" + loc.getLatitude();
		
		// A user id narrows the search to that user's posts through "/user/<id>".
		String userPath = userId == null? "" : "/user/" + userId;
		
		// With skip 20, limit 10 and no location, the query is
		// "?sortby=created_at&skip=20&limit=10"; the option argument is not read.
		String query = "?sortby=created_at&skip=" + skip + "&limit=" + limit + location;

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + SEARCH_CONTENTS + userPath 
				+ query );
	}
	
	/**
	 * Uploads a post with text, a visibility flag, a location and either one video or several
	 * images.
	 */
	public void createContent( Location loc, boolean isPublic, String text, String videoFile, ArrayList<String> images, ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		
		HashMap<String, Object> mapContent = new HashMap<String, Object>();
		// "public" is kept as a JSON boolean inside the content object.
		mapContent.put("public", isPublic);
		mapContent.put("txt", text);
		
		HashMap<String, Object> map = new HashMap<String, Object>();
		
		JSONObject jsonContent = new JSONObject(mapContent);
		String jsonString = jsonContent.toString();
		// Like updateUser, the content goes in as JSON text because this map travels with the file
		// map to "POST_FILE".
		map.put("content", jsonString);

		HashMap<String, Object> mapLoc = new HashMap<String, Object>();
		mapLoc.put("latitude", loc.getLatitude());
		mapLoc.put("longitude", loc.getLongitude());
		// The location is also sent as JSON text under "__location", and loc must not be null.
		map.put("__location", new JSONObject(mapLoc).toString());
		
		HashMap<String, String> mapFile = new HashMap<String, String>();
		
		// 비디오를 우선적으로 입력한다. 
		if ( videoFile != null )
			mapFile.put("video", videoFile);
		else {
			// Without a video, each image gets the key imgs0, imgs1 and so on, so images must not
			// be null in that case.
			for ( int i = 0; i < images.size(); i++ ) {
				mapFile.put("imgs" + i, images.get(i));
			}
		}

		Log.d("createContent body:" + jsonString);
		Log.d("createContent file:" + mapFile);

		// The method name "POST_FILE" goes with the file map as the fourth argument.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + CREATE_CONTENT, map, "POST_FILE", mapFile);
		
	}
	
	/**
	 * Only the post text is replaced, and the visibility and media stay as they are.
	 */
	public void updateContent( String id, String mainTxt, ResponseCallback callback ) {
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		
		HashMap<String, Object> content = new HashMap<String, Object>();
		content.put("txt", mainTxt);
		
		HashMap<String, Object> rootMap = new HashMap<String, Object>();
		rootMap.put("content", new JSONObject(content));
		
		JSONObject json = new JSONObject(rootMap);
		String jsonString = json.toString();
		
		Log.d("dev.user", "update content : " + jsonString);
		
		// Unlike createContent, this sends a plain JSON body with a nested "content" object.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + UPDATE_CONTENT + "/" + id, jsonString, "PUT");
	}
	
	public void deleteContent( String id, ResponseCallback callback ) {

		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		
		// A post is removed by its id with DELETE and an empty body.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + DELETE_CONTENT + "/" + id, "", "DELETE" );
		
	}
	
	/**
	 * Registers a push token for this device along with whether notices should be received.
	 */
	public void createDevice( String token, boolean getNotice, ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		HashMap<String, Object> map = new HashMap<String, Object>();
		
		map.put("notice", getNotice);
		
		JSONObject json = new JSONObject(map);
		String jsonString = json.toString();
		
		Log.d("createDevice", jsonString);
		
		// The token is a path segment after "device/android/", and the body is {"notice":true} or
		// {"notice":false}.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + CREATE_DEVICE_TOKEN + "/android/" + token, jsonString, "POST" );
		
	}
	
	public void deleteDevice( String token, ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		HashMap<String, Object> map = new HashMap<String, Object>();
		
		Log.d("deleteDevice");
		
		// The token is deleted through the same path that registered it.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + DELETE_DEVICE_TOKEN + "/android/" + token, "", "DELETE");
		
	}
	
	/**
	 * Asks the server to handle a forgotten password for this email.
	 */
	public void resetPassword( String email, ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		
		try {
			// The email goes into the query string, URL-encoded as UTF-8, so "@" becomes "%40".
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + RESET_PASSWORD + "?email=" + URLEncoder.encode(email, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads per-day markers for a user's today records between two dates.
	 */
	public void searchDots( String id, Date from, Date to, ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		
		if ( id == null )
			id = "me";
		
		Calendar cf = Calendar.getInstance();
		Calendar ct = Calendar.getInstance();
		cf.setTime(from);
		ct.setTime(to);
		
		String strFrom = String.format(Locale.US, "%d,%d,%d", cf.get(Calendar.YEAR), cf.get(Calendar.MONTH) + 1, cf.get(Calendar.DAY_OF_MONTH));
		String strTo = String.format(Locale.US, "%d,%d,%d", ct.get(Calendar.YEAR), ct.get(Calendar.MONTH) + 1, ct.get(Calendar.DAY_OF_MONTH));
		
		// Uses the same "Y,M,D" date format as retrieveChart, under "dots/<id>/today".
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + SEARCH_DOTS + "/" + id + "/today" +
			"?from=" + strFrom + "&to=" + strTo);
	}
	
	/**
	 * Same as searchDots, but for schedule markers under "dots/<id>/schedule".
	 */
	public void searchDotsSchedule( String id, Date from, Date to, ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		
		if ( id == null )
			id = "me";

		Calendar cf = Calendar.getInstance();
		Calendar ct = Calendar.getInstance();
		cf.setTime(from);
		ct.setTime(to);
		
		String strFrom = String.format(Locale.US, "%d,%d,%d", cf.get(Calendar.YEAR), cf.get(Calendar.MONTH) + 1, cf.get(Calendar.DAY_OF_MONTH));
		String strTo = String.format(Locale.US, "%d,%d,%d", ct.get(Calendar.YEAR), ct.get(Calendar.MONTH) + 1, ct.get(Calendar.DAY_OF_MONTH));		
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + SEARCH_DOTS + "/" + id + "/schedule" +
			"?from=" + strFrom + "&to=" + strTo);
		
	}
	
	public void searchNotices( ResponseCallback callback ) {
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		
		// The notice list is read with no parameters.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + NOTICES );
	}
	
	public void searchFaqs( ResponseCallback callback ) {
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		
		// The FAQ list is read with no parameters.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + FAQS );
	}
	
	public void searchProfs( ResponseCallback callback ) {
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		
		// The list of specialties is read here; updateUser sends their ids as "profs".
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + PROFS );
	}
	
	/**
	 * Asks for recommended users with paging, an optional location and an optional extra
	 * condition.
	 */
	public void searchRecommend(Location loc, String condition, int skip, int limit, ResponseCallback callback ) {
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		
		// The query always ends with "&", so the location and the condition can be added without
		// checking for a separator.
		String query = base_url + SEARCH_RECOMMEND + "?skip=" + skip + "&limit=" + limit + "&";
		
		if ( loc != null )
			query += "lon=" + loc.getLongitude() + "&lat=" + loc.getLatitude() + "&";
		
		// The condition is added as it is, with no encoding, so callers pass text already
		// formatted as key=value pairs.
		if ( condition != null )
			query += condition;
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query );
		
	}
	
	public void createContact( String userId, ResponseCallback callback ) {
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		
		// A contact is created with a POST to the target user's id and no body.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + CREATE_CONTACT + "/" + userId, "", "POST" );
	}
	
	public void deleteContact( String id, ResponseCallback callback ) {
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		
		// A contact is removed by id with DELETE.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + DELETE_CONTACT + "/" + id, "", "DELETE" );
	}
	
	public void searchContacts( String id, ResponseCallback callback ){
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		
		// With a null id the full contact list is read; otherwise "/<id>" narrows it.
		String query = base_url + SEARCH_CONTACT;
		if ( id != null )
			query += "/" + id;
		// Contacts are sorted by "info.lcmt" in descending order.
		query += "?sortby=info.lcmt&order=desc";
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query );
			
	}
	
	/**
	 * Creates a named trainer program from an ordered list of item ids.
	 */
	public void createTrainerProgram( TrainerProgramData data, ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		HashMap<String, Object> mapTp = new HashMap<String, Object>();
        mapTp.put("name", data.name);
        ArrayList<String> ids = new ArrayList<String>();
        // Only item ids are sent, in allItems order; weights and reps are not part of the program.
        for ( int i = 0; i < data.allItems.size(); i++ ) {
        	TrainerProgramItemData item = data.allItems.get(i);
        	ids.add(item.id);
        }
        mapTp.put("progs", new JSONArray(ids));
		
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("tp", new JSONObject(mapTp));
		
		JSONObject json = new JSONObject(map);
		String jsonString = json.toString();
	
		Log.d( "createTrainerProgram", jsonString );
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + CREATE_TRAINER_PROGRAM, jsonString, "POST" );
	}
	
	/**
	 * Lists trainer programs with no filter.
	 */
	public void searchTrainerProgram(ResponseCallback callback) {
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		
		String query = base_url + SEARCH_TRAINER_PROGRAM;
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query );
		
	}
	
	/**
	 * Records a weight-training entry that follows a trainer program, with the program id, set
	 * count and each item's weight and reps.
	 */
	public void createWeightTrainingTP( String id, Date date, TrainerProgramData data, ResponseCallback callback ) {

		HttpLoadTask task = new HttpLoadTask(mContext, callback);	
		HashMap<String, Object> map = new HashMap<String, Object>();
		
		if (id == null)
			id = "me";
		
		HashMap<String, Object> mapWt = new HashMap<String, Object>();
		HashMap<String, Object> mapTp = new HashMap<String, Object>();
		
		mapTp.put("id", data.id);
		mapTp.put("sets", data.sets);
		
		ArrayList<JSONObject> progs = new ArrayList<JSONObject>();
		
		// Each item becomes {"cat","weight","times"}; an item whose put throws JSONException is
		// left out, and the rest are still sent.
		for ( int i = 0; i < data.allItems.size(); i++ ) {
			TrainerProgramItemData item = data.allItems.get(i);
			JSONObject obj = new JSONObject();
			try {
				obj.put("cat", item.id);
				obj.put("weight", item.weight);
				obj.put("times", item.times);
				progs.add(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		mapTp.put("progs", new JSONArray(progs));
		
		mapWt.put("tp", new JSONObject(mapTp));		
		map.put("wt", new JSONObject(mapWt));
		
		String jsonString = new JSONObject(map).toString();
		
		Log.d( "createWeightTrainingTP", jsonString );
	
		Calendar c = Calendar.getInstance();
		c.setTime(date);
	
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		
		// Posts to the same date path as createWeightTraining; the "tp" key inside "wt" is what
		// marks a program entry.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + CREATE_WEIGHT_TRAINING + "/" + id 
				+ "/" + year + "/" + month + "/" + day, jsonString, "POST" );

	}

	
	/**
	 * Replaces one program-based weight entry, picked by data.idx under the given user and date.
	 */
	public void updateWeightTrainingTP( String userId, TrainerProgramData data, int year, int month, int day, ResponseCallback callback ) {
		
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		HashMap<String, Object> map = new HashMap<String, Object>();
		
		if (userId == null)
			userId = "me";
		
		HashMap<String, Object> mapWt = new HashMap<String, Object>();
		HashMap<String, Object> mapTp = new HashMap<String, Object>();
		
		mapTp.put("id", data.id);
		mapTp.put("sets", data.sets);
		
		ArrayList<JSONObject> progs = new ArrayList<JSONObject>();
		
		for ( int i = 0; i < data.allItems.size(); i++ ) {
			TrainerProgramItemData item = data.allItems.get(i);
			JSONObject obj = new JSONObject();
			try {
				obj.put("cat", item.id);
				obj.put("weight", item.weight);
				obj.put("times", item.times);
				progs.add(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		mapTp.put("progs", new JSONArray(progs));
		
		mapWt.put("tp", new JSONObject(mapTp));		
		map.put("wt", new JSONObject(mapWt));
		
		JSONObject json = new JSONObject(map);
		String jsonString = json.toString();

		Log.d( "updateWeightTrainingTP", jsonString );
	    
		// Uses the same update path as updateWeightTraining, with the entry index taken from the
		// program data.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + UPDATE_WEIGHT_TRAINING + "/" + userId 
			+ "/" + year + "/" + month + "/" + day + "/" + data.idx, jsonString, "PUT" );
		
	}

	public void searchAds( ResponseCallback callback ) {
		HttpLoadTask task = new HttpLoadTask(mContext, callback);
		
		// The ad list is read with no parameters.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url + SEARCH_ADS );
		
	}
}
