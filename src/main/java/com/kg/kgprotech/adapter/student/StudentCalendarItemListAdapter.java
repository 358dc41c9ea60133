/*
 * Lists TestSession entries as calendar rows showing the session label, site name, day with
 * abbreviated month, time and the student's picture, and opens the session view for a tapped row.
 * onBindViewHolder takes the first non-empty timestamp among the scheduled start, actual start and
 * end. It formats that timestamp with SimpleDateFormat in the device's default time zone. It then
 * looks the student up with DataBaseController.readAccount to find a picture URL, falling back to
 * a grey persona drawable. The month helpers map the unpadded month number from pattern "M" to
 * string resources.
 */
package com.kg.kgprotech.adapter.student;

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
import com.kg.kgprotech.ui.student.StudentActivityViewSession;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class StudentCalendarItemListAdapter extends RecyclerView.Adapter<StudentCalendarItemListAdapter.MyViewHolder> {

    /**
     * Held by reference; clicks read it at the row's current adapter position.
     */
    private ArrayList<TestSession> mArray;
    private Context mContext;

    public StudentCalendarItemListAdapter(Context context, ArrayList<TestSession> itensArray) {
        mArray = itensArray;
        mContext = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_calendar, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        String startsAt = mArray.get(position).getStartsAt();
        String startedAt = mArray.get(position).getStartedAt();
        String endedAt = mArray.get(position).getEndedAt();
        // 10-digit timestamps are in seconds, convert them to milliseconds
        long tm = 0;
        // Priority is startsAt, then startedAt, then endedAt. A non-numeric string makes
        // Long.valueOf throw NumberFormatException.
        if (!startsAt.equals("")){
            tm = Long.valueOf(startsAt);
            // Only an exact length of 10 is scaled: "1500000000" becomes 1500000000000
            // milliseconds, while a 13-digit value is used as is.
            if (startsAt.length() == 10){
                tm = tm * 1000;
            }
        } else if (!startedAt.equals("")){
            tm = Long.valueOf(startedAt);
            if (startedAt.length() == 10){
                tm = tm * 1000;
            }
        } else if (!endedAt.equals("")){
            tm = Long.valueOf(endedAt);
            if (endedAt.length() == 10){
                tm = tm * 1000;
            }
        }

        String sessionName     = mArray.get(position).getLabel();
        // Concatenating with "" turns a null site name into the text "null" instead of throwing.
        String garage              = ""+mArray.get(position).getSiteName();
        // The student id is turned into text before it is handed to readAccount below.
        String studentID = ""+mArray.get(position).getStudentId();


       Date auxDate = new Date(tm);

      // These patterns are unpadded, so day 7 of month 3 gives "7" and "3". The date then reads "7
      // " followed by the abbreviation getAbrString picks for "3".
      DateFormat dd = new SimpleDateFormat("d");
      DateFormat M = new SimpleDateFormat("M");
      DateFormat H = new SimpleDateFormat("H");
      DateFormat m = new SimpleDateFormat("m");
      String dddd = dd.format(auxDate);
      String mmmm = M.format(auxDate);
      String stringDate = "";
      stringDate += dddd;
      stringDate += " ";
      stringDate += getAbrString(mmmm);

        // Pattern "H" yields 0 to 23 without padding. A single digit gets a leading zero, so hour
        // 9 and minute 5 display as "09:05".
        String hour = H.format(auxDate);
        if (hour.length() == 1){
            hour = "0"+hour;
        }
        String minute = m.format(auxDate);
        if (minute.length() == 1){
            minute = "0"+minute;
        }


        holder.txtGarageAtListCalendar.setText(garage);
        holder.txtDateSession.setText(stringDate);
        holder.txtTimeAtListCalendar.setText(hour+":"+minute);
        holder.txtNameSession.setText(sessionName);

        // The student's stored account row supplies the picture URL for the round image.
        DataBaseController db = new DataBaseController(mContext);
        Cursor cursor = db.readAccount(studentID);
        // A null or empty cursor, or a stored picture URL that is empty, shows the grey persona
        // icon instead of loading a picture.
        if (cursor != null){
            if (cursor.getCount() > 0) {
                String url = cursor.getString(cursor.getColumnIndex(Account.PICTURE));
                if (!url.equals("")) {
                    Picasso.with(mContext)
                            .load(url)
                            .into(holder.profileImageAtCalendarList);
                } else {
                    // The fallback bitmap is set explicitly so a recycled row does not keep the
                    // previous student's picture.
                    Bitmap originalBM = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_persona_dark_grey);
                    holder.profileImageAtCalendarList.setImageBitmap(originalBM);
                }
            } else {
                Bitmap originalBM = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_persona_dark_grey);
                holder.profileImageAtCalendarList.setImageBitmap(originalBM);
            }
            // Closed after either inner branch has finished with the cursor.
            cursor.close();
        } else {
            Bitmap originalBM = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_persona_dark_grey);
            holder.profileImageAtCalendarList.setImageBitmap(originalBM);
        }


    }

    @Override
    public int getItemCount() {
        return mArray.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids mirror row positions rather than anything stored in the session.
        return position;
    }

    // return month String according to month number
    private String getMonthString(final String month){
        // Maps the month number "1" to "12" to a full month name resource. Any other text,
        // including a zero-padded "03", returns an empty string.
        String result = "";
        switch (month){
            case "1":
                result = mContext.getResources().getString(R.string.jan);
                break;
            case "2":
                result = mContext.getResources().getString(R.string.feb);
                break;
            case "3":
                result = mContext.getResources().getString(R.string.mar);
                break;
            case "4":
                result = mContext.getResources().getString(R.string.apr);
                break;
            case "5":
                result = mContext.getResources().getString(R.string.may);
                break;
            case "6":
                result = mContext.getResources().getString(R.string.jun);
                break;
            case "7":
                result = mContext.getResources().getString(R.string.jul);
                break;
            case "8":
                result = mContext.getResources().getString(R.string.aug);
                break;
            case "9":
                result = mContext.getResources().getString(R.string.sep);
                break;
            case "10":
                result = mContext.getResources().getString(R.string.oct);
                break;
            case "11":
                result = mContext.getResources().getString(R.string.nov);
                break;
            case "12":
                result = mContext.getResources().getString(R.string.dec);
                break;
        }
        return result;
    }

    // return abbreviated month String according to month number
    private String getAbrString(final String month){
        // Same mapping as getMonthString but to abbreviated names. It must match the unpadded
        // output of pattern "M", which is why the cases have no leading zeros.
        String result = "";
        switch (month){
            case "1":
                result = mContext.getResources().getString(R.string.janAbr);
                break;
            case "2":
                result = mContext.getResources().getString(R.string.febAbr);
                break;
            case "3":
                result = mContext.getResources().getString(R.string.marAbr);
                break;
            case "4":
                result = mContext.getResources().getString(R.string.aprAbr);
                break;
            case "5":
                result = mContext.getResources().getString(R.string.mayAbr);
                break;
            case "6":
                result = mContext.getResources().getString(R.string.junAbr);
                break;
            case "7":
                result = mContext.getResources().getString(R.string.julAbr);
                break;
            case "8":
                result = mContext.getResources().getString(R.string.augAbr);
                break;
            case "9":
                result = mContext.getResources().getString(R.string.sepAbr);
                break;
            case "10":
                result = mContext.getResources().getString(R.string.octAbr);
                break;
            case "11":
                result = mContext.getResources().getString(R.string.novAbr);
                break;
            case "12":
                result = mContext.getResources().getString(R.string.decAbr);
                break;
        }
        return result;
    }

    // innerviews
    public  class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Filled in onBindViewHolder; the ids map txtNameSession and txtDateSession to the
         * ...AtListCalendar views.
         */
        private TextView txtNameSession, txtGarageAtListCalendar, txtDateSession, txtTimeAtListCalendar;
        private CircleImageView profileImageAtCalendarList;

        public MyViewHolder(View view) {
            super(view);
            txtNameSession = (TextView) view.findViewById(R.id.txtNameAtListCalendar);
            txtGarageAtListCalendar = (TextView) view.findViewById(R.id.txtGarageAtListCalendar);
            txtDateSession = (TextView) view.findViewById(R.id.txtDateAtListCalendar);
            txtTimeAtListCalendar = (TextView) view.findViewById(R.id.txtTimeAtListCalendar);
            profileImageAtCalendarList = (CircleImageView)view.findViewById(R.id.profileImageAtCalendarList);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Intent it = new Intent(mContext, StudentActivityViewSession.class);
            // The tapped session is passed as a Serializable extra under TestSession.EXTRA, taken
            // at the row's adapter position at click time.
            it.putExtra(TestSession.EXTRA, (Serializable) mArray.get(getAdapterPosition()));
            mContext.startActivity(it);
        }
    }
}
