/*
 * Shared base for the exercise and dietary entry screens: it keeps the slacktivism checkbox in a
 * preference, lists comments through CommentAdapter, builds a weight/count/set picker dialog, and
 * scales food nutrition to an entered amount. loadComments remembers the id and type it was given,
 * so deleting a comment can reload the same list. The adapter reads the shared commentData list,
 * so a subclass must assign adapter before comments are loaded or cleared. The weight dialog keeps
 * its three pickers in fields, so getPicked* and the positive-click listener only work after
 * getWeightAlertDialogBuilder has run, and they read the most recently built dialog.
 */
package kr.co.ixrerel.fitrainer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.ArrayList;

import kr.co.ixrerel.fitrainer.api.APIWrapper;
import kr.co.ixrerel.fitrainer.api.ResponseCallback;
import kr.co.ixrerel.fitrainer.datatype.CommentData;
import kr.co.ixrerel.fitrainer.datatype.DietaryData;
import kr.co.ixrerel.fitrainer.datatype.FoodData;
import kr.co.ixrerel.fitrainer.util.Log;
import kr.co.ixrerel.fitrainer.util.SettingPreference;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExerciseDietaryBaseActivity extends BaseActivity {

    /**
     * Upper bounds of the weight, count and set pickers in the weight dialog; they are non-final
     * fields, so a subclass can change them before building the dialog.
     */
    protected int MAX_WEIGHT = 200;
    protected int MAX_COUNT = 100;
    protected int MAX_SET = 20;
    protected int MAX_HOUR = 9;
    protected int MAX_MINUTE = 59;
    /**
     * Mirrors the "is_slacktivism" preference: read once in onCreate and kept in step by the
     * checkbox wired in setSlacktivism.
     */
    protected boolean isSlacktivismOn;
    protected ArrayList<CommentData> commentData = new ArrayList<CommentData>();
    protected CommentAdapter adapter;

    private NumberPicker pickerWeight;
    private NumberPicker pickerCount;
    private NumberPicker pickerSet;
    private NumberPicker pickerHour;
    private NumberPicker pickerMinute;
    /**
     * Exercise id of the last built weight dialog; DialogWeightPositiveClickListener uses it as
     * the key prefix when saving.
     */
    private String _exerciseId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isSlacktivismOn = SettingPreference.getPreferenceBoolean("is_slacktivism");
    }

    /**
     * Reads the outer commentData list directly and holds no list of its own, so calling
     * notifyDataSetChanged after changing commentData is enough to refresh the rows.
     */
    public class CommentAdapter extends BaseAdapter {
        private Activity activity;
        private LayoutInflater inflater = null;

        public CommentAdapter(Activity activity) {
            this.activity = activity;
            inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public int getCount() {
            return commentData.size();
        }
        @Override
        public Object getItem(int position) {
            return null;
        }
        @Override
        public long getItemId(int position) {
            return 0;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are reused; every field below is set again on each call so a recycled row
            // shows nothing from its previous comment.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_comment, null);
            }
            CommentData data = commentData.get(position);
            RoundedImageView image = (RoundedImageView) convertView.findViewById(R.id.image);
            TextView name = (TextView) convertView.findViewById(R.id.name);
            name.setText(data.userName);
            TextView time = (TextView) convertView.findViewById(R.id.time);
            time.setText(Util.getTimeElapsedString(activity, data.date));
            TextView text = (TextView) convertView.findViewById(R.id.text);
            text.setText(data.text);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) text.getLayoutParams();

            Util.showProfileImage(data.thumbUrl, image);
            View deleteButton = convertView.findViewById(R.id.delete);
            // The button carries its CommentData as a tag, which onClickDeleteComment reads back
            // to know which comment to delete.
            deleteButton.setTag(data);
            // The delete button shows only when the comment's author id equals the stored "uid"
            // preference; a null userId would throw here.
            deleteButton.setVisibility(data.userId.equals(SettingPreference.getPreference("uid")) ? View.VISIBLE : View.GONE);
            deleteButton.setOnClickListener(onClickDeleteComment);

            text.setLayoutParams(lp);
            return convertView;
        }
    }

    /**
     * Each toggle is written to the preference at once, so the next screen that calls this starts
     * with the latest choice.
     */
    public void setSlacktivism(View rootView) {
        CheckBox checkSlack = (CheckBox) rootView.findViewById(R.id.slacktivism_check);
        checkSlack.setChecked(isSlacktivismOn);
        checkSlack.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isSlacktivismOn = isChecked;
                SettingPreference.setPreference("is_slacktivism", isChecked);
            }
        });
    }

    /**
     * Needs adapter to be set, otherwise the notify call throws.
     */
    public void clearComments() {
        commentData.clear();
        adapter.notifyDataSetChanged();
    }

    /** Deletes the user's own comment that the clicked button carries, then lists the comments again. */
    private View.OnClickListener onClickDeleteComment = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CommentData data = (CommentData) v.getTag();
            APIWrapper.getInstance(ExerciseDietaryBaseActivity.this).deleteComment(data.id, new ResponseCallback() {
                @Override
                public void onError(int errorCode, String errorMsg) {
                    showError(errorCode, errorMsg);
                }

                @Override
                public void onDataReceived(JSONObject jsonResponse) {
                    // The reload uses the id and type remembered by the last loadComments call; on
                    // error the list is left as it was and the error is shown.
                    loadComments(commentsId, commentsType);
                }
            });
        }
    };
    private String commentsId, commentsType;

    /**
     * On failure the list is emptied; on success it is rebuilt from the response's result.data
     * array.
     */
    public void loadComments(String id, String type) {
        commentsId = id;
        commentsType = type;
        APIWrapper.getInstance(this).searchComments(id, type, new ResponseCallback() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                clearComments();
            }

            @Override
            public void onDataReceived(JSONObject jsonResponse) {
                // Cleared before parsing, so a JSONException at one item keeps the comments parsed
                // before it and drops the rest; the adapter is notified either way.
                commentData.clear();
                try {
                    JSONArray array = jsonResponse.getJSONObject("result").getJSONArray("data");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        JSONObject user = obj.getJSONObject("own").getJSONObject("USER");
                        // The profile object is optional: without it the thumbnail url is null,
                        // while a missing comment text becomes an empty string through optString.
                        JSONObject profile = user.optJSONObject("profile");
                        commentData.add(new CommentData(obj.getString("id"), Util.getDateFromISODateString(obj.getString("created_at")),
                                user.getString("id"), user.getString("nick"), profile == null ? null : profile.optString("thumb"),
                                obj.getJSONObject("cmt").optString("txt")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Saves the three picker values under keys prefixed with the exercise id of the last built
     * dialog; getWeightAlertDialogBuilder later reads them back as defaults for that exercise.
     */
    public class DialogWeightPositiveClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Clearing focus commits any value still being typed before the pickers are read.
            pickerWeight.clearFocus();
            pickerCount.clearFocus();
            pickerSet.clearFocus();
            SettingPreference.setPreference(_exerciseId + "_weight", pickerWeight.getValue());
            SettingPreference.setPreference(_exerciseId + "_count", pickerCount.getValue());
            SettingPreference.setPreference(_exerciseId + "_set", pickerSet.getValue());
            dialog.dismiss();
        }
    };

    protected AlertDialog.Builder getWeightAlertDialogBuilder(String exerciseId, String exerciseName) {
        // Passing zeros makes every picker start from the values saved for this exercise.
        return getWeightAlertDialogBuilder(exerciseId, exerciseName, 0, 0, 0);
    }

    protected AlertDialog.Builder getWeightAlertDialogBuilder(String exerciseId, String exerciseName, int weight, int count, int set) {
        _exerciseId = exerciseId;
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.view_exercise_picker_weight, null);

        // An argument of 0 falls back to the saved value, e.g. weight 0 with a saved "<id>_weight"
        // of 40 starts the picker at 40, so an explicit start value of 0 can't be passed.
        final int finalWeight = (weight == 0? SettingPreference.getPreferenceInt(exerciseId + "_weight") : weight);
        final int finalCount = (count == 0? SettingPreference.getPreferenceInt(exerciseId + "_count") : count);
        final int finalSet = (set == 0? SettingPreference.getPreferenceInt(exerciseId + "_set") : set);

        pickerWeight = (NumberPicker) view.findViewById(R.id.picker_picker1);
        pickerWeight.setMinValue(0);
        pickerWeight.setMaxValue(MAX_WEIGHT);
        pickerWeight.setValue(finalWeight);

        pickerCount = (NumberPicker) view.findViewById(R.id.picker_picker2);
        pickerCount.setMinValue(0);
        pickerCount.setMaxValue(MAX_COUNT);
        pickerCount.setValue(finalCount);

        pickerSet = (NumberPicker) view.findViewById(R.id.picker_picker3);
        pickerSet.setMinValue(0);
        pickerSet.setMaxValue(MAX_SET);
        pickerSet.setValue(finalSet);

        // After 300 ms the weight field gets focus, Done on the weight field moves focus to count,
        // and Done on count moves it to set; a picker without an inner EditText is skipped.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                EditText v = Util.findEditText(pickerWeight);
                if (v != null) {
                    v.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            boolean handled = false;
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                Log.d("IME_ACTION_DONE");
                                Util.focusToEditText(ExerciseDietaryBaseActivity.this, pickerCount);
                                handled = true;
                            }
                            return handled;
                        }
                    });
                    Util.focusToEditText(ExerciseDietaryBaseActivity.this, pickerWeight);
                }

                v = Util.findEditText(pickerCount);
                if (v != null) {
                    v.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            boolean handled = false;
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                Util.focusToEditText(ExerciseDietaryBaseActivity.this, pickerSet);
                                handled = true;
                            }
                            return handled;
                        }
                    });
                }
            }
        }, 300);

        // Returned as a builder without buttons, so the caller adds them and shows the dialog,
        // e.g. with DialogWeightPositiveClickListener as the positive button.
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle(exerciseName);
        ab.setView(view);
        return ab;
    }

    /**
     * Each getter clears focus first so a half-typed number is committed before its value is read.
     */
    protected int getPickedWeight() {
        pickerWeight.clearFocus();
        return pickerWeight.getValue();
    }

    protected int getPickedCount() {
        pickerCount.clearFocus();
        return pickerCount.getValue();
    }

    protected int getPickedSet() {
        pickerSet.clearFocus();
        return pickerSet.getValue();
    }

    protected DietaryData getDietaryData(FoodData data, float amount, String pickerString) {
        Log.d("getDietaryData: foodData=" + data.toString());
        Log.d("getDietaryData: amount=" + amount);

        String unit;
        float intake;
        double calorie;
        // A missing capacity (NaN, or 0 when the food has no "cap") is treated as 1.
        final double sCap = (!(data.capacity > 0)? 1d : data.capacity);
        double multiplier;

        // When the picker unit equals capUnit, the amount is in capacity units: capacity 200 and
        // amount 100 give intake 100 and multiplier 0.5.
        if (data.capUnit != null && data.capUnit.equals(pickerString)) {
            // Picker => Capacity
            unit = data.capUnit;
            intake = amount;
            multiplier = amount / sCap;
        } else {
            // Picker => Serving
            unit = data.servingUnit;
            intake = (float)(amount * sCap / data.serving);
            // A serving of 0 makes the intake and the multiplier Infinity or NaN.
            multiplier = amount / data.serving;
        }

        // Calories and the four nutrients all scale by the same multiplier; the results go into
        // newData, built from data, and data's own fields aren't assigned here.
        calorie = data.calorie * multiplier;
        FoodData newData = new FoodData(data);
        newData.sodium = data.sodium * multiplier;
        newData.carbohydrate = data.carbohydrate * multiplier;
        newData.protein = data.protein * multiplier;
        newData.fat = data.fat * multiplier;

        Log.d("intake=" + intake + ", calorie=" + calorie + ", unit=" + unit);
        // The first two fields are left null for the caller to fill.
        return new DietaryData(null, null, intake, calorie, unit, newData);
    }

    protected void addToBasket(FoodData food, float intake, double calorie, String unit) {
    }
}
