// Stand-in for the Odnoklassniki SDK's OkScope: permission names.
package ru.ok.android.sdk.util;

public class OkScope {
    public static final String VALUABLE_ACCESS = "VALUABLE ACCESS";
    public static final String SET_STATUS = "SET STATUS";
    public static final String PHOTO_CONTENT = "PHOTO CONTENT";
}
