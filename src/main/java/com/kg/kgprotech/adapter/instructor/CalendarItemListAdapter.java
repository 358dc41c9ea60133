/*
 * Lists TestSession entries as calendar rows in a RecyclerView, showing label, site name, a
 * day-and-month date, a zero-padded time and a profile image. onBindViewHolder picks the first
 * non-empty timestamp of the session, formats it with date patterns and maps the month number to a
 * localized abbreviation through getAbrString. For the image it queries the local database for the
 * student's account and either loads its picture location with Picasso or falls back to a built-in
 * icon. Tapping a row opens ActivityViewSession with that session passed as an intent extra.
 */
package com.kg.kgprotech.adapter.instructor;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kg.kgprotech.R;
import com.kg.kgprotech.controller.DataBaseController;
import com.kg.kgprotech.pojo.Account;
import com.kg.kgprotech.pojo.TestSession;
import com.kg.kgprotech.ui.instructor.ActivityViewSession;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Item list calendar adapter
 */

public class CalendarItemListAdapter   extends RecyclerView.Adapter<CalendarItemListAdapter.MyViewHolder> {

    /**
     * Kept by reference from the constructor; both binding and the click handler index into it, so
     * it has to stay in step with the adapter's notify calls.
     */
    private ArrayList<TestSession> mArray;
    private Context mContext;

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView  txtNameSession,txtGarageAtListCalendar,txtDateSession,txtTimeAtListCalendar;
        private CircleImageView profileImageAtCalendarList;

