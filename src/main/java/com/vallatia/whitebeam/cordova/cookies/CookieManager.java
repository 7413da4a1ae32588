/*
 * Reads the cookie string for a URL, first by reflection and otherwise from the platform store.
 * getCookies calls getCookieManager() on the given web view and then getCookie(String) on the
 * result. If a lookup, access, invocation or cast fails, it reads from
 * android.webkit.CookieManager instead. init returns one eagerly created instance with no state;
 * getCookies is static and does not use it.
 */
package com.vallatia.whitebeam.cordova.cookies;

import java.lang.reflect.InvocationTargetException;

public class CookieManager {

    private static CookieManager instance = new CookieManager();

    private CookieManager(){ }

    public static CookieManager init() {
        return instance;
    }

    public static String getCookies(String target, Object webView) {
        boolean ok = false;
        String cookie = null;

        Class webViewClass = webView.getClass();
        try {
            java.lang.reflect.Method getCookieManagerMethod = webViewClass.getMethod("getCookieManager");

            // getCookie is looked up on the declared return type of getCookieManager, not on the
            // runtime class of the returned object.
            Class<?> iCookieManagerClass = getCookieManagerMethod.getReturnType();

            java.lang.reflect.Method getCookieMethod = iCookieManagerClass.getMethod("getCookie", String.class);
            Object iCookieManager = getCookieManagerMethod.invoke(webView);
            iCookieManagerClass.cast(iCookieManager);
            cookie = (String) getCookieMethod.invoke(iCookieManager, target);
            // Set only after both calls succeed, so every caught exception leaves ok false and
            // sends control to the fallback. A null cookie from getCookie still counts as success.
            ok = true;

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch(IllegalAccessException e) {

        } catch(InvocationTargetException e) {

        } catch(ClassCastException e) {

        }
        // Fall back to the platform cookie store when the web view has no cookie manager of its own.
        if (!ok) {
            android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
            cookie = cookieManager.getCookie(target);
        }

        return cookie;
    }
}
