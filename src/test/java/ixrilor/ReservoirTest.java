package ixrilor;

import static org.junit.Assert.*;

import net.minecraftforge.fml.relauncher.Side;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The ocean is endless, ponds are not; rain on reservoirs is dropped; Reservoirs' search branches. */
public class ReservoirTest {

    @BeforeClass
    public static void start() throws Exception {
        Hosted.host(Side.CLIENT, "ocean"); // ocean biome, water from y 51 up to 62, sea level 63
    }

    @Test
    public void oceanIsEndlessPondIsNot() throws Exception {
        // Rain on the ocean is dropped: nothing collects above it, even in thunder at one drop per chunk per tick.
        Hosted.console("config ixrilor server.rainChance 1.0", "weather thunder", "tick 40", "weather clear", "tick 40");
        assertEquals(0, RainTest.water("-64 63 -64 63 63 63"), 0);

        String ocean = Hosted.console("ixrilor inspect 5 62 5", "ixrilor inspect 5 55 5");
        assertEquals(ocean, 2, ocean.split("endless yes \\(remembered [a-z ]+\\), surface y62, 128 surface columns searched, reservoir biome found").length - 1);
        assertEquals("Bucket now holds minecraft:water_bucket\n", Hosted.console("use bucket 5 62 5 up"));
        Hosted.console("tick 100");
        assertEquals(11 * 11 * 8, RainTest.water("0 62 0 10 62 10"), 0);
        String refilled = Hosted.console("ixrilor inspect 5 62 5");
        assertTrue(refilled, refilled.contains("terrain 10,") && refilled.contains("endless yes (remembered yes)"));

        Hosted.console("fill 20 51 20 26 62 26 stone", "fill 21 60 21 25 62 25 water");
        String pond = Hosted.console("ixrilor inspect 23 62 23");
        assertTrue(pond, pond.contains("endless no (remembered not looked up), surface y62, 25 surface columns searched, reservoir biome found"));
        assertEquals("Bucket now holds minecraft:water_bucket\n", Hosted.console("use bucket 23 62 23 up"));
        Hosted.tickUntil(300, () -> RainTest.water("21 60 21 25 62 25") >= 75 * 8 - 32);
        double left = RainTest.water("21 60 21 25 62 25");
        assertTrue("pond " + left, left <= 75 * 8 - 4 && left >= 75 * 8 - 32); // a bucket less, give or take levelling
    }

    @Test
    public void searchFollowsConnectedWaterAndConfig() throws Exception {
        // A flooded cave in the stone below the ocean: endless only once a shaft joins it to the sea.
        Hosted.console("fill 40 30 40 44 34 44 water");
        String cave = Hosted.console("ixrilor inspect 44 32 44");
        assertTrue(cave, cave.contains("endless no (remembered not looked up), surface none, 0 surface columns searched"));
        Hosted.console("fill 40 35 40 40 50 40 water");
        cave = Hosted.console("ixrilor inspect 44 32 44");
        assertTrue(cave, cave.contains("endless yes (remembered not looked up), surface y62, 128 surface columns searched"));
        // From the bottom of a shaft closed on top, whose way to the sea branches off higher up.
        Hosted.console("fill 30 30 30 30 45 30 water", "fill 31 44 30 34 44 30 water", "fill 34 45 30 34 50 30 water");
        String shaft = Hosted.console("ixrilor inspect 30 30 30");
        assertTrue(shaft, shaft.contains("endless yes (remembered not looked up), surface y62, 128 surface columns searched"));

        // An answer is remembered, and forgotten when the reservoir biomes change.
        Hosted.console("use bucket 50 62 50 up", "tick 40");
        String known = Hosted.console("ixrilor inspect 50 62 50");
        assertTrue(known, known.contains("endless yes (remembered yes)"));
        Hosted.console("config ixrilor server.reservoirBiomes RIVER,minecraft:swampland");
        known = Hosted.console("ixrilor inspect 50 62 50");
        assertTrue(known, known.contains("endless no (remembered not looked up), surface y62"));

        // By biome alone: any full water below sea level in a reservoir biome, the closed cave included.
        Hosted.console("config ixrilor server.reservoirBiomes OCEAN", "config ixrilor server.searchWaterBodies false",
                "fill 40 35 40 40 50 40 stone");
        cave = Hosted.console("ixrilor inspect 44 32 44");
        assertTrue(cave, cave.contains("endless yes, by biome alone (connected water bodies are not searched), biome minecraft:ocean is a reservoir biome"));
    }

    @After
    public void defaults() throws Exception {
        Hosted.console("config ixrilor server.searchWaterBodies true", "config ixrilor server.reservoirBiomes OCEAN,RIVER,BEACH,SWAMP",
                "config ixrilor server.rainChance 0.015", "weather clear");
    }
}
