/*
 * Turns XML response bodies from the server into small result objects for the login, logout,
 * event-sending and configuration requests. Each parse method gets a fresh pull parser from
 * createParser and walks its events until the end of the document, filling a new result object
 * from element text, attributes, or both. Every parse method catches any exception, logs it and
 * returns the object as filled so far, so callers always get an object back. Configuration parsing
 * uses parseLongOrDefault for numeric values and can pre-fill defaults when firstLogin is set; it
 * clears the object's valid flag when parsing fails.
 */
package tv.qualelor.agent;

import android.text.TextUtils;
import android.util.Log;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds only static members, and the private constructor below keeps it from being instantiated.
 */
final class ServerParser {

    /**
     * Log tag used for every error logged by the parse methods and parseLongOrDefault.
     */
    public static final String TAG = ServerParser.class.getSimpleName();

    private ServerParser() {
    }

    /**
     * Parses the response to the login request.
     *
     * @param responseString The body of the response to parse.
     * @return The response in an understandable format. The object's {@code success} is set to {@code true} when the
     * {@code result} is "Success".
     */
    static LoginResponse parseLoginResponse(String responseString) {
        // Starts from result "Failure" and success false, so a body that cannot be parsed or has
        // no result element returns exactly those values.
        final LoginResponse loginResponse = new LoginResponse();
        // Holds the text since the latest start tag, which becomes an element's value at its end
        // tag.
        String text = null;
        // Any exception is caught below, including the NullPointerException that StringReader
        // throws for a null body, so this method always returns loginResponse.
        try {
            final XmlPullParser xmlPullParser = createParser(responseString);
            int eventType = xmlPullParser.getEventType();
            // The element names are matched at any depth, so a result, id or config element nested
            // anywhere in the body is picked up, and a later element with the same name overwrites
            // an earlier one.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tagName = xmlPullParser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Clearing here keeps an element with no text from inheriting the text of
                        // an earlier element.
                        text = null;
                        break;

                    case XmlPullParser.TEXT:
                        text = xmlPullParser.getText();
                        break;

                    case XmlPullParser.END_TAG:
                        // Example: for <result>Success</result> the start tag clears text, the
                        // TEXT event sets it to "Success", and this end tag stores it and sets
                        // success; for <result></result> text stays null, so result becomes null
                        // and success stays false.
                        if ("result".equals(tagName)) {
                            loginResponse.result = text;
                            // The comparison ignores case, so "SUCCESS" and "success" also count
                            // as success.
                            if (text != null && "Success".equalsIgnoreCase(text)) {
                                loginResponse.success = true;
                            }
                        } else if ("id".equals(tagName)) {
                            loginResponse.id = text;
                        } else if ("config".equals(tagName)) {
                            loginResponse.config = text;
                        }
                        break;

                    default:
                        break;
                }
                // Advancing at the bottom of the loop means every event, including the first one
                // read by getEventType, passes through the switch exactly once.
                eventType = xmlPullParser.next();
            }
        } catch (Exception e) {
            // Fields stored before the failure are kept, so a body cut off after its result
            // element still reports that result.
            Log.e(TAG, "parseLoginResponse: Error while parsing XML", e);
        }
        return loginResponse;
    }

    /**
     * Parses the response to the logout request.
     *
     * @param responseString The body of the response to parse.
     * @return The response in an understandable format. The object's {@code success} is set to {@code true} when the
     * {@code result} is "Success".
     */
    static LogoutResponse parseLogoutResponse(String responseString) {
        // Same defaults as LoginResponse: result "Failure" and success false unless a result
        // element says otherwise.
        final LogoutResponse logoutResponse = new LogoutResponse();
        // Text since the latest start tag, stored as the value of the element whose end tag comes
        // next.
        String text = null;
        try {
            final XmlPullParser xmlPullParser = createParser(responseString);
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tagName = xmlPullParser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        text = null;
                        break;

                    case XmlPullParser.TEXT:
                        text = xmlPullParser.getText();
                        break;

                    case XmlPullParser.END_TAG:
                        // Only the result element is read; any other element is ignored.
                        if ("result".equals(tagName)) {
                            logoutResponse.result = text;
                            // Matching ignores case, as in parseLoginResponse.
                            if (text != null && "Success".equalsIgnoreCase(text)) {
                                logoutResponse.success = true;
                            }
                        }
                        break;

                    default:
                        break;
                }
                eventType = xmlPullParser.next();
            }
        } catch (Exception e) {
            // On failure the object keeps whatever was set so far, by default "Failure" and
            // success false.
            Log.e(TAG, "parseLogoutResponse: Error while parsing XML", e);
        }
        return logoutResponse;
    }

    /**
     * Parses the response to the event sending request.
     *
     * @param responseString The body of the response to parse.
     * @return The response in an understandable format, with the {@code status}, {@code version} and
     * {@code statusCode} attributes of the response.
     */
    static EventSendResponse parseEventSendResponse(String responseString) {
        // status starts as "failure"; version and statusCode stay null unless the matching
        // attribute is present.
        final EventSendResponse eventSendResponse = new EventSendResponse();
        try {
            final XmlPullParser xmlPullParser = createParser(responseString);
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tagName = xmlPullParser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Only attributes on a start tag named mirimon are read; element text is
                        // ignored. If several mirimon tags appear, each later one overwrites the
                        // earlier values.
                        if ("mirimon".equals(tagName)) {
                            // Attribute names are compared exactly; values are stored as given,
                            // including empty strings.
                            for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
                                if ("status".equals(xmlPullParser.getAttributeName(i))) {
                                    eventSendResponse.status = xmlPullParser.getAttributeValue(i);
                                } else if ("version".equals(xmlPullParser.getAttributeName(i))) {
                                    eventSendResponse.version = xmlPullParser.getAttributeValue(i);
                                } else if ("status_code".equals(xmlPullParser.getAttributeName(i))) {
                                    eventSendResponse.statusCode = xmlPullParser.getAttributeValue(i);
                                }
                            }
                        }
                        break;

                    default:
                        break;
                }
                eventType = xmlPullParser.next();
            }
        } catch (Exception e) {
            // Logged and swallowed, so the caller sees "failure" or any attributes already read.
            Log.e(TAG, "parseEventSendResponse: Error while parsing XML", e);
        }
        return eventSendResponse;
    }

    /**
     * Parses the response to the configuration request.
     *
     * @param responseString The body of the response to parse.
     * @param firstLogin     A boolean indicating whether this was the first login. If set to {@code true}, the fields
     *                       missing from the response keep default values; otherwise they stay {@code null}.
     * @return A response in an understandable format.
     */
    static ConfigResponse parseConfigResponse(String responseString, boolean firstLogin) {
        // Fields are boxed types, so when firstLogin is false any setting absent from the response
        // stays null for the caller to tell apart from a value.
        final ConfigResponse configResponse;
        // Defaults are written before parsing, so any value found in the response overwrites them
        // and any absent one keeps them.
        if (firstLogin) {
            configResponse = new ConfigResponse();
            // set defaults
            configResponse.version = "0";
            configResponse.settings = "0";
            configResponse.register = "999999999960000";
            configResponse.commsTimeout = 60000L;
            configResponse.slowStart = 10000L;
            configResponse.holdoff = 5000L;
            configResponse.holdoffLimit = 600000L;
            configResponse.errorEntry = 5000L;
            configResponse.errorExit = 5000L;
            configResponse.playbackSettle = 2000L;
            configResponse.errorContinue = 60000L;
            configResponse.monitorActive = true;
            configResponse.monitorServer = "monitor.server.example";
            configResponse.metadataActive = true;
            configResponse.metadataUrl = "";
            configResponse.debugActive = true;
            configResponse.debugUrl = "";
            configResponse.setGetActive = true;
            configResponse.setGetUrl = "";
            configResponse.heartbeatActive = true;
            configResponse.heartbeatSeverity = EventDefaults.DEFAULT_CODE_1;
            configResponse.heartbeatInterval = 60000L;
            configResponse.locationActive = true;
            configResponse.locationSeverity = EventDefaults.DEFAULT_CODE_2;
            configResponse.locationInterval = 0L;
            configResponse.ipAddressActive = false;
            configResponse.macActive = false;
            configResponse.cpuActive = true;
            configResponse.memoryActive = true;
            configResponse.networkActive = true;
            configResponse.networkSeverity = EventDefaults.DEFAULT_CODE_3;
            configResponse.sessionActive = true;
            configResponse.sessionSeverity = EventDefaults.DEFAULT_CODE_4;
            configResponse.dataActive = true;
            configResponse.dataSeverity = EventDefaults.DEFAULT_CODE_5;
            configResponse.appActive = true;
            configResponse.appSeverity = EventDefaults.DEFAULT_CODE_6;
            configResponse.qosActive = true;
            configResponse.qosSeverity = EventDefaults.DEFAULT_CODE_9;
            configResponse.noneActive = true;
            configResponse.noneSeverity = EventDefaults.DEFAULT_CODE_8;
            configResponse.directActive = true;
            configResponse.directSeverity = EventDefaults.DEFAULT_CODE_7;
            configResponse.direct = "";
            configResponse.assetUserId = EventDefaults.DEFAULT_NAME;
        } else {
            // Without defaults every field except valid starts null.
            configResponse = new ConfigResponse();
        }
        // Text since the latest start tag, consumed by the END_TAG case below.
        String text = null;
        try {
            final XmlPullParser xmlPullParser = createParser(responseString);
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tagName = xmlPullParser.getName();
                switch (eventType) {
                    case XmlPullParser.TEXT:
                        text = xmlPullParser.getText();
                        break;

                    case XmlPullParser.START_TAG:
                        // Reset first so an element with child elements or no text does not reuse
                        // an earlier element's text at its end tag.
                        text = null;

                        // In this and most attribute loops below, an empty attribute value is
                        // skipped, so it leaves the default or null in place.
                        if ("configuration".equals(tagName)) {
                            for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
                                if (!TextUtils.isEmpty(xmlPullParser.getAttributeValue(i))) {
                                    if ("version".equals(xmlPullParser.getAttributeName(i))) {
                                        configResponse.version = xmlPullParser.getAttributeValue(i);
                                    } else if ("settings".equals(xmlPullParser.getAttributeName(i))) {
                                        configResponse.settings = xmlPullParser.getAttributeValue(i);
                                    }
                                }
                            }
                        } else if ("monitor".equals(tagName)) {
                            for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
                                if (!TextUtils.isEmpty(xmlPullParser.getAttributeValue(i))) {
                                    if ("active".equals(xmlPullParser.getAttributeName(i))) {
                                        // Only the exact lowercase value "yes" turns a setting on;
                                        // "Yes", "true" or "1" all turn it off.
                                        configResponse.monitorActive = "yes".equals(
                                                xmlPullParser.getAttributeValue(i));
                                    } else if ("server".equals(xmlPullParser.getAttributeName(i))) {
                                        configResponse.monitorServer = xmlPullParser.getAttributeValue(i);
                                    }
                                }
                            }
                        } else if ("heartbeat".equals(tagName)) {
                            for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
                                if (!TextUtils.isEmpty(xmlPullParser.getAttributeValue(i))) {
                                    if ("active".equals(xmlPullParser.getAttributeName(i))) {
                                        configResponse.heartbeatActive = "yes".equals(
                                                xmlPullParser.getAttributeValue(i));
                                    } else if ("interval".equals(xmlPullParser.getAttributeName(i))) {
                                        // A value that is not a valid long falls back to the given
                                        // default rather than failing the whole parse.
                                        configResponse.heartbeatInterval = parseLongOrDefault(
                                                xmlPullParser.getAttributeValue(i), 60000L);
                                    } else if ("severity".equals(xmlPullParser.getAttributeName(i))) {
                                        // The attribute must match a Severity constant name
                                        // exactly; any other value makes valueOf throw, which ends
                                        // parsing through the outer catch and marks the response
                                        // invalid, leaving later elements unread.
                                        configResponse.heartbeatSeverity = EventRecord.Severity.valueOf(
                                                xmlPullParser.getAttributeValue(i)).getCode();
                                    }
                                }
                            }
                        } else if ("location".equals(tagName)) {
                            for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
                                if (!TextUtils.isEmpty(xmlPullParser.getAttributeValue(i))) {
                                    if ("active".equals(xmlPullParser.getAttributeName(i))) {
                                        configResponse.locationActive = "yes".equals(
                                                xmlPullParser.getAttributeValue(i));
                                    } else if ("interval".equals(xmlPullParser.getAttributeName(i))) {
                                        // "once" and any unparseable value both yield 0, the same
                                        // number a literal "0" gives.
                                        if ("once".equals(xmlPullParser.getAttributeValue(i))) {
                                            configResponse.locationInterval = 0L;
                                        } else {
                                            configResponse.locationInterval = parseLongOrDefault(
                                                    xmlPullParser.getAttributeValue(i), 0L);
                                        }
                                    } else if ("severity".equals(xmlPullParser.getAttributeName(i))) {
                                        configResponse.locationSeverity = EventRecord.Severity.valueOf(
                                                xmlPullParser.getAttributeValue(i)).getCode();
                                    }
                                }
                            }
                        } else if ("ipaddress".equals(tagName)) {
                            for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
                                if (!TextUtils.isEmpty(xmlPullParser.getAttributeValue(i))) {
                                    if ("active".equals(xmlPullParser.getAttributeName(i))) {
                                        configResponse.ipAddressActive = "yes".equals(
                                                xmlPullParser.getAttributeValue(i));
                                    }
                                }
                            }
                        } else if ("mac".equals(tagName)) {
                            for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
                                if (!TextUtils.isEmpty(xmlPullParser.getAttributeValue(i))) {
                                    if ("active".equals(xmlPullParser.getAttributeName(i))) {
                                        configResponse.macActive = "yes".equals(
                                                xmlPullParser.getAttributeValue(i));
                                    }
                                }
                            }
                        } else if ("cpu".equals(tagName)) {
                            // Unlike most loops here there is no empty-value check, so active=""
                            // sets cpuActive to false instead of leaving it unchanged.
                            for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
                                if ("active".equals(xmlPullParser.getAttributeName(i))) {
                                    configResponse.cpuActive = "yes".equals(
                                            xmlPullParser.getAttributeValue(i));
                                }
                            }
                        } else if ("memory".equals(tagName)) {
                            // Same as cpu: an empty active value sets memoryActive to false.
                            for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
                                if ("active".equals(xmlPullParser.getAttributeName(i))) {
                                    configResponse.memoryActive = "yes".equals(
                                            xmlPullParser.getAttributeValue(i));
                                }
                            }
                        } else if ("network".equals(tagName)) {
                            for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
                                if (!TextUtils.isEmpty(xmlPullParser.getAttributeValue(i))) {
                                    if ("active".equals(xmlPullParser.getAttributeName(i))) {
                                        configResponse.networkActive = "yes".equals(
                                                xmlPullParser.getAttributeValue(i));
                                    } else if ("severity".equals(xmlPullParser.getAttributeName(i))) {
                                        configResponse.networkSeverity = EventRecord.Severity.valueOf(
                                                xmlPullParser.getAttributeValue(i)).getCode();
                                    }
                                }
                            }
                        } else if ("session".equals(tagName)) {
                            for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
                                if (!TextUtils.isEmpty(xmlPullParser.getAttributeValue(i))) {
                                    if ("active".equals(xmlPullParser.getAttributeName(i))) {
                                        configResponse.sessionActive = "yes".equals(
                                                xmlPullParser.getAttributeValue(i));
                                    } else if ("severity".equals(xmlPullParser.getAttributeName(i))) {
                                        configResponse.sessionSeverity = EventRecord.Severity.valueOf(
                                                xmlPullParser.getAttributeValue(i)).getCode();
                                    }
                                }
                            }
                        } else if ("data".equals(tagName)) {
                            for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
                                if (!TextUtils.isEmpty(xmlPullParser.getAttributeValue(i))) {
                                    if ("active".equals(xmlPullParser.getAttributeName(i))) {
                                        configResponse.dataActive = "yes".equals(
                                                xmlPullParser.getAttributeValue(i));
                                    } else if ("severity".equals(xmlPullParser.getAttributeName(i))) {
                                        configResponse.dataSeverity = EventRecord.Severity.valueOf(
                                                xmlPullParser.getAttributeValue(i)).getCode();
                                    }
                                }
                            }
                        } else if ("app".equals(tagName)) {
                            for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
                                if (!TextUtils.isEmpty(xmlPullParser.getAttributeValue(i))) {
                                    if ("active".equals(xmlPullParser.getAttributeName(i))) {
                                        configResponse.appActive = "yes".equals(
                                                xmlPullParser.getAttributeValue(i));
                                    } else if ("severity".equals(xmlPullParser.getAttributeName(i))) {
                                        configResponse.appSeverity = EventRecord.Severity.valueOf(
                                                xmlPullParser.getAttributeValue(i)).getCode();
                                    }
                                }
                            }
                        } else if ("qos".equals(tagName)) {
                            for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
                                if (!TextUtils.isEmpty(xmlPullParser.getAttributeValue(i))) {
                                    if ("active".equals(xmlPullParser.getAttributeName(i))) {
                                        configResponse.qosActive = "yes".equals(
                                                xmlPullParser.getAttributeValue(i));
                                    } else if ("severity".equals(xmlPullParser.getAttributeName(i))) {
                                        configResponse.qosSeverity = EventRecord.Severity.valueOf(
                                                xmlPullParser.getAttributeValue(i)).getCode();
                                    }
                                }
                            }
                        } else if ("none".equals(tagName)) {
                            for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
                                if (!TextUtils.isEmpty(xmlPullParser.getAttributeValue(i))) {
                                    if ("active".equals(xmlPullParser.getAttributeName(i))) {
                                        configResponse.noneActive = "yes".equals(
                                                xmlPullParser.getAttributeValue(i));
                                    } else if ("severity".equals(xmlPullParser.getAttributeName(i))) {
                                        configResponse.noneSeverity = EventRecord.Severity.valueOf(
                                                xmlPullParser.getAttributeValue(i)).getCode();
                                    }
                                }
                            }
                        } else if ("direct".equals(tagName)) {
                            for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
                                if (!TextUtils.isEmpty(xmlPullParser.getAttributeValue(i))) {
                                    if ("active".equals(xmlPullParser.getAttributeName(i))) {
                                        configResponse.directActive = "yes".equals(
                                                xmlPullParser.getAttributeValue(i));
                                    } else if ("severity".equals(xmlPullParser.getAttributeName(i))) {
                                        configResponse.directSeverity = EventRecord.Severity.valueOf(
                                                xmlPullParser.getAttributeValue(i)).getCode();
                                    }
                                }
                            }
                        } else if ("metadata".equals(tagName)) {
                            for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
                                if (!TextUtils.isEmpty(xmlPullParser.getAttributeValue(i))) {
                                    if ("active".equals(xmlPullParser.getAttributeName(i))) {
                                        configResponse.metadataActive = "yes".equals(
                                                xmlPullParser.getAttributeValue(i));
                                    } else if ("url".equals(xmlPullParser.getAttributeName(i))) {
                                        configResponse.metadataUrl = xmlPullParser.getAttributeValue(i);
                                    }
                                }
                            }
                        } else if ("debug".equals(tagName)) {
                            for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
                                if (!TextUtils.isEmpty(xmlPullParser.getAttributeValue(i))) {
                                    if ("active".equals(xmlPullParser.getAttributeName(i))) {
                                        configResponse.debugActive = "yes".equals(
                                                xmlPullParser.getAttributeValue(i));
                                    } else if ("url".equals(xmlPullParser.getAttributeName(i))) {
                                        configResponse.debugUrl = xmlPullParser.getAttributeValue(i);
                                    }
                                }
                            }
                        } else if ("set-get".equals(tagName)) {
                            for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
                                if (!TextUtils.isEmpty(xmlPullParser.getAttributeValue(i))) {
                                    if ("active".equals(xmlPullParser.getAttributeName(i))) {
                                        configResponse.setGetActive = "yes".equals(
                                                xmlPullParser.getAttributeValue(i));
                                    } else if ("url".equals(xmlPullParser.getAttributeName(i))) {
                                        configResponse.setGetUrl = xmlPullParser.getAttributeValue(i);
                                    }
                                }
                            }
                        } else if ("key".equals(tagName)) {
                            // A key element sets keyId from its id attribute here and key from its
                            // text in the END_TAG case, so both come from the same element.
                            for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
                                if (!TextUtils.isEmpty(xmlPullParser.getAttributeValue(i))) {
                                    if ("id".equals(xmlPullParser.getAttributeName(i))) {
                                        configResponse.keyId = parseLongOrDefault(
                                                xmlPullParser.getAttributeValue(i), 0L);
                                    }
                                }
                            }
                        } else if ("limit".equals(tagName)) {
                            // A limit element likewise gives limitId from its id attribute and
                            // limit from its text at the end tag.
                            for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
                                if (!TextUtils.isEmpty(xmlPullParser.getAttributeValue(i))) {
                                    if ("id".equals(xmlPullParser.getAttributeName(i))) {
                                        configResponse.limitId = xmlPullParser.getAttributeValue(i);
                                    }
                                }
                            }
                        } else if ("encryption".equals(tagName)) {
                            // The encryption element is consumed by its own loop up to its end
                            // tag, so its nested key element never reaches the outer START_TAG or
                            // END_TAG cases and does not touch keyId or key.
                            eventType = xmlPullParser.next();
                            // END_DOCUMENT is used both for the real end of input and as the
                            // signal set below to leave this loop at the encryption end tag.
                            while (eventType != XmlPullParser.END_DOCUMENT) {

                                final String nestedTagName = xmlPullParser.getName();

                                switch (eventType) {
                                    case XmlPullParser.START_TAG:
                                        if ("key".equals(nestedTagName)) {
                                            // Moves onto the key element's content; eventType is
                                            // updated so the loop keeps tracking the parser's
                                            // position.
                                            eventType = xmlPullParser.next();
                                            // Reads the text only if it is non-empty, so an empty
                                            // key element keeps encryptionKey null.
                                            if (!TextUtils.isEmpty(xmlPullParser.getText())) {
                                                // Example: for <key>K</key> the parser moves to the
                                                // TEXT event "K", which is stored; the next pass
                                                // sees the END_TAG for key, which is not encryption,
                                                // and keeps going.
                                                configResponse.encryptionKey = xmlPullParser.getText();
                                            }
                                        } else if ("iv".equals(nestedTagName)) {
                                            eventType = xmlPullParser.next();
                                            if (!TextUtils.isEmpty(xmlPullParser.getText())) {
                                                configResponse.encryptionIv = xmlPullParser.getText();
                                            }
                                        }
                                        break;

                                    case XmlPullParser.END_TAG:
                                        if ("encryption".equals(nestedTagName)) {
                                            // leave the nested loop at the end of the encryption element
                                            eventType = XmlPullParser.END_DOCUMENT;
                                        }
                                        break;

                                    default:
                                        break;
                                }
                                // Skipping next() after the signal leaves the parser on the
                                // encryption end tag; the outer loop's own next() then moves past
                                // it, because eventType is overwritten there.
                                if (eventType != XmlPullParser.END_DOCUMENT) {
                                    eventType = xmlPullParser.next();
                                }
                            }
                        } else if ("asset-identification".equals(tagName)) {
                            // Walks forward reading only user_id; any other child start tag is
                            // passed over without reading its attributes.
                            int nestedEventType;
                            String nestedTagName;
                            // stops at the first end tag or at an asset-identification event
                            do {
                                nestedEventType = xmlPullParser.next();
                                nestedTagName = xmlPullParser.getName();

                                switch (nestedEventType) {
                                    case XmlPullParser.START_TAG:
                                        if ("user_id".equals(nestedTagName)) {
                                            // The result of next() is not stored, so
                                            // nestedEventType stays START_TAG and the loop
                                            // continues once more; the following next() lands on
                                            // the user_id end tag, which ends the loop. Example:
                                            // for
                                            // <asset-identification><user_id>u1</user_id></asset-identification>
                                            // assetUserId becomes "u1" and the outer loop resumes
                                            // after </user_id>.
                                            xmlPullParser.next();
                                            if (!TextUtils.isEmpty(xmlPullParser.getText())) {
                                                configResponse.assetUserId = xmlPullParser.getText();
                                            }
                                        }
                                        break;

                                    default:
                                        break;
                                }
                            } while (nestedEventType != XmlPullParser.END_TAG
                                    && !"asset-identification".equals(nestedTagName));
                        }

                        // This block sits outside the tag checks, so it runs after every start
                        // tag, including on first login when monitorServer holds its default, and
                        // resolves whatever monitorServer currently holds.
                        if (!TextUtils.isEmpty(configResponse.monitorServer)) {
                            try {
                                // Lookup is left to DeviceInfo.ipv4Address; each byte of the
                                // returned array becomes one dotted part.
                                byte[] ipAddress = DeviceInfo.ipv4Address(configResponse.monitorServer);
                                String ip = "";
                                for (int i = 0; i < ipAddress.length; i++) {
                                    // Masking with 0xFF makes signed bytes print as 0 to 255; for
                                    // example, byte -64 becomes "192".
                                    ip += Integer.toString(ipAddress[i] & 0xFF);
                                    if (i + 1 < ipAddress.length) {
                                        ip += '.';
                                    }
                                }
                                // The resolved dotted address replaces the name, so a later start
                                // tag resolves the dotted address again.
                                configResponse.monitorServer = ip;

                            } catch (Exception ex) {
                                // keep the server name as given when it cannot be resolved
                            }
                        }

                        break;

                    case XmlPullParser.END_TAG:
                        // End tags take the text since the element's start tag as its value. Empty
                        // text is skipped, so an empty element keeps the default or null.
                        if (!TextUtils.isEmpty(text)) {
                            // Each timing value below falls back to the same number used as its
                            // first-login default when the text is not a valid long.
                            if ("register".equals(tagName)) {
                                configResponse.register = text;
                            } else if ("slowstart".equals(tagName)) {
                                configResponse.slowStart = parseLongOrDefault(text, 10000L);
                            } else if ("comms".equals(tagName)) {
                                configResponse.commsTimeout = parseLongOrDefault(
                                        text, 60000L);
                            } else if ("holdoff".equals(tagName)) {
                                configResponse.holdoff = parseLongOrDefault(text, 5000L);
                            } else if ("holdoff_limit".equals(tagName)) {
                                configResponse.holdoffLimit = parseLongOrDefault(
                                        text, 600000L);
                            } else if ("errorentry".equals(tagName)) {
                                configResponse.errorEntry = parseLongOrDefault(text, 5000L);
                            } else if ("errorexit".equals(tagName)) {
                                configResponse.errorExit = parseLongOrDefault(text, 5000L);
                            } else if ("playbacksettle".equals(tagName)) {
                                configResponse.playbackSettle = parseLongOrDefault(
                                        text, 2000L);
                            } else if ("errorcontinue".equals(tagName)) {
                                configResponse.errorContinue = parseLongOrDefault(
                                        text, 60000L);
                            } else if ("key".equals(tagName)) {
                                // Set from the top-level key element only; the key element nested
                                // in encryption is handled by its own loop.
                                configResponse.key = text;
                            } else if ("limit".equals(tagName)) {
                                // 512 is used when the text is not a valid long; with no limit
                                // text at all the field stays null, since the default is not set
                                // on first login.
                                configResponse.limit = parseLongOrDefault(text, 512L);
                            } else if ("direct".equals(tagName)) {
                                // The direct element also supplies directActive and directSeverity
                                // from its attributes at its start tag.
                                configResponse.direct = text;
                            }
                        }
                        break;

                    default:
                        break;
                }
                // Also moves past the encryption end tag left by the nested loop above.
                eventType = xmlPullParser.next();
            }
        } catch (Exception e) {
            Log.e(TAG, "parseConfigResponse: Error while parsing XML", e);
            // Only a thrown exception clears valid; values parsed before the failure remain, mixed
            // with defaults or nulls.
            configResponse.valid = false;
        }
        return configResponse;
    }

    /**
     * Every call builds a new factory and parser, so no parser state is shared between parse
     * calls.
     */
    private static XmlPullParser createParser(String responseString)
            throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser myParser = factory.newPullParser();
        // With namespace processing off, getName returns the tag's full name including any prefix,
        // so a prefixed tag would not match the plain names compared in the parse methods.
        myParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null responseString makes StringReader throw here; each caller catches that as a parse
        // failure.
        myParser.setInput(new StringReader(responseString));
        return myParser;
    }

    /**
     * Returns defaultValue whenever Long.parseLong rejects the text: for example "abc", null,
     * "12.5", or "99999999999999999999", which overflows a long, all yield the default, while
     * "60000" yields 60000.
     */
    private static long parseLongOrDefault(String value, long defaultValue) {
        long longValue = defaultValue;
        try {
            longValue = Long.parseLong(value);
        } catch (NumberFormatException ex) {
            // Logged so a malformed value shows up without stopping the parse.
            Log.e(TAG, "Error while parsing long " + value, ex);
        }
        return longValue;
    }

    /**
     * Object holding information about an expected response to the login request.
     */
    static final class LoginResponse {
        /**
         * Raw text of the result element, or null if that element was present but empty.
         */
        String result;
        /**
         * Text of the id element, null until one is parsed.
         */
        String id;
        /**
         * Text of the config element, stored as a plain string.
         */
        String config;
        /**
         * True only when the result text matched "Success" ignoring case.
         */
        boolean success;

        LoginResponse() {
            // Defaults that stand when parsing fails or no result element is present.
            this.result = "Failure";
            this.success = false;
        }
    }

    /**
     * Object holding information about an expected response to the logout request.
     */
    static final class LogoutResponse {
        String result;
        boolean success;

        /**
         * Defaults that stand when parsing fails or no result element is present.
         */
        LogoutResponse() {
            this.result = "Failure";
            this.success = false;
        }
    }

    /**
     * Object holding information about an expected response to an event transfer request.
     */
    static final class EventSendResponse {
        /**
         * Values of the mirimon tag's attributes of the same names, stored unchanged.
         */
        String status;
        String version;
        String statusCode;

        EventSendResponse() {
            // Left as "failure" unless a mirimon tag carries a status attribute.
            this.status = "failure";
        }
    }

    /**
     * Object holding information about an expected response to the config request.
     */
    static final class ConfigResponse {
        /**
         * Filled by parseConfigResponse; every setting is boxed or an object so that null can mean
         * not supplied when defaults were not applied.
         */
        String version;
        String settings;
        String register;
        /**
         * Millisecond-style timing values parsed with parseLongOrDefault; a malformed value gives
         * that field's fallback rather than null.
         */
        Long commsTimeout;
        Long slowStart;
        Long holdoff;
        Long holdoffLimit;
        Long errorEntry;
        Long errorExit;
        Long playbackSettle;
        Long errorContinue;
        Boolean monitorActive;
        String monitorServer;
        Boolean metadataActive;
        String metadataUrl;
        Boolean debugActive;
        String debugUrl;
        Boolean setGetActive;
        String setGetUrl;
        Boolean heartbeatActive;
        /**
         * Severity fields hold the code from EventRecord.Severity.getCode for the constant named
         * in the response, or an EventDefaults code on first login.
         */
        Integer heartbeatSeverity;
        Long heartbeatInterval;
        Boolean locationActive;
        Integer locationSeverity;
        /**
         * 0 both when the response says "once" and when its interval is not a valid long.
         */
        Long locationInterval;
        Boolean ipAddressActive;
        Boolean macActive;
        Boolean cpuActive;
        Boolean memoryActive;
        Boolean networkActive;
        Integer networkSeverity;
        Boolean sessionActive;
        Integer sessionSeverity;
        Boolean dataActive;
        Integer dataSeverity;
        Boolean appActive;
        Integer appSeverity;
        Boolean qosActive;
        Integer qosSeverity;
        Boolean noneActive;
        Integer noneSeverity;
        Boolean directActive;
        Integer directSeverity;
        String direct;
        String key;
        String limitId;
        Long limit;
        Long keyId;
        String encryptionKey;
        String encryptionIv;
        String assetUserId;
        /**
         * Starts true and is cleared only when parseConfigResponse catches an exception.
         */
        boolean valid = true;
    }
}
