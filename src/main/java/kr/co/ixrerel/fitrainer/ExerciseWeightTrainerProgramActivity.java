/*
 * Lists the trainer programs returned by the server and opens the input screen for the one the
 * user taps. For trainers, a header row opens the screen for adding a new program. loadProgramList
 * fills the shared programs list, which the adapter displays, and runs again whenever a child
 * screen reports that a refresh is needed. A child that returns RESULT_OK passes a refresh request
 * up and closes this screen.
 */
package kr.co.ixrerel.fitrainer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;

import kr.co.ixrerel.fitrainer.api.APIWrapper;
import kr.co.ixrerel.fitrainer.api.ResponseCallback;
import kr.co.ixrerel.fitrainer.datatype.ProfileData;
import kr.co.ixrerel.fitrainer.datatype.TrainerProgramData;
import kr.co.ixrerel.fitrainer.datatype.TrainerProgramItemData;
import kr.co.ixrerel.fitrainer.util.SettingPreference;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExerciseWeightTrainerProgramActivity extends ExerciseDietaryBaseActivity {
    /**
     * Running instance used as the Context inside listeners and server callbacks.
     */
    private static ExerciseWeightTrainerProgramActivity self;

    private ListView listView;
    private TrainerProgramAdapter adapter;
    private View viewNoTrainerProgram;
    private String userId;

    /**
     * Parsed programs, replaced on each successful load and read by the adapter.
     */
    private ArrayList<TrainerProgramData> programs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exercise_weight_trainerprogram);

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        self = this;

        Long dateMillis = getIntent().getLongExtra("date", 0);
        if (dateMillis > 0) {
            selectedDate = new Date(dateMillis);
        }

        initListeners();

        setTitle(R.string.trainer_program);

        userId = getIntent().getStringExtra("userid");

        listView = (ListView) findViewById(R.id.listview);
        listView.setOnItemClickListener(itemClickListener);

        // The header reuses the row layout with a fixed label and is added only for trainer
        // profiles.
        View header = inflater.inflate(R.layout.list_trainerprogram, null);
        ((TextView) header.findViewById(R.id.text)).setText(R.string.add_trainer_program);
        header.setOnClickListener(addProgramClickListener);

        // Once the header is added, list positions are offset by one; the item click therefore
        // reads the row through getItemAtPosition rather than indexing programs directly.
        if (ProfileData.getInstance().isTrainer) {
            listView.addHeaderView(header);
        }

        adapter = new TrainerProgramAdapter(self);
        listView.setAdapter(adapter);

        viewNoTrainerProgram = findViewById(R.id.add_program_wrapper);

        // 만들어둔 트레이너 프로그램이 있는지 확인
        loadProgramList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // requestCode is not checked, because both child screens are started with 0.
        if (resultCode == BaseActivity.RESULT_REFRESH_REQUIRED) {
            loadProgramList();
        } else if (resultCode == RESULT_OK) {
            // A child that finished its work makes this screen close and pass the refresh request
            // to its caller.
            setResult(BaseActivity.RESULT_REFRESH_REQUIRED, getIntent());
            finish();
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            Intent intent = new Intent(self, ExerciseWeightTrainerProgramInputActivity.class);
            // selectedDate is dereferenced here, so it must be set by this point, either from the
            // "date" extra or by the base class.
            intent.putExtra("date", selectedDate.getTime());
            intent.putExtra("data", (TrainerProgramData) listView.getItemAtPosition(position));
            intent.putExtra("userid", userId);
            startActivityForResult(intent, 0);
        }
    };

    private View.OnClickListener addProgramClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onClickAddProgram(v);
        }
    };

    public void onClickAddProgram(View view) {
        Intent intent = new Intent(self, ExerciseWeightTrainerProgramAddActivity.class);
        startActivityForResult(intent, 0);
    }

    private void loadProgramList() {
        Util.showLoading(self);

        APIWrapper.getInstance(self).searchTrainerProgram(new ResponseCallback() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                Util.hideLoading(self);

                // A 404 answer is treated as "no programs yet": it shows no error, but the empty
                // view appears just as it does for other failures.
                if (errorCode != HttpURLConnection.HTTP_NOT_FOUND) {
                    showError(errorCode, errorMsg);
                }

                viewNoTrainerProgram.setVisibility(View.VISIBLE);
            }

            @Override
            public void onDataReceived(JSONObject jsonResponse) {
                Util.hideLoading(self);
                // Parsing expects result.data[] entries with an id and a tp object holding a name
                // and progs[], each prog carrying cat with part, id and name.
                programs.clear();

                try {
                    JSONArray array = jsonResponse.getJSONObject("result").getJSONArray("data");

                    for (int i=0; i<array.length(); i++) {
                        String id = array.getJSONObject(i).getString("id");
                        String name = array.getJSONObject(i).getJSONObject("tp").getString("name");

                        TrainerProgramData program = new TrainerProgramData(id, name);

                        JSONArray progs = array.getJSONObject(i).getJSONObject("tp").getJSONArray("progs");
                        for (int k=0; k<progs.length(); k++) {
                            JSONObject prog = progs.getJSONObject(k).getJSONObject("cat");

                            String _cat = prog.getString("part");
                            String _id = prog.getString("id");
                            String _name = prog.getString("name");

                            // The weight and times come from local preferences keyed by the
                            // category id, not from the response.
                            double weight = SettingPreference.getPreferenceDouble(_id + "_tpweight");
                            int times = SettingPreference.getPreferenceInt(_id + "_tptimes");

                            program.allItems.add(new TrainerProgramItemData(_id, _name, _cat, weight, times));
                        }

                        programs.add(program);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The empty view follows the parsed count, so a response with no entries shows it
                // too.
                if (programs.size() == 0) {
                    viewNoTrainerProgram.setVisibility(View.VISIBLE);
                } else {
                    viewNoTrainerProgram.setVisibility(View.GONE);
                }

                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Adapter over programs that shows each program's name in a reused row layout.
     */
    public class TrainerProgramAdapter extends BaseAdapter {

        private Activity activity;
        private LayoutInflater inflater = null;

        public TrainerProgramAdapter(Activity context) {
            activity = context;
            inflater = (LayoutInflater)activity.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return programs.size();
        }

        @Override
        public Object getItem(int position) {
            return programs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every id is 0; rows are identified by position only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            if (convertView == null)
                vi = inflater.inflate(R.layout.list_trainerprogram, null);

            TextView text = (TextView) vi.findViewById(R.id.text);
            text.setText(programs.get(position).name);
            return vi;
        }
    }
}
