package com.quabelor.qless.util;

import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

/**
 * 
 *Utility class
 */
public class Utility {
    
    /**
     * Constructor
     */
    public Utility() {
    }
    
    /**
     * Format string based on parameters, using java.util.Formatter with Locale.US
     * 
     * @param format cannot be null
     * @param objects array of objects
     * @return string
     */
    public static String getFormattedString(String format, Object ... objects) {
        
        StringBuilder sb = new StringBuilder();
        Formatter formatter = new Formatter(sb, Locale.US);
        formatter.format(format, objects);
        return sb.toString();
    }
    
    /**
     * Convert Date to time string (seconds)
     * 
     * @param date
     * @return time string
     */
    public static String getTimeString(Date date) {
        
        return Long.toString(date.getTime()/1000);
    }
    
    /**
     * Get current timestamp string (seconds)
     * 
     * @return time string
     */
    public static String getCurrentTimeString() {
        
        return Long.toString(new Date().getTime()/1000);
    }
    
    /**
     * Get current time
     * 
     * @return time in seconds
     */
    public static long getCurrentTime() {
        
        return new Date().getTime()/1000;
    }
    
    /**
     * A string is empty (null, empty or only whitespace)
     * @param string [may be null]
     * @return true if it is null, empty or only whitespace
     */
    public static boolean isEmptyString(String string) {
        
        return (string == null || string.length() == 0 || string.trim().length() == 0);
    }
}
