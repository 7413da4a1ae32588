package com.vallatia.whitebeam.cordova.subtitles;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class used for parsing subtitle xml.
 */
public class SubtitlesParser {
    public static List parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // nextTag moves to the root element, which must be TimedImages, or require throws
            // XmlPullParserException.
            parser.nextTag();
            List result = new ArrayList();
            parser.require(XmlPullParser.START_TAG, null, "TimedImages");
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                // Other elements are ignored. A missing s or e makes parseDouble throw
                // NullPointerException, and a missing or non-numeric x, y, h or w throws
                // NumberFormatException; SubtitlesLoader catches both. A missing i leaves the
                // source null.
                if (name.equals("I")) {
                    double startTime = Double.parseDouble(parser.getAttributeValue(null, "s"));
                    double endTime = Double.parseDouble(parser.getAttributeValue(null, "e"));
                    int posX = Integer.parseInt(parser.getAttributeValue(null, "x"));
                    int posY = Integer.parseInt(parser.getAttributeValue(null, "y"));
                    int height = Integer.parseInt(parser.getAttributeValue(null, "h"));
                    int width = Integer.parseInt(parser.getAttributeValue(null, "w"));
                    String source = parser.getAttributeValue(null, "i");
                    result.add(new Subtitle(startTime, endTime, posX, posY, height, width, source));
                }
            }
            return result;
        } finally {
            in.close();
        }
    }
}
