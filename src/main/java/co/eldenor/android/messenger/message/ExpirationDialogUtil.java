/*
 * One Calendar carries the choice from the date picker into the time picker. onDateSet writes the
 * year, month and day, then opens the time picker. onTimeSet writes the hour and minute, zeroes
 * the seconds and milliseconds, and checks the result. Cancelling either dialog reaches the same
 * onCancel.
 */
package co.eldenor.android.messenger.message;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TimePicker;

import co.eldenor.android.messenger.common.dialog.DialogCallback;
import co.eldenor.android.messenger.utils.DateUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Lets the user pick when a message expires: a date picker, then a time picker. The callback gets
 * the chosen Date through onSet, an exception when that time is not in the future, or onCancel.
 */
public final class ExpirationDialogUtil {

    private ExpirationDialogUtil() {}

    /**
     * Both pickers start at the current expiration date, or at now when there is none.
     */
    public static void showExpirationDialog(final Context context, Date current, final DialogCallback callback) {
        // One Calendar serves both dialogs; the date step keeps its hour and minute until the time
        // step replaces them.
        final Calendar calendar = Calendar.getInstance();
        if (current != null) {
            calendar.setTime(current);
        }

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.onCancel();
            }
        };

        DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // month is 0-based in both DatePicker and Calendar, so it passes through
                // unchanged.
                calendar.set(year, month, dayOfMonth);
                showTimePicker(context, calendar, callback, cancelListener);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Past days cannot be chosen.
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        // The same listener goes on both dialogs. Choosing a date moves on to the time picker
        // without calling onCancel.
        datePickerDialog.setOnCancelListener(cancelListener);
        datePickerDialog.show();
    }

    private static void showTimePicker(Context context, final Calendar calendar, final DialogCallback callback,
                                       DialogInterface.OnCancelListener cancelListener) {
        TimePickerDialog timePickerDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                // Zeroing seconds and milliseconds makes the expiration exactly the chosen minute;
                // for example, 14:05 becomes 14:05:00.000.
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                Date expiration = calendar.getTime();
                // Today can still be picked, so a time already past fails here. For example,
                // choosing 09:00 today at 10:30 ends in onException instead of onSet.
                if (DateUtils.isFutureDate(expiration)) {
                    callback.onSet(expiration);
                } else {
                    callback.onException(new IllegalArgumentException("The expiration time must be in the future"));
                }
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(context));
        timePickerDialog.setOnCancelListener(cancelListener);
        timePickerDialog.show();
    }
}
