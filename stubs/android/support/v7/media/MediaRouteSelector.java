package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for mediarouter-v7's MediaRouteSelector (not served): the control categories a route
 * must offer to be shown and selected.
 */
public final class MediaRouteSelector {
	final List<String> categories;

	private MediaRouteSelector(List<String> categories) {
		this.categories = categories;
	}

	public static final class Builder {
		private final List<String> categories = new ArrayList<>();

		public Builder addControlCategory(String category) {
			categories.add(category);
			return this;
		}

		public MediaRouteSelector build() {
			return new MediaRouteSelector(new ArrayList<>(categories));
		}
	}
}
