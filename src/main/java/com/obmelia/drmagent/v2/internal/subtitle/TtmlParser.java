/*
 * Turns a TTML fragment into Subtitle cues. The first segment is parsed as namespace-aware XML,
 * and the remaining segments are copied out as images keyed by name. Named styles are read first
 * in document order. collect then walks the body, passing begin and end times down the tree, and
 * emits one cue for each p element, and for each div with a background image; no further cues are
 * taken from below that element. Times are converted by time using the frameRate and tickRate
 * parameters, and the cues are sorted by start time before being returned.
 */
package com.obmelia.drmagent.v2.internal.subtitle;

import com.obmelia.drmagent.v2.subtitles.Interval;
import com.obmelia.drmagent.v2.subtitles.Style;
import com.obmelia.drmagent.v2.subtitles.Subtitle;
import com.obmelia.drmagent.v2.subtitles.TextFragment;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Parses a TTML (DFXP) document into timed cues: each p element with its text and styles, and each div that shows
 * one of the fragment's images (smpte:backgroundImage naming an image segment).
 */
public final class TtmlParser {

    /**
     * The tt elements, tts and ttp attributes and xml:id are looked up in exactly these
     * namespaces; anything in another namespace, or in none, is not seen.
     */
    private static final String TT = "http://www.w3.org/ns/ttml";
    private static final String STYLING = "http://www.w3.org/ns/ttml#styling";
    private static final String PARAMETER = "http://www.w3.org/ns/ttml#parameter";
    private static final String XML = "http://www.w3.org/XML/1998/namespace";

    /**
     * Groups 1 to 3 are hours, minutes and seconds, followed either by a fraction (group 4, dot
     * included, so it parses as a fraction of a second) or by :frames (group 5, which may be
     * fractional).
     */
    private static final Pattern CLOCK_TIME = Pattern.compile("(\\d+):(\\d+):(\\d+)(?:(\\.\\d+)|:(\\d+(?:\\.\\d+)?))?");
    /**
     * ms is listed after m, but matches() needs the whole string, so 500ms backtracks to the unit
     * ms.
     */
    private static final Pattern OFFSET_TIME = Pattern.compile("(\\d+(?:\\.\\d+)?)(h|m|s|ms|f|t)");

    private TtmlParser() {
    }

    /**
     * @param trackName the track the cues are for (used in errors)
     * @param segments the fragment's segments: the TTML text first, then its images
     * @param offset milliseconds added to every time
     * @param forced whether the cues are forced subtitles
     */
    public static List<Subtitle> parse(String trackName, List<SubtitleImageExtractor.Segment> segments, long offset, boolean forced) throws Exception {
        // segments must hold at least one element; the first is the TTML text.
        SubtitleImageExtractor.Segment text = segments.get(0);
        Map<String, byte[]> images = new HashMap<String, byte[]>();
        for (SubtitleImageExtractor.Segment segment : segments.subList(1, segments.size())) {
            // Copied out of the segment's buffer starting at segment.offset, so each image array
            // holds only its own bytes; a repeated name keeps the last image.
            byte[] image = new byte[segment.length];
            System.arraycopy(segment.data, segment.offset, image, 0, segment.length);
            images.put(segment.name, image);
        }

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Needed for getLocalName and the NS lookups below, which otherwise return null or find
        // nothing.
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Every external entity or DTD resolves to empty input, so nothing outside the document is
        // read.
        builder.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        Document document = builder.parse(new ByteArrayInputStream(text.data, text.offset, text.length));
        Element root = document.getDocumentElement();
        // Only the root's local name must be tt; its namespace is not checked.
        if (!"tt".equals(root.getLocalName())) {
            throw new IllegalArgumentException("Not a TTML document for track " + trackName + ": " + root.getNodeName());
        }
        String frameRate = root.getAttributeNS(PARAMETER, "frameRate");
        String tickRate = root.getAttributeNS(PARAMETER, "tickRate");
        // Index 0 is the frame rate, default 30, used for frame counts; index 1 is the tick rate,
        // default 1, used for ticks.
        double[] rates = {frameRate.isEmpty() ? 30 : Double.parseDouble(frameRate), tickRate.isEmpty() ? 1 : Double.parseDouble(tickRate)};

        Map<String, Style> styles = new HashMap<String, Style>();
        // All style elements anywhere, in document order; a style can only refer to styles already
        // in the map, and a repeated xml:id keeps the last.
        NodeList styleNodes = root.getElementsByTagNameNS(TT, "style");
        for (int i = 0; i < styleNodes.getLength(); i++) {
            Element element = (Element) styleNodes.item(i);
            styles.put(element.getAttributeNS(XML, "id"), readStyle(element, styles));
        }

        List<Subtitle> result = new ArrayList<Subtitle>();
        NodeList bodies = root.getElementsByTagNameNS(TT, "body");
        if (bodies.getLength() > 0) {
            // Only the first body is walked, starting at 0 with the open end Long.MAX_VALUE, which
            // stays open unless some element sets end or dur.
            collect((Element) bodies.item(0), 0, Long.MAX_VALUE, offset, rates, styles, images, forced, result);
        }
        // The walk yields cues in document order; Collections.sort is stable, so cues with equal
        // starts keep that order.
        Collections.sort(result, new Comparator<Subtitle>() {
            @Override
            public int compare(Subtitle a, Subtitle b) {
                return Long.compare(a.getInterval().getStart(), b.getInterval().getStart());
            }
        });
        return result;
    }

