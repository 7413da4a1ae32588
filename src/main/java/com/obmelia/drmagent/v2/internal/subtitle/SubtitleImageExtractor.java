package com.obmelia.drmagent.v2.internal.subtitle;

import com.obmelia.drmagent.v2.internal.DRMAgentRuntime;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * A helper class to extract TTML text and image resources from DECE textFragment
 *
 */
public final class SubtitleImageExtractor
{
    /**
     * TAG
     */
    private static String tag = "TTMLExtractor";

    /**
     * Image page name format
     */
    private static String pageNameFormat = "urn:dece:container:subtitleimageindex:%d.png";

    /**
     * PNG signature bytes
     */
    static byte[] pngSignature =
    {
        (byte) 0x89, (byte) 0x50, (byte) 0x4E, (byte) 0x47,
        (byte) 0x0D, (byte) 0x0A, (byte) 0x1A, (byte) 0x0A
    };

    /**
     * Segment Encapsulation
     */
    public static final class Segment
    {
        /**
         * Segment data
         */
        public byte[] data;

        /**
         * Offset
         */
        public int offset;

        /**
         * Length
         */
        public int length;

        /**
         * Resource name
         */
        public String name;

        /**
         * Resource type
         */
        public int type;
    }

    /**
     * Segment type
     */
    public static final class SegmentType
    {
        /** Text segment */
        public final static int TEXT = 1;

        /** PNG image segment */
        public final static int IMAGE = 2;

        /** Value list */
        private static final int[] valueList =
        {
            SegmentType.TEXT,
            SegmentType.IMAGE
        };

        /**
         * Constructor
         */
        protected SegmentType()
        {
            // NOOP
        }
    }

    /**
     * Extract text and image from textFragment
     *
     * @param textFragment to parse
     *
     * @return the text segment followed by the image segments
     */
    public static List<Segment> extract(byte[] textFragment)
    {
        // argument check
        DRMAgentRuntime.checkNotNull("textFragment", textFragment);

        // An empty fragment is logged and rejected with an index exception.
        if (textFragment.length <= 0)
        {
            // fail fast
            String message = "Offset is not within textFragment boundaries: 0 <= 0 < " + textFragment.length;
            DRMAgentRuntime.log(SubtitleImageExtractor.tag, message);
            throw new ArrayIndexOutOfBoundsException(0);
        }
        else
        {
            if ((textFragment.length + 0) > textFragment.length)
            {
                String message = "Length in consideration with offset is not within textFragment boundaries: 0 <= " + (textFragment.length + 0) + " < " + textFragment.length;
                DRMAgentRuntime.log(SubtitleImageExtractor.tag, message);

            }

        }

        // loop vars
        int i;

        // locate the first PNG signature
        int pngIndex = findPngSignature(textFragment);

        // default
        boolean found_moov = false;
        boolean found_mdat = false;
        int moov = 0;
        // Without valid boxes the payload is the whole fragment. payload_length holds an end
        // index, not a count.
        int mdat = textFragment.length;
        int payload_offset = 0;
        int payload_length = textFragment.length;

        // find 'moof' and 'mdat' boxes
        for (i = 0; i + 3 < textFragment.length; ++i)
        {
            // set mdat if present
            if (textFragment[i] == 'm' && textFragment[i + 1] == 'd' && textFragment[i + 2] == 'a' && textFragment[i + 3] == 't')
            {
                Object[] args =
                {
                    i, (i - 4)
                };
                // A box's 4-byte size comes just before its type, so the box starts 4 bytes before
                // the match. Later matches overwrite this until both boxes are found.
                mdat = i - 4;
                found_mdat = true;
            }

            // set moof if present
            if (textFragment[i] == 'm' && textFragment[i + 1] == 'o' && textFragment[i + 2] == 'o' && textFragment[i + 3] == 'f')
            {
                Object[] args =
                {
                    i, (i - 4)
                };
                moov = i - 4;
                found_moov = true;
            }

            if (found_moov && found_mdat)
            {
                // all set, we may stop the search
                break;
            }
        }

        // Requiring moov >= 0 keeps readInt off negative indexes, and moov < mdat requires moof to
        // come before mdat. Otherwise the whole fragment stays the payload.
        if (found_moov && found_mdat && moov >= 0 && moov < mdat)
        {
            // obtain 'moof' and 'mdat' box sizes
            int a = readInt(textFragment, moov);
            int b = readInt(textFragment, mdat);
            Object[] args =
            {
                a
            };
            Object[] args1 =
            {
                b
            };

            // The moof box must end exactly where mdat begins, and the mdat size must cover at
            // least its 8-byte header and stay inside the array. For example, moof at 0 with size
            // 100 and mdat at 100 with size 50 give payload_offset 108 and payload_length 150.
            if (((moov + a) == mdat) && (b >= 8) && (b <= textFragment.length - mdat))
            {
                // the payload offset is where the actual XML starts
                payload_offset = mdat + 8;

                // payload ends with the 'mdat' box
                payload_length = (mdat + b);
            }
        }

        // only a PNG signature inside the payload marks the start of the images
        if (pngIndex < payload_offset || pngIndex >= payload_length)
        {
            // A signature outside the payload, for example inside moof, does not start images, and
            // the text then runs to the payload end.
            pngIndex = -1;
        }

        // text ends at the first PNG signature, or at the payload end if there is none
        int textLength = (pngIndex >= 0) ? pngIndex - payload_offset : payload_length - payload_offset;

        Object[] args270 =
        {
            moov, payload_offset, payload_length
        };

        // TTML text segment
        Segment textSegment = new Segment();
        // The segment shares the fragment array and is not copied. Offset and length select the
        // TTML text inside it.
        textSegment.type = SegmentType.TEXT;
        textSegment.data = textFragment;
        textSegment.length = textLength;
        textSegment.offset = payload_offset;

        // text segments...
        List<Segment> ret = new ArrayList<Segment>();

        // add text segment
        ret.add(textSegment);

        // add image segments
        if (pngIndex >= 0)
        {
            // The image region runs from the first signature to the payload end.
            ret.addAll(SubtitleImageExtractor.splitImages(textFragment, payload_offset + textLength, payload_length - (textLength + payload_offset)));
        }

        return ret;
    }

