/*
 * Shared constants that classes pick up by implementing this interface, which lets them use the
 * names unqualified. DEBUG is a compile-time false flag, and each group below holds codes that are
 * distinct within that group.
 */
package ru.prinenia;

public interface Target {

    public static final boolean DEBUG = false;
    public static final int HTTP_TIMEOUT = 100000;

    /**
     * Action codes run without gaps from 0 to 20. Their values overlap the other groups, so a code
     * only has meaning together with its group.
     */
    public static final int ACTION_CONFIRM = 0;
    public static final int ACTION_DELETE = 1;
    public static final int ACTION_EDIT = 2;
    public static final int ACTION_APPEND = 3;
    public static final int ACTION_GALLERY = 4;
    public static final int ACTION_CAMERA = 5;
    public static final int ACTION_CHARS = 6;
    public static final int ACTION_BROWSER = 7;
    public static final int ACTION_OPEN = 8;
    public static final int ACTION_VARIANT = 9;
    public static final int ACTION_ORDER = 10;
    public static final int ACTION_CREATE = 11;
    public static final int ACTION_IMAGES = 12;
    public static final int ACTION_SELECT = 13;
    public static final int ACTION_SELECT1 = 14;
    public static final int ACTION_UPDATE = 15;
    public static final int ACTION_CONFIRM_CANCEL = 16;
    public static final int ACTION_CANCEL_CANCEL = 17;
    public static final int ACTION_ORDER_REMOVED = 18;
    public static final int ACTION_ORDER_CONFIRM = 19;
    public static final int ACTION_ORDER_CANCEL = 20;

    /**
     * Request codes start at 1 and are distinct among themselves.
     */
    public static final int REQUEST_CODE_VARIANT = 1;
    public static final int REQUEST_CODE_GALLERY = 2;
    public static final int REQUEST_CODE_CAMERA = 3;

    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * Type codes run from 1 to 6.
     */
    public static final int TYPE_LOGIN = 1;
    public static final int TYPE_ORDER_FAVORITES = 2;
    public static final int TYPE_ORDERS_ALL = 3;
    public static final int TYPE_ORDERS_NEW = 4;
    public static final int TYPE_COOKIES = 5;
    public static final int TYPE_RATE_IT = 6;

    public static final int MORE_DEFAULT = 0;
    public static final int MORE_LOADING = 1;
    public static final int MORE_ERROR = 2;

    /**
     * These match the standard HTTP status codes named in each constant.
     */
    public static final int SC_UNAUTHORIZED_401 = 401;
    public static final int SC_NOT_FOUND_404 = 404;
    public static final int SC_UNPROCESSABLE_ENTITY_422 = 422;
}
