// Stand-in for a rate-this-app prompt library (not served here): holds settings only; the app just
// records install date and launch count, so no dialog is shown.
package rate.prompt.core;

import android.content.Context;

public class RatePrompt {

    public final Context context;
    public int installDays;
    public int launchTimes;
    public int remindInterval;
    public final DialogOptions dialogOptions = new DialogOptions();

    public static class DialogOptions {
        public int textResId;
    }

    private RatePrompt(Context context) {
        this.context = context;
    }

    public static RatePrompt with(Context context) {
        Context app = context.getApplicationContext();
        return new RatePrompt(app != null ? app : context);
    }
}
