package com.mirivia.utils;

import com.mirivia.dbLib.DbDescription;
import com.mirivia.swingEx.apps.AppFrame;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.FormatStyle;
import java.time.temporal.TemporalAccessor;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Commonly used methods and attributes used in the application
 *
 */
public final class Utils {
    /**
     * An object that can create a copy of itself
     */
    public interface Duplicable extends Cloneable {

        /**
         * copyInto calls this for each element and casts the result to the destination's element
         * type.
         */
        Duplicable duplicate();

    }

    /**
     * Supported operating systems and the command used to read their hardware data
     */
    public enum Platform {

        /**
         * osname is matched as a prefix of the os.name system property.
         */
        windows("Windows", "wmic"), mac("Mac OS X", "ioreg"), linux("Linux", "lshw");

        private final String osname;
        private final String command;

        Platform(String osname, String command) {
            this.osname = osname;
            this.command = command;
        }

        public final String getCommand() {
            return command;
        }

    }

    private static ResourceBundle bundle = ResourceBundle.getBundle("com.mirivia.utils.Res");
    private static long seed = System.currentTimeMillis();
    /**
     * Slot i holds a formatter with at most i fraction digits, for i from 0 to 3. formatFixed and
     * formatGrouped clamp higher requests to 3.
     */
    private static final NumberFormat groupedFormats[] = new NumberFormat[4];
    /**
     * Always English, so the decimal separator stays a dot. initFormats never changes its locale.
     */
    private static final NumberFormat oneDecimalFormat = NumberFormat.getNumberInstance(Locale.ENGLISH);
    private static NumberFormat numberFormat;
    private static final NumberFormat plainFormats[] = new NumberFormat[4];
    private static NumberFormat currencyFormat;
    private static NumberFormat wholeCurrencyFormat;
    private static DateTimeFormatter dateTimeFormat;
    private static DateTimeFormatter shortDateFormat;
    private static DateTimeFormatter longDateFormat;
    private static NumberFormat percentFormat;

    static {
        initFormats(null);
    }

