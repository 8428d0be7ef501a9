/*
 * Builds a compact local-time stamp of the form "yyyyMMdd-HHmmss" from the deprecated
 * java.util.Date getters, padding each field below ten with a leading zero.
 */
package coding.yu.javacompiler.utils;

import java.util.Date;

public class TimeUtils {

    /**
     * like "20170228-135400"
     * @return simple-timestamp for file
     */
    public static String getSimpleTimestamp() {
        StringBuilder timestamp = new StringBuilder();
        Date date = new Date();
        // getYear counts from 1900, so taking it modulo 100 keeps two digits for the "20" prefix;
        // getMonth is zero-based, so January gives 0 + 1 and is padded to "01".
        timestamp
                .append("20" + date.getYear() % 100)
                .append(date.getMonth() +1 > 9 ? date.getMonth() + 1 :"0"+(date.getMonth()+1))
                .append(date.getDate() > 9 ? date.getDate() : "0" + date.getDate())
                .append("-")
                .append(date.getHours() > 9 ? date.getHours() : "0" + date.getHours())
                .append(date.getMinutes() > 9 ? date.getMinutes() : "0" + date.getMinutes())
                .append(date.getSeconds() > 9 ? date.getSeconds() : "0" + date.getSeconds());
        return timestamp.toString();
    }
}
