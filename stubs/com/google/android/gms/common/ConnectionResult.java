// Stand-in for Play services base (com.google.android.gms:play-services-basement): ConnectionResult, the
// status codes of Google Play services.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int UNKNOWN = -1;
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int INVALID_ACCOUNT = 5;
    public static final int RESOLUTION_REQUIRED = 6;
    public static final int NETWORK_ERROR = 7;
    public static final int INTERNAL_ERROR = 8;
    public static final int SERVICE_INVALID = 9;
    public static final int DEVELOPER_ERROR = 10;
    public static final int LICENSE_CHECK_FAILED = 11;
    public static final int CANCELED = 13;
    public static final int TIMEOUT = 14;
    public static final int INTERRUPTED = 15;
    public static final int API_UNAVAILABLE = 16;
    public static final int SIGN_IN_FAILED = 17;
    public static final int SERVICE_UPDATING = 18;
    public static final int SERVICE_MISSING_PERMISSION = 19;
    public static final int RESTRICTED_PROFILE = 20;

    public static final ConnectionResult RESULT_SUCCESS = new ConnectionResult(SUCCESS);

    private final int statusCode;
    private final String message;

    public ConnectionResult(int statusCode) {
        this(statusCode, null);
    }

    public ConnectionResult(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public int getErrorCode() {
        return statusCode;
    }

    public String getErrorMessage() {
        return message;
    }

    public boolean isSuccess() {
        return statusCode == SUCCESS;
    }

    public boolean hasResolution() {
        return false;
    }

    static String statusString(int statusCode) {
        switch (statusCode) {
            case UNKNOWN: return "UNKNOWN";
            case SUCCESS: return "SUCCESS";
            case SERVICE_MISSING: return "SERVICE_MISSING";
            case SERVICE_VERSION_UPDATE_REQUIRED: return "SERVICE_VERSION_UPDATE_REQUIRED";
            case SERVICE_DISABLED: return "SERVICE_DISABLED";
            case SIGN_IN_REQUIRED: return "SIGN_IN_REQUIRED";
            case INVALID_ACCOUNT: return "INVALID_ACCOUNT";
            case RESOLUTION_REQUIRED: return "RESOLUTION_REQUIRED";
            case NETWORK_ERROR: return "NETWORK_ERROR";
            case INTERNAL_ERROR: return "INTERNAL_ERROR";
            case SERVICE_INVALID: return "SERVICE_INVALID";
            case DEVELOPER_ERROR: return "DEVELOPER_ERROR";
            case LICENSE_CHECK_FAILED: return "LICENSE_CHECK_FAILED";
            case CANCELED: return "CANCELED";
            case TIMEOUT: return "TIMEOUT";
            case INTERRUPTED: return "INTERRUPTED";
            case API_UNAVAILABLE: return "API_UNAVAILABLE";
            case SIGN_IN_FAILED: return "SIGN_IN_FAILED";
            case SERVICE_UPDATING: return "SERVICE_UPDATING";
            case SERVICE_MISSING_PERMISSION: return "SERVICE_MISSING_PERMISSION";
            case RESTRICTED_PROFILE: return "RESTRICTED_PROFILE";
            default: return "UNKNOWN_ERROR_CODE(" + statusCode + ")";
        }
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + statusString(statusCode) + ", message=" + message + "}";
    }
}