    /**
     * Initializes the formatters
     *
     * @param locale the locale to use, or null for the default locale
     */
    public static void initFormats(Locale locale) {
        // Calling this again replaces every formatter below except oneDecimalFormat.
        if (locale == null) {
            locale = Locale.getDefault();
        }
        for (int i = 0; i < 4; i++) {
            groupedFormats[i] = NumberFormat.getInstance(locale);
            groupedFormats[i].setMaximumFractionDigits(i);
            plainFormats[i] = NumberFormat.getInstance(locale);
            plainFormats[i].setMaximumFractionDigits(i);
            plainFormats[i].setGroupingUsed(false);
        }
        oneDecimalFormat.setMaximumFractionDigits(1);
        oneDecimalFormat.setMinimumFractionDigits(1);
        oneDecimalFormat.setGroupingUsed(false);
        numberFormat = NumberFormat.getInstance(locale);
        NumberFormat.getCurrencyInstance(locale);
        // Positive amounts lose the currency symbol, and negatives get a plain leading minus. In a
        // US locale, -1234.5 gives "-1,234.50" instead of "-$1,234.50".
        currencyFormat = NumberFormat.getCurrencyInstance(locale);
        ((DecimalFormat) currencyFormat).setPositivePrefix("");
        ((DecimalFormat) currencyFormat).setPositiveSuffix("");
        ((DecimalFormat) currencyFormat).setNegativePrefix("-");
        ((DecimalFormat) currencyFormat).setNegativeSuffix("");
        // Unlike currencyFormat, this one keeps the locale's currency symbol and shows no
        // decimals.
        wholeCurrencyFormat = NumberFormat.getCurrencyInstance(locale);
        wholeCurrencyFormat.setMaximumFractionDigits(0);
        wholeCurrencyFormat.setMinimumFractionDigits(0);
        DateFormat.getTimeInstance();
        DateFormat.getDateInstance(DateFormat.SHORT, locale);
        DateFormat.getDateInstance(DateFormat.FULL, locale);
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
        dateTimeFormat = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(locale);
        shortDateFormat = DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT).withLocale(locale);
        longDateFormat = DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withLocale(locale);
        percentFormat = NumberFormat.getPercentInstance(locale);
    }



    /**
     * Removes the leading spaces in a string
     *
     * @param text the string to trim
     * @return the trimmed string
     */
    public static String trimLeading(String text) {
        // \s matches ASCII whitespace only, so a non-breaking space is kept.
        return text.replaceAll("^\\s+", "");
    }

    /**
     * Removes the trailing spaces in a string
     *
     * @param text the string to trim
     * @return the trimmed string
     */
    public static String trimTrailing(String text) {
        return text.replaceAll("\\s+$", "");
    }

    /**
     * Truncates a string to a maximum given lenght
     *
     * @param text the string to truncate
     * @param maxLength the max size
     * @return the truncated string
     */
    public static String truncate(String text, int maxLength) {
        if (text == null) {
            return null;
        }
        // A negative maxLength with a non-null text makes substring throw.
        if (text.length() > maxLength) {
            return text.substring(0, maxLength);
        }
        return text;
    }

    /**
     * Localizes a text using a resource bundle file
     *
     * @param text the text to localize
     * @param bundle the resource bundle to obtain the translation
     * @return the localized text
     */
    public static String localize(String text, ResourceBundle bundle) {
        try {
            // A null bundle or a missing key returns the key itself.
            if (bundle == null) {
                return text;
            }
            return bundle.getString(text);
        } catch (MissingResourceException ex) {
            return text;
        }
    }

    /**
     * Compares two version number divided by '.' or '_'.
     *
     * @param v1 one of the version number to compare
     * @param v2 the other version number to compare
     * @return less thar zero of v1 &lt; v2, zero if v1 == v2, greater than zero
     * if v1 &gt; v2
     */
    public static int compareVersion(String v1, String v2) {
        // Parts compare as integers, so "1.10" is greater than "1.9" and "1_2" equals "1.2". A
        // part that is not a number throws NumberFormatException.
        String[] vals1 = v1.replace('_', '.').split("\\.");
        String[] vals2 = v2.replace('_', '.').split("\\.");
        int i = 0;
        while (i < vals1.length && i < vals2.length) {
            int diff = Integer.compare(Integer.parseInt(vals1[i]), Integer.parseInt(vals2[i]));
            if (diff != 0) {
                return diff;
            }
            i++;
        }
        // When all shared parts are equal, the version with more parts is greater: "1.2" is less
        // than "1.2.0".
        return Integer.compare(vals1.length, vals2.length);
    }


    /**
     * Creates an hexadecimal string using cryptographic functions using this
     * algorithm: digest = md5(time + memory + seed) and seed = seed + 1
     *
     * @param n not used
     * @return the cryptographic token
     */
    public static String randomToken(int n) {
        byte[] digest = randomDigest();
        return toHexPrefix(digest, 16);
    }

    private static byte[] randomDigest() {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            long time = System.currentTimeMillis();
            long memory = Runtime.getRuntime().freeMemory();
            byte[] digest = md.digest((time + "+" + memory + "+" + seed++).getBytes());
            return digest;
        } catch (NoSuchAlgorithmException ex) {
            return null;
        }
    }

    /**
     * Calculates SHA-1 hash of a string
     *
     * @param text the string to calculate the hash
     * @return an array of bytes with the hash value
     */
    public static byte[] sha1(String text) {
        // "SHA" names SHA-1 in standard providers. The text is encoded with the platform default
        // charset, and a null text returns null.
        return digest2("SHA", text);
    }

    private static byte[] digest2(String algorithm, String text) {
        try {
            if (text == null) {
                return null;
            }
            MessageDigest md = MessageDigest.getInstance(algorithm);
            return md.digest(text.getBytes());
        } catch (NoSuchAlgorithmException ex) {
            return null;
        }
    }

    /**
     * Checks if the calculated hash of a string is equal to other hash value
     *
     * @param text the string to calculate the hash
     * @param digest12 the other hash value
     * @return true if the hash values are equal
     */
    public static boolean verifySha1(String text, byte[] digest12) {
        return digestMatches("SHA", text, digest12);
    }

    private static boolean digestMatches(String algorithm, String text, byte[] digest12) {
        try {
            if (digest12 == null) {
                return true;
            }
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] digest2 = md.digest(text.getBytes());
            boolean diff = IntStream.range(0, digest2.length).anyMatch(i -> {
                if (digest2[i] != digest12[i]) {
                    return true;
                }
                return false;
            });
            return !diff;
        } catch (NoSuchAlgorithmException ex) {
            return true;
        }
    }

    /**
     * Capitalizes a string
     *
     * @param s the string to capitalize
     * @return the capitalized string
     */
    public static String capitalize(String s) {
        // Only the first character is uppercased, using the default locale. A null string throws.
        if (s.isEmpty()) {
            return "";
        }
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    /**
     * Checks if a bit is set
     *
     * @param b the value to check
     * @param pos the bit position to check
     * @return true if the bit is set
     */
    public static boolean testBit(int b, int pos) {
        // Java reduces the shift count modulo 32. Example: testBit(5, 2) is true and testBit(5, 1)
        // is false.
        return ((b & (1 << pos)) != 0);
    }

    /**
     * Compare two values with an accuracy error up to 0.1
     *
     * @param v1 one value
     * @param v2 the other value
     * @return true if both values are equal with an error up to 0.1
     */
    public static boolean nearlyEqual(double v1, double v2) {
        // The tolerance is absolute and inclusive: 1.0 and 1.1 count as equal.
        return Math.abs(v1 - v2) <= 0.1;
    }

    /**
     * Checks if a number is zero with an error
     *
     * @param v1 the value to check
     * @param v2 not used
     * @return true if value is zero with an error up to 0.0001
     */
    public static boolean isZero(double v1, double v2) {
        return Math.abs(v1) <= 0.0001;
    }

    /**
     * Rounds a number up or down to a multiple of one hundred
     *
     * @param value the number to round
     * @param max not used
     * @param upTo true if round up
     * @return the rounded number result
     */
    public static double roundHundreds(double value, double max, boolean upTo) {
        // Example: 250 rounds up to 300 and down to 200. A negative value rounds toward zero when
        // rounding up: -250 gives -200.
        if (upTo) {
            double tenth = 100;
            if (tenth > 0) {
                return tenth * Math.ceil(value / tenth);
            }
        } else {
            double tenth = 100;
            if (tenth > 0) {
                return tenth * Math.floor(value / tenth);
            }
        }
        return value;
    }

    /**
     * Swaps the elements at positions 1 and 2 of an array
     *
     * @param <T> the type of elements in the array
     * @param list the array
     * @param position1 not used
     * @param position2 not used
     */
    public static final <T> void swap(T[] list, int position1, int position2) {
        T tmp = list[1];
        list[1] = list[2];
        list[2] = tmp;
    }

    /**
     * Rounds a number to a multiple of other number
     *
     * @param value the value to round
     * @param multiple the multiple to round
     * @return the rounded number
     */
    public static double roundToMultiple(double value, double multiple) {
        // Math.round rounds halves upward: roundToMultiple(7.5, 5) is 10 and roundToMultiple(-7.5,
        // 5) is -5.
        return multiple * Math.round(value / multiple);
    }

    /**
     * Multiplies the first three discounts of a list of discounts
     *
     * @param discountables the discounts
     * @param j not used
     * @return the discount from multiplying all given discounts
     */
    public static double applyDiscounts(double[] discountables, int j) {
        // Percentages compound rather than add: 10 and 20 give 0.9 * 0.8 = 0.72. A discount within
        // 0.1 of zero is skipped, and the array needs at least three elements.
        double rate = 1;
        if (!Utils.nearlyEqual(discountables[0], 0)) {
            rate = rate * (1 + -1 * discountables[0] / 100);
        }
        if (!Utils.nearlyEqual(discountables[1], 0)) {
            rate = rate * (1 + -1 * discountables[1] / 100);
        }
        if (!Utils.nearlyEqual(discountables[2], 0)) {
            rate = rate * (1 + -1 * discountables[2] / 100);
        }
        return rate;
    }

    /**
     * Detects the operating system
     *
     * @return a value of the enum Utils.Platform representing the current 
     *         platform
     */
    public static Platform detectPlatform() {
        // Returns null when os.name is missing or matches no Platform, so callers must handle
        // null.
        return Optional.ofNullable(System.getProperty("os.name"))
                .map(osName -> Arrays.stream(Platform.values())
                        .filter(platform -> osName.startsWith(platform.osname))
                        .findFirst()
                        .orElse(null))
                .orElse(null);
    }

    /**
     * Copies all copyable elements from one list to other
     *
     * @param <T> the class that extends Copyable
     * @param srcList the source of elements
     * @param destList the destination of elements
     */
    public static <T> void copyInto(List<? extends T> srcList, List<T> destList) {
        // The destination is cleared before copying, so passing the same list twice leaves it
        // empty. Elements that are not Duplicable are shared by reference.
        destList.clear();
        if (srcList.isEmpty()) {
            return;
        }
        for (T element : srcList) {
            destList.add(element instanceof Duplicable ? (T) ((Duplicable) element).duplicate() : element);
        }
    }

    /**
     * Converts an enumerator into a Java 8 Stream
     *
     * @param <T> the desired class of elements to the returned Stream
     * @param e the enumerator to convert
     * @return the desired Java 8 Stream
     */
    public static <T> Stream<T> streamOf(Enumeration<T> e) {
        // The stream is sequential, ordered and of unknown size. Running it consumes the
        // enumeration, so it can be used only once.
        return StreamSupport.stream(
                Spliterators.spliteratorUnknownSize(
                        new Iterator<T>() {
                            @Override
                            public final T next() {
                                return e.nextElement();
                            }

                            @Override
                            public final boolean hasNext() {
                                return e.hasMoreElements();
                            }
                        }, Spliterator.ORDERED), false);
    }

    /**
     * Converts an iterator into a Java 8 Stream
     *
     * @param <T> the desired class of elements to the returned Stream
     * @param it the iterator to convert
     * @return the desired Java 8 Stream
     */
    public static <T> Stream<T> streamOf(Iterator<T> it) {
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(it, Spliterator.ORDERED), false);
    }

    /**
     * Streams the elements of a collection
     *
     * @param <T> the class of the elements
     * @param c the collection
     * @return a sequential Stream of the elements
     */
    public static <T> Stream<T> streamOf(Collection<T> c) {
        return c.stream();
    }

    /**
     * Replaces the characters that are not allowed in file names
     *
     * @param name the text
     * @return the text with '_' in place of each character not allowed
     */
    public static String toFileName(String name) {
        // Each disallowed character becomes exactly one underscore, so length is kept: "a:b?c"
        // becomes "a_b_c".
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
    }

    /**
     * Returns the minimum index where a value is found in a list of elements
     *
     * @param <T> the class of elements to search
     * @param value the value to search
     * @param l array of elements where the search will be done
     * @return the minimum index where a value is found in a list of elements
     */
    public static <T> int indexOf(T value, T[] l) {
        // value must not be null because its equals is called. Returns -1 when no element matches.
        return IntStream.range(0, l.length).filter(i -> value.equals(l[i]))
                .findFirst()
                .orElse(-1);
    }

    /**
     * Returns a friendly string representation of some common classes
     *
     * @param o the object to represent
     * @return a friedly string representation of the object
     */
    public static String toDisplayString(Object o) {
        if (o instanceof String || o instanceof Enum
                || o instanceof DbDescription) {
            return o.toString();
        }
        // Zero parts are left out: 3725 seconds gives "1 h 2 m 5 s" and 3600 seconds gives "1 h "
        // with a trailing space. Nanoseconds are never printed.
        if (o instanceof Duration) {
            Duration d = (Duration) o;
            if (d == Duration.ZERO) {
                return "0 S";
            }
            long hours = d.getSeconds() / 3600;
            int minutes = (int) ((d.getSeconds() % 3600) / 60);
            int seconds = (int) (d.getSeconds() % 60);
            StringBuilder sb = new StringBuilder(24);
            if (hours != 0) {
                sb.append(hours).append(" h ");
            }
            if (minutes != 0) {
                sb.append(minutes).append(" m ");
            }
            if (seconds != 0 || d.getNano() != 0 || sb.length() <= 2) {
                if (seconds < 0 && d.getNano() > 0) {
                    if (seconds == -1) {
                        sb.append("-0");
                    } else {
                        sb.append(seconds + 1);
                    }
                } else {
                    sb.append(seconds);
                }
                sb.append(" s");
                return sb.toString();

            }
            return sb.toString();
        }
        if (o instanceof LocalDate) {
            return Utils.formatShortDate((LocalDate) o);
        }
        if (o instanceof LocalDateTime) {
            return Utils.formatDateTime((LocalDateTime) o);
        }
        // Doubles get grouping and at most three decimals. Booleans use the localized yes and no
        // labels. Any other type, such as Float or BigDecimal, returns null.
        if (o instanceof Double) {
            return Utils.formatGrouped((double) o, 3);
        }
        if (o instanceof Boolean) {
            return ((boolean) o == true ? ResourceHandler.String.BTN_YES : ResourceHandler.String.BTN_NO).toString();
        } else if (o instanceof Integer) {
            return Integer.toString((Integer) o);
        } else if (o instanceof Long) {
            return Long.toString((Long) o);
        } else if (o instanceof Short) {
            return Short.toString((Short) o);
        } else if (o instanceof Byte) {
            return Byte.toString((Byte) o);
        }
        return null;
    }

    /**
     * Returns a string representation of a percentage
     *
     * @param v the percentage
     * @return a string representation of the percentage
     */
    public static String formatPercent(double v) {
        // The percent format multiplies by 100: 0.25 gives "25%".
        return percentFormat.format(v);
    }

    /**
     * Returns a string representation of a currency
     *
     * @param v the amount
     * @return a string representation of the currency
     */
    public static String formatCurrency(double v) {
        return currencyFormat.format(v);
    }

    /**
     * Returns a string representation of a number
     *
     * @param v the value of the number
     * @return a string representation of the number
     */
    public static String formatNumber(double v) {
        return numberFormat.format(v);
    }

    /**
     * Returns a string representation of a number with two decimals
     *
     * @param v the value of the number
     * @return a string representation of the number
     */
    public static String formatDouble(double v) {
        return formatFixed(v, 2);
    }

    /**
     * Formats a number keeping the number of decimals given
     *
     * @param v the value of the number
     * @param decimals the number of decimals to keep
     * @return a string representation of the formatted number
     */
    public static String formatFixed(double v, int decimals) {
        // A negative decimals value is out of range for the formatter array and throws.
        if (decimals >= 4) {
            decimals = 3;
        }
        return plainFormats[decimals].format(v);
    }

    /**
     * Returns a string representation of a number with grouping separators
     *
     * @param v the value of the number
     * @param decimals the maximum number of decimals to keep
     * @return a string representation of the number
     */
    public static String formatGrouped(double v, int decimals) {
        if (decimals >= 4) {
            decimals = 3;
        }
        return groupedFormats[decimals].format(v);
    }

    /**
     * Returns a string representation of a percentage giving the percentage 
     * value of two values
     *
     * @param a the numerator
     * @param b the denominator
     * @param decimals not used
     * @return a string representation of a percentage giving the percentage 
    value of two values
     */
    public static String formatRatioPercent(double a, double b, int decimals) {
        // A zero or negative denominator gives an empty string instead of a division.
        if (b > 0) {
            double percentage = a / b;
            double roundedPerntage = roundToMultiple(percentage, 0.01d);
            return formatGrouped(roundedPerntage, 2);
        }
        return "";
    }

    /**
     * Returns a formatted date.
     *
     * @param localDate the date being formatted
     * @return the formatted date.
     */
    public static String formatShortDate(LocalDate localDate) {
        // A null date gives an empty string rather than an exception; the other two date
        // formatters do the same.
        if (localDate == null) {
            return "";
        }
        return shortDateFormat.format(localDate);
    }

    /**
     * Returns the date being formatted. The result is a LONG type date.
     *
     * @param localDate the date to format
     * @return the formatted date.
     */
    public static String formatLongDate(LocalDate localDate) {
        if (localDate == null) {
            return "";
        }
        return longDateFormat.format(localDate);
    }

    /**
     * Returns the date and time being formatted.
     *
     * @param localDateTime the date and time to be formatted.
     * @return the formatted date and time.
     */
    public static String formatDateTime(LocalDateTime localDateTime) {
        if (localDateTime == null) {
            return "";
        }
        return dateTimeFormat.format(localDateTime);
    }

    /**
     * Converts an array of bytes into a string of hexadecimal. Each byte is
     * converted into two digits.
     *
     * @param bytes an array of bytes.
     * @return a string of hexadecimal.
     */
    public static String toHex(byte[] bytes) {
        return toHexPrefix(bytes, bytes.length);
    }

    /**
     * Converts the first bytes of an array into a string of hexadecimal. Each
     * byte is converted into two digits.
     *
     * @param bytes the array of bytes being converted
     * @param length the number of bytes to convert
     * @return a string of hexadecimal.
     */
    public static String toHexPrefix(byte[] bytes, int length) {
        StringBuilder sb = new StringBuilder();
        // A negative or oversized length means the whole array.
        if (length < 0) {
            length = bytes.length;
        } else if (length > bytes.length) {
            length = bytes.length;
        }
        for (int i = 0; i < length; i++) {
            // Maps the signed byte to 0 to 255, so -1 prints as "ff" instead of the sign-extended
            // "ffffffff".
            int v = (bytes[i] < 0 ? bytes[i] + 256 : bytes[i]);
            // Pads to two lowercase digits: the bytes 10 and -1 give "0aff".
            if (v < 16) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(v));
        }
        return sb.toString();
    }

    /**
     * Converts a string to a date
     *
     * @param s the string to convert
     * @param leniency not used
     * @return the date after converting the string, or today if the string
     * cannot be parsed
     */
    public static LocalDate parseDate(String s, boolean leniency) {
        try {
            return shortDateFormat.parse(s, (TemporalAccessor temp) -> LocalDate.from(temp));

        } catch (DateTimeParseException ex) {
            return LocalDate.now();
        }
    }

    /**
     * Converts a string to a double
     *
     * @param s the string to convert
     * @return the number after converting the string
     * @throws ParseException
     */
    public static double parseDouble(String s) throws ParseException {
        // Leading whitespace is removed first because NumberFormat.parse fails on it. Parsing
        // stops at the first character that is not part of the number, so "12abc" gives 12.
        return numberFormat.parse(Utils.trimLeading(s)).doubleValue();
    }

    /**
     * Calculates the array of bytes from a string of hexadecimal
     *
     * @param hex the string of hexadecimal
     * @return the array of bytes from a string of hexadecimal
     * @throws NumberFormatException
     */
    public static byte[] hexToBytes(String hex) throws NumberFormatException {

        int len = hex.length();
        // Each pair of digits becomes one byte: "0aff" gives 10 and -1. A character that is not a
        // hex digit throws NumberFormatException.
        if (len % 2 != 0) {
            throw new NumberFormatException("Invalid array of bytes");
        }
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        return data;
    }

    /**
     * Obtains a serial number of the machine
     *
     * @return an array of bytes with the serial number
     */
    public static byte[] machineSerial() {
        // Stays empty if every command prints nothing. The final value is cut to 80 characters and
        // encoded with the platform default charset.
        String result = "";
        Platform platform = detectPlatform();
        try {
            switch (platform) {
                case windows: {
                    result = runCommand("wmic path win32_physicalmedia where \"tag='\\\\\\\\.\\\\PHYSICALDRIVE0'\" get serialnumber")
                            + runCommand("wmic path win32_bios get serialnumber");
                    // Each fallback runs only when every earlier command produced no text.
                    if (result.isEmpty()) {
                        result = runCommand("wmic cpu get processorId");
                    }
                    if (result.isEmpty()) {
                        result = runCommandValue("Get-CimInstance -ComputerName localhost -Class CIM_Processor -ErrorAction Stop | Select-Object ProcessorId")
                                + runCommandValue("Get-CimInstance -ComputerName localhost -Class Win32_bios -ErrorAction Stop | Select-Object SerialNumber");
                    }
                }
                break;
                case mac: {
                    result = runCommand("ioreg -l");
                }
                break;
                case linux: {
                    result = runCommand("lshw -short");
                }
                break;
            }
        } catch (IOException | InterruptedException ex) {
            // Whatever text was collected before the failure is still returned below.
            AppFrame.getInstance().showMessage(MessageFormat.format(bundle.getString("InvalidLS"), platform.command));
            AppUtils.logError(ex);
        }
        return Utils.truncate(result, 80).getBytes();
    }

    private static String runCommandValue(String command) throws IOException, InterruptedException {
        String result = runCommand(command);
        // If the output contains a run of two or more dashes, only the text between the first run
        // and the next is kept.
        Pattern p = Pattern.compile("-{2,}");
        Matcher m = p.matcher(result);
        if (m.find()) {
            String[] tokens = p.split(result);
            result = tokens[1];
        }
        return result;
    }

    private static String runCommand(String command) throws IOException, InterruptedException {
        String result = "";
        Platform platform = detectPlatform();

        Process process = Runtime.getRuntime().exec(command);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isEmpty()) {
                    switch (platform) {
                        // Windows keeps the last non-empty line, trimmed, which is the value row
                        // after the column header.
                        case windows:
                            result = trimLeading(trimTrailing(line));
                            break;
                        case mac: {
                            if (line.contains("IOPlatformSerialNumber")) {
                                // On a line of the form "IOPlatformSerialNumber" = "ABC1", this
                                // skips the equals sign, space and opening quote and drops the
                                // closing quote. The value is then reversed, giving "1CBA".
                                StringBuilder sb = new StringBuilder(line.substring(line.indexOf('=') + 3, line.length() - 1));
                                sb.reverse();
                                result = sb.toString();
                            }
                        }
                        break;

                    }
                }
            }
        }
        return result;
    }
}
