// Stand-in for the app's ad/analytics SDK start-up (startup.SdkInitializer), written for this app's callers; it does nothing.
package startup;

import android.content.Context;

public class SdkInitializer {
    public static void init(Context context) {
    }
}
