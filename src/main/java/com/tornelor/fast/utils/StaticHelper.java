package com.tornelor.fast.utils;

public class StaticHelper {

    /* "Class.FIELD": the public static boolean FIELD of com.tornelor.fast.Class; false where there is none. */
    public static boolean getBooleanElement(String name) {
        try {
            // With no dot this is -1, so substring throws and the result is false.
            int dot = name.lastIndexOf('.');
            return Class.forName("com.tornelor.fast." + name.substring(0, dot)).getField(name.substring(dot + 1)).getBoolean(null);
        } catch (Throwable e) {
            return false;
        }
    }
}
