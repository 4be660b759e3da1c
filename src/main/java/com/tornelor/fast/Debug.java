/*
 * Holds a mutable analytics debug flag that StaticHelper can read by name.
 */
package com.tornelor.fast;

public class Debug {

    public static boolean DEBUG_ANALYTICS = true;
}
