/*
 * Shows one post in detail: the author's profile line, the text, the elapsed time, like and
 * comment counts, then either a video or a column of image thumbnails, then the comments fetched
 * from the API. The post arrives as a serialized ContentData extra in mContentData, and every
 * redraw reads from that object. Like, comment, edit and delete actions call APIWrapper and then
 * redraw only the affected part of the screen. Most actions that change data put
 * RESULT_HEALTHLIFE_REFRESH_REQUIRED on this activity's result, so the screen that opened it can
 * reload.
 */
package kr.co.ixrerel.fitrainer;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import kr.co.ixrerel.fitrainer.api.APIWrapper;
import kr.co.ixrerel.fitrainer.api.ResponseCallback;
import kr.co.ixrerel.fitrainer.datatype.CommentData;
import kr.co.ixrerel.fitrainer.datatype.ContentData;
import kr.co.ixrerel.fitrainer.datatype.HLImageData;
import kr.co.ixrerel.fitrainer.util.Log;
import kr.co.ixrerel.fitrainer.util.SettingPreference;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds on BaseVideoViewActivity and uses its inherited video fields (videoView, mediaPlayer,
 * preview, playButton, progress, preparedListener, progressThread) when a post has a video.
 */
public class HealthVillageDetailActivity extends BaseVideoViewActivity {

    /**
     * Set in onCreate to this instance, so a second detail screen opened on top keeps its own. The
     * API callbacks, dialogs and setResult calls below go through it.
     */
    private HealthVillageDetailActivity self;

    private LayoutInflater inflater;

    /**
     * Computed once in onCreate from Util.isMyComment. When true, tapping the like area opens the
     * list of likers instead of toggling a like.
     */
    private boolean mIsMyComment;
    private ContentData mContentData;
    /**
     * Cleared at the start of each loadComments and refilled from the reply. Its size becomes the
     * comment count shown on screen.
     */
    private ArrayList<CommentData> commentData = new ArrayList<CommentData>();

    private LinearLayout mCommentLayout;
    private EditText mComment;

    /**
     * The signed-in user's id from the "uid" preference. It is compared with the post's
     * userIdentifier to decide whether the option button is offered.
     */
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;
        setContentView(R.layout.activity_healthvillage_detail);

        // Must be set before this screen opens, because equals is called on it below.
        userId = SettingPreference.getPreference("uid");

        mContentData = (ContentData) getIntent().getSerializableExtra("content_data");
        mIsMyComment = Util.isMyComment(mContentData);

        mComment = (EditText) findViewById(R.id.editComment);

        final View editSend = findViewById(R.id.btnSendComment);
        // Send starts disabled, and the watcher enables it only while the field holds at least one
        // character.
        editSend.setEnabled(false);

