/*
 * Runs a dedicated server twice on the same folder, with evaporation and ground absorption turned
 * off. The first run fills a closed 2x2 shaft and adds water in chunk 6 6. That chunk is loaded,
 * ticked and then unloaded, and the run checks that its mass stays fixed while frozen. The second
 * run keeps ticking and checks how both bodies of water settled.
 */
package ixrilor;

import static org.junit.Assert.*;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The simulation steps with the ticks, freezes with its chunk, settles into levels 1 to 8, and outlives a restart. */
public class SimulationLifecycleTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static int count(String text, String what) {
        // Pattern.quote makes the text literal. The limit of -1 keeps trailing empty strings, so a
        // match at the very end still counts.
        return text.split(Pattern.quote(what), -1).length - 1;
    }

    @Test
    public void flowsFreezesSavesAndSettlesAfterARestart() throws Exception {
        File dir = tmp.newFolder();
        String first = Hosted.process(dir, "--server",
                "config ixrilor server.evaporationChance 0", "config ixrilor server.groundAbsorptionChance 0",
                "fill -1 61 -1 2 64 2 minecraft:stone", "fill 0 61 0 1 64 1 minecraft:air", "ixrilor add 0 63 0 6",
                "chunk load 6 6", "ixrilor add 100 61 100 1", "tick 20", "ixrilor inspect 100 61 100",
                "chunk unload 6 6", "tick 10", "ixrilor inspect 100 61 100", "ixrilor stats", "stop");
        // 100 lies in chunk 6 (100 / 16), so this cell is only simulated while that chunk is
        // loaded.
        Matcher m = Pattern.compile("100 61 100: .*section ready, terrain 1, mass (\\d+)/1024").matcher(first);
        assertTrue(first, m.find() && Integer.parseInt(m.group(1)) > 0);
        // The unchanged mass after ten ticks with the chunk unloaded shows that a frozen section
        // does not step.
        assertTrue(first, first.contains("section frozen, terrain none, mass " + m.group(1) + "/1024"));
        m = Pattern.compile("DIM0: (\\d+) steps, .* (\\d+) wet cells").matcher(first);
        assertTrue(first, m.find() && Integer.parseInt(m.group(1)) > 0 && Integer.parseInt(m.group(2)) > 0);

        // Started again on the same folder: the water flows on from where it was and settles, none lost in the pool.
        String second = Hosted.process(dir, "--server", "tick 300", "show 0 61 0 1 63 1",
                "chunk load 6 6", "tick 300", "show 95 61 95 105 61 105", "stop");
        // Four full cells plus four half cells (meta 4) make 32 + 16 = 48 eighths, the 6 blocks
        // added at 0 63 0.
        assertEquals(second, 4, count(second, "minecraft:water meta 0, simulated 0"));
        assertEquals(second, 4, count(second, "minecraft:water meta 4, simulated 0"));
        assertFalse(second, second.contains(" 63 0: minecraft:water") || second.contains(" 63 1: minecraft:water"));
        assertTrue(second, Pattern.compile("10[01] 61 10[01]: minecraft:water meta [1-7]").matcher(second).find());
    }
}
