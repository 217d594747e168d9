/*
 * Checks that the water simulation neither creates nor loses water while it flows across a section
 * border and settles, and that the ixrilor command rejects bad positions and arguments. The start
 * method runs a dedicated server on a flat world and turns off the two config chances that remove
 * water. total() then counts water in a fixed box by parsing ixrilor inspect output.
 */
package ixrilor;

import static org.junit.Assert.*;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraftforge.fml.relauncher.Side;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of WaterSimulation: water kept while it flows and settles across sections; the command's error paths. */
public class WaterSimulationTest {

    @BeforeClass
    public static void start() throws Exception {
        Hosted.host(Side.SERVER, "flat");
        // Evaporation and ground absorption both take water away, so they are set to zero;
        // otherwise the exact totals checked below could not hold.
        Hosted.console("config ixrilor server.evaporationChance 0", "config ixrilor server.groundAbsorptionChance 0");
    }

    /** Units in the box x -2..1, z 0, y 61..66: simulated mass plus 128 per level of water blocks. */
    private static int total() throws Exception {
        int units = 0;
        for (int y = 61; y <= 66; y++) {
            for (int x = -2; x <= 1; x++) {
                String out = Hosted.console("ixrilor inspect " + x + " " + y + " 0");
                Matcher m = Pattern.compile("mass (\\d+)/").matcher(out);
                if (m.find()) units += Integer.parseInt(m.group(1));
                m = Pattern.compile("minecraft:water\\[level=(\\d+)\\]").matcher(out);
                // Level 0 is a full block, worth 8 × 128 = 1024 units, and level 4 is worth 4 ×
                // 128 = 512, so water blocks and simulated mass are counted in the same units.
                if (m.find()) units += 128 * (8 - Integer.parseInt(m.group(1)));
            }
        }
        return units;
    }

    @Test
    public void waterIsNeitherMadeNorLostWhileItFlowsAndSettles() throws Exception {
        // A trough of 4 columns across the section border at x 0, filled 2.5 blocks deep: full blocks, then level 4.
        Hosted.console("fill -3 61 -1 2 67 1 minecraft:stone", "fill -2 61 0 1 67 0 minecraft:air", "ixrilor add -2 61 0 10");
        // Waits until the added water first shows up in the box, so the first conservation check
        // does not read an empty trough.
        assertTrue(Hosted.tickUntil(100, () -> total() > 0));
        for (int t = 0; t < 4; t++) {
            assertEquals("after " + t * 5 + " more ticks", 10 * 1024, total());
            Hosted.console("tick 5");
        }
        // Thirteen pieces after the split means twelve matches, one for each of the 4 × 3 cells
        // shown, so every cell has become a water block.
        Hosted.tickUntil(1000, () -> Hosted.console("show -2 61 0 1 63 0").split("minecraft:water").length == 13);
        String settled = Hosted.console("show -2 61 0 1 63 0");
        // 8 full blocks × 1024 plus 4 half blocks × 512 gives 10240, the same 10 × 1024 that was
        // added.
        assertEquals(settled, 8, settled.split("minecraft:water meta 0, simulated 0").length - 1);
        assertEquals(settled, 4, settled.split("minecraft:water meta 4, simulated 0").length - 1);
        assertEquals(settled, 10 * 1024, total());
    }

    @Test
    public void commandErrorPaths() throws Exception {
        assertTrue(Hosted.console("ixrilor inspect 0 300 0").contains("outside the world"));
        assertTrue(Hosted.console("ixrilor inspect 0 -1 0").contains("outside the world"));
        assertTrue(Hosted.console("ixrilor inspect 100 61 100").contains("not simulated"));
        // The amount -1 is below the allowed range, and in the next line the extra fifth argument,
        // 33, is above its own range.
        assertEquals("commands.generic.num.tooSmall", Hosted.console("ixrilor add 0 70 0 -1").trim());
        assertEquals("commands.generic.num.tooBig", Hosted.console("ixrilor add 0 70 0 1 33").trim());
        assertEquals("commands.generic.num.tooBig", Hosted.console("ixrilor rain 0 70 0 65").trim());
        assertEquals("commands.generic.num.invalid", Hosted.console("ixrilor rain 0 70 0 lots").trim());
    }
}
