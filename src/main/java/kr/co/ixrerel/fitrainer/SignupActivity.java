/*
 * Collects an email and password for a new account, creates it on the server, logs straight in,
 * then opens SignupProfileActivity with the resulting profile. The activity and its fragment share
 * state through static fields: the fragment assigns the views, and the static text watchers and
 * editor listener read them and reach the activity through self. The chain is ordered:
 * tryToGoToNext validates the input, goToNext calls createUser, and only that call's success runs
 * doLogin, which stores login preferences and registers the device. The right bar button is
 * enabled only while both fields hold text.
 */
package kr.co.ixrerel.fitrainer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import kr.co.ixrerel.fitrainer.api.APIWrapper;
import kr.co.ixrerel.fitrainer.api.HttpLoadTask;
import kr.co.ixrerel.fitrainer.api.ResponseCallback;
import kr.co.ixrerel.fitrainer.datatype.ProfileData;
import kr.co.ixrerel.fitrainer.util.Log;
import kr.co.ixrerel.fitrainer.util.SettingPreference;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends BaseActivity {
	
	/**
	 * Static handle to the current activity so the static watchers, the editor listener and the
	 * API callbacks can call its methods. It is set in onCreate before the fragment is added.
	 */
	private static SignupActivity self;
	/**
	 * Static so the static fragment can assign these views and the static watchers can read them.
	 * They are null until the fragment's onCreateView has run.
	 */
	private static ImageView iconEmail;
    private static ImageView iconPassword;
    
    private static EditText editEmail;
    private static EditText editPassword;
    /**
     * When set, the fragment fills in the email field with this value and locks it. It must be
     * assigned before the fragment builds its view.
     */
    private static String defaultEmail;
    
    private ProfileData profileData;
    /**
     * Sent to createUser and copied into the profile. It is null when the intent has no "fb_token"
     * extra.
     */
    private String fbToken;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        
        self = this;
        
        initListeners();
        
        setTitle(R.string.signup_title);
        showRightBarButton(true);
		// The button starts disabled; checkGoToNext turns it on once both fields hold text.
		setRightBarButtonEnabled(false);
		
		// Read here, before the fragment transaction, because the fragment's onCreateView reads
		// defaultEmail.
		defaultEmail = getIntent().getStringExtra("email");
		fbToken = getIntent().getStringExtra("fb_token");
        
        // On recreation the fragment manager restores the existing fragment, so adding another
        // would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }
    
    public void onClickRightBarButton(View view){
		super.onClickRightBarButton(view);
		
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editEmail.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(editPassword.getWindowToken(), 0);
		
		tryToGoToNext();
	}
    
    public void onClickEULA(View view){
		Intent intent = new Intent(SignupActivity.this, SettingsEulaActivity.class);
		intent.putExtra("title", R.string.signup_eula);
		intent.putExtra("url", "https://api.company.example/eula.html");
		startActivity(intent);
	}
    
    public void onClickPrivacy(View view){
		Intent intent = new Intent(SignupActivity.this, SettingsEulaActivity.class);
		intent.putExtra("title", R.string.signup_tos);
		intent.putExtra("url", "https://api.company.example/tos.html");
		startActivity(intent);
	}
    
    /**
     * Second step, run only after createUser succeeds: it logs in with the same credentials,
     * stores the returned profile and the login preferences, registers the device and opens the
     * profile step with profileData.
     */
    private void doLogin() {
    	
    	APIWrapper api = APIWrapper.getInstance(this);
    	// Captured before the asynchronous call so the callback stores the email that was sent.
    	final String name = profileData.email;
    	api.login(profileData.email, profileData.password, true, new ResponseCallback(){

			public void onError(int errorCode, String errorMsg) {
				Log.i(errorMsg);
				
				Util.hideLoading(self);
				Util.makeToast(self, errorMsg, Toast.LENGTH_LONG).show();
			}

			public void onDataReceived(JSONObject jsonResponse) {
				Log.i(jsonResponse.toString());
				
				Util.hideLoading(self);
				
				//PARSING 
				try {
					// If parsing throws, the stack trace is printed and the flow still continues
					// with whatever profileData already holds.
					profileData.parseJson(jsonResponse.getJSONObject("result").getJSONObject("data"));
					profileData.writeToPreference(self);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				SettingPreference.setPreference("login_type", "email");
				SettingPreference.setPreference("login_name", name);
				
				Intent intent = new Intent(SignupActivity.this, SignupProfileActivity.class);
				intent.putExtra("profile", profileData);
				
				// The uid is read from the shared ProfileData instance, not from the local
				// profileData field.
				SettingPreference.setPreference("uid", ProfileData.getInstance().id);
				
				String token = SettingPreference.getPreference("token");
				// The device registration result is ignored in both callbacks, and startActivity
				// below does not wait for it.
				api.createDevice(token, SettingPreference.getPreferenceBoolean("use_push"), new ResponseCallback(){
	
					public void onError(int errorCode, String errorMsg) {
					}
	
					public void onDataReceived(JSONObject jsonResponse) {
					}
	
				});
				
				startActivity(intent);
			}

		});
    }
    
    /**
     * Builds a fresh ProfileData from the fields and creates the account. On success the chain
     * continues in doLogin; on error the loading indicator is hidden and a toast is shown.
     */
    private void goToNext(){

    	profileData = ProfileData.createInstance();
    	profileData.email = editEmail.getText().toString();
		profileData.password = editPassword.getText().toString();
		profileData.fbToken = fbToken;
		
    	onHideKeyboard(null);
		
		// Clearing the session id and cookie first means neither createUser nor the following
		// login carries an earlier session.
		SettingPreference.clearSessionId();
		HttpLoadTask.clearCookie();
		
		final APIWrapper api = APIWrapper.getInstance(this);
		Util.showLoading(this);
		
		TelephonyManager tMgr =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// getLine1Number can return null or an empty string, depending on the device and SIM; the
		// value is passed on as it is.
		String tel = tMgr.getLine1Number();

		api.createUser(profileData.email, profileData.password, fbToken, tel, new ResponseCallback(){

			public void onError(int errorCode, String errorMsg) {
				Log.i(errorMsg);
				
				Util.hideLoading(self);
				
				// ERROR_EXISTING_EMAIL gets the localized message. Any other code shows
				// the server's text.
				if(errorCode == APIWrapper.ERROR_EXISTING_EMAIL){
					Util.makeToast(self, R.string.signup_alert_existing_email, Toast.LENGTH_LONG).show();
				}
				else{
					Util.makeToast(self, errorMsg, Toast.LENGTH_LONG).show();
				}
			}

			public void onDataReceived(JSONObject jsonResponse) {
				Log.i(jsonResponse.toString());
				
				doLogin();
			}

		});
    }
    
    /**
     * Only checks for non-empty text; format and length rules wait for tryToGoToNext. Example:
     * email "a" with an empty password leaves the button disabled.
     */
    private static void checkGoToNext(){
    	if(editEmail.getText().toString().length() > 0 && editPassword.getText().toString().length() > 0){
    		self.setRightBarButtonEnabled(true);
    	}
    	else{
    		self.setRightBarButtonEnabled(false);
    	}
    }
    
    /**
     * Checks run in order and the first failure shows its toast. Example: a valid email with a
     * 5-character password gets the minimum message, 17 characters gets the maximum message, and 6
     * to 16 characters proceed to goToNext.
     */
    private void tryToGoToNext(){
    	
    	String email = editEmail.getText().toString();
    	String password;
    	int len;

		if(!Util.isValidEmail(email)){
			Util.makeToast(this, R.string.signup_invalid_email, Toast.LENGTH_LONG).show();
		}
		else{
			password = editPassword.getText().toString();
			
			len = password.length();
			if(len < 6){
				Util.makeToast(this, R.string.signup_invalid_password_min, Toast.LENGTH_LONG).show();
			}
			else if(len > 16){
				Util.makeToast(this, R.string.signup_invalid_password_max, Toast.LENGTH_LONG).show();
			}
			else{
				goToNext();
			}
		}
    }
    
    public void onHideKeyboard(View view){
    	InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editEmail.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(editPassword.getWindowToken(), 0);
    }
	
	/**
	 * Fires for every editor action on the password field. Returning false leaves the event
	 * unconsumed, so the default handling for that action still runs.
	 */
	public static TextView.OnEditorActionListener editActionListener = new TextView.OnEditorActionListener() {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			self.tryToGoToNext();
			return false;
		}
	};
	
	/**
	 * Switches the icon between its empty and filled drawable on every change, then recomputes
	 * whether the button is enabled.
	 */
	static TextWatcher emailTextWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if(s.length() == 0){
				iconEmail.setImageResource(R.drawable.ic_email_de);
			}
			else{
	    		iconEmail.setImageResource(R.drawable.ic_email_g);
			}
	    	checkGoToNext();
	    }

	    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
	    public void afterTextChanged(Editable s) { }
	};
	
	static TextWatcher passwordTextWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if(s.length() == 0){
				iconPassword.setImageResource(R.drawable.ic_password_de);
			}
			else{
				iconPassword.setImageResource(R.drawable.ic_password_p);
			}
	    	checkGoToNext();
	    }

	    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
	    public void afterTextChanged(Editable s) { }
	};


    /**
     * Inflates the form, publishes its views into the activity's static fields, attaches the
     * watchers and sets the initial focus.
     */
    public static class PlaceholderFragment extends BaseFragment {

        public PlaceholderFragment() { }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_signup, container, false);
            
            iconEmail = (ImageView) rootView.findViewById(R.id.signup_email_icon);
            iconPassword = (ImageView) rootView.findViewById(R.id.signup_password_icon);
            
            editEmail = (EditText) rootView.findViewById(R.id.signup_email);
        	editPassword = (EditText) rootView.findViewById(R.id.signup_password);
        	
        	editEmail.addTextChangedListener(emailTextWatcher);
        	editPassword.addTextChangedListener(passwordTextWatcher);
            
            editEmail.requestFocus();
            editPassword.setOnEditorActionListener(editActionListener);
            
            EditText edit;
            
            // setText runs emailTextWatcher, which reads editPassword, so both fields must already
            // be assigned by this point.
            if(defaultEmail != null){
            	editEmail.setEnabled(false);
            	editEmail.setText(defaultEmail);
            	editPassword.requestFocus();
            	edit = editPassword;
            }
            else{
            	edit = editEmail;
            }

            // Final copy so the delayed Runnable can capture whichever field got focus.
            final EditText focusEdit = edit;
			// The 200 ms delay lets the view attach and take focus before the keyboard is
			// requested.
			Handler handler = new Handler();
	        handler.postDelayed(new Runnable() { 
	            public void run() { 
	            	InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(INPUT_METHOD_SERVICE);
					imm.showSoftInput(focusEdit, InputMethodManager.SHOW_IMPLICIT);
	            } 
	        }, 200); 
            
            return rootView;
        }
    }

}
