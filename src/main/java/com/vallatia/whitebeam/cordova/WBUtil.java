/*
 * A Cordova plugin that handles five string actions from JavaScript: clearing login cookies while
 * keeping the rest, showing or hiding the soft keyboard, reading a country code from a cookie, and
 * describing the device. Every cookie access first tries a public getCookieManager method found by
 * reflection on the web view's class. If that lookup or call throws one of the caught exceptions,
 * it falls back to android.webkit.CookieManager. readCookie is the shared reader, and
 * extractCountryCode and both cookie actions work on its "name=value; name=value" string. execute
 * returns false for any other action, so Cordova treats that action as unknown.
 */
package com.vallatia.whitebeam.cordova;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class WBUtil extends CordovaPlugin {
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Only a matched branch sets this to true. Early error returns also return true, because
		// the action was handled and the callback already carries the failure.
		boolean result = false;
		if ("removeLoginCookies".equals(action)) {
			String baseUrl = null;
			try {
				baseUrl = args.getString(0);
			} catch (JSONException e) {
				e.printStackTrace();
				callbackContext.error("Please supply a base URL to check against");
				return true;
			}

			new StringBuilder("Cookies before delete: ").append(readCookie(baseUrl));

			// The cookie snapshot is taken before anything is cleared, because the clear step
			// below removes every cookie. A null result (no cookies for the URL) becomes an empty
			// array, so nothing is restored.
			String stored = readCookie(baseUrl);
			String[] cookies = stored == null ? new String[0] : stored.split(";");


			// Try the web view's own cookie manager first, looked up by reflection
			boolean managerUsed = false;

			Class webViewClass = webView.getClass();
			Method getCookieManagerMethod = null;

			Class iccmClass = null;
			
			try {
				// The return type of getCookieManager is the type on which clearCookies is looked
				// up. getMethod only finds public methods.
				getCookieManagerMethod = webViewClass.getMethod("getCookieManager");
				iccmClass = getCookieManagerMethod.getReturnType();
				Method setCookieMethod = iccmClass.getMethod("clearCookies");

				Object cookieManagerObj = getCookieManagerMethod.invoke(webView);
				Object castObj = iccmClass.cast(cookieManagerObj);
				setCookieMethod.invoke(castObj);

				// Set only after clearCookies returns without throwing. Otherwise the platform
				// manager below clears instead.
				managerUsed = true;
				
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();				
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
			
			if (!managerUsed) {
				// Fall back to the platform cookie manager
				try {
					// Below API 21 the synchronous removeAllCookie is used. From API 21 the
					// asynchronous removeAllCookies is used, with a callback that does nothing
					// with its value.
					if(android.os.Build.VERSION.SDK_INT < 21) {
						CookieManager.getInstance().removeAllCookie();
					}else{
						CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
							@Override
							public void onReceiveValue(Boolean value) {
								new StringBuilder("onReceiveValue value ").append(value);
							}
						});
					}
				} catch (Exception e) {
					Log.e("WBUtil", "Native removeAllCookies exception: " + e);
				}
			}
			
			// Put back every cookie except the login ones
			for (int cc=0; cc<cookies.length; cc++) {
				new StringBuilder("Cookie: ").append(cookies[cc]);
				// Prefix matches on the trimmed text decide what is dropped. For example,
				// "LoginCookie=a; theme=dark" splits into "LoginCookie=a", which is dropped, and "
				// theme=dark", which is trimmed and set again for baseUrl. Any name starting with
				// one of the three prefixes, such as "LoginCookieX", is also dropped.
				if (!cookies[cc].trim().startsWith("LoginCookie") && !cookies[cc].trim().startsWith("ClientCookie") && !cookies[cc].trim().startsWith("ASP.NET_SessionId")) {
					String replaceCookie = cookies[cc].trim();
					webViewClass = webView.getClass();

					// Reset for each cookie, so every restore tries reflection first and then the
					// platform setCookie on its own.
					managerUsed = false;
					
					try {
						getCookieManagerMethod = webViewClass.getMethod("getCookieManager");
						iccmClass = getCookieManagerMethod.getReturnType();
						Method clearMethod = iccmClass.getMethod("setCookie", String.class, String.class);
						Object cookieManagerObj = getCookieManagerMethod.invoke(webView);
						Object castObj = iccmClass.cast(cookieManagerObj);
						clearMethod.invoke(castObj, baseUrl, replaceCookie);
						managerUsed = true;

					} catch (NoSuchMethodException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();				
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					} catch (ClassCastException e) {
						e.printStackTrace();
					}

					if (!managerUsed) {				
						try {
							CookieManager.getInstance().setCookie(baseUrl, replaceCookie);
						} catch (Exception e) {
							Log.e("WBUtil", "Native removeAllCookies exception: " + e);
						}
					}
				}
			}
			
			new StringBuilder("Cookies after delete: ").append(readCookie(baseUrl));
			result = true;
			// Success is reported even if both clear paths failed, because those failures are only
			// printed or logged.
			callbackContext.success();
		}
		else if ("showSoftKeyboard".equals(action)) {
			InputMethodManager imm = (InputMethodManager) cordova.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);		
			// The keyboard is requested for the engine's view, the one that holds input focus in
			// the web layer.
			imm.showSoftInput(webView.getEngine().getView(), InputMethodManager.SHOW_IMPLICIT);
			callbackContext.success();
			result = true;
		}
		else if ("hideSoftKeyboard".equals(action)) {
			InputMethodManager imm = (InputMethodManager) cordova.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);		
			imm.hideSoftInputFromWindow(webView.getEngine().getView().getWindowToken(), 0);
			callbackContext.success();
			result = true;
		}
		else if ("getCountryCode".equals(action)) {
			String baseUrl = null;
			try {
				baseUrl = args.getString(0);
			} catch (JSONException e) {
				e.printStackTrace();
				callbackContext.error("Please supply a base URL to check against");
				return true;
			}

			if (baseUrl == null) {
				callbackContext.success("");
				return true;
			}

			String countryCode = extractCountryCode(baseUrl);

			// A missing cookie and the value "BLOCKED" both give an empty string, so JavaScript
			// cannot tell them apart.
			if (countryCode == null || countryCode.equals("BLOCKED")) {
				callbackContext.success("");
			} else {
				callbackContext.success(countryCode);
			}

			result = true;

		}
		else if ("getDeviceInfo".equals(action)) {
			// The result takes the form "maker model, 9 (28), device, product, GB". The last part
			// is added only when argument 0 can be read.
			String deviceInfo = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;

			deviceInfo += ", " + android.os.Build.VERSION.RELEASE;
			deviceInfo += " (" + android.os.Build.VERSION.SDK_INT + ")";

			deviceInfo += ", " + android.os.Build.DEVICE;

			deviceInfo += ", " + android.os.Build.PRODUCT;

			try {
				String baseUrl = args.getString(0);
				if (baseUrl != null) {
					String countryCode = extractCountryCode(baseUrl);
					if (countryCode == null) {
						deviceInfo += ", none";
					} else {
						deviceInfo += ", " + countryCode;
					}
				}
			} catch (JSONException e) {
				// A missing argument and a URL with no country cookie both end in ", none".
				deviceInfo += ", none";
			}

			callbackContext.success(deviceInfo);

			result = true;
		}
		return result;	
	}
	
	/**
	 * Returns the value of the first cookie whose text contains "IPC_Country=". " IPC_Country=GB"
	 * splits into [" IPC_Country", "GB"] and gives "GB". "IPC_Country=" splits into one element,
	 * because split drops trailing empty strings, so it gives null. The loop stops at the first
	 * match, even when that match has no value.
	 */
	private String extractCountryCode(String baseUrl) {
		String countryCode = null;

		if (baseUrl != null) {
			String stored = readCookie(baseUrl);
			String[] cookies = stored == null ? new String[0] : stored.split(";");

			for (int cc=0; cc<cookies.length; cc++) {
				if (cookies[cc].contains("IPC_Country=")) {
					String[] ccArray = cookies[cc].split("=");
					if (ccArray.length > 1) {
						countryCode = ccArray[1];
					}
					break;
				}
			}
		} else {
			return null;
		}

		return countryCode;
	}

	/**
	 * Returns the raw cookie string for target, or null. If the reflective getCookie returns null,
	 * gotCookie is still true, so null is returned without asking the platform manager. Only
	 * NoSuchMethodException is printed; the other caught failures fall back silently.
	 */
	private String readCookie(String target) {
		String resultCookie = null;
		boolean gotCookie = false;
		Method getCookieManagerMethod = null;
		Class iccmClass = null;

		Class webViewClass = webView.getClass();
		try {
			getCookieManagerMethod = webViewClass.getMethod("getCookieManager");
			iccmClass = getCookieManagerMethod.getReturnType();
			Method setCookieMethod = iccmClass.getMethod("getCookie", String.class);
			Object cookieManagerObj = getCookieManagerMethod.invoke(webView);
			Object castObj = iccmClass.cast(cookieManagerObj);
			// A non-String result throws ClassCastException, which is caught, so the platform
			// manager is used instead.
			resultCookie = (String) setCookieMethod.invoke(castObj, target);
			gotCookie = true;
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		} catch (ClassCastException e) {
		}

		if (!gotCookie) {
			resultCookie = CookieManager.getInstance().getCookie(target);
		}

		return resultCookie;
	}

}
