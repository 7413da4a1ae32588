/*
 * Runs as an IntentService, so each incoming intent is handled on one worker thread in arrival
 * order. onHandleIntent reads "event_type" and the numbered "event_param_N" extras, then sends
 * them to an HTTP call: login, logout and config fetch go to the monitor server, and profile
 * set/get go to a set/get server. A local host-to-long conversion is also handled. Results go back
 * through the optional Messenger in the intent extras via sendReply; the two profileSet variants
 * never reply. timeoutMillis is refreshed from AgentPreferences before every dispatch. Each
 * request builds its own DefaultHttpClient and shuts its connection manager down in a finally
 * block.
 */
package tv.qualelor.agent;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * Requests never run in parallel on this service, so the instance field timeoutMillis is written
 * and read on the same worker thread for each intent.
 */
public final class ProfileNetworkService extends IntentService {
	public static final String LOG_TAG = ProfileNetworkService.class.getSimpleName();
	/**
	 * URLEncoder produces form encoding, where a space becomes "+". When this flag is true the "+"
	 * is rewritten to "%20", so "Smart TV" becomes "Smart+TV" and then "Smart%20TV". A literal "+"
	 * in the input is already "%2B", so only spaces are affected.
	 */
	private static boolean plusAsPercent20 = true;

	/**
	 * Used as both the connect timeout and the socket read timeout by logIn, profileSet, logout
	 * and initConfig. It is narrowed to int from the preference value by a cast.
	 */
	private int timeoutMillis;

	/**
	 * The name passed to the IntentService constructor becomes the name of its worker thread.
	 */
	public ProfileNetworkService() {
		super(ProfileNetworkService.class.getSimpleName());
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		// This is read again for every intent, so a changed communication delay applies from the
		// next request on without restarting the service.
		timeoutMillis = (int) AgentPreferences.getInstance(ProfileNetworkService.this.getBaseContext()).getDelayCommunication();

		// A missing extra yields -1. That value, and the unhandled codes 2, 4, 5 and 6, fall
		// through to the default branch and are only logged.
		int eventType = intent.getIntExtra("event_type", -1);
		switch (eventType) {
			case 0: // login
				String profileId = intent.getStringExtra("event_param_1");
				String playerType = intent.getStringExtra("event_param_2");
				String playerVersion = intent.getStringExtra("event_param_3");
				String appVersion = intent.getStringExtra("event_param_4");
				String userId = intent.getStringExtra("event_param_5");
				String appId = intent.getStringExtra("event_param_6");
				String userType = intent.getStringExtra("event_param_7");
				String ME = intent.getStringExtra("event_param_8");
				// A value of 0, which is also the default when the extra is absent, makes logIn
				// leave gd_operator_code out of the URL.
				long gdOperatorCode = intent.getLongExtra("event_param_9", 0);
				// When this is false (the default), logIn sends the userId given here and clears
				// the stored encoded user id. When it is true, logIn sends the stored value
				// instead.
				boolean mon_login = intent.getBooleanExtra("event_param_10", false);
				// The Messenger extra may be absent. The cast of null is allowed, and sendReply
				// then skips the reply.
				Messenger msgLogin = (Messenger) intent.getExtras().get("tv.qualelor.agent.EXTRA_MESSENGER");
				logIn(msgLogin, profileId, playerType, playerVersion, appVersion, userId, appId, userType, ME, gdOperatorCode, mon_login);
				break;
			case 1: // logout
				Messenger msgLogout = (Messenger) intent.getExtras().get("tv.qualelor.agent.EXTRA_MESSENGER");
				logout(msgLogout);
				break;
			case 3: // init config
				intent.getStringExtra("event_param_1");
				intent.getStringExtra("event_param_2");
				intent.getStringExtra("event_param_3");
				intent.getStringExtra("event_param_4");
				intent.getStringExtra("event_param_5");
				intent.getStringExtra("event_param_6");
				intent.getStringExtra("event_param_7");
				intent.getStringExtra("event_param_8");
				// initConfig appends this path directly after "/mirimon" with no separator, so it
				// has to carry its own leading slash.
				String configUrl = intent.getStringExtra("event_param_9");
				// Unlike the flag read for login, this one defaults to true when the extra is
				// missing.
				boolean isFirstLogin = intent.getBooleanExtra("event_param_10", true);
				Messenger msgInitConfig = (Messenger) intent.getExtras().get("tv.qualelor.agent.EXTRA_MESSENGER");
				initConfig(msgInitConfig, configUrl, isFirstLogin);
				break;
			case 8: // profile get
				String key = intent.getStringExtra("event_param_1");
				String userIdGet = intent.getStringExtra("event_param_2");
				String appIdGet = intent.getStringExtra("event_param_3");
				Messenger msgProfileGet = (Messenger) intent.getExtras().get("tv.qualelor.agent.EXTRA_MESSENGER");
				// profileGet is the only handler that receives the context as an argument; the
				// others call getBaseContext themselves.
				profileGet(getBaseContext(), key, userIdGet, appIdGet, msgProfileGet);
				break;
			// The extras arrive as setType (param 3) and then type (param 4). They are passed in
			// the opposite order here to match profileSet's parameter list of key, value, type,
			// setType.
			case 7: // profile set (single value)
				String keySet = intent.getStringExtra("event_param_1");
				String value = intent.getStringExtra("event_param_2");
				String setType = intent.getStringExtra("event_param_3");
				String type = intent.getStringExtra("event_param_4");
				String privacyType = intent.getStringExtra("event_param_5");
				String userIdSet = intent.getStringExtra("event_param_6");
				String appIdSet = intent.getStringExtra("event_param_7");
				profileSet(keySet, value, type, setType, privacyType, userIdSet, appIdSet);
				break;
			// The first extra is a JSON text that the five-argument profileSet posts unchanged as
			// the request body.
			case 9: // profile set (JSON array)
				String profileDataJsonArray = intent.getStringExtra("event_param_1");
				String setType_ = intent.getStringExtra("event_param_2");
				String privacyType_ = intent.getStringExtra("event_param_3");
				String userIdSet_ = intent.getStringExtra("event_param_4");
				String appIdSet_ = intent.getStringExtra("event_param_5");
				profileSet(profileDataJsonArray, setType_, privacyType_, userIdSet_, appIdSet_);
				break;
			// No network call is made; the conversion is delegated to DeviceInfo and the result is
			// replied as is.
			case 10: // convert host to long ip
				String longIpParam = intent.getStringExtra("event_param_1");
				Messenger msgConvertIp = (Messenger) intent.getExtras().get("tv.qualelor.agent.EXTRA_MESSENGER");
				convertIp(msgConvertIp, longIpParam);
				break;
			default:
				Log.e(LOG_TAG, "Unsupported event type " + eventType);
		}
	}

