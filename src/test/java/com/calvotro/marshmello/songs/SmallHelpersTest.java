package com.calvotro.marshmello.songs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SmallHelpersTest {

    @Test
    public void formatsMillisecondsAsMinutesAndSeconds() {
        assertEquals("0:00", TimeFormatter.formatTime(999));
        assertEquals("1:01", TimeFormatter.formatTime(61000));
        assertEquals("75:00", TimeFormatter.formatTime(4500000));
    }

    @Test
    public void blinksEveryHalfSecondUntilStopped() {
        final int[] ticks = {0};
        BlinkRunner blinker = new BlinkRunner(new Runnable() {
            @Override
            public void run() {
                ticks[0]++;
            }
        });
        blinker.start();
        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(3, ticks[0]);

        blinker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(3, ticks[0]);
    }
}
