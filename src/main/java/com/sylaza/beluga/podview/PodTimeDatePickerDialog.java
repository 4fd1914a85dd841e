package com.sylaza.beluga.podview;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.sylaza.beluga.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Time and date picker dialog for pods.
 */
class PodTimeDatePickerDialog extends AlertDialog {
	enum Result {
		CHANGE,
		NO_CHANGE,
	}
	
	/**
	 * A timestamp of 0 means no date and time is set, both on input and on output.
	 */
	abstract static class Listener {
		public abstract void onDialogFinished(Result result, long timestampMilliseconds);
	}
	
	private final Calendar initialCalendar;
	
	private Calendar calendar;
	
	private TextView dateView;
	
	private TextView timeView;

	private Listener listener;
	
	// If a value of 0 is passed as the timestamp argument, the value of the date and time fields are null.
	PodTimeDatePickerDialog(Context context, long timestampMilliseconds) {
		super(context);
		
		if (timestampMilliseconds == 0) {
			this.initialCalendar = null;
			this.calendar = null;
		} else {
			// Store both the user's working copy of the calendar, as well as the pristine, initial copy.
			// The latter will be used to determine if the user actually changed anything before issuing
			// the OK, and the former will be updated with the user's changes.
			// Both copies use the device's default timezone.
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(timestampMilliseconds);
			this.initialCalendar = (Calendar) calendar.clone();
			this.calendar = calendar;
		}
		
		init();
	}

	private void init() {
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogLayout  = layoutInflater.inflate(R.layout.pod_time_date_picker, null);
		setTitle("Beluga");
		setMessage("Change the date and time of the pod.");
		setView(dialogLayout);
		
		dateView = (TextView) dialogLayout.findViewById(R.id.time_date_picker_date);
		dateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onDateFieldClicked();
			}
		});
		updateDate();

		timeView = (TextView) dialogLayout.findViewById(R.id.time_date_picker_time);
		timeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onTimeFieldClicked();
			}
		});
		updateTime();

		// This button exists always regardless of whether the initial date is set to the initial non zero value or not.
		setButton("Set", new OnClickListener() {
	    	@Override
	    	public void onClick(DialogInterface dialog, int which) {
    			dismiss();
    			if (listener != null) {
    				// Determine first if the user actually updated anything.
    				Result result;
    				long timestampMilliseconds;

    				if (initialCalendar != null) {
    					// Differences strictly inside one minute count as NO_CHANGE. Picker edits
    					// only move whole minutes while keeping the initial seconds, so any real
    					// edit is at least 60000 ms. A delta of 59999 gives NO_CHANGE and 60000
    					// gives CHANGE.
    					long cutoff = DateUtils.MINUTE_IN_MILLIS;
    					long delta = calendar.getTimeInMillis() - initialCalendar.getTimeInMillis();
    					boolean somethingChanged = true;
    					if (delta > -cutoff && delta < cutoff) {
    						somethingChanged = false;
    					}
    					result = somethingChanged ? Result.CHANGE : Result.NO_CHANGE; 
    					// Even for NO_CHANGE, the working calendar's time is reported.
    					timestampMilliseconds = calendar.getTimeInMillis();
    				} else {
    					if (calendar != null) {
    						// The dialog started unset and the user picked a date or time, so any
    						// value is a change.
    						result = Result.CHANGE;
    						timestampMilliseconds = calendar.getTimeInMillis();
    					} else {
    						// Nothing is set even after clicking the set button.
    						result = Result.NO_CHANGE;
    						timestampMilliseconds = 0;
    					}
    				}
    				
    				listener.onDialogFinished(result, timestampMilliseconds);
    			}
	        }
	    });
	    setButton2("Cancel", new OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	            dismiss();
	    		if (listener != null) {
	    			// Reports NO_CHANGE, yet passes the working calendar, which may already hold
	    			// edits from the pickers; 0 if still unset.
	    			listener.onDialogFinished(Result.NO_CHANGE, calendar != null ? calendar.getTimeInMillis() : 0);
	    		}
	        }
	    });
	    
	    // This button only exists when the default non zero value is set on this dialog box.
	    if (initialCalendar != null) {
		    // Clear reports CHANGE with 0, meaning unset. Unlike Set and Cancel, it calls the
		    // listener before dismissing.
		    setButton3("Clear", new OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		    		if (listener != null) {
		    			listener.onDialogFinished(Result.CHANGE, 0);
		    		}
		    		dismiss();
		        }
		    });
	    }
	}
	
	private void updateDate() {
		// While unset, the field is left blank.
		if (calendar != null) {
			DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(getContext());
			dateView.setText(dateFormat.format(calendar.getTime()));
		}
	}
	
	private void updateTime() {
		if (calendar != null) {
			DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getContext());
			timeView.setText(timeFormat.format(calendar.getTime()));
		}
	}
	
	private void onDateFieldClicked() {
		DatePickerDialog.OnDateSetListener callBack = new DatePickerDialog.OnDateSetListener() {
			@Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
				// The first date picked on an unset dialog also fixes the time at 20:00, and the
				// time field is refreshed so both fields show values.
				if (calendar == null) {
					calendar = new GregorianCalendar();
					
					calendar.set(Calendar.HOUR_OF_DAY, 20);
					calendar.set(Calendar.MINUTE, 0);
					updateTime();
				}
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, month);
				calendar.set(Calendar.DAY_OF_MONTH, day);
				updateDate();
		    }
		};
		
		Calendar calendarToUse = getCalendarToUseToSetPickers();
		
		// Calendar.MONTH is zero-based, as DatePickerDialog expects, so no conversion is needed.
		DatePickerDialog dialog = new DatePickerDialog(
                getContext(), callBack,
                calendarToUse.get(Calendar.YEAR),
                calendarToUse.get(Calendar.MONTH),
                calendarToUse.get(Calendar.DAY_OF_MONTH));
		dialog.show();
	}
	
	private void onTimeFieldClicked() {
		TimePickerDialog.OnTimeSetListener callBack = new TimePickerDialog.OnTimeSetListener() {
			@Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
				// The first time picked on an unset dialog uses today's date.
				if (calendar == null) {
					calendar = new GregorianCalendar();
					calendar.setTimeInMillis(System.currentTimeMillis());
					updateDate();
				}
				calendar.set(Calendar.HOUR_OF_DAY, hour);
				calendar.set(Calendar.MINUTE, minute);
				updateTime();
		    }
		};
		
		Calendar calendarToUse = getCalendarToUseToSetPickers();
		
		TimePickerDialog dialog = new TimePickerDialog(getContext(), callBack,
                calendarToUse.get(Calendar.HOUR_OF_DAY),
                calendarToUse.get(Calendar.MINUTE),
                android.text.format.DateFormat.is24HourFormat(getContext()));
		dialog.show();
	}

	/**
	 * Returns the working calendar itself when set, and the pickers only read from it. When unset,
	 * it returns a separate calendar at 20:00 today. Opening a picker and cancelling therefore
	 * leaves the dialog unset.
	 */
	private Calendar getCalendarToUseToSetPickers() {
		Calendar calendarToUse;
		if (calendar != null) {
			calendarToUse = calendar;
		} else {
			// Default to 8 PM today.
			calendarToUse = new GregorianCalendar();
			calendarToUse.setTimeInMillis(System.currentTimeMillis());
			calendarToUse.set(Calendar.HOUR_OF_DAY, 20);
			calendarToUse.set(Calendar.MINUTE, 0);
		}
		return calendarToUse;
	}

	public Listener getListener() {
		return listener;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}
}
