/*
 * Implements a Cordova plugin that shares text through installed send apps and logs in through the
 * Facebook SDK session API. execute dispatches each JavaScript action. Share actions store the
 * message, URL and target in fields; showShareDialog then filters ACTION_SEND handlers by package
 * name and starts the one the user picks, and the result comes back through onActivityResult,
 * which picks its path from shareTarget. facebookInit must run first, because it records appId and
 * sets sessionInitialized, which facebookConnect and isLoggedToFacebook check. Login flows keep
 * permissionCallback open and finish it from a session status callback after a /me request fills
 * userId, which getLoginStatus reports.
 */
package com.vallatia.msf.cordova.plugins;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookDialogException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookServiceException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One plugin instance serves every call, so the share fields and callbacks below are shared state
 * that each new execute call overwrites.
 */
public class MSFSocial extends CordovaPlugin {
  /**
   * These are fragments matched with String.contains, not whole package names, so "google" keeps
   * any handler whose package name contains that text anywhere.
   */
  private static final String[] otherSharerPackages = new String[] {
    "com.android.email", "google"
  };
  private static final String[] facebookPackages = new String[] {
    "com.facebook.katana"
  };
  private static final String[] twitterPackages = new String[] {
    "com.twitter.android", "com.twidroid",
    "com.handmark.tweetcaster", "com.thedeck.android"
  };

	/**
	 * Permissions in this set count as write permissions even though they lack the publish or
	 * manage prefix that requestPermissions also checks. The double-brace form fills an anonymous
	 * HashSet subclass in its instance initializer.
	 */
	final private static Set<String> writePermissionNames = new HashSet<String>() {{
		add("ads_management");
		add("create_event");
		add("rsvp_event");
	}};
  /**
   * Created in initialize and read only in onActivityResult, when useFacebookDialog is true.
   */
  private UiLifecycleHelper uiHelper;

  private String appId = null;

	/**
	 * Holds the JavaScript callback of the login in progress. It is set by requestPermissions and
	 * cleared to null only after a successful /me lookup, so the status callbacks test it to see
	 * whether a caller is still waiting.
	 */
	CallbackContext permissionCallback = null;
  /** Save state during dialogs */
  private CallbackContext loginCallback = null;

  /**
   * Graph id of the logged-in user, filled by the /me callbacks and reported as userID by
   * getLoginStatus; it stays null until one of them succeeds.
   */
  String userId;