	/**
	 * Builds a GET URL with query parameters, each encoded with URLEncoder. Parameters that come
	 * from caller arguments are usually added only when non-empty, while device fields are always
	 * added. If encoding one parameter fails, only that parameter is skipped and the rest of the
	 * URL is still built. The response is parsed by ServerParser.parseLoginResponse. On success,
	 * the id it carries is stored as the server id that logout later sends back as "m". Any other
	 * outcome, including a parsed response without success, makes the finally block reply with a
	 * fresh LoginResponse whose success is false.
	 */
	private void logIn(Messenger callback, String subscriberId, String playerType, String playerVersion, String appVersion, String userId,
		String appId, String userType, String deviceId, long gdOperationCode, boolean mon_login) {

		Context context = this.getBaseContext();

		// This is assigned only in the success branch, after the server returns an id.
		String meId;

		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("http://")
				.append(AgentPreferences.getInstance(context).getMonitorServer())
				.append("/mirimon/cgi-bin/me.pl")
				.append("?")
				.append("a")
				.append("=")
				.append("login")
				.append("&")
				.append("type")
				.append("=")
				.append("multiscreen");

		// The subscriber id comes from the first login extra. When it is null or empty, no "sid"
		// parameter is sent at all.
		if (!TextUtils.isEmpty(subscriberId)) {
			try {
				String subscriberIdEncoded = URLEncoder.encode(subscriberId, "UTF-8");
				if(plusAsPercent20) {
					subscriberIdEncoded = subscriberIdEncoded.replace("+", "%20");
				}
				urlBuilder.append("&")
						.append("sid")
						.append("=")
						.append(subscriberIdEncoded);
			} catch (UnsupportedEncodingException e) {
				Log.e(LOG_TAG, "Error while encoding param 'sid'", e);
			}
		}

		try {
			// The Android ID is sent on every login as "serial". It is encoded with the same
			// plus-to-%20 rule as the caller values.
			String serialEncoded = URLEncoder.encode(DeviceInfo.getAndroidId(context), "UTF-8");
			if(plusAsPercent20) {
				serialEncoded = serialEncoded.replace("+", "%20");
			}
			urlBuilder.append("&")
					.append("serial")
					.append("=")
					.append(serialEncoded);
		} catch (UnsupportedEncodingException e) {
			Log.e(LOG_TAG, "Error while encoding param 'serial'", e);
		}

		try {
			String agentVersionEncoded = URLEncoder.encode(DeviceInfo.getAgentVersion(), "UTF-8");
			if(plusAsPercent20) {
				agentVersionEncoded = agentVersionEncoded.replace("+", "%20");
			}
			urlBuilder.append("&")
					.append("agent_version")
					.append("=")
					.append(agentVersionEncoded);
		} catch (UnsupportedEncodingException e) {
			Log.e(LOG_TAG, "Error while encoding param 'agent_version'", e);
		}

		// This value bypasses URLEncoder, so whatever encodeApplicationVersion returns for the OS
		// release goes into the query string exactly as returned.
		urlBuilder.append("&")
				.append("softwarevsn")
				.append("=")
				.append(DeviceInfo.encodeApplicationVersion(DeviceInfo.getOsRelease()));

		try {
			String manufacturerEncoded = URLEncoder.encode(DeviceInfo.getManufacturer(), "UTF-8");
			if(plusAsPercent20) {
				manufacturerEncoded = manufacturerEncoded.replace("+", "%20");
			}
			urlBuilder.append("&")
					.append("manufacturer")
					.append("=")
					.append(manufacturerEncoded);
		} catch (UnsupportedEncodingException e) {
			Log.e(LOG_TAG, "Error while encoding param 'manufacturer'", e);
		}

		try {
			String modelEncoded = URLEncoder.encode(DeviceInfo.getModel(), "UTF-8");
			if(plusAsPercent20) {
				modelEncoded = modelEncoded.replace("+", "%20");
			}
			urlBuilder.append("&")
					.append("model")
					.append("=")
					.append(modelEncoded);
		} catch (UnsupportedEncodingException e) {
			Log.e(LOG_TAG, "Error while encoding param 'model'", e);
		}

		// When the caller gives no ME value, the Android ID is used, so an ME value is still
		// appended to the query in that case.
		if (TextUtils.isEmpty(deviceId)) {
			try {
				deviceId = URLEncoder.encode(DeviceInfo.getAndroidId(context), "UTF-8");
			}
			catch (UnsupportedEncodingException e) {
				Log.e(LOG_TAG, "Error while encoding param 'ME'", e);
			}
		}
		else {
			try {
				deviceId = URLEncoder.encode(deviceId, "UTF-8");
				if(plusAsPercent20) {
					deviceId = deviceId.replace("+", "%20");
				}
			}
			catch (UnsupportedEncodingException e) {
				Log.e(LOG_TAG, "Error while encoding param 'ME'", e);
			}
		}
		urlBuilder.append("&")
				.append("ME")
				.append("=")
				.append(deviceId);

		try {
			String macEncoded;
			// The real MAC address is read only when the preference allows it; otherwise a
			// constant string is encoded in its place.
			if (AgentPreferences.getInstance(context).isMacAddressActive()) {
				macEncoded = URLEncoder.encode(DeviceInfo.getMacAddress(context), "UTF-8");
			}
			else {
				macEncoded = URLEncoder.encode("00:00:00:00:00:00", "UTF-8");
			}
			if(plusAsPercent20) {
				macEncoded = macEncoded.replace("+", "%20");
			}
			urlBuilder.append("&")
					.append("MAC")
					.append("=")
					.append(macEncoded);
		} catch (UnsupportedEncodingException e) {
			Log.e(LOG_TAG, "Error while encoding param 'MAC'", e);
		}

		try {
			String osVersionEncoded = URLEncoder.encode(DeviceInfo.getOsRelease(), "UTF-8");
			if(plusAsPercent20) {
				osVersionEncoded = osVersionEncoded.replace("+", "%20");
			}
			urlBuilder.append("&")
					.append("os_version")
					.append("=")
					.append(osVersionEncoded);
		} catch (UnsupportedEncodingException e) {
			Log.e(LOG_TAG, "Error while encoding param 'os_version'", e);
		}

		// The player type, player version and app version blocks below follow the same rule: a
		// null or empty argument leaves its parameter out, and anything else is encoded and
		// appended.
		if (!TextUtils.isEmpty(playerType)) {
			try {
				String playerTypeEncoded = URLEncoder.encode(playerType, "UTF-8");
				if(plusAsPercent20) {
					playerTypeEncoded = playerTypeEncoded.replace("+", "%20");
				}
				urlBuilder.append("&")
						.append("player_type")
						.append("=")
						.append(playerTypeEncoded);
			} catch (UnsupportedEncodingException e) {
				Log.e(LOG_TAG, "Error while encoding param 'player_type'", e);
			}
		}

		if (!TextUtils.isEmpty(playerVersion)) {
			try {
				String playerVersionEncoded = URLEncoder.encode(playerVersion, "UTF-8");
				if(plusAsPercent20) {
					playerVersionEncoded = playerVersionEncoded.replace("+", "%20");
				}
				urlBuilder.append("&")
						.append("player_version")
						.append("=")
						.append(playerVersionEncoded);
			} catch (UnsupportedEncodingException e) {
				Log.e(LOG_TAG, "Error while encoding param 'player_version'", e);
			}
		}

		if (!TextUtils.isEmpty(appVersion)) {
			try {
				String appVersionEncoded = URLEncoder.encode(appVersion, "UTF-8");
				if(plusAsPercent20) {
					appVersionEncoded = appVersionEncoded.replace("+", "%20");
				}
				urlBuilder.append("&")
						.append("app_version")
						.append("=")
						.append(appVersionEncoded);
			} catch (UnsupportedEncodingException e) {
				Log.e(LOG_TAG, "Error while encoding param 'app_version'", e);
			}
		}

		// Both branches need a non-empty userId argument. If mon_login is true, the argument
		// itself is not sent: the stored encoded user id from preferences is sent instead, and
		// nothing is added when that stored value is empty. For example, with userId "u1" and a
		// stored value of "x", user_id=x is sent. If mon_login is false, the stored value is
		// cleared and user_id=u1 is sent.
		if (!TextUtils.isEmpty(userId)) {
			if (mon_login)
			{
				String tmp = AgentPreferences.getInstance(context).getUserIdEncoded();
				if (!TextUtils.isEmpty(tmp)) {
					try {
						String userIdEncoded = URLEncoder.encode(tmp, "UTF-8");
						if (plusAsPercent20) {
							userIdEncoded = userIdEncoded.replace("+", "%20");
						}
						urlBuilder.append("&")
								.append("user_id")
								.append("=")
								.append(userIdEncoded);
					} catch (UnsupportedEncodingException e) {
						Log.e(LOG_TAG, "Error while encoding param 'user_id'", e);
					}
				}
			}
			else
			{
				AgentPreferences.getInstance(context).setUserIdEncoded(""); // clear stored encoded user id
				try {
					String userIdEncoded = URLEncoder.encode(userId, "UTF-8");
					if(plusAsPercent20) {
						userIdEncoded = userIdEncoded.replace("+", "%20");
					}
					urlBuilder.append("&")
							.append("user_id")
							.append("=")
							.append(userIdEncoded);
				} catch (UnsupportedEncodingException e) {
					Log.e(LOG_TAG, "Error while encoding param 'user_id'", e);
				}
			}
		}

		if (!TextUtils.isEmpty(appId)) {
			try {
				String appIdEncoded = URLEncoder.encode(appId, "UTF-8");
				if(plusAsPercent20) {
					appIdEncoded = appIdEncoded.replace("+", "%20");
				}
				urlBuilder.append("&")
						.append("app_id")
						.append("=")
						.append(appIdEncoded);
			} catch (UnsupportedEncodingException e) {
				Log.e(LOG_TAG, "Error while encoding param 'app_id'", e);
			}
		}

		if (!TextUtils.isEmpty(userType)) {
			try {
				String typeEncoded = URLEncoder.encode(userType, "UTF-8");
				if(plusAsPercent20) {
					typeEncoded = typeEncoded.replace("+", "%20");
				}
				urlBuilder.append("&")
						.append("user_type")
						.append("=")
						.append(typeEncoded);
			} catch (UnsupportedEncodingException e) {
				Log.e(LOG_TAG, "Error while encoding param 'user_type'", e);
			}
		}

		// Zero means the code was not supplied. Any other value, including a negative one such as
		// -5, is turned into its decimal text, which URLEncoder leaves unchanged apart from the
		// plus rule.
		if (gdOperationCode != 0) {
			String gdOperatorCodeStr = String.valueOf(gdOperationCode);
			if (!TextUtils.isEmpty(gdOperatorCodeStr)) {
				try {
					String gdOperatorCodeStrEncoded = URLEncoder.encode(gdOperatorCodeStr, "UTF-8");
					if(plusAsPercent20) {
						gdOperatorCodeStrEncoded = gdOperatorCodeStrEncoded.replace("+", "%20");
					}
					urlBuilder.append("&")
							.append("gd_operator_code")
							.append("=")
							.append(gdOperatorCodeStrEncoded);
				} catch (UnsupportedEncodingException e) {
					Log.e(LOG_TAG, "Error while encoding param 'gd_operator_code'", e);
				}
			}
		}

		try {
			// "Android" has no characters that need escaping, so this step skips the plus-to-%20
			// rewrite used elsewhere.
			String osEncoded = URLEncoder.encode("Android", "UTF-8");
			urlBuilder.append("&").append("os").append("=").append(osEncoded);
		}
		catch(UnsupportedEncodingException e) {
			Log.e(LOG_TAG, "Error while encoding param OS Android", e);
		}

		// The full query string is written to the comms log before the request is sent, including
		// serial, MAC and user id.
		EventLogger.comms(context, "Logging in to " + AgentPreferences.getInstance(context).getMonitorServer(), urlBuilder.toString());

		HttpParams httpParams = new BasicHttpParams();
		// The same value limits both establishing the connection and waiting for data, so a slow
		// server fails after roughly timeoutMillis for each phase.
		HttpConnectionParams.setConnectionTimeout(httpParams, timeoutMillis);
		HttpConnectionParams.setSoTimeout(httpParams, timeoutMillis);
		HttpClient client = new DefaultHttpClient(httpParams);
		HttpGet request = new HttpGet(urlBuilder.toString());
		request.setHeader("Content-type", "application/x-www-form-urlencoded");

		// This starts as true and is cleared only after a successful parse and reply. A non-200
		// status, a response without success, or any caught exception all leave it true, which
		// triggers the failure reply in finally.
		boolean isError = true;

		InputStreamReader inputStreamReader = null;
		BufferedReader bufferedReader = null;
		try {
			HttpResponse response = client.execute(request);
			// The body is read only for HTTP 200. Each line is read in full and a "\n" is added
			// back, so the parser sees the text with its line breaks normalised.
			if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
				inputStreamReader = new InputStreamReader(response.getEntity().getContent(), "UTF-8");
				bufferedReader = new BufferedReader(inputStreamReader);
				StringBuilder responseString = new StringBuilder();
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					responseString.append(line)
							.append("\n");
				}

				ServerParser.LoginResponse res = ServerParser.parseLoginResponse(responseString.toString());
				// Success needs both a non-empty result field and the success flag from
				// ServerParser. If either is missing, this falls through to the failure reply.
				if (!TextUtils.isEmpty(res.result) && res.success) {
					// Save MEID
					meId = res.id;
					// This stored id is what logout reads with getServerId and sends as the "m"
					// parameter.
					AgentPreferences.getInstance(context).setServerId(meId);
					EventLogger.comms(context, "Log in successful", "meid=" + meId, "ip=" + DeviceInfo.getIpAddress());
					sendReply(callback, res);
					isError = false;
				}
			}
			else {
				Log.e(LOG_TAG, "Bad HTTP answer: statusCode=" + response.getStatusLine().getStatusCode());
			}
		}
		catch (UnsupportedEncodingException e) {
			Log.e(LOG_TAG, "Error while creating/parsing JSON (UnsupportedEncodingException)", e);
		}
		catch (ClientProtocolException e) {
			Log.e(LOG_TAG, "Error while HTTP request (ClientProtocolException)", e);
		}
		catch (IOException e) {
			Log.e(LOG_TAG, "Error while HTTP request (IOException)", e);
		}
		catch (IllegalArgumentException e) {
			Log.e(LOG_TAG, "Error while HTTP request ", e);
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "Error while HTTP request (other)", e);
		}
		finally {
			// Shutting down the connection manager releases the connections of this client, which
			// was created for this one call.
			client.getConnectionManager().shutdown();
			// The failure reply is sent before the readers are closed, so the caller is notified
			// even if closing later logs an error.
			if (isError) {
				ServerParser.LoginResponse result = new ServerParser.LoginResponse();
				result.success = false;
				sendReply(callback, result);
			}

			if (inputStreamReader != null) {
				try {
					inputStreamReader.close();
				}
				catch (IOException e) {
					Log.e(LOG_TAG, "Can't close inputStreamReader", e);
				}
			}

			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				}
				catch (IOException e) {
					Log.e(LOG_TAG, "Can't close bufferedReader", e);
				}
			}
		}
	}

	/**
	 * Posts one key/value/type triple as JSON to the set endpoint. It does nothing when the
	 * set/get feature is off in preferences, or when neither the set/get server nor the MDS
	 * fallback is configured. The path is "set/", then the optional user id followed by "/", then
	 * the optional app id, then a query with set_type and privacy_type. The outcome is only
	 * logged; the caller receives no reply.
	 */
	private void profileSet(String key, String value, String type, String setType, String privacyType, String setProfileUserId, String setProfileAppId) {

		Context context = this.getBaseContext();

		if(!AgentPreferences.getInstance(context).isSetGetActive()) {
			return;
		}

		StringBuilder urlBuilder = new StringBuilder();
		String setServer = AgentPreferences.getInstance(context).getSetGetServer();
		if(TextUtils.isEmpty(setServer)){
			setServer = AgentPreferences.getInstance(context).getMdsServer();
		}
		if(!TextUtils.isEmpty(setServer)) {
			if (!setServer.contains("https")) {
				if (!setServer.contains("http")) {
					urlBuilder.append("https://");
				}
				else {
					setServer = setServer.replace("http", "https");
				}
			}
			urlBuilder.append(setServer);
			String end = setServer.substring(setServer.length() - 1);
			if (end.equals("/")) {
				urlBuilder.append("set/");
			}
			else {
				urlBuilder.append("/set/");
			}

			// The user id segment and its trailing slash are added only together, so an empty user
			// id does not leave an empty path segment.
			if (!TextUtils.isEmpty(setProfileUserId)) {
				try {
					String setProfileUserIdEncoded = URLEncoder.encode(setProfileUserId, "UTF-8");
					if (plusAsPercent20) {
						setProfileUserIdEncoded = setProfileUserIdEncoded.replace("+", "%20");
					}
					urlBuilder.append(setProfileUserIdEncoded);
					urlBuilder.append("/");
				} catch (UnsupportedEncodingException e) {
					Log.e(LOG_TAG, "Error while encoding param 'user_id'", e);
				}
			}

			// Here the plus-to-%20 rewrite is applied whatever the flag says. No slash follows, so
			// the query string comes straight after the app id, as in
			// ".../set/u1/app1?set_type=...".
			if (!TextUtils.isEmpty(setProfileAppId)) {
				try {
					String setProfileAppIdEncoded = URLEncoder.encode(setProfileAppId, "UTF-8").replace("+", "%20");
					urlBuilder.append(setProfileAppIdEncoded);
				} catch (UnsupportedEncodingException e) {
					Log.e(LOG_TAG, "Error while encoding param 'app_id'", e);
				}
			}

			// setType and privacyType are appended without URL encoding. A null value would appear
			// as the text "null", because StringBuilder prints null references that way.
			urlBuilder.append("?set_type=");
			urlBuilder.append(setType);
			urlBuilder.append("&privacy_type=");
			urlBuilder.append(privacyType);

			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, timeoutMillis);
			HttpConnectionParams.setSoTimeout(httpParams, timeoutMillis);
			HttpClient client = new DefaultHttpClient(httpParams);
			HttpPost request = new HttpPost(urlBuilder.toString());
			request.setHeader(new BasicHeader("Content-type", "application/json"));
			// With org.json, putting a null value removes the key. A null value or type is
			// therefore left out of the posted JSON rather than sent as JSON null.
			JSONObject param = new JSONObject();
			try {
				param.put("key", key);
				param.put("value", value);
				param.put("type", type);
				// The body is sent as UTF-8 to match the JSON content-type header set above.
				StringEntity se = new StringEntity(param.toString(), "UTF-8");
				request.setEntity(se);
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error in profileSet method", e);
			}

			EventLogger.comms(context, "Set profile request to " + AgentPreferences.getInstance(context).getSetGetServer(), urlBuilder.toString(),
				"JSON: " + param.toString());

			try {
				HttpResponse response = client.execute(request);
				if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
					// The cast makes null the whole varargs array, so comms is called with no
					// detail strings instead of one null detail.
					EventLogger.comms(context, "Set profile successful", (String[]) null);
				}
				else {
					Log.e(LOG_TAG, "Bad HTTP answer: statusCode=" + response.getStatusLine().getStatusCode());
				}
			} catch (UnsupportedEncodingException e) {
				Log.e(LOG_TAG, "Error while creating/parsing JSON (UnsupportedEncodingException)", e);
			} catch (ClientProtocolException e) {
				Log.e(LOG_TAG, "Error while HTTP request (ClientProtocolException)", e);
			} catch (IOException e) {
				Log.e(LOG_TAG, "Error while HTTP request (IOException)", e);
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "Error while HTTP request ", e);
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error while HTTP request (other)", e);
			} finally {
				client.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * This variant follows the same gating and URL rules as the key/value profileSet. The
	 * difference is that it posts the caller's JSON text verbatim, without parsing or checking it.
	 * As with the other variant, the result is only logged and no reply is sent.
	 */
	private void profileSet(String message, String setType, String privacyType, String setProfileUserId, String setProfileAppId) {
		Context context = this.getBaseContext();

		if(!AgentPreferences.getInstance(context).isSetGetActive()) {
			return;
		}

		StringBuilder urlBuilder = new StringBuilder();
		String setServer = AgentPreferences.getInstance(context).getSetGetServer();
		if(TextUtils.isEmpty(setServer)){
			setServer = AgentPreferences.getInstance(context).getMdsServer();
		}

		if(!TextUtils.isEmpty(setServer)) {
			if (!setServer.contains("https")) {
				if (setServer.contains("http")) {
					setServer = setServer.replace("http", "https");
				}
				else {
					urlBuilder.append("https://");
				}
			}
			urlBuilder.append(setServer);
			String end = setServer.substring(setServer.length() - 1);
			if (end.equals("/")) {
				urlBuilder.append("set/");
			}
			else {
				urlBuilder.append("/set/");
			}

			if (!TextUtils.isEmpty(setProfileUserId)) {
				try {
					String setProfileUserIdEncoded = URLEncoder.encode(setProfileUserId, "UTF-8");
					if (plusAsPercent20) {
						setProfileUserIdEncoded = setProfileUserIdEncoded.replace("+", "%20");
					}
					urlBuilder.append(setProfileUserIdEncoded);
					urlBuilder.append("/");
				} catch (UnsupportedEncodingException e) {
					Log.e(LOG_TAG, "Error while encoding param 'user_id'", e);
				}
			}

			if (!TextUtils.isEmpty(setProfileAppId)) {
				try {
					String setProfileAppIdEncoded = URLEncoder.encode(setProfileAppId, "UTF-8").replace("+", "%20");
					urlBuilder.append(setProfileAppIdEncoded);
				}
				catch (UnsupportedEncodingException e) {
					Log.e(LOG_TAG, "Error while encoding param 'app_id'", e);
				}
			}

			urlBuilder.append("?set_type=");
			urlBuilder.append(setType);
			urlBuilder.append("&privacy_type=");
			urlBuilder.append(privacyType);

			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, timeoutMillis);
			HttpConnectionParams.setSoTimeout(httpParams, timeoutMillis);
			HttpClient client = new DefaultHttpClient(httpParams);
			HttpPost request = new HttpPost(urlBuilder.toString());
			request.setHeader(new BasicHeader("Content-type", "application/json"));
			try {
				// If the entity cannot be built, the exception is logged and the POST below is
				// still executed, just without a body.
				StringEntity se = new StringEntity(message, "UTF-8");
				request.setEntity(se);
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error in profileSet method", e);
			}

			EventLogger.comms(context, "Set profile request to " + AgentPreferences.getInstance(context).getSetGetServer(), urlBuilder.toString(),
				"JSON: " + message);

			try {
				HttpResponse response = client.execute(request);
				if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
					EventLogger.comms(context, "Set profile successful", (String[]) null);
				}
				else {
					Log.e(LOG_TAG, "Bad HTTP answer: statusCode=" + response.getStatusLine().getStatusCode());
				}
			} catch (UnsupportedEncodingException e) {
				Log.e(LOG_TAG, "Error while creating/parsing JSON (UnsupportedEncodingException)", e);
			} catch (ClientProtocolException e) {
				Log.e(LOG_TAG, "Error while HTTP request (ClientProtocolException)", e);
			} catch (IOException e) {
				Log.e(LOG_TAG, "Error while HTTP request (IOException)", e);
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "Error while HTTP request ", e);
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error while HTTP request (other)", e);
			} finally {
				client.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * Sends a GET to "get/{userId}/{appId}/{key}" on the set/get server, or on the MDS fallback,
	 * and maps the JSON reply into a PlayerConstants.Attribute. Once a request is attempted, every
	 * path replies to the caller with that Attribute, and failures carry enabled false. If the
	 * feature is off or no server is configured, the method returns early and no reply is sent.
	 */
	private void profileGet(Context context, String key, String userId, String appId, Messenger callback) {
		if(!AgentPreferences.getInstance(context).isSetGetActive()) {
			return;
		}

		StringBuilder urlBuilder = new StringBuilder();
		String setServer = AgentPreferences.getInstance(context).getSetGetServer();
		if(TextUtils.isEmpty(setServer)){
			setServer = AgentPreferences.getInstance(context).getMdsServer();
		}
		if (!TextUtils.isEmpty(setServer)) {

			if (!setServer.contains("https")) {
				if (!setServer.contains("http")) {
					urlBuilder.append("https://");
				}
				else {
					setServer = setServer.replace("http", "https");
				}
			}
			urlBuilder.append(setServer);
			String end = setServer.substring(setServer.length() - 1);
			if (end.equals("/")) {
				urlBuilder.append("get/");
			}
			else {
				urlBuilder.append("/get/");
			}

			if (!TextUtils.isEmpty(userId)) {
				try {
					// Unlike profileSet, the user id here always gets the plus-to-%20 rewrite,
					// regardless of plusAsPercent20.
					String userIdEncoded = URLEncoder.encode(userId, "UTF-8").replace("+", "%20");
					urlBuilder.append(userIdEncoded);
					urlBuilder.append("/");
				} catch (UnsupportedEncodingException e) {
					Log.e(LOG_TAG, "Error while encoding param 'user_id'", e);
				}
			}

			if (!TextUtils.isEmpty(appId)) {
				try {
					String appIdEncoded = URLEncoder.encode(appId, "UTF-8").replace("+", "%20");
					urlBuilder.append(appIdEncoded);
					urlBuilder.append("/");
				} catch (UnsupportedEncodingException e) {
					Log.e(LOG_TAG, "Error while encoding param 'app_id'", e);
				}
			}

			if (!TextUtils.isEmpty(key)) {
				try {
					String keyEncoded = URLEncoder.encode(key, "UTF-8").replace("+", "%20");
					urlBuilder.append(keyEncoded);
				} catch (UnsupportedEncodingException e) {
					Log.e(LOG_TAG, "Error while encoding param 'setType'", e);
				}
			}

			EventLogger.comms(context, "Get profile request to " + AgentPreferences.getInstance(context).getSetGetServer(), urlBuilder.toString());

			HttpParams httpParams = new BasicHttpParams();
			// The timeout is read straight from preferences here instead of from timeoutMillis.
			// Both come from the same getDelayCommunication value.
			int timeout = (int) AgentPreferences.getInstance(context).getDelayCommunication();
			HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
			HttpConnectionParams.setSoTimeout(httpParams, timeout);
			HttpClient client = new DefaultHttpClient(httpParams);
			HttpGet request = new HttpGet(urlBuilder.toString());
			request.setHeader("Content-type", "application/json");

			InputStreamReader inputStreamReader = null;
			BufferedReader bufferedReader = null;
			// The result object is created before the try so that every catch branch can mark it
			// disabled and still send it.
			PlayerConstants.Attribute result = new PlayerConstants.Attribute();
			try {
				HttpResponse response = client.execute(request);
				if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
					inputStreamReader = new InputStreamReader(response.getEntity().getContent(), "UTF-8");
					bufferedReader = new BufferedReader(inputStreamReader);
					StringBuilder responseString = new StringBuilder();
					String line;
					while ((line = bufferedReader.readLine()) != null) {
						responseString.append(line)
								.append("\n");
					}
					String resultStr = responseString.toString();
					try {
						JSONObject jsonTmp = new JSONObject(resultStr);
						// optString returns an empty string for a missing field, so label, key and
						// value are never null after a successful parse.
						result.label = jsonTmp.optString("appId");
						result.key = jsonTmp.optString("key");
						result.value = jsonTmp.optString("value");
						String typeStr = jsonTmp.optString("type");
						try {
							// valueOf accepts only an exact enum constant name. An empty, unknown
							// or differently cased type string throws, and the value then falls
							// back to STRING.
							result.type = PlayerConstants.ValueType.valueOf(typeStr);
						} catch (Exception e) {
							result.type = PlayerConstants.ValueType.STRING;
						}
						// optLong gives 0 when "lastModified" is missing or not numeric.
						result.timestamp = jsonTmp.optLong("lastModified");
						// enabled is false when "value" is absent or explicitly JSON null. This
						// means "no value stored" is reported as disabled rather than as an error.
						result.enabled = !jsonTmp.isNull("value");
					} catch (Exception ex) {
						Log.e(LOG_TAG, "Error parse Get profile response json", ex);
						result.enabled = false;
					}
					if (result.enabled) {
						EventLogger.comms(context, "Profile get successful", "key=" + result.key, "value=" + result.value);
					}
					sendReply(callback, result);
				}
				else {
					Log.e(LOG_TAG, "Bad HTTP answer: statusCode=" + response.getStatusLine().getStatusCode());
					result.enabled = false;
					sendReply(callback, result);
				}
			}
			catch (UnsupportedEncodingException e) {
				Log.e(LOG_TAG, "Error while creating/parsing JSON (UnsupportedEncodingException)", e);
				result.enabled = false;
				sendReply(callback, result);
			}
			catch (ClientProtocolException e) {
				Log.e(LOG_TAG, "Error while HTTP request (ClientProtocolException)", e);
				result.enabled = false;
				sendReply(callback, result);
			}
			catch (IOException e) {
				Log.e(LOG_TAG, "Error while HTTP request (IOException)", e);
				result.enabled = false;
				sendReply(callback, result);
			}
			catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "Error while HTTP request ", e);
				result.enabled = false;
				sendReply(callback, result);
			}
			catch (Exception e) {
				Log.e(LOG_TAG, "Error while HTTP request (other)", e);
				result.enabled = false;
				sendReply(callback, result);
			}
			finally {
				client.getConnectionManager().shutdown();
				if (inputStreamReader != null) {
					try {
						inputStreamReader.close();
					}
					catch (IOException e) {
						Log.e(LOG_TAG, "Can't close inputStreamReader", e);
					}
				}

				if (bufferedReader != null) {
					try {
						bufferedReader.close();
					}
					catch (IOException e) {
						Log.e(LOG_TAG, "Can't close bufferedReader", e);
					}
				}
			}
		}
	}

	/**
	 * Sends a GET with a=logout and the stored server id as "m". If the parsed response reports
	 * success, the stored user id is cleared. The caller always receives an empty string as the
	 * reply, whether the request succeeded, got a bad status or threw a logged exception, so the
	 * reply signals completion and nothing more.
	 */
	private void logout(Messenger callback) {
		Context context = this.getBaseContext();

		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("http://")
				.append(AgentPreferences.getInstance(context).getMonitorServer())
				.append("/mirimon/cgi-bin/me.pl")
				.append("?")
				.append("a")
				.append("=")
				.append("logout");

		try {
			// The server id was saved by a successful logIn and is read back here to identify the
			// session to end.
			String serverIdEncoded = URLEncoder.encode(AgentPreferences.getInstance(context).getServerId(), "UTF-8");
			urlBuilder.append("&")
					.append("m")
					.append("=")
					.append(serverIdEncoded);
		} catch (UnsupportedEncodingException e) {
			Log.e(LOG_TAG, "Error while encoding param 'serverId'", e);
		}

		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, timeoutMillis);
		HttpConnectionParams.setSoTimeout(httpParams, timeoutMillis);
		HttpClient client = new DefaultHttpClient(httpParams);
		HttpGet request = new HttpGet(urlBuilder.toString());
		request.setHeader("Content-type", "application/x-www-form-urlencoded");

		InputStreamReader inputStreamReader = null;
		BufferedReader bufferedReader = null;
		try {
			HttpResponse response = client.execute(request);
			if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
				inputStreamReader = new InputStreamReader(response.getEntity().getContent(), "UTF-8");
				bufferedReader = new BufferedReader(inputStreamReader);
				StringBuilder result = new StringBuilder();
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					result.append(line)
							.append("\n");
				}

				// The parsed response is used only to decide whether to clear the user id; it is
				// not forwarded to the caller.
				ServerParser.LogoutResponse res = ServerParser.parseLogoutResponse(result.toString());

				if (!TextUtils.isEmpty(res.result) && res.success) {
					// clear userId
					AgentPreferences.getInstance(context).setUserId("");
				}

			}
			else {
				Log.e(LOG_TAG, "Bad HTTP answer: statusCode=" + response.getStatusLine().getStatusCode());
			}
		}
		catch (UnsupportedEncodingException e) {
			Log.e(LOG_TAG, "Error while creating/parsing JSON (UnsupportedEncodingException)", e);
		}
		catch (ClientProtocolException e) {
			Log.e(LOG_TAG, "Error while HTTP request (ClientProtocolException)", e);
		}
		catch (IOException e) {
			Log.e(LOG_TAG, "Error while HTTP request (IOException)", e);
		}
		catch (IllegalArgumentException e) {
			Log.e(LOG_TAG, "Error while HTTP request (IllegalArgumentException)", e);
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "Error while HTTP request (other)", e);
		}
		finally {
			client.getConnectionManager().shutdown();
			if (inputStreamReader != null) {
				try {
					inputStreamReader.close();
				}
				catch (IOException e) {
					Log.e(LOG_TAG, "Can't close inputStreamReader", e);
				}
			}

			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				}
				catch (IOException e) {
					Log.e(LOG_TAG, "Can't close bufferedReader", e);
				}
			}

		}

		// The reply is placed after the try/finally so that it runs after the readers are closed,
		// on both success and logged failure paths.
		sendReply(callback, "");
	}

	private void initConfig(Messenger callback, String configPath, boolean isFirstLogin) {
		Context context = this.getBaseContext();

		StringBuilder urlBuilder = new StringBuilder();
		String confServer = AgentPreferences.getInstance(context).getMonitorServer();

		urlBuilder.append("http://");
		urlBuilder.append(confServer);
		urlBuilder.append("/mirimon");
		urlBuilder.append(configPath);

		// The full URL is logged before the request is made, so it can be compared with the server
		// logs when a fetch fails.
		EventLogger.comms(context, "Config url", urlBuilder.toString());

		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, timeoutMillis);
		HttpConnectionParams.setSoTimeout(httpParams, timeoutMillis);
		HttpClient client = new DefaultHttpClient(httpParams);
		HttpGet request = new HttpGet(urlBuilder.toString());
		request.setHeader("Content-type", "application/x-www-form-urlencoded");

		InputStreamReader inputStreamReader = null;
		BufferedReader bufferedReader = null;
		try {
			HttpResponse response = client.execute(request);
			if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
				inputStreamReader = new InputStreamReader(response.getEntity().getContent(), "UTF-8");
				bufferedReader = new BufferedReader(inputStreamReader);
				StringBuilder result = new StringBuilder();
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					result.append(line)
							.append("\n");
				}

				String resultStr = result.toString();

				// The whole response body is written to the info log before parsing, which helps
				// in tracing parse results.
				EventLogger.info(context, "responseString", "responseString=" + resultStr);

				// isFirstLogin is handed to the parser, so the same body can produce different
				// ConfigResponse contents depending on that flag.
				ServerParser.ConfigResponse res = ServerParser.parseConfigResponse(resultStr, isFirstLogin);

				sendReply(callback, res);
			}
			else {
				Log.e(LOG_TAG, "Bad HTTP answer: statusCode=" + response.getStatusLine().getStatusCode());
				// A freshly constructed ConfigResponse is the failure reply, so the caller has to
				// tell failure apart from success by the contents of that object.
				sendReply(callback, new ServerParser.ConfigResponse());
			}
		}
		catch (IllegalArgumentException e) {
			Log.e(LOG_TAG, "Error while HTTP request (IllegalArgumentException)", e);
			sendReply(callback, new ServerParser.ConfigResponse());
		}
		catch (UnsupportedEncodingException e) {
			Log.e(LOG_TAG, "Error while creating/parsing JSON (UnsupportedEncodingException)", e);
			sendReply(callback, new ServerParser.ConfigResponse());
		}
		catch (ClientProtocolException e) {
			Log.e(LOG_TAG, "Error while HTTP request (ClientProtocolException)", e);
			sendReply(callback, new ServerParser.ConfigResponse());
		}
		catch (IOException e) {
			Log.e(LOG_TAG, "Error while HTTP request (IOException)", e);
			sendReply(callback, new ServerParser.ConfigResponse());
		}
		finally {
			client.getConnectionManager().shutdown();
			if (inputStreamReader != null) {
				try {
					inputStreamReader.close();
				}
				catch (IOException e) {
					Log.e(LOG_TAG, "Can't close inputStreamReader", e);
				}
			}

			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				}
				catch (IOException e) {
					Log.e(LOG_TAG, "Can't close bufferedReader", e);
				}
			}
		}
	}

	/**
	 * Makes no network call. The value returned by DeviceInfo.hostToLong is boxed into a Long and
	 * sent back as the reply object.
	 */
	private void convertIp(Messenger callback, String longIpParam) {
		Long longIp = DeviceInfo.hostToLong(longIpParam);
		sendReply(callback, longIp);
	}

	/**
	 * This is the single reply path for all handlers. With a null callback it does nothing.
	 * Otherwise it takes a Message from the pool and puts the result in obj. A RemoteException,
	 * for example when the receiving side is gone, is logged and swallowed so that it does not
	 * disrupt the service's intent handling.
	 */
	private void sendReply(Messenger callback, Object resultObject) {
		if (callback != null) {
			Message msgResult = Message.obtain();
			msgResult.obj = resultObject;
			try {
				callback.send(msgResult);
			}
			catch (RemoteException e) {
				Log.e(this.getClass().getName(), "Exception sending callback message from network service", e);
			}
		}
	}
}
