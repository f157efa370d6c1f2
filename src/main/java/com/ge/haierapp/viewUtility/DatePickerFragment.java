/*
 * Shows a date picker that opens on today and only accepts days from tomorrow through the last day
 * reached by adding a given number of hours to now. newInstance stores that hour count and an
 * optional theme in the arguments, and onCreateDialog turns them into the picker's min and max
 * dates. onDateSet rechecks the pick against those limits by calendar day, then either passes it
 * to the listener set with setListener or shows a toast with the allowed range.
 */
package com.ge.haierapp.viewUtility;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.Toast;

import com.ge.haierapp.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	private DateSelectListener listener;

	private static final String KEY_ALLOWED_MAX_HOURS = "key_allowed_max_hours";
	private static final String KEY_DIALOG_THEME = "key_dialog_theme";

	public interface DateSelectListener {
		void onDateSelected(int year, int month, int day);
	}

	/**
	 * Compares only year, month and day, ignoring time, and only the sign counts: with equal
	 * years, months 2 and 4 give -2, so start is earlier.
	 */
	private int compareDates(Calendar start, Calendar end) {
		if (start.get(Calendar.YEAR) != end.get(Calendar.YEAR)) {
			return start.get(Calendar.YEAR) - end.get(Calendar.YEAR);
		} else if (start.get(Calendar.MONTH) != end.get(Calendar.MONTH)) {
			return start.get(Calendar.MONTH) - end.get(Calendar.MONTH);
		} else {
			return start.get(Calendar.DAY_OF_MONTH) - end.get(Calendar.DAY_OF_MONTH);
		}
	}

	public static DatePickerFragment newInstance(int allowedMaxHours, int dialogTheme) {
		DatePickerFragment frag = new DatePickerFragment();
		Bundle args = new Bundle();
		args.putInt(KEY_ALLOWED_MAX_HOURS, allowedMaxHours);
		// -1 means no theme, so onCreateDialog falls back to the device default light dialog
		// theme.
		if (dialogTheme != -1) {
			args.putInt(KEY_DIALOG_THEME, dialogTheme);
		}

		frag.setArguments(args);
		return frag;
	}

	public void setListener(DateSelectListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int allowedMaxHours = getArguments().getInt(KEY_ALLOWED_MAX_HOURS);
		int theme = getArguments().getInt(KEY_DIALOG_THEME, android.R.style.Theme_DeviceDefault_Light_Dialog);
		final Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog dialog = new DatePickerDialog(getContext(), theme, this, year, month, day);
		// The min date is tomorrow at the current time of day; the step back afterwards restores
		// today before the hours are added.
		c.add(Calendar.DAY_OF_MONTH, 1);
		dialog.getDatePicker().setMinDate(c.getTimeInMillis());
		c.add(Calendar.DAY_OF_MONTH, -1);
		c.add(Calendar.HOUR_OF_DAY, allowedMaxHours);
		// The max is pushed to 23:59:59 of the day the hours land on: at 20:00 with 10 hours,
		// 06:00 next day becomes 23:59:59 next day.
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		dialog.getDatePicker().setMaxDate(c.getTimeInMillis());
		return dialog;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// With no listener the pick is dropped without any toast.
		if (listener != null) {
			Calendar c = Calendar.getInstance();
			// Despite their names, c holds the picker's min date and minC its max date.
			c.setTimeInMillis(view.getMinDate());
			Calendar minC = Calendar.getInstance();
			minC.setTimeInMillis(view.getMaxDate());
			Calendar selectedC = Calendar.getInstance();
			selectedC.set(year, month, day);

			if (compareDates(c, selectedC) > 0 || compareDates(minC, selectedC) < 0) {
				SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
				String endDate = dateFormat.format(minC.getTime());
				String beginDate = dateFormat.format(c.getTime());
				Toast.makeText(getContext(), getString(R.string.toast_selecte_the_date_between) + beginDate + getString(R.string.and_surrounded_by_space) + endDate, Toast.LENGTH_LONG).show();
			} else {
				listener.onDateSelected(year, month, day);

			}
		}


	}
}
