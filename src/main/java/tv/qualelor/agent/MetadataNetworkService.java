/*
 * Runs as an IntentService, so it handles queued intents one at a time on a worker thread.
 * onHandleIntent accepts only event type 6. It unpacks the metadata map, content and reference
 * types, user id and sent-content number, then passes them to sendMetadata. sendMetadata builds a
 * server URL from preferences and POSTs XML made by XmlBuilder. On HTTP 200 it records the number
 * in AnalyticsAgent's sent-events map.
 */
package tv.qualelor.agent;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class MetadataNetworkService extends IntentService {
    public static final String LOG_TAG = MetadataNetworkService.class.getSimpleName();

    public MetadataNetworkService() {
        super(MetadataNetworkService.class.getSimpleName());
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        // A missing extra gives -1, which falls to the default branch and is only logged.
        int eventType = intent.getIntExtra("event_type", -1);
        switch (eventType) {
            case 6:
                // event_param_1 carries the metadata as a JSON string, which is turned into a flat
                // string map. Params 2 and 3 are serialized enums.
                Map<String, String> hashMap = JsonUtils.jsonToMap(intent.getStringExtra("event_param_1"));
                PlayerConstants.ContentType contentType = (PlayerConstants.ContentType) intent.getSerializableExtra("event_param_2");
                PlayerConstants.ReferenceType referenceType = (PlayerConstants.ReferenceType) intent.getSerializableExtra("event_param_3");
                intent.getLongExtra("event_param_4", 0);
                String user_id = intent.getStringExtra("event_param_5");
                // content_sent serves both as the number in the XML file name and as the key
                // marked in the sent-events map.
                long content_sent = intent.getLongExtra("event_param_6", 0);

                sendMetadata(getBaseContext(), hashMap, contentType, referenceType, user_id, content_sent);
                break;
            default:
                Log.e(LOG_TAG, "Unsupported event type " + eventType);
        }
    }

    private static boolean sendMetadata(Context context, Map<String, String> hashMap, PlayerConstants.ContentType contentType,
                                        PlayerConstants.ReferenceType referenceType, String user_id, long content_sent){
        // result only records whether a server address was found, and so decides the early return
        // below.
        boolean result = false;
        // When metadata reporting is off in preferences, nothing is sent.
        if (AgentPreferences.getInstance(context).isMetadataActive()) {
            new StringBuilder("sendMetadata request (size=").append(hashMap.size()).append(")");
            StringBuilder path = new StringBuilder();
            String MDSPath = AgentPreferences.getInstance(context).getMetadataServer();
            if(!TextUtils.isEmpty(MDSPath)){
                if (!MDSPath.contains("https")) {
                    path.append("https://");
                }
                path.append(MDSPath);
                path.append("/");
                result = true;
            } else {
                String MDSServer = AgentPreferences.getInstance(context).getMdsServer();
                if (MDSServer.isEmpty()) {
                    result = false;
                } else {
                    if (!MDSServer.contains("https")) {
                        path.append("https://");
                    }
                    path.append(MDSServer);
                    path.append("/put/");
                    result = true;
                }
            }
            if (!result)
                return false;

            // A non-empty user id is URL-encoded and added as its own path segment, so spaces or
            // slashes in it cannot change the path.
            if(!TextUtils.isEmpty(user_id)){
                try {
                    String encodedId = URLEncoder.encode(user_id, "UTF-8");
                    path.append(encodedId);
                    path.append("/");
                } catch (UnsupportedEncodingException e) {
                    Log.e(LOG_TAG, "Error while encoding param 'user_id'", e);
                }
            }
            // ON_DEMAND ends the path in vods-N.xml, and the four channel-like types end it in
            // channels-N.xml, where N is content_sent. For example, 42 gives vods-42.xml. Any
            // other type, null included, leaves the path ending at the directory.
            if(contentType == PlayerConstants.ContentType.ON_DEMAND){
                path.append("vods-");
                path.append(content_sent);
                path.append(".xml");
            } else if(contentType == PlayerConstants.ContentType.LINEAR_CHANNEL || contentType == PlayerConstants.ContentType.BROADCAST_CHANNEL || contentType == PlayerConstants.ContentType.PVR || contentType == PlayerConstants.ContentType.NETWORK_PVR){
                path.append("channels-");
                path.append(content_sent);
                path.append(".xml");
            }

            HttpParams httpParameters = new BasicHttpParams();
            // The same preference value is used as both the connect and the socket timeout, in
            // milliseconds.
            int timeoutConnection = (int) AgentPreferences.getInstance(context).getDelayCommunication();
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutConnection);
            // A new client is built for each send and shut down in the finally block below.
            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpPost httpPost = new HttpPost(path.toString());
            BasicHeader typeHeader = new BasicHeader("Content-type", "application/xml;charset=UTF-8");
            httpPost.setHeader(typeHeader);
            String xmlString = XmlBuilder.buildXml(hashMap, contentType, referenceType);
            try {
                // If the entity cannot be built, the error is logged and the POST still goes out
                // without a body.
                StringEntity se = new StringEntity(xmlString, "UTF-8");
                se.setContentType("text/xml");
                httpPost.setEntity(se);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error in sendEvent method. hashtableToXmlString error", e);
            }

            try {
                HttpResponse httpResponse = httpClient.execute(httpPost);
                int statusCode = httpResponse.getStatusLine().getStatusCode();

                // Only status 200 counts as delivered. Any other status is logged, and nothing is
                // marked or retried.
                if (HttpURLConnection.HTTP_OK == statusCode) {
                    AnalyticsAgent.getInstance().getSentEvents().put(content_sent, true);
                    EventLogger.comms(context, "SendMetadata successful", new String[] { xmlString });
                } else {
                    Log.e(LOG_TAG, "Bad HTTP answer: statusCode=" + statusCode);
                }
            } catch (UnsupportedEncodingException e) {
                Log.e(LOG_TAG, "Error while creating/parsing JSON (UnsupportedEncodingException)", e);
            } catch (ClientProtocolException e) {
                Log.e(LOG_TAG, "Error while HTTP request (ClientProtocolException)", e);
            } catch (IOException e) {
                Log.e(LOG_TAG, "Error while HTTP request (IOException)", e);
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "Error while HTTP request (IllegalArgumentException)", e);
            } finally {
                // Releases this call's connections whether the request succeeded or threw.
                httpClient.getConnectionManager().shutdown();
            }
        }

        return false;
    }
}
