/*
 * Incoming-call screen for the student, opened with the session id, the instructor's Firebase
 * token and the scenario count as intent extras. It reads the session label, site, instructor name
 * and instructor picture from the local database, shows them over a blurred background, and starts
 * a repeating vibration and the default ringtone. Answering or declining sends the matching FCM
 * message to the instructor, then closes. A local "cancelCall" broadcast posts a notification and
 * closes the screen. onDestroy unregisters the receiver and stops the alerts, so each of these
 * exits silences the phone.
 */
package com.kg.kgprotech.ui.student;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.kg.kgprotech.R;
import com.kg.kgprotech.controller.DataBaseController;
import com.kg.kgprotech.firebase.FCMMessageController;
import com.kg.kgprotech.firebase.FirebaseMessaging;
import com.kg.kgprotech.pojo.Account;
import com.kg.kgprotech.pojo.TestSession;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import jp.wasabeef.blurry.Blurry;

public class StudentActivityIncomingCall extends AppCompatActivity {

    private String instructorFirebaseToken, testSessionID, numberOfScenarios;
    private Vibrator vibrator;
    private Ringtone defaultRingtone;
    private ImageView bg;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only reacts while this screen
     * exists.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        /**
         * When the instructor cancels the call, shows a notification and closes this screen.
         * @param context
         * @param intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String message = intent.getStringExtra("message");
            // Only a "cancelCall" message closes the screen; any other message on this action is
            // ignored.
            if (message.equals("cancelCall")) {
                Log.d("ecgfs", "The instructor canceled the call: " + message);

                String title = getResources().getString(R.string.kg_protech_call);
                String content = getResources().getString(R.string.instructor_canceled_the_call);
                Notification noti = new Notification.Builder(StudentActivityIncomingCall.this)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setLargeIcon(BitmapFactory.decodeResource(getBaseContext().getResources(),
                                R.mipmap.icon_kg))
                        .setSmallIcon(R.mipmap.icon_kg).build();

                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                // FLAG_AUTO_CANCEL removes the notification once the user taps it.
                noti.flags |= Notification.FLAG_AUTO_CANCEL;
                // Id 0 means a later notify with id 0 from this app replaces this notification
                // instead of adding a second one.
                notificationManager.notify(0, noti);

                // finish() leads to onDestroy, which stops the ringtone and vibration.
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_incoming_call);

        /**
         * Blurred background built from the session button drawable
         */

        bg = (ImageView) findViewById(R.id.bgIncomingCall);
        Drawable d = ContextCompat.getDrawable(this, R.drawable.bg_button_start_session);
        // The cast requires bg_button_start_session to be a bitmap drawable; a shape or vector
        // drawable would throw ClassCastException here.
        Bitmap bitmap = ((BitmapDrawable)d).getBitmap();
        Blurry.with(this)
                .from(bitmap)
                .into(bg);

        // Getting the extra information sent by firebase service
        Bundle b = this.getIntent().getExtras();
        // Without extras, all three fields stay null.
        if (b != null) {
            Log.e("ecgfs", "BoxScenario passed as parameter");
            testSessionID = this.getIntent().getExtras().getString("testSessionID");
            instructorFirebaseToken = this.getIntent().getExtras().getString("instructorFirebaseToken");
            numberOfScenarios = this.getIntent().getExtras().getString("numberOfScenarios");
        }

        /**
         * Initialize the UI elements
         */
        CircleImageView profileImageAtStudentDetails = (CircleImageView) findViewById(R.id.profileImageAtStudentDetails);
        TextView instructorNameAtIncomingCall = (TextView) findViewById(R.id.instructorNameAtIncomingCall);
        TextView sessionNameAtIncomingCall = (TextView) findViewById(R.id.sessionNameAtIncomingCall);
        TextView garageAtIncomingCall = (TextView) findViewById(R.id.garageAtIncomingCall);

