// Stand-in for androidx.core.content.ContextCompat (androidx is not served by Maven Central):
// only getColor, which answers the colour of a resource id in the context's theme.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
