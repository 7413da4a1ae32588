package com.vallatia.whitebeam.cordova.subtitles;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Class used for loading/parsing subtitles.
 */
public class SubtitlesLoader extends AsyncTask {

    /**
     * Raw AsyncTask. The result of doInBackground is not used by onPostExecute.
     */
    private SubtitledActivity activity;
    private URL url;
    private String baseUrl;
    private List<Subtitle> subtitles;


    /**
     * {@inheritDoc}
     */
    @Override
    protected Object doInBackground(Object[] params) {
        return downloadSubtitles();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPostExecute(Object o) {
        // subtitles stays null when the download failed
        if (subtitles != null && !subtitles.isEmpty()) {
            Log.d("SubtitledActivity", "Got subtitle: " + subtitles.get(0).source);
            activity.scheduleUpdate();
        }
    }

    public SubtitlesLoader(String url, SubtitledActivity activity) throws MalformedURLException {
        this.url = new URL(url);
        // Keeps everything up to the last slash, e.g. "a/b/subs.xml" gives "a/b/", which is used
        // to resolve the image sources.
        baseUrl = url.substring(0, url.lastIndexOf("/") + 1);
        this.activity = activity;
    }

    /**
     * Download and parse subtitles xml data
     *
     * @return - error message
     */
    private String downloadSubtitles() {
        // Returns "" on success, otherwise "IOException" or "XML Exception". A failure leaves
        // subtitles unchanged.
        String error = "IOException";

        try {
            InputStream stream = null;
            SubtitlesParser parser = new SubtitlesParser();
            // Makes sure that the InputStream is closed after the app is
            // finished using it.
            try {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Reads time out after 10 s and connecting times out after 15 s.
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // Starts the query
                conn.connect();
                stream = conn.getInputStream();
                // The parser also closes the stream, so the close below runs a second time.
                subtitles = parser.parse(stream);
            } finally {
                if (stream != null) {
                    stream.close();
                }
            }

            error = "";
        } catch (IOException e) {
            Log.e("SubtitledActivity", "Failed to download subtitles from " + url, e);
        } catch (XmlPullParserException e) {
           error = "XML Exception";
        } catch (NumberFormatException | NullPointerException e) {
            Log.e("SubtitledActivity", "Failed to parse subtitles from " + url, e);
            error = "XML Exception";
        }
        return error;
    }

    /**
     * Fetches the subtitle for the specified time.
     *
     * @param time the time
     * @return the subtitle at the specified time, or null if no subtitle exists
     */
    public final Subtitle getSubtitleAt(double time) {
        // Only called once polling has started, which needs a non-empty list. The scan is linear,
        // the first match wins, and endTime is exclusive.
        Iterator<Subtitle> iterator = subtitles.iterator();
        while (iterator.hasNext()) {
            Subtitle s = iterator.next();
            if (time >= s.startTime && time < s.endTime) {
                return s;
            }
        }
        return null;
    }

    public final String resolveUrl(String relative) {
        return baseUrl + relative;
    }
}
