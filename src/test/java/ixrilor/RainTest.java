package ixrilor;

import static org.junit.Assert.*;

import ixrilor.sim.BiomeList;

import java.util.*;

import net.minecraft.world.biome.Biome;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rain accumulation (thunder, excluded biomes), the drop raising the lowest water around it, BiomeList. */
public class RainTest {

    @BeforeClass
    public static void start() throws Exception {
        Hosted.client(); // flat preset: plains everywhere
    }

    /** Eighths of water in a box: water block levels plus simulated heights (255 a block). */
    static double water(String box) throws Exception {
        double eighths = 0;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(": (\\S+) meta (\\d+), simulated (\\d+)").matcher(Hosted.console("show " + box));
        while (m.find()) eighths += (m.group(1).equals("minecraft:water") ? 8 - Integer.parseInt(m.group(2)) : 0) + Integer.parseInt(m.group(3)) * 8 / 255.0;
        return eighths;
    }

    private static final String GROUND = "-64 61 -64 63 62 63";

    /** Eighths added by rain of the given weather for 100 ticks, counted once 250 clear ticks have let the simulation release banked rain. */
    private static double rainOf(String weather) throws Exception {
        double before = water(GROUND);
        Hosted.console("weather " + weather, "tick 100", "weather clear", "tick 250");
        return water(GROUND) - before;
    }

    @Test
    public void rainCollectsMoreInThunderAndNoneInExcludedBiomes() throws Exception {
        Hosted.console("gamerule randomTickSpeed 3", "config ixrilor server.groundAbsorptionChance 0", "config ixrilor server.evaporationChance 0",
                "config ixrilor server.rainChance 0.1", "config ixrilor server.thunderMultiplier 2.5", "config ixrilor server.rainBiomes *",
                "weather clear", "tick 400");
        assertEquals(0, rainOf("clear"), 32); // levelling and settling move a few eighths
        // 64 chunks x 0.1 drops x 100 ticks: about 640 eighths, and 2.5 times as many in thunder
        double rain = rainOf("rain"), thunder = rainOf("thunder");
        assertTrue("rain " + rain, rain > 400 && rain < 900);
        assertTrue("rain " + rain + ", thunder " + thunder, thunder > 1.8 * rain && thunder < 3.2 * rain);
        // Plains left out by a tag in lower case, the exclusion before the wildcard
        Hosted.console("config ixrilor server.rainBiomes !plains,*");
        assertEquals(0, rainOf("thunder"), 32);
        Hosted.console("config ixrilor server.rainBiomes *,!SANDY,!SNOWY");
        assertTrue(rainOf("rain") > 400);
    }

    /** Each drop raises the lowest of the water block it hits and the four beside it: on a checkerboard of levels 2 and 7 only the 2s rise. */
    @Test
    public void dropRaisesLowestWaterAround() throws Exception {
        List<String> lines = new ArrayList<>(Arrays.asList("gamerule randomTickSpeed 0", "fill 32 79 32 47 79 47 stone"));
        for (int x = 32; x < 48; x++) for (int z = 32; z < 48; z++) lines.add("setblock " + x + " 80 " + z + " water " + ((x + z) % 2 == 0 ? 6 : 1));
        lines.addAll(Arrays.asList("config ixrilor server.rainBiomes *", "config ixrilor server.rainChance 1.0",
                "config ixrilor server.thunderMultiplier 16", "weather thunder", "tick 1", "weather clear"));
        Hosted.console(lines.toArray(new String[0]));
        String shown = Hosted.console("show 32 80 32 47 81 47");
        Hosted.console("fill 32 80 32 47 80 47 air", "gamerule randomTickSpeed 3", "config ixrilor server.rainChance 0.015", "config ixrilor server.thunderMultiplier 2.5");
        // 16 drops in the chunk, each one eighth on a level-2 cell; no level-7 cell reached 8
        assertEquals(shown, 16, count(shown, "meta 5,"));
        assertEquals(shown, 112, count(shown, "meta 6,"));
        assertEquals(shown, 128, count(shown, "meta 1,"));
        assertEquals(shown, 256, count(shown, "minecraft:water"));
    }

    private static int count(String text, String part) {
        return text.split(part, -1).length - 1;
    }

    @Test
    public void biomeListEntries() {
        assertEquals(names("plains", "ocean", "desert", "ice_flats", "river", "hell", "sky"), parse("*"));
        assertEquals(names("ocean"), parse("minecraft:ocean"));
        assertEquals(names("river"), parse(" rIVer "));  // a tag, in any case
        assertEquals(names("plains", "hell", "sky", "ocean", "river"), parse("*", "!SANDY", "!snowy"));
        assertEquals(parse("*", "!minecraft:desert"), parse("!minecraft:desert", "*"));
        assertEquals(names(), parse("!minecraft:desert"));
        // unknown ids and tags, a bare biome name that is no tag, blanks and a lone "!" are skipped
        assertEquals(names("ocean"), parse("minecraft:nope", "NOPE", "desert", "", "!", "OCEAN"));
        assertEquals(names(), parse("!*", "*"));
    }

    private static Set<String> parse(String... entries) {
        Set<String> out = new TreeSet<>();
        for (Biome b : BiomeList.parse("Test", entries)) out.add(b.getRegistryName().toString().replace("minecraft:", ""));
        return out;
    }

    private static Set<String> names(String... paths) {
        return new TreeSet<>(Arrays.asList(paths));
    }
}
