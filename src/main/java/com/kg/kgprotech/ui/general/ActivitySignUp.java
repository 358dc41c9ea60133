/*
 * Runs the sign-up screen: the form collects name, email, Skype ID, phone, password, an account
 * type from the spinner and a profile picture picked through the system chooser. A sign-up press
 * checks that each text field is non-empty, then writes the picked bitmap to a cache file,
 * compresses it and uploads it to an S3 bucket under a fresh random key. Only when that upload
 * reports COMPLETED does it build the Auth0 sign-up JSON, whose picture URL is made from the same
 * key, and hand it to AsyncSignUpAuth0. callbackAsyncSignUpAuth0 then logs in with the same email
 * and password, stores the tokens and account locally and opens ActivityHome. The progress dialog
 * opened at the start is shared by all of these steps and is closed by several of their exits.
 */
package com.kg.kgprotech.ui.general;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.auth0.android.Auth0;
import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.callback.BaseCallback;
import com.auth0.android.management.ManagementException;
import com.auth0.android.management.UsersAPIClient;
import com.auth0.android.result.Credentials;
import com.auth0.android.result.UserProfile;
import com.google.gson.JsonObject;
import com.kg.kgprotech.R;
import com.kg.kgprotech.async.AsyncSignUpAuth0;
import com.kg.kgprotech.controller.DataBaseController;
import com.kg.kgprotech.ui.instructor.ActivityHome;

import de.hdodenhof.circleimageview.CircleImageView;

