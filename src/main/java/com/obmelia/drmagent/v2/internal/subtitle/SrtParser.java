/*
 * Turns SRT or VTT text into Subtitle objects. The bytes are decoded with the charset
 * Encoding.detect picks, then split into blank-line-separated blocks. Each block is matched
 * against cuePattern to get its start, end and text, and the times are shifted by the caller's
 * offset in milliseconds.
 */
package com.obmelia.drmagent.v2.internal.subtitle;

import com.obmelia.drmagent.v2.internal.DRMAgentRuntime;
import com.obmelia.drmagent.v2.subtitles.Interval;
import com.obmelia.drmagent.v2.subtitles.Subtitle;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SrtParser
{

    private static String logTag = "SRTParser";

    public static final Pattern digitPattern = Pattern.compile("\\d+");
    /**
     * Groups 1 and 2 are the start and end timestamps, with hours optional and a comma or dot
     * before the fraction. Anything after them on the timing line is skipped, and group 3 takes
     * the rest of the block across line breaks because of DOTALL. find() locates the timing line
     * anywhere in the block.
     */
    public static final Pattern cuePattern = Pattern.compile("(?:^.*$)?((?:\\d+:)?\\d+:\\d+(?:,|\\.)\\d+) --> ((?:\\d+:)?\\d+:\\d+(?:,|\\.)\\d+).*?$(.*)", Pattern.DOTALL | Pattern.MULTILINE);

    /**
     * Returns null for null input and otherwise a list, possibly empty; blocks with no timing line
     * are skipped. Tags in angle brackets are removed, each | becomes a CRLF line break, and the
     * text is trimmed.
     */
    public static List<Subtitle> parse(byte[] srtData, long offset) throws Exception
    {
        List<Subtitle> subtitles = null;

        if (srtData != null)
        {
            String srtString = null;

            // first detect encoding
            Encoding encoding = Encoding.detect(srtData);

            switch (encoding)
            {
                case UTF8:
                {
                    srtString = new String(srtData, "UTF-8");
                    break;
                }
                case UTF16_BE:
                case UTF16_LE:
                    srtString = new String(srtData, encoding == Encoding.UTF16_LE ? "UTF-16LE" : "UTF-16BE");
                    break;
                case UTF32_BE:
                case UTF32_LE:
                    srtString = new String(srtData, encoding == Encoding.UTF32_LE ? "UTF-32LE" : "UTF-32BE");
                    break;
                default:
                    // Any encoding other than the UTF variants falls back to the platform default
                    // charset.
                    srtString = new String(srtData);
                    break;
            }

            // split string into cue blocks
            String[] stringsSplit = srtString.split( "(\\r?\\n\\s*){2,}" );

            subtitles = new ArrayList<Subtitle>();

            for (int i = 0; i < stringsSplit.length; i++ )
            {
                String line = stringsSplit[i];

                // match
                Matcher matches = cuePattern.matcher(line);

                if ( matches.find() )
                {
                    int startMillis = (int)offset + parseTimestamp(matches.group( 1 )),
                            endMillis = (int)offset + parseTimestamp( matches.group( 2 ) );

                    Subtitle subtitle = new Subtitle(new Interval( startMillis, endMillis ), matches.group( 3 ).replaceAll( "(?s)<.*?>", "" ).replaceAll( "\\|", "\r\n" ).trim());

                    subtitles.add(subtitle);

                    if (DRMAgentRuntime.isDebugEnabled())
                    {
                        new StringBuilder("Adding subtitle: ").append(subtitle);
                    }
                }
            }
        }

        return subtitles;
    }


    /**
     * Sums each run of digits times its place value. A timestamp shorter than ten characters is
     * taken to have no hours, so 01:02.500 starts at the minutes factor and gives 60000 + 2000 +
     * 500 = 62500; 00:01:02,500 gives the same value.
     */
    private static int parseTimestamp(String timestamp)
    {
        Matcher digits = digitPattern.matcher(timestamp);

        final int[] factors = { 3600000, 60000, 1000, 1 };

        int result = 0;
        int index = timestamp.length() < 10 ? 1 : 0;   // Short timestamps have no hour field

        while ( digits.find() )
            result += factors[ index++ ] * Integer.parseInt( digits.group() );

        return result;
    }


}
