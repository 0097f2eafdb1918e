/*
 * Runs the profile step of signup: it collects a name, a birthday, a gender, a user type and an
 * optional photo, then writes them into the ProfileData passed in the "profile" extra and forwards
 * it to SignupBodyActivity. The static PlaceholderFragment inflates the form and stores its views
 * in this activity through the static self reference, so onCreate must set self before the
 * fragment builds its view. Every input handler calls checkGoToNext, which enables the right bar
 * button only when all inputs pass, and that button calls goToNext. A photo comes from the camera
 * or the gallery, is decoded in onActivityResult and sent to the crop screen. The crop result's
 * "filename" extra becomes profileImageFile and the circled preview.
 */
package kr.co.ixrerel.fitrainer;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import kr.co.ixrerel.fitrainer.datatype.ProfileData;
import kr.co.ixrerel.fitrainer.util.Log;
import kr.co.ixrerel.fitrainer.util.SettingPreference;
import kr.co.ixrerel.fitrainer.util.Util;

public class SignupProfileActivity extends BaseActivity {

    /**
     * Lets the static fragment and the anonymous listeners reach the fields of the most recently
     * created instance.
     */
    private static SignupProfileActivity self;

    private ProfileData profileData;
    /**
     * Stays null until a date passes every check in onDateSet, and checkGoToNext requires it to be
     * non-null.
     */
    private Date birthday;

    private ImageView profileImageView, iconUser;
    private EditText editName;
    private String profileImageFile;
    /**
     * The last date picked in the dialog, with a zero-based month as Calendar uses; a year of 0
     * means nothing has been picked yet.
     */
    private int year, month, day;
    /**
     * MediaStore row the camera writes into; it is kept in the saved state so onActivityResult can
     * still read it after the activity is recreated.
     */
    private Uri cameraImageUri;

