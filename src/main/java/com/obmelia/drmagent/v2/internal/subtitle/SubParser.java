/*
 * Parses frame-based subtitle lines of the form {start}{end}text into Subtitle objects. Frame
 * numbers are converted to milliseconds at a fixed 40 ms per frame, and the caller's offset is
 * added. The bytes are decoded with the charset Encoding.detect reports, as in SrtParser.
 */
package com.obmelia.drmagent.v2.internal.subtitle;

import com.obmelia.drmagent.v2.internal.DRMAgentRuntime;
import com.obmelia.drmagent.v2.subtitles.Interval;
import com.obmelia.drmagent.v2.subtitles.Subtitle;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SubParser
{

    private static String logTag = "SUBParser";

    /**
     * Returns null for null input and also when no line matches, so callers get null rather than
     * an empty list.
     */
    public static ArrayList<Subtitle> parse(byte[] subData, long offset) throws Exception
    {
        ArrayList<Subtitle> subtitles = null;

        // The pattern reads two frame numbers in braces, then any further brace groups, then the
        // text to the end of the line. The extra groups are consumed by the regex, and any braces
        // left inside the text are stripped below.
        if (subData != null)
        {
            // Subtitle text pattern
            Pattern subPattern = Pattern.compile( "\\{(\\d+)\\}\\{(\\d+)\\}(?:\\{[^\\}]*\\})*(.+)$", Pattern.MULTILINE );

            // first detect encoding
            String subString = null;

            Encoding encoding = Encoding.detect(subData);

            switch (encoding)
            {
                case UTF8:
                {
                    subString = new String(subData, "UTF-8");
                    break;
                }
                case UTF16_BE:
                case UTF16_LE:
                    subString = new String(subData, encoding == Encoding.UTF16_LE ? "UTF-16LE" : "UTF-16BE");
                    break;
                case UTF32_BE:
                case UTF32_LE:
                    subString = new String(subData, encoding == Encoding.UTF32_LE ? "UTF-32LE" : "UTF-32BE");
                    break;
                default:
                    subString = new String(subData);
                    break;
            }

            // Extract the subtitles

            final double frameDuration = 40;    // Fixed rate of 25 frames per second

            Matcher subEntry = subPattern.matcher(subString);

            subtitles = new ArrayList<Subtitle>();

            while (subEntry.find())
            {
                // For example, frame 250 with offset 1000 gives 1000 + 250 × 40 = 11000 ms; the
                // offset is cast to int before it is added.
                int startMillis = (int)offset + (int) (Integer.parseInt(subEntry.group(1)) * frameDuration),
                    endMillis = (int)offset + (int) (Integer.parseInt(subEntry.group(2)) * frameDuration);

                // Each | becomes a CRLF line break; unlike SrtParser, the text is not trimmed.
                Subtitle subtitle = new Subtitle(new Interval( startMillis, endMillis ), subEntry.group(3).replaceAll( "\\{.*?\\}", "" ).replaceAll( "\\|", "\r\n" ));

                subtitles.add(subtitle);

                if (DRMAgentRuntime.isDebugEnabled())
                {
                    new StringBuilder("Adding subtitle: ").append(subtitle);
                }
            }

            if (subtitles.isEmpty())
            {
                subtitles = null;
            }
        }

        return subtitles;
    }

}
