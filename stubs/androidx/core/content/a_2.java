/*
 * Stand-in for the support library's context helpers (shrunk name a_2), which no registry here
 * serves: b gives a colour resource, d a drawable resource.
 */
package androidx.core.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class a_2 {

    public static int b(Context context, int id) {
        return context.getColor(id);
    }

    public static Drawable d(Context context, int id) {
        return context.getDrawable(id);
    }
}
