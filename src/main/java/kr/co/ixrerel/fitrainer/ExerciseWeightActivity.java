/*
 * Shows one user's weight-training log for a single day, lets them add, edit or delete entries,
 * and holds a comment thread for that day's record. onCreate reads the user, trainer-mode flag and
 * date from the intent, and the fragment builds the layout. The fragment then makes sure the
 * category list is loaded before calling loadCategories and loadUserWeightTrainingInfo. Each
 * server response goes through parseJson into weightData and tpData, and reconstructView then
 * rebuilds every category row from those lists. Successful create, update and delete calls set
 * isModified, so back navigation returns RESULT_REFRESH_REQUIRED to the caller. The static self
 * field lets the static fragment and the callbacks reach the live activity.
 */
package kr.co.ixrerel.fitrainer;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import kr.co.ixrerel.fitrainer.api.APIWrapper;
import kr.co.ixrerel.fitrainer.api.ResponseCallback;
import kr.co.ixrerel.fitrainer.datatype.TrainerProgramData;
import kr.co.ixrerel.fitrainer.datatype.TrainerProgramItemData;
import kr.co.ixrerel.fitrainer.datatype.WeightCategories;
import kr.co.ixrerel.fitrainer.datatype.WeightData;
import kr.co.ixrerel.fitrainer.datatype.WeightSlacktivismData;
import kr.co.ixrerel.fitrainer.datatype.WeightTrainingData;
import kr.co.ixrerel.fitrainer.util.Log;
import kr.co.ixrerel.fitrainer.util.SettingPreference;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields such as selectedDate, isSlacktivismOn and adapter, and helpers such as showCalendar,
 * loadComments, clearComments and showError, are inherited rather than declared here.
 */
public class ExerciseWeightActivity extends ExerciseDietaryBaseActivity {

    /**
     * Assigned in onCreate before the fragment is added, because PlaceholderFragment.onCreateView
     * and the callbacks dereference it. It points at the most recently created instance.
     */
    private static ExerciseWeightActivity self;
    private View rootView;
    private RelativeLayout headerView;
    private EditText editComment;
    private ListView listComment;

    /**
     * Holds the day's entries from the last parseJson. reconstructView removes grouped duplicates
     * from it in place, so after a rebuild it keeps one entry per exercise group plus each
     * slacktivism entry.
     */
    private ArrayList<WeightData> weightData = new ArrayList<WeightData>();
    /**
     * Trainer program entries from the last response, drawn under the category tagged "T".
     */
    private ArrayList<TrainerProgramData> tpData = new ArrayList<TrainerProgramData>();

    /**
     * Server id of the day's record, used as the comment target. It is set to null when the daily
     * search returns 404.
     */
    private String id;
    private String userId;

    /**
     * month is 1-based, matching what the daily search, update and delete calls receive.
     */
    private int year, month, day;

    /**
     * Request code for the add flow. Edit screens are started with 0, so their results only reach
     * the resultCode branch of onActivityResult.
     */
    private int REQUEST_CHOOSE = 100;
    /**
     * View-id scheme: the header wrapper uses this id, category rows use VIEW_ID_BASE_PART plus
     * their index, and item views inside a category wrapper use VIEW_ID_BASE_DETAIL plus their
     * position. It is static because the static fragment reads it.
     */
    private static int VIEW_ID_BASE_WRAPPER = 3000;
    /**
     * Row id minus this base gives the category index. For example, row id 1002 maps to index 2 in
     * onClickAdd.
     */
    private int VIEW_ID_BASE_PART = 1000;
    /**
     * Item ids restart from this base in every category wrapper. Counting ids upward from it
     * therefore gives the item count, and each item can be placed BELOW the previous id.
     */
    private int VIEW_ID_BASE_DETAIL = 2000;

    /**
     * Records the id of the category row whose arrow or add button was clicked last.
     */
    private int selectedViewId;

    /**
     * Set by every successful save, update or delete. Both back paths turn it into
     * RESULT_REFRESH_REQUIRED.
     */
    private boolean isModified;
    /**
     * Read from the "in_pt" extra, defaulting to false. Together with slacktivism mode it decides
     * whether the trainer program add button is enabled.
     */
    private boolean inPT;

