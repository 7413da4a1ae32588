/*
 * Turns a map of metadata parameters into an XML import document string. On-demand content gets a
 * vods layout, and the linear, PVR, network PVR and broadcast types get a channels layout.
 * buildXml writes the declaration, a root element and a time-stamped export_metadata block, fills
 * the body from the map, then calls appendSource before closing. Values pass through escape, and
 * fixed keys are read with lookupParam, which tries lower-case and then upper-case spellings.
 */
package tv.qualelor.agent;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Set;

final class XmlBuilder implements PlayerConstants {
    public static final String TAG = XmlBuilder.class.getSimpleName();

    private XmlBuilder() {
    }

    /**
     * A null or empty map returns an empty string. Any other content type gets only the
     * declaration and export_metadata, with no root element.
     */
    static String buildXml(Map<String, String> params, ContentType contentType, ReferenceType referenceType) {
        boolean titleAdded = false;
        StringBuilder xml = new StringBuilder();
        if (params != null && params.size() > 0) {
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            if (contentType == ContentType.ON_DEMAND) {
                xml.append("<vods xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns='http://www.vendor.example' xsi:schemaLocation='http:/www.vendor.example  vod_import.xsd' schemaVersion=\"0.5.0\">");
            } else if (contentType == ContentType.LINEAR_CHANNEL || contentType == ContentType.PVR || contentType == ContentType.NETWORK_PVR || contentType == ContentType.BROADCAST_CHANNEL) {
                xml.append("<channels xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns='http://www.vendor.example' xsi:schemaLocation='http:/www.vendor.example  vod_import.xsd' schemaVersion=\"0.5.0\">");
            }

            // One clock reading feeds both epoch fields, cut to whole seconds; for example,
            // 12345678 ms gives 12345.
            long currentTime = System.currentTimeMillis();
            xml.append("<export_metadata>");
            xml.append("<file_generation_system>v2API</file_generation_system>");
            xml.append("<file_generation_utc_epoch>" + currentTime / 1000L + "</file_generation_utc_epoch>");
            // getRawOffset is in milliseconds and ignores daylight saving, so a zone one hour
            // ahead of UTC writes 3600 in any season.
            int utcOffset = (new GregorianCalendar()).getTimeZone().getRawOffset();
            xml.append("<file_generation_tz_offset>" + utcOffset / 1000 + "</file_generation_tz_offset>");
            xml.append("<effective_from_utc_epoch>" + currentTime / 1000L + "</effective_from_utc_epoch>");
            xml.append("<import_type>COMPLETE_KEEP_HISTORY</import_type>");
            xml.append("</export_metadata>");
            if (contentType == ContentType.ON_DEMAND) {
                xml.append("<vod>");
                // If the key is missing, lookupParam returns null, escape passes it through, and
                // concatenation writes the text null.
                xml.append("<external_programme_ref>" + escape(lookupParam("external_programme_ref".toString(), params)) + "</external_programme_ref>");
                Set<Map.Entry<String, String>> entries = params.entrySet();
                StringBuilder extraFields = new StringBuilder();
                String track = null;
                String trackNumber = null;
                String album = null;
                String artist = null;
                String programmeLabel = null;

                for (Map.Entry<String, String> entry : entries) {
                    String key = String.valueOf(entry.getKey());
                    String value = String.valueOf(entry.getValue());
                    // The reference key, already written above, is skipped; the comparison ignores
                    // case.
                    if (!"external_programme_ref".toString().equalsIgnoreCase(key)) {

                        // The URL key is matched with equals, so only its exact spelling is held
                        // back for appendSource. Other casings fall through and can become extra
                        // elements.
                        if (!MetadataField.URL.toString().equals(key)) {
                            if (MetadataField.ARTIST.toString().equalsIgnoreCase(key)) {
                                artist = value;
                            } else if (MetadataField.ALBUM.toString().equalsIgnoreCase(key)) {
                                album = value;
                            } else if (MetadataField.TRACK.toString().equalsIgnoreCase(key)) {
                                track = value;
                            } else if (MetadataField.TRACK_NUMBER.toString().equalsIgnoreCase(key)) {
                                trackNumber = value;
                            } else if (MetadataField.PROGRAMME_LABEL.toString().equalsIgnoreCase(key)) {
                                programmeLabel = value;
                            } else {
                                // Any other parameter becomes an element named after its key
                                extraFields.append("<" + escape(key.toLowerCase()) + ">" + escape(value) + "</" + escape(key.toLowerCase()) + ">");
                            }
                        }
                    }
                }

                // All four parts are needed. Hyphens inside each part become underscores so that
                // only the separators contain " - "; for example, artist X-Y, album Z, number 3
                // and track W give X_Y - Z - 3 - W.
                if (track != null && album != null && artist != null && trackNumber != null) {
                    xml.append("<programme_label>");
                    xml.append(escape(artist.replace("-", "_")));
                    xml.append(" - ");
                    xml.append(escape(album.replace("-", "_")));
                    xml.append(" - ");
                    xml.append(escape(trackNumber.replace("-", "_")));
                    xml.append(" - ");
                    xml.append(escape(track.replace("-", "_")));
                    xml.append("</programme_label>");
                    titleAdded = true;
                }

                if (!titleAdded && programmeLabel != null) {
                    xml.append("<programme_label>");
                    xml.append(escape(programmeLabel));
                    xml.append("</programme_label>");
                    titleAdded = true;
                }

                xml.append(extraFields);
                if (!titleAdded && params.containsKey(MetadataField.PROGRAMME_LABEL.toString())) {
                    xml.append("<programme_label>");
                    xml.append(escape(lookupParam(MetadataField.PROGRAMME_LABEL.toString(), params)));
                    xml.append("</programme_label>");
                }

                appendSource(params, referenceType, xml);
                xml.append("</vod>");
                xml.append("</vods>");
            } else if (contentType == ContentType.LINEAR_CHANNEL || contentType == ContentType.PVR || contentType == ContentType.NETWORK_PVR || contentType == ContentType.BROADCAST_CHANNEL) {
                // Missing keys come back null and are written as the text null, because
                // StringBuilder.append prints null that way.
                xml.append("<channel_group><full_label>").append(escape(lookupParam(LabelType.FULL_LABEL.toString(), params))).append("</full_label>").append("<short_label>").append(escape(lookupParam(LabelType.SHORT_LABEL.toString(), params))).append("</short_label>").append("<channel_variants>").append("<channel_variant>").append("<consumption_channel_ref>").append(escape(lookupParam("external_channel_ref", params))).append("</consumption_channel_ref>").append("<full_label>").append(escape(lookupParam(LabelType.FULL_LABEL.toString(), params))).append("</full_label>").append("<short_label>").append(escape(lookupParam(LabelType.SHORT_LABEL.toString(), params))).append("</short_label>").append("<epg_digits>").append(escape(lookupParam(LabelType.EPG_DIGITS.toString(), params))).append("</epg_digits>");
                appendSource(params, referenceType, xml);
                xml.append("</channel_variant>").append("</channel_variants>").append("</channel_group>").append("</channels>");
            }
        }

        return xml.toString();

    }

