package com.mivorio.dev603083.app835516;

/**
 * Attribute sets of the app's own views (res/values/attrs_views.xml).
 */
final class ViewResources {

	private ViewResources() {
	}

	static final class styleable {
		/**
		 * AspectRatioImageView: 0 = ratio flags, 1 = height ratio, 2 = ancestor id, 3 = width ratio.
		 */
		static final int[] AspectRatioImageView = {
				R.attr.aspectFlags,
				R.attr.aspectHeightRatio,
				R.attr.aspectParentId,
				R.attr.aspectWidthRatio
		};

		private styleable() {
		}
	}
}