        public MyViewHolder(View view) {
            super(view);
            txtNameSession = (TextView) view.findViewById(R.id.txtNameAtListCalendar);
            txtGarageAtListCalendar = (TextView) view.findViewById(R.id.txtGarageAtListCalendar);
            txtDateSession = (TextView) view.findViewById(R.id.txtDateAtListCalendar);
            txtTimeAtListCalendar = (TextView) view.findViewById(R.id.txtTimeAtListCalendar);
            profileImageAtCalendarList = (CircleImageView) view.findViewById(R.id.profileImageAtCalendarList);

            // The whole row is the click target, and the holder itself handles the click.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is read at click time, so the session matches the row's current
            // place in the list rather than the position it was bound at.
            Intent it =  new Intent(mContext, ActivityViewSession.class);
            // The cast needs the TestSession object to be Serializable at runtime, otherwise a
            // ClassCastException is thrown.
            it.putExtra(TestSession.EXTRA, (Serializable) mArray.get(getAdapterPosition()));
            mContext.startActivity(it);

        }
    }

    public CalendarItemListAdapter(Context context, ArrayList<TestSession> mArray) {
        this.mArray = mArray;
        mContext = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // inflating recycler item view
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_calendar, parent, false);
        return new MyViewHolder(itemView);
    }

    /**
     * Runs for each visible row and on every rebind, so the database query and bitmap decoding
     * below happen once per bind.
     */
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        String startsAt = mArray.get(position).getStartsAt();
        String startedAt = mArray.get(position).getStartedAt();
        String endedAt = mArray.get(position).getEndedAt();

        // timestamps with 10 digits are in seconds and get converted to milliseconds
        long auxDateSession = 0L;
        // Priority is startsAt, then startedAt, then endedAt; the first non-empty string wins, and
        // when all three are empty the value stays 0, the epoch. A non-numeric string makes
        // Long.valueOf throw NumberFormatException.
        if (!startsAt.equals("")) {
            auxDateSession = Long.valueOf(startsAt);
            // For example "1500000000" has 10 digits and becomes 1500000000000, while a 13-digit
            // millisecond value is used unchanged.
            if (startsAt.length() == 10 ) {
                auxDateSession = auxDateSession*1000;
            }
        }else if (!startedAt.equals("")) {
            auxDateSession = Long.valueOf(startedAt);
            if (startedAt.length() == 10 ) {
                auxDateSession = auxDateSession*1000;
            }
        }else if (!endedAt.equals("")) {
            auxDateSession = Long.valueOf(endedAt);
            if (endedAt.length() == 10 ) {
                auxDateSession = auxDateSession*1000;
            }
        }

        String nameSession = mArray.get(position).getLabel();
        // Appending "" would turn a null site name or student id into the text "null".
        String garage = mArray.get(position).getSiteName()+"";
        String studentID = mArray.get(position).getStudentId()+"";




        String stringDate = "";

        // The formatters use the device's default time zone and locale, so the same timestamp can
        // show a different day and hour on another device.
        Date auxDate = new Date(auxDateSession);
        // Number type date
        DateFormat timeFormat = new SimpleDateFormat("d");
        // "M" yields an unpadded month number from 1 to 12, which is exactly the set of keys
        // getAbrString matches.
        DateFormat timeFormat01 = new SimpleDateFormat("M");
        // Number type time
        DateFormat hourFormat = new SimpleDateFormat("H");
        DateFormat minutesFormat = new SimpleDateFormat("m");

        // Date
        String day = timeFormat.format( auxDate );
        String month = timeFormat01.format( auxDate );
        stringDate += day;
        stringDate += " ";
        // Example: day 5 of month 3 gives "5 " followed by the marAbr string.
        stringDate += getAbrString(month);

        // Time
        String hour = hourFormat.format( auxDate );
        String minutes = minutesFormat.format( auxDate );
        // set a 0 if the hour or minute is less than 10
        if (hour.length() == 1){
            // Example: hour 7 and minute 5 become "07" and "05", shown as 07:05.
            hour = "0" + hour;

        }
        if (minutes.length() == 1){
            minutes = "0" + minutes;

        }

        holder.txtGarageAtListCalendar.setText(garage);
        holder.txtDateSession.setText(stringDate);
        holder.txtTimeAtListCalendar.setText(hour + ":" + minutes);
        holder.txtNameSession.setText(nameSession);

        // A new controller is created on every bind; the cursor from readAccount is closed at the
        // end of the method whichever image branch runs.
        DataBaseController db = new DataBaseController(mContext);
        Cursor cursor = db.readAccount(studentID);

        String instructorID = mArray.get(position).getInstructorId();
        // When the session's instructor id equals its student id the row shows the group icon and
        // the account cursor is not read.
        if(instructorID.equals(studentID)) {
            Bitmap originalmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_group_dark_grey);
             holder.profileImageAtCalendarList.setImageBitmap(originalmap);
        } else{
            // A null cursor, or one with no rows, shows the default person icon.
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // Reads the PICTURE column of the cursor's current row; a non-empty value is
                    // handed to Picasso as a location to load, and Picasso fills the image view
                    // asynchronously.
                    String imgProfilePath = cursor.getString(cursor.getColumnIndex(Account.PICTURE));
                    if (!imgProfilePath.equals("")) {

                        if (!imgProfilePath.equals("")){
                                Picasso.with(mContext).load(imgProfilePath).into(holder.profileImageAtCalendarList);
                         }
                    }else {
                        // An empty picture path falls back to the person icon, the same as a
                        // missing account.
                        Bitmap originalmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_persona_dark_grey);
                        holder.profileImageAtCalendarList.setImageBitmap(originalmap);
                    }
                } else {
                    Bitmap originalmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_persona_dark_grey);
                    holder.profileImageAtCalendarList.setImageBitmap(originalmap);
                }
            } else {
                Bitmap originalmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_persona_dark_grey);
                holder.profileImageAtCalendarList.setImageBitmap(originalmap);
            }
        }
        // Closing here covers every branch above, including the group-icon case where the cursor
        // was opened but not read.
        if (cursor != null) {
            cursor.close();
        }




    }


    @Override
    public int getItemCount() {
        return mArray.size();
    }
    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay attached to a session when the list changes.
        return position;
    }
    // get full month name
    private String getMonthString(String monthName) {

        // Maps the strings "1" to "12" to full month names from resources; any other input, such
        // as "01" or "13", returns an empty string.
        String month = "";
        switch (monthName){

            case "1":
                month = mContext.getResources().getString(R.string.jan);
                break;
            case "2":
                month = mContext.getResources().getString(R.string.feb);
                break;
            case "3":
                month = mContext.getResources().getString(R.string.mar);
                break;
            case "4":
                month = mContext.getResources().getString(R.string.apr);
                break;
            case "5":
                month = mContext.getResources().getString(R.string.may);
                break;
            case "6":
                month = mContext.getResources().getString(R.string.jun);
                break;
            case "7":
                month = mContext.getResources().getString(R.string.jul);
                break;
            case "8":
                month = mContext.getResources().getString(R.string.aug);
                break;
            case "9":
                month = mContext.getResources().getString(R.string.sep);
                break;
            case "10":
                month = mContext.getResources().getString(R.string.oct);
                break;
            case "11":
                month = mContext.getResources().getString(R.string.nov);
                break;
            case "12":
                month = mContext.getResources().getString(R.string.dec);
                break;
        }
        return month;
    }

    // get abbreviated month name
    private String getAbrString(String monthName) {

        // Same mapping as the full-name version but to abbreviations; a key outside "1" to "12"
        // gives "", so the date would read as the day and a trailing space.
        String month = "";
        switch (monthName){

            case "1":
                month = mContext.getResources().getString(R.string.janAbr);
                break;
            case "2":
                month = mContext.getResources().getString(R.string.febAbr);
                break;
            case "3":
                month = mContext.getResources().getString(R.string.marAbr);
                break;
            case "4":
                month = mContext.getResources().getString(R.string.aprAbr);
                break;
            case "5":
                month = mContext.getResources().getString(R.string.mayAbr);
                break;
            case "6":
                month = mContext.getResources().getString(R.string.junAbr);
                break;
            case "7":
                month = mContext.getResources().getString(R.string.julAbr);
                break;
            case "8":
                month = mContext.getResources().getString(R.string.augAbr);
                break;
            case "9":
                month = mContext.getResources().getString(R.string.sepAbr);
                break;
            case "10":
                month = mContext.getResources().getString(R.string.octAbr);
                break;
            case "11":
                month = mContext.getResources().getString(R.string.novAbr);
                break;
            case "12":
                month = mContext.getResources().getString(R.string.decAbr);
                break;
        }
        return month;
    }

}
