package coding.yu.javacompiler.utils;

public class Timestamp {

    /**
     * like "1470895085390" <br />
     * @return the current Java timestamp in milliseconds
     */
    public static String getJavaTimestamp() {
        return "" + System.currentTimeMillis();
    }

    /**
     * like "1470895085" <br />
     * @return transfrom the Timestamp to Unix Timestamp
     */
    public static String getUnixTimestamp() {
        // While the millisecond value has 13 digits, its first ten are whole seconds, e.g.
        // 1470895085390 gives 1470895085.
        return (System.currentTimeMillis() + "").substring(0, 10);
    }
}
