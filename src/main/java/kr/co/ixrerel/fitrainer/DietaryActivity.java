/*
 * Shows one user's food log for a single day, grouped into meal categories, and lets the owner
 * add, edit and delete entries and post comments on that day's record. Each success response to a
 * daily load, create, update or delete goes to parseJson, which replaces dietaryData,
 * representativeFood and ingredients. reconstructView then rebuilds the category rows, food rows,
 * calorie bar and nutrient totals from that state. Picker screens return through onActivityResult,
 * where new picks are sent with saveDietary and edits or deletions with updateDietary or
 * deleteDietary. The static self reference lets the nested fragment wire its inflated views into
 * this activity's fields, so its onCreateView must run before anything touches rootView, barView
 * or the comment list.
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
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import kr.co.ixrerel.fitrainer.api.APIWrapper;
import kr.co.ixrerel.fitrainer.api.ResponseCallback;
import kr.co.ixrerel.fitrainer.datatype.DietaryCategories;
import kr.co.ixrerel.fitrainer.datatype.DietaryData;
import kr.co.ixrerel.fitrainer.datatype.DietarySlacktivismData;
import kr.co.ixrerel.fitrainer.datatype.FoodData;
import kr.co.ixrerel.fitrainer.datatype.IngredientsData;
import kr.co.ixrerel.fitrainer.datatype.ProfileData;
import kr.co.ixrerel.fitrainer.datatype.UserData;
import kr.co.ixrerel.fitrainer.util.Constant;
import kr.co.ixrerel.fitrainer.util.Log;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DietaryActivity extends ExerciseDietaryBaseActivity {

    /**
     * Working list of entries: after parseJson it holds the day's entries as returned by the
     * server, while onClickAdd clears it so that, until the next response, it holds only the new
     * picks that saveDietary sends.
     */
    private ArrayList<DietaryData> dietaryData = new ArrayList<DietaryData>();
    /**
     * Request code for DietarySearchActivity, opened from onClickAdd and from the reminder path in
     * onCreate; its result is handled in onActivityResult.
     */
    private int REQUEST_CHOOSE = 100;

    /**
     * Category rows get IDs 1000 + index in loadCategories, and onClickAdd reads a row's ID back
     * into selectedViewId.
     */
    private int VIEW_ID_BASE_PART = 1000;
    /**
     * Food rows inside one category get IDs 2000, 2001 and so on; the numbers repeat across
     * categories, which works because every lookup is scoped to that category's detail wrapper.
     */
    private int VIEW_ID_BASE_DETAIL = 2000;
    /**
     * Static so the static PlaceholderFragment can use it as the header's ID without an instance;
     * loadCategories later finds that header by this ID.
     */
    private static int VIEW_ID_BASE_WRAPPER = 3000;

    /**
     * Points to the current instance so the static fragment and the listeners can reach this
     * activity's fields and methods; set in onCreate before the fragment is added.
     */
    private static DietaryActivity self;

    private BarView barView;
    private View rootView;
    /**
     * Running sum that addFoodView adds each row's food calorie to.
     */
    private int totalCalorie;
    private EditText editComment;
    private ListView listComment;

    private String userId;
    /**
     * Server ID of the day's dietary record, read in parseJson and used as the target for
     * comments; set to null when the day has no record (HTTP 404).
     */
    private String id;

    /**
     * Day totals of calorie, sodium, carbohydrate, protein and fat, reset and refilled by
     * parseJson and shown by reconstructView.
     */
    private IngredientsData ingredients;
    /**
     * Set after any successful create, update or delete, so leaving the screen reports
     * RESULT_REFRESH_REQUIRED to the caller.
     */
    private boolean isModified;

    /**
     * Per category code, the entry with the largest food calorie times intake seen so far by
     * addFoodView; its food name is shown in the category title.
     */
    private HashMap<String, DietaryData> representativeFood = new HashMap<String, DietaryData>();

    /**
     * Date sent to the daily API calls; month is 1-based, unlike Calendar.MONTH.
     */
    private int year;
    private int month;
    private int day;

    /**
     * True between onPause and onResume; while set, reconstructView skips rebuilding, so responses
     * that arrive in the background change the data but not the views.
     */
    private boolean isPaused;

    /**
     * Header row of the comment list that holds all category rows, so they scroll together with
     * the comments.
     */
    private RelativeLayout headerView;

    /**
     * Entry from the tapped food row, kept in a field so the delete button of the edit dialog can
     * reach it.
     */
    private DietaryData selectedDietary;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exercise_weight);

        // Must be set before the fragment is added below, because its onCreateView writes through
        // self.
        self = this;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("broadcast");
        // Any local broadcast with action "broadcast" reaches mIntentReceiver; it is unregistered
        // in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mIntentReceiver, intentFilter);

        // Whose log is shown; compared with the profile id to decide whether editing controls are
        // enabled.
        userId = getIntent().getStringExtra("userid");
        adapter = new CommentAdapter(this);
        ingredients = new IngredientsData();

        Calendar c = Calendar.getInstance();
        // A missing or zero "date" extra leaves selectedDate as it was and the calendar at the
        // current time.
        Long dateMillis = getIntent().getLongExtra("date", 0);
        if (dateMillis > 0) {
            selectedDate = new Date(dateMillis);
            c.setTime(selectedDate);
        }
        year = c.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so March gives 2 and the stored month becomes 3.
        month = c.get(Calendar.MONTH)+1;
        day = c.get(Calendar.DAY_OF_MONTH);

        ((TextView) findViewById(R.id.date)).setText(Util.getDateStringFull(selectedDate));
        initListeners();
        setTitle(R.string.dietary);
        setRightBarButtonText(null);
        // Only on a first start; after a restore the fragment manager recreates the fragment
        // itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.container, new PlaceholderFragment()).commit();
        }

        Intent intent = getIntent();
        if(intent != null) {

            // A positive "dietray_alarm" extra means the screen was opened from a meal reminder;
            // the value is the reminder's request code.
            if(intent.getIntExtra("dietray_alarm", 0) > 0) {
                // Set at once so the caller refreshes even if the user goes back without changing
                // anything here.
                setResult(RESULT_REFRESH_REQUIRED, intent);

                Intent searchIntent = new Intent(this, DietarySearchActivity.class);
                String cat = null;

                int reqCode = intent.getIntExtra("dietray_alarm", 0);

                // Breakfast, lunch and dinner codes map to the first three category codes; any
                // other code leaves cat null and no search is opened.
                if(reqCode == Constant.REQ_CODE_BREAKFAST) {
                    cat = DietaryCategories.getCategoryCodes()[0];

                } else
                if(reqCode == Constant.REQ_CODE_LUNCH) {
                    cat = DietaryCategories.getCategoryCodes()[1];

                } else
                if(reqCode == Constant.REQ_CODE_DINNER) {
                    cat = DietaryCategories.getCategoryCodes()[2];
                }

                if(cat !=  null) {
                    searchIntent.putExtra("category", cat);
                    startActivityForResult(searchIntent, REQUEST_CHOOSE);
                }
            }


        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == REQUEST_CHOOSE) {

            if (data != null) {
                // Replaced by the returned picks, which saveDietary then sends as one batch.
                dietaryData.clear();

                String category;

                // selectedViewId is the category row last used through onClickAdd or onClickArrow.
                View selectedView = findViewById(selectedViewId);

                // When no row matches, as on the reminder path in onCreate where no row was
                // tapped, the category is read from the result's "category" extra instead.
                if(selectedView == null) {
                    category = data.getStringExtra("category");
                } else {
                    category = findViewById(selectedViewId).getTag().toString();
                }

                ArrayList<DietaryData> dietaries = data.getParcelableArrayListExtra("data");
                for (int i = 0; i < dietaries.size(); i++) {
                    DietaryData d = dietaries.get(i);
                    // Every pick is stamped with the chosen category, whatever category it came
                    // back with.
                    d.category = category;

                    dietaryData.add(d);
                }

                saveDietary();
            } else {
                // A cancelled search returns no data; the day is reloaded from the server.
                loadUserFoodInfo();
            }

        } else

        if(requestCode == BaseActivity.REQUEST_UPDATE_DIETARY_DATA) {

            if(data != null) {

                DietaryData dietary = data.getParcelableExtra("data");

                if(resultCode == RESULT_OK) {
                    updateDietary(dietary);

                } else
                if(resultCode == RESULT_DELETE) {
                    deleteDietary(dietary);
                }
            }

        }


    }

    @Override
    protected void onResume() {
        isPaused = false;
        super.onResume();
    }

    @Override
    protected void onPause() {
        isPaused = true;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mIntentReceiver);
        super.onDestroy();
    }

    @Override
    protected void doBack() {

        Intent intent = getIntent();
        // Both back paths report RESULT_REFRESH_REQUIRED only after a successful change, with the
        // launching intent as result data.
        if(isModified) {
            setResult(RESULT_REFRESH_REQUIRED, intent);
        }
        super.doBack();
    }

    @Override
    public void onBackPressed() {
        Intent intent = getIntent();
        if(isModified) {
            setResult(RESULT_REFRESH_REQUIRED, intent);
        }

        super.onBackPressed();
    }

    @Override
    public void onClickDay(View view) {
        super.onClickDay(view);

        // Day views carry their Date as tag; the date fields are recomputed from it, with the
        // month again shifted to 1-based.
        Date date = (Date) view.getTag();
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH)+1;
        day = c.get(Calendar.DAY_OF_MONTH);

        // loadUserFoodInfo hides this indicator in both its success and error callbacks.
        Util.showLoading(this);
        loadUserFoodInfo();
    }

    public static class PlaceholderFragment extends BaseFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_dietary, container, false);
            // These assignments must come before loadCategories and loadUserFoodInfo below, which
            // read rootView and the other view fields.
            self.rootView = rootView;
            self.barView = (BarView) rootView.findViewById(R.id.dietary_bar);
            self.editComment = (EditText) rootView.findViewById(R.id.comment_edit);
            self.editComment.setOnEditorActionListener(self.editActionListener);
            self.listComment = (ListView) rootView.findViewById(R.id.comment_list);


            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT);
            self.headerView = new RelativeLayout(self);
            self.headerView.setLayoutParams(lp);
            // loadCategories finds this header by VIEW_ID_BASE_WRAPPER and fills it with the
            // category rows.
            self.headerView.setId(VIEW_ID_BASE_WRAPPER);


            self.listComment.addHeaderView(self.headerView);
            self.listComment.setAdapter(self.adapter);

            self.setSlacktivism(rootView);
            self.showCalendar(rootView);

            // 다른 액티비티에서 이 액티비티를 열수도 있으므로 ProfileData 가 로드되지 않았을 수도 있음
            if(ProfileData.getInstance() == null) {
                ProfileData.readFromPreference(self);
            }

            // Builds empty category rows first so titles and add controls exist before any data
            // arrives.
            self.loadCategories();
            self.loadUserFoodInfo();

            // 다른 사람의 다이어트 정보를 보기 위해 이 액티비티를 열었다면 슬랙티비즘버튼을 비활성화
            if(!ProfileData.getInstance().id.equals(self.userId)) {
                rootView.findViewById(R.id.slacktivism_check).setEnabled(false);
            }

            return rootView;
        }
    }

    /**
     * Sums calories per category code, using slackCalorie for slacktivism entries and food.calorie
     * otherwise; for example 300 and 450 in one category give 750, shown with a "kcal" suffix in
     * that category's subtitle. Only categories with at least one entry are touched, so empty ones
     * keep the subtitle of the freshly inflated row.
     */
    private void showTotalCalorie() {
        HashMap<String, Double> mapCalorie = new HashMap<String, Double>();

        for (int i = 0; i < dietaryData.size(); i++) {
            DietaryData data = dietaryData.get(i);
            Double categoryCalorie = mapCalorie.get(data.category);
            double cal;

            if(data.isSlacktivism) {
                cal = data.slackCalorie;
            } else {
                cal = data.food.calorie;
            }

            if (categoryCalorie == null) {
                mapCalorie.put(data.category, cal);
            } else {
                mapCalorie.put(data.category, cal + categoryCalorie);
            }
        }

        for (int i = 0; i < mapCalorie.keySet().size(); i++) {
            // The key array is rebuilt on each pass, but the map is not changed inside the loop,
            // so its order stays the same and each key is visited once.
            String key = (String) mapCalorie.keySet().toArray()[i];
            Double cal = mapCalorie.get(key);

            // Category rows are tagged with their category code in loadCategories, so the key
            // finds its row.
            TextView subtitle = (TextView) findViewById(R.id.container).findViewWithTag(key).findViewById(R.id.category_subtitle);
            subtitle.setText(Util.getBeautifiedNumberString(cal.intValue()) + "kcal");
            subtitle.setVisibility(View.VISIBLE);
        }
    }

    public View.OnClickListener onClickPart = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("tag="+ v.getTag().toString());

            // addFoodView tags each food row with its DietaryData.
            selectedDietary = (DietaryData) v.getTag();
            FoodData food = selectedDietary.food;

            // Slacktivism entries are edited in a choice dialog with an extra delete button;
            // ordinary entries open DietaryInputActivity, whose result returns to
            // onActivityResult.
            if(selectedDietary.isSlacktivism) {
                AlertDialog.Builder ab = getDietaryEditSlacktivismAlertDialogBuilder(selectedDietary);
                ab.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteDietary(selectedDietary);
                        dialog.dismiss();
                    }
                });
                ab.show();
            } else {
                Intent intent = new Intent(self, DietaryInputActivity.class);
                intent.putExtra("data", selectedDietary);
                startActivityForResult(intent, REQUEST_UPDATE_DIETARY_DATA);
            }
        }
    };


    /**
     * Adds one food row under its category and refreshes that category's title. Needs the rows
     * from loadCategories, since the parent is found by its category code tag.
     */
    private void addFoodView(DietaryData data) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View parent = rootView.findViewWithTag(String.valueOf(data.category));
        RelativeLayout detailWrapper = (RelativeLayout)parent.findViewById(R.id.category_part_detail_wrapper);

        View detailView = inflater.inflate(R.layout.view_dietary_detail, null);
        detailView.setOnClickListener(onClickPart);


        // Rows of another user's log are disabled, so onClickPart does not fire for them.
        if(!ProfileData.getInstance().id.equals(self.userId)) {
            detailView.setEnabled(false);
        }

        TextView detailTitle = (TextView)detailView.findViewById(R.id.detail_title);
        detailTitle.setText(data.food.name);

        TextView detailQuantity = (TextView) detailView.findViewById(R.id.detail_quantity);
        TextView detailUnit = (TextView) detailView.findViewById(R.id.detail_unit);

        TextView detailCalorie = (TextView) detailView.findViewById(R.id.detail_calorie);
        detailCalorie.setText(NumberFormat.getNumberInstance(Locale.US).format((int) data.food.calorie));

        totalCalorie += data.food.calorie;

        // Slacktivism rows show only their calorie; ordinary rows show the serving text.
        if(data.isSlacktivism) {
            detailUnit.setVisibility(View.GONE);
            detailQuantity.setVisibility(View.GONE);
            detailCalorie.setText(Util.getBeautifiedNumberString(data.slackCalorie));
        } else {
            String servingText = Util.getDietaryString(data, "|");
            // Util.getDietaryString is asked to separate its parts with "|"; for a result "A|B",
            // "A" goes to the quantity and "B" to the unit, and without a "|" the whole text is
            // the quantity and the unit is hidden.
            if(servingText.contains("|")) {
                String mainText = servingText.split(Pattern.quote("|"))[0];
                String subText = servingText.split(Pattern.quote("|"))[1];
                detailQuantity.setText(mainText);
                detailUnit.setText(subText);
            } else {
                detailQuantity.setText(servingText);
                detailUnit.setVisibility(View.GONE);
            }
        }

        // Finds the first free ID in this category, starting at 2000; with rows 2000 and 2001
        // present, the new row gets 2002 and is placed below 2001.
        int i = 0;
        while (true) {
            View view = detailWrapper.findViewById((VIEW_ID_BASE_DETAIL + i));
            if (view == null) {

                // The tag is what onClickPart reads back.
                detailView.setTag(data);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                if (i > 0) {
                    params.addRule(RelativeLayout.BELOW, VIEW_ID_BASE_DETAIL + i - 1);
                }

                detailView.setId(VIEW_ID_BASE_DETAIL + i);
                detailWrapper.addView(detailView, params);

                DietaryData representative;

                // Keeps the entry with the largest food calorie times intake; with a stored 200 ×
                // 1.5 = 300 and a new 250 × 1 = 250 the stored one stays, and a tie also keeps the
                // stored one.
                DietaryData repData = representativeFood.get(data.category);
                if(repData == null) {
                    representativeFood.put(data.category, data);
                    representative = data;

                } else {

                    if(repData.food.calorie * repData.intake < data.food.calorie * data.intake) {
                        representativeFood.put(data.category, data);
                        representative = data;
                    } else {
                        representative = repData;
                    }
                }

                // Called after the row is added so the count in the title includes it.
                updateCategoryTitle(data.category, representative.food.name, 0);

                break;
            }

            i++;
        }
    }

    /**
     * Clears the comment list, then fetches the day for userId at year, month and day; success
     * replaces the local state through parseJson and redraws.
     */
    private void loadUserFoodInfo() {

        clearComments();

        APIWrapper api = APIWrapper.getInstance(this);
        api.retrieveDietaryDaily(userId, year, month, day, new ResponseCallback() {
            @Override
            public void onError(int errorCode, String errorMsg) {

                Util.hideLoading(self);
                // HTTP 404 means no record for that day: all local state is cleared, id becomes
                // null, and the empty day is drawn instead of an error.
                if(errorCode != HttpURLConnection.HTTP_NOT_FOUND) {
                    showError(errorCode, errorMsg);
                } else {
                    dietaryData.clear();
                    id = null;
                    ingredients.reset();
                    representativeFood.clear();
                    reconstructView();
                }
            }

            @Override
            public void onDataReceived(JSONObject jsonResponse) {
                Util.hideLoading(self);
                parseJson(jsonResponse);
                reconstructView();
            }
        });
    }

    /**
     * Rebuilds a category title as "name(count) food", where count comes from scanning food row
     * IDs from 2000 until the first gap; with three rows the title reads "name(3) food". A
     * category with no rows is folded and its title and arrow are disabled. Any exception, such as
     * no row for the code, is printed and ignored.
     */
    private void updateCategoryTitle(String categoryCode, String foodName, int totalCalorie) {

        try {
            View selectedView = findViewById(R.id.container).findViewWithTag(categoryCode);
            RelativeLayout detailWrapper = (RelativeLayout)selectedView.findViewById(R.id.category_part_detail_wrapper);
            ImageView arrow = (ImageView) selectedView.findViewById(R.id.category_expand);
            int i = 0;

            while (true) {
                View view = detailWrapper.findViewById((VIEW_ID_BASE_DETAIL + i));
                if (view == null) {
                    break;
                }
                i++;
            }

            TextView textCategory = (TextView)selectedView.findViewById(R.id.category_title);
            textCategory.setText(String.format("%s(%d) %s", DietaryCategories.getCategoryName(this, categoryCode), i, foodName));

            foldCategory(selectedView, i == 0);
            textCategory.setEnabled(i>0);
            arrow.setEnabled(i>0);

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Title and arrow of each category row are tagged with the category code in loadCategories.
     */
    private View.OnClickListener onClickArrow = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String tag = (String) v.getTag();
            toggleCategory(tag);
        }
    };

    /**
     * Flips the detail wrapper between shown and hidden and swaps the arrow image to match.
     */
    private void toggleCategory(String categoryCode) {

        View selectedView = findViewById(R.id.container).findViewWithTag(categoryCode);
        RelativeLayout detailWrapper = (RelativeLayout)selectedView.findViewById(R.id.category_part_detail_wrapper);
        ImageView arrow = (ImageView) selectedView.findViewById(R.id.category_expand);

        if(detailWrapper.getVisibility() == View.GONE) {
            detailWrapper.setVisibility(View.VISIBLE);
            arrow.setImageResource(R.drawable.ic_arrow_down_b);
        } else {
            detailWrapper.setVisibility(View.GONE);
            arrow.setImageResource(R.drawable.selector_arrow);
        }
    }

    /**
     * Sets the same two states as toggleCategory, but to a given value rather than the opposite of
     * the current one.
     */
    private void foldCategory(View selectedView, boolean fold) {
        RelativeLayout detailWrapper = (RelativeLayout)selectedView.findViewById(R.id.category_part_detail_wrapper);
        ImageView arrow = (ImageView) selectedView.findViewById(R.id.category_expand);

        if(fold) {
            detailWrapper.setVisibility(View.GONE);
            arrow.setImageResource(R.drawable.selector_arrow);
        } else {
            detailWrapper.setVisibility(View.VISIBLE);
            arrow.setImageResource(R.drawable.ic_arrow_down_b);
        }
    }

    /**
     * Click handler bound from the layout: the arrow sits two levels below the category row, so
     * the second parent is the row whose ID and code tag are used; its ID is kept in
     * selectedViewId for onActivityResult.
     */
    public void onClickArrow(View view) {
        view = (View) view.getParent();
        View parent = (View) view.getParent();
        Log.d("parent id="+parent.getId());
        selectedViewId = parent.getId();
        toggleCategory(parent.getTag().toString());
    }

    /**
     * Replaces the header's content with one row per category code, so every call drops existing
     * food rows; reconstructView relies on this before adding the rows again.
     */
    private void loadCategories() {
        String[] partCode = DietaryCategories.getCategoryCodes();
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        RelativeLayout parent = (RelativeLayout) self.rootView.findViewById(VIEW_ID_BASE_WRAPPER);
        parent.removeAllViews();

        for (int i = 0; i < partCode.length; i++) {
            View categoryView = inflater.inflate(R.layout.view_training_category, null);

            // Other users' logs get no add button.
            if(!ProfileData.getInstance().id.equals(self.userId)) {
               categoryView.findViewById(R.id.category_add).setVisibility(View.GONE);
            }

            // IDs 1000, 1001 and so on let each row be placed below the previous one and let
            // onClickAdd identify the row.
            categoryView.setId(VIEW_ID_BASE_PART + i);
            String catCode = partCode[i];
            TextView title = (TextView)categoryView.findViewById(R.id.category_title);
            title.setText(String.format("%s(%d)", DietaryCategories.getCategoryName(this, catCode), 0));

            ImageView arrow = (ImageView) categoryView.findViewById(R.id.category_expand);
            arrow.setTag(catCode);
            arrow.setOnClickListener(onClickArrow);

            title.setTag(catCode);
            title.setOnClickListener(onClickArrow);

            categoryView.setTag(catCode);
            // Toggling stays off until updateCategoryTitle finds at least one food row.
            title.setEnabled(false);
            arrow.setEnabled(false);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            if (i > 0) {
                params.addRule(RelativeLayout.BELOW, VIEW_ID_BASE_PART + (i-1));
            }

            parent.addView(categoryView, params);

            Log.d(i + " "+ partCode[i]);
        }
    }

    /**
     * Builds the quick-entry dialog for slacktivism mode. The chosen index selects both a factor
     * from times and a category from DietarySlacktivismData.categories, so both must line up with
     * the R.array.dietary_slacktivism items. The calorie is a third of the recommended daily
     * calorie scaled by the factor: with 2400 recommended and factor 1.5, 2400 × 1.5 / 3 = 1200,
     * and the last choice gives 0.
     */
    private AlertDialog.Builder getDietarySlacktivismAlertDialogBuilder(final String cat) {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);

        String[] cs = getResources().getStringArray(R.array.dietary_slacktivism);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>
                (this, R.layout.list_alertdialog, cs);

        ab.setTitle(DietaryCategories.getCategoryName(this, cat));
        final float[] times = {0.5f, 1, 1.5f, 2, 0};
        ab.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                int calorie = (int) ((UserData.recommendedCalorie * times[whichButton]) / 3);
                String slackCat = DietarySlacktivismData.categories[whichButton];
                DietaryData slackData = new DietaryData(null, cat, calorie, calorie, null, null);
                slackData.setSlacktivismData(DietaryActivity.this, slackCat, calorie);
                // dietaryData was cleared in onClickAdd, so saveDietary sends only this new entry.
                dietaryData.add(slackData);
                saveDietary();
                dialog.dismiss();
            }
        });

        return ab;
    }


    /**
     * Same choices and calorie rule as the add dialog, but the chosen values overwrite the given
     * entry in place before it is sent with updateDietary.
     */
    private AlertDialog.Builder getDietaryEditSlacktivismAlertDialogBuilder(final DietaryData data) {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);

        String[] cs = getResources().getStringArray(R.array.dietary_slacktivism);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>
                (this, R.layout.list_alertdialog, cs);

        ab.setTitle(DietaryCategories.getCategoryName(this, data.category));
        final float[] times = {0.5f, 1, 1.5f, 2, 0};
        ab.setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                int calorie = (int) ((UserData.recommendedCalorie * times[whichButton]) / 3);
                String slackCat = DietarySlacktivismData.categories[whichButton];

                data.calorie = calorie;
                data.slackCalorie = calorie;
                data.slackCategory = slackCat;

                updateDietary(data);
                dialog.dismiss();
            }
        });

        return ab;
    }

    /**
     * ID of the category row last used through onClickAdd or onClickArrow; onActivityResult reads
     * its tag as the category of new picks.
     */
    private int selectedViewId;
    /**
     * Click handler for a category's add button, which sits two levels below the category row, so
     * the second parent supplies the category code and row ID.
     */
    public void onClickAdd(View view) {

        view = (View) view.getParent();
        View parent = (View) view.getParent();
        Log.d("parent id="+parent.getId());
        Log.d("parent tag="+parent.getTag().toString());

        String cat = parent.getTag().toString();
        int i = parent.getId() - VIEW_ID_BASE_PART;
        selectedViewId = parent.getId();

        // Clears the working list so only the coming picks are saved; the views still show the old
        // data until a response redraws them.
        dietaryData.clear();

        // isSlacktivismOn picks between the quick calorie dialog and the full food search.
        if(isSlacktivismOn) {

            AlertDialog.Builder ab = getDietarySlacktivismAlertDialogBuilder(cat);
            ab.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            ab.show();

        } else {

            Intent intent = new Intent(this, DietarySearchActivity.class);
            intent.putExtra("category", cat);
            startActivityForResult(intent, REQUEST_CHOOSE);
        }
    }

    /**
     * Sends an edited entry for the current day; on success isModified is set, the response
     * replaces the local data and the view is rebuilt.
     */
    private void updateDietary(DietaryData data) {

        APIWrapper api = APIWrapper.getInstance(this);
        api.updateDietary(null, data, year, month, day, new ResponseCallback() {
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

    /**
     * Deletes the entry by its server idx from userId's record for the current day; the response
     * is handled like any other change.
     */
    private void deleteDietary(DietaryData data) {

        Log.d("deleting:"+data.toString());
        APIWrapper api = APIWrapper.getInstance(this);
        api.deleteDietary(userId, year, month, day, data.idx, new ResponseCallback() {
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

    @Override
    public void onClickRightBarButton(View view) {
        super.onClickRightBarButton(view);

        // Opens the summary screen for the same user.
        Intent intent = new Intent(this, ExerciseSummaryActivity.class);
        intent.putExtra("userid", userId);
        startActivity(intent);
    }

    /**
     * Creates the entries in dietaryData for selectedDate; the response is parsed like a daily
     * load, so the local list then holds the server's list for the day.
     */
    private void saveDietary() {

        APIWrapper api = APIWrapper.getInstance(this);
        api.createDietary(dietaryData, selectedDate, new ResponseCallback() {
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

    /**
     * Redraws the whole day from dietaryData and ingredients: categories are rebuilt first, since
     * loadCategories drops old rows, then each entry is added and the per-category totals are
     * shown. Nothing happens while the activity is paused.
     */
    public void reconstructView() {

        if(!isPaused) {
            loadCategories();
            for (int i = 0; i < dietaryData.size(); i++) {
                addFoodView(dietaryData.get(i));
            }

            showTotalCalorie();

            // Sorts by food calorie times intake, largest first; the rows are already drawn, so
            // only the list order changes. The difference is cast to int, so entries less than 1
            // apart compare as equal.
            Collections.sort(dietaryData, new Comparator<DietaryData>() {
                @Override
                public int compare(DietaryData lhs, DietaryData rhs) {
                    return (int) ((rhs.food.calorie * rhs.intake) - (lhs.food.calorie * lhs.intake));
                }
            });

            // Joins the names of at most the first three sorted entries with commas.
            String taken = "";
            for (int i = 0; i < dietaryData.size(); i++) {
                if (i < 3) {

                    if (taken.length() > 0) {
                        taken += ",";
                    }

                    taken += dietaryData.get(i).food.name;
                } else {
                    break;
                }
            }

            // barview
            UserData.readFromPreference(self);
            // Intake comes from the totals parseJson built; the recommended calorie is re-read
            // from preferences just above.
            double intake = ingredients.calorie;
            double recomm = UserData.recommendedCalorie;

            Log.i("DietaryActivity 권장칼로리:" + UserData.recommendedCalorie);

            barView.setIntakeCalorie((int) intake);
            barView.setRecommendedCalorie((int) recomm);
            barView.showBar();

            TextView textCal = (TextView) findViewById(R.id.dietary_intake);
            TextView textRecommended = (TextView) findViewById(R.id.dietary_recommended);
            textCal.setText(((int) intake) + "");
            textRecommended.setText(((int) recomm) + "");

            //ingredients
            TextView textSodium = (TextView) findViewById(R.id.dietary_ingredients_sodium);
            TextView textCarbo = (TextView) findViewById(R.id.dietary_ingredients_carbo);
            TextView textProtein = (TextView) findViewById(R.id.dietary_ingredients_protein);
            TextView textFat = (TextView) findViewById(R.id.dietary_ingredients_fat);

            // One decimal place, so 12.34 shows as "12.3mg".
            textSodium.setText(String.format("%.1fmg", ingredients.sodium));
            textCarbo.setText(String.format("%.1fg", ingredients.carbohydrate));
            textProtein.setText(String.format("%.1fg", ingredients.protein));
            textFat.setText(String.format("%.1fg", ingredients.fat));
        }
    }


    /**
     * Replaces all local day state from a response shaped as result.data with an id and a
     * dietaries array. The three collections are cleared first, so a response that fails to parse
     * leaves an empty day. Entries with a food object become ordinary entries; the rest are read
     * as slacktivism entries from their slack calorie and category.
     */
    private void parseJson(JSONObject jsonResponse) {
        dietaryData.clear();
        representativeFood.clear();
        ingredients.reset();

        try {
            id = jsonResponse.getJSONObject("result").getJSONObject("data").getString("id");
            JSONArray dietaries = jsonResponse.getJSONObject("result").getJSONObject("data").getJSONArray("dietaries");

            for (int i = 0; i < dietaries.length(); i++) {
                // Per-entry try: one malformed entry is skipped and the rest still load.
                try {
                    JSONObject dietary = dietaries.getJSONObject(i);

                    JSONObject food = dietary.optJSONObject("food");
                    String idx = dietary.getString("idx");
                    String category = dietary.getString("cat");

                    if(food != null) {
                        double intake = dietary.getDouble("intake");
                        FoodData foodData = new FoodData();
                        foodData.parseJson(food);

                        DietaryData data = new DietaryData(idx, category, intake, (int) intake, null, foodData);
                        dietaryData.add(data);

                        // Adds the food's parsed calorie and nutrients to the day totals.
                        ingredients.addIngredients(foodData.calorie, foodData.sodium, foodData.carbohydrate, foodData.protein, foodData.fat);
                        Log.d("Added " + data.toString());

                    } else {
                        double intake = dietary.getJSONObject("slack").getDouble("calorie");
                        String slackCat = dietary.getJSONObject("slack").getString("cat");

                        DietaryData data = new DietaryData(idx, category, 0, 0, null, null);
                        data.setSlacktivismData(this, slackCat, (int) intake);

                        dietaryData.add(data);

                        // Slacktivism entries add only to the calorie total.
                        ingredients.addIngredients(intake, 0, 0, 0, 0);
                        Log.d("Added SLACK:" + data.toString());

                    }

                    loadComments(id, "dietary");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the editor text as a comment on record id with type "dietary", clearing the editor and
     * hiding the keyboard first; on success the comments are reloaded. The view argument is not
     * read, so the editor listener passes null.
     */
    public void onClickSendComment(View view) {

        String comment = editComment.getText().toString();
        editComment.setText(null);

        APIWrapper api = APIWrapper.getInstance(this);

        Util.hideKeyboard(this, editComment);

        Util.showLoading(this);
        api.createComment(id, "dietary", comment, new ResponseCallback() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                Util.hideLoading(self);
                showError(errorCode, errorMsg);
            }

            @Override
            public void onDataReceived(JSONObject jsonResponse) {
                Util.hideLoading(self);
                loadComments(id, "dietary");
            }
        });
    }

    /**
     * Every editor action, whatever its action ID, sends the comment; returning true consumes the
     * event.
     */
    public TextView.OnEditorActionListener editActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            self.onClickSendComment(null);
            return true;
        }
    };

    /**
     * A "refresh" message reloads the day from the server; other messages are ignored.
     */
    public BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msg = intent.getStringExtra("message");

            if (msg.equals("refresh")) {
               loadUserFoodInfo();
            }
        }
    };
}
