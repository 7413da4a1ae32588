/*
 * Collects text and layout attributes as public mutable fields in which null means unset, and
 * fillDefaultsFrom copies a defaults style's values into those unset fields. Nested enums hold the
 * allowed values, and three of them parse camelCase tokens in fromString before falling back to
 * valueOf on the upper-cased text. equals and hashCode compare by value, so styles built
 * separately from the same attributes match.
 */
package com.obmelia.drmagent.v2.subtitles;

import java.util.List;
import java.util.Locale;

public class Style {

	public String id;

	public String fontFamily;

	public String fontSize;

	public Integer lineHeight;

	public Style.FontStyle fontStyle;

	public Style.FontWeight fontWeight;

	public String color;

	public Style.TextAlign textAlign;

	public Style.Direction direction;

	public String padding;

	public Style.WrapOption wrapOption;

	public Style.WritingMode writingMode;

	public String backgroundColor;

	public String textOutline;

	public Float opacity;

	public Style.Display display;

	public Style.DisplayAlign displayAlign;

	/**
	 * Can hold several decorations at once, for example underline and overline together, unlike
	 * the single-valued enum fields.
	 */
	public List<Style.TextDecoration> textDecoration;

	public Style.ShowBackground showBackground;

	public String backgroundImage;

	public String origin;

	public Integer zIndex;

	public Style.Visibility visibility;

	/**
	 * Fills only fields that are null, so values already set win over defaults; id, lineHeight,
	 * direction, display and writingMode are never copied. defaults is read only for unset fields,
	 * so a null argument fails as soon as any such field is unset. Example: color "red" and
	 * fontSize unset, with defaults color "white" and fontSize "1c", end as "red" and "1c".
	 */
	public final void fillDefaultsFrom(Style defaults) {
		if (backgroundColor == null) {
			backgroundColor = defaults.backgroundColor;
		}
		if (color == null) {
			color = defaults.color;
		}
		if (fontFamily == null) {
			fontFamily = defaults.fontFamily;
		}
		if (fontStyle == null) {
			fontStyle = defaults.fontStyle;
		}
		if (fontSize == null) {
			fontSize = defaults.fontSize;
		}
		if (fontWeight == null) {
			fontWeight = defaults.fontWeight;
		}
		if (zIndex == null) {
			zIndex = defaults.zIndex;
		}
		if (textAlign == null) {
			textAlign = defaults.textAlign;
		}
		if (displayAlign == null) {
			displayAlign = defaults.displayAlign;
		}
		if (showBackground == null) {
			showBackground = defaults.showBackground;
		}
		if (backgroundImage == null) {
			backgroundImage = defaults.backgroundImage;
		}
		if (origin == null) {
			origin = defaults.origin;
		}
		// Takes the defaults' list object itself, so a later change to that list shows in both
		// styles.
		if (textDecoration == null) {
			textDecoration = defaults.textDecoration;
		}
		if (textOutline == null) {
			textOutline = defaults.textOutline;
		}
		if (visibility == null) {
			visibility = defaults.visibility;
		}
		if (opacity == null) {
			opacity = defaults.opacity;
		}
		if (wrapOption == null) {
			wrapOption = defaults.wrapOption;
		}
		if (padding == null) {
			padding = defaults.padding;
		}
	}

	/**
	 * Labels fields with an m prefix and leaves out opacity, showBackground, backgroundImage,
	 * origin and visibility.
	 */
	@Override
	public String toString() {
		return "Style{" +
				"mBackgroundColor='" + backgroundColor + '\'' +
				", mId='" + id + '\'' +
				", mFontFamily='" + fontFamily + '\'' +
				", mFontSize='" + fontSize + '\'' +
				", mFontStyle=" + fontStyle +
				", mFontWeight=" + fontWeight +
				", mLineHeight=" + lineHeight +
				", mColor='" + color + '\'' +
				", mTextOutline='" + textOutline + '\'' +
				", mTextAlign=" + textAlign +
				", mDirection=" + direction +
				", mTextDecoration=" + textDecoration +
				", mDisplay=" + display +
				", mDisplayAlign=" + displayAlign +
				", mPadding='" + padding + '\'' +
				", mWrapOption=" + wrapOption +
				", mWritingMode=" + writingMode +
				", mZIndex=" + zIndex +
				"} " + super.toString();
	}

