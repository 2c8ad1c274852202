/*
 * Checks MainActivity's first screen without waiting for the guest login: the idle status, its
 * icons, the local country taken from the default Locale, and the drawer opened and closed by its
 * buttons and by back.
 */
package com.pritelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.pritelin.activity.MainActivity;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTestSupport {

    /**
     * The drawer slides with a scroller. Calling computeScroll and advancing the looper 16 ms per
     * frame, 100 times (1.6 s), lets it finish opening or closing.
     */
    static void settle(DrawerLayout drawer) {
        for (int i = 0; i < 100; i++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @Test
    public void firstScreenIsNotConnectedWithLocalCountryAndDrawer() {
        MainActivity main = startMain();
        assertEquals(main.getString(R.string.not_connected), main.binding.tvConnectStatus.getText().toString());
        assertEquals(main.getColor(R.color.c_949494), main.binding.tvConnectStatus.getCurrentTextColor());
        assertEquals(R.drawable.icon_not_connected, shadowOf(main.binding.ivConnect.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.vpn_switch_close, shadowOf(main.binding.ivSwitch.getDrawable()).getCreatedFromResId());
        assertEquals(Locale.getDefault().getCountry().toUpperCase(), main.binding.tvLocalCountry.getText().toString());

        DrawerLayout drawer = main.binding.drawerLayout;
        main.binding.ivDrawer.performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        main.binding.ivCloseDrawer.performClick();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        main.binding.ivDrawer.performClick();
        settle(drawer);
        // While the drawer is open, back closes it instead of leaving the screen.
        main.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());

        // With the drawer closed, the first back only shows the exit toast and the activity keeps
        // running.
        main.onBackPressed();
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }
}
