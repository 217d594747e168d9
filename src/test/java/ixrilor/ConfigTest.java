/*
 * Starts a server whose config file limits rain to deserts, then changes options with the
 * console's config command and checks that each change takes effect in the running simulation.
 * Grass is switched from rough to sink, and rain biomes are widened to every biome. After
 * save-all, the file must hold each option with its current or default value. A second host, run
 * as its own process on the ocean preset, shows a reservoir-biome change making a cell endless.
 */
package ixrilor;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraftforge.fml.relauncher.Side;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Options read from config/ixrilor.cfg at start, written back with their defaults; a console change syncs and clears Terrain, Reservoirs and rain biomes. */
public class ConfigTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Parses the first capture group of the regex's first match in text; a text with no match
     * fails the test and becomes its message.
     */
    private static int number(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(text, m.find());
        return Integer.parseInt(m.group(1));
    }

    @Test
    public void readAtStartAndChangedFromTheConsole() throws Exception {
        File dir = Hosted.withConfig(tmp.newFolder(), "server.rainBiomes=minecraft:desert\nserver.rainChance=1.0\n");
        Hosted.host(dir, Side.SERVER, "flat");
        String mass = "mass (\\d+)/1024";

        // Block Classifications: grass, once looked up as rough, turns into a sink that swallows new water.
        Hosted.console("ixrilor add 0 61 0 1");
        Hosted.tickUntil(100, () -> Hosted.console("ixrilor inspect 0 61 0").contains("section ready"));
        assertTrue(number(Hosted.console("tick 5", "ixrilor inspect 0 61 0"), mass) > 0);
        Hosted.console("config ixrilor server.blockClassifications minecraft:grass=sink", "ixrilor add 40 61 40 1");
        Hosted.tickUntil(100, () -> Hosted.console("ixrilor inspect 40 61 40").contains("section ready"));
        String sunk = Hosted.console("tick 5", "ixrilor inspect 40 61 40");
        assertTrue(sunk, sunk.contains("section ready, terrain 1, mass 0/1024"));
        // Grass is set back to rough so the rain below collects on the flat world's grass instead
        // of sinking.
        Hosted.console("config ixrilor server.blockClassifications minecraft:grass=rough");

        // Rain Biomes from the file leave the plains dry; changed to every biome, the rain collects.
        String wet = "(\\d+) wet cells", steps = "(\\d+) steps";
        int start = number(Hosted.console("weather rain", "ixrilor stats"), steps);
        // Twenty or more water steps pass in rain while only deserts get rain, so the count read
        // next is the plains baseline.
        Hosted.tickUntil(500, () -> number(Hosted.console("ixrilor stats"), steps) > start + 20);
        int before = number(Hosted.console("ixrilor stats"), wet);
        Hosted.console("config ixrilor server.rainBiomes *");
        assertTrue(before + " wet cells", before < 40 && Hosted.tickUntil(500, () -> number(Hosted.console("ixrilor stats"), wet) > before + 100));

        Hosted.console("save-all");
        List<String> file = Files.readAllLines(new File(dir, "config/ixrilor.cfg").toPath());
        // rainBiomes must show the console's * rather than the file's desert, and options absent
        // from the file must appear with their defaults.
        for (String line : new String[] {"server.rainBiomes=*", "server.rainChance=1.0", "server.enableSimulation=true",
                "server.vanillaWaterDimensions=", "server.settleSteps=40", "server.networkInterval=2", "server.rainAmount=1",
                "server.reservoirBiomes=OCEAN,RIVER,BEACH,SWAMP", "server.spongeCapacity=16.0", "server.fountainOutput=1.0",
                "client.renderWater=true", "client.renderDistance=12", "client.chunkWater=AUTO"}) {
            assertTrue(line, file.contains(line));
        }

        // Reservoir Biomes, in a process of its own on the ocean preset.
        String ocean = Hosted.process(Hosted.withConfig(tmp.newFolder(), "server.reservoirBiomes=minecraft:plains\n"), "--server --preset ocean",
                "ixrilor inspect 0 62 0", "config ixrilor server.reservoirBiomes OCEAN", "ixrilor inspect 0 62 0", "stop");
        // The first inspect, with only plains as reservoirs, must print endless no, and the one
        // after the change to OCEAN must print endless yes later in the output.
        int no = ocean.indexOf("endless no"), yes = ocean.indexOf("endless yes");
        assertTrue(ocean, no > 0 && yes > no);
    }
}
