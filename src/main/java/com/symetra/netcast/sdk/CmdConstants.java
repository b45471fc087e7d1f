/*
 * Holds the string keys, command names, status values and error numbers used by the Netcast
 * messaging protocol. Messages pair keys such as "cmd", "status" or "app-name" with these values,
 * and replies to a command carry the "~" prefix. All values must match the peer's text exactly.
 */
package com.symetra.netcast.sdk;

class CmdConstants {

    /**
     * Key whose value is one of the PROTO_STATUS_VALUE_* strings below.
     */
    public static final String PROTO_STATUS_KEY = "status";
    public static final String PROTO_EXCEPTION_KEY = "exception";

    public static final String PROTO_STATUS_VALUE_OK = "OK";
    /**
     * Status texts mix hyphens and underscores, e.g. "time-out" and "app_not_exist", so compare
     * them as exact strings.
     */
    public static final String PROTO_STATUS_VALUE_FAILED = "FAILED_REASON";
    public static final String PROTO_STATUS_VALUE_TIMEOUT = "time-out";
    public static final String PROTO_STATUS_VALUE_REFUSED = "refused";
    public static final String PROTO_STATUS_VALUE_TRY_LATER = "try-later";
    public static final String PROTO_STATUS_VALUE_INVALID_APP = "app_not_exist";
    public static final String PROTO_STATUS_VALUE_CANCELLED = "cancelled";
    public static final String PROTO_STATUS_VALUE_APP_CHECK_FAIL = "app_check_fail";
    public static final String PROTO_STATUS_VALUE_APP_DOWNLOAD_FAIL = "app_download_fail";
    public static final String PROTO_STATUS_VALUE_APP_INSTALL_FAIL = "app_install_fail";
    public static final String PROTO_STATUS_VALUE_APP_LAUNCH_FAIL = "app_launch_fail";
    /**
     * Status text reporting that an app has closed.
     */
    public static final String PROTO_STATUS_VALUE_APP_CLOSED = "app-closed";

    // global app name constants
    public static final String PROTO_HOME_APP = "home";

    // download app
    public static final String PARAM_DOWNLOADING_PERCENT = "download-percent";

    // Start APP message Command
    public static final String PROTO_CMD_VALUE_START_APP = "start-app";

    // Start APP message Command Constants -- APP_NAME key
    public static final String PROTO_APP_NAME_KEY = "app-name";
    /**
     * Same text as PROTO_APP_NAME_KEY, so both name the same field.
     */
    public static final String PARAM_APP_NAME = "app-name";

    // Start APP message Command Constants -- APP_META key
    public static final String PROTO_APP_META_KEY = "app-meta";
    /**
     * Field names inside the "app-meta" object.
     */
    public static final String PROTO_APP_META_NAME = "name";
    public static final String PROTO_APP_META_IMG_URI = "img-uri";
    public static final String PROTO_APP_META_TITLE = "title";

    // Start APP message Command Constants -- MIME data key
    public static final String PROTO_MIME_DATA_KEY = "mime-data";
    /**
     * Field names inside the "mime-data" object.
     */
    public static final String PROTO_MIME_DATA_KEY_TYPE = "type";
    public static final String PROTO_MIME_DATA_KEY_DATA = "data";

    // Start App message Command Constants - cmd key
    public static final String PROTO_CMD_KEY = "cmd";

    // Start App message Command Constants - sender info
    public static final String PROTO_SENDER_HOST_NAME_KEY = "sender-host-name";
    /**
     * Sender details: host name and port.
     */
    public static final String PROTO_SENDER_PORT_KEY = "sender-port";

    // Attach App
    public static final String PROTO_CMD_VALUE_ATTACH_APP = "attach-app";

    // Attach App Manager
    public static final String PROTO_CMD_VALUE_ATTACH_APP_MANAGER = "attach-app-manager";

    // Cancel start App CMD
    public static final String PROTO_CMD_VALUE_CANCEL_START_APP = "cancel-start-app";

    // Create Session CMD
    public static final String PROTO_CMD_VALUE_CREATE_SESSION = "create-session";

    // End Session
    public static final String PROTO_CMD_VALUE_END_SESSION = "end-session";

    // Downloading App
    public static final String PROTO_CMD_VALUE_DOWNLODING_APP = "downloading-app";

    // Set wifi CMD
    public static final String PROTO_CMD_VALUE_SET_WIFI = "set-wifi";
    /**
     * Parameter names carried with the "set-wifi" command.
     */
    public static final String PARAM_WIFI_KEY = "key";
    public static final String PARAM_WIFI_NAME = "wifi-name";
    public static final String PARAM_WIFI_PASSWORD = "wifi-password";
    public static final String PARAM_WIFI_TYPE = "wifi-type";

    // response prefix of CMD
    public static final String PROTO_CMD_RESPONSE_PREFIX = "~";

    // set keep session
    public static final String PARAM_KEEP_SESSION = "keep-session";

    // exception
    public static final String PROTO_CMD_VALUE_EXCEPTION = "exception";
    /**
     * Key holding one of the numeric error codes below, 10 through 14.
     */
    public static final String PROTO_EXCEPTION_NO_KEY = "errno";
    public static final int PROTO_EXCEPTION_NO_APP_NAME_NULL = 10;
    public static final int PROTO_EXCEPTION_NO_MESSAGE_NULL = 11;
    public static final int PROTO_EXCEPTION_NO_NEW_GROUP_START = 12;
    public static final int PROTO_EXCEPTION_NO_UNKNOW_CMD = 13;
    public static final int PROTO_EXCEPTION_NO_JSON_DATA_ERROR = 14;
    /**
     * Same ".meta" header text that Client.writeSetting uses for outgoing settings.
     */
    public static final String HEADER_META = ".meta";

    /**
     * App-name strings that each pick a timing or failure case, such as a start time-out or a
     * failed download.
     */
    public static final String TEST_APP_NORMAL = "normal";
    public static final String TEST_APP_WILL_DAEMON_STARTSESSION_TIMEOUT = "will-daemon-startsession-timeout";
    public static final String TEST_APP_WILL_ENDSESSION_TIMEOUT = "will-end-session-timeout";
    public static final String TEST_APP_WILL_DOWNLOAD = "will-download";
    public static final String TEST_APP_WILL_START_TIMEOUT = "will-start-timeout";
    public static final String TEST_APP_FAILED_TO_START = "failed-to-start";
    public static final String TEST_APP_WILL_ATTACH_TIMEOUT = "will-attach-timeout";
    public static final String TEST_APP_WILL_DAEMON_ENDSESSION_TIMEOUT = "will-daemon-endsession-timeout";

}
