/*
 * Formats, parses and compares java.util.Date values through java.time; when no zone is given, it
 * uses the system default zone captured once at class load.
 */
package org.mirerex.util;

import com.google.common.collect.Ordering;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public abstract class DateUtil {

	private static final ZoneId DEFAULT_ZONE = ZoneId.systemDefault();
	/**
	 * Natural order with nulls last, so the min of a null and a date is the date, and the min of
	 * two nulls is null.
	 */
	private static final Ordering<Comparable<?>> ORDERING = Ordering.natural().nullsLast();

	public static String format(Date date, DateTimeFormatter formatter) {
		// A formatter that carries its own zone formats the instant directly; otherwise the
		// default zone supplies one, since an Instant alone cannot be formatted into date fields.
		return formatter.getZone() != null ? formatter.format(date.toInstant()) : format(date, formatter, DEFAULT_ZONE);
	}

	public static String format(Date date, DateTimeFormatter formatter, ZoneId zone) {
		return date.toInstant().atZone(zone).format(formatter);
	}

	public static Date parse(String date, DateTimeFormatter formatter) {
		return parse(date, formatter, DEFAULT_ZONE);
	}

	public static Date parse(String date, DateTimeFormatter formatter, ZoneId zone) {
		// The formatter must yield both a date and a time, because LocalDateTime.parse rejects
		// text that produces only a date.
		return Date.from(LocalDateTime.parse(date, formatter).atZone(zone).toInstant());
	}

	public static Date min(Date date1, Date date2) {
		return ORDERING.min(date1, date2);
	}

	public static Date delay(long ms) {
		return new Date(System.currentTimeMillis() + ms);
	}

	public static boolean isToday(Date date) {
		return LocalDate.now(DEFAULT_ZONE).equals(date.toInstant().atZone(DEFAULT_ZONE).toLocalDate());
	}
}
