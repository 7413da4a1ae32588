/*
 * Pairs a region name with a Style, both as public mutable fields.
 */
package com.obmelia.drmagent.v2.subtitles;

public class Region {

	public String name;

	public Style style;
}