    private static void collect(Element element, long parentBegin, long parentEnd, long offset, double[] rates, Map<String, Style> styles,
                                Map<String, byte[]> images, boolean forced, List<Subtitle> result) {
        // begin and end count from the parent's begin, dur counts from this element's begin, and
        // with neither end nor dur the parent's end is inherited. Example: parent begin 10000 with
        // begin=2s and end=5s gives 12000 to 15000 ms.
        long begin = parentBegin + time(element.getAttribute("begin"), 0, rates);
        long end = element.hasAttribute("end") ? parentBegin + time(element.getAttribute("end"), 0, rates)
                : element.hasAttribute("dur") ? begin + time(element.getAttribute("dur"), 0, rates) : parentEnd;
        String name = element.getLocalName();

        String image = element.getAttributeNS("http://www.smpte-ra.org/schemas/2052-1/2010/smpte-tt", "backgroundImage");
        if ("p".equals(name) || "div".equals(name) && !image.isEmpty()) {
            // The offset is added to both ends except an open end, which stays Long.MAX_VALUE
            // instead of overflowing.
            Subtitle subtitle = new Subtitle(new Interval(begin + offset, end == Long.MAX_VALUE ? end : end + offset), (String) null);
            subtitle.setForced(forced);
            subtitle.setStyle(readStyle(element, styles));
            if (!image.isEmpty()) {
                // A leading # is dropped before looking up the segment name; an unknown name
                // passes null to setData.
                subtitle.setData(images.get(image.startsWith("#") ? image.substring(1) : image));
            } else {
                addText(element, subtitle, styles, false);
            }
            result.add(subtitle);
            // The cue element is not searched further, so a p nested in a cue div adds no cue of
            // its own.
            return;
        }
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                collect((Element) child, begin, end, offset, rates, styles, images, forced, result);
            }
        }
    }

    /**
     * Adds the element's text as fragments, whitespace collapsed; space tells whether a space comes before the next
     * text, and the result whether one comes after the last.
     */
    private static boolean addText(Element element, Subtitle subtitle, Map<String, Style> styles, boolean space) {
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                // Runs of whitespace, line breaks included, become one space before the space
                // flags are read.
                String value = child.getNodeValue().replaceAll("\\s+", " ");
                // A leading space carries over, and a trailing space from earlier text is already
                // held in space.
                space |= value.startsWith(" ");
                if (!value.trim().isEmpty()) {
                    TextFragment fragment = new TextFragment(value.trim());
                    // No space goes before the cue's first fragment.
                    fragment.setSpaceBefore(space && !subtitle.getFragments().isEmpty());
                    // Uses the style of the element directly holding the text, e.g. a span, with
                    // its own attributes over its referenced styles.
                    fragment.setStyle(readStyle(element, styles));
                    subtitle.addFragment(fragment);
                    space = value.endsWith(" ");
                }
            } else if (child instanceof Element && "br".equals(child.getLocalName())) {
                // The break is its own fragment, and space is cleared, so the text after it starts
                // without a space.
                TextFragment fragment = new TextFragment("\n");
                fragment.setBreakAfter(true);
                subtitle.addFragment(fragment);
                space = false;
            } else if (child instanceof Element) {
                // Nested elements such as span are read recursively with the running flag, so a
                // space across an element border is kept once.
                space = addText((Element) child, subtitle, styles, space);
            }
        }
        return space;
    }

    /**
     * The element's own tts attributes, over those of the styles it refers to.
     */
    private static Style readStyle(Element element, Map<String, Style> styles) {
        // Only this element's attributes are read; styles of parent elements are not inherited.
        Style style = new Style();
        style.id = element.getAttributeNS(XML, "id");
        style.color = attribute(element, "color");
        style.backgroundColor = attribute(element, "backgroundColor");
        style.fontFamily = attribute(element, "fontFamily");
        style.fontSize = attribute(element, "fontSize");
        style.origin = attribute(element, "origin");
        String value = attribute(element, "fontStyle");
        // The constant is the value uppercased, e.g. italic becomes ITALIC; a value with no such
        // constant makes valueOf throw IllegalArgumentException.
        style.fontStyle = value == null ? null : Style.FontStyle.valueOf(value.toUpperCase(Locale.ROOT));
        value = attribute(element, "fontWeight");
        style.fontWeight = value == null ? null : Style.FontWeight.valueOf(value.toUpperCase(Locale.ROOT));
        value = attribute(element, "textAlign");
        style.textAlign = value == null ? null : Style.TextAlign.valueOf(value.toUpperCase(Locale.ROOT));
        value = attribute(element, "textDecoration");
        style.textDecoration = value == null ? null : Collections.singletonList(Style.TextDecoration.fromString(value));
        // Each space-separated id found in the map is passed to fillDefaultsFrom in the order
        // listed; unknown ids are skipped.
        for (String reference : element.getAttribute("style").trim().split("\\s+")) {
            Style referred = styles.get(reference);
            if (referred != null) {
                style.fillDefaultsFrom(referred);
            }
        }
        return style;
    }

    private static String attribute(Element element, String name) {
        String value = element.getAttributeNS(STYLING, name);
        // getAttributeNS gives the empty string for a missing attribute, so empty is turned into
        // null for the callers' null checks.
        return value.isEmpty() ? null : value;
    }

    /**
     * @return the time expression in milliseconds (clock time hh:mm:ss.fff or hh:mm:ss:frames, or an offset such as
     * 1.5s, 500ms, 25f, 100t), or fallback when there is none
     */
    static long time(String expression, long fallback, double[] rates) {
        // Every caller here passes 0 as fallback, so a missing begin counts as 0; end and dur are
        // only read after hasAttribute.
        if (expression == null || expression.trim().isEmpty()) {
            return fallback;
        }
        expression = expression.trim();
        Matcher clock = CLOCK_TIME.matcher(expression);
        if (clock.matches()) {
            // Example: 00:01:02.5 gives 62 + 0.5 = 62.5 s, so 62500 ms; 00:00:01:15 at 30 fps
            // gives 1 + 15/30 = 1.5 s, so 1500 ms.
            double seconds = Long.parseLong(clock.group(1)) * 3600 + Long.parseLong(clock.group(2)) * 60 + Long.parseLong(clock.group(3));
            if (clock.group(4) != null) {
                seconds += Double.parseDouble(clock.group(4));
            } else if (clock.group(5) != null) {
                seconds += Double.parseDouble(clock.group(5)) / rates[0];
            }
            // Rounded to the nearest millisecond.
            return Math.round(seconds * 1000);
        }
        Matcher offsetTime = OFFSET_TIME.matcher(expression);
        if (offsetTime.matches()) {
            double value = Double.parseDouble(offsetTime.group(1));
            String unit = offsetTime.group(2);
            // f divides by the frame rate and t by the tick rate, e.g. 25f at 25 fps gives 1000
            // ms, and 100t at tick rate 10000 gives 10 ms.
            double factor = "h".equals(unit) ? 3600000 : "m".equals(unit) ? 60000 : "s".equals(unit) ? 1000 : "ms".equals(unit) ? 1
                    : "f".equals(unit) ? 1000 / rates[0] : 1000 / rates[1];
            return Math.round(value * factor);
        }
        // Any other form, such as a signed number or one without a unit, throws here.
        throw new IllegalArgumentException("Invalid TTML time expression: " + expression);
    }
}
