/*
 * Lets the user pick a start and end date-time for a history query and sends the range to a
 * listener. Tapping one of the four value fields opens a date or time dialog. Its listener edits
 * the from or to Date object in place and then calls validateDate, which checks order and the
 * 90-day limit, clamps both values to now and refreshes the text. The button calls showHistory.
 * The fragment is retained, so the range survives rotation.
 */
package pl.garrinix.acmobile_new.fragments;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import pl.garrinix.acmobile_new.R;

public class DateStartEndPickerFragment extends Fragment
		implements View.OnClickListener {
	/**
	 * Only their distinctness matters; showDialog switches on them.
	 */
	private static final int DATE_TO_DIALOG = 0;
	private static final int DATE_FROM_DIALOG = 2;
	private static final int TIME_TO_DIALOG = 3;
	private static final int TIME_FROM_DIALOG = 4;
	private View mView;
	private StartEndDateLisnener mListenr;
	private Date from;
	private Date to;
	/**
	 * Set by setStartTime and setEndTime, so callers can tell whether a range has been pushed in.
	 */
	private boolean mInitialized = false;

	public static interface StartEndDateLisnener {
		void onDateSelected(long from, long to);
	}

	public DateStartEndPickerFragment() {

	}

	public void setOnDateSelectedListener(StartEndDateLisnener listener) {
		mListenr = listener;
	}

	/**
	 * The listener must be set before the button is pressed. Equal times are rejected too, because
	 * before is strict.
	 */
	void showHistory() {
		if (from.before(to)) {
			mListenr.onDateSelected(from.getTime(), to.getTime());
		} else {
			Toast.makeText(getActivity(),
					R.string.message_starttime_before_endtime,
					Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		to = new Date();

		// The default range is the last 24 hours, 86,400,000 ms; the 1000L keeps the arithmetic in
		// long.
		from = new Date(to.getTime() - (60 * 60 * 24) * 1000L);

		setRetainInstance(true);

	}

	/**
	 * Uses the device locale, with a short time format and the default date format.
	 */
	private void updateUI() {
		DateFormat timeFormat = SimpleDateFormat
				.getTimeInstance(SimpleDateFormat.SHORT);
		DateFormat dateFormat = SimpleDateFormat.getDateInstance();
		((TextView) mView.findViewById(R.id.time_od_val)).setText(timeFormat
				.format(from));
		((TextView) mView.findViewById(R.id.date_od_val)).setText(dateFormat
				.format(from));

		((TextView) mView.findViewById(R.id.time_do_val)).setText(timeFormat
				.format(to));
		((TextView) mView.findViewById(R.id.date_do_val)).setText(dateFormat
				.format(to));
	}

	/**
	 * The cutoff is midnight 90 days back: at 14:30 on 15 May in a non-leap year that is 14
	 * February 00:00. The button stays disabled while either check fails.
	 */
	public void validateDate() {
		final GregorianCalendar gc = new GregorianCalendar();
		final long cur = System.currentTimeMillis();
		gc.setTimeInMillis(cur);
		gc.add(Calendar.DAY_OF_MONTH, -90);
		gc.set(Calendar.HOUR_OF_DAY, 0);
		gc.set(Calendar.MINUTE, 0);
		gc.set(Calendar.SECOND, 0);
		if (from.after(to)) {
			((TextView) mView.findViewById(R.id.warning_info))
					.setText(R.string.message_starttime_before_endtime);
			mView.findViewById(R.id.date_selector_button)
					.setEnabled(false);
		} else if (from.getTime() < gc.getTimeInMillis()) {
			((TextView) mView.findViewById(R.id.warning_info))
					.setText(R.string.min_raport_date);
			mView.findViewById(R.id.date_selector_button)
					.setEnabled(false);
		} else {
			((TextView) mView.findViewById(R.id.warning_info)).setText("");
			mView.findViewById(R.id.date_selector_button)
					.setEnabled(true);
		}

		// Clamping happens after the checks, so the warning reflects the values as entered, while
		// updateUI shows the clamped values.
		if (to.after(new Date()))
			to = new Date();
		if (from.after(new Date()))
			from = new Date();
		updateUI();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.dates_select, container, false);
		mView.findViewById(R.id.time_od_val)
				.setOnClickListener(this);
		mView.findViewById(R.id.time_do_val)
				.setOnClickListener(this);
		mView.findViewById(R.id.date_do_val)
				.setOnClickListener(this);
		mView.findViewById(R.id.date_od_val)
				.setOnClickListener(this);
		mView.findViewById(R.id.date_selector_button)
				.setOnClickListener(this);

		// Sets the first warning text and button state, so mView must already be assigned.
		validateDate();

		return mView;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		switch (id) {
		case R.id.time_od_val:
			showDialog(TIME_FROM_DIALOG);
			break;
		case R.id.date_od_val:
			showDialog(DATE_FROM_DIALOG);
			break;
		case R.id.time_do_val:
			showDialog(TIME_TO_DIALOG);
			break;
		case R.id.date_do_val:
			showDialog(DATE_TO_DIALOG);
			break;
		case R.id.date_selector_button:
			showHistory();
			break;
		}

	}

	/**
	 * Each dialog gets the from or to Date object itself, so a pick changes the field directly.
	 * Time dialogs use 24-hour mode.
	 */
	private void showDialog(int id) {
		final GregorianCalendar gc = new GregorianCalendar();
		Dialog dialog = null;
		switch (id) {
		case DATE_TO_DIALOG:
			dialog = createDateDialog(to);
			break;
		case DATE_FROM_DIALOG:
			dialog = createDateDialog(from);
			break;
		case TIME_FROM_DIALOG:
			gc.setTime(from);
			dialog = new TimePickerDialog(getActivity(), new MyDateTimeListener(
					from), gc.get(Calendar.HOUR_OF_DAY),
					gc.get(Calendar.MINUTE), true);
			break;
		case TIME_TO_DIALOG:
			gc.setTime(to);
			dialog = new TimePickerDialog(getActivity(), new MyDateTimeListener(
					to), gc.get(Calendar.HOUR_OF_DAY), gc.get(Calendar.MINUTE),
					true);
			break;

		}
		if (dialog != null)
			dialog.show();
	}

	/**
	 * The parameter shadows the field. The given Date is clamped in place to between one second
	 * after min and one second before max. min is midnight 90 days back (+1 day, then -91), the
	 * same cutoff validateDate uses. max is this moment tomorrow.
	 */
	private Dialog createDateDialog(Date from) {
		final GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(System.currentTimeMillis());
		gc.add(Calendar.DATE, 1);
		final long max = gc.getTimeInMillis();

		gc.add(Calendar.DATE, -91);
		gc.set(Calendar.HOUR_OF_DAY, 0);
		gc.set(Calendar.MINUTE, 0);
		gc.set(Calendar.SECOND, 0);
		final long min = gc.getTimeInMillis();

		if (from.before(new Date(min))) {
			from.setTime(min + 1000);
		}
		if (from.after(new Date(max))) {
			from.setTime(max - 1000);
		}
		gc.setTime(from);
		DatePickerDialog datePicker = new DatePickerDialog(getActivity(), new MyDateTimeListener(
				from), gc.get(Calendar.YEAR), gc.get(Calendar.MONTH),
				gc.get(Calendar.DAY_OF_MONTH));
		setMinMaxDate(max, min, datePicker);
		return datePicker;
	}

	/**
	 * Picker limits exist only on API 11 and above; older pickers rely on the clamp in
	 * createDateDialog.
	 */
	@SuppressLint("NewApi")
	private void setMinMaxDate(final long max, final long min,
			DatePickerDialog datePicker) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			datePicker.getDatePicker().setMaxDate(max);
			datePicker.getDatePicker().setMinDate(min);
		}
	}

	/**
	 * Holds the Date the dialog edits. Both callbacks change that object in place and then
	 * revalidate.
	 */
	private class MyDateTimeListener implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener{
		private Date mDate;
		
		public MyDateTimeListener(final Date d) {
			mDate = d;
		}
		
		/**
		 * Keeps the time of day and changes only the date; monthOfYear is zero-based, like
		 * Calendar.MONTH.
		 */
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			final GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(mDate);
			gc.set(Calendar.YEAR, year);
			gc.set(Calendar.MONTH, monthOfYear);
			gc.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			mDate.setTime(gc.getTime().getTime());
			validateDate();
		}

		/**
		 * Keeps the date and seconds and changes only the hour and minute.
		 */
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			final GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(mDate);
			gc.set(Calendar.HOUR_OF_DAY, hourOfDay);
			gc.set(Calendar.MINUTE, minute);
			mDate.setTime(gc.getTime().getTime());
			validateDate();

		}
		
	}

	/**
	 * mView must exist, since validateDate reads it.
	 */
	public void setEndTime(final long timeInMillis) {
		// Like setStartTime, this replaces the field with a new Date and marks the fragment
		// initialized.
		to = (new Date(timeInMillis));
		mInitialized = true;
		validateDate();
	}

	public void setStartTime(final long timeInMillis) {
		mInitialized = true;
		 from = new Date(timeInMillis);
		validateDate();
	}

	public boolean isInitialized() {
		return mInitialized;
	}

}
