/*
 * Shows the signed-in user's contact conversations as a pull-to-refresh list, where each row opens
 * a talk screen and its image opens the other party's profile. onCreate gets the user's own id
 * from the "myid" extra or, if that is absent, from a retrieveUser call, and only then runs the
 * first loadContacts. loadContacts rebuilds the shared commentData list from a searchContacts
 * response and tells ContactAdapter to redraw. Pull-to-refresh, a local "broadcast" message, a
 * RESULT_REFRESH_REQUIRED result from the talk screen and finished deletions all reload through
 * that same method. The edit button toggles isEditing, which the adapter reads to show a delete
 * button on each row next to a delete-all view.
 */
package kr.co.ixrerel.fitrainer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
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
import kr.co.ixrerel.fitrainer.datatype.CommentData;
import kr.co.ixrerel.fitrainer.util.Log;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

public class ProfileContactActivity extends BaseActivity implements OnRefreshListener
{
    /**
     * Static reference to the current instance, used as the Context and as the target of
     * showLoading and hideLoading inside the anonymous callbacks; it is set in onCreate before any
     * of them can run.
     */
    private static ProfileContactActivity self;
    private String userId;
    private String contactId;
    private String userName;
    /**
     * Rows backing the adapter. Every successful load clears and refills this list, so positions
     * passed to item clicks index into whatever the latest load produced.
     */
    private ArrayList<CommentData> commentData = new ArrayList<CommentData>();

