package ixrilor;

import static org.junit.Assert.*;

import java.util.*;

import org.junit.Test;

/** Still water evaporates in the sun and soaks into soil on random ticks; none below sea level or while it rains. */
public class EvaporationTest {

    /**
     * A checkerboard of 98 full water blocks in stone at height y of the chunk at x, z (cells apart, so no surface
     * levelling), on a stone floor or on the flat world's grass.
     */
    private static List<String> pool(int x, int y, int z, boolean stoneFloor) {
        List<String> lines = new ArrayList<>();
        lines.add("fill " + x + " " + (stoneFloor ? y - 1 : y) + " " + z + " " + (x + 15) + " " + y + " " + (z + 15) + " stone");
        for (int i = 1; i < 15; i++) for (int j = 1; j < 15; j++) if ((i + j) % 2 == 0) lines.add("setblock " + (x + i) + " " + y + " " + (z + j) + " water");
        return lines;
    }

    private static double water(int x, int y, int z) throws Exception {
        return RainTest.water(x + " " + y + " " + z + " " + (x + 15) + " " + (y + 1) + " " + (z + 15));
    }

    private static void ticked(int ticks, List<String> lines) throws Exception {
        lines.add("tick " + ticks);
        Hosted.console(lines.toArray(new String[0]));
    }

    @Test
    public void evaporatesInSunAndSoaksIntoSoilOnly() throws Exception {
        Hosted.client(); // flat: grass at y 60, sea level 63
        List<String> lines = new ArrayList<>(Arrays.asList("config ixrilor server.evaporationChance 0.1",
                "config ixrilor server.sunEvaporationMultiplier 10", "config ixrilor server.groundAbsorptionChance 1.0"));
        lines.addAll(pool(16, 65, 16, true));    // above sea level on stone, in the sun
        lines.addAll(pool(-32, 61, 16, true));   // below sea level on stone
        lines.addAll(pool(-32, 61, -32, false)); // below sea level on grass
        ticked(800, lines);
        double sun = 784 - water(16, 65, 16);
        assertTrue("evaporated " + sun, sun >= 10);
        assertEquals(784, water(-32, 61, 16), 0);
        assertTrue("soaked " + (784 - water(-32, 61, -32)), water(-32, 61, -32) <= 774);

        lines = new ArrayList<>(Arrays.asList("time night"));
        lines.addAll(pool(16, 65, -32, true));
        ticked(800, lines);
        double night = 784 - water(16, 65, -32);
        assertTrue("night " + night + ", sun " + sun, night < sun / 3);

        lines = new ArrayList<>(Arrays.asList("time day", "config ixrilor server.evaporationChance 1.0",
                "config ixrilor server.enableRain false", "weather rain"));
        lines.addAll(pool(32, 65, -48, true));
        ticked(800, lines);
        Hosted.console("weather clear", "config ixrilor server.enableRain true");
        assertEquals(784, water(32, 65, -48), 0);
    }
}
