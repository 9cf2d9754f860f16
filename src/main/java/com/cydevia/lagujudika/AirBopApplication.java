package com.cydevia.lagujudika;

import android.app.Application;

/**
 * The app's Application base.
 */
public class AirBopApplication extends Application {
}
