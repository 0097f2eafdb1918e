/*
 * Searches foods through the API as the user types and gathers chosen foods into a basket that is
 * returned to the caller. PlaceholderFragment and the static text watcher reach the activity's
 * views and lists through the static self. Typing is debounced into searchFood, whose callback
 * refills foodData and refreshes the adapter. Tapping a result opens DietaryInputActivity; its
 * returned entry goes into the basket, is stored in food history and shows up in a horizontal
 * strip of removable items. The right bar button returns the whole basket under "data".
 */
package kr.co.ixrerel.fitrainer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.ixrerel.fitrainer.api.APIWrapper;
import kr.co.ixrerel.fitrainer.api.HttpLoadTask;
import kr.co.ixrerel.fitrainer.api.ResponseCallback;
import kr.co.ixrerel.fitrainer.datatype.DietaryCategories;
import kr.co.ixrerel.fitrainer.datatype.DietaryData;
import kr.co.ixrerel.fitrainer.datatype.FoodData;
import kr.co.ixrerel.fitrainer.util.SQLHelper;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DietarySearchActivity extends ExerciseDietaryBaseActivity {

    /**
     * Set in onCreate; the static fragment, the static watcher and the adapter reach this
     * activity's fields only through it.
     */
    private static DietarySearchActivity self;

    private FoodsAdapter adapter;
    private View viewNoResults;
    private EditText editName;
    private ListView listView;

    private TextView textNoResults;

    /**
     * Created in the fragment's onCreateView; refilled by each successful search and read by the
     * adapter and the click listener.
     */
    private ArrayList<FoodData> foodData;
    /**
     * Debounce state for the text watcher: each keystroke cancels the previous timer and schedules
     * a new task.
     */
    private Timer timer;
    private TimerTask timerTask;
    private View footerView;
    private HorizontalScrollView basketView;

    /**
     * Entries chosen so far; rebuilt into the strip after each change and returned on save.
     */
    private ArrayList<DietaryData> basket;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dietary_search);

        self = this;

        // Must exist before the fragment's onCreateView, which sets it on the list.
        self.adapter = new FoodsAdapter(this);

        basket = new ArrayList<>();

        initListeners();

        String categoryCode = getIntent().getStringExtra("category");

        String categoryName = "";
        if (categoryCode != null) {
            categoryName  = DietaryCategories.getCategoryName(this, categoryCode);
        }


        setTitle(categoryName);

        setRightBarButtonText(R.string.save);

        // On recreation the fragment manager restores the existing fragment, so a second one is
        // not added.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For a non-empty name, setText also fires the watcher, which schedules another search in
        // 500 ms; searchFood here runs at once.
        if (requestCode == REQUEST_ADD_MANUALLY && data != null) {
            String name = data.getStringExtra("name");
            editName.setText(name);

            searchFood(name);
        } else if (requestCode == REQUEST_ENTER_DIETARY_DATA && data != null) {
            // The returned entry's intake, calorie and unit label are copied into a new basket
            // entry.
            DietaryData dietary = data.getParcelableExtra("data");
            addToBasket(dietary.food, (float) dietary.intake, dietary.calorie, dietary.unit);
        }
    }

    public void onClickReset(View view) {
        // Empty text makes the watcher cancel any pending search and search for "" immediately.
        self.editName.setText(null);
    }

    @Override
    public void onClickRightBarButton(View view) {
        super.onClickRightBarButton(view);

        Intent intent = getIntent();

        // The whole basket goes back on the launching intent.
        intent.putParcelableArrayListExtra("data", basket);

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected  void addToBasket(FoodData food, float intake, double calorie, String unit) {
        self.basketView.setVisibility(View.VISIBLE);

        DietaryData dietary = new DietaryData(null, null, intake, calorie, unit, food);

        basket.add(dietary);

        SQLHelper.getInstance().insertFoodHistory(food);

        reconstructBasket();
    }

    /**
     * The tag is the entry's index as a string; since the strip is rebuilt after every removal,
     * tags always match the current positions.
     */
    private View.OnClickListener onBasketDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = Integer.valueOf(v.getTag().toString());

            basket.remove(index);

            reconstructBasket();
        }
    };

    /**
     * Rebuilds the strip from scratch: one 90 dp wide item per basket entry, each with its index
     * as the delete tag. An empty basket hides the strip. Finally it scrolls to the right end so
     * the newest entry is visible.
     */
    private void reconstructBasket() {
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout basketWrapper = (LinearLayout)findViewById(R.id.search_basket_wrapper);

        basketWrapper.removeAllViews();

        if (basket.size() == 0) {
            self.basketView.setVisibility(View.GONE);
        }

        for (int i = 0; i < basket.size(); i++) {
            DietaryData data = basket.get(i);

            View itemView = inflater.inflate(R.layout.view_basket_item, null);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    Util.dipToPixels(this, 90), LinearLayout.LayoutParams.WRAP_CONTENT
            );

            TextView title = (TextView)itemView.findViewById(R.id.basket_title);
            TextView serving = (TextView)itemView.findViewById(R.id.basket_serving);
            ImageView delete = (ImageView)itemView.findViewById(R.id.basket_delete);

            title.setText(data.food.name);
            String servingText = Util.getDietaryString(data, null);
            serving.setText(servingText);
            delete.setOnClickListener(onBasketDeleteClickListener);
            delete.setTag("" + i);

            basketWrapper.addView(itemView, i, params);
        }

        // Delayed so the scroll runs after the newly added items have been measured and laid out.
        basketView.postDelayed(new Runnable() {
            @Override
            public void run() {
                basketView.fullScroll(View.FOCUS_RIGHT);
            }
        }, 100);
    }

    public void onClickAdd(View view) {
        onClickAddManually(view);
    }

    public void onClickAddManually(View view) {
        Intent intent = new Intent(this, DietaryAddActivity.class);
        intent.putExtra("name", editName.getText().toString());

        startActivityForResult(intent, REQUEST_ADD_MANUALLY);
    }

    /**
     * A non-empty query first cancels outstanding requests so an older response cannot overwrite
     * newer results; an empty query still asks the API. The add-manually footer is taken off and
     * comes back only with a successful response. An error empties the list and shows the
     * no-results view.
     */
    private void searchFood(String q) {
        try {
            if (q.length() > 0) {
                HttpLoadTask.cancelAllRequests();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        listView.removeFooterView(self.footerView);

        APIWrapper api = APIWrapper.getInstance(self);
        api.searchFoods(q, new ResponseCallback() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                self.foodData.clear();
                self.adapter.notifyDataSetChanged();
                self.viewNoResults.setVisibility(View.VISIBLE);
            }

            @Override
            public void onDataReceived(JSONObject jsonResponse) {
                try {
                    // Each element is expected to hold a "food" object and an "id"; the outer id
                    // replaces whatever parseJson set.
                    JSONArray data = jsonResponse.getJSONObject("result").getJSONArray("data");

                    self.foodData.clear();

                    for (int i = 0; i < data.length(); i++) {
                        JSONObject food = data.getJSONObject(i).getJSONObject("food");

                        String id = data.getJSONObject(i).getString("id");

                        FoodData foodData = new FoodData();
                        foodData.parseJson(food);
                        foodData.id = id;

                        self.foodData.add(foodData);
                    }

                    // Safe to re-add here because every search and keystroke removes the footer
                    // first, so it never appears twice.
                    self.listView.addFooterView(self.footerView);

                    self.adapter.notifyDataSetChanged();
                    self.viewNoResults.setVisibility(View.GONE);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Inflates the search layout, stores its views in the activity's fields through self, and
     * starts the first search with an empty query.
     */
    public static class PlaceholderFragment extends BaseFragment {

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_dietary_search, container, false);

            self.basketView = (HorizontalScrollView)rootView.findViewById(R.id.search_basket);

            self.editName = (EditText)rootView.findViewById(R.id.search_edit);
            self.editName.addTextChangedListener(textWatcher); // auto searching


            self.viewNoResults = rootView.findViewById(R.id.search_invite_wrapper);
            self.textNoResults = (TextView)rootView.findViewById(R.id.search_no_result_text);

            self.listView = (ListView)rootView.findViewById(R.id.list);


            self.foodData = new ArrayList<FoodData>();

            self.footerView = inflater.inflate(R.layout.view_dietary_add_manually_footer, null);

            // Adding a footer before setAdapter makes the list wrap the adapter so footers can be
            // added later; it is removed right away until results arrive.
            self.listView.addFooterView(self.footerView);

            self.listView.setAdapter(self.adapter);
            self.listView.setOnItemClickListener(self.itemClickListener);

            self.listView.removeFooterView(self.footerView);

            self.searchFood("");

            return rootView;
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Position indexes foodData directly; the FoodData extra puts DietaryInputActivity
            // into add mode.
            FoodData food = foodData.get(position);

            Intent intent = new Intent(self, DietaryInputActivity.class);
            intent.putExtra("data", food);

            startActivityForResult(intent, REQUEST_ENTER_DIETARY_DATA);
        }
    };


    /**
     * Static and shared, so it works on whichever activity self currently points to.
     */
    static TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(final CharSequence s, int start, int before, int count) {
            // The footer disappears on every keystroke and returns only with the next successful
            // result.
            self.listView.removeFooterView(self.footerView);

            // Clearing the text searches at once, without waiting, and drops a pending search.
            if (s.length() == 0) {
                if (self.timer != null) {
                    self.timer.cancel();
                }
                self.searchFood("");
            } else {
                // debounce: search only after typing pauses for 500 ms
                if (self.timer != null) {
                    self.timer.cancel();
                    self.timer.purge();

                    // The old task is cancelled too so it cannot fire a search for outdated text.
                    self.timerTask.cancel();
                }

                self.timer = new Timer();

                self.timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Timer tasks run on a background thread, and searchFood touches views, so
                        // it is moved to the UI thread.
                        self.runOnUiThread(new Runnable() {
                            public void run() {
                                self.searchFood(s.toString());
                            }
                        });
                    }
                };

                self.timer.schedule(self.timerTask, 500);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Rows come straight from foodData; getItem returns null and getItemId 0, so the click
     * listener reads foodData by position instead.
     */
    public class FoodsAdapter extends BaseAdapter {

        private LayoutInflater inflater = null;
        private Activity activity;

        public FoodsAdapter(Activity host) {
            activity = host;
            inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return foodData.size();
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

            // A recycled row is reused as is; only the title and calorie text are rewritten.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_training_choose, null);
            }

            FoodData data = self.foodData.get(position);

            TextView title = (TextView)convertView.findViewById(R.id.detail_title);
            title.setText(data.name);

            TextView calorie = (TextView)convertView.findViewById(R.id.detail_calorie);

            String unit = "";

            // The serving size and unit take precedence over capacity; with neither, the line
            // shows calories alone.
            if (data.servingUnit != null) {
                unit = Util.getBeautifiedNumberString(data.serving) + data.servingUnit + " / ";
            } else if (data.capUnit != null) {
                unit = Util.getBeautifiedNumberString(data.capacity) + data.capUnit + " / ";
            }

            unit += Util.getBeautifiedNumberString(data.calorie) + "kcal";

            calorie.setText(unit);

            return convertView;
        }
    }
}
