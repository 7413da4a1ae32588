/*
 * Turns MPD text into representations keyed by id. Each gets its timescale, an initialization URL
 * and one chunk per segment, with URLs resolved against the MPD's URL. The expected order of calls
 * is setSource, then parse, then reading dynamic and representations. isValid tells whether the
 * MPD needs to be fetched again. Each new DashRepresentation is given the previous map passed in
 * at construction. The XML is parsed with entity expansion, external entities and external DTD
 * loading turned off.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer.dash;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMAgentImpl;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Parses an MPD into representations with their chunks (SegmentTemplate, with a SegmentTimeline
 * or a fixed duration). A dynamic MPD stays valid for its minimumUpdatePeriod.
 */
final class DashParser {

    /**
     * Only the hour, minute and second parts are matched. "PT1H2M3.5S" gives 3723.5 s, while a
     * form with a day part such as "P1DT2H" does not match and counts as 0.
     */
    private static final Pattern DURATION = Pattern.compile("PT(?:([\\d.]+)H)?(?:([\\d.]+)M)?(?:([\\d.]+)S)?");

    /**
     * Taken from the type attribute on each parse.
     */
    boolean dynamic;
    /**
     * Replaced as a whole at the end of parse, so a parse that throws midway leaves the previous
     * map in place.
     */
    Map<String, DashRepresentation> representations = new LinkedHashMap<String, DashRepresentation>();
    private final Map<String, DashRepresentation> previous;
    private URL url;
    private String source;
    /**
     * Only lowered for a dynamic MPD with minimumUpdatePeriod, so a static MPD stays valid once a
     * source is set.
     */
    private long validUntil = Long.MAX_VALUE;

    DashParser(DRMAgentImpl agent, Map<String, DashRepresentation> previous) {
        this.previous = previous;
    }

    /**
     * Only stores the text; parse must be called afterwards.
     */
    final void setSource(URL url, String mpd) {
        this.url = url;
        this.source = mpd;
    }

    final boolean isValid() {
        // Example: minimumUpdatePeriod PT2S parsed at time T keeps the MPD valid until T + 2000
        // ms.
        return source != null && System.currentTimeMillis() < validUntil;
    }

    /**
     * Without a source yet (set by the segment source) nothing is parsed.
     */
    final void parse() throws Exception {
        if (source == null) {
            return;
        }
        Element mpd;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Entity expansion and external entities or DTDs are switched off before parsing the
            // UTF-8 bytes.
            factory.setExpandEntityReferences(false);
            disable(factory, "http://xml.org/sax/features/external-general-entities");
            disable(factory, "http://xml.org/sax/features/external-parameter-entities");
            disable(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
            mpd = factory.newDocumentBuilder().parse(new ByteArrayInputStream(source.getBytes("UTF-8"))).getDocumentElement();
        } catch (Exception e) {
            // Any setup or XML error is reported as a descriptor parse error, with the cause kept.
            throw new DRMAgentException("Not an MPD: " + e.getMessage(), DRMError.MEDIA_DESCRIPTOR_PARSE_ERROR, e);
        }
        dynamic = "dynamic".equals(mpd.getAttribute("type"));
        if (dynamic && !mpd.getAttribute("minimumUpdatePeriod").isEmpty()) {
            validUntil = System.currentTimeMillis() + (long) (seconds(mpd.getAttribute("minimumUpdatePeriod")) * 1000);
        }
        // A missing or unmatched duration gives 0. That yields no fixed-duration chunks, and a
        // negative repeat on the last S entry then produces none either.
        double total = seconds(mpd.getAttribute("mediaPresentationDuration"));
        Map<String, DashRepresentation> result = new LinkedHashMap<String, DashRepresentation>();
        // Walks Period, AdaptationSet and Representation in document order. A later representation
        // with the same id replaces the earlier one but keeps its first position in the map.
        for (Element period : children(mpd, "Period")) {
            for (Element set : children(period, "AdaptationSet")) {
                for (Element r : children(set, "Representation")) {
                    DashRepresentation rep = new DashRepresentation(r.getAttribute("id"), previous);
                    // These attributes fall back to the AdaptationSet (id and bandwidth do not).
                    // An empty codecs becomes null, and a missing width or height becomes 0.
                    rep.mimeType = attr(r, set, "mimeType");
                    rep.codecs = attr(r, set, "codecs").isEmpty() ? null : attr(r, set, "codecs");
                    rep.language = attr(r, set, "lang");
                    rep.bitRate = (int) number(r.getAttribute("bandwidth"));
                    rep.width = (int) number(attr(r, set, "width"));
                    rep.height = (int) number(attr(r, set, "height"));
                    // The Representation's own template wins over the AdaptationSet's. A
                    // representation with neither gets no chunks.
                    Element template = first(r, "SegmentTemplate") != null ? first(r, "SegmentTemplate") : first(set, "SegmentTemplate");
                    if (template != null) {
                        addChunks(rep, template, total);
                    }
                    result.put(rep.name, rep);
                }
            }
        }
        representations = result;
    }

