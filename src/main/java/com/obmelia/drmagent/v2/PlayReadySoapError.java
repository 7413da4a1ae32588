/*
 * Parses a SOAP fault message into seven string fields, using one XML pull parser that every
 * instance shares. The constructor walks the parser events and remembers the name of the latest
 * start tag. It stores each non-blank text node in the field whose tag name matches, so a later
 * match overwrites an earlier one. The whole parse runs under a lock on the class, because the
 * static factory and parser are created lazily and then reused. Any exception is logged and keeps
 * the fields already read, and a still-null fault code and fault string get defaults; the getters
 * just return the fields.
 */
package com.obmelia.drmagent.v2;

import com.obmelia.drmagent.v2.internal.DRMAgentRuntime;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PlayReadySoapError {

    /**
     * Created on the first construction and kept afterwards; it is only touched while the class
     * lock is held.
     */
    private static XmlPullParserFactory parserFactory;

    /**
     * Reused by every instance: setInput points it at a new message on each construction, so it
     * must never run two parses at once.
     */
    private static XmlPullParser parser;

    private String faultCode;

    private String faultString;

    private String faultActor;

    private String statusCode;

    private String serviceId;

    private String customData;
    
    private String redirectUrl;

    public PlayReadySoapError(String soapMessage) {
        try {
            // The lock covers the lazy creation of both statics and the whole parse, because the
            // shared parser keeps its position inside the current message.
            synchronized (PlayReadySoapError.class) {
            DRMAgentRuntime.logDebug("PlayReadySoapError",
                    "Attempting to parse SOAP Fault response");

            long startTime = System.currentTimeMillis();

            if (parserFactory == null) {
                parserFactory = XmlPullParserFactory.newInstance();
            }

            if (parser == null) {
                parser = parserFactory.newPullParser();
            }

            parser.setInput(new StringReader(soapMessage));

            DRMAgentRuntime.logDebug("PlayReadySoapError",
                    "Parser setup and initialized in "
                            + (System.currentTimeMillis() - startTime)
                            + " millisecond(s)");

            startTime = System.currentTimeMillis();

            int eventType;
            eventType = parser.getEventType();
            String currentTag = null;
            // Example: for <faultcode>soap:Server</faultcode>, START_TAG sets currentTag to
            // "faultcode", then the TEXT event stores "soap:Server" in faultCode. Tag names are
            // compared exactly, including case.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;

                case XmlPullParser.START_TAG:
                    // currentTag is not cleared on END_TAG, so text that follows a closing tag is
                    // still matched against the last tag that opened.
                    currentTag = parser.getName();
                    break;

                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    // Text that is only whitespace, such as the indentation between elements, is
                    // skipped so it cannot overwrite a field. A kept value is stored untrimmed.
                    if (text.trim().length() != 0 && text.trim().length() != 0) {
                        if (currentTag.compareTo("faultcode") == 0) {
                            this.faultCode = text;
                        }

                        else if (currentTag.compareTo("faultstring") == 0) {
                            this.faultString = text;
                        }

                        else if (currentTag.compareTo("faultactor") == 0) {
                            this.faultActor = text;
                        }

                        else if (currentTag.compareTo("StatusCode") == 0) {
                            this.statusCode = text;
                        }

                        else if (currentTag.compareTo("ServiceId") == 0) {
                            this.serviceId = text;
                        }

                        else if (currentTag.compareTo("CustomData") == 0) {
                            this.customData = text;
                        }
                        
                        else if (currentTag.compareTo("RedirectUrl") == 0) {
                            this.redirectUrl = text;
                        }
                    }
                    break;
                }
                // next() moves to the following event; reaching END_DOCUMENT ends the loop.
                eventType = parser.next();
            }

            DRMAgentRuntime.logDebug("PlayReadySoapError", "Soap fault parsed in "
                    + (System.currentTimeMillis() - startTime)
                    + " millisecond(s)");
            }
        }

        catch (Exception ex) {
            // Parser creation errors and malformed XML both land here, and fields filled before
            // the failure keep their values.
            DRMAgentRuntime.logError("PlayReadySoapError",
                    "Error while parsing soap fault message" + ex.getMessage(),
                    ex);

            // Set these here in the case where parameters couldn't be completed
            if (this.faultCode == null) {
                // The defaults apply only after a failure; a parse that succeeds but has no
                // faultcode or faultstring element leaves those fields null.
                this.faultCode = "500";
            }

            if (this.faultString == null) {
                this.faultString = "Internal Server Error";
            }
        }
    }

    /**
     * @return Returns the faultCode.
     */
    public final String getFaultCode() {
        return faultCode;
    }

    /**
     * @return Returns the faultString.
     */
    public final String getFaultString() {
        return faultString;
    }

    /**
     * @return Returns the faultActor.
     */
    public final String getFaultActor() {
        return faultActor;
    }

    /**
     * @return Returns the statusCode.
     */
    public final String getStatusCode() {
        return statusCode;
    }

    /**
     * @return Returns the serviceId
     */
    public final String getServiceId() {
        return serviceId;
    }

    /**
     * @return Returns the customData.
     */
    public final String getCustomData() {
        return customData;
    }


    /**
     * @return Returns the redirectUrl.
     */
    public final String getRedirectUrl() {
        return redirectUrl;
    }

}
