// Stand-in for the VK SDK's VKError.
package com.vk.sdk.api;

public class VKError {

    public static final int VK_API_ERROR = -101;
    public static final int VK_CANCELED = -102;
    public static final int VK_REQUEST_NOT_PREPARED = -103;

    public int errorCode;
    public String errorMessage;
    /** For VK_API_ERROR: the API's own error (e.g. code 5, authorization failed). */
    public VKError apiError;
    public VKRequest request;

    public VKError(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("VKError (").append(errorCode);
        if (errorMessage != null) {
            b.append(": ").append(errorMessage);
        }
        if (apiError != null) {
            b.append("; ").append(apiError);
        }
        return b.append(')').toString();
    }
}
