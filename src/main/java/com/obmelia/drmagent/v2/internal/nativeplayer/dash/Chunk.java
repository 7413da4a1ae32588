package com.obmelia.drmagent.v2.internal.nativeplayer.dash;

/**
 * A piece of a DASH representation (a media segment or its index) and, once loaded, its bytes.
 */
class Chunk {

    final RangedUrl url;
    int _sequence;
    private byte[] data;

    Chunk(RangedUrl url) {
        this.url = url;
    }

    /**
     * null drops the data.
     */
    final void storeData(byte[] data) {
        this.data = data;
    }

    final byte[] getData() {
        return data;
    }

    final boolean isCached() {
        return data != null;
    }
}
