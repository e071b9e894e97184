/*
 * Opens a date dialog for an EditText. It starts at the date DF.parse reads from the current text,
 * or today when that gives null, and writes the picked date back through DF.format.
 */
package de.cyletix.wms.ui.util;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.EditText;

import de.cyletix.wms.util.DF;

import java.util.Calendar;
import java.util.Date;

public class DatePicker {

    public static void showFor(final Context context, final EditText editText) {
        final Calendar calendar = Calendar.getInstance();

        final Date date = DF.parse(editText);

        if (date != null) {
            calendar.setTime(date);
        }

        final int initialYear = calendar.get(Calendar.YEAR);
        final int initialMonth = calendar.get(Calendar.MONTH);
        final int initialDay = calendar.get(Calendar.DAY_OF_MONTH);

        // Months pass through unchanged because Calendar and DatePickerDialog both count January
        // as 0. The listener reuses the same calendar, so fields other than the date keep their
        // parsed or current values.
        final DatePickerDialog.OnDateSetListener listener = (view, pickedYear, pickedMonth, pickedDay) -> {
            calendar.set(Calendar.YEAR, pickedYear);
            calendar.set(Calendar.MONTH, pickedMonth);
            calendar.set(Calendar.DAY_OF_MONTH, pickedDay);

            editText.setText(DF.format(calendar.getTime()));
        };

        new DatePickerDialog(context, listener, initialYear, initialMonth, initialDay).show();
    }
}