    /**
     * Remembers, per category code, whether the user last expanded or collapsed that category. It
     * is needed because updateCategoryTitle unfolds every non-empty category on each rebuild, and
     * reconstructView re-applies the collapsed ones afterwards.
     */
    private HashMap<String, Boolean> mapOpenStatus = new HashMap<String, Boolean>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exercise_weight);

        // Must run before the fragment transaction below, because the fragment's onCreateView
        // writes into self's fields.
        self = this;

        // Listens for local "broadcast" intents until onDestroy unregisters the receiver. Only a
        // "refresh" message triggers a reload.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("broadcast");
        LocalBroadcastManager.getInstance(this).registerReceiver(mIntentReceiver, intentFilter);

        userId = getIntent().getStringExtra("userid");
        inPT = getIntent().getBooleanExtra("in_pt", false);

        adapter = new CommentAdapter(this);

        Calendar c = Calendar.getInstance();
        // The date extra is in epoch milliseconds. When it is missing or 0, selectedDate is not
        // touched, and year, month and day come from the current time.
        Long dateMillis = getIntent().getLongExtra("date", 0);
        if (dateMillis > 0) {
            selectedDate = new Date(dateMillis);
            c.setTime(selectedDate);
        }

        year = c.get(Calendar.YEAR);
        // Note: January has value of 0
        month = c.get(Calendar.MONTH) + 1;
        day = c.get(Calendar.DAY_OF_MONTH);

        TextView date = (TextView) findViewById(R.id.date);
        date.setText(Util.getDateStringFull(selectedDate));

        // Listener setup is inherited; it runs before the fragment builds its views.
        this.initListeners();

        setTitle(R.string.weight_title);
        setRightBarButtonText(R.string.weight_summary);

        // The fragment is added only on a fresh start. On recreation the framework restores it,
        // and its onCreateView runs again and rebinds self's view fields.
        if (savedInstanceState == null) {

            getFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment()).commit();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mIntentReceiver);

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Keeps the soft keyboard hidden when returning from a child screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Only the add flow with result data lands here. A REQUEST_CHOOSE result without data
        // falls through to the resultCode check.
        if (requestCode == REQUEST_CHOOSE && data != null) {

            // A returned WeightData is a newly chosen entry. It is appended first because
            // saveWeightTraining sends the last element of weightData. If the data carries no
            // entry, the day is reloaded instead.
            WeightData weight = data.getParcelableExtra("data");
            if (weight != null) {
                Log.d(weight.exerciseName + " " + weight.weight);

                // Just Add Weight training data to the list
                weightData.add(weight);

                // Save Weight training
                saveWeightTraining();
            }
            else {
                loadUserWeightTrainingInfo();
            }
        }
        else if (resultCode == RESULT_REFRESH_REQUIRED) {
            Util.sendBroadcastRefresh(self);
        }
    }

    @Override
    protected void doBack() {
        // The toolbar back path. It hands the launching intent back as result data when something
        // changed, mirroring onBackPressed.
        Intent intent = getIntent();

        if (isModified) {
            setResult(RESULT_REFRESH_REQUIRED, intent);
        }

        super.doBack();
    }

    @Override
    public void onBackPressed() {
        // The hardware back path, which applies the same result rule as doBack.
        Intent intent = getIntent();

        if (isModified) {
            setResult(RESULT_REFRESH_REQUIRED, intent);
        }

        super.onBackPressed();
    }

    @Override
    public void onClickDay(View view) {
        super.onClickDay(view);

        // The clicked day view carries its Date as its tag. year, month and day are recomputed
        // from it with the same 1-based month before the reload. The loading indicator is hidden
        // again in the reload callbacks.
        Date date = (Date) view.getTag();
        Calendar c = Calendar.getInstance();
        c.setTime(date);

        year = c.get(Calendar.YEAR);
        // Note: January has value of 0
        month = c.get(Calendar.MONTH) + 1;
        day = c.get(Calendar.DAY_OF_MONTH);

        Util.showLoading(this);
        loadUserWeightTrainingInfo();
    }

    @Override
    public void setSlacktivism(View rootView) {
        // Slacktivism is on/off
        CheckBox checkSlack = (CheckBox) rootView.findViewById(R.id.slacktivism_check);
        // The checkbox mirrors the inherited isSlacktivismOn flag. Toggling it persists the flag
        // under "is_slacktivism" and switches onClickAdd between the quick strength dialog and the
        // chooser screens.
        checkSlack.setChecked(isSlacktivismOn);
        checkSlack.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                isSlacktivismOn = isChecked;
                SettingPreference.setPreference("is_slacktivism", isChecked);

                // Recomputes the "T" category title, which re-evaluates its add button from inPT
                // and the new isSlacktivismOn.
                enableTPView(!isSlacktivismOn);
            }
        });
    }

    /**
     * Expects a non-empty list of entries for one exercise, sorted by set, whose category row
     * already exists from loadCategories. It appends one detail view to that category's wrapper.
     */
    private void addWeightExerciseView(ArrayList<WeightData> siblings) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        WeightData weight = siblings.get(0);

        // To know this exercise belongs to which part
        View parent = rootView.findViewWithTag(weight.categoryCode);

        // To add detail information
        View detailView = inflater.inflate(R.layout.view_training_detail, null);
        LinearLayout detailItemWrapper = (LinearLayout) detailView.findViewById(R.id.detail_item_wrapper);

        // Remove duplicates
        detailItemWrapper.removeAllViews();

        TextView detailTitle = (TextView) detailView.findViewById(R.id.detail_title);
        detailTitle.setText(weight.exerciseName);

        // The group is drawn as a single row only if every entry has the same weight and count as
        // the first one. Weights are compared exactly.
        boolean isSiblingsSame = true;

        WeightData data = weight;
        WeightData data2;

        for (int i = 1; i < siblings.size(); i++) {
            data2 = siblings.get(i);

            if (data.weight != data2.weight || data.count != data2.count) {
                isSiblingsSame = false;
                break;
            }
        }

        if (isSiblingsSame) {
            // After the sort by set, the last entry has the highest set number. For example, sets
            // 1, 2 and 3, all at 40 × 10, collapse into one row showing 40.0, 10 and 3.
            weight = siblings.get(siblings.size() - 1);

            View detailItemView = inflater.inflate(R.layout.view_training_detail_item, null);

            TextView detailWeight = (TextView) detailItemView.findViewById(R.id.detail_weight);
            detailWeight.setText(weight.weight + "");

            TextView detailAmount = (TextView) detailItemView.findViewById(R.id.detail_amount);
            detailAmount.setText(weight.count + "");

            TextView detailSet = (TextView) detailItemView.findViewById(R.id.detail_set);
            detailSet.setText(weight.set + "");

            detailItemWrapper.addView(detailItemView);
        }
        else {
            // Otherwise each set gets its own row, in set order.
            for (int i = 0; i < siblings.size(); i++) {
                weight = siblings.get(i);

                View detailItemView = inflater.inflate(R.layout.view_training_detail_item, null);

                TextView detailWeight = (TextView) detailItemView.findViewById(R.id.detail_weight);
                detailWeight.setText(weight.weight + "");

                TextView detailAmount = (TextView) detailItemView.findViewById(R.id.detail_amount);
                detailAmount.setText(weight.count + "");

                TextView detailSet = (TextView) detailItemView.findViewById(R.id.detail_set);
                detailSet.setText(weight.set + "");

                detailItemWrapper.addView(detailItemView);
            }
        }

        RelativeLayout detailWrapper = (RelativeLayout) parent.findViewById(R.id.category_part_detail_wrapper);

        // Tapping the exercise opens the edit screen or the strength dialog, through onClickPart.
        detailView.setOnClickListener(onClickPart);

        // Get the last detail view
        int i = 0;
        // Finds the first unused item id in this wrapper. For example, if ids 2000 and 2001 exist,
        // i becomes 2, and the new view gets 2002 and sits BELOW 2001.
        while (true) {
            View view = detailWrapper.findViewById(VIEW_ID_BASE_DETAIL + i);
            if (view == null) {
                break;
            }
            i++;
        }
        // A copy is stored because reconstructView clears and reuses its siblings list for the
        // next group. onClickPart reads this tag.
        detailView.setTag(new ArrayList<WeightData>(siblings));
        Log.d("meAndSiblings=" + siblings.toString());

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (i > 0) {
            params.addRule(RelativeLayout.BELOW, VIEW_ID_BASE_DETAIL + i - 1);
        }

        detailView.setId(VIEW_ID_BASE_DETAIL + i);

        detailWrapper.addView(detailView, params);

        // Refreshes this category's count now that the wrapper has one more item.
        if (weight.categoryCode != null) {
            updateCategoryTitle(weight.categoryCode);
        }

        // Slacktivism entries show only their title; the weight, count and set section is hidden.
        if (weight.isSlacktivism) {
            View detailVisibility = detailView.findViewById(R.id.detail_wrapper);
            detailVisibility.setVisibility(View.GONE);
        }
    }

    /**
     * Depth-first walk that applies the same enabled state to the view and to every descendant.
     */
    private void enableAllViews(View view, boolean isEnabled) {
        view.setEnabled(isEnabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int idx = 0; idx < group.getChildCount(); idx++) {
                enableAllViews(group.getChildAt(idx), isEnabled);
            }
        }
    }

    /**
     * Rebuilds the "T" category title. That call sets the add button from inPT and
     * isSlacktivismOn.
     */
    private void enableTPView(boolean enable) {
        updateCategoryTitle("T");
    }

    /**
     * Adds one view per trainer program to the "T" category's wrapper, with one row per program
     * item. It relies on loadCategories having emptied the wrapper, because ids are numbered from
     * VIEW_ID_BASE_DETAIL by list position.
     */
    private void addTPView() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // To know this exercise belongs to which part
        View parent = rootView.findViewWithTag("T");

        RelativeLayout detailWrapper = (RelativeLayout) parent.findViewById(R.id.category_part_detail_wrapper);

        for (int i = 0; i < tpData.size(); i++) {
            TrainerProgramData data = tpData.get(i);

            View itemView = inflater.inflate(R.layout.view_trainerprogram_info, null);

            TextView title = (TextView) itemView.findViewById(R.id.title_tp);
            // The title reads as the name followed by the set count and the localized sets label
            // in parentheses, for example name (4 sets-label).
            title.setText(String.format("%s (%d%s)", data.name, data.sets, getResources().getString(R.string.sets)));

            LinearLayout ll = (LinearLayout) itemView.findViewById(R.id.detail_linearlayout);
            for (int k = 0; k < data.allItems.size(); k++) {
                TrainerProgramItemData aItem = data.allItems.get(k);

                View detailView = inflater.inflate(R.layout.view_training_detail_tp, null);

                TextView detailTitle = (TextView) detailView.findViewById(R.id.detail_title);
                detailTitle.setText(aItem.name);

                TextView detailWeight = (TextView) detailView.findViewById(R.id.detail_weight);
                detailWeight.setText(aItem.weight + "");

                TextView detailAmount = (TextView) detailView.findViewById(R.id.detail_amount);
                detailAmount.setText(aItem.times + "");

                ll.addView(detailView);
            }

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            if (i > 0) {
                params.addRule(RelativeLayout.BELOW, VIEW_ID_BASE_DETAIL + i - 1);
            }

            itemView.setId(VIEW_ID_BASE_DETAIL + i);

            itemView.setTag(data);
            // Tapping a program opens its input screen through onClickTPPart, which reads the
            // TrainerProgramData tag.
            itemView.setOnClickListener(onClickTPPart);

            detailWrapper.addView(itemView, params);
        }

        // The "T" count is only refreshed when at least one program exists; otherwise it keeps the
        // (0) written by loadCategories.
        if (tpData.size() > 0) {
            updateCategoryTitle("T");
        }
    }

    private void loadUserWeightTrainingInfo() {
        // Clears the previous day's comments first. On success they are reloaded inside parseJson.
        clearComments();

        APIWrapper api = APIWrapper.getInstance(this);
        api.searchWeightTrainingDaily(userId, year, month, day, new ResponseCallback() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                Util.hideLoading(self);

                // A 404 means there is no record for this day. Both lists and the id are cleared,
                // and the view is rebuilt with empty categories. Any other error leaves the
                // current data on screen.
                if (errorCode != HttpURLConnection.HTTP_NOT_FOUND) {
                    showError(errorCode, errorMsg);
                }
                else {
                    weightData.clear();
                    tpData.clear();
                    id = null;

                    // No data, reconstruct view for 0 data
                    reconstructView();
                }
            }

            @Override
            public void onDataReceived(JSONObject jsonResponse) {
                Util.hideLoading(self);

                // parseJson replaces both lists and the id before the rebuild reads them.
                parseJson(jsonResponse);

                reconstructView();
            }
        });
    }

    /**
     * The item count is the number of consecutive ids starting at VIEW_ID_BASE_DETAIL, so a gap
     * would stop the count. A category with three items shows its name followed by (3).
     */
    private void updateCategoryTitle(String categoryCode) {
        View selectedView = findViewById(R.id.container).findViewWithTag(categoryCode);
        if (selectedView != null) {
            RelativeLayout detailWrapper = (RelativeLayout) selectedView.findViewById(R.id.category_part_detail_wrapper);
            ImageView arrow = (ImageView) selectedView.findViewById(R.id.category_expand);

            int i = 0;
            while (true) {
                View view = detailWrapper.findViewById(VIEW_ID_BASE_DETAIL + i);
                if (view == null) {
                    // We reached to the end. So the number of childs = i
                    break;
                }
                i++;
            }

            TextView textCategory = (TextView) selectedView.findViewById(R.id.category_title);
            textCategory.setText(String.format("%s(%d)", WeightCategories.getCategoryName(this, categoryCode), i));

            //fold/unfold category
            foldCategory(selectedView, (i == 0) ? true : false);

            textCategory.setEnabled(i > 0);
            arrow.setEnabled(i > 0);

            // 트레이너 프로그램 인 경우
            if (categoryCode.equals("T")) {
                View addButton = selectedView.findViewById(R.id.category_add);

                // The trainer program add button needs trainer mode and slacktivism mode off.
                addButton.setEnabled(inPT && !isSlacktivismOn);
            }
        }
    }

    /**
     * Flips the category's wrapper between shown and hidden, updates the arrow image and records
     * the new state in mapOpenStatus. The category row for the code must exist.
     */
    private void toggleCategory(String categoryCode) {
        View selectedView = findViewById(R.id.container).findViewWithTag(categoryCode);

        RelativeLayout detailWrapper = (RelativeLayout) selectedView.findViewById(R.id.category_part_detail_wrapper);
        ImageView arrow = (ImageView) selectedView.findViewById(R.id.category_expand);

        if (detailWrapper.getVisibility() == View.GONE) {
            detailWrapper.setVisibility(View.VISIBLE);
            arrow.setImageResource(R.drawable.ic_arrow_down_b);
            mapOpenStatus.put(categoryCode, true);
        }
        else {
            detailWrapper.setVisibility(View.GONE);
            arrow.setImageResource(R.drawable.selector_arrow);
            mapOpenStatus.put(categoryCode, false);
        }
    }

    /**
     * Unlike toggleCategory, this does not record anything in mapOpenStatus, so the user's last
     * choice survives rebuilds.
     */
    private void foldCategory(View selectedView, boolean fold) {
        RelativeLayout detailWrapper = (RelativeLayout) selectedView.findViewById(R.id.category_part_detail_wrapper);
        ImageView arrow = (ImageView) selectedView.findViewById(R.id.category_expand);
        if (fold) {
            detailWrapper.setVisibility(View.GONE);
            arrow.setImageResource(R.drawable.selector_arrow);
        }
        else {
            detailWrapper.setVisibility(View.VISIBLE);
            arrow.setImageResource(R.drawable.ic_arrow_down_b);
        }
    }

    public void onClickArrow(View view) {
        // Expects the clicked view to sit two levels below the category row, whose tag is the
        // category code.
        View parent = (View) ((View) view.getParent()).getParent();
        Log.d("parent id=" + parent.getId());

        selectedViewId = parent.getId();

        toggleCategory(parent.getTag().toString());
    }

    /**
     * Rebuilds every category row inside the header wrapper. Each row starts at (0) with its title
     * and arrow disabled until updateCategoryTitle counts its items. WeightCategories must already
     * hold the category list.
     */
    private void loadCategories() {
        String[] partCode = WeightCategories.getCategoryCodes();

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout parent = (RelativeLayout) self.rootView.findViewById(VIEW_ID_BASE_WRAPPER);

        // Remove data already exist
        parent.removeAllViews();

        String catCode;

        for (int i = 0; i < partCode.length; i++) {
            View categoryView = inflater.inflate(R.layout.view_training_category, null);

            categoryView.setId(VIEW_ID_BASE_PART + i);

            catCode = partCode[i];

            TextView title = (TextView) categoryView.findViewById(R.id.category_title);
            title.setText(String.format("%s(%d)", WeightCategories.getCategoryName(this, catCode), 0));
            categoryView.setTag(catCode);

            ImageView arrow = (ImageView) categoryView.findViewById(R.id.category_expand);
            arrow.setTag(catCode);
            arrow.setOnClickListener(onClickArrow);

            title.setTag(catCode);
            title.setOnClickListener(onClickArrow);

            title.setEnabled(false);
            arrow.setEnabled(false);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Rows are stacked by placing each one BELOW the previous row's id.
            if (i > 0) {
                params.addRule(RelativeLayout.BELOW, VIEW_ID_BASE_PART + i - 1);
            }

            parent.addView(categoryView, params);

            Log.d(i + " " + partCode[i]);
        }
    }

    /**
     * Expects the add button to sit two levels below a category row.
     */
    public void onClickAdd(View view) {
        View parent = (View) ((View) view.getParent()).getParent();
        Log.d("parent id=" + parent.getId());

        // The row id minus the base gives the category index, which selects that row's category
        // code.
        int index = parent.getId() - VIEW_ID_BASE_PART;

        selectedViewId = parent.getId();

        // In slacktivism mode no screen is opened. A placeholder entry is built and the strength
        // dialog saves it as a new entry.
        if (isSlacktivismOn) {
            String weightCategory = WeightCategories.getCategoryCodes()[index];

            WeightData data = new WeightData(null, null, weightCategory, null, 0, 0, 0);
            data.setSlacktivismData(this, weightCategory, null);

            showSlacktivismSelection(data, false);
        }
        else {
            Intent intent;
            // The last category in the list opens the trainer program screen. Every other category
            // opens the chooser with its code. Both screens return through REQUEST_CHOOSE.
            if (index == WeightCategories.getCategoryCodes().length - 1) {
                intent = new Intent(this, ExerciseWeightTrainerProgramActivity.class);
            }
            else {
                intent = new Intent(this, ExerciseWeightChooseActivity.class);
                intent.putExtra("category", WeightCategories.getCategoryCodes()[index]);
            }
            intent.putExtra("userid", userId);
            intent.putExtra("date", selectedDate.getTime());

            startActivityForResult(intent, REQUEST_CHOOSE);
        }
    }

    /**
     * The list labels come from a resource array, and the tapped position indexes
     * WeightSlacktivismData.strength, so both arrays must match in order and length. The Delete
     * button is only offered when editing an existing entry.
     */
    private void showSlacktivismSelection(final WeightData data, final boolean isUpdate) {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);

        // Setting Strings
        String[] cs = getResources().getStringArray(R.array.weight_slacktivism);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_alertdialog, cs);

        ab.setTitle(R.string.exercise_strength);
        ab.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String slackStrength = WeightSlacktivismData.strength[whichButton];

                // This is the same object as data, so the strength is set on the caller's entry in
                // place.
                final WeightData slackData = data;

                slackData.setSlacktivismData(self, data.slackPart, slackStrength);

                if (isUpdate) {
                    updateWeightData(slackData);
                }
                else {
                    // A new entry is appended before saveWeightTraining, which sends the last
                    // element of weightData.
                    weightData.add(data);
                    saveWeightTraining();
                }

                dialog.dismiss();
            }
        });
        ab.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        if (isUpdate) {
            ab.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    deleteWeightData(data);

                    dialog.dismiss();
                }
            });
        }

        ab.show();
    }

    private void updateWeightData(WeightData data) {
        APIWrapper api = APIWrapper.getInstance(this);
        // Sends the edited entry for the current year, month and day. The response carries the
        // whole day, so it replaces both lists before the rebuild.
        api.updateWeightTraining(userId, data, year, month, day, new ResponseCallback() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                showError(errorCode, errorMsg);
            }

            @Override
            public void onDataReceived(JSONObject jsonResponse) {
                isModified = true;

                parseJson(jsonResponse);

                reconstructView();
            }
        });
    }

    private void deleteWeightData(WeightData data) {
        Log.d("deleting:" + data.toString());

        APIWrapper api = APIWrapper.getInstance(this);
        // The entry is identified by its server idx. As with create and update, the response is
        // parsed as the day's new state.
        api.deleteWeightTraining(userId, year, month, day, data.idx, new ResponseCallback() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                showError(errorCode, errorMsg);
            }

            @Override
            public void onDataReceived(JSONObject jsonResponse) {
                isModified = true;

                parseJson(jsonResponse);

                Util.hideKeyboard(self, rootView);

                reconstructView();
            }
        });
    }

    @Override
    public void onClickRightBarButton(View view) {
        super.onClickRightBarButton(view);

        Intent intent = new Intent(this, ExerciseSummaryActivity.class);
        intent.putExtra("userid", userId);
        // Opens the summary screen for this user with summary_type 1.
        intent.putExtra("summary_type", 1);
        startActivity(intent);
    }

    /**
     * Sends only the last element of weightData, so callers append the new entry first and the
     * list must be non-empty. On success, parseJson replaces the local list with the server's
     * version of the day.
     */
    private void saveWeightTraining() {
        APIWrapper api = APIWrapper.getInstance(this);
        api.createWeightTraining(userId, selectedDate, weightData.get(weightData.size() - 1), new ResponseCallback() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                showError(errorCode, errorMsg);
            }

            @Override
            public void onDataReceived(JSONObject jsonResponse) {
                isModified = true;

                parseJson(jsonResponse);

                reconstructView();
            }
        });
    }

    public void reconstructView() {
        // Reconstruct view
        loadCategories();

        // A single list is reused for every group. addWeightExerciseView stores its own copy.
        ArrayList<WeightData> siblings = new ArrayList<WeightData>();

        for (int i = 0; i < weightData.size(); i++) {
            WeightData data = weightData.get(i);

            siblings.clear();
            siblings.add(data);
            // Scans from the end down to i + 1 and removes later entries with the same exerciseId,
            // so indices below k stay valid. For example, [A set 1, B, A set 2] becomes [A set 1,
            // B], with A's group holding both sets.
            for (int k = weightData.size() - 1; k > i ; k--) {
                WeightData data2 = weightData.get(k);
                // If not slacktivism && ID same, remove it and add as a sibling
                if (!data2.isSlacktivism && data.exerciseId != null && data.exerciseId.equals(data2.exerciseId)) {
                    siblings.add(data2);
                    weightData.remove(k);
                }
            }

            // Orders each group by ascending set number, which addWeightExerciseView relies on.
            Collections.sort(siblings, new Comparator<WeightData>() {
                @Override
                public int compare(WeightData lhs, WeightData rhs) {
                    return lhs.set - rhs.set;
                }
            });

            addWeightExerciseView(siblings);
        }

        addTPView();
        enableTPView(!isSlacktivismOn && inPT);

        String weightName;
        int count = 0;
        int i;
        String weightDone = "";

        // Builds the day's summary line from distinct category names across the entries and the
        // trainer program items. For example, names X and Y give "X, Y" once the trailing
        // separator is stripped.
        for (i = 0; i < weightData.size(); i++) {

            WeightData wt = weightData.get(i);
            weightName = WeightCategories.getCategoryName(this, wt.categoryCode);
            if (!weightDone.contains(weightName)) {
                weightDone += weightName + ", ";
                count++;
            }

        }

        for (i = 0; i < tpData.size(); i++) {
            TrainerProgramData data = tpData.get(i);

            for (int k = 0; k < data.allItems.size(); k++) {
                TrainerProgramItemData item = data.allItems.get(k);
                weightName = WeightCategories.getCategoryName(this, item.category);
                if (!weightDone.contains(weightName)) {
                    weightDone += weightName + ", ";
                    count++;
                }

            }
        }

        if (weightDone.endsWith(", ")) {
            weightDone = weightDone.substring(0, weightDone.length() - 2);
        }

        TextView todayWeight = (TextView) findViewById(R.id.today_weight);
        if (todayWeight != null) {
            todayWeight.setText(weightDone);
        }

        // Re-applies each category the user collapsed, since updateCategoryTitle unfolded every
        // non-empty one during the rebuild.
        for (String key : mapOpenStatus.keySet()) {
            if ((boolean)mapOpenStatus.get(key) == false) {
                View parent = rootView.findViewWithTag(key);
                RelativeLayout detailWrapper = (RelativeLayout) parent.findViewById(R.id.category_part_detail_wrapper);
                detailWrapper.setVisibility(View.GONE);
                ImageView arrow = (ImageView) parent.findViewById(R.id.category_expand);
                arrow.setImageResource(R.drawable.selector_arrow);
            }
        }
    }

    private void parseJson(JSONObject jsonResponse) {
        // Both lists are cleared first. If a JSONException occurs partway through, they keep only
        // the entries parsed before it, and comments are not reloaded.
        weightData.clear();
        tpData.clear();

        try{
            id = jsonResponse.getJSONObject("result").getJSONObject("data").getString("id");

            JSONArray wts = jsonResponse.getJSONObject("result").getJSONObject("data").getJSONArray("wts");
            for (int i = 0 ;i < wts.length(); i++) {
                JSONObject wt = wts.getJSONObject(i);

                // An element with "cat" becomes a regular entry, otherwise one with "slack"
                // becomes a slacktivism entry, otherwise one with "tp" becomes a trainer program.
                // Elements with none of these keys are skipped.
                JSONObject cat = wt.optJSONObject("cat");

                String idx = wt.getString("idx");
                // optDouble yields NaN and optInt yields 0 when the key is missing.
                double weight = wt.optDouble("weight");
                int times = wt.optInt("times");
                int sets = wt.optInt("sets");

                if (cat != null) {
                    String exerciseId = cat.optString("id");
                    String catCode = cat.optString("part");
                    String name = cat.optString("name");

                    WeightData data = new WeightData(idx, exerciseId, catCode, name, weight, times, sets);
                    weightData.add(data);
                }
                else if (wt.has("slack")) {
                    String slackCat = wt.getJSONObject("slack").getString("part");
                    String slackStrength = wt.getJSONObject("slack").getString("strength");
                    WeightData data = new WeightData(idx, null, slackCat, null, 0, 0, 0);
                    data.setSlacktivismData(this, slackCat, slackStrength);
                    weightData.add(data);
                }
                else if (wt.has("tp")) {
                    JSONObject tp = wt.getJSONObject("tp");
                    TrainerProgramData data = new TrainerProgramData(tp);
                    data.idx = idx;
                    tpData.add(data);
                }
            }

            // Comments are loaded for the day record only after every entry has parsed.
            loadComments(id, "wtraining");

        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    public BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Expects a "message" extra. Only "refresh" triggers a reload.
            String extra = intent.getStringExtra("message");
            if (extra.equals("refresh")) {
                loadUserWeightTrainingInfo();
            }
        }
    };

    private View.OnClickListener onClickArrow = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag on the title and arrow is the category code set in loadCategories.
            String tag = (String) v.getTag();

            toggleCategory(tag);
        }
    };

    public View.OnClickListener onClickPart = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("tag=" + v.getTag().toString());

            @SuppressWarnings("unchecked")
            ArrayList<WeightData> data = (ArrayList<WeightData>) v.getTag();

            if (data.get(0).isSlacktivism) {
                showSlacktivismSelection(data.get(0), true);
            }
            else {
                WeightData wd = data.get(0);
                // Opens the input screen with the exercise descriptor and the full set list.
                // Request code 0 means its result is handled by the resultCode branch of
                // onActivityResult.
                Intent intent = new Intent(self, ExerciseWeightInputActivity.class);
                intent.putExtra("userid", userId);
                intent.putExtra("data", new WeightTrainingData(wd.exerciseId, wd.categoryCode, wd.exerciseName, null, false));
                intent.putExtra("date", selectedDate.getTime());
                intent.putExtra("exercise", data);
                startActivityForResult(intent, 0);
            }
        }
    };

    public View.OnClickListener onClickTPPart = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag was set in addTPView. The program is sent to its input screen with request
            // code 0.
            TrainerProgramData data = (TrainerProgramData) v.getTag();

            Intent intent = new Intent(self, ExerciseWeightTrainerProgramInputActivity.class);
            intent.putExtra("userid", userId);
            intent.putExtra("date", selectedDate.getTime());
            intent.putExtra("data", data);
            startActivityForResult(intent, 0);
        }
    };

    public TextView.OnEditorActionListener editActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Any editor action, such as the keyboard's send key, posts the comment. Returning
            // true consumes the event.
            self.onClickSendComment(null);
            return true;
        }
    };

    public void onClickSendComment(View view) {
        // The field is cleared before the request. On success only the comment list is reloaded,
        // against the current day id.
        String comment = editComment.getText().toString();
        editComment.setText(null);

        APIWrapper api = APIWrapper.getInstance(this);
        Util.hideKeyboard(this, editComment);
        Util.showLoading(this);
        api.createComment(id, "wtraining", comment, new ResponseCallback() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                Util.hideLoading(self);
                showError(errorCode, errorMsg);
            }

            @Override
            public void onDataReceived(JSONObject jsonResponse) {
                Util.hideLoading(self);
                loadComments(id, "wtraining");
            }
        });
    }

    /**
     * Builds the screen for the activity through self. The category rows live in a RelativeLayout
     * added as the comment list's header, so they scroll together with the comments.
     */
    public static class PlaceholderFragment extends BaseFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.fragment_exercise_weight, container, false);
            self.rootView = rootView;

            self.editComment = (EditText) rootView.findViewById(R.id.comment_edit);
            self.editComment.setOnEditorActionListener(self.editActionListener);

            self.listComment = (ListView) rootView.findViewById(R.id.comment_list);

            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT
            );
            self.headerView = new RelativeLayout(self);
            self.headerView.setLayoutParams(lp);
            // loadCategories finds this wrapper by VIEW_ID_BASE_WRAPPER.
            self.headerView.setId(VIEW_ID_BASE_WRAPPER);

            self.listComment.addHeaderView(self.headerView);
            // The header is added before the adapter is set, which ListView requires before API
            // 19.
            self.listComment.setAdapter(self.adapter);

            // Slacktivism is on/off
            self.setSlacktivism(rootView);

            self.showCalendar(rootView);

            // The category list is fetched once and kept in the WeightCategories singleton. The
            // instance is created before the request; on failure it is destroyed and the activity
            // finishes. On success the loading indicator stays up until the daily search callback
            // hides it.
            if (WeightCategories.getInstance() == null) {
                WeightCategories.createInstance();
                Util.showLoading(getActivity());
                APIWrapper api = APIWrapper.getInstance(getActivity());
                api.retrieveWeightCategories(new ResponseCallback() {
                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Util.hideLoading(getActivity());
                        Util.makeToast(self, R.string.error_network, Toast.LENGTH_LONG).show();
                        WeightCategories.destroyInstance();
                        self.finish();
                    }
                    @Override
                    public void onDataReceived(JSONObject jsonResponse) {
                        WeightCategories.getInstance().parseJson(jsonResponse);

                        self.loadCategories();
                        self.loadUserWeightTrainingInfo();
                    }
                });
            }
            else {
                self.loadCategories();
                self.loadUserWeightTrainingInfo();
            }

            return rootView;
        }
    }
}
