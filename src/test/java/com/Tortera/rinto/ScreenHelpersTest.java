package com.Tortera.rinto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.view.ContextThemeWrapper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenHelpersTest {

    @Test
    public void timeFormatShowsMinutesAndSecondsAndHoursFromAnHourOn() {
        assertEquals("0:00", TimeFormat.format(999));
        assertEquals("1:05", TimeFormat.format(65_000));
        assertEquals("59:59", TimeFormat.format(3_599_000));
        assertEquals("1:00:07", TimeFormat.format(3_607_000));
    }

    @Test
    public void cacheIsReadableWhileMountedAndWritableOnlyReadWrite() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(NetworkUtils.isWifi());
        assertTrue(NetworkUtils.isConnected());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertTrue(NetworkUtils.isWifi());
        assertFalse(NetworkUtils.isConnected());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(NetworkUtils.isWifi());
        assertFalse(NetworkUtils.isConnected());
    }

    @Test
    public void blinkerTogglesUntilStoppedAndRestartsWithoutDoubling() {
        AtomicInteger toggles = new AtomicInteger();
        TitleBlinker blinker = new TitleBlinker(toggles::incrementAndGet);
        blinker.start();
        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(3, toggles.get());
        blinker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(3, toggles.get());
    }

    @Test
    public void controlColoursComeFromTheToolbarTheme() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        int toolbarTheme = ThemeUtils.resolveThemeAttr(context, R.attr.toolbar_theme);
        assertEquals(0xFF3F51B5, ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(context, toolbarTheme)));
        assertEquals(0xFFFF9800, ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(context, toolbarTheme), 1));
        assertEquals(7, ThemeUtils.getSecondaryColor(
                ThemeUtils.getThemeStyle(context, R.style.ThemeOverlay_AppCompat_Dark_ActionBar), 7));
    }

    @Test
    public void shareTextNamesTheApp() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Listening to Rinto",
                context.getString(R.string.listening_to, ThemeColors.getColorName(context, ThemeColors.getAccentColor(context))));
    }
}