  /**
   * When true, onActivityResult hands the result to uiHelper and answers loginCallback. It is
   * reset to false after every result handled while shareTarget is null.
   */
  private boolean useFacebookDialog = false;
  private String[] requestedPermissions = {};
  private String shareMessage = null;
  private String shareUrl = null;
  private String shareTitle = null;
  /**
   * Chooses the path in onActivityResult: null means a login or permission flow, and any other
   * value means a share. Share actions set it to all, facebook or twitter, and the login actions
   * reset it to null.
   */
  private String shareTarget = null;
  private Resources resources;
  private Activity activity;
  public CallbackContext shareCallback;
  
  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
     uiHelper = new UiLifecycleHelper(cordova.getActivity(), null);
     super.initialize(cordova, webView);
     // Activity and resources are cached for the by-name layout and id lookups used by the share
     // list.
     activity = cordova.getActivity();
     resources = activity.getResources();
  }

  /////////////////////////////////////////////////////////////////////////////
  /**
   * Plugin entry point
   */
  /////////////////////////////////////////////////////////////////////////////
  
  @Override
  public boolean execute(String action, JSONArray data, final CallbackContext _callbackContext) throws JSONException {

    // Each action replaces the stored callback and clears the share fields, so text from an
    // earlier share does not carry into this one.
    shareCallback = _callbackContext;
    shareTitle = null;
    shareMessage = null;
    shareUrl = null;
    if ("share".equals(action) || "shareToFacebook".equals(action) || "shareToTwitter".equals(action)) {
      try {
        // A missing first element makes getString throw. The caller then gets an error while
        // execute still returns true, so Cordova treats the action as handled.
        shareMessage = data.getString(0);
      } catch (JSONException e) {
        e.printStackTrace();
        _callbackContext.error("Please supply a message to share");
        return true;
      }
      try {
        shareUrl = data.getString(1);
      } catch (JSONException e) {
        e.printStackTrace();
        _callbackContext.error("Please supply a URL to share");
        return true;
      }

      if ("share".equals(action)) {
        shareTarget = "all";

        // The optional third element becomes a title joined to the URL by a space: title "News"
        // and URL "u" give "News u".
        if (data.length() > 2) {
          try {
            shareTitle = data.getString(2);
            shareTitle = shareTitle + " " + shareUrl;
          } catch (JSONException e) {
            e.printStackTrace();
            _callbackContext.error("Please supply a title of what you are sharing");
            return true;
          }
        }

        // The general share accepts handlers from all three package lists, which concatArrays
        // joins in order.
        showShareDialog(
          concatArrays(
            otherSharerPackages,
            facebookPackages,
            twitterPackages
          )
        );
      } else if ("shareToFacebook".equals(action)) {
        shareTarget = "facebook";
        showShareDialog(
          concatArrays(
            facebookPackages
          )
        );
      } else if ("shareToTwitter".equals(action)) {
        shareTarget = "twitter";
        showShareDialog(
          concatArrays(
            twitterPackages
          )
        );
      }
      return true;
		} else if ("facebookInit".equals(action)) {
      try {
        // The app id is kept so that requestPermissions can build a new session later.
        appId = data.getString(0);

        Session session = new Session.Builder(cordova.getActivity()).setApplicationId(appId).build();
        // The session is made active and opened only when the SDK already holds a cached token for
        // it. Otherwise it is never set active, and the caller gets an empty success below.
        if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState())) {
          Session.setActiveSession(session);
          Session.OpenRequest openRequest = new Session.OpenRequest(cordova.getActivity());
          openRequest.setCallback(new Session.StatusCallback() {

            @Override
            public void call(Session session, SessionState state, Exception exception) {
              // Only a cancellation is reported as an error; any other exception falls through to
              // the state checks.
              if (exception != null && exception instanceof FacebookOperationCanceledException) {
                Log.e("MSFSocialPlugin", "exception:" + exception.toString());
                reportError(exception, permissionCallback);
              } else {
                Session activeSession = Session.getActiveSession();
                // When the session is open and a login is waiting, /me is fetched so the reply can
                // carry userID. With no waiting caller, the lookup only records the id.
                if (state.isOpened()) {
                  if (permissionCallback != null) {
                    requestMe(activeSession, new Request.GraphUserCallback() {
                      @Override
                        public void onCompleted(GraphUser user, Response response) {
                          if (permissionCallback != null) {
                            if (response.getError() != null) {
                              permissionCallback.error(buildErrorObject(response.getError()));
                            } else {
                              userId = user.getId();

                              permissionCallback.success(getLoginStatus());
                              // Clearing the callback ends the login exchange, so later status
                              // changes do not answer the finished call a second time.
                              permissionCallback = null;
                            }
                          } else {
                            userId = user.getId();
                          }
                        }
                    });
                  } else if (graphCallback != null) {
                    runGraphRequest();
									}
                } else if (state == SessionState.CLOSED_LOGIN_FAILED) {
                  if (permissionCallback != null) {
                    reportError(new FacebookAuthorizationException("Session was closed and was not closed normally"), permissionCallback);
                  }
                }
              }
            }
          });
          session.openForRead(openRequest);
        }
        // This check runs right after openForRead is called; results that arrive later go only to
        // the status callback above.
        if (isSessionOpen(session)) {
          _callbackContext.success(getLoginStatus());
        } else {
          _callbackContext.success();
        }

        // This is set even when no session opened, since later calls only need init to have run
        // and recorded appId.
        sessionInitialized = true;
        return true;
      } catch (JSONException e) {
        e.printStackTrace();
        _callbackContext.error("Invalid JSON args used. expected a string as the first arg.");
        return true;
      }
    } else if ("facebookConnect".equals(action)) {
      shareTarget = null;

      if (sessionInitialized) {
        // No result is returned here; requestPermissions keeps the callback alive and answers it
        // later.
        requestPermissions(data, _callbackContext);
        return true;
      } else {
        _callbackContext.error("Must call init before login.");
        return true;
      }
    } else if ("isLoggedToFacebook".equals(action)) {
      shareTarget = null;

      if (sessionInitialized) {
        final Session session = Session.getActiveSession();

        // The /me lookup runs only when the id is still unknown and the active session is open.
        // Otherwise the status is answered at once.
        if (userId == null && Session.getActiveSession() != null && session.isOpened()) {
          requestMe(session, new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser user, Response response) {
              if (response.getError() != null) {
                _callbackContext.error(buildErrorObject(response.getError()));
              } else {
                userId = user.getId();
								_callbackContext.success(getLoginStatus());
              }
            }
          });
        } else {
          _callbackContext.success(getLoginStatus());
        }
      } else {
        _callbackContext.error("Must call init before getLoginStatus.");
      }
      return true;
    }

    return false;

  }
  
  private boolean sessionInitialized = false;
  
  /**
   * Elements that cannot be read as strings are logged and left null in the array. An empty
   * argument list leaves permissions null rather than an empty list.
   */
  private void requestPermissions(JSONArray data, CallbackContext callbackContext) {
    String[] array = new String[data.length()];
    for (int i = 0; i < data.length(); i++) {
      try {
        array[i] = data.getString(i);
      } catch(JSONException e) {
        Log.e("MSFSocialPlugin", "Array permissions could not be extracted");
      }
    }
    List<String> permissions = null;
    if (array.length > 0) {
      permissions = Arrays.asList(array);
    }

    Session session = Session.getActiveSession();
    
    // Sending NO_RESULT with keepCallback set keeps the JavaScript callback alive, so the success
    // or error sent later from a session callback still reaches the caller.
    permissionCallback = callbackContext;
    PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
    pr.setKeepCallback(true);
    permissionCallback.sendPluginResult(pr);
    
    if (isSessionOpen(session)) {

			// Check for write permissions before request
			boolean allowPublish = false;

			// A request can be for read OR write. It cannot be both.
			// A permission counts as a write permission if it starts with
			// "publish" or "manage", or if it is listed in writePermissionNames.
			// Anything else, including a missing entry, counts as read.
			boolean allowSession = false;

			// If no permissions are passed in, that is okay. That just means that
			// this is a general login.
			if (array == null || array.length == 0) {
				allowSession = true;
			} else {
				for (String permission : array) {
					if (permission != null && (permission.startsWith("publish") || permission.startsWith("manage") || writePermissionNames.contains(permission))) {
						allowPublish = true;
					} else {
						allowSession = true;
					}

					if (allowPublish && allowSession)
						break;
				}
			}

			// With ["email", "publish_actions"], the first entry sets allowSession and the second
			// sets allowPublish, so the loop stops and the request is refused.
			if (allowPublish && allowSession) {
				callbackContext.error("Cannot ask for both read and publish permissions.");
				return;
			}

			Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(cordova.getActivity(), permissions);
			// Registering this plugin for activity results routes the SDK login activity's result
			// to onActivityResult, which passes it on to the session.
			cordova.setActivityResultCallback(this);

			if (allowPublish) {
				session.requestNewPublishPermissions(newPermissionsRequest);
			} else {
				session.requestNewReadPermissions(newPermissionsRequest);
			}

    } else {
    	// With no open session, a fresh one is built from the init app id, made active, and opened
    	// for read with the requested permissions. Its status callback follows the same steps as
    	// the one in facebookInit.
    	String appIdWithExt = appId;
      session = new Session.Builder(cordova.getActivity()).setApplicationId(appIdWithExt).build();
      cordova.setActivityResultCallback(this);
      Session.setActiveSession(session);
      Session.OpenRequest openRequest = new Session.OpenRequest(cordova.getActivity());
      openRequest.setPermissions(permissions);
      openRequest.setCallback(new Session.StatusCallback() {

        @Override
        public void call(Session session, SessionState state, Exception exception) {
          if (exception != null && exception instanceof FacebookOperationCanceledException) {
            Log.e("MSFSocialPlugin", "exception:" + exception.toString());
            reportError(exception, permissionCallback);
          } else {
            Session activeSession = Session.getActiveSession();
            if (state.isOpened()) {
              if (permissionCallback != null) {
                requestMe(activeSession, new Request.GraphUserCallback() {
                  @Override
                  public void onCompleted(GraphUser user, Response response) {
                      if (permissionCallback != null) {
                          if (response.getError() != null) {
                            permissionCallback.error(buildErrorObject(response.getError()));
                          } else {
                            userId = user.getId();
                            permissionCallback.success(getLoginStatus());
                            permissionCallback = null;
                          }
                      } else {
                        userId = user.getId();
                      }
                    }
                  });
              } else if (graphCallback != null) {
                runGraphRequest();
              }
            } else if (state == SessionState.CLOSED_LOGIN_FAILED) {
              if (permissionCallback != null) {
                reportError(new FacebookAuthorizationException("Session was closed and was not closed normally"), permissionCallback);
              }
            }
          }
        }
      });
      session.openForRead(openRequest);
    }
    
  }

  /**
   * The package query and the dialog run inside a Runnable posted with runOnUiThread, because an
   * AlertDialog must be built and shown on the UI thread.
   */
  private void showShareDialog(final String[] appIds) {
    final Activity context = cordova.getActivity();

    final CordovaInterface cordova = this.cordova;
    // This plugin is passed to startActivityForResult so that the send activity's result returns
    // to its onActivityResult.
    final MSFSocial social = this;

    Runnable runnable = new Runnable() {
      public void run() {
        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        List<ResolveInfo> installedIntents = context.getPackageManager().queryIntentActivities(sendIntent, 0);

        // Filter right intents
        for (int i = 0 ; i < installedIntents.size() ;)
        {
          // The index advances only when an entry is kept, because remove shifts the next entry
          // into slot i. With appIds {"google"} and packages [a.google.x, b.other, c.google.y],
          // b.other is removed, i stays 1, and c.google.y is then checked and kept.
          if (!containsAny(installedIntents.get(i).activityInfo.packageName, appIds))
          {
            installedIntents.remove(i);
          }
          else
          {
            i++;
          }
        }

        // With no matching handler, the error carries code NO_SHARER and the requested target, for
        // example {"code":"NO_SHARER","sharer":"twitter"}.
        if (installedIntents.size() == 0) {
          JSONObject message = new JSONObject();
          try {
            message.put("code", "NO_SHARER");
          } catch (JSONException e) { }
          try {
            message.put("sharer", shareTarget);
          } catch (JSONException e) {}
          shareCallback.error(message);
        } else {
          AlertDialog.Builder chooser = new AlertDialog.Builder(cordova.getActivity(), AlertDialog.THEME_HOLO_DARK);
          chooser.setTitle("Share with...");

          // Create shares list
          final ShareAdapter adapter = new ShareAdapter(context, getListLayoutId(), installedIntents.toArray());
          chooser.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int item) {
              ResolveInfo chosen = (ResolveInfo) adapter.getItem(item);
              Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
              // Setting the explicit class sends the intent straight to the picked activity, with
              // no second system chooser.
              sendIntent.setClassName(chosen.activityInfo.packageName, chosen.activityInfo.name);
              sendIntent.setType("text/plain");
              // Facebook gets only the URL, and twitter gets message and URL on two lines. The
              // general share also sets the subject, so message "Hi" and URL "u" give subject "Hi"
              // and text "Hi\nu".
              if (shareTarget.equals("facebook")) {
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
              } else if (shareTarget.equals("twitter")) {
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage + "\n" + shareUrl);
              } else {
                sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareMessage);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage + "\n" + shareUrl);
              } 

              // The fixed request code lets onActivityResult recognise the result of this send.
              cordova.startActivityForResult(social, sendIntent, 5652771);
            }
          });
          chooser.show();
        }

      }
    };
    context.runOnUiThread(runnable);
  }


  /**
   * Inflates a new row for each position without reusing the passed view, then fills its icon and
   * label from the ResolveInfo, with both view ids found by name.
   */
  private final class ShareAdapter extends ArrayAdapter 
  {
    Activity activity;
    int layoutId;
    Object[] items;

    public ShareAdapter(Activity context, int layoutId, Object[] objects)
    {
      super(context, layoutId, objects);
      this.activity = context;
      this.layoutId = layoutId;
      this.items = objects;
    }

    @Override
    public View getView(int pos, View v, ViewGroup parent) 
    {
      final View row = activity.getLayoutInflater().inflate(layoutId, null);
      ((ImageView) row.findViewById(getImageViewId()))
        .setImageDrawable(
          ((ResolveInfo) items[pos]).activityInfo.applicationInfo
            .loadIcon(activity.getPackageManager()));
      ((TextView) row.findViewById(getTextViewId()))
        .setText(
          ((ResolveInfo) items[pos]).activityInfo.applicationInfo
            .loadLabel(activity.getPackageManager()).toString());
      return row;
    }
  }


  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    // A null shareTarget marks a login or dialog result; any other value marks a share result.
    if (shareTarget == null) {
      super.onActivityResult(requestCode, resultCode, data);
      if (useFacebookDialog) {
        uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {

            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
              Log.e("Activity", String.format("Error: %s", error.toString()));
              reportError(error, loginCallback);
            }

            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
              // An empty result bundle is treated as a cancel and answered with an error.
              if (data.size() > 0) {
                JSONObject ob = new JSONObject();
                String key;
                try {
                  Iterator<String> it = data.keySet().iterator();
                  while (it.hasNext()) {
                    key = it.next();
                    // Keys that contain a bracket are grouped into an array under the text before
                    // it, in iteration order. Keys to[0] and to[1] give {"to": [v0, v1]}, while a
                    // key without a bracket stays a plain field.
                    int i = key.indexOf("[");
                    if (i >= 0) {
                      String key2 = key.substring(0, i);
                      JSONArray arr;
                      if (ob.has(key2)) {
                        arr = (JSONArray) ob.get(key2);
                      } else {
                        arr = new JSONArray();
                        ob.put(key2, arr);
                      }
                      arr.put(arr.length(), data.get(key));
                    } else {
                      ob.put(key, data.get(key));
                    }
                  }
                } catch (JSONException e) {
                  e.printStackTrace();
                  }

                  loginCallback.success(ob);
                } else {
                  Log.e("MSFSocialPlugin", "User cancelled dialog");
                  loginCallback.error("User cancelled dialog");
                }
              }
            }
          );
      } else {

        Session session = Session.getActiveSession();
        // The result goes to the session only while a login is waiting. This lets the SDK finish
        // the login and fire the status callback.
        if (session != null && permissionCallback != null) {
          session.onActivityResult(cordova.getActivity(), requestCode, resultCode, data);
				}
			}
			useFacebookDialog = false;

    } else {
      // Only the share request code is handled. RESULT_OK and RESULT_CANCELED both count as
      // success and differ only in the status string; any other code is an error.
      if (requestCode == 5652771) {
        if (resultCode == Activity.RESULT_OK)
          shareCallback.success("COMPLETE");
        else if (resultCode == Activity.RESULT_CANCELED)
          shareCallback.success("CANCELED");
        else
          shareCallback.error("Something went wrong with sharing");
      }
    }
  }

  /**
   * Substring test over the fragments that stops at the first hit; an empty fragment array gives
   * false.
   */
  public static boolean containsAny(String inputString, String[] items) {
    boolean found = false;
    for (int i = 0; i < items.length; i++) {
      if (inputString.contains(items[i])) {
        found = true;
        break;
      }
    }
    return found;
  }

  /**
   * Arrays.copyOf sizes the result to the total length and keeps the first array's runtime
   * component type. Each later array is then copied at a running offset: lengths 2, 1 and 4 land
   * at 0, 2 and 3 in a result of length 7.
   */
  private static <T> T[] concatArrays(T[] first, T[] ... rest) {
    int totalLength = first.length;
    for (T[] array : rest) {
        totalLength += array.length;
    }
    T[] result = Arrays.copyOf(first, totalLength);
    int offset = first.length;
    for (T[] array : rest) {
        System.arraycopy(array, 0, result, offset, array.length);
        offset += array.length;
    }
    return result;
  }
  
  protected final int getImageViewId() {
    // getIdentifier returns 0 when the app package has no resource with this name.
    return resources.getIdentifier("basic_list_image", "id", activity.getPackageName());
  }
  
  protected final int getTextViewId() {
    return resources.getIdentifier("basic_list_text", "id", activity.getPackageName());
  }
  
  protected final int getListLayoutId() {
    return resources.getIdentifier("basic_list_view", "layout", activity.getPackageName());
  }
  
  private static boolean isSessionOpen(Session session) {
    return session != null && session.isOpened();
  }

  /**
   * A cancel maps to code 4201 with a fixed message. The value -2 means there is no code, so
   * buildExceptionObject leaves errorCode out unless a dialog exception supplies one.
   */
  private void reportError(Exception exception, CallbackContext callbackContext) {
    String errorMessage = "Facebook error: " + exception.getMessage();
    int errorCode = -2;
    if (exception instanceof FacebookOperationCanceledException) {
      errorMessage = "User cancelled dialog";
      errorCode = 4201;
    } else if (exception instanceof FacebookDialogException) {
      errorMessage = "Dialog error: " + exception.getMessage();
    }
    Log.e("MSFSocialPlugin", exception.toString());
    callbackContext.error(buildExceptionObject(exception, errorMessage, errorCode));
  }

  /**
   * The /me request runs asynchronously, and only while the plugin still has a cordova interface;
   * graphUserCb fires when the response arrives.
   */
  private void requestMe(Session session, Request.GraphUserCallback graphUserCb) {
    if (cordova != null) {
      Request.newMeRequest(session, graphUserCb).executeAsync();
    }
  }


  private CallbackContext graphCallback = null;

  private String graphUrl;
  /**
   * Decodes graphUrl and takes the text before '?' as the graph path and the text after it as
   * &-separated key=value pairs. For "me/friends?limit=5&x", the path is me/friends with limit=5,
   * and x is skipped because it has no '='.
   */
  private void runGraphRequest() {
    Session session = Session.getActiveSession();


    Request.Callback graphCb = new Request.Callback() {
      @Override
        public void onCompleted(Response response) {
          if (graphCallback != null) {
            if (response.getError() != null) {
              graphCallback.error(buildErrorObject(response.getError()));
            } else {
              GraphObject loginResponse = response.getGraphObject();
              graphCallback.success(loginResponse.getInnerJSONObject());
            }
            // Both fields are cleared once the response is delivered, so a later status change
            // does not rerun or reanswer the request.
            graphUrl = null;
            graphCallback = null;
          }
        }
    };
    try {
      graphUrl = URLDecoder.decode(graphUrl, "UTF-8");
    } catch(UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    String[] url = graphUrl.split("\\?");
    String graphPath = url[0];
    Request graphReq = Request.newGraphPathRequest(null, graphPath, graphCb);
    Bundle params = graphReq.getParameters();
    if (url.length > 1) {
      String[] paramList = url[1].split("&");
      for (String str : paramList) {
        int eqpos = str.indexOf("=");
        // A position above 0 requires a non-empty key, so a pair such as "=v" is dropped.
        if (eqpos > 0) {
          String key = str.substring(0, eqpos);
          String value = str.substring(eqpos + 1, str.length());
          params.putString(key, value);
        }
      }
    }
    // The session token is written after the URL parameters, so it replaces any access_token the
    // URL carried.
    params.putString("access_token", session.getAccessToken());
    graphReq.setParameters(params);
    graphReq.executeAsync();
  }

  public final JSONObject getLoginStatus() {
    JSONObject toReturn;
    String loginStr;
    Session session = Session.getActiveSession();
    boolean sessionIsOpen = isSessionOpen(session);
    if (sessionIsOpen) {
      loginStr = "{\"status\": \"connected\","
          + "\"accessToken\": \"" + session.getAccessToken() + "\","
          + "\"expiresIn\": \"";

      long timeDiff = 0;

      Date date = new Date();
      // expiresIn counts whole seconds left, found by integer division and clamped at zero: an
      // expiry 90500 ms ahead gives 90.
      timeDiff = (session.getExpirationDate().getTime() - date.getTime())/1000;
      if (timeDiff < 0) {
        timeDiff = 0;
      }
      loginStr += timeDiff;
      loginStr += "\","
          + "\"session_key\": true,"
          + "\"sig\": \"...\","
          + "\"userID\": \"" + userId + "\"}";
    } else {
      loginStr = "{\"status\": \"unknown\"}";
    }
    try {
      // The status is built as JSON text and parsed here; if parsing fails, an empty object is
      // returned instead.
      toReturn = new JSONObject(loginStr);
    } catch (JSONException e) {
      toReturn = new JSONObject();
      e.printStackTrace();
    }
    return toReturn;
  }
  
  public final JSONObject buildErrorObject(FacebookRequestError error) {
    String errorStr = "{\"errorCode\": \"" + error.getErrorCode() + "\","
        + "\"errorType\": \"" + error.getErrorType() + "\","
        + "\"errorMessage\": \"" + error.getErrorMessage() + "\"";
    int errorMessageId = error.getUserActionMessageId();
    // errorUserMessage is added only for a nonzero message id, which is looked up in the app's
    // resources.
    if (errorMessageId != 0 && cordova.getActivity().getResources().getString(errorMessageId) != null) {
      errorStr += ",\"errorUserMessage\": \"" + cordova.getActivity().getResources().getString(error.getUserActionMessageId()) + "\"";
    }
    errorStr += "}";
    JSONObject toReturn;
    try {
      toReturn = new JSONObject(errorStr);
    } catch (JSONException e) {
      toReturn = new JSONObject();
      e.printStackTrace();
    }
    return toReturn;
  }
  
  private JSONObject buildExceptionObject(Exception exception, String message, int errorCode) {
    JSONObject toReturn;
    // Service exceptions reuse the request error's fields. Other exceptions include errorCode only
    // when it is not -2, with dialog exceptions using their own code, and the message falls back
    // to the exception's message when none is given.
    if (exception instanceof FacebookServiceException) {
      toReturn = buildErrorObject(((FacebookServiceException)exception).getRequestError());
    } else {
      String errorStr = "{";
      if (exception instanceof FacebookDialogException) {
        errorCode = ((FacebookDialogException) exception).getErrorCode();
      }
      if (errorCode != -2) {
        errorStr += "\"errorCode\": \"" + errorCode + "\",";
      }
      errorStr += "\"errorMessage\": \"" + (message == null ? exception.getMessage() : message) + "\"}";
      try {
        toReturn = new JSONObject(errorStr);
      } catch (JSONException e) {
        toReturn = new JSONObject();
        e.printStackTrace();
      }
    }
    return toReturn;
  }
}
