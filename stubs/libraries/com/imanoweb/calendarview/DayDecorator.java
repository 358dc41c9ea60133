/*
 * Stand-in for DayDecorator of the CustomCalendarView library (com.imanoweb.calendarview), which
 * no Maven registry serves: changes the look of each day cell when the month is drawn.
 */
package com.imanoweb.calendarview;

public interface DayDecorator {

    void decorate(DayView dayView);
}
