/*
 * Shows the users who liked either a piece of content or a given user, as fetched from the server.
 * onCreate chooses the kind of search from the intent extras and then calls searchLikes. The
 * response callback appends each parsed owner to mListOwnerType and notifies the adapter.
 * UserListAdapter reads that same list to draw each row. Tapping a row's thumbnail opens
 * ProfileActivity for the user id kept in the thumbnail's tag.
 */
package kr.co.ixrerel.fitrainer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import kr.co.ixrerel.fitrainer.api.APIWrapper;
import kr.co.ixrerel.fitrainer.api.ResponseCallback;
import kr.co.ixrerel.fitrainer.datatype.ContentData;
import kr.co.ixrerel.fitrainer.datatype.OwnerType;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class HealthVillageLikeActivity extends BaseActivity {
    private HealthVillageLikeActivity self;
    private ListView mUserList;
    private ArrayList<OwnerType> mListOwnerType;
    private UserListAdapter mAdapter;
    private ContentData mContentData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;
        setContentView(R.layout.activity_healthvillage_like);

        // A missing "title" extra gives the fallback title "Good"; an empty string is still used
        // as it is.
        String title = getIntent().getStringExtra("title");
        if (title != null) setTitle(title);
        else setTitle("Good");

        initListeners();

        mListOwnerType = new ArrayList<OwnerType>();

        // search content likes or user likes
        String id = getIntent().getStringExtra("myid");
        // Without a "myid" extra, the id comes from the serialized "content_data" extra and
        // content likes are searched. With the extra, likes for that user id are searched.
        if(id == null){
            mContentData = (ContentData) (getIntent().getSerializableExtra("content_data"));
            id = mContentData.id;
            searchLikes(id, "content");
        } else {
            searchLikes(id, "user");
        }

        mAdapter = new UserListAdapter(this);
        mUserList = (ListView)findViewById(R.id.listLikes);
        mUserList.setAdapter(mAdapter);
    }

    private void searchLikes(String id, String type){
        APIWrapper api = APIWrapper.getInstance(this);

        // The callback calls mAdapter.notifyDataSetChanged, so it relies on mAdapter already being
        // assigned in onCreate by the time it runs.
        api.searchLikes(id, type, new ResponseCallback() {
            @Override
            public void onError(int errorCode, String errorMsg) {
            }

            @Override
            public void onDataReceived(JSONObject jsonResponse) {
                // Each row follows the path result.data[i].own.USER. Entries for which
                // parseOwnerType returns null are skipped. New owners are appended after any
                // already in the list.
                JSONObject result = jsonResponse.optJSONObject("result");
                JSONArray arr = result.optJSONArray("data");
                
                for(int i=0; i<arr.length(); i++){
                    JSONObject ownentry = arr.optJSONObject(i);
                    JSONObject own = ownentry.optJSONObject("own");
                    JSONObject jownerType = own.optJSONObject("USER");
                    OwnerType ownerType = OwnerType.parseOwnerType(jownerType);

                    if(ownerType != null)
                        mListOwnerType.add(ownerType);
                }

                mAdapter.notifyDataSetChanged();
            }
        });
    }

    private View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the owner id that getView sets on the thumbnail, so the click always
            // targets the row's current user.
            String userId = view.getTag().toString();
            Intent intent = new Intent(self, ProfileActivity.class);
            intent.putExtra("userid", userId);
            startActivity(intent);
        }
    };

    /**
     * The adapter has no list of its own and reads the activity's mListOwnerType directly. Each
     * item's id is simply its position.
     */
    public class UserListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public UserListAdapter(Context c) {
            inflater = LayoutInflater.from(c);
        }

        @Override
        public int getCount() {
            return mListOwnerType.size();
        }

        @Override
        public Object getItem(int position) {
            return mListOwnerType.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when there is no recycled view. Its view lookups are
            // cached in a ViewHolder stored as the row's tag, and its cancel view is hidden once
            // at that point.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.list_main_trainer, parent, false);
                holder.text = (TextView) convertView.findViewById(R.id.text);
                holder.text2 = (TextView) convertView.findViewById(R.id.text2);
                holder.thumb = (RoundedImageView)convertView.findViewById(R.id.image);
                convertView.findViewById(R.id.cancel).setVisibility(View.GONE);
                holder.newIcon = (ImageView)convertView.findViewById(R.id.image_new);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            OwnerType data = mListOwnerType.get(position);

            holder.text.setText(data.nick);
            String txt = "";
            // The grade is checked case-insensitively against "TRAINER", and anything else counts
            // as a user. The gender is checked against "MALE", and anything else shows as female.
            // For example, grade "trainer" with gender "FEMALE" gives the trainer string, ", ",
            // then the female string.
            txt += ((data.grade.equalsIgnoreCase("TRAINER"))? getResources().getString(R.string.trainer) : getResources().getString(R.string.user));
            txt += ", ";
            txt += ((data.gender.equalsIgnoreCase("MALE")) ? getResources().getString(R.string.male) : getResources().getString(R.string.female));
            holder.text2.setText(txt);

            Util.showProfileImage(data.thumb, holder.thumb);
            // The tag and listener are set again on every bind, so a recycled row never opens the
            // user it showed before.
            holder.thumb.setTag(data.id);
            holder.thumb.setOnClickListener(imageClickListener);
            return convertView;
        }

        class ViewHolder {
            RoundedImageView thumb;
            TextView text;
            TextView text2;
            TextView cancel;
            ImageView newIcon;
        }
    }
}
