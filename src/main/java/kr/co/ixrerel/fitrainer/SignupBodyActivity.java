/*
 * Second signup step: gathers height, weight and an activity level for the profile passed in the
 * intent, sends the update, and then opens the trainer or user main screen as a fresh task. The
 * fragment writes its views into the activity's instance fields through the static self, so
 * onCreate must set self before the fragment is created. A dialog choice sets the activity level,
 * and the text watchers on the two fields call checkGoToNext. checkGoToNext enables the done
 * button only when all three values are present and above zero.
 */
package kr.co.ixrerel.fitrainer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import kr.co.ixrerel.fitrainer.api.APIWrapper;
import kr.co.ixrerel.fitrainer.api.ResponseCallback;
import kr.co.ixrerel.fitrainer.datatype.ProfileData;
import kr.co.ixrerel.fitrainer.util.Constant;
import kr.co.ixrerel.fitrainer.util.Log;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupBodyActivity extends BaseActivity {
	
	/**
	 * Lets the static fragment assign views into this activity's instance fields.
	 */
	private static SignupBodyActivity self;
	private ImageView iconHeight;
	private ImageView iconWeight;
	private ImageView iconActivity;
    
    private EditText editHeight;
    private EditText editWeight;
    
    /**
     * Stays 0 until a choice is made in the dialog, and checkGoToNext treats 0 as unchosen.
     */
    private float activity;
    
    private TextView textActivity;
    
    private ProfileData profileData;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_body);
        
        self = this;
        
        initListeners();
        
        setTitle(R.string.signup_title);
        setRightBarButtonText(R.string.done);
        setRightBarButtonEnabled(false);
        
        // Shared with the dialog and doUpdateUser, which both write into it, so the "profile"
        // extra must be present.
        profileData = getIntent().getParcelableExtra("profile");
        
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }
    
    public void onClickActivity(View view){

		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		final String [] cs = getResources().getStringArray(R.array.signup_activity_choice);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_alertdialog, cs);
		ab.setTitle(R.string.signup_choose_activity);
		ab.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				// The tapped row position indexes ACTIVITY_INDEX, so that array must list the
				// values in the same order as signup_activity_choice and be at least as long.
				activity = Constant.ACTIVITY_INDEX[whichButton];
				textActivity.setText(cs[whichButton]);
				textActivity.setTextColor(getResources().getColor(R.color.text));
				iconActivity.setImageResource(R.drawable.ic_activity_r);
				
				profileData.activity = activity;
				checkGoToNext();
				
				dialog.dismiss();
			}
		}).show();
	}
	
	/**
	 * Example: with an activity chosen, height "170" and weight "65.5" enable the button, while a
	 * weight of "0" keeps it disabled.
	 */
	private void checkGoToNext(){
		
    	if(activity > 0 && editWeight.getText().toString().length() > 0 && editHeight.getText().toString().length() > 0){
    		float height, weight;
    		try {
    			height = Float.parseFloat(editHeight.getText().toString());
    			weight = Float.parseFloat(editWeight.getText().toString());
    		} catch (NumberFormatException e) {
    			// A lone "." or "-" is no number yet and counts as no value.
    			height = weight = 0;
    		}
    		if(height > 0 && weight > 0){
    			setRightBarButtonEnabled(true);
    		}
    		else{
    			setRightBarButtonEnabled(false);
    		}
    	}
    	else{
    		setRightBarButtonEnabled(false);
    	}
    }
	
	public void onClickRightBarButton(View view){
		super.onClickRightBarButton(view);
		
		Util.showLoading(this);
		
		doUpdateUser();
	}
	
	/**
	 * Parses the fields without a guard; this relies on the button being enabled only when
	 * checkGoToNext found both values to be numbers above zero.
	 */
	private void doUpdateUser() {
    	
    	APIWrapper api = APIWrapper.getInstance(this);
    	
    	profileData.height = Float.parseFloat(editHeight.getText().toString());
    	profileData.weight = Float.parseFloat(editWeight.getText().toString());
    	profileData.activity = activity;
    	// The picture chosen on the previous step travels in profileImage; updateUser uploads newProfileImage.
    	profileData.newProfileImage = profileData.profileImage;
    	
    	api.updateUser(profileData, new ResponseCallback(){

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
					// The response goes into the shared ProfileData instance, not into
					// profileData. If parsing throws, navigation still happens, using whatever
					// isTrainer already holds.
					ProfileData.getInstance().parseJson(jsonResponse.getJSONObject("result").getJSONObject("data"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				Intent intent;
				
				if(ProfileData.getInstance().isTrainer){
					intent = new Intent(SignupBodyActivity.self, MainTrainerActivity.class);
				}
				else{
					intent = new Intent(SignupBodyActivity.self, MainUserActivity.class);
				}
				// Together these flags start the main screen in a new task and drop the signup
				// screens from the back stack.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			}

		});
    }
	
	/**
	 * Switches the icon between its empty and filled drawable, then recomputes whether the button
	 * is enabled. The weight watcher below works the same way.
	 */
	private TextWatcher heightTextWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
			if(s.length() == 0){
				iconHeight.setImageResource(R.drawable.ic_height_de);
			}
			else{
	    		iconHeight.setImageResource(R.drawable.ic_height_g);
			}
	    	
	    	checkGoToNext();
	    }

	    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
	    public void afterTextChanged(Editable s) { }
	};
	
	private TextWatcher weightTextWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if(s.length() == 0){
				iconWeight.setImageResource(R.drawable.ic_weight_de);
			}
			else{
				iconWeight.setImageResource(R.drawable.ic_weight_y);
			}
			
			checkGoToNext();
	    }

	    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
	    public void afterTextChanged(Editable s) { }
	};

    /**
     * Inflates the form and assigns its views and watchers into the activity through self, which
     * onCreate has already set.
     */
    public static class PlaceholderFragment extends BaseFragment {

        public PlaceholderFragment() { }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_signup_body, container, false);
            
            self.iconHeight = (ImageView) rootView.findViewById(R.id.signup_body_height_icon);
            self.iconWeight = (ImageView) rootView.findViewById(R.id.signup_body_weight_icon);
            self.iconActivity = (ImageView) rootView.findViewById(R.id.signup_body_activity_icon);
            
            self.editHeight = (EditText) rootView.findViewById(R.id.signup_body_height);
            self.editHeight.addTextChangedListener(self.heightTextWatcher);
            self.editWeight = (EditText) rootView.findViewById(R.id.signup_body_weight);
            self.editWeight.addTextChangedListener(self.weightTextWatcher);
            self.textActivity = (TextView) rootView.findViewById(R.id.signup_body_activity);
            
            return rootView;
        }
    }

}
