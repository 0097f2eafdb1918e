/*
 * Lets the user build a list of weight-training sets (weight and repetitions) for one exercise on
 * one date and save them to the server. Two NumberPickers choose a weight from a fixed step table
 * and a repetition count. Add either appends a set or, when a row is selected, overwrites that
 * row, and the inner adapter draws weightDataList. When started with an "exercise" list the screen
 * is in edit mode: the received sets fill both the working list and orgWeightDataList, and saving
 * creates the current sets before deleting the originals by idx. Counters shared with the server
 * callbacks decide when every request has answered and the screen can close.
 */
package kr.co.ixrerel.fitrainer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import kr.co.ixrerel.fitrainer.api.APIWrapper;
import kr.co.ixrerel.fitrainer.api.ResponseCallback;
import kr.co.ixrerel.fitrainer.datatype.WeightData;
import kr.co.ixrerel.fitrainer.datatype.WeightTrainingData;
import kr.co.ixrerel.fitrainer.util.Log;
import kr.co.ixrerel.fitrainer.util.SettingPreference;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONObject;

public class ExerciseWeightInputActivity extends ExerciseDietaryBaseActivity {
    /**
     * Holds the running instance so that anonymous listeners and server callbacks can pass it as
     * the Context.
     */
    private static ExerciseWeightInputActivity self;

    private ListView basketList;
    private NumberPicker pickerWeight;
    private NumberPicker pickerTimes;
    /**
     * Position of the row selected for editing, or -1 when none is selected; the Add button label
     * follows this state.
     */
    private int pickedIndex;

    private ExerciseAdapter adapter;
    private TextView textAdd;
    private String userId;
    private int day;
    private int month;
    private int year;
    private String category;

    private WeightTrainingData weightTrainingData;
    /**
     * The sets this screen was opened with, filled only in edit mode; their idx values are what
     * deleteWeightTraining removes on the server.
     */
    private ArrayList<WeightData> orgWeightDataList = new ArrayList<>();
    private ArrayList<WeightData> weightDataList = new ArrayList<>();
    /**
     * Display strings for the weight picker, where a picker value is an index into this list; the
     * same strings are used to find a weight's index again with indexOf.
     */
    private ArrayList<String> values = new ArrayList<>();
    private View buttonSave;

    /**
     * True when an "exercise" list arrived in the intent, which makes a save finish by deleting
     * the original sets.
     */
    private boolean isEditing;

