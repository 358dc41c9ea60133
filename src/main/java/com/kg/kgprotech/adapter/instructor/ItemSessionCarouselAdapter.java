/*
 * Fills each row of a horizontal session carousel with a TestSession's date, time, label, site
 * name and student name. onBindViewHolder takes the first non-empty timestamp string among starts,
 * started and ended, and turns it into milliseconds. It then formats that time in the device's
 * default time zone. A date on the current day shows the today string from the context passed in.
 * Any other date shows as day/month/two-digit year.
 */
package com.kg.kgprotech.adapter.instructor;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kg.kgprotech.R;
import com.kg.kgprotech.pojo.TestSession;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Displays a horizontal list of session items
 *
 */

public class ItemSessionCarouselAdapter extends RecyclerView.Adapter<ItemSessionCarouselAdapter.MyViewHolder> {

    private ArrayList<TestSession> itensArray;
    private Context context;

    public ItemSessionCarouselAdapter(Context ctx, ArrayList<TestSession> list) {
        itensArray = list;
        context = ctx;
    }

    @Override
    public ItemSessionCarouselAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_session_carousel, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        String startsAt = itensArray.get(position).getStartsAt();
        String startedAt = itensArray.get(position).getStartedAt();
        String endedAt = itensArray.get(position).getEndedAt();

        // Stays 0 when all three timestamps are empty, so the row then shows the Unix epoch
        // instant.
        long sessionDate = 0L;
        // Each string must be non-null and hold only digits, or equals or Long.valueOf throws. A
        // 10-digit value is read as seconds and multiplied by 1000, so 1500000000 becomes
        // 1500000000000 ms. A value of any other length is used as milliseconds as it stands.
        if(!startsAt.equals("")){
            sessionDate = Long.valueOf(startsAt);
            if(startsAt.length() == 10) sessionDate *= 1000; // returned seconds stamp
        } else {
            if(!startedAt.equals("")){
                sessionDate = Long.valueOf(startedAt);
                if(startedAt.length() == 10) sessionDate *= 1000; // returned seconds stamp
            } else {
                if(!endedAt.equals("")) {
                    sessionDate = Long.valueOf(endedAt);
                    if(endedAt.length() == 10) sessionDate *= 1000; // returned seconds stamp
                }
            }
        }
        Date auxDate = new Date(sessionDate);
        Calendar cal = Calendar.getInstance();
        cal.setTime(auxDate);

        // Pattern d has no leading zero, so it can be compared with the DAY_OF_MONTH text below,
        // which has none either; the 5th gives 5 on both sides.
        DateFormat dd = new SimpleDateFormat("d");
        DateFormat mm  = new SimpleDateFormat("MM");
        DateFormat yy  = new SimpleDateFormat("yy");
        // Pattern y gives the full year, to compare with Calendar.YEAR. Pattern yy gives the
        // two-digit year used in the displayed date.
        DateFormat y  = new SimpleDateFormat("y");

        DateFormat H = new SimpleDateFormat("H");
        DateFormat m = new SimpleDateFormat("m");

        String formatDate = dd.format(cal.getTime());
        String formatMonth = mm.format(cal.getTime());
        String formatYy = yy.format(cal.getTime());
        String formatY = y.format(cal.getTime());

        // Today's day, month and year come from new Calendar instances. MONTH is zero-based, so 1
        // is added and the result is padded to two digits to match the MM pattern; MONTH 2 becomes
        // 03.
        String dddd =""+ Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        String mmmm =""+ (Calendar.getInstance().get(Calendar.MONTH)+1);
        if(mmmm.length()<2){
            mmmm = "0"+mmmm;
        }
        String yyyy =""+ Calendar.getInstance().get(Calendar.YEAR);

        String stringDate = "";
        // The today label needs all three parts to match. The same day and month in another year
        // still shows the numeric date, for example 5/03/23.
        if( formatDate.equals( dddd ) && formatMonth.equals(mmmm) && formatY.equals(yyyy)){
            stringDate = context.getString(R.string.today);
        } else {
            stringDate += formatDate;
            stringDate += "/";
            stringDate += formatMonth;
            stringDate += "/";
            stringDate += formatYy;
        }

        // H and m give no leading zero, so single digits are padded here by hand; 9 and 5 become
        // 09:05.
        String hour = H.format(cal.getTime());
        if(hour.length() == 1) {
            hour = "0"+hour;
        }
        String minute = m.format(cal.getTime());
        if(minute.length() == 1) {
            minute = "0"+minute;
        }

        holder.txt_date_item_carousel.setText(stringDate);
        holder.txt_time_item_carousel.setText(hour+":"+minute);
        holder.txt_session_item_carousel.setText(itensArray.get(position).getLabel());
        holder.txt_site_item_carousel.setText(itensArray.get(position).getSiteName());
        holder.txt_student_item_carousel.setText(itensArray.get(position).getStudentName());
    }

    @Override
    public int getItemCount() {
        return itensArray.size();
    }

    /**
     * Holds the five text views of one carousel row, found once when the row is inflated.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        private TextView txt_date_item_carousel;
        private TextView txt_time_item_carousel;
        private TextView txt_session_item_carousel;
        private TextView txt_site_item_carousel;

        private TextView txt_student_item_carousel;

        public MyViewHolder(View view) {
            super(view);

            txt_date_item_carousel = (TextView) view.findViewById(R.id.txt_date_item_carousel);
            txt_time_item_carousel = (TextView) view.findViewById(R.id.txt_time_item_carousel);
            txt_session_item_carousel = (TextView) view.findViewById(R.id.txt_session_item_carousel);
            txt_site_item_carousel = (TextView) view.findViewById(R.id.txt_site_item_carousel);
            txt_student_item_carousel = (TextView) view.findViewById(R.id.txt_student_item_carousel);
        }
    }

}
