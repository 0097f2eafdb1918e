/*
 * Lets the user edit a profile: a fragment inflates the form, loads the user record from the API
 * into the shared ProfileData singleton and fills in the fields. The activity handles picking up
 * to three prof entries from a server list, choosing a new picture by camera or gallery followed
 * by a crop step, and saving. The activity and fragment share state through the static self
 * reference, so the fragment writes its views into the activity instance. Saving copies the text
 * fields into ProfileData, may request image deletion, sends updateUser, re-parses the reply,
 * broadcasts a refresh 200 ms later and closes the screen.
 */
package kr.co.ixrerel.fitrainer;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import kr.co.ixrerel.fitrainer.api.APIWrapper;
import kr.co.ixrerel.fitrainer.api.ResponseCallback;
import kr.co.ixrerel.fitrainer.datatype.ProfData;
import kr.co.ixrerel.fitrainer.datatype.ProfileData;
import kr.co.ixrerel.fitrainer.util.Log;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileEditActivity extends BaseActivity {
    /**
     * Static handle on the current instance, assigned in onCreate and read by the static fragment,
     * the dialog callbacks and the image listener; each new instance overwrites it.
     */
    private static ProfileEditActivity self;
    private ProgressBar profileImageProgress;
    private ImageView profileImageView;
    private Uri mImageCaptureUri1;
    /**
     * Path of the cropped picture returned by the crop screen; null until a crop finishes and
     * reset to null by the delete choice. A non-null value at save time makes the image loader
     * caches clear.
     */
    private String profileImageFile;
    private View rootView;
    /**
     * MediaStore row created before launching the camera; the camera writes its photo there and
     * onActivityResult queries it to find the file path.
     */
    private Uri cameraImageUri;
    private ProfileData profileData;
    /**
     * Set by the delete choice in the picture dialog, cleared by any other choice or once the
     * server confirms the deletion.
     */
    private boolean isDeletingProfileImage;
    private final int THUMBNAIL_SIZE = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);
        // On a first start the fragment is added; on recreation the fragment manager restores the
        // existing fragment, so adding again would create a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment()).commit();
        } else {
            // Restores the camera target so the photo can still be found if the activity was
            // recreated while the camera app was in front.
            cameraImageUri = savedInstanceState.getParcelable("imageCaptureUri");
        }
        // The fragment commit is asynchronous, so the fragment's onCreateView runs after onCreate
        // returns, by which time self already points here.
        self = this;
        initListeners();
        setTitle(R.string.profile_edit_title);
        setTitleBackground(R.color.profile_title_bg);
        setRightBarButtonText(R.string.save);
        profileData = ProfileData.getInstance();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("imageCaptureUri", cameraImageUri);
    }

    /**
     * Called by the fragment once retrieveUser has parsed into the singleton. An empty picture URL
     * just hides the spinner; otherwise the load is asynchronous and imageLoadingListener hides
     * the spinner and shows the circled result.
     */
    private void showValues() {
        ProfileData profileData;
        profileData = ProfileData.getInstance();
        String picture = ProfileData.getInstance().profileImage;
        Log.d("picture=" + picture);
        if (picture == null || picture.length() == 0) {
            self.profileImageProgress.setVisibility(View.GONE);
        } else {
             ImageLoader.getInstance().loadImage(ProfileData.getInstance().profileImage, self.imageLoadingListener);
            Log.i("set profileImageFile null");

            self.profileData.profileImage = null;
        }

        EditText editName = (EditText)rootView.findViewById(R.id.profile_name);
        editName.setText(profileData.name);

        // For non-trainers this field shows the prof1 name, filled in below together with the
        // first major row.
        TextView editGoal = (TextView)rootView.findViewById(R.id.profile_goal);

        EditText editPlace = (EditText)rootView.findViewById(R.id.profile_fitplace);
        editPlace.setText(profileData.fitplace);

        EditText editIntro = (EditText)rootView.findViewById(R.id.profile_iam);
        editIntro.setText(profileData.intro);

        TextView prof1 = (TextView)rootView.findViewById(R.id.profile_major1);
        String prof = getResources().getString(R.string.first);
        // prof1 feeds both the first major label and the goal field; e.g. with prof1 named X the
        // major row reads the first-prefix string, a space, then X.
        if (profileData.prof1 != null) {
            prof = prof + " " + profileData.prof1.name;
            editGoal.setText(profileData.prof1.name);
        }
        prof1.setText(prof);

        TextView prof2 = (TextView)rootView.findViewById(R.id.profile_major2);
        prof = getResources().getString(R.string.second);
        if (profileData.prof2 != null)
            prof = prof + " " + profileData.prof2.name;
        prof2.setText(prof);

        TextView prof3 = (TextView)rootView.findViewById(R.id.profile_major3);
        prof = getResources().getString(R.string.third);
        if (profileData.prof3 != null)
            prof = prof + " " + profileData.prof3.name;
        prof3.setText(prof);

        // Trainers see the three major rows, everyone else the single goal row; both write to the
        // same prof slots.
        if (profileData.isTrainer) {
            rootView.findViewById(R.id.profile_goal_wrapper).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.profile_major_wrapper).setVisibility(View.GONE);
        }
    }

    /**
     * Click handler for the three major rows and the goal field. The goal field gets no prefix
     * because none of the three ids match, so its prefix stays empty.
     */
    public void onClickMajor(View view) {
        String prefix = "";
        final TextView prof = (TextView)view;

        if (view.getId() == R.id.profile_major1) {
            prefix = getResources().getString(R.string.first);
        } else if (view.getId() == R.id.profile_major2) {
            prefix = getResources().getString(R.string.second);
        } else if (view.getId() == R.id.profile_major3) {
            prefix = getResources().getString(R.string.third);
        }

        final String _prefix = prefix;

        Util.showLoading(this);
        APIWrapper api = APIWrapper.getInstance(this);
        // The list is fetched from the server on every click, so the dialog always reflects the
        // current server list.
        api.searchProfs(new ResponseCallback() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                Util.hideLoading(self);
                showError(errorCode, errorMsg);
            }

            @Override
            public void onDataReceived(JSONObject jsonResponse) {
                Util.hideLoading(self);
                try {
                    final ArrayList<ProfData> profs = new ArrayList<ProfData>();
                    ArrayList<String> profNames = new ArrayList<String>();
                    // Expects result.data to be an array of objects with id and name; a missing
                    // key throws JSONException, caught below, so no dialog appears and the loading
                    // indicator is already hidden.
                    JSONArray array = jsonResponse.getJSONObject("result").getJSONArray("data");
                    for(int i = 0; i < array.length(); i++) {
                        JSONObject prof = array.getJSONObject(i);
                        profs.add(new ProfData(prof.getString("id"), prof.getString("name")));
                        profNames.add(prof.getString("name"));
                    }

                    AlertDialog.Builder ab = new AlertDialog.Builder(self);

                    // profNames is built in the same order as profs, so a dialog row index maps
                    // directly to the matching profs entry.
                    String[] cs = profNames.toArray(new String[0]);

                    ExerciseProgramAdapter adapter = new ExerciseProgramAdapter(self);
                    adapter.setData(cs);

                    if (profileData.isTrainer)
                        ab.setTitle(R.string.major);
                    else
                        ab.setTitle(R.string.major_user);


                    ab.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                String id = profs.get(whichButton).id;
                                String name = profs.get(whichButton).name;

                                // Goal and first major both write prof1, second major writes
                                // prof2, and every other view falls into the else branch and
                                // writes prof3.
                                if (view.getId() == R.id.profile_major1 || view.getId() == R.id.profile_goal) {
                                    profileData.prof1 = profs.get(whichButton);
                                } else if (view.getId() == R.id.profile_major2) {
                                    profileData.prof2 = profs.get(whichButton);
                                } else {
                                    profileData.prof3 = profs.get(whichButton);
                                }

                                prof.setText(_prefix + " " + name);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                        }
                    });


                    // Despite being the negative button this one clears the slot and resets the
                    // label to the prefix alone; the positive button is labelled cancel and only
                    // closes the dialog.
                    ab.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (view.getId() == R.id.profile_major1 || view.getId() == R.id.profile_goal) {
                                profileData.prof1 = null;
                            } else if (view.getId() == R.id.profile_major2) {
                                profileData.prof2 = null;
                            } else {
                                profileData.prof3 = null;
                            }
                            prof.setText(_prefix);
                        }
                    });

                    ab.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    final AlertDialog dialog = ab.create();
                    dialog.show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Saves the form; an empty name shows a toast and nothing is sent.
     */
    @Override
    public void onClickRightBarButton(View view) {
        super.onClickRightBarButton(view);
        Util.hideKeyboard(self, profileImageView);

        EditText editName = (EditText)rootView.findViewById(R.id.profile_name);
        String name = editName.getText().toString();

        if (name.length() == 0) {
            Util.makeToast(self, R.string.error_name, Toast.LENGTH_SHORT).show();
        } else {
            Util.showLoading(this);
            APIWrapper api = APIWrapper.getInstance(this);

            // Edits are written into the singleton before the request, so they stay changed in
            // memory even if updateUser fails.
            profileData.name = name;

            EditText editPlace = (EditText)rootView.findViewById(R.id.profile_fitplace);
            profileData.fitplace = editPlace.getText().toString();

            EditText editIntro = (EditText)rootView.findViewById(R.id.profile_iam);
            profileData.intro = editIntro.getText().toString();

            // Only a picture picked on this screen is uploaded, not one an earlier save already sent.
            profileData.newProfileImage = profileImageFile;
            if (profileImageFile != null) {
                // Drops both loader caches so later loads fetch images anew rather than serving
                // the previous picture.
                ImageLoader.getInstance().clearDiscCache();
                ImageLoader.getInstance().clearMemoryCache();

            } else if (isDeletingProfileImage) {
                // The delete request is fired without waiting for it; updateUser goes out straight
                // after and any delete error is ignored.
                api.deleteProfileImage(new ResponseCallback() {
                    @Override
                    public void onError(int errorCode, String errorMsg) {
                    }

                    @Override
                    public void onDataReceived(JSONObject jsonResponse) {
                        isDeletingProfileImage = false;
                    }
                });
            }

            // On success the reply is parsed back into the singleton, the activity finishes at
            // once and the refresh broadcast follows 200 ms later through a Handler on the current
            // thread's looper.
            api.updateUser(profileData, new ResponseCallback() {
                @Override
                public void onError(int errorCode, String errorMsg) {
                    Util.hideLoading(self);
                    showError(errorCode, errorMsg);
                }

                @Override
                public void onDataReceived(JSONObject jsonResponse) {
                    Util.hideLoading(self);
                    Util.makeToast(self, R.string.success_save, Toast.LENGTH_LONG).show();
                    try {
                        ProfileData.getInstance().parseJson(jsonResponse
                                .getJSONObject("result").getJSONObject("data"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Util.sendBroadcastRefresh(self);
                        }
                    }, 200);

                    finish();
                }
            });
        }
    }

    /**
     * Offers the choices from the string array; the switch below assumes index 0 is camera, 1
     * gallery and 2 delete.
     */
    public void onClickProfileImage(View view) {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);

        String[] cs = getResources().getStringArray(R.array.signup_profile_choice);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_alertdialog, cs);

        ab.setTitle(R.string.signup_add_profile_image_title);

        ab.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Any choice first cancels a pending deletion, so picking a new photo after
                // choosing delete uploads the photo instead.
                isDeletingProfileImage = false;
                switch (whichButton) {
                    case 0:
                        // 카메라로 촬영
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                        // Creates an empty MediaStore image row whose URI the camera fills through
                        // EXTRA_OUTPUT.
                        cameraImageUri = getContentResolver().insert(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                        startActivityForResult(intent, REQUEST_CAMERA_REQUEST);
                        break;

                    case 1:
                        // 갤러리에서 선택
                        Intent intent1 = new Intent();
                        intent1.setType("image/*");
                        intent1.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(intent1,
                                getResources().getString(R.string.select_picture)), REQUEST_SELECT_PICTURE);
                        break;

                    case 2:
                        // 현재 사진 삭제
                        profileImageView.setImageResource(R.drawable.area_profilephoto_cc);
                        profileImageFile = null;
                        isDeletingProfileImage = true;
                        break;
                }
                dialog.dismiss();
            }
        })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
        ab.show();
    }

    /**
     * Cancelled results are ignored. Camera and gallery results are decoded into a correctly
     * oriented bitmap and passed to the crop screen, whose own result carries the file that
     * becomes profileImageFile.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
                if (requestCode == REQUEST_SELECT_PICTURE || requestCode == REQUEST_CAMERA_REQUEST) {
                    Bitmap bitmap = null;
                    // profileImageFile becomes the cropped file's name only once the crop result
                    // arrives.
                    String imageFile = null;
                    if (requestCode == REQUEST_SELECT_PICTURE) {
                        Uri imageUri = data.getData();
                        // The resolved path is only used for the log line below.
                        imageFile = getRealPathFromURI(imageUri);
                        try {
                            bitmap = Util.getCorrectlyOrientedImage(self, imageUri);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            String[] proj = { MediaStore.Images.Media.DATA };
                            // Resolves the camera photo's file path from the DATA column of the
                            // row inserted before capture; any failure here, including a null
                            // cursor, is caught and leaves bitmap null.
                            Cursor cursor = getContentResolver().query(cameraImageUri, proj, null, null, null);
                            int column_index = cursor
                                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            cursor.moveToFirst();
                            String imageFilePath = cursor.getString(column_index);
                            File file = new File(imageFilePath);

                            bitmap = Util.getCorrectlyOrientedImage(self, file);
                            cursor.close();

                            // 촬영한 사진을 미디어 스캐너에 등록
                            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            Uri contentUri = Uri.fromFile(new File(imageFilePath));
                            mediaScanIntent.setData(contentUri);
                            sendBroadcast(mediaScanIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // A null bitmap, from either source, shows the load error toast and skips
                    // cropping.
                    if (bitmap != null) {
                        openImageCropActivity(bitmap);
                        // The bitmap is recycled right after the crop activity is started.
                        bitmap.recycle();
                    } else {
                        Util.makeToast(this, R.string.error_load_image, Toast.LENGTH_LONG).show();
                    }
                    Log.d("Image Path : " + imageFile);
                } else if (requestCode == REQUEST_CROP_IMAGE) {
                    // The crop screen returns the saved file's path in the filename extra; it is
                    // decoded and shown circled like the downloaded picture.
                    profileImageFile = data.getStringExtra("filename");
                    Bitmap bitmap = BitmapFactory.decodeFile(profileImageFile);
                    Bitmap circled = Util.getCircledBitmap(this, bitmap);
                    profileImageView.setImageBitmap(circled);
                }
        }
    }

    /**
     * Inflates the form, stores its root and picture views on the activity through self, then
     * fetches the user record and calls showValues when it arrives.
     */
    public static class PlaceholderFragment extends BaseFragment {
        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_profile_edit, container, false);
            self.rootView = rootView;

            self.profileImageView = (ImageView)rootView.findViewById(R.id.profile_picture);
            self.profileImageProgress = (ProgressBar)rootView.findViewById(R.id.profile_picture_loading);

            Util.showLoading(self);
            APIWrapper api = APIWrapper.getInstance(self);
            api.retrieveUser(null, new ResponseCallback() {
                @Override
                public void onError(int errorCode, String errorMsg) {
                    Util.hideLoading(self);
                    self.showError(errorCode, errorMsg);
                }

                @Override
                public void onDataReceived(JSONObject jsonResponse) {
                    Util.hideLoading(self);
                    try {
                        // Creates the singleton if none exists yet so parseJson has an instance to
                        // fill.
                        if (ProfileData.getInstance() == null)
                            ProfileData.createInstance();
                        ProfileData.getInstance().parseJson(jsonResponse
                                .getJSONObject("result").getJSONObject("data"));
                        self.showValues();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            return rootView;
        }
    }

    /**
     * Hides the spinner on failure or completion; a cancelled load leaves it visible. On
     * completion the bitmap is cropped to a circle before display.
     */
    private ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            self.profileImageProgress.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            self.profileImageProgress.setVisibility(View.GONE);
            Bitmap circled = Util.getCircledBitmap(ProfileEditActivity.this, loadedImage);
            self.profileImageView.setImageBitmap(circled);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    };

}
