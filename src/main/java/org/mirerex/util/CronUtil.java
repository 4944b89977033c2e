/*
 * Computes the next run time of a schedule string. The string is either a Quartz cron expression
 * without its seconds field or a bare epoch-millisecond timestamp for a single run. Every cron
 * path prepends "0 " so Quartz fires at second zero. The day-of-month form "dd!" is handled by
 * combining a day-dd expression with a last-day expression. Parse failures surface as SQLException
 * or IllegalArgumentException depending on the entry point.
 */
package org.mirerex.util;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.quartz.CronExpression;

public class CronUtil {

	// "dd!" as day of month means day dd, or the last day of a month that has fewer days
	private static final Pattern PATTERN_DAY_OF_MONTH_EX = Pattern.compile("(?<pre>[^ ]+ [^ ]+ )(?<dom>\\d{1,2})!(?<post> [^ ]+ [^ ]+(?: [^ ]+)?)");
	/**
	 * Ten or more digits are read as epoch milliseconds, the form toCron produces.
	 */
	private static final Pattern PATTERN_TIMESTAMP = Pattern.compile("\\d{10,}");

	private CronUtil() {
	}

	public static Timestamp getFirstExecution(String cron) throws SQLException {
		try {
			return getNextExecution(cron, System.currentTimeMillis(), true);
		} catch (ParseException e) {
			throw new SQLException("Invalid cron expression: '" + cron + "'", e);
		}
	}

	public static Timestamp getNextExecution(String cron) {
		try {
			return getNextExecution(cron, System.currentTimeMillis(), false);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Invalid cron expression: '" + cron + "'", e);
		}
	}

	private static Timestamp getNextExecution(String cron, long ts, boolean first) throws ParseException {
		if (cron == null) return null;
		// A single-run timestamp is returned only as the first execution; after that it has no
		// next run, so the result is null.
		if (PATTERN_TIMESTAMP.matcher(cron).matches()) return first ? new Timestamp(Long.parseLong(cron)) : null;
		Matcher matcher = PATTERN_DAY_OF_MONTH_EX.matcher(cron);
		if (matcher.matches()) {
			int dom = Integer.parseInt(matcher.group("dom"));
			// For example, "5 5 30! * ? *" gives "0 5 5 30 * ? *" and "0 5 5 L * ? *".
			String cron1 = "0 " + matcher.group("pre") + dom + matcher.group("post");
			String cron2 = "0 " + matcher.group("pre") + "L" + matcher.group("post");
			CronExpression cronExpression1 = new CronExpression(cron1);
			CronExpression cronExpression2 = new CronExpression(cron2);
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(ts);
			// Each pass takes the earlier of the two next times. A last-day hit after dd, such as
			// the 31st for dd 30, is rejected and the search resumes from it, so from 31 January
			// the result lands on 28 February.
			do {
				Date date = calendar.getTime();
				Date next1 = cronExpression1.getNextValidTimeAfter(date);
				Date next2 = cronExpression2.getNextValidTimeAfter(date);
				// When both expressions are exhausted there is no further run.
				if (next1 == null && next2 == null) return null;
				if (next1 != null && next2 != null) {
					calendar.setTimeInMillis(Math.min(next1.getTime(), next2.getTime()));
				} else
					calendar.setTime(next1 != null ? next1 : next2);
			} while (calendar.get(Calendar.DAY_OF_MONTH) > dom);
			return new Timestamp(calendar.getTimeInMillis());
		} else {
			Date nextValidTimeAfter = new CronExpression("0 " + cron).getNextValidTimeAfter(new Date(ts));
			return nextValidTimeAfter != null ? new Timestamp(nextValidTimeAfter.getTime()) : null;
		}
	}

	public static void checkValid(String cron) {
		try {
			getNextExecution(cron, System.currentTimeMillis(), true);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Invalid cron expression: '" + cron + "'", e);
		}
	}

	public static String toCron(final Date date) {
		return Long.toString(date.getTime());
	}

	public static void main(String[] args) throws ParseException {
		// Prints twelve successive runs of the sample expression, then the current time in
		// timestamp form.
		String cron = "5 5 30! * ? *";
		long next = System.currentTimeMillis();
		for (int i = 0; i < 12; i++) {
			next = getNextExecution(cron, next + 1, false).getTime();
			System.out.println(new Date(next));
		}
		System.out.println(toCron(new Date()));
	}
}
