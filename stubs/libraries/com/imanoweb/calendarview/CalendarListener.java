/*
 * Stand-in for CalendarListener of the CustomCalendarView library (com.imanoweb.calendarview),
 * which no Maven registry serves: what the calendar reports to its screen.
 */
package com.imanoweb.calendarview;

import java.util.Date;

public interface CalendarListener {

    /** A day cell was tapped; date is that day. */
    void onDateSelected(Date date);

    /** The previous or next month is shown; date is its first day. */
    void onMonthChanged(Date date);
}
