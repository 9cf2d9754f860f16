package com.cydevia.lagujudika;

/**
 * Attribute sets of the app's views, in the order that each view reads them.
 */
final class StyleResources {
    private StyleResources() {
    }

    /**
     * The index list in the comment below must follow the order of the attribute array.
     */
    static final class styleable {
        // 0 fit flags, 1 height ratio, 2 ancestor id, 3 width ratio
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private styleable() {
        }
    }
}
