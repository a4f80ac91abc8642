/*
 * Stand-in for the support library's base activity (shrunk name c_2), which no registry here
 * serves: the platform Activity, with a toolbar set as its action bar.
 */
package androidx.appcompat.app;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.Toolbar;

public class c_2 extends Activity {

    /** Makes the toolbar this screen's action bar. */
    public void I(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** The screen's action bar, or null when it has none. */
    public ActionBar A() {
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }

    /** The members of the support library's action bar that the screen calls. */
    public static class ActionBar {

        private final android.app.ActionBar bar;

        ActionBar(android.app.ActionBar bar) {
            this.bar = bar;
        }

        public void u(Drawable upIndicator) {
            bar.setHomeAsUpIndicator(upIndicator);
        }

        public void w(CharSequence title) {
            bar.setTitle(title);
        }

        public void t(boolean showHomeAsUp) {
            bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
        }

        public void s(boolean showHome) {
            bar.setDisplayShowHomeEnabled(showHome);
        }
    }
}
