/*
 * Searches aerobic exercises on the server as the user types and lists the results. A chosen
 * exercise goes to a time or distance entry screen, and that screen's result is relayed back to
 * this activity's caller. Each keystroke restarts a 500 ms Timer before searching, while an empty
 * query is searched at once; every successful response replaces the exercises list that the
 * adapter renders. onClickAdd and onClickAddManually open ExerciseAerobicsAddActivity; the new
 * exercise is first registered on the server to obtain an id, then returned directly. The views
 * are created in PlaceholderFragment, which stores them into the activity through the static self
 * reference, so they stay null until the fragment builds its view.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.ixrerel.fitrainer.api.APIWrapper;
import kr.co.ixrerel.fitrainer.api.HttpLoadTask;
import kr.co.ixrerel.fitrainer.api.ResponseCallback;
import kr.co.ixrerel.fitrainer.datatype.AerobicsData;
import kr.co.ixrerel.fitrainer.util.Log;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExerciseAerobicsSearchActivity extends ExerciseDietaryBaseActivity {
    /**
     * Shared with the static fragment, the timer and the network callbacks. It is assigned in
     * onCreate before the fragment is added.
     */
    private static ExerciseAerobicsSearchActivity self;

    /**
     * Allocated by the fragment, not by onCreate. It holds the current search results in display
     * order, without the footer.
     */
    private ArrayList<AerobicsData> exercises;

    private ListView listView;
    private ExercisesAdapter adapter;
    private EditText edit;
    private TextView textNoResults;
    private View footerView;
    private View viewNoResults;
    /**
     * Renders exercises only. ListView wraps it to show the footer, so a footer click arrives at
     * position exercises.size().
     */
    public class ExercisesAdapter extends BaseAdapter {
        private Activity activity;

        public ExercisesAdapter(Activity act) {
            activity = act;
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Field initializers run before the constructor body, so this null is set first and then
         * replaced in the constructor.
         */
        private LayoutInflater inflater = null;

        @Override
        public int getCount() {
            return exercises.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are not exposed through the adapter; the click listener reads exercises
            // directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when available, and only its title is rebound.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.view_training_choose,
                        null);
            AerobicsData data = self.exercises.get(position);
            TextView title = (TextView) convertView.findViewById(R.id.detail_title);

            title.setText(data.name);

            return convertView;
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                long id_) {

            // the last position is the "add manually" footer
            if (position != exercises.size()) {
                AerobicsData data = exercises.get(position);
                // A positive dist marks a distance-rated exercise, since search results set dist
                // only when the server sends one. Anything else, including a dist of 0, goes to
                // the time screen.
                if (data.dist > 0) {
                    Intent intent = new Intent(self,
                            ExerciseAerobicsDistanceActivity.class);
                    intent.putExtra("data", data);

                    // Both screens share one request code, so onActivityResult handles their
                    // results the same way.
                    startActivityForResult(intent, REQUEST_ENTER_AEROBICS_DATA);
                } else {
                    Intent intent = new Intent(self,
                            ExerciseAerobicsTimeActivity.class);
                    intent.putExtra("data", data);

                    startActivityForResult(intent, REQUEST_ENTER_AEROBICS_DATA);
                }

            }
        }

    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A manually added exercise is saved on the server before being returned, while a picked
        // exercise's result is passed straight through. Any other result, such as RESULT_DELETE or
        // a cancel, leaves this screen open.
        if (requestCode == REQUEST_ADD_MANUALLY && resultCode == RESULT_OK) {
            AerobicsData ae = data.getParcelableExtra("data");
            addCategory(ae);
        } else if (requestCode == REQUEST_ENTER_AEROBICS_DATA
                && resultCode == RESULT_OK) {
            AerobicsData ae = data.getParcelableExtra("data");

            Intent i = getIntent();
            i.putExtra("data", ae);
            setResult(RESULT_OK, i);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exercise_choose);
        self = this;

        // Created here so the fragment can attach it to the list.
        self.adapter = new ExercisesAdapter(this);

        initListeners();

        setTitle(R.string.aerobics_search);

        // After recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment()).commit();
        }
    }


    public void onClickReset(View v) {
        // Clearing the text fires the watcher with an empty string, which runs an immediate
        // unfiltered search.
        self.edit.setText(null);
    }

    public void onClickAdd(View view) {
        onClickAddManually(view);
    }

    public void onClickAddManually(View v) {
        Intent intent = new Intent(self, ExerciseAerobicsAddActivity.class);
        // The current query prefills the new exercise's name.
        intent.putExtra("name", edit.getText().toString());
        startActivityForResult(intent, REQUEST_ADD_MANUALLY);
    }

    private void addCategory(final AerobicsData data) {
        // Shows a loading indicator that both callbacks hide. On success the server's id is
        // written into data and the activity finishes with it. A response without result.data.id
        // shows the save error and keeps the screen open.
        Util.showLoading(self);

        APIWrapper api = APIWrapper.getInstance(self);
        api.createAerobicsCategory(data, new ResponseCallback() {

            @Override
            public void onError(int errorCode, String errorMsg) {
                Util.hideLoading(self);
                Util.makeToast(self, R.string.error_save, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onDataReceived(JSONObject jsonResponse) {
                Util.hideLoading(self);

                Intent intent = getIntent();
                try {
                    String id = jsonResponse.getJSONObject("result")
                            .getJSONObject("data").getString("id");
                    data.id = id;
                    intent.putExtra("data", data);
                    setResult(RESULT_OK, intent);
                    finish();
                } catch (JSONException e) {
                    Util.makeToast(self, R.string.error_save, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });
    }

    private void searchAerobics(String q) {
        HttpLoadTask.cancelAllRequests();
        // The footer is removed while the request is pending and added back only on success, so
        // after a failed search no add-manually row is shown.
        self.listView.removeFooterView(self.footerView);
        APIWrapper api = APIWrapper.getInstance(self);
        api.searchAerobics(q, new ResponseCallback() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                // A failed request empties the list and shows the no-results view.
                self.exercises.clear();
                self.adapter.notifyDataSetChanged();
                self.viewNoResults.setVisibility(View.VISIBLE);
            }

            @Override
            public void onDataReceived(JSONObject jsonResponse) {
                Log.d(jsonResponse.toString());

                try {
                    JSONArray data = jsonResponse.getJSONObject("result")
                            .getJSONArray("data");
                    self.exercises.clear();
                    for (int i = 0; i < data.length(); i++) {
                        // Each element carries its id next to an "ae" object holding the name and
                        // calorie rates.
                        JSONObject ae = data.getJSONObject(i).getJSONObject("ae");
                        String id = data.getJSONObject(i).getString("id");

                        String name = ae.getString("name");
                        JSONObject cal = ae.getJSONObject("calorie");
                        // optDouble returns NaN for a missing key. No "dist" means a time-rated
                        // exercise with low/med/high/cust rates; otherwise only dist is kept and
                        // the other rates are 0.
                        double dist = cal.optDouble("dist");
                        if (Double.isNaN(dist)){
                            double low = cal.optDouble("low");
                            double med = cal.optDouble("med");
                            double high = cal.optDouble("high");
                            double cust = cal.optDouble("cust");
                            AerobicsData aerobics = new AerobicsData(id,null,name,low,med,high,cust,"",0,0);
                            self.exercises.add(aerobics);
                        } else {
                            AerobicsData aerobics = new AerobicsData(id,null,name,0,0,0,0,"",dist,0);
                        self.exercises.add(aerobics);
                    }
                    }
                    // Adds back the footer removed at the start of the search.
                    self.listView.addFooterView(self.footerView);
                    self.adapter.notifyDataSetChanged();
                    self.viewNoResults.setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private Timer timer;
    private TimerTask timerTask;

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // An empty query skips the delay and searches at once.
            if (s.length() == 0) {
                searchAerobics("");
            } else {
                // Each keystroke cancels the pending search and schedules a new one. Typing "run"
                // quickly therefore sends a single search, 500 ms after the last key.
                if (self.timer != null) {
                    self.timer.cancel();
                    self.timer.purge();
                    self.timerTask.cancel();
                }

                self.timer = new Timer();
                self.timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // The TimerTask runs on the Timer's own thread. The search touches views,
                        // so it is posted to the UI thread.
                        self.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                searchAerobics(s.toString());
                            }

                        });
                    }
                };
                self.timer.schedule(self.timerTask, 500);

            }
        }
    };

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends BaseFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Stores every view into the activity through self, so this must run after onCreate
            // has set self and created the adapter.
            View rootView = inflater.inflate(R.layout.fragment_exercise_aerobics_search, container, false);

            self.edit = (EditText) rootView.findViewById(R.id.search_edit);
            self.edit.addTextChangedListener(self.textWatcher);
            self.viewNoResults = rootView.findViewById(R.id.search_invite_wrapper);
            self.textNoResults = (TextView) rootView.findViewById(R.id.search_no_result_text);
            self.listView = (ListView) rootView.findViewById(R.id.list);
            self.footerView = inflater.inflate(
                    R.layout.view_aerobics_add_manually_footer, null);
            // Older ListView versions accept footers only if one was added before setAdapter.
            // Adding it here and removing it after setAdapter lets searchAerobics add it back
            // later.
            self.listView.addFooterView(self.footerView);
            // Allocated before setAdapter, since getCount reads it as soon as the list queries the
            // adapter.
            self.exercises = new ArrayList<AerobicsData>();
            self.listView.setAdapter(self.adapter);
            self.listView.setOnItemClickListener(self.itemClickListener);
            self.listView.removeFooterView(self.footerView);
            // An empty query loads the initial list.
            self.searchAerobics("");
            return rootView;
        }
    }
}
