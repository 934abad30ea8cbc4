/*
 * Converts loosely typed values to booleans, numbers, decimals and dates. The methods that take a
 * default return a value unchanged when it already has the target type. Otherwise they parse its
 * trimmed text and fall back to the default on null, empty or unparseable input. parseBoolean and
 * CastValue are strict and throw instead. Date text goes through TDateUtils.GetUTCDateFromXML.
 */
package com.elrovan.Utils;

import com.elrovan.Error.TException;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.logging.log4j.LogManager;

public class TDataConvertionUtils {

    /**
     * Case-sensitive and untrimmed, unlike booleanConvert, so "Yes" or " yes" throws. Null or
     * empty text returns null rather than throwing.
     */
    public static Boolean parseBoolean(String v) throws TException
    {
        if(v == null || v.length() == 0)
            return null;

        if (v.compareTo("yes") == 0 || v.compareTo("y") == 0 || v.compareTo("1") == 0 || v.compareTo("ok") == 0
                || v.compareTo("true") == 0 || v.compareTo("completed") == 0)
            return true;

        if (v.compareTo("no") == 0 || v.compareTo("n") == 0 || v.compareTo("0") == 0 || v.compareTo("false") == 0
                || v.compareTo("failed") == 0)
            return false;

        throw new TException("String [" + v + "] is not Boolean value");
    }

    public static Boolean booleanConvert(Object v, Boolean defaultValue)
    {
        if(v == null)
            return defaultValue;
        if(v instanceof Boolean)
            return (Boolean) v;
        // Trimming and lower-casing make " YES " give true. Unknown text such as "maybe" returns
        // the default, which here may be null.
        String val = v.toString().trim().toLowerCase();

        if (val.compareTo("yes") == 0 || val.compareTo("y") == 0 || val.compareTo("1") == 0 || val.compareTo("ok") == 0
                || val.compareTo("true") == 0 || val.compareTo("completed") == 0)
            return true;

        if (val.compareTo("no") == 0 || val.compareTo("n") == 0 || val.compareTo("0") == 0 || val.compareTo("false") == 0
                || val.compareTo("failed") == 0)
            return false;

        return defaultValue;
    }

    /**
     * Uses the same word lists as booleanConvert but takes a primitive default, so a result is
     * always returned.
     */
    public static boolean boolConvert(Object v, boolean defaultValue)
    {
        if(v == null)
            return defaultValue;
        if(v instanceof Boolean)
            return (Boolean)v;
        String val = v.toString().trim().toLowerCase();

        if (val.compareTo("yes") == 0 || val.compareTo("y") == 0 || val.compareTo("1") == 0 || val.compareTo("ok") == 0
                || val.compareTo("true") == 0 || val.compareTo("completed") == 0)
            return true;

        if (val.compareTo("no") == 0 || val.compareTo("n") == 0 || val.compareTo("0") == 0 || val.compareTo("false") == 0
                || val.compareTo("failed") == 0)
            return false;

        return defaultValue;
    }

    public static float floatConvert(Object v, float defaultValue)
    {
        if(v == null)
            return defaultValue;
        // Only a Float is returned as is. Other numbers are parsed from their text, so Integer 3
        // gives 3.0f and a Double beyond float range gives infinity.
        if(v instanceof Float)
            return (Float)v;

        String value = v.toString().trim();
        if(value.isEmpty())
            return defaultValue;

        try
        {
            // Accepts forms such as "1e3" and "NaN"; any other text that fails to parse yields the
            // default.
            return Float.parseFloat(value);
        }
        catch (Exception ex)
        {
            return defaultValue;
        }
    }

    public static int intConvert(Object v, int defaultValue)
    {
        // integerConvert never returns null when given a boxed non-null default, so unboxing here
        // is always possible.
        return integerConvert(v, Integer.valueOf(defaultValue)).intValue();
    }

    public static Integer integerConvert(Object v, Integer defaultValue)
    {
        if(v == null)
            return defaultValue;
        if(v instanceof Integer)
            return (Integer)v;
        // Other Number types are narrowed with intValue, so 3.9d gives 3 and a Long outside the
        // int range wraps around.
        if(v instanceof Number)
        {
            return Integer.valueOf(((Number)v).intValue());
        }

        String value = v.toString().trim();
        if(value.isEmpty())
            return defaultValue;

        // Text is cut at its first dot, so "12.75" parses as 12 and "-0.5" as 0. ".5" becomes
        // empty, which parseInt rejects, so it yields the default, as does exponent text like
        // "1e3".
        if(value.contains("."))
        {
            // drop the fractional part before parsing
            value = value.substring(0, value.indexOf("."));
        }
        try
        {
            return Integer.valueOf(Integer.parseInt(value));
        }
        catch (Exception ex)
        {
            // A parse failure is logged at error level before the default is returned, whereas
            // floatConvert and decimalConvert fall back without logging.
            LogManager.getLogger(TDataConvertionUtils.class).error("TDataConvertionUtils::integerConvert [" + value + "] ",ex);
            return defaultValue;
        }
    }

    public static long longConvert(Object v, long defaultValue)
    {
        return LongConvert(v, Long.valueOf(defaultValue)).longValue();
    }

