/*
 * Holds one timed cue: an Interval plus text that is given directly, given as a
 * SpannableStringBuilder, or built from TextFragments added with addFragment. getText resolves and
 * caches the text; equals, hashCode and toString all read it, and compareTo orders cues by
 * interval end.
 */
package com.obmelia.drmagent.v2.subtitles;

import android.text.SpannableStringBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class Subtitle implements Comparable {

	/**
	 * Cache for getText; addFragment clears it so the next read rebuilds the text.
	 */
	private String text;
	private Interval interval;
	private List<TextFragment> fragments;
	private Style style;
	private boolean forced;
	private byte[] data;
	private SpannableStringBuilder spannable;

	/**
	 * Leaves text null, so the first getText call fills it from the spannable.
	 */
	public Subtitle(Interval interval, SpannableStringBuilder spannable) {
		super();
		this.fragments = new ArrayList<>();
		this.spannable = spannable;
		this.interval = interval;
	}
	
	public Subtitle(final Interval interval, final String text) {
		super();
		this.fragments = new ArrayList<TextFragment>();
		this.text = text;
		this.interval = interval;
	}

	/**
	 * Zero-length span at 0 with no text; the cast selects the String constructor, since a bare
	 * null would be ambiguous.
	 */
	public Subtitle() {
		this(new Interval(0, 0), (String) null);
	}

	

	/**
	 * When nothing is cached, the spannable wins over the fragments, and with neither the result
	 * stays null. Fragments are joined with no separator except one space before each fragment
	 * flagged spaceBefore, so "Hi" followed by a flagged "there" gives "Hi there".
	 */
	public final String getText() {
		if (text == null) {
			if (spannable != null) {
				text = spannable.toString();
			}
			else if (fragments != null && !fragments.isEmpty()) {
				final StringBuilder fullText = new StringBuilder();
				for (ListIterator<TextFragment> iterator = fragments.listIterator(); iterator.hasNext();) {
					final TextFragment textFragment = iterator.next();
					final String fragmentText = textFragment.getFullText();
					if (textFragment.getSpaceBefore()) {
						fullText.append(' ');
					}

					fullText.append(fragmentText);
				}
				text = fullText.toString();
			}
		}
		return text;
	}

	/**
	 * Returns the live list, so fragments added through it bypass the cache reset in addFragment.
	 */
	public final List<TextFragment> getFragments() {
		return fragments;
	}

	public final Interval getInterval() {
		return interval;
	}

	@Override
	public int compareTo(Object o) {
		// Arguments are swapped relative to Interval.compareTo: ends 5 and 9 give -1, so the
		// earlier end sorts first.
		return ((Subtitle) o).interval.compareEnds(this.interval);
	}

	@Override
	public String toString() {
		return interval.getStart() + " - " +
				interval.getEnd() + ": " +
				getText();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Subtitle)) {
			return false;
		}

		final Subtitle subtitle = (Subtitle) o;

		// Compares getText(), together with the interval.
		if (getText() != null ? !getText().equals(subtitle.getText()) : subtitle.getText() != null) {
			return false;
		}
		if (interval != null ? !interval.equals(subtitle.interval) : subtitle.interval != null) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		int result;
		result = (getText() != null ? getText().hashCode() : 0);
		result = 31 * result + (interval != null ? interval.hashCode() : 0);
		return result;
	}

	/**
	 * Also discards text passed to the String constructor; from now on getText builds from the
	 * fragments unless a spannable is present.
	 */
	public final void addFragment(TextFragment fragment) {
		fragments.add(fragment);
		text = null;
	}

	public final void setInterval(Interval interval) {
		this.interval = interval;
	}

	public final void setStyle(Style style) {
		this.style = style;
	}

	public final void setData(byte[] data) {
		this.data = data;
	}

	public final boolean getForced() {
		return forced;
	}

	public final void setForced(boolean forced) {
		this.forced = forced;
	}
	
	/**
	 * One shared instance, so calling its setters changes it wherever it is used.
	 */
	public static final Subtitle EMPTY = new Subtitle();

}