	/**
	 * Checks the same fields that hashCode mixes, which keeps the two consistent; opacity is in
	 * neither, so styles that differ only in opacity are equal. Enum fields compare by identity,
	 * and the list compares element by element.
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Style)) {
			return false;
		}

		final Style style = (Style) o;

		if (backgroundColor != null ? !backgroundColor.equals(style.backgroundColor) : style.backgroundColor != null) {
			return false;
		}
		if (color != null ? !color.equals(style.color) : style.color != null) {
			return false;
		}
		if (direction != style.direction) {
			return false;
		}
		if (display != style.display) {
			return false;
		}
		if (displayAlign != style.displayAlign) {
			return false;
		}
		if (origin != null ? !origin.equals(style.origin) : style.origin != null) {
			return false;
		}
		if (fontFamily != null ? !fontFamily.equals(style.fontFamily) : style.fontFamily != null) {
			return false;
		}
		if (fontSize != null ? !fontSize.equals(style.fontSize) : style.fontSize != null) {
			return false;
		}
		if (fontStyle != style.fontStyle) {
			return false;
		}
		if (fontWeight != style.fontWeight) {
			return false;
		}
		if (id != null ? !id.equals(style.id) : style.id != null) {
			return false;
		}
		if (lineHeight != null ? !lineHeight.equals(style.lineHeight) : style.lineHeight != null) {
			return false;
		}
		if (backgroundImage != null ? !backgroundImage.equals(style.backgroundImage) : style.backgroundImage != null) {
			return false;
		}
		if (padding != null ? !padding.equals(style.padding) : style.padding != null) {
			return false;
		}
		if (showBackground != style.showBackground) {
			return false;
		}
		if (textAlign != style.textAlign) {
			return false;
		}
		if (textDecoration != null ? !textDecoration.equals(style.textDecoration) : style.textDecoration != null) {
			return false;
		}
		if (textOutline != null ? !textOutline.equals(style.textOutline) : style.textOutline != null) {
			return false;
		}
		if (visibility != style.visibility) {
			return false;
		}
		if (wrapOption != style.wrapOption) {
			return false;
		}
		if (writingMode != style.writingMode) {
			return false;
		}
		if (zIndex != null ? !zIndex.equals(style.zIndex) : style.zIndex != null) {
			return false;
		}

		return true;
	}

	/**
	 * Mixes each field with the multiplier 31, with a null field adding 0, so equal styles hash
	 * alike; any field added to equals must be added here too.
	 */
	@Override
	public int hashCode() {
		int result;
		result = (id != null ? id.hashCode() : 0);
		result = 31 * result + (fontFamily != null ? fontFamily.hashCode() : 0);
		result = 31 * result + (fontSize != null ? fontSize.hashCode() : 0);
		result = 31 * result + (fontStyle != null ? fontStyle.hashCode() : 0);
		result = 31 * result + (fontWeight != null ? fontWeight.hashCode() : 0);
		result = 31 * result + (lineHeight != null ? lineHeight.hashCode() : 0);
		result = 31 * result + (color != null ? color.hashCode() : 0);
		result = 31 * result + (backgroundColor != null ? backgroundColor.hashCode() : 0);
		result = 31 * result + (textOutline != null ? textOutline.hashCode() : 0);
		result = 31 * result + (textAlign != null ? textAlign.hashCode() : 0);
		result = 31 * result + (direction != null ? direction.hashCode() : 0);
		result = 31 * result + (textDecoration != null ? textDecoration.hashCode() : 0);
		result = 31 * result + (display != null ? display.hashCode() : 0);
		result = 31 * result + (displayAlign != null ? displayAlign.hashCode() : 0);
		result = 31 * result + (padding != null ? padding.hashCode() : 0);
		result = 31 * result + (wrapOption != null ? wrapOption.hashCode() : 0);
		result = 31 * result + (writingMode != null ? writingMode.hashCode() : 0);
		result = 31 * result + (showBackground != null ? showBackground.hashCode() : 0);
		result = 31 * result + (backgroundImage != null ? backgroundImage.hashCode() : 0);
		result = 31 * result + (origin != null ? origin.hashCode() : 0);
		result = 31 * result + (zIndex != null ? zIndex.hashCode() : 0);
		result = 31 * result + (visibility != null ? visibility.hashCode() : 0);
		return result;
	}

	public enum TextAlign {
		LEFT,
		CENTER,
		RIGHT,
		START,
		END,
	}

	public enum WritingMode {
		LRTB,
		RLTB,
		TBRL,
		TBLR,
		LR,
		RL,
		TB
	}

	public enum WrapOption {
		WRAP,
		NO_WRAP;

		/**
		 * "noWrap" needs its own check because upper-casing it gives NOWRAP, which matches no
		 * constant; "wrap" reaches WRAP through valueOf. Any other text throws
		 * IllegalArgumentException, and null throws NullPointerException at toUpperCase.
		 */
		public static WrapOption fromString(String value) {
			if ("noWrap".equals(value)) {
				return NO_WRAP;
			}

			return WrapOption.valueOf(value.toUpperCase());
		}
	}

	public enum DisplayAlign {
		BEFORE,
		CENTER,
		AFTER
	}

	public enum Direction {
		RTL,
		LTR
	}

	public enum Display {
		AUTO,
		NONE
	}

	public enum ShowBackground {
		ALWAYS,
		WHEN_ACTIVE;

		/**
		 * Same scheme as WrapOption: "whenActive" is matched directly, "always" becomes ALWAYS
		 * through valueOf, and unknown or null input throws.
		 */
		public static ShowBackground fromString(String value) {
			if ("whenActive".equals(value)) {
				return WHEN_ACTIVE;
			}
			return ShowBackground.valueOf(value.toUpperCase());
		}
	}

	public enum TextDecoration {
		NONE,
		UNDERLINE,
		NO_UNDERLINE,
		LINE_THROUGH,
		NO_LINETHROUGH,
		OVERLINE,
		NO_OVERLINE;

		/**
		 * Handles the four camelCase tokens whose upper-cased form lacks the constant's
		 * underscore, for example "lineThrough" to LINE_THROUGH. Plain tokens such as "none",
		 * "underline" or "overline" go through valueOf.
		 */
		public static TextDecoration fromString(String value) {
			if ("lineThrough".equals(value)) {
				return LINE_THROUGH;
			}
			if ("noLineThrough".equals(value)) {
				return NO_LINETHROUGH;
			}
			if ("noUnderline".equals(value)) {
				return NO_UNDERLINE;
			}
			if ("noOverline".equals(value)) {
				return NO_OVERLINE;
			}
			// Locale.ROOT makes the upper-casing independent of the device's default locale.
			return TextDecoration.valueOf(value.toUpperCase(Locale.ROOT));
		}
	}

	public enum FontStyle {
		NORMAL,
		ITALIC,
		OBLIQUE
	}

	public enum FontWeight {
		NORMAL,
		BOLD,
	}

	public enum Visibility {
		VISIBLE,
		HIDDEN,
	}

}