    /**
     * Writes nothing unless a non-empty URL parameter exists and the reference type is URL.
     */
    private static void appendSource(Map<String, String> params, ReferenceType referenceType, StringBuilder xml) {
        String url = lookupParam(MetadataField.URL.toString(), params);
        if (!TextUtils.isEmpty(url) && ReferenceType.URL == referenceType) {

            URL parsedUrl = null;
            try {
                parsedUrl = new URL(url);
            } catch (MalformedURLException ex) {
                // Not a valid URL; the raw string is used as the address below
            }

            String address;
            if (parsedUrl != null) {
                StringBuilder addressBuilder = new StringBuilder();
                // Host and file are joined with no scheme or port; for scheme http, host h, port
                // 8080 and path /a?x=1, the address is h/a?x=1.
                address = addressBuilder.append(parsedUrl.getHost()).append(parsedUrl.getFile()).toString();
            } else {
                address = url;
            }

            String port;
            if (parsedUrl != null) {
                StringBuilder portBuilder = new StringBuilder();
                // getPort returns -1 when the URL names no port, which gives <port>-1</port>.
                port = portBuilder.append("<port>").append(parsedUrl.getPort()).append("</port>").toString();
            } else {
                port = "<port/>";
            }

            String protocol;
            if (parsedUrl != null) {
                protocol = parsedUrl.getProtocol().toUpperCase();
            } else {
                protocol = "reference";
            }

            // protocol is written after </source> as a sibling, not inside it. port is already a
            // complete element and is not escaped.
            xml.append("<source>").append("<address>").append(escape(address)).append("</address>").append(port).append("</source>").append("<protocol>").append(escape(protocol)).append("</protocol>");

        }

    }

    private static String escape(String text) {
        // htmlEncode replaces characters such as <, >, & and quotes with entities; null stays
        // null.
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    // Looks the key up in lower case first, then in upper case
    private static String lookupParam(String key, Map<String, String> params) {
        // Only the fully lower-case and fully upper-case spellings are tried, so a key stored in
        // mixed case, such as Full_Label, is not found and null is returned.
        String value = params.get(key.toLowerCase());
        if (value == null) {
            value = params.get(key.toUpperCase());
        }

        return value;
    }
}
