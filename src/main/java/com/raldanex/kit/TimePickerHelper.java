/*
 * Shows native date and time pickers driven by JSON arguments and sends the chosen moment back
 * through Utils.runJsCodeWithCallback. Each show method parses its arguments with readArgs, which
 * stores the callback name, key and theme in static fields, and then builds the dialog on the UI
 * thread. show makes the dialog ignore outside taps and report "0" on cancel. Because the callback
 * fields are shared, a picker answers with whatever callback the most recent call stored.
 */
package com.raldanex.kit;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.raldanex.sdk.utils.Constants;
import com.raldanex.sdk.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TimePickerHelper {

	public static int REQUEST_CODE = Constants.getUniqueReqCode();
	private static String TAG = TimePickerHelper.class.getSimpleName();
	private static String CALLBACK;
	private static String CALLBACK_KEY;
	private static int THEME;

	/**
	 * Reads a picker's JSON arguments into CALLBACK, CALLBACK_KEY and THEME, and returns the
	 * timestamp's time (now for 0), or null when "cbkey" or "callback" is missing.
	 */
	private static Calendar readArgs(String s) {
		int color = 3;
		long timestamp = 0;
		try {
			JSONObject param = new JSONObject(s);
			CALLBACK_KEY = param.getString("cbkey");
			CALLBACK = param.getString("callback");
			color = param.optInt("theme", 3);
			timestamp = param.optLong("timestamp", 0);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		Calendar c = Calendar.getInstance();
		if (timestamp != 0) {
			// The input timestamp is in milliseconds, while both pickers answer in seconds.
			c.setTimeInMillis(timestamp);
		}
		// THEME is set only after a successful parse, so a failed call keeps the previous theme.
		// CALLBACK_KEY may already have been overwritten if only "callback" was missing.
		THEME = color;
		return c;
	}

	private static void show(Dialog dialog) {
		// Outside taps no longer cancel the dialog, so onCancel is reached only through other
		// routes such as the back key.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Log.d(TAG, "onCancel");
				Utils.runJsCodeWithCallback(CALLBACK, CALLBACK_KEY, "0");
			}
		});
		dialog.show();
	}

	public static void showDataPickerView(String format, Activity context) {
		TimePickerHelper.showDataPickerDialog(format, context);
	}

	/**
	 * Same arguments as showDataPickerDialog; answers the timestamp's day at the picked time of
	 * day, in seconds, or "0" on cancel.
	 */
	public static void showTimePickerDialog(String s, final Activity context) {
		final Calendar c = readArgs(s);
		if (c == null) {
			return;
		}
		// Copied before posting, so the dialog uses this call's theme even if another call changes
		// THEME first.
		final int theme = THEME;
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The last argument selects 24-hour mode; the initial hour and minute come from
				// the timestamp.
				TimePickerDialog dialog = new TimePickerDialog(context, theme, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker timePicker, int h, int m) {
						c.set(Calendar.HOUR_OF_DAY, h);
						c.set(Calendar.MINUTE, m);
						c.set(Calendar.SECOND, 0);
						c.set(Calendar.MILLISECOND, 0);
						// Seconds and milliseconds are cleared above, so dividing by 1000 gives
						// whole epoch seconds for the picked local time on the timestamp's day.
						String ts = "" + c.getTimeInMillis() / 1000;
						Log.d(TAG, "timestamp：" + ts);
						Utils.runJsCodeWithCallback(CALLBACK, CALLBACK_KEY, ts);
					}
				}, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
				show(dialog);
			}
		});
	}

	/**
	 * Takes the same JSON as readArgs and answers local midnight of the picked day in epoch
	 * seconds, or "0" on cancel.
	 */
	public static void showDataPickerDialog(String s, final Activity context) {
		Calendar c = readArgs(s);
		if (c == null) {
			return;
		}
		final int year = c.get(Calendar.YEAR);
		final int month = c.get(Calendar.MONTH);
		final int day = c.get(Calendar.DAY_OF_MONTH);
		final int theme = THEME;
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DatePickerDialog dialog = new DatePickerDialog(context, theme, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker datePicker, int y, int m, int d) {
						// DatePicker months are zero-based, so m + 1 turns index 0 into "01". The
						// string is then parsed in the default time zone, which gives local
						// midnight.
						String format = String.format("%d-%02d-%02d", y, m + 1, d);
						Log.d(TAG, "pick date：" + format);
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						Date date;
						try {
							date = sdf.parse(format);

						} catch (ParseException e) {
							e.printStackTrace();
							return;
						}
						String ts = "" + date.getTime() / 1000;
						Log.d(TAG, "timestamp：" + ts);
						Utils.runJsCodeWithCallback(CALLBACK, CALLBACK_KEY, ts);
					}
				}, year, month, day);

				show(dialog);
			}
		});
	}

	/**
	 * Returns a³ − b³ + 4ab in int arithmetic, which wraps on overflow; for example, a = 2 and b =
	 * 1 give 8 − 1 + 8 = 15.
	 */
	public static int computeCubicDifference(int a, int b) {
		return a * (a * a) - b * (b * b) + a * 4 * b;
	}

	public static int getStaticCode() {
		return 2344;
	}
}