    private PullToRefreshLayout mPullToRefreshLayout;
    private ListView listView;
    private ContactAdapter adapter;
    /**
     * Id of the signed-in user. loadContacts compares it with each entry's FORUSER id, so it must
     * be set before the first load.
     */
    private String myId;
    private View deleteAll;
    /**
     * Edit-mode flag that getView reads on every redraw. The right bar button toggles it, and the
     * end of a delete-all clears it.
     */
    private boolean isEditing;
    /**
     * Counts the answers, success or error, during a delete-all. It is reset to zero before the
     * requests go out.
     */
    private int countDeleted = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_contact);

        self = this;

        // Listens for the plain "broadcast" action on the local broadcast manager; onDestroy
        // unregisters it so the receiver does not outlive the activity.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("broadcast");
        LocalBroadcastManager.getInstance(self).registerReceiver(mIntentReceiver, intentFilter);

        // Null when the caller passes no id, in which case the else branch below fetches it.
        myId = getIntent().getStringExtra("myid");

        initListeners();
        setTitle(R.string.contact_title);
        setRightBarButtonText(R.string.edit);

        deleteAll = findViewById(R.id.delete_all);

        listView = (ListView)findViewById(R.id.contact_list);
        adapter = new ContactAdapter(self);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        mPullToRefreshLayout = (PullToRefreshLayout)findViewById(R.id.ptr_layout);

        // Only the list is pullable, and the custom ViewDelegate decides whether a pull gesture
        // may start.
        ActionBarPullToRefresh.from(this)
            .theseChildrenArePullable(new View[]{listView})
            .listener(this)
            .useViewDelegate(ListView.class, new ViewDelegate(){
                @Override
                public boolean isReadyForPull(View view, float x, float y){
                    boolean ready = true;
                    View child = listView.getChildAt(0);
                    // With no child, as in an empty list, the list counts as being at the top, so
                    // pulling still works.
                    if (child != null){
                        int top = child.getTop();
                        int pos = listView.getFirstVisiblePosition();
                        // Estimates the scroll offset by assuming every row is as tall as the
                        // first visible one. Example: top -30, height 100 and first visible
                        // position 2 give 30 + 200 = 230, so no pull starts; at position 0 with
                        // top 0 the offset is 0 and the pull may begin.
                        int scrolly = -top + child.getHeight()*pos;
                        Log.d(""+scrolly);
                        if (scrolly != 0){
                            ready = false;
                        }
                    }
                    return ready;
                }
            })
            .setup(mPullToRefreshLayout);

        // The loadContacts callbacks hide this indicator, or the retrieveUser error paths do if
        // the id lookup fails.
        Util.showLoading(self);

        if (myId != null){
            loadContacts();
        }
        else {
            // With no id from the caller, the user record is fetched first, and the load waits for
            // result.data.id because row building compares against myId.
            APIWrapper.getInstance(self).retrieveUser(null, new ResponseCallback()
            {
                @Override
                public void onError(int errorCode, String errorMsg){
                    Util.hideLoading(self);
                    showError(errorCode, errorMsg);
                }

                @Override
                public void onDataReceived(JSONObject jsonResponse){
                    try {
                        myId = jsonResponse.getJSONObject("result").getJSONObject("data").getString("id");
                        loadContacts();
                    }
                    catch (JSONException e) {
                        // A response without that path hides the indicator and leaves the list
                        // empty, because loadContacts is never called.
                        Util.hideLoading(self);
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy(){
        LocalBroadcastManager.getInstance(self).unregisterReceiver(mIntentReceiver);
        super.onDestroy();
    }

    @Override
    public void onRefreshStarted(View view){
        // The load's callbacks hide this indicator and end the pull-to-refresh animation.
        Util.showLoading(self);
        loadContacts();
    }

    /**
     @brief  broadcast receiver
     */
    public BroadcastReceiver mIntentReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            String message = intent.getStringExtra("message");
            // Either message triggers a reload. No indicator is shown for it, although the
            // callbacks still call hideLoading.
            if (message.equals("refresh_contact") || message.equals("refresh")) {
                loadContacts();
            }
        }
    };

    /**
     @brief  listView item click listener
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long _id) {
            // The position maps straight onto commentData because getCount returns that list's
            // size.
            CommentData data = commentData.get(position);
            Intent intent = new Intent(self, ProfileContactTalkActivity.class);
            intent.putExtra("id", data.id);
            intent.putExtra("myid", myId);
            intent.putExtra("username", data.userName);
            // Started for a result so that onActivityResult can reload when the talk screen
            // reports RESULT_REFRESH_REQUIRED.
            startActivityForResult(intent, 0);
        }
    };

    private View.OnClickListener imageClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            // The tag is the row's opponentId, which getView sets on the image.
            String userId = v.getTag().toString();
            Intent intent = new Intent(self, ProfileActivity.class);
            intent.putExtra("userid", userId);
            startActivity(intent);
        }
    };

    @Override
    public void onClickRightBarButton(View view){
        super.onClickRightBarButton(view);
        // The notifyDataSetChanged call at the end makes each visible row redraw its delete button
        // for the new mode.
        isEditing = !isEditing;
        if (isEditing){
            setRightBarButtonText(R.string.done);
            deleteAll.setVisibility(View.VISIBLE);
        }
        else {
            setRightBarButtonText(R.string.edit);
            deleteAll.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Sends one deleteContact request per row without waiting between them, and reloads only after
     * the answers are counted.
     */
    public void onClickDeleteAll(View view){
        new AlertDialog.Builder(this)
                .setMessage(R.string.delete_all_contact_confirm)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        APIWrapper api = APIWrapper.getInstance(self);
                        // An empty list sends no delete, so no answer would hide the indicator.
                        if (!commentData.isEmpty()){
                            Util.showLoading(self);
                        }
                        // Reset before the loop so that counts from an earlier delete-all do not
                        // end this one early.
                        countDeleted = 0;
                        for (int i=0; i<commentData.size(); ++i){
                            CommentData data = commentData.get(i);
                            api.deleteContact(data.id, new ResponseCallback() {
                                @Override
                                public void onError(int errorCode, String errorMsg) {
                                    checkCompletion();
                                }

                                @Override
                                public void onDataReceived(JSONObject jsonResponse) {
                                    checkCompletion();
                                }

                                private void checkCompletion(){
                                    ++countDeleted;
                                    // Errors are counted too, so a failed delete does not block
                                    // the reload. With three rows, the third answer in any order
                                    // brings countDeleted to 3, which leaves edit mode and
                                    // reloads.
                                    if (countDeleted >= commentData.size()) {
                                        isEditing = false;
                                        setRightBarButtonText(R.string.edit);
                                        deleteAll.setVisibility(View.GONE);
                                        // The reload's callbacks hide the indicator shown before
                                        // the loop.
                                        loadContacts();
                                    }
                                }
                            });
                        }
                    }
                })
                .show();
    }

    public void onClickDelete(View view){
        // The tag holds the row's CommentData, which getView sets on the delete2 button.
        final CommentData data = (CommentData)view.getTag();
        // Puts the contact's user name into the confirmation string resource.
        String msg = String.format(getResources().getString(R.string.delete_contact_confirm), data.userName);
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setMessage(msg).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                APIWrapper api = APIWrapper.getInstance(self);
                Util.showLoading(self);
                api.deleteContact(data.id, new ResponseCallback() {
                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Util.hideLoading(self);
                        showError(errorCode, errorMsg);
                    }

                    @Override
                    public void onDataReceived(JSONObject jsonResponse) {
                        // Reloading on success also hides the indicator, through the load's
                        // callbacks.
                        loadContacts();
                    }
                });
            }
        }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code leaves the list as it was.
        if (resultCode == RESULT_REFRESH_REQUIRED) {
            Util.showLoading(self);
            loadContacts();
        }
    }

    /**
     * Requests the contact list and replaces commentData with one row per returned entry. Each
     * path through the callbacks hides the indicator, notifies the adapter where the data changed,
     * and ends the pull-to-refresh animation.
     */
    private void loadContacts(){
        APIWrapper.getInstance(this).searchContacts(null,
                new ResponseCallback() {
                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Util.hideLoading(self);
                        // A 404 answer is treated as an empty contact list rather than an error,
                        // so the list is cleared without a message.
                        if (errorCode == HttpURLConnection.HTTP_NOT_FOUND){
                            commentData.clear();
                            adapter.notifyDataSetChanged();
                        }
                        else {
                            showError(errorCode, errorMsg);
                        }
                        if (mPullToRefreshLayout != null){
                            mPullToRefreshLayout.setRefreshComplete();
                        }
                    }

                    @Override
                    public void onDataReceived(JSONObject jsonResponse) {
                        Util.hideLoading(self);
                        try {
                            // The list is cleared before parsing, so a JSONException partway
                            // through keeps only the rows parsed before the bad entry; the adapter
                            // is still notified below.
                            commentData.clear();
                            JSONArray array = jsonResponse.getJSONObject("result").getJSONArray("data");
                            for (int i = 0; i < array.length(); ++i) {
                                JSONObject obj = array.getJSONObject(i);
                                String id = obj.getString("id");
                                Date date;
                                // Uses the "lcmt" time when present and falls back to
                                // "updated_at".
                                if (obj.has("lcmt")){
                                    date = Util.getDateFromISODateString(obj.getString("lcmt"));
                                }
                                else {
                                    date = Util.getDateFromISODateString(obj.getString("updated_at"));
                                }
                                JSONObject user = obj.getJSONObject("own").getJSONObject("USER");
                                JSONObject forUser = obj.getJSONObject("own").getJSONObject("FORUSER");
                                String userId1 = user.getString("id");
                                String userNick1 = user.getString("nick");
                                String forUserId = forUser.getString("id");
                                String forUserNick = forUser.getString("nick");
                                // Stays null when the displayed user has no profile object.
                                String thumb = null;
                                int newcmts = obj.getJSONObject("cmt").getInt("newcmts");
                                String commentUserId;
                                String opponentId;
                                String commentUserName;
                                // Each entry carries a USER and a FORUSER. When the signed-in user
                                // is FORUSER, the row shows USER's nick and thumbnail and
                                // opponentId points to USER; otherwise it uses FORUSER's nick,
                                // thumbnail and id.
                                if (myId.equals(forUserId)){
                                    commentUserId = myId;
                                    opponentId = userId1;
                                    commentUserName = userNick1;
                                    if (user.optJSONObject("profile") != null){
                                        thumb = user.optJSONObject("profile").optString("thumb");
                                    }
                                }
                                else {
                                    commentUserId = forUserId;
                                    opponentId = forUserId;
                                    commentUserName = forUserNick;
                                    if (forUser.optJSONObject("profile") != null){
                                        thumb = forUser.optJSONObject("profile").optString("thumb");
                                    }
                                }
                                // A missing or unreadable cmt.txt leaves the preview empty instead
                                // of dropping the row.
                                String text = "";
                                try {
                                    text = obj.getJSONObject("cmt").getString("txt");
                                }
                                catch (Exception e){}
                                CommentData data = new CommentData(id, date, commentUserId, commentUserName, thumb, text, newcmts, opponentId);
                                commentData.add(data);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        adapter.notifyDataSetChanged();
                        if (mPullToRefreshLayout != null){
                            mPullToRefreshLayout.setRefreshComplete();
                        }
                    }
                });
    }

    /**
     @brief adapter
     */
    public class ContactAdapter extends BaseAdapter
    {
        private Activity activity;
        private LayoutInflater inflater = null;

        public ContactAdapter(Activity a) {
            this.activity = a;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() { return commentData.size(); }

        @Override
        public int getItemViewType(int position){
            return commentData.get(position).userId.equals(userId) ? 0 : 1;
        }

        @Override
        public int getViewTypeCount(){
            // Two view types make the list keep recycled rows in separate pools per type, although
            // both types inflate the same layout.
            return 2;
        }

        @Override
        public Object getItem(int position) { return null; }

        @Override
        public long getItemId(int position) { return 0; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when one is given. Each field below is set again on every
            // call, so nothing from a previous row shows through.
            View vi = convertView;
            if (vi == null){
                vi = inflater.inflate(R.layout.list_comment, null);
            }

            CommentData data = commentData.get(position);
            TextView name = (TextView)vi.findViewById(R.id.name);
            // The name view is null-checked in case the layout lacks it, while the other views are
            // used without a check.
            if (name != null){
                name.setText(data.userName);
            }

            TextView time = (TextView)vi.findViewById(R.id.time);
            time.setText(Util.getDateString(data.date));

            TextView text = (TextView) vi.findViewById(R.id.text);
            // Limits the message preview to two lines, ending in an ellipsis when the text is
            // longer.
            text.setMaxLines(2);
            text.setEllipsize(TextUtils.TruncateAt.END);
            text.setText(data.text);

            RoundedImageView image = (RoundedImageView)vi.findViewById(R.id.image);
            // imageClickListener reads this tag to open the other party's profile.
            image.setTag(data.opponentId);
            image.setOnClickListener(imageClickListener);
            Util.showProfileImage(data.thumbUrl, image);

            View iconNew = vi.findViewById(R.id.icon_new);
            iconNew.setVisibility(data.newComments > 0 ? View.VISIBLE : View.GONE);

            // The layout's first delete view is always hidden. delete2 is the one used, and it
            // carries the row data that onClickDelete reads.
            vi.findViewById(R.id.delete).setVisibility(View.GONE);
            View realDeleteButton = vi.findViewById(R.id.delete2);
            realDeleteButton.setTag(data);
            if (isEditing){
                realDeleteButton.setVisibility(View.VISIBLE);
            }
            else {
                // INVISIBLE rather than GONE keeps the button's space in the layout, so row
                // content does not shift when edit mode is toggled.
                realDeleteButton.setVisibility(View.INVISIBLE);
            }

            return vi;
        }
    }
}
