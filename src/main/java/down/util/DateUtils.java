/*
 * Helpers that format, parse, shift and compare java.util.Date values, each building a new
 * SimpleDateFormat per call; the String overloads of getDate and betweenTwoTime parse their input
 * and delegate to the int and Date versions. Most failures return an empty string, null or 0
 * instead of throwing.
 */
package down.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
* Description: 日期处理工具类
*/

public final class DateUtils {
    /**
     *日期转成字符串，并设置格式
     * @param date 日期
     * @param format 格式
     * @return String 日期字符串
     */
    public static String dateToStr(Date date,String format){
        if(date==null)return "";
        SimpleDateFormat dateToStr = new SimpleDateFormat(format);
        return dateToStr.format(date);
    }
    /**
     * 计算两个日期间隔天数
     *
     * @param sj1
     * @param sj2
     * @return
     */
    public static String getTwoDay(String sj1, String sj2) {
        SimpleDateFormat myFormatter = new SimpleDateFormat("yyyyMMdd");
        long day = 0;
        try {
            Date date = myFormatter.parse(sj1);
            Date mydate = myFormatter.parse(sj2);
            // Milliseconds are divided by one day and truncated toward zero; sj1 nine days after
            // sj2 gives "9", and an earlier sj1 gives a negative count.
            day = (date.getTime() - mydate.getTime()) / (24 * 60 * 60 * 1000);
        } catch (Exception e) {
            // Any parse failure, a null argument included, gives an empty string.
            return "";
        }
        return day + "";
    }
    /**
     * 将字符串类型的日期转换为日期
     * @param dateStr 需要格式化的日期字符串
     * @param format 字符串格式
     * */
    public static Date strToDate(String dateStr,String format){
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Date date = null;
        try {
            date = sdf.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
            // An unparseable string returns null after printing the trace, so callers must check
            // for null.
            return null;
        }
        return date;
    }


    /**
     * True when date1 equals or follows date2, false only when it is strictly earlier.
     */
    public static boolean compareDate(Date date1, Date date2) {
        int res = date1.compareTo(date2);
        if (res < 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 根据amount得到日期
     * @param amount 计算的数量，单位由格式的结尾决定
     * @param formatDate 最后返回日期格式
     * @return 格式化后的日期字符串
     * */

    public static String getDate(int amount, String formatDate) {
        Calendar c = Calendar.getInstance();

        // The unit comes from the pattern's ending, checked case-sensitively in this order:
        // "yyyyMMdd" shifts days, "yyyy-MM-dd HH:mm:ss" shifts seconds, and an ending that matches
        // nothing formats the current time unshifted.
        if (formatDate.endsWith("yy")) {
            c.add(Calendar.YEAR, amount);
        } else if (formatDate.endsWith("MM")) {
            c.add(Calendar.MONTH, amount);
        } else if (formatDate.endsWith("dd")) {
            c.add(Calendar.DATE, amount);
        } else if (formatDate.endsWith("hh")) {
            // Only a lowercase "hh" ending reaches this hour shift.
            c.add(Calendar.HOUR_OF_DAY, amount);
        } else if (formatDate.endsWith("mm")) {
            c.add(Calendar.MINUTE, amount);
        } else if (formatDate.endsWith("ss")) {
            c.add(Calendar.SECOND, amount);
        }


        SimpleDateFormat df = new SimpleDateFormat(formatDate);
        String date = df.format(c.getTime());
        return date;
    }

    public String getDate(String amount, String formatDate) {
        int temp = Integer.parseInt(amount);
        return getDate(temp, formatDate);

    }

    /**
     * 根据amount得到星期
     * @param amount 计算的天数
     * @return 当前星期（0 星期日）加上 amount 的值
     * */

    public int getWeekDate(int amount) {
        //得到日历
        Calendar calendar = Calendar.getInstance();
        //给日历设置一个时期
        Date date = new Date();
        calendar.setTime(date);
        // DAY_OF_WEEK is 1 for Sunday, so Sunday maps to 0; the sum is not wrapped, so Saturday
        // (6) plus 3 gives 9.
        int dayOfWeek=calendar.get(Calendar.DAY_OF_WEEK)-1+amount;
        return dayOfWeek;
    }

    /**
     * 返回date1-date2 的时间差(s)
     * @param date1
     * @param date2
     * @return
     */
    public int betweenTwoTime(Date date1, Date date2) {
        return (int) (( date1.getTime() - date2.getTime()) / 1000);
    }

    /**
     * 返回date1-date2 的时间差(s)
     * @param date1 时间
     * @param format1 时间格式
     * @param date2 时间
     * @param format2 时间格式
     * @return
     */
    public int betweenTwoTime(String date1,String format1,String date2,String format2){
        SimpleDateFormat sdf1 = new SimpleDateFormat(format1);
        SimpleDateFormat sdf2 = new SimpleDateFormat(format2);
        int temp = 0;
        try {
              temp = betweenTwoTime(sdf1.parse(date1), sdf2.parse(date2));

        } catch (ParseException e) {
            // A parse failure prints an error and returns 0, the same value as for equal times.
            System.err.println("计算时间差时出错！");
            e.printStackTrace();
        }
        return temp;

    }

}