    public static Long LongConvert(Object v, Long defaultValue)
    {
        if(v == null)
            return defaultValue;
        if(v instanceof Long)
            return (Long)v;
        // Non-Long numbers use longValue, so 7.9f gives 7.
        if(v instanceof Number)
        {
            return Long.valueOf(((Number)v).longValue());
        }

        String value = v.toString().trim();
        if(value.isEmpty())
            return defaultValue;

        // Uses the same cut at the first dot as integerConvert, so "9000000000.9" parses as
        // 9000000000.
        if(value.contains("."))
        {
            // drop the fractional part before parsing
            value = value.substring(0, value.indexOf("."));
        }
        try
        {
            return Long.valueOf(Long.parseLong(value));
        }
        catch (Exception ex)
        {
            LogManager.getLogger(TDataConvertionUtils.class).error("TDataConvertionUtils::LongConvert [" + value + "] "
                    ,ex);
            return defaultValue;
        }
    }

    public static BigDecimal decimalConvert(Object v, BigDecimal defaultValue)
    {
        if(v == null)
            return defaultValue;
        if(v instanceof BigDecimal)
            return (BigDecimal) v;

        String value = v.toString().trim();
        if(value.isEmpty())
            return defaultValue;

        try
        {
            // BigDecimal keeps the scale of the text, so "1.50" has scale 2. A Double goes through
            // its toString, so 0.1d becomes exactly 0.1.
            return new BigDecimal(value);
        }
        catch (Exception ex)
        {
            return defaultValue;
        }
    }

    public static Date xmlUtcDateConvert(Object v, Date defaultValue)
    {
        if(v == null)
            return defaultValue;
        if(v instanceof Date)
        {
            return (Date)v;
        }

        String value = v.toString().trim();
        if(value.isEmpty())
            return defaultValue;
        // When the XML date parser returns null, the default is returned.
        Date dt = TDateUtils.GetUTCDateFromXML(value);
        if(dt == null)
            return defaultValue;
        return dt;
    }

    /**
     * Every call returns the same Date instance, set to the epoch (zero milliseconds).
     */
    public static Date GetZeroDate()
    {
        return mZeroDate;
    }

    /**
     * Null returns null. Any value that cannot be converted throws. Primitive targets are boxed
     * first, so int.class accepts an Integer; float, double and char targets parse the value's text.
     */
    public static Object CastValue(Object value, Class<?> classObj) throws Exception
    {
        if(value == null)
            return null;

        Class<?> valueClass = value.getClass();
        Class<?> targetClass = classObj;

        // For float.class, a Double 2.5 is turned into "2.5" here, and Float.parseFloat below then
        // returns 2.5f. A char target given "ab" matches no branch and reaches the final throw.
        if(targetClass.isPrimitive())
        {
            if(targetClass == int.class)
                targetClass = Integer.class;
            else if(targetClass == long.class)
                targetClass = Long.class;
            else if(targetClass == short.class)
                targetClass = Short.class;
            else if(targetClass == byte.class)
                targetClass = Byte.class;
            else if(targetClass == boolean.class)
                targetClass = Boolean.class;
            else
                value = value.toString();
        }

        // valueClass is read before the primitive rewrite, so a Float passed for float.class fails
        // this test and is parsed again from its text. A Long passed for int.class is not narrowed
        // and ends in the final throw.
        if(valueClass == targetClass || targetClass.isAssignableFrom(valueClass))
            return value;

        if(value instanceof String)
        {
            if(targetClass == Integer.class || targetClass == int.class)
                return Integer.parseInt((String)value);
            if(targetClass == Long.class || targetClass == long.class)
                return Long.parseLong((String)value);
            if(targetClass == Short.class || targetClass == short.class)
                return Short.parseShort((String)value);
            if(targetClass == Byte.class || targetClass == byte.class)
                return Byte.parseByte((String)value);
            if(targetClass == Float.class || targetClass == float.class)
                return Float.parseFloat((String)value);
            if(targetClass == Double.class || targetClass == double.class)
                return Double.parseDouble((String)value);
            if((targetClass == Character.class || targetClass == char.class) && ((String)value).length() == 1)
                return ((String)value).charAt(0);
            if(targetClass == Boolean.class || targetClass == boolean.class)
            {
                try
                {
                    // Boolean.parseBoolean returns true only for "true" in any letter case, so "1"
                    // or "yes" give false here.
                    return Boolean.parseBoolean((String)value);
                }
                catch (Exception ex)
                {
                    return Integer.parseInt((String)value) != 0;
                }
            }
            if(targetClass == BigDecimal.class)
                return new BigDecimal((String)value);
            if(targetClass == Date.class)
            {
                // Unparseable date text leaves value null and falls through to the final throw.
                value = TDateUtils.GetUTCDateFromXML((String)value);
                if(value != null)
                    return value;
            }
        }
        else
        {
            try
            {
                // The ClassCastException is dropped so that every failed conversion surfaces as
                // the one exception below, which names both classes.
                return targetClass.cast(value);
            }
            catch (Exception ex)
            {
            }
        }

        throw new Exception("Cast failed from [" + valueClass + "] to [" + targetClass + "]");
    }

    protected static Date mZeroDate = new Date(0);
}
