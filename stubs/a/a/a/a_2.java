// Stand-in for the rate-prompt library's configuration, which no registry serves: one instance
// per process holding the thresholds and the prompt's text.
package a.a.a;

import android.content.Context;

public final class a_2 {
    private static a_2 instance;

    /** The application context. */
    public Context a_5;
    /** The prompt's texts. */
    public final b b_3 = new b();
    /** Days after install, launches, and remind interval before the prompt shows. */
    public int c;
    public int d;
    public int e_3;

    public static synchronized a_2 a(Context context) {
        if (instance == null) {
            instance = new a_2();
        }
        instance.a_5 = context.getApplicationContext();
        return instance;
    }

    public static final class b {
        /** The message's string resource. */
        public int g_3;
    }
}
