/*
 * Fixed settings: a brand label, three feature switches that are all off, and a default port
 * number of 8373.
 */
package com.cydalin.mobilego.daemon;

public class CustomConstant {
    public static final String BRAND = "IOS转机助手";

    public static final boolean NeedCheckPermissions = false;
    public static final boolean SetNotification = false;
    public static final boolean StartMediaServer = false;

    public static final int DEFAULT_PORT = 8373;

}
