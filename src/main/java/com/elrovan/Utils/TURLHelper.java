package com.elrovan.Utils;

public class TURLHelper {
    public static String CleanURL(String value) {
        int pos = value.indexOf("://");
        if (pos != -1) {
            value = value.substring(pos + 3);
        }
        if (value.toLowerCase().startsWith("www.")) {
            value = value.substring(4);
        }
        if (value.endsWith("/")) {
            return value.substring(0, value.length() - 1);
        }

        return value;
    }
}
