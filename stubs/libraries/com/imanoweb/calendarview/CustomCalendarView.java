/*
 * Stand-in for CustomCalendarView of the CustomCalendarView library (com.imanoweb.calendarview),
 * which no Maven registry serves. Written from this app's calls: a month view with buttons for
 * the previous and next month, the names of the week days and a grid of the month's days. Each
 * DayDecorator is applied to each day cell when the month is drawn, and the listener hears of a
 * tapped day and of a month change.
 */
package com.imanoweb.calendarview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CustomCalendarView extends LinearLayout {

    private static final int WEEKS = 6;

    private Calendar currentCalendar = Calendar.getInstance(Locale.getDefault());
    private CalendarListener calendarListener;
    private List<DayDecorator> decorators = new ArrayList<>();
    private Typeface typeface;
    private final TextView title;
    private final List<TextView> weekDays = new ArrayList<>();
    private final List<DayView> days = new ArrayList<>();

    public CustomCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        header.addView(monthButton("<", "Previous month", -1));
        header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(monthButton(">", "Next month", 1));
        addView(header);

        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(7);
        for (int i = 0; i < 7; i++) {
            TextView weekDay = new TextView(context);
            weekDay.setGravity(Gravity.CENTER);
            weekDays.add(weekDay);
            grid.addView(weekDay, cellParams());
        }
        for (int i = 0; i < 7 * WEEKS; i++) {
            final DayView day = new DayView(context);
            day.setGravity(Gravity.CENTER);
            day.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (calendarListener != null) {
                        calendarListener.onDateSelected(day.getDate());
                    }
                }
            });
            days.add(day);
            grid.addView(day, cellParams());
        }
        addView(grid);
        refreshCalendar(currentCalendar);
    }

    private Button monthButton(String text, String description, final int step) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setContentDescription(description);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar month = (Calendar) currentCalendar.clone();
                month.add(Calendar.MONTH, step);
                refreshCalendar(month);
                if (calendarListener != null) {
                    calendarListener.onMonthChanged(currentCalendar.getTime());
                }
            }
        });
        return button;
    }

    private static GridLayout.LayoutParams cellParams() {
        GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1f));
        params.width = 0;
        return params;
    }

    public void setCalendarListener(CalendarListener calendarListener) {
        this.calendarListener = calendarListener;
    }

    public void setDecorators(List<DayDecorator> decorators) {
        this.decorators = decorators;
    }

    public void setCustomTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    /** The first day of the month that is shown. */
    public Calendar getCurrentCalendar() {
        return currentCalendar;
    }

    /** Draws the month of the given date, starting the weeks on the locale's first week day. */
    public void refreshCalendar(Calendar calendar) {
        currentCalendar = (Calendar) calendar.clone();
        currentCalendar.set(Calendar.DAY_OF_MONTH, 1);
        title.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(currentCalendar.getTime()));

        Calendar cell = (Calendar) currentCalendar.clone();
        // The week always starts on the locale's first week day here, where the library's view can
        // be set to another with setFirstDayOfWeek. lead counts the cells before day 1, e.g. a
        // month starting on a Wednesday (4) with Sunday first (1) gives (4 - 1 + 7) % 7 = 3.
        int lead = (cell.get(Calendar.DAY_OF_WEEK) - cell.getFirstDayOfWeek() + 7) % 7;
        cell.add(Calendar.DAY_OF_MONTH, -lead);
        SimpleDateFormat weekDayFormat = new SimpleDateFormat("EEE", Locale.getDefault());
        for (int i = 0; i < days.size(); i++) {
            if (i < 7) {
                weekDays.get(i).setText(weekDayFormat.format(cell.getTime()));
            }
            DayView day = days.get(i);
            boolean inMonth = cell.get(Calendar.MONTH) == currentCalendar.get(Calendar.MONTH);
            day.bind(cell.getTime(), String.valueOf(cell.get(Calendar.DAY_OF_MONTH)));
            // Days of the neighbouring months are always hidden and disabled here, while the
            // library lets setShowOverflowDate choose whether they show.
            day.setVisibility(inMonth ? VISIBLE : INVISIBLE);
            day.setEnabled(inMonth);
            day.setBackgroundColor(Color.TRANSPARENT);
            day.setTextColor(Color.DKGRAY);
            if (typeface != null) {
                day.setTypeface(typeface);
                title.setTypeface(typeface);
            }
            if (inMonth) {
                for (DayDecorator decorator : decorators) {
                    decorator.decorate(day);
                }
            }
            cell.add(Calendar.DAY_OF_MONTH, 1);
        }
    }
}