    private void addChunks(DashRepresentation rep, Element template, double total) throws Exception {
        // A missing or zero timescale becomes 1, so durations are then read as plain seconds.
        rep.timescale = (int) Math.max(1, number(template.getAttribute("timescale")));
        String media = template.getAttribute("media");
        if (!template.getAttribute("initialization").isEmpty()) {
            // Filled with number 0 and time 0, then resolved against the MPD URL.
            rep.initialization = new RangedUrl(new URL(url, fill(template.getAttribute("initialization"), rep, 0, 0)), null);
        }
        // Defaults to 1 when startNumber is absent.
        long number = template.getAttribute("startNumber").isEmpty() ? 1 : (long) number(template.getAttribute("startNumber"));
        Element timeline = first(template, "SegmentTimeline");
        if (timeline != null) {
            long t = 0;
            java.util.List<Element> entries = children(timeline, "S");
            for (int i = 0; i < entries.size(); i++) {
                Element s = entries.get(i);
                // Without t, an entry starts where the previous one ended, because t advances with
                // each chunk.
                t = s.getAttribute("t").isEmpty() ? t : (long) number(s.getAttribute("t"));
                long d = (long) number(s.getAttribute("d"));
                // A missing r is 0, which means one segment.
                long r = (long) number(s.getAttribute("r"));
                if (r < 0 && d > 0) {
                    long end = i + 1 < entries.size() && !entries.get(i + 1).getAttribute("t").isEmpty()
                            ? (long) number(entries.get(i + 1).getAttribute("t")) : (long) (total * rep.timescale);
                    // Rounds up so the last segment reaches the end. Example: timescale 1000,
                    // total 10 s, t=0, d=2000, r=-1 on the last entry gives end 10000 and r =
                    // 11999/2000 - 1 = 4, so five chunks at 0, 2000, ..., 8000.
                    r = (end - t + d - 1) / d - 1;
                }
                // The segment number keeps counting across all S entries.
                for (; r >= 0; r--, t += d, number++) {
                    rep.addChunk(t, d, new RangedUrl(new URL(url, fill(media, rep, number, t)), null));
                }
            }
        } else {
            long d = (long) number(template.getAttribute("duration"));
            // Example: duration 4000, timescale 1000, total 10 s gives chunks at t = 0, 4000 and
            // 8000, numbered 1, 2 and 3. A missing duration gives none.
            for (long t = 0; d > 0 && t < total * rep.timescale; t += d, number++) {
                rep.addChunk(t, d, new RangedUrl(new URL(url, fill(media, rep, number, t)), null));
            }
        }
    }

    private static String fill(String template, DashRepresentation rep, long number, long time) {
        // Only the plain identifiers are replaced. Width forms such as $Number%05d$ stay as
        // written.
        return template.replace("$RepresentationID$", rep.name).replace("$Bandwidth$", String.valueOf(rep.bitRate))
                .replace("$Number$", String.valueOf(number)).replace("$Time$", String.valueOf(time));
    }

    private static void disable(DocumentBuilderFactory factory, String feature) {
        try {
            factory.setFeature(feature, false);
        } catch (Exception e) {
            // features this parser does not know are left at their defaults
        }
    }

    private static String attr(Element e, Element parent, String name) {
        // The element's own attribute wins, and an empty value counts as absent.
        return e.getAttribute(name).isEmpty() ? parent.getAttribute(name) : e.getAttribute(name);
    }

    private static double number(String v) {
        // Non-numeric text throws NumberFormatException, which parse lets through rather than
        // wrapping.
        return v == null || v.isEmpty() ? 0 : Double.parseDouble(v);
    }

    private static double seconds(String iso) {
        Matcher m = DURATION.matcher(iso);
        // Unmatched text counts as 0, and absent groups reach number as null and add 0.
        if (!m.matches()) {
            return 0;
        }
        return number(m.group(1)) * 3600 + number(m.group(2)) * 60 + number(m.group(3));
    }

    private static Element first(Element parent, String tag) {
        java.util.List<Element> c = children(parent, tag);
        return c.isEmpty() ? null : c.get(0);
    }

    private static java.util.List<Element> children(Element parent, String tag) {
        java.util.List<Element> result = new java.util.ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            // Only direct children are checked. This factory is not namespace-aware, so
            // getLocalName is null and the tag name is compared instead.
            if (n instanceof Element && tag.equals(((Element) n).getLocalName() != null ? ((Element) n).getLocalName() : ((Element) n).getTagName())) {
                result.add((Element) n);
            }
        }
        return result;
    }
}
