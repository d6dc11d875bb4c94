/*
 * Static helpers that format the current or a given instant into fixed patterns, parse strings
 * back into Date or Timestamp, measure whole-day and 30-day gaps between two parsed strings, and
 * check or left-pad digit strings. Every conversion builds a new SimpleDateFormat per call, so no
 * formatter instance is shared between callers, and every pattern runs in the JVM default time
 * zone and locale. Most parsing helpers report failure as null or -1; getDateString(String,
 * String) and convertDateStringOther instead let ParseException reach the caller.
 */
package utils;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class DateTimeUtils {

    /**
     * Formatting overload; the other two getDateString overloads parse a string or normalise one,
     * so the argument types alone pick the behaviour.
     */
    public static String getDateString(Date date, String dateFormat) {
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        return sdf.format(date);
    }

    /**
     * The pattern omits the year, giving ten digits: month, day, hour, minute, second.
     */
    public static String getCurrentDateLongString() {
        return getDateString(Calendar.getInstance().getTime(), "MMddHHmmss");
    }

    public static String getCurrentDateFullString() {
        return getDateString(Calendar.getInstance().getTime(), "yyyyMMddHHmmss");
    }

    public static String getCurrentDateFullString2() {
        return getDateString(Calendar.getInstance().getTime(), "dd/MM/yyyy HH:mm:ss");
    }

    public static String getCurrentDateShortString() {
        return getDateString(Calendar.getInstance().getTime(), "yyMMdd");
    }

    public static String getCurrentDateByTimeStamp() {
        return getDateString(Calendar.getInstance().getTime(), "yyyy-MM-dd HH:mm:ss");
    }

    public static String getCurrentDate() {
        return getDateString(Calendar.getInstance().getTime(), "dd/MM/yyyy");
    }

    /**
     * Expects the fourteen-digit yyyyMMddHHmmss form that getCurrentDateFullString produces; an
     * unparseable string yields null instead of an exception.
     */
    public static Timestamp convertStringToTimeStamp(String date) {
        Date time = convertStringToTime(date, "yyyyMMddHHmmss");
        if (time == null) {
            return null;
        }
        return new Timestamp(time.getTime());
    }

    public static Timestamp convertStringToTimeStamp2(String date) {
        Date time = convertStringToTime(date, "yyyy-MM-dd HH:mm:ss");
        if (time == null) {
            return null;
        }
        return new Timestamp(time.getTime());
    }

    public static Timestamp convertStringToTimeStamp3(String date) {
        Date time = convertStringToTime(date, "yyyy-MM-dd");
        if (time == null) {
            return null;
        }
        return new Timestamp(time.getTime());
    }

    public static String getDateByTimeStamp(Date date) {
        return getDateString(date, "yyyy-MM-dd HH:mm:ss");
    }

    public static String getDateByddMMYYYHHmmss(Date date) {
        return getDateString(date, "dd-MM-yyyy HH:mm:ss");
    }

    /**
     * Parsing overload: unlike convertStringToTime, a mismatch surfaces as ParseException.
     */
    public static Date getDateString(String dateString, String dateFormat) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        return sdf.parse(dateString);
    }

    /**
     * Only ParseException becomes null. SimpleDateFormat.parse reads from the start of the text
     * and may stop before its end, and the default lenient mode rolls out-of-range fields such as
     * month 13 into the next year instead of failing.
     */
    public static Date convertStringToTime(String date, String pattern) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        try {
            return dateFormat.parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String convertDateTimeToString(Date date, String pattern) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        return dateFormat.format(date);
    }

    /**
     * Accepts 9 to 12 characters that are all digits, so a leading plus sign or a 13-digit string
     * is rejected.
     */
    public static boolean isValidMobile(String mobile) {
        return (mobile != null && isAllNumber(mobile) && mobile.length() >= 9 && mobile.length() < 13);
    }

    /**
     * Null and empty strings count as not numeric; Character.isDigit accepts any Unicode decimal
     * digit, not only ASCII 0-9.
     */
    public static boolean isAllNumber(String str) {
        if (str == null || str.length() == 0) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (!Character.isDigit(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * After trimming, an over-long value keeps only its last len characters and a short one is
     * padded on the left: (" 42 ", 5, '0') gives "00042", ("123456", 4, '0') gives "3456".
     */
    public static String padleft(String s, int len, char c) {
        s = s.trim();
        if (s.length() > len) {
            s = s.substring(s.length() - len, s.length());
        }
        StringBuilder d = new StringBuilder(len);
        int fill = len - s.length();
        while (fill-- > 0) {
            d.append(c);
        }
        d.append(s);
        return d.toString();
    }

    /**
     * nextInt(max) yields 0 to max-1, so max must be positive or Random throws
     * IllegalArgumentException; each call seeds a new Random.
     */
    public static String randomNumber(int max) {
        Random randomGenerator = new Random();
        return String.valueOf(randomGenerator.nextInt(max));
    }

    public static String getCurrentDateString() {
        return getDateString(Calendar.getInstance().getTime(), "yyMMddHHmmss");
    }

    public static Timestamp convertToTimeStamp(String date) {
        Date time = convertStringToTime(date, "dd/MM/yyyy");
        if (time == null) {
            return null;
        }
        return new Timestamp(time.getTime());
    }
    
    /**
     * Only the millisecond value carries over to the Date, and the pattern prints whole seconds,
     * so fractional seconds are dropped.
     */
    public static String getCurrentDateFullString(Timestamp timestamp) {
        Date date = new Date(timestamp.getTime());
        return getDateString(date, "yyyyMMddHHmmss");
    }
    
    /**
     * The input must start with the yyyy-MM-dd HH:mm:ss.SS layout; only day, month and year
     * survive in the dd/MM/yyyy result.
     */
    public static String convertDateStringOther(String dateString) throws Exception {
        Date date = getDateString(dateString, "yyyy-MM-dd HH:mm:ss.SS");
        String dateStr = getDateString(date, "dd/MM/yyyy");
        return dateStr;
    }
    
    /**
     * Returns whole days of A minus B, truncated: A nine days and five hours after B gives 9. The
     * same -1 comes back when either string fails to parse and when A is earlier than B.
     */
    public static long subtractDateTimeStringToDay(String dateTimeA, String dateTimeB, String pattern) {
        long dateA = isDateTimeString(dateTimeA, pattern);
        long dateB = isDateTimeString(dateTimeB, pattern);
        if(dateA == -1 || dateB == -1) {
            return -1;
        }
        if(dateA < dateB) {
            return -1;
        }
        // 24*60*60 is evaluated as int 86400 and then multiplied by 1000L, so the 86,400,000 ms
        // divisor is computed in long.
        return Math.abs((dateA - dateB)/(24*60*60*1000L));
    }
    
    
    /**
     * Counts complete 30-day blocks, so 65 days gives 2; a -1 from the day calculation is passed
     * through unchanged.
     */
    public static long subtractDateTimeStringToMonth(String dateTimeA, String dateTimeB, String pattern) throws ParseException {
        long day = subtractDateTimeStringToDay(dateTimeA, dateTimeB, pattern);
        if(day == -1) {
            return -1;
        }
        return day/30L;
    }
    
    /**
     * Returns the parsed instant in epoch milliseconds, or -1 when the text does not match the
     * pattern.
     */
    public static long isDateTimeString(String dateTimeString, String pattern) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        try {
            return dateFormat.parse(dateTimeString).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }
    
    /**
     * A colon selects "yyyy-MM-dd HH:mm:ss", otherwise "yyyy-MM-dd"; either way only the date part
     * is returned, null if parsing fails, and a null argument fails at contains.
     */
    public static String getDateString(String datetime) {
        Timestamp timestamp ;
        if(datetime.contains(":")) {
            timestamp = convertStringToTimeStamp2(datetime);
        } else {
            timestamp = convertStringToTimeStamp3(datetime);
        }
        
        if (timestamp == null) {
            return null;
        }
        Date date = new Date(timestamp.getTime());
        return getDateString(date, "yyyy-MM-dd");
    }
    
    /**
     * Same pattern choice as getDateString(String), but the time is kept, so date-only input comes
     * back with 00:00:00.
     */
    public static String getDatetimeString(String datetime) {
        Timestamp timestamp ;
        if(datetime.contains(":")) {
            timestamp = convertStringToTimeStamp2(datetime);
        } else {
            timestamp = convertStringToTimeStamp3(datetime);
        }
        
        if (timestamp == null) {
            return null;
        }
        Date date = new Date(timestamp.getTime());
        return getDateString(date, "yyyy-MM-dd HH:mm:ss");
    }
}