    private boolean isMan;
    private boolean isTrainer;
    /**
     * isMan and isTrainer default to false, so these flags tell an explicit choice apart from the
     * default.
     */
    private boolean genderSelected = false;
    private boolean typeSelected = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_profile);

        self = this;
        initListeners();
        setTitle(R.string.signup_title);
        showRightBarButton(true);
        // Next stays disabled until checkGoToNext finds every field valid.
        setRightBarButtonEnabled(false);

        Intent intent = getIntent();
        // goToNext writes into this object, so the caller must supply it in the "profile" extra.
        profileData = intent.getParcelableExtra("profile");
        // The fragment is added only on first creation; on recreation the fragment manager
        // restores it, and only the camera Uri has to be read back.
        if (null == savedInstanceState) {
            getFragmentManager().beginTransaction().add(R.id.container, new PlaceholderFragment()).commit();
        } else {
            cameraImageUri = savedInstanceState.getParcelable("imageCaptureUri");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("imageCaptureUri", cameraImageUri);
    }

    @Override
    public void onClickRightBarButton(View v) {
        super.onClickRightBarButton(v);
        goToNext();
    }

    public void onClickBirthday(View view) {
        final TextView dateView = (TextView)view;
        Calendar calendar = Calendar.getInstance();

        // On first use the picker opens at January 1, thirty years before the current year; for
        // example, if the current year is Y, it opens at Y-30, month 0, day 1.
        if (self.year == 0) {
            calendar.add(Calendar.YEAR, -30);
            year = calendar.get(Calendar.YEAR);
            month = 0;
            day = 1;
        }
        final DatePickerDialog dlg = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Stored before validation, so after a rejected date the picker reopens at that
                // date while birthday keeps its previous value.
                self.year = year;
                self.month = monthOfYear;
                self.day = dayOfMonth;
                // Years outside 1900 to 2099 are rejected with a toast and leave birthday
                // unchanged.
                if (year < 1900 || year > 2099) {
                    Util.makeToast(self, R.string.error_invalid_dob, Toast.LENGTH_LONG).show();
                    return;
                }
                Date dob = new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime();
                // A date later than now is rejected in the same way.
                if (dob.after(new Date())) {
                    Util.makeToast(self, R.string.error_invalid_dob_earlier, Toast.LENGTH_LONG).show();
                    return;
                }
                birthday = dob;
                DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
                String strDate = format.format(birthday);
                dateView.setText(strDate);
                dateView.setTextColor(getResources().getColor(R.color.text));
                ((ImageView) findViewById(R.id.signup_birthday_icon)).setImageResource(R.drawable.ic_birth_p);
                // A valid date can complete the form, so the Next button is re-evaluated.
                checkGoToNext();
            }
        }, year, month, day);

        dlg.show();
        final DatePicker picker = dlg.getDatePicker();
        // Util.focusToEditText is run on the picker 200 ms after show() is called, not at once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Util.focusToEditText(self, picker);
            }
        }, 200);
    }

    public void onClickProfileImage(View view) {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        // The switch below maps the array's positions to actions: 0 is the camera, 1 is the
        // gallery and 2 removes the photo, so the resource must keep that order.
        String[] choices = getResources().getStringArray(R.array.signup_profile_choice);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_alertdialog, choices);
        ab.setTitle(R.string.signup_add_profile_image_title);
        ab.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                Intent intent;

                switch (whichButton) {
                    case 0:
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.TITLE, "New Picture");
                        values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");

                        // A camera row is inserted only on the first attempt and is reused after
                        // that, so repeated camera tries do not add new MediaStore rows.
                        if (cameraImageUri == null) {
                            cameraImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }

                        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The camera writes to cameraImageUri, so the result is read from that Uri
                        // and not from the returned Intent.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                        startActivityForResult(intent, REQUEST_CAMERA_REQUEST);
                        break;
                    case 1:
                        intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_picture)), REQUEST_SELECT_PICTURE);
                        break;
                    case 2:
                        // Removing the photo restores the placeholder and clears the file that
                        // goToNext would send.
                        profileImageView.setImageResource(R.drawable.area_profilephoto_cc);
                        profileImageFile = null;
                        break;
                }
                dialog.dismiss();
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                /* User clicked Cancel */
                dialog.dismiss();
            }
        });
        ab.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored and leave the current photo in place.
        if (resultCode != RESULT_OK) return ;

        Bitmap bitmap;
        if (requestCode == REQUEST_SELECT_PICTURE || requestCode == REQUEST_CAMERA_REQUEST) {
            bitmap = null;
            // The picked image becomes profileImageFile only when the crop screen returns it.
            String imageFile = null;
            // Gallery result: the path is resolved with getRealPathFromURI and the bitmap is
            // decoded, correctly oriented, from the returned Uri.
            if (requestCode == REQUEST_SELECT_PICTURE) {
                Uri imageUri = data.getData();
                imageFile = getRealPathFromURI(imageUri);
                try {
                    bitmap = Util.getCorrectlyOrientedImage(self, imageUri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    MediaStore.Images.Media.getBitmap(this.getContentResolver(), cameraImageUri);
                    // Camera result: the DATA column of the inserted MediaStore row gives the file
                    // path, and the bitmap is decoded from that file.
                    String[] proj = { MediaStore.Images.Media.DATA };
                    Cursor cursor = managedQuery(cameraImageUri, proj, null, null, null);
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    imageFile = cursor.getString(column_index);

                    File imgFile = new  File(imageFile);
                    bitmap = Util.getCorrectlyOrientedImage(self, imgFile);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // A decoded bitmap goes to the crop screen; a decode failure, where the exceptions
            // above were only printed, ends in an error toast.
            if (bitmap != null) {
                openImageCropActivity(bitmap);
            } else {
                Util.makeToast(this, R.string.error_load_image, Toast.LENGTH_LONG).show();
            }
            if (bitmap != null) {
                // The bitmap is recycled right after openImageCropActivity returns, so that call
                // must not use its pixels later.
                bitmap.recycle();
            }
            Log.d("Image Path : " + imageFile);
        } else if (requestCode == REQUEST_CROP_IMAGE) {
            // The crop screen sends back the "filename" extra; it becomes the profile image and is
            // shown in circled form.
            profileImageFile = data.getStringExtra("filename");
            bitmap = BitmapFactory.decodeFile(profileImageFile);
            Bitmap circled = Util.getCircledBitmap(this, bitmap);
            profileImageView.setImageBitmap(circled);
        }
    }

    private void goToNext() {
        // profileImage is null when no photo was chosen or the photo was removed.
        profileData.profileImage = profileImageFile;
        profileData.name = editName.getText().toString();
        profileData.birthday = birthday;
        profileData.isMan = isMan;
        profileData.isTrainer = isTrainer;
        Intent intent = new Intent(this, SignupBodyActivity.class);
        intent.putExtra("profile", profileData);
        startActivity(intent);
    }


    /**
     * Any view other than the man button counts as woman; the chosen side gets the selected
     * background and the other side the plain one.
     */
    public void onClickGender(View view) {
        ((ImageView) findViewById(R.id.signup_gender_icon)).setImageResource(R.drawable.ic_gender_r);
        Button man = ((Button) findViewById(R.id.signup_gender_man));
        Button woman = ((Button) findViewById(R.id.signup_gender_woman));

        if (view.getId() == R.id.signup_gender_man) {
            isMan = true;
            man.setBackgroundResource(R.drawable.bt_toggleleft_b);
            man.setSelected(true);
            woman.setBackgroundResource(R.drawable.bt_toggler);
            woman.setSelected(false);
        } else {
            isMan = false;
            man.setBackgroundResource(R.drawable.bt_togglel);
            man.setSelected(false);
            woman.setBackgroundResource(R.drawable.bt_toggleright_b);
            woman.setSelected(true);
        }
        genderSelected = true;
        checkGoToNext();
    }

    /**
     * Any view other than the user button selects trainer; both branches set the same bar text.
     */
    public void onClickType(View view) {
        ((ImageView) findViewById(R.id.signup_type_icon)).setImageResource(R.drawable.ic_usertype_v);
        Button user = ((Button) findViewById(R.id.signup_type_user));
        Button trainer = ((Button) findViewById(R.id.signup_type_trainer));

        if (view.getId() == R.id.signup_type_user) {
            isTrainer = false;
            user.setBackgroundResource(R.drawable.bt_toggleleft_b);
            user.setSelected(true);
            trainer.setBackgroundResource(R.drawable.bt_toggler);
            trainer.setSelected(false);
            setRightBarButtonText(R.string.signup_next);
        } else {
            isTrainer = true;
            user.setBackgroundResource(R.drawable.bt_togglel);
            user.setSelected(false);
            trainer.setBackgroundResource(R.drawable.bt_toggleright_b);
            trainer.setSelected(true);
            setRightBarButtonText(R.string.signup_next);
        }
        typeSelected = true;
        checkGoToNext();
    }

    private void checkGoToNext() {
        // Every rule must hold: a name of at least 2 characters (so "Al" passes and "A" fails), a
        // birthday that is set, both toggles chosen, and an age of at least 14 as Util.getAge
        // reports it.
        if (editName.getText().toString().length() >= 2 && birthday != null && genderSelected && typeSelected && Util.getAge(birthday) >= 14) {
            setRightBarButtonEnabled(true);
        } else {
            setRightBarButtonEnabled(false);
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends BaseFragment {

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_signup_profile, container, false);
            // The fragment fills this activity's view fields, so this must run before any handler
            // uses them.
            self.profileImageView = (ImageView) rootView.findViewById(R.id.signup_profile);
            // When the stored login type is "facebook", a 1024x1024 account picture is loaded in
            // the background; the placeholder stays if the load fails.
            if (SettingPreference.getPreference("login_type").equals("facebook")) {
                String profileUrl = "http://graph.facebook.com/" + Util.getFbUserId() + "/picture?width=1024&height=1024";
                ImageLoader.getInstance().loadImage(profileUrl, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        Bitmap circled = Util.getCircledBitmap(getActivity(), loadedImage);
                        self.profileImageView.setImageBitmap(circled);
                        // The loaded picture becomes the default profile file, and the user can
                        // replace it through onClickProfileImage.
                        self.profileImageFile = Util.getJpegFileName(self, loadedImage);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
            }
            self.iconUser = (ImageView) rootView.findViewById(R.id.signup_name_icon);
            self.editName = (EditText) rootView.findViewById(R.id.signup_name);
            // Each edit of the name runs the watcher, which re-checks the Next button.
            self.editName.addTextChangedListener(self.textWatcher);

            return rootView;
        }
    }

    /**
     * Set as a field initializer, so it exists before the fragment's onCreateView attaches it.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() == 0) {
                iconUser.setImageResource(R.drawable.ic_user_de);
            } else {
                iconUser.setImageResource(R.drawable.ic_user_de);
            }
            // Every change to the name, including deleting it, re-evaluates whether Next is
            // enabled.
            checkGoToNext();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
