// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// the DASH manifest parser. It reads the periods, adaptation sets and representations of an MPD,
// each representation's segments from a SegmentTemplate (a fixed duration or a SegmentTimeline,
// given on the representation or its adaptation set), with their URIs resolved against the MPD.
package com.obmelia.android.exoplayer.c.a;

import android.util.Xml;

import com.obmelia.android.exoplayer.b.j;
import com.obmelia.android.exoplayer.i.k;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Only SegmentTemplate addressing is read: a Representation with no template on it or on its
 * adaptation set is dropped, and BaseURL, SegmentBase and SegmentList, which ExoPlayer's parser
 * handles, are ignored.
 */
public final class e implements k.Parser<d> {
	/**
	 * Years and months are not matched, so such durations give -1 here, while ExoPlayer's
	 * xs:duration parsing accepts them.
	 */
	private static final Pattern ISO_DURATION = Pattern.compile("P(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:([\\d.]+)S)?)?");

	/** A SegmentTemplate's attributes and timeline ({t, d, r} each). */
	private static final class Template {
		Map<String, String> attributes = new HashMap<>();
		List<long[]> timeline;
	}

	@Override
	public d parse(String url, InputStream in) throws IOException {
		try {
			XmlPullParser xml = Xml.newPullParser();
			xml.setInput(in, null);
			long totalMs = -1;
			List<f> periods = new ArrayList<>();
			List<Long> periodDurations = new ArrayList<>();
			List<a_2> sets = null;
			List<h> representations = null;
			Map<String, String> set = null, representation = null;
			Template setTemplate = null, representationTemplate = null, template = null;
			for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
				String name = xml.getName();
				if (event == XmlPullParser.START_TAG) {
					Map<String, String> attributes = attributes(xml);
					if (name.equals("MPD")) {
						totalMs = durationMs(attributes.get("mediaPresentationDuration"));
					} else if (name.equals("Period")) {
						sets = new ArrayList<>();
						periods.add(new f(sets));
						long durationMs = durationMs(attributes.get("duration"));
						periodDurations.add(durationMs >= 0 ? durationMs : totalMs - Math.max(0, durationMs(attributes.get("start"))));
					} else if (name.equals("AdaptationSet")) {
						set = attributes;
						setTemplate = null;
						representations = new ArrayList<>();
						sets.add(new a_2(representations));
					} else if (name.equals("Representation")) {
						representation = attributes;
						representationTemplate = null;
					} else if (name.equals("SegmentTemplate")) {
						template = new Template();
						template.attributes = attributes;
						if (representation != null) {
							representationTemplate = template;
						} else {
							setTemplate = template;
						}
					} else if (name.equals("SegmentTimeline")) {
						template.timeline = new ArrayList<>();
					} else if (name.equals("S")) {
						template.timeline.add(new long[] {number(attributes.get("t"), -1), number(attributes.get("d"), 0), number(attributes.get("r"), 0)});
					}
				} else if (event == XmlPullParser.END_TAG) {
					if (name.equals("Representation")) {
						Template used = representationTemplate != null ? representationTemplate : setTemplate;
						if (used != null) {
							representations.add(representation(url, set, representation, used, periodDurations.get(periodDurations.size() - 1)));
						}
						representation = null;
					} else if (name.equals("AdaptationSet")) {
						set = null;
					}
				}
			}
			return new d(totalMs, periods, periodDurations);
		} catch (XmlPullParserException e) {
			throw new IOException("Not an MPD: " + url, e);
		}
	}

	private static h representation(String url, Map<String, String> set, Map<String, String> attributes, Template template, long periodDurationMs) {
		Map<String, String> merged = new HashMap<>(set);
		merged.putAll(attributes);
		j format = new j(merged.get("id"), merged.get("mimeType"), (int) number(merged.get("width"), 0), (int) number(merged.get("height"), 0),
				(int) number(merged.get("bandwidth"), 0), merged.get("codecs"), merged.get("lang"));
		Map<String, String> values = template.attributes;
		long timescale = number(values.get("timescale"), 1);
		long number = number(values.get("startNumber"), 1);
		List<long[]> times = new ArrayList<>();
		List<g> segments = new ArrayList<>();
		if (template.timeline != null) {
			long time = 0;
			for (long[] s : template.timeline) {
				time = s[0] >= 0 ? s[0] : time;
				for (long repeat = 0; repeat <= s[2]; repeat++, time += s[1]) {
					times.add(new long[] {time * 1000000 / timescale, s[1] * 1000000 / timescale});
					segments.add(segment(url, values.get("media"), merged, number + times.size() - 1, time));
				}
			}
		} else {
			long duration = number(values.get("duration"), 0);
			for (long time = 0; duration > 0 && time * 1000 < periodDurationMs * timescale; time += duration) {
				times.add(new long[] {time * 1000000 / timescale, duration * 1000000 / timescale});
				segments.add(segment(url, values.get("media"), merged, number + times.size() - 1, time));
			}
		}
		g initialization = values.containsKey("initialization") ? segment(url, values.get("initialization"), merged, number, 0) : null;
		return new h.a(format, initialization, (int) number, times, segments);
	}

	private static g segment(String url, String template, Map<String, String> representation, long number, long time) {
		// Only plain $…$ identifiers are replaced; a format tag such as the %05d in $Number%05d$
		// is left as written, unlike ExoPlayer's URL templates.
		String path = template.replace("$RepresentationID$", representation.get("id")).replace("$Bandwidth$", String.valueOf(representation.get("bandwidth")))
				.replace("$Number$", String.valueOf(number)).replace("$Time$", String.valueOf(time));
		return new g(URI.create(url).resolve(path).toString(), 0, -1);
	}

	private static Map<String, String> attributes(XmlPullParser xml) {
		Map<String, String> attributes = new HashMap<>();
		for (int i = 0; i < xml.getAttributeCount(); i++) {
			attributes.put(xml.getAttributeName(i), xml.getAttributeValue(i));
		}
		return attributes;
	}

	private static long number(String value, long absent) {
		return value == null ? absent : Long.parseLong(value);
	}

	/** An ISO 8601 duration in ms, -1 when absent. */
	private static long durationMs(String value) {
		Matcher m = value == null ? null : ISO_DURATION.matcher(value);
		if (m == null || !m.matches()) {
			return -1;
		}
		double seconds = (m.group(1) != null ? Long.parseLong(m.group(1)) * 86400 : 0) + (m.group(2) != null ? Long.parseLong(m.group(2)) * 3600 : 0)
				+ (m.group(3) != null ? Long.parseLong(m.group(3)) * 60 : 0) + (m.group(4) != null ? Double.parseDouble(m.group(4)) : 0);
		return Math.round(seconds * 1000);
	}
}