        mComment.addTextChangedListener(new TextWatcher(){
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0)
                    editSend.setEnabled(false);
                else
                    editSend.setEnabled(true);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }});

        setProfile();
        // Only the post's author gets the option button, which leads to edit and delete through
        // showOptionDialog; for everyone else the button is disabled.
        if (userId.equals(mContentData.userIdentifier)) {
            setRightBarButtonImage(R.drawable.button_option_hl);
        } else {
            setRightBarButtonEnabled(false);
        }

        // The inflater and the comment container must exist before showContent, because
        // showContent ends in loadComments, whose reply builds rows with makeComment into
        // mCommentLayout.
        inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCommentLayout = (LinearLayout)findViewById(R.id.hl_comment_area);
        showContent();
    }

    @Override
    public void onClickRightBarButton(View view) {
        // Opens the edit, delete and cancel menu for the current post before the base class
        // handles the click.
        showOptionDialog(mContentData);

        super.onClickRightBarButton(view);
    }

    /**
     * Handles two result codes: returning from the fullscreen player, and a refresh request such
     * as the one the editor opened by modifyContent can send back.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == BaseVideoViewActivity.RESULT_EXIT_FULLSCREEN) {
            showVideo();

            // Playback position in milliseconds and the playing state reported by the fullscreen
            // screen. They default to 0 and false when absent.
            final int curr = data.getIntExtra("from", 0);
            final boolean wasPlaying = data.getBooleanExtra("is_playing", false);

            // One-shot listener. Once the player is prepared it restores the position and the play
            // state, then reinstalls the normal preparedListener so later prepares behave as
            // usual.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer = mp;
                    mediaPlayer.seekTo(curr);

                    viewFullScreen.setEnabled(true);

                    if(wasPlaying) {
                        mediaPlayer.start();
                        playButton.setVisibility(View.GONE);
                        startProgressThread();
                    } else {
                        progress.setVisibility(View.GONE);
                        stopProgressThread();
                    }

                    videoView.setOnPreparedListener(preparedListener);
                }
            });
        }

        // Re-fetches the post, replaces mContentData and redraws everything through showContent.
        // On a JSONException the stack trace is printed and the old data stays on screen.
        if(resultCode == RESULT_HEALTHLIFE_REFRESH_REQUIRED) {
            Util.showLoading(self);
            APIWrapper.getInstance(self).retrieveContent(mContentData.id, new ResponseCallback() {
                @Override
                public void onError(int errorCode, String errorMsg) {
                    Util.hideLoading(self);
                    showError(errorCode, errorMsg);
                }
                @Override
                public void onDataReceived(JSONObject jsonResponse) {
                    Util.hideLoading(self);
                    try {
                        // Expects the reply shape result.data as an object holding the post.
                        mContentData = ContentData.parseJson(jsonResponse.getJSONObject("result").getJSONObject("data"));
                        showContent();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Passes the refresh request on to the caller, so the screen underneath reloads as
            // well.
            self.setResult(RESULT_HEALTHLIFE_REFRESH_REQUIRED, getIntent());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fills in the text, the elapsed time, the title, the back button and the counts, then the
     * media, then reloads the comments. It runs from onCreate and again after a refresh, so each
     * step overwrites or clears what an earlier run drew.
     */
    private void showContent() {
        TextView text = (TextView)findViewById(R.id.hl_text);
        text.setText(mContentData.text);

        TextView createdTime = (TextView) findViewById(R.id.hl_time);

        createdTime.setText((Util.getTimeElapsedString(this, mContentData.created)));

        setTitle(R.string.health_life);

        ImageView back = (ImageView)findViewById(R.id.titlebar_back);
        if(back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doBack();
                }
            });
        }

        setSocialData();

        // A non-null videoUrl selects the video path, and the images are not shown. Otherwise
        // showImages draws the images list.
        if(mContentData.videoUrl != null) {
            // Clears the inherited progress thread reference before the new video source is set.
            progressThread = null;
            setVideoUrl(mContentData.videoUrl);
            showVideo();

            ImageLoader.getInstance().displayImage(mContentData.videoThumb, preview);
            videoView.seekTo(1);
        } else {
            showImages();
        }

        loadComments();
    }

    /**
     * Copies likes, ilike and comments from mContentData into the counters and the like icon. It
     * is called again whenever one of these values changes.
     */
    private void setSocialData() {
        TextView numLike = (TextView)findViewById(R.id.hl_like);
        numLike.setText(mContentData.likes + "");


        ImageView likeImgView = (ImageView)findViewById(R.id.hl_like_icon);
        if(mContentData.ilike)
            likeImgView.setSelected(true);
        else
            likeImgView.setSelected(false);

        TextView numComment = (TextView)findViewById(R.id.hl_reply);
        numComment.setText(mContentData.comments + "");
    }

    /**
     * On the author's own post this opens HealthVillageLikeActivity with the post. On anyone
     * else's post it toggles a like, updating the icon at once and the counter only when the
     * server replies.
     */
    public void onLikeClick(View view) {
        ImageView likeImgView = (ImageView)findViewById(R.id.hl_like_icon);
        TextView numLike = (TextView)findViewById(R.id.hl_like);

        if(mIsMyComment) {
            Intent intent = new Intent(this, HealthVillageLikeActivity.class);
            intent.putExtra("content_data", mContentData);
            startActivity(intent);
        } else {
            self.setResult(RESULT_HEALTHLIFE_REFRESH_REQUIRED, getIntent());

            // Example: ilike true leads to an unselected icon and deleteLike, whose success lowers
            // likes by one. ilike false leads to a selected icon and createLike, whose success
            // raises likes by one.
            if(mContentData.ilike) {
                likeImgView.setSelected(false);
                deleteLike(mContentData, likeImgView, numLike);
            } else {

                likeImgView.setSelected(true);
                createLike(mContentData, likeImgView, numLike);
            }

            // The local flag is flipped right after the request is issued. The callbacks in
            // createLike and deleteLike may set it again depending on the reply.
            mContentData.ilike = !mContentData.ilike;
        }
    }

    /**
     * Collects the full-size imgUrl of every image in list order and opens ZoomActivity at the
     * given index. The index matches a position in mContentData.images, as tagged in showImages.
     */
    private void startImageGalleryActivity(int index) {
        ArrayList<String> urls = new ArrayList<String>();

        for(HLImageData data : mContentData.images) {
            urls.add(data.imgUrl);
        }

        Intent intent = new Intent(this, ZoomActivity.class);
        intent.putExtra("url_array", urls);
        intent.putExtra("index", index);
        startActivity(intent);
    }

    /**
     * Raises the counter only after the server confirms. The result is also set here, so the
     * caller reloads even if this is reached from elsewhere.
     */
    private void createLike(final ContentData data, final ImageView imgLike, final TextView numLike) {
        self.setResult(RESULT_HEALTHLIFE_REFRESH_REQUIRED, getIntent());

        APIWrapper api = APIWrapper.getInstance(this);
        api.createLike(data.id, "content", new ResponseCallback() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                // On any error except 504 the icon and the like flag go back to unselected. On
                // 504 they stay selected.
                if (errorCode != 504) {
                    imgLike.setSelected(false);
                    data.ilike = false;
                }
                showError(errorCode, errorMsg);
            }

            @Override
            public void onDataReceived(JSONObject jsonResponse) {
                // Example: a post with 3 likes shows 4 after a confirmed like.
                data.likes++;
                numLike.setText(data.likes + "");
            }
        });
    }

    /**
     * Sets no result of its own; onLikeClick has already set RESULT_HEALTHLIFE_REFRESH_REQUIRED
     * before calling it.
     */
    private void deleteLike(final ContentData data, final ImageView imgLike, final TextView numLike) {
        APIWrapper api = APIWrapper.getInstance(self);
        api.deleteLike(data.id, "content", new ResponseCallback() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                // The icon and counter are left as they are on failure.
                Util.makeToast(self, errorMsg, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onDataReceived(JSONObject jsonResponse) {
                // On success the count drops by one and the flag is forced to false, so the icon
                // ends unselected whatever state it had before.
                data.likes--;
                data.ilike = false;
                numLike.setText(data.likes + "");
                imgLike.setSelected(data.ilike);
            }
        });
    }

    /**
     * Draws one full-width view per image, each showing a placeholder until the thumbnail loads.
     * With an empty list nothing is touched, so hl_image_area keeps whatever it held.
     */
    private void showImages() {
        ArrayList<HLImageData> images = mContentData.images;

        // The container is cleared only when there is at least one image, so a redraw doesn't
        // stack duplicate views.
        if(images.size() > 0)
        {
            LinearLayout imageLayout = (LinearLayout)findViewById(R.id.hl_image_area);
            imageLayout.removeAllViews();

            for(int i = 0; i < images.size(); i++) {
                ImageView imageView = new ImageView(this);
                imageView.setPadding(0, 0, 0, 0);
                imageView.setAdjustViewBounds(true);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // LayoutParams margins are in pixels, so the gap between images is 30 px on every
                // screen density.
                params.bottomMargin = 30;
                imageView.setLayoutParams(params);
                imageView.setImageResource(R.drawable.area_photo_default);

                HLImageData imageData = images.get(i);

                imageLayout.addView(imageView);

                ImageLoader.getInstance().displayImage(imageData.thumbUrl, imageView);
                // The position is stored as a string tag and parsed back on click. For example,
                // the third image gets tag "2" and opens the gallery at index 2.
                imageView.setTag(""+i);
                imageView.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        startImageGalleryActivity(Integer.parseInt(v.getTag().toString()));
                    }
                });
            }
        }
    }

    /**
     * Opens ProfileActivity for the user id held in the clicked view's tag. setProfile sets that
     * tag on the post author's thumbnail, and makeComment sets it on each commenter's thumbnail.
     */
    private View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String userId = v.getTag().toString();

            Intent intent = new Intent(self, ProfileActivity.class);
            intent.putExtra("userid", userId);
            startActivity(intent);
        }
    };

    /**
     * Offers Copy, Delete and Cancel on the user's own comments, and only Copy and Cancel on
     * others. Item 0 always copies. Item 1 deletes only for own comments, because in the shorter
     * menu item 1 is Cancel.
     */
    private View.OnLongClickListener commentLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(final View v) {
            final CommentData data = (CommentData) v.getTag();
            boolean isMyComment = false;
            // Ownership is decided by comparing the stored uid with the comment's userId.
            String myId = SettingPreference.getPreference("uid");
            isMyComment = myId.equals(data.userId);

            String[] menuItem = null;
            if (isMyComment) {
                menuItem = new String[] {getResources().getString(R.string.copy),
                        getResources().getString(R.string.delete),
                        getResources().getString(R.string.cancel)};

            } else {
                menuItem = new String[] {getResources().getString(R.string.copy),
                        getResources().getString(R.string.cancel)};
            }

            final boolean finalIsMyComment = isMyComment;
            AlertDialog.Builder builder = new AlertDialog.Builder(self);
            builder.setItems(menuItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int which) {
                    switch (which) {
                        case 0:
                            // Copies the text shown in the row's text view, which makeComment
                            // filled from data.text.
                            TextView text = (TextView) v.findViewById(R.id.text);
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("", text.getText().toString());
                            clipboard.setPrimaryClip(clip);
                            Util.makeToast(self, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
                            break;
                        case 1:
                            // Without this guard, choosing Cancel in the two-item menu (index 1)
                            // would start a delete.
                            if (finalIsMyComment) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(self);
                                builder.setMessage(R.string.confirm_delete_comment);
                                builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        deleteComment(data.id);
                                    }
                                });
                                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface arg0, int arg1) {
                                    }
                                });
                                builder.show();
                            }
                    }
                }
            });
            builder.show();
            // Returning false reports the long click as not consumed.
            return false;
        }
    };

    /**
     * Shows the author's thumbnail, which is tagged with the author id for imageClickListener,
     * then the name and a line made of role, gender and age.
     */
    private void setProfile() {
        RoundedImageView image = (RoundedImageView) findViewById(R.id.hl_profile_thumb);

        String imgUrl = mContentData.thumbUrl;
        Util.showProfileImage(imgUrl, image);

        image.setTag(mContentData.userIdentifier);
        image.setOnClickListener(imageClickListener);

        TextView name = (TextView) findViewById(R.id.hl_profile_name);
        name.setText(mContentData.userName);

        TextView profile = (TextView) findViewById(R.id.hl_profile_profile);
        // Locale.US keeps the digits in ASCII. For example, a 30-year-old male trainer shows the
        // trainer string, a comma, the male string and then 30.
        profile.setText(String.format(Locale.US, "%s, %s %d",
                mContentData.isTrainer ? getResources().getString(R.string.trainer) : getResources().getString(R.string.user),
                mContentData.isMale ? getResources().getString(R.string.male) : getResources().getString(R.string.female),
                mContentData.age));
    }

    /**
     * The refresh result is set before the request, so the caller reloads when this screen
     * finishes. On success the activity closes; on failure a toast appears and the post stays
     * open.
     */
    private void deletePost(String postId){
        Util.showLoading(self);

        self.setResult(RESULT_HEALTHLIFE_REFRESH_REQUIRED, getIntent());

        final APIWrapper api = APIWrapper.getInstance(this);
        api.deleteContent(postId, new ResponseCallback() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                Util.hideLoading(self);
                Util.makeToast(self, R.string.error_delete_content, Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onDataReceived(JSONObject jsonResponse) {
                Util.hideLoading(self);
                // Finishing returns to the caller with the refresh result already set.
                finish();
            }
        });
    }

    /**
     * Sets the refresh result, then deletes the comment with the given id. On success the whole
     * comment list is reloaded, which also updates the count.
     */
    private void deleteComment(String id){
        Util.showLoading(self);

        self.setResult(RESULT_HEALTHLIFE_REFRESH_REQUIRED, getIntent());

        final APIWrapper api = APIWrapper.getInstance(this);
        api.deleteComment(id, new ResponseCallback() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                Util.hideLoading(self);
                Util.makeToast(self, R.string.error_delete_content, Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onDataReceived(JSONObject jsonResponse) {
                Util.hideLoading(self);
                // Reloading rebuilds the list and the counter from the server rather than removing
                // a single row.
                loadComments();
            }
        });
    }

    private void modifyContent(String id, String message) {
        Intent intent = new Intent(self, HealthVillageWriteActivity.class);
        intent.putExtra("write_mode", HealthVillageWriteActivity.MODE_MODIFY);
        intent.putExtra("message_to_modify", message);
        intent.putExtra("message_id_to_modify", id);
        // Opens the editor in MODE_MODIFY with the current text. Its result comes back through
        // onActivityResult, which re-fetches on RESULT_HEALTHLIFE_REFRESH_REQUIRED.
        startActivityForResult(intent, 0);
    }

    /**
     * Only the Delete button calls deletePost; Cancel just closes the dialog.
     */
    private void showConfirmDialog(final String postId){
        AlertDialog.Builder builder = new AlertDialog.Builder(self);
        builder.setMessage(R.string.confirm_delete_content);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                deletePost(postId);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
        builder.show();
    }

    /**
     * Menu positions map as 0 edit, 1 ask to confirm delete, 2 cancel. Edit passes the post's
     * current id and text to modifyContent.
     */
    private void showOptionDialog(final ContentData contentData) {
        String[] menuItem = new String[] {
                getResources().getString(R.string.edit),
                getResources().getString(R.string.delete),
                getResources().getString(R.string.cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(menuItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int which) {
                // With three items, which is always 0, 1 or 2.
                switch (which) {
                    case 0:
                        modifyContent(contentData.id, contentData.text);
                        break;
                    case 1:
                        showConfirmDialog(contentData.id);
                        break;
                    case 2:
                        break;
                    default:
                        assert(false);
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * Reads the text, clears the field and hides the keyboard, then posts the comment. Both
     * callbacks hide the loading indicator, and success reloads the comment list. The view
     * argument is unused, so editActionListener calls this with null.
     */
    public void onClickSendComment(View view){
        self.setResult(RESULT_HEALTHLIFE_REFRESH_REQUIRED, getIntent());

        String comment = mComment.getText().toString();
        // Clearing the field fires the TextWatcher, which disables the send button again.
        mComment.setText(null);

        APIWrapper api = APIWrapper.getInstance(this);
        Util.hideKeyboard(this, mComment);
        Util.showLoading(this);

        api.createComment(mContentData.id, "content", comment, new ResponseCallback() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                Util.hideLoading(getApplicationContext());
                showError(errorCode, errorMsg);
            }

            @Override
            public void onDataReceived(JSONObject jsonResponse) {
                Util.hideLoading(getApplicationContext());
                loadComments();
            }
        });
    }

    /**
     * Sends the comment on any editor action, and returns true to mark the action as handled.
     */
    public TextView.OnEditorActionListener editActionListener = new TextView.OnEditorActionListener(){
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            onClickSendComment(null);
            return true;
        }
    };

    /**
     * Inflates one list_comment row with no parent. It fills in name, elapsed time, text and
     * thumbnail, and hides the row's delete view.
     */
    private View makeComment(final CommentData data) {
        View convertView = inflater.inflate(R.layout.list_comment, null);
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView name = (TextView) convertView.findViewById(R.id.name);
        if (name != null)
            name.setText(data.userName);

        TextView time = (TextView) convertView.findViewById(R.id.time);
        time.setText(Util.getTimeElapsedString(this, data.date));

        TextView text = (TextView) convertView.findViewById(R.id.text);
        text.setText(data.text);

        View delete = convertView.findViewById(R.id.delete);
        // Deleting from a row goes through the long-press menu, so the row's own delete control
        // stays hidden.
        delete.setVisibility(View.GONE);

        RoundedImageView image = (RoundedImageView) convertView.findViewById(R.id.image);
        Log.d("image="+image);
        Util.showProfileImage(data.thumbUrl, image);

        // The thumbnail tag is the user id, for imageClickListener. The row tag is the whole
        // CommentData, for commentLongClickListener.
        image.setTag(data.userId);
        image.setOnClickListener(imageClickListener);

        convertView.setTag(data);
        convertView.setOnLongClickListener(commentLongClickListener);

        return convertView;
    }

    /**
     * Empties commentData first, then rebuilds the rows and the count from the reply. Rows already
     * on screen stay until the reply arrives, and only then are they removed.
     */
    private void loadComments() {
        commentData.clear();

        final APIWrapper api = APIWrapper.getInstance(this);
        api.searchComments(mContentData.id, "content", new ResponseCallback() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                mCommentLayout.removeAllViews();
                // commentData was emptied at the start of this call, so an error sets the shown
                // count to 0 along with the empty list.
                mContentData.comments = commentData.size();
                setSocialData();
                Util.hideLoading(getApplicationContext());
            }

            @Override
            public void onDataReceived(JSONObject jsonResponse) {
                Util.hideLoading(getApplicationContext());
                try {
                    // Expects result.data as an array. A JSONException at any point stops the
                    // loop, and the rows parsed before it stay on screen and in the count.
                    JSONArray array = jsonResponse.getJSONObject("result").getJSONArray("data");
                    mCommentLayout.removeAllViews();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);

                        String id = obj.getString("id");
                        Date date = Util.getDateFromISODateString(obj.getString("created_at"));
                        // Each entry needs own.USER with id and nick. If one is missing the parse
                        // stops there.
                        JSONObject user = obj.getJSONObject("own").getJSONObject("USER");
                        String _userId = user.getString("id");
                        String name = user.getString("nick");

                        // thumb stays null when there is no profile object. If the profile object
                        // lacks thumb, optString gives an empty string.
                        String thumb = null;
                        if(user.optJSONObject("profile") != null)
                            thumb = user.optJSONObject("profile").optString("thumb");

                        // A missing cmt.txt yields empty text instead of stopping the whole list.
                        String text = "";
                        try{
                            text = obj.getJSONObject("cmt").getString("txt");
                        }catch(Exception e){}

                        CommentData data = new CommentData(id, date, _userId, name, thumb, text);
                        commentData.add(data);

                        View comment = makeComment(data);
                        mCommentLayout.addView(comment);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The count comes from the rows parsed, so a reply with 5 entries shows 5 in
                // hl_reply.
                mContentData.comments = commentData.size();
                setSocialData();
            }
        });
    }
}
