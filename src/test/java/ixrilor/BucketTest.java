package ixrilor;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** An empty bucket used on partial water blocks or on simulated water; a full bucket poured out. */
public class BucketTest {

    @BeforeClass
    public static void start() throws Exception {
        Hosted.client();
        Hosted.console("gamerule randomTickSpeed 0");
    }

    /** Ticks at about the game's pace, so the simulation thread keeps up, until the box shows the text (or gives up). */
    static String tickUntil(String box, String text) throws Exception {
        String shown = "";
        for (int i = 0; i < 300 && !shown.contains(text); i++) {
            Hosted.console("tick");
            Thread.sleep(10);
            shown = Hosted.console("show " + box);
        }
        return shown;
    }

    /** Eighths of water in a box: water block levels plus simulated heights (255 a block). */
    static double water(String box) throws Exception {
        double eighths = 0;
        for (String line : Hosted.console("show " + box).split("\n")) {
            String[] w = line.split("[ ,]+");
            if (w.length < 8) continue;
            if (w[3].equals("minecraft:water")) eighths += 8 - Integer.parseInt(w[5]);
            eighths += Integer.parseInt(w[7]) * 8 / 255.0;
        }
        return eighths;
    }

    /** A stone trench along x at y 61, from x0 to x1, at z. */
    static void trench(int x0, int x1, int z) throws Exception {
        Hosted.console("fill " + (x0 - 1) + " 60 " + (z - 1) + " " + (x1 + 1) + " 62 " + (z + 1) + " stone",
                "fill " + x0 + " 61 " + z + " " + x1 + " 62 " + z + " air");
    }

    @Test
    public void bucketFillsFromPartialWaterAndFromSimulatedWater() throws Exception {
        // Levels 3, 5, 2 (metas 5, 3, 6): the bucket takes 8 eighths, the highest first, leaving 0, 1, 1
        trench(-20, -18, 20);
        assertEquals("", Hosted.console("setblock -20 61 20 water 5", "setblock -19 61 20 water 3", "setblock -18 61 20 water 6"));
        assertEquals("Bucket now holds minecraft:water_bucket\n", Hosted.console("use bucket -19 61 20 north"));
        assertEquals("-20 61 20: minecraft:water meta 7, simulated 0, client 0\n-18 61 20: minecraft:water meta 7, simulated 0, client 0\n",
                Hosted.console("show -20 61 20 -18 61 20"));
        // A full source is left to the game's bucket, which takes it
        trench(-20, -20, 24);
        Hosted.console("setblock -20 61 24 water");
        assertEquals("Bucket now holds minecraft:water_bucket\n", Hosted.console("use bucket -20 61 24 up"));
        assertEquals("", Hosted.console("show -20 61 24"));

        // Two blocks of simulated water in a 3 by 3 pool: clicking the floor takes one bucket of it
        Hosted.console("fill 19 60 19 23 62 23 stone", "fill 20 61 20 22 62 22 air", "ixrilor add 21 61 21 2 1");
        assertTrue(tickUntil("21 61 21", "simulated").contains("simulated"));
        double before = water("20 61 20 22 62 22");
        assertEquals(16, before, 0.2);
        assertEquals("Bucket now holds minecraft:water_bucket\n", Hosted.console("use bucket 20 60 20 up"));
        double after = before;
        for (int i = 0; i < 300 && after > 8.2; i++) { Hosted.console("tick"); Thread.sleep(10); after = water("20 61 20 22 62 22"); }
        assertEquals(8, after, 0.2);
        // A floor with no water in front of the face: the game's bucket finds nothing
        assertEquals("Nothing happens\n", Hosted.console("use bucket 20 60 30 up"));

        // The water bucket holds flowing water: poured on stone it places flowing water in front
        assertEquals("Bucket now holds minecraft:bucket\n", Hosted.console("use water_bucket -30 60 -30 up"));
        // ... which settles at once into a full still water block
        assertTrue(Hosted.console("show -30 61 -30").startsWith("-30 61 -30: minecraft:water meta 0,"));
    }

    /** Highest cells first, ties to the first found, within reach 4; cells under water are not surface; under a bucket is left alone. */
    @Test
    public void bucketRules() throws Exception {
        // Levels 2 2 2 6 2 | 4 2 along x 40..46, clicked at x 40: x 45 and 46 lie beyond reach
        trench(40, 46, 40);
        for (int x = 40; x <= 46; x++) Hosted.console("setblock " + x + " 61 40 water " + (x == 43 ? 2 : x == 45 ? 4 : 6));
        assertEquals("Bucket now holds minecraft:water_bucket\n", Hosted.console("use bucket 40 61 40 up"));
        StringBuilder metas = new StringBuilder();
        for (String line : Hosted.console("show 40 61 40 46 61 40").split("\n")) metas.append(line.split("[ ,]+")[5]);
        assertEquals("7777646", metas.toString());

        // 4 4 4 with water over the middle cell: only the clicked cell is surface, 4 eighths, not a bucket
        trench(40, 42, 44);
        Hosted.console("setblock 40 61 44 water 4", "setblock 41 61 44 water 4", "setblock 42 61 44 water 4", "setblock 41 62 44 water 7");
        String before = Hosted.console("show 40 61 44 42 62 44");
        assertEquals("Nothing happens\n", Hosted.console("use bucket 40 61 44 up"));
        assertEquals(before, Hosted.console("show 40 61 44 42 62 44"));

        // Half a block of simulated water over a 3 by 3 floor is under a bucket: nothing is taken
        Hosted.console("fill 49 60 39 53 62 43 stone", "fill 50 61 40 52 62 42 air", "ixrilor add 51 61 41 0.5 1");
        assertTrue(tickUntil("51 61 41", "simulated").contains("simulated"));
        assertEquals("Nothing happens\n", Hosted.console("use bucket 51 60 41 up"));
        for (int i = 0; i < 10; i++) { Hosted.console("tick"); Thread.sleep(10); }
        assertEquals(4, water("50 61 40 52 62 42"), 0.2);
    }
}
