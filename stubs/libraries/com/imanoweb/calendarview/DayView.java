/*
 * Stand-in for DayView of the CustomCalendarView library (com.imanoweb.calendarview), which no
 * Maven registry serves: the cell of one day in the month grid.
 */
package com.imanoweb.calendarview;

import android.content.Context;
import android.widget.TextView;

import java.util.Date;

public class DayView extends TextView {

    private Date date;

    public DayView(Context context) {
        super(context);
    }

    /** Shows the day of the month of this date. */
    void bind(Date date, String dayOfMonth) {
        this.date = date;
        setText(dayOfMonth);
    }

    public Date getDate() {
        return date;
    }
}
