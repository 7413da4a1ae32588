/*
 * Holds a private map of string keys to objects and prints itself as that map's text.
 */
package com.obmelia.drmagent.v2.mediaplayer;

import java.util.HashMap;
import java.util.Map;

public final class MediaFormat {

    private Map<String, Object> mEntries = new HashMap<String, Object>();

    @Override
    public final String toString() {

        return mEntries.toString();

    }

}