        DataBaseController db = new DataBaseController(this);
        Cursor cursor = db.readTestSession(testSessionID);
        if (cursor != null) {
            cursor.moveToFirst();

            if (cursor.getCount() > 0) {
                String instructorName = cursor.getString(cursor.getColumnIndex(TestSession.INSTRUCTOR_NAME));
                String sessionName = cursor.getString(cursor.getColumnIndex(TestSession.LABEL));
                String siteName = cursor.getString(cursor.getColumnIndex(TestSession.SITE_NAME));
                String instructorID = cursor.getString(cursor.getColumnIndex(TestSession.INSTRUCTOR_ID));
                instructorNameAtIncomingCall.setText(instructorName);
                sessionNameAtIncomingCall.setText(sessionName);
                garageAtIncomingCall.setText(siteName);

                // The cursor is reused to read the instructor's account by the id stored on the
                // session, and only the picture URL is taken from it.
                cursor = db.readAccount(instructorID);
                if (cursor!=null){
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        String url = cursor.getString(cursor.getColumnIndex(Account.PICTURE));
                        if(!url.equals("")){
                            Picasso.with(this).load(url).into(profileImageAtStudentDetails);
                        }
                    }
                }
            }
        }

        startPhysicalAlert();

        // Receives only intents sent through LocalBroadcastManager with the
        // FirebaseMessaging.CANCEL_CALL action, not system-wide broadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(FirebaseMessaging.CANCEL_CALL));
    }

    /**
     * Activate alerts when receive a call coming
     */
    private void startPhysicalAlert() {
        vibrate();
        startRingtone();
    }

    /**
     * Disable alerts when the call is dropped or answered.
     */
    private void stopPhysicalAlert() {
        stopVibrate();
        stopRingtone();
    }

    /**
     * Makes the phone vibrate
     */
    private void vibrate() {
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Off 0 ms, vibrate 1000 ms, pause 2000 ms: one 3-second cycle. A repeat index of 0
        // restarts the pattern from the start until cancel() is called.
        long pattern[] = {0, 1000, 2000};
        vibrator.vibrate(pattern, 0);
    }

    /**
     * Stops the phone vibrate
     */
    private void stopVibrate() {
        // Relies on vibrate() having set the field earlier in onCreate.
        vibrator.cancel();
    }

    /**
     * Plays the default system ringtone
     */
    private void startRingtone() {
        // Uses the user's chosen default ringtone for incoming calls, not a sound bundled with the
        // app.
        Uri defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
        defaultRingtone = RingtoneManager.getRingtone(this, defaultRingtoneUri);
        defaultRingtone.play();
    }

    /**
     * Stops the default system ringtone
     */
    private void stopRingtone() {
        // Calls stop only while the ringtone is still playing.
        if (defaultRingtone.isPlaying()){
            defaultRingtone.stop();
        }
    }

    /**
     * The student declined the call
     * @param v
     */
    public void declineCall(View v) {

        // With an empty token the instructor cannot be told; the student sees a toast and the
        // screen still closes.
        if (!instructorFirebaseToken.equals("")) {
            FCMMessageController fcmController = new FCMMessageController(this);
            // Sends the decline for this test session to the instructor's device.
            fcmController.declineCall(instructorFirebaseToken,testSessionID);
        } else {
            Toast.makeText(this, R.string.failed_to_notify_instructor, Toast.LENGTH_SHORT).show();
        }

        finish();
    }

    /**
     * The student answered the call
     * @param v
     */
    public void answerCall(View v) {

        if (!instructorFirebaseToken.equals("")) {
            FCMMessageController fcmController = new FCMMessageController(this);
            // The scenario count is passed to the instructor as the string it arrived as in the
            // extras.
            fcmController.studentAnswerTheCall(instructorFirebaseToken,testSessionID,numberOfScenarios);
        } else {
            Toast.makeText(this, R.string.failed_to_notify_instructor, Toast.LENGTH_SHORT).show();
        }

        finish();
    }

    @Override
    protected void onDestroy() {
        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();

        // Stopping the alerts here covers every exit (answer, decline, cancel broadcast or the
        // system destroying the activity) rather than handling each one separately.
        stopPhysicalAlert();
    }
}