import id.zelory.compressor.Compressor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ActivitySignUp extends AppCompatActivity {

    /**
     * Made by showDialog on each sign-up press; the validation, upload and sign-up paths dismiss
     * it, and onDestroy releases it.
     */
    private ProgressDialog mDialog;

    /**
     * Read from string resources in onCreate and used to build the Auth0 account objects in
     * updateMetadata and callbackAsyncSignUpAuth0.
     */
    private String AUTH0_CLIENT_ID;
    private String AUTH0_DOMAIN;

    private Spinner spinnerAtSignUp;

    private EditText edtNameAtSignUp;
    private EditText edtEmailAtSignUp;
    private EditText edtSkypeIDAtSignUp;
    private EditText edtPhoneIDAtSignUp;
    private EditText txtPasswordAtSignUp;

    /**
     * Form values captured when the sign-up button is pressed; the later asynchronous steps read
     * these copies, not the text fields.
     */
    private String mName;
    private String mEmail;
    private String mSkype;
    private String mPhone;
    private String mPassword;
    /**
     * "instructor" for spinner position 0 and "student" for position 1; it keeps its earlier value
     * if neither position is selected.
     */
    private String mType;
    /**
     * Random key shared by the cache file name, the uploaded object key and the picture URL sent
     * to Auth0; uploadImage sets it before the upload starts, so it is ready when signUpAuth0
     * runs.
     */
    private String PHOTO_KEY;

    private RadioButton studentAccountTypeAtSignUp;
    private RadioButton instructorAccountTypeAtSignUp;

    private CircleImageView profileImageAtSignUp;

    /**
     * Request code that ties the chooser launched in onCreate to the branch in onActivityResult.
     */
    private final int PICK_IMAGE = 100;
    /**
     * Picture chosen by the user; null until onActivityResult decodes one, and uploadImage refuses
     * to continue while it is null.
     */
    private Bitmap bitmap;

    private File file;
    /**
     * Random id created in signUpAuth0, sent in app_metadata and later stored as the local account
     * id by callbackAsyncSignUpAuth0.
     */
    private String uuid = "";

    /**
     * Assigned only in downloadPic; uploadImage uses its own local TransferUtility instead.
     */
    private TransferUtility transferUtility;
    /**
     * Download target of downloadPic, kept as a field so its listener can decode the file once the
     * transfer completes.
     */
    private File mFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        AUTH0_CLIENT_ID = getResources().getString(R.string.com_auth0_client_id);
        AUTH0_DOMAIN = getResources().getString(R.string.com_auth0_domain);

        spinnerAtSignUp = (Spinner)findViewById(R.id.spinnerAtSignUp);

        // The order here fixes the mapping in clickOnSignUpButton: position 0 means instructor and
        // position 1 means student.
        String[] types = new String[]{
                getResources().getString(R.string.instructor_account),
                getResources().getString(R.string.student_account)
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.item_spinner, types);
        adapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
        spinnerAtSignUp.setAdapter(adapter);

        edtNameAtSignUp = (EditText)findViewById(R.id.edtNameAtSignUp);
        edtEmailAtSignUp = (EditText)findViewById(R.id.edtEmailAtSignUp);
        edtSkypeIDAtSignUp = (EditText)findViewById(R.id.edtSkypeIDAtSignUp);
        edtPhoneIDAtSignUp = (EditText)findViewById(R.id.edtPhoneIDAtSignUp);
        txtPasswordAtSignUp = (EditText)findViewById(R.id.txtPasswordAtSignUp);
        profileImageAtSignUp = (CircleImageView)findViewById(R.id.profileImageAtSignUp);

        RelativeLayout chooseProfilePictureAtSignUp = (RelativeLayout)findViewById(R.id.chooseProfilePictureAtSignUp);
        chooseProfilePictureAtSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setType clears the data URI passed to the constructor and setAction replaces
                // ACTION_PICK, so the chooser receives a GET_CONTENT request for any image type.
                Intent chooseImageIntent = new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                chooseImageIntent.setType("image/*");
                chooseImageIntent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(chooseImageIntent, getString(R.string.select_picture)), PICK_IMAGE);
            }
        });



    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a showing dialog from outliving its window when the activity ends
        // mid sign-up.
        if(mDialog != null){
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Starts the sign-up flow; its View argument is not read. The dialog is shown first so every
     * later exit, including the empty-field one, has a dialog to dismiss.
     */
    public void clickOnSignUpButton(View v){

        showDialog();

        mName = edtNameAtSignUp.getText().toString();
        mEmail = edtEmailAtSignUp.getText().toString();
        mSkype = edtSkypeIDAtSignUp.getText().toString();
        mPhone = edtPhoneIDAtSignUp.getText().toString();
        mPassword = txtPasswordAtSignUp.getText().toString();

        if(spinnerAtSignUp.getSelectedItemPosition() == 0){
            mType = "instructor";
        }

        if(spinnerAtSignUp.getSelectedItemPosition() == 1){
            mType = "student";
        }


        // Fields are compared with the empty string without trimming, so a field holding only
        // spaces passes; any empty field stops the flow before the picture is written or uploaded.
        if(mName.equals("") || mEmail.equals("") || mSkype.equals("") || mPhone.equals("") || mPassword.equals("")){
            mDialog.dismiss();
            Toast.makeText(this, getResources().getString(R.string.fill_all_info), Toast.LENGTH_SHORT).show();
        }else {
            // Proceed to sign up
            uploadImage();
        }

    }

    /**
     * Runs once the photo upload completes; the checked exceptions declared by signUpAuth0 are
     * caught and printed, and the flow goes no further.
     */
    private void proceedSignUp(){
        try {
            signUpAuth0();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void signUpAuth0() throws IOException, NoSuchAlgorithmException {

        // Builds the sign-up request body; app_metadata carries the role flags and the new uuid,
        // user_metadata the contact details.
        JsonObject json = new JsonObject();
        JsonObject app_metadata = new JsonObject();
        JsonObject user_metadata = new JsonObject();

        app_metadata.addProperty("super_admin", "false");

        // Flags are the strings "true" or "false", not booleans; a student sign-up gives
        // super_admin "false", instructor "false" and student "true".
        if(mType.equals("instructor")) {
            app_metadata.addProperty("instructor", "true");
        }else{
            app_metadata.addProperty("instructor", "false");
        }

        if(mType.equals("student")) {
            app_metadata.addProperty("student", "true");
        }else{
            app_metadata.addProperty("student", "false");
        }

        uuid = UUID.randomUUID().toString();

        app_metadata.addProperty("uuid", uuid);

        user_metadata.addProperty("name", mName);
        user_metadata.addProperty("skype_id", mSkype);
        user_metadata.addProperty("phone", mPhone);

        json.addProperty("connection", getResources().getString(R.string.com_auth0_database));
        json.addProperty("email", mEmail);
        json.addProperty("password", mPassword);
        json.addProperty("name", mName);
        // The picture URL is the base images string, then PHOTO_KEY, then the image extension,
        // which matches the object key used in uploadImage; with key k it becomes base + k +
        // extension.
        json.addProperty("picture", getResources().getString(R.string.com_amazon_base_images)
                + PHOTO_KEY + getString(R.string.image_extension));
        json.add("app_metadata", app_metadata);
        json.add("user_metadata", user_metadata);

        // The task receives three JSON strings in this order: the full body, user_metadata and
        // app_metadata.
        AsyncSignUpAuth0 task = new AsyncSignUpAuth0(this);
        task.execute(json.toString(), user_metadata.toString(), app_metadata.toString());

    }

    /**
     * Looks up the profile for the access token; on success it starts the metadata update with the
     * id token, saves the account and opens ActivityHome. The metadata update is asynchronous, so
     * navigation does not wait for it, and a failed lookup is only logged.
     */
    private void getUserID(final String idToken, String accessToken){
        Auth0 auth0 = new Auth0(this);
        auth0.setOIDCConformant(true);
        AuthenticationAPIClient authClient = new AuthenticationAPIClient(auth0);

        authClient.userInfo(accessToken)
                .start(new BaseCallback<UserProfile, AuthenticationException>() {
                    @Override public void onSuccess(UserProfile userInfo) {
                        String userId = userInfo.getId();

                        // Update the user metadata
                        updateMetadata(userId, idToken);

                        // Save user in database
                        saveAccountUser(userInfo);

                        // Go to Home
                        Intent it = new Intent(ActivitySignUp.this, ActivityHome.class);
                        startActivity(it);
                        finish();
                    }

                    @Override public void onFailure(AuthenticationException error) {
                        Log.d("ecgfs", "Error on get user id");
                    }
                });
    }

    /**
     * Calls deleteAllAccount and then inserts one row holding the Auth0 profile id and the bare
     * PHOTO_KEY, unlike callbackAsyncSignUpAuth0, which stores the uuid and the full picture URL.
     * With mType only ever "instructor" or "student" here, the admin flag is written as "false".
     */
    private void saveAccountUser(UserProfile userInfo){

        DataBaseController db = new DataBaseController(this);
        db.deleteAllAccount();
        long x = db.insertMyAccount(userInfo.getId(), userInfo.getEmail(), mSkype, mName, mPhone,
                PHOTO_KEY, "", "", "", String.valueOf(mType.equals("admin")),
                String.valueOf(mType.equals("instructor")), String.valueOf(mType.equals("student")), "");

        Log.d("ecgfs", "Account saved? " + x);

    }

    /**
     * Sends name, Skype ID, phone and the bare photo key as user metadata, authorised with the id
     * token; both outcomes are only logged.
     */
    private void updateMetadata(String userId, String idToken) {

        Map<String, Object> metadata = new HashMap<>();
        metadata.put("name", mName);
        metadata.put("skype_id", mSkype);
        metadata.put("phone", mPhone);
        metadata.put("photo", PHOTO_KEY);

        Auth0 account = new Auth0(AUTH0_CLIENT_ID, AUTH0_DOMAIN);
        UsersAPIClient users = new UsersAPIClient(account, idToken);
        users.updateMetadata(userId, metadata).start(new BaseCallback<UserProfile, ManagementException>() {
            @Override public void onSuccess(UserProfile payload) {
                Log.d("ecgfs", "Metadata updated ... ");
            }

            @Override public void onFailure(ManagementException error) {
                Log.d("ecgfs", "Error on metadata update ... ");
            }
        });
    }

    /**
     * Reads only fields, so it relies on mEmail, mPassword, mType, uuid and PHOTO_KEY still
     * holding the values of this sign-up attempt.
     */
    public void callbackAsyncSignUpAuth0(){
        // Log in with the newly created account
        Auth0 account = new Auth0(AUTH0_CLIENT_ID, AUTH0_DOMAIN);
        account.setOIDCConformant(true);

        AuthenticationAPIClient authentication = new AuthenticationAPIClient(account);
        // Logs in against the same database connection named in the sign-up body; the
        // offline_access scope asks for a refresh token, which is stored with the access and id
        // tokens.
        authentication.login(mEmail, mPassword, getResources().getString(R.string.com_auth0_database))
                .setScope("offline_access")
                .start(new BaseCallback<Credentials, AuthenticationException>() {
                    @Override public void onSuccess(Credentials payload) {

                        DataBaseController db = new DataBaseController(ActivitySignUp.this);
                        db.insertPreference(payload.getAccessToken(), payload.getIdToken(),
                                payload.getRefreshToken());

                        // The local account row uses the uuid from signUpAuth0 as its id and the
                        // full picture URL, built the same way as the one sent to Auth0.
                        db.deleteAllAccount();
                        db.insertMyAccount(uuid, mEmail,
                                mSkype, mName,
                                mPhone, getBaseContext().getResources().getString(R.string.com_amazon_base_images)
                                        + PHOTO_KEY + getBaseContext().getResources().getString(R.string.image_extension),
                                "", "", "", String.valueOf(mType.equals("admin")),
                                String.valueOf(mType.equals("instructor")), String.valueOf(mType.equals("student")), "");

                        Log.d("ecgfs", "Signup? yes");

                        // Go to home
                        Intent it = new Intent(ActivitySignUp.this, ActivityHome.class);
                        startActivity(it);
                        finish();
                    }

                    @Override public void onFailure(AuthenticationException error) {
                        Log.d("ecgfs", "Signup? yes");
                        // The account exists but the login failed: tell the user, on the UI thread.
                        ActivitySignUp.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ActivitySignUp.this, R.string.error_try_again, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
    }

    private void uploadImage(){

        // bitmap is null when nothing was picked or when the picked image could not be decoded.
        if(bitmap == null){
            // No picture was picked
            mDialog.dismiss();
            Toast.makeText(this, getResources().getString(R.string.pick_pic_problem), Toast.LENGTH_SHORT).show();
            return;
        }

        // A new key for each attempt, so pressing the button again uploads under a new name.
        PHOTO_KEY = UUID.randomUUID().toString();
        file = new File(getCacheDir(), PHOTO_KEY + getBaseContext().getResources().getString(R.string.image_extension));
        try {
            file.createNewFile();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 0 is ignored and the full-size image is
            // written to the cache file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
            byte[] bitmapdata = bos.toByteArray();
            //write the bytes in file
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(bitmapdata);
            fos.flush();
            fos.close();

            // Compressor writes a re-encoded copy at quality 10 and returns that file, which is
            // what gets uploaded; if an IOException is thrown, file still refers to the cache file
            // created above.
            file = new Compressor(this).setQuality(10).compressToFile(file);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(file == null){
            // Error pic
            Toast.makeText(this, getResources().getString(R.string.pick_pic_problem), Toast.LENGTH_SHORT).show();
        }else{

            // Initialize the Amazon Cognito credentials provider
            CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                    getApplicationContext(),
                    "YOUR_IDENTITY_POOL_ID", // Identity pool ID
                    Regions.EU_WEST_1 // Region
            );

            AmazonS3 s3 = new AmazonS3Client(credentialsProvider);

            // Set the region of your S3 bucket
            s3.setRegion(Region.getRegion(Regions.EU_WEST_1));

            TransferUtility transferUtility = new TransferUtility(s3, this);

            // The object key is PHOTO_KEY plus the extension, the same string signUpAuth0 appends
            // to the base images URL.
            TransferObserver transferObserver = transferUtility.upload(
                    "com.kgprotech.images",  /* The bucket to upload to */
                    PHOTO_KEY + getResources().getString(R.string.image_extension), /* The key for the uploaded object */
                    file        /* The file where the data to upload exists */
            );

            transferObserver.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    // Only COMPLETED moves the sign-up on; other states are ignored here.
                    if (state == TransferState.COMPLETED) {
                        // Handle a completed upload
                        Log.e("ecgfs", "Upload completed");
                        proceedSignUp();
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                }

                @Override
                public void onError(int id, Exception ex) {
                    // Handle errors
                    Log.e("ecgfs", "Error: " + ex.getMessage());
                    // An upload error ends the flow: the dialog closes and no sign-up request is
                    // sent.
                    mDialog.dismiss();
                    Toast.makeText(ActivitySignUp.this, "Error during the upload photo.", Toast.LENGTH_SHORT).show();
                }

            });

        }

    }

    /**
     * Downloads a fixed object key from the same bucket into external storage and shows it in the
     * previousPic view when the transfer completes; errors are only logged.
     */
    private void downloadPic(){
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                getApplicationContext(),
                "YOUR_IDENTITY_POOL_ID", // Identity pool ID
                Regions.EU_WEST_1 // Region
        );

        AmazonS3Client sS3Client = new AmazonS3Client(credentialsProvider);
        // Set the region of your S3 bucket
        sS3Client.setRegion(Region.getRegion(Regions.EU_WEST_1));
        String path = Environment.getExternalStorageDirectory().toString() + "/1bc70151-db4c-4f57-9bab-9fc8ef0fc5b6.png";

        mFile = new File(path);

        transferUtility = new TransferUtility(sS3Client, this);

        TransferObserver observer = transferUtility.download(
                "com.kgprotech.images",     /* The bucket to download from */
                "1bc70151-db4c-4f57-9bab-9fc8ef0fc5b6.png",    /* The key for the object to download */
                mFile        /* The file to download the object to */
        );

        observer.setTransferListener(new TransferListener() {

            @Override
            public void onStateChanged(int id, TransferState state) {
                if(state == TransferState.COMPLETED){
                    // The file is complete only at this state, so decoding waits for COMPLETED
                    // rather than progress updates.
                    Bitmap mBitmap = BitmapFactory.decodeFile(mFile.getAbsolutePath());
                    CircleImageView previousPic = (CircleImageView)findViewById(R.id.previousPic);
                    previousPic.setImageBitmap(mBitmap);
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

            }

            @Override
            public void onError(int id, Exception ex) {
                Log.e("ecgfs", id + ", " + ex.getMessage());
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only PICK_IMAGE results are handled; a cancelled pick or a result without a URI shows
        // the from_gallery message and keeps any bitmap picked earlier.
        if (requestCode == PICK_IMAGE){
            if(resultCode == RESULT_OK){
                if(data.getData() != null) {
                    Uri selectedImage = data.getData();
                    // Asks the content resolver for the file path column so the image can be
                    // decoded straight from disk.
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };

                    // Get the cursor
                    Cursor cursor = getContentResolver().query(selectedImage,
                            filePathColumn, null, null, null);
                    // A document provider may give no cursor or no file path column; the picture
                    // is then read from the URI's stream.
                    String picturePath = null;
                    if (cursor != null) {
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        if (cursor.moveToFirst() && columnIndex >= 0) {
                            picturePath = cursor.getString(columnIndex);
                        }
                        cursor.close();
                    }

                    if (picturePath != null) {
                        // decodeFile returns null for an unreadable image, leaving bitmap null so
                        // uploadImage later rejects the sign-up with the pick_pic_problem message.
                        bitmap = BitmapFactory.decodeFile(picturePath);
                    } else {
                        try {
                            bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImage));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // The preview shows whatever was decoded, so a failed decode clears it.
                    profileImageAtSignUp.setImageBitmap(bitmap);
                } else {
                    Toast.makeText(this, R.string.from_gallery, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, R.string.from_gallery, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Not cancelable, so back cannot close it while the upload and sign-up run; each press creates
     * a new dialog and overwrites the field.
     */
    private void showDialog(){
        mDialog = new ProgressDialog(this);
        mDialog.setMessage(getString(R.string.creating_your_account));
        mDialog.setCancelable(false);
        mDialog.show();
    }

    /** Closes the dialog of a sign-up that made no account and says so; the form stays open. */
    public void signUpFailed(){
        mDialog.dismiss();
        Toast.makeText(this, R.string.error_try_again, Toast.LENGTH_SHORT).show();
    }

    /**
     * Checks isShowing before dismissing, then opens ActivityHome and finishes this activity so
     * back does not return to the form.
     */
    public void turnOffDialog(){
        if(mDialog.isShowing()){
            mDialog.dismiss();
        }

        // Go to home
        Intent it = new Intent(this, ActivityHome.class);
        startActivity(it);
        finish();
    }

}