    /**
     * Number of create answers counted so far in saveWeightTraining; it is reset at the start of
     * each save.
     */
    private int apiCallCount;
    /**
     * Number of delete answers, successes and failures alike, counted so far in
     * deleteWeightTraining.
     */
    private int apiCallCountDelete;
    /**
     * Set when one of the later create requests fails, which keeps the original sets from being
     * deleted afterwards.
     */
    private boolean saveFailed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exercise_weight_input);

        self = this;

        pickedIndex = -1;
        // The exercise being logged; its name becomes the title, and its id keys the remembered
        // picker values.
        weightTrainingData = getIntent().getParcelableExtra("data");

        initListeners();

        setTitle(weightTrainingData.name);
        userId = getIntent().getStringExtra("userid");
        category = getIntent().getStringExtra("category");

        buttonSave = findViewById(R.id.button_save);
        // Save starts disabled and is enabled once the list holds at least one set.
        buttonSave.setEnabled(false);

        ArrayList<WeightData> list = getIntent().getParcelableArrayListExtra("exercise");
        if (list != null) {
            buttonSave.setEnabled(true);
            // Edit mode hides Cancel, shows Delete and relabels Save as done.
            isEditing = true;

            ArrayList<WeightData> receivedData = getIntent().getParcelableArrayListExtra("exercise");
            weightDataList.addAll(receivedData);
            orgWeightDataList.addAll(receivedData);

            findViewById(R.id.button_cancel).setVisibility(View.GONE);
            findViewById(R.id.button_delete).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.button_save)).setText(R.string.done);
        }

        Calendar c = Calendar.getInstance();

        // A missing or zero "date" extra leaves selectedDate unassigned here, and year, month and
        // day then come from the current time.
        Long dateMillis = getIntent().getLongExtra("date", 0);
        if (dateMillis > 0) {
            selectedDate = new Date(dateMillis);
            c.setTime(selectedDate);
        }
        year = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so March gives 2 and is stored as 3; these three fields
        // are used only for the delete requests.
        month = c.get(Calendar.MONTH) + 1;
        day = c.get(Calendar.DAY_OF_MONTH);

        textAdd = (TextView) findViewById(R.id.button_add);
        basketList = (ListView) findViewById(R.id.list);
        basketList.setOnItemClickListener(itemClickListener);
        adapter = new ExerciseAdapter(this);
        basketList.setAdapter(adapter);

        pickerWeight = (NumberPicker)findViewById(R.id.picker_picker1);
        pickerTimes = (NumberPicker)findViewById(R.id.picker_picker2);

        // Builds the weight table: 0 to 14.5 in 0.5 steps (30 entries), 15 to 247.5 in 2.5 steps
        // (94), and 250 to 500 in 5 steps (51), which gives 175 strings such as "0.0", "17.5" and
        // "500.0". The steps are exact in binary, so repeated addition produces no drift.
        int count = 0;
        for (double i=0; i<15; i+=0.5) {
            values.add(String.valueOf(i));
            count++;
        }
        for (double i=15; i<250; i+=2.5) {
            values.add(String.valueOf(i));
            count++;
        }
        for (double i=250; i<=500; i+=5) {
            values.add(String.valueOf(i));
            count++;
        }

        pickerWeight.setDisplayedValues(values.toArray(new String[0]));
        pickerWeight.setMinValue(0);
        // With 175 entries, indexes run from 0 to 174.
        pickerWeight.setMaxValue(count-1);
        pickerTimes.setMinValue(0);
        pickerTimes.setMaxValue(MAX_COUNT);

        // In a new entry, the pickers start at the weight and count last added for this exercise,
        // which onClickAdd stores under the same keys.
        if (!isEditing) {

            // 마지막 값 불러온다.
            double _weight = SettingPreference.getPreferenceDouble(weightTrainingData.id + "_weight2");
            int _count = SettingPreference.getPreferenceInt(weightTrainingData.id + "_count");

            // The stored double is turned back into a string and looked up in the table; a weight
            // that is not in it gives -1 and leaves the picker where it is.
            int _index = values.indexOf(String.valueOf(_weight));
            if (_index >= 0) {
                pickerWeight.setValue(_index);
            }
            pickerTimes.setValue(_count);
        }

        // 숫자 입력시에 바로 포커스를 두도록
        Handler handler = new Handler();
        // Runs 300 ms after onCreate and reaches the EditText inside the weight picker. It selects
        // all text on focus, and the keyboard's Done action moves focus to the times picker.
        // Focusing times and then weight leaves the cursor in the weight field.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                EditText editWeight = Util.findEditText(pickerWeight);

                if (editWeight != null) {
                    editWeight.setSelectAllOnFocus(true);

                    editWeight.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            boolean result = false;

                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                Log.d("IME_ACTION_DONE");

                                Util.focusToEditText(self, pickerTimes);

                                result = true;
                            }
                            return result;
                        }
                    });

                    Util.focusToEditText(self, pickerTimes);
                    Util.focusToEditText(self, pickerWeight);
                }
            }
        }, 300);
    }

    private View.OnClickListener onClickDelete = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the row position as a string, set in getView.
            int index = Integer.valueOf((String) v.getTag());

            weightDataList.remove(index);
            // After a removal the sets are renumbered 1..n, so removing set 2 of 3 turns the old
            // set 3 into set 2.
            for (int i=0; i<weightDataList.size(); i++) {
                weightDataList.get(i).set = i+1;
            }

            // Any selection is cleared because positions have shifted, and the button goes back to
            // add mode.
            adapter.setSelected(-1);
            pickedIndex = -1;
            textAdd.setText(R.string.add2);
            adapter.notifyDataSetChanged();

            buttonSave.setEnabled(weightDataList.size() != 0);
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
            // Tapping the selected row again deselects it and returns the button to add mode.
            if (pickedIndex == position) {
                pickedIndex = -1;
                adapter.setSelected(-1);
                adapter.notifyDataSetChanged();
                textAdd.setText(R.string.add2);
            } else {
                // Tapping another row loads its weight and count into the pickers so that Add
                // overwrites that set.
                WeightData data = weightDataList.get(position);

                int index = values.indexOf(String.valueOf(data.weight));
                pickerWeight.setValue(index);
                pickerTimes.setValue(data.count);

                pickedIndex = position;

                // The highlight is applied on a later pass of the view's message queue, through
                // the adapter's selectedPosition.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.setSelected(true);
                        adapter.setSelected(position);
                        adapter.notifyDataSetChanged();
                    }
                });

                textAdd.setText(R.string.edit);
            }
        }
    };

    public void onClickAdd(View view) {
        pickerWeight.clearFocus();
        pickerTimes.clearFocus();

        // Reads the weight from the display table at the picker's index, for example index 30
        // gives 15.0.
        double weight = Double.valueOf(values.get(pickerWeight.getValue()));
        int times = pickerTimes.getValue();
        int set = weightDataList.size()+1;

        // Remembers the last weight and count per exercise so the next new entry starts with them.
        SettingPreference.setPreference(weightTrainingData.id+"_weight2", weight);
        SettingPreference.setPreference(weightTrainingData.id+"_count", times);

        WeightData newData = new WeightData(null, weightTrainingData.id, weightTrainingData.part, weightTrainingData.name, weight, times, set);

        // The mode is decided by the button's current label: the edit label means the row at
        // pickedIndex is changed in place, keeping its set number, and newData is not used.
        if (textAdd.getText().toString().equals(getResources().getString(R.string.edit))) {
            // 수정
            WeightData data = weightDataList.get(pickedIndex);
            data.weight = weight;
            data.count = times;

            adapter.setSelected(-1);
            pickedIndex = -1;
            textAdd.setText(R.string.add2);
            adapter.notifyDataSetChanged();
        } else {
            // A new set gets the next number, size+1, and the list scrolls to show it.
            weightDataList.add(newData);
            adapter.notifyDataSetChanged();
            basketList.setSelection(adapter.getCount()-1);
        }

        buttonSave.setEnabled(true);
    }

    public void onClickCancel(View view) {
        finish();
    }

    public void onClickDelete(View view) {
        deleteWeightTraining();
    }

    /**
     * The current list is created. In edit mode the original sets are deleted only after all of it
     * has been saved (see saveWeightTraining), so a failed save keeps them.
     */
    public void onClickSave(View view) {
        saveWeightTraining();
    }

    private void deleteWeightTraining() {
        Util.showLoading(self);

        apiCallCountDelete = 0;

        // Sends one delete per original set and does not wait between them. If orgWeightDataList
        // is empty, no request is sent.
        for (int i=0; i<orgWeightDataList.size(); i++) {
            APIWrapper.getInstance(self).deleteWeightTraining(userId, year, month, day, orgWeightDataList.get(i).idx, new ResponseCallback() {
                @Override
                public void onError(int errorCode, String errorMsg) {
                    showError(errorCode, errorMsg);

                    // Failures are counted too, so the screen closes once every request has
                    // answered, whatever the outcome.
                    apiCallCountDelete++;

                    if (apiCallCountDelete >= orgWeightDataList.size()) {
                        Util.hideLoading(self);
                        Util.sendBroadcastRefresh(self);
                        finish();
                    }
                }

                @Override
                public void onDataReceived(JSONObject jsonResponse) {
                    apiCallCountDelete++;

                    // Whichever answer comes last decides the outcome: with two sets where the
                    // first fails and the second succeeds, the count reaches 2 in this branch and
                    // the success toast is shown.
                    if (apiCallCountDelete >= orgWeightDataList.size()) {
                        Util.hideLoading(self);
                        Util.makeToast(self, R.string.success_save, Toast.LENGTH_SHORT).show();
                        Util.sendBroadcastRefresh(self);
                        finish();
                    }

                }
            });
        }
    }

    /**
     * Creates the first set alone. Only after it succeeds are the remaining sets sent, all at
     * once. The counter counts the first success plus every later answer. Example with 3 sets: the
     * first success gives 1, which is less than 3, so sets 2 and 3 are sent, and their two answers
     * bring the count to 3, which finishes. With one set, the first success finishes at once. If
     * the first request fails, no other set is sent. In edit mode, when every set has been saved,
     * the original sets are deleted and those answers close the screen.
     */
    private void saveWeightTraining() {
        Util.showLoading(self);

        final APIWrapper api = APIWrapper.getInstance(self);

        apiCallCount = 0;

        // An empty list sends nothing; the Save button is normally disabled in that case.
        if (weightDataList.size() > 0) {
            api.createWeightTraining(userId, selectedDate, weightDataList.get(0), new ResponseCallback() {
                @Override
                public void onError(int errorCode, String errorMsg) {
                    Util.hideLoading(self);
                    showError(errorCode, errorMsg);
                }

                @Override
                public void onDataReceived(JSONObject jsonResponse) {
                    apiCallCount++;

                    // In edit mode the screen is not closed here; the answers from
                    // deleteWeightTraining close it.
                    if (apiCallCount >= weightDataList.size() && isEditing) {
                        // 저장되어 있던 운동 데이터를 지운다
                        deleteWeightTraining();
                    } else if (apiCallCount >= weightDataList.size()) {
                        Util.hideLoading(self);
                        Util.makeToast(self, R.string.success_save, Toast.LENGTH_SHORT).show();
                        setResult(RESULT_REFRESH_REQUIRED, getIntent());

                        Util.sendBroadcastRefresh(self);
                        finish();
                    } else {
                        for (int i = 1; i < weightDataList.size(); i++) {
                            api.createWeightTraining(userId, selectedDate, weightDataList.get(i), new ResponseCallback() {
                                @Override
                                public void onError(int errorCode, String errorMsg) {
                                    // A failed later set still counts toward the total, so the
                                    // screen closes once all have answered, without the success
                                    // toast.
                                    showError(errorCode, errorMsg);
                                    saveFailed = true;

                                    apiCallCount++;
                                    if (apiCallCount >= weightDataList.size()) {
                                        Util.hideLoading(self);
                                        setResult(RESULT_REFRESH_REQUIRED, getIntent());

                                        Util.sendBroadcastRefresh(self);
                                        finish();
                                    }
                                }

                                @Override
                                public void onDataReceived(JSONObject jsonResponse) {
                                    apiCallCount++;

                                    // saveFailed is checked only here; the first-request branch
                                    // reaches deletion only when there is a single set.
                                    if (apiCallCount >= weightDataList.size() && isEditing && !saveFailed) {
                                        deleteWeightTraining();
                                    } else if (apiCallCount >= weightDataList.size()) {
                                        Util.hideLoading(self);
                                        Util.makeToast(self, R.string.success_save, Toast.LENGTH_SHORT).show();
                                        setResult(RESULT_REFRESH_REQUIRED, getIntent());

                                        Util.sendBroadcastRefresh(self);
                                        finish();
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Draws weightDataList rows showing the set number, weight with unit and repetition count,
     * plus a delete control. The row at selectedPosition is highlighted.
     */
    public class ExerciseAdapter extends BaseAdapter {

        private Activity activity;
        private LayoutInflater inflater = null;
        /**
         * -1 means no row is highlighted.
         */
        private int selectedPosition = -1;

        public ExerciseAdapter(Activity context) {
            activity = context;
            inflater = (LayoutInflater)activity.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Each count query also shows or hides the empty-list view, so that view follows every
            // notifyDataSetChanged.
            if (weightDataList.size() > 0) {
                activity.findViewById(R.id.list_empty).setVisibility(View.GONE);
            } else {
                activity.findViewById(R.id.list_empty).setVisibility(View.VISIBLE);
            }
            return weightDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return weightDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public void setSelected(int position) {
            selectedPosition = position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View vi = convertView;
            // A recycled row is reused as is; every field below is set again, so no stale values
            // remain.
            if (convertView == null)
                vi = inflater.inflate(R.layout.list_weight_basket, null);

            if (position == selectedPosition) {
                vi.setBackgroundColor(ExerciseWeightInputActivity.this.getResources().getColor(R.color.selected));
            } else {
                vi.setBackgroundColor(ExerciseWeightInputActivity.this.getResources().getColor(R.color.white));
            }

            WeightData data = weightDataList.get(position);

            TextView text = (TextView) vi.findViewById(R.id.set);
            text.setText(data.set + ExerciseWeightInputActivity.this.getResources().getString(R.string.exercise_set));

            TextView weight = (TextView) vi.findViewById(R.id.weight);
            weight.setText(Util.getBeautifiedNumberString(data.weight) + Util.getWeightUnit(self));

            TextView times = (TextView) vi.findViewById(R.id.times);
            times.setText(data.count + ExerciseWeightInputActivity.this.getResources().getString(R.string.times));

            View delete = vi.findViewById(R.id.basket_delete);
            // Position is stored as a string tag for onClickDelete; it is rewritten on every bind
            // because recycled rows move.
            delete.setTag("" + position);
            delete.setOnClickListener(onClickDelete);

            return vi;
        }
    }
}
