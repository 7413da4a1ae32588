/*
 * Declares an empty type with no state or behaviour.
 */
package com.obmelia.drmagent.v2.subtitles;

public class Layout {
}
