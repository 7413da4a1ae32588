/*
 * Builds a tree of text pieces in which each fragment has optional text and optional child
 * fragments. getFullText joins a fragment's own text with each child's full text, depth first, and
 * caches the result; Subtitle.getText reads getFullText and getSpaceBefore to assemble a cue.
 */
package com.obmelia.drmagent.v2.subtitles;

import com.obmelia.drmagent.v2.internal.util.DrmRuntimeInit;

import java.util.ArrayList;
import java.util.List;

public class TextFragment {
	private String text;
	private boolean spaceBefore;
	private boolean breakBefore;
	private boolean breakAfter;
	/**
	 * Cache for getFullText; nothing resets it, so all children must be added before the first
	 * call.
	 */
	private String fullText;
	private boolean breakInside;
	private List<TextFragment> children;
	private Style style;

	public TextFragment(String text) {
		super();
		DrmRuntimeInit.checkArgument(text != null);
		this.text = text;
	}

	public TextFragment() {
	}

	/**
	 * Creates the child list on first use.
	 */
	public final void addChild(TextFragment child) {
		DrmRuntimeInit.checkArgument(true);
		if (children == null) {
			children = new ArrayList<>();
		}
		children.add(child);
	}

	public final boolean getSpaceBefore() {
		return spaceBefore;
	}

	public final void setSpaceBefore(boolean spaceBefore) {
		this.spaceBefore = spaceBefore;
	}

	public final String getText() {
		return text;
	}

	/**
	 * A fragment's own text comes before its children's, with no separator: text "a" with children
	 * "b" and "c" gives "abc". Null text adds nothing, so a fragment without text yields only its
	 * children's text, or "" if it has no children.
	 */
	public final String getFullText() {
		if (fullText == null) {
			final StringBuilder builder = new StringBuilder();
			if (text != null) {
				builder.append(text);
			}
			if (children != null && !children.isEmpty()) {
				for (TextFragment child : children) {
					builder.append(child.getFullText());
				}
			}

			fullText = builder.toString();
		}

		return fullText;
	}

	public final void setBreakBefore(boolean breakBefore) {
		this.breakBefore = breakBefore;
	}

	public final void setStyle(Style style) {
		this.style = style;
	}

	public final void setBreakAfter(boolean breakAfter) {
		this.breakAfter = breakAfter;
	}

	public final void setBreakInside(boolean breakInside) {
		this.breakInside = breakInside;
	}


}
