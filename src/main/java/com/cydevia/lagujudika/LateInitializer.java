package com.cydevia.lagujudika;

import android.app.Application;

/**
 * Static steps only; never instantiated.
 */
final class LateInitializer {
    private LateInitializer() {
    }

    /**
     * The start-up steps that follow the rate prompt's launch count: none are left in this app.
     */
    static void init(Application application) {
    }
}
