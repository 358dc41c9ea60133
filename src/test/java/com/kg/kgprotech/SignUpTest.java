/*
 * Tests the sign-up screen reached from the login form's create-account text. A content provider
 * registered under the "media" authority answers the picked picture's file path, as the media
 * provider would. The first test covers a full sign-up with an uploaded picture, ending on the
 * instructor home with the account stored. The others cover refused input, a picture from a
 * document provider read as a stream, and an email that already belongs to an account.
 */
package com.kg.kgprotech;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.gson.JsonObject;
import com.kg.kgprotech.controller.DataBaseController;
import com.kg.kgprotech.pojo.Account;
import com.kg.kgprotech.ui.general.ActivityLogin;
import com.kg.kgprotech.ui.general.ActivitySignUp;
import com.kg.kgprotech.ui.instructor.ActivityHome;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;

import standin.StandInServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /** The gallery: answers a picked picture's file path, as the media provider does. */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers any query, whatever its URI or selection, with one row holding the path of an
         * image file from the app's resources in the DATA column.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{"src/main/res/mipmap-mdpi/icon_kg.png"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void startProcess() throws Exception {
        Start.startProcess();
    }

    private static ActivitySignUp signUpForm() {
        ActivityLogin login = LoginTest.loginForm();
        Flow.tapText(login, R.string.create_account);
        return Flow.next(login, ActivitySignUp.class);
    }

    private static void fill(Activity form) {
        Flow.type(form, R.id.edtNameAtSignUp, "Kim Park");
        Flow.type(form, R.id.edtEmailAtSignUp, "kim.park@kgprotech.test");
        Flow.type(form, R.id.edtSkypeIDAtSignUp, "kim.park.kg");
        Flow.type(form, R.id.edtPhoneIDAtSignUp, "+44 7700 900009");
        Flow.type(form, R.id.txtPasswordAtSignUp, "kim-password");
    }

    private static void pickPicture(ActivitySignUp form) {
        Robolectric.setupContentProvider(Gallery.class, "media");
        Flow.tap(form, R.id.chooseProfilePictureAtSignUp);
        // Choosing a picture sends a chooser intent; the test answers it directly with RESULT_OK
        // and the picture's URI.
        Intent chooser = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(form).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
    }

    @Test
    public void signUpWithAPictureCreatesTheAccountAndLogsIn() throws Exception {
        ActivitySignUp form = signUpForm();
        fill(form);
        pickPicture(form);
        Flow.tapText(form, R.string.sign_up);

        Flow.next(form, ActivityHome.class);
        DataBaseController db = new DataBaseController(form);
        // The account is stored some time after home opens, so the test polls until exactly one
        // row of its own account exists.
        Flow.waitUntil("the new account to be stored", () -> {
            Cursor me = db.readMyAccount();
            boolean stored = me.getCount() == 1;
            me.close();
            return stored;
        });
        JsonObject user = StandInServers.auth0().user("kim.park@kgprotech.test");
        assertNotNull(user);
        assertEquals("kim.park.kg", user.getAsJsonObject("user_metadata").get("skype_id").getAsString());
        // The server holds the instructor flag as the string "true", not as a JSON boolean.
        assertEquals("true", user.getAsJsonObject("app_metadata").get("instructor").getAsString());
        Cursor me = db.readMyAccount();
        String picture = me.getString(me.getColumnIndex(Account.PICTURE));
        assertEquals(user.get("picture").getAsString(), picture);
        // The stored picture is the server's URL, under the base images address from the app's
        // strings, and not the local path from Gallery.
        assertTrue(picture.startsWith(form.getString(R.string.com_amazon_base_images)));
        me.close();
        // Reading bytes from the URL shows that the picture was uploaded and not only linked.
        try (InputStream uploaded = new URL(picture).openStream()) {
            assertTrue(uploaded.readAllBytes().length > 0);
        }
    }

    @Test
    public void anEmptyFieldOrNoPictureIsRefused() {
        ActivitySignUp form = signUpForm();
        fill(form);
        // Emptying one field is enough to refuse the form with fill_all_info.
        Flow.type(form, R.id.edtSkypeIDAtSignUp, "");
        Flow.tapText(form, R.string.sign_up);
        Flow.waitForToast(form, R.string.fill_all_info);
        // Filling again restores the Skype ID, so the only thing missing is the picture, which
        // gives pick_pic_problem.
        fill(form);
        Flow.tapText(form, R.string.sign_up);
        Flow.waitForToast(form, R.string.pick_pic_problem);
    }

    @Test
    public void aPictureFromADocumentProviderIsReadFromItsStream() throws Exception {
        ActivitySignUp form = signUpForm();
        fill(form);
        Uri document = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        // No file path is given for this URI; the image bytes come only from the stream registered
        // on the content resolver, which is what the sign-up must read.
        shadowOf(form.getContentResolver()).registerInputStream(document, new FileInputStream("src/main/res/mipmap-mdpi/icon_kg.png"));
        Flow.tap(form, R.id.chooseProfilePictureAtSignUp);
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(document));
        Flow.tapText(form, R.string.sign_up);
        Flow.next(form, ActivityHome.class);
        assertNotNull(StandInServers.auth0().user("kim.park@kgprotech.test"));
    }

    @Test
    public void anEmailInUseEndsTheSignUpAndKeepsItsAccount() {
        ActivitySignUp form = signUpForm();
        fill(form);
        // This email already belongs to a seeded account, so the server refuses the new user.
        Flow.type(form, R.id.edtEmailAtSignUp, "alex.morgan@kgprotech.test");
        pickPicture(form);
        Flow.tapText(form, R.string.sign_up);
        Flow.waitForToast(form, R.string.error_try_again);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(form.isFinishing());
        JsonObject user = StandInServers.auth0().user("alex.morgan@kgprotech.test");
        // The existing user's metadata keeps its own Skype ID, so the failed sign-up overwrote
        // nothing.
        assertEquals("alex.morgan.kg", user.getAsJsonObject("user_metadata").get("skype_id").getAsString());
    }
}