    /**
     * Split image from chunk
     *
     * @param bytes data
     * @param offset offset
     * @param length length
     * @return the image segments
     */
    private static List<Segment> splitImages(byte[] bytes, int offset, int length)
    {
        Object[] args =
        {
            offset, length
        };

        // looping variables
        int i, j;

        // location of PNG signatures
        List<Segment> ret = new ArrayList<Segment>();
        List<Integer> imageSegments = new ArrayList<Integer>();

        int dex = 1;
        boolean match = false;

        // A signature is only matched if at least one byte follows it within the region. Every
        // match starts a new image, so offsets come out in ascending order.
        for (i = offset; i < offset + length - pngSignature.length; ++i)
        {
            match = true;

            // check if our PNG signature is somewhere to be found
            for (j = 0; j < pngSignature.length; ++j)
            {
                if (bytes[i + j] != pngSignature[j])
                {
                    match = false;
                    break;
                }
            }

            // add signature to array of offsets
            if (match)
            {
                Object[] args1 =
                {
                    i
                };
                imageSegments.add(i);
            }
        }

        // transform offset of PNG signature into image segments
        for (ListIterator<Integer> iterator = imageSegments.listIterator(); iterator.hasNext();)
        {
            Segment image = new Segment();
            int start, end;

            // start index
            start = iterator.next();
            // The last image runs to the end of the region.
            end = (offset + length);

            // Step back after peeking so that the next image's start is read again on the next
            // pass.
            if (iterator.hasNext())
            {
                // get next image starting index
                end = iterator.next();

                // keep same value for next iteration
                iterator.previous();
            }

            Object[] args2 =
            {
                start, end, (end - start)
            };

            // Names are numbered from 1 in order of appearance, for example
            // "urn:dece:container:subtitleimageindex:1.png".
            image.name = String.format(SubtitleImageExtractor.pageNameFormat, dex++);
            image.length = (end - start);
            image.offset = start;
            image.data = bytes;
            image.type = SegmentType.IMAGE;

            ret.add(image);
        }

        return ret;
    }

    /**
     * Locate PNG signature within stream
     *
     * @param bytes to parse
     * @return A <code>int</code> defining the offset from where it was found, or -1 otherwise
     */
    private static int findPngSignature(byte[] bytes)
    {
        // loop vars
        int i;
        int j;

        boolean match = false;

        // look for PNG signature
        for (i = 0; i < bytes.length - pngSignature.length; ++i)
        {
            match = true;

            // check if our PNG signature is somewhere to be found
            for (j = 0; j < pngSignature.length; ++j)
            {
                if (bytes[i + j] != pngSignature[j])
                {
                    match = false;
                    break;
                }
            }

            if (match)
            {
                Object[] args =
                {
                    i
                };

                return i;
            }
        }

        // not found
        return -1;
    }

    /**
     * Read integer from chunk
     *
     * @param bytes data chunk
     * @param offset offset
     * @return the signed integer
     */
    private static int readInt(byte[] bytes, int offset)
    {
        // The caller must ensure offset through offset + 3 lie inside the array. Box offsets found
        // by the scan satisfy this, since the type follows.
        int ret = DRMAgentRuntime.toInt(new byte[]{
            bytes[offset],
            bytes[offset + 1],
            bytes[offset + 2],
            bytes[offset + 3]
        });

        return ret;
    }
}
