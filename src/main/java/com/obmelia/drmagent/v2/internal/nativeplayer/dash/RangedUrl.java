/*
 * Pairs a location with an optional range string; url holds a URL or a String depending on the
 * constructor, and range stays null for the String form.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer.dash;

import java.net.URL;

final class RangedUrl {

    public Object url;
    public String range;

    public RangedUrl(URL url, String range) {
        this.url = url;
        this.range = range;
    }

    public RangedUrl(String url) {
        this.url = url;
    }

    @Override
    public final String toString() {
        return "RangedURL{_url=" + this.url + ", _range=\'" + this.range + '\'' + '}';
    }
}
