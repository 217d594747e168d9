package ixrilor;

import static org.junit.Assert.*;

import org.junit.Test;

/** Entities walking in or landing in shallow puddles splash, harder with fall speed. */
public class PuddleSplashTest {

    private static int count(String text, String what) {
        return text.split(what, -1).length - 1;
    }

    @Test
    public void puddlesSplashHarderWithFallSpeed() throws Exception {
        Hosted.client();
        Hosted.console("setblock 3 61 3 minecraft:water 5", "fill 8 60 8 8 60 8 minecraft:air", "setblock 8 60 8 minecraft:water", "tick 5", "effects");

        String walk = Hosted.console("tp 3.5 61 3.5", "tick 2", "effects");
        assertEquals(walk, 4, count(walk, "particle WATER_SPLASH"));
        assertTrue(walk, walk.contains("sound minecraft:entity.player.splash at 3.5 61.0 3.5 volume 0.0799"));
        // Walking on within the puddle splashes again only after a step.
        assertEquals("", Hosted.console("tp 3.6 61 3.5", "tick 2", "effects"));

        String landing = Hosted.console("tp 3.5 62 3.5 0.6", "tick 4", "effects");
        assertEquals(landing, 9, count(landing, "particle WATER_SPLASH"));
        assertTrue(landing, landing.contains("volume 0.5099"));

        // Too slow a fall, or deep water, gives no splash.
        assertEquals("", Hosted.console("tp 3.5 62 3.5 0.05", "tick 25", "effects"));
        assertEquals("", Hosted.console("tp 8.5 62 8.5 0.6", "tick 4", "effects"));
    }
}
