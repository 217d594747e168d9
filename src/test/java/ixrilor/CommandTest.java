/*
 * Starts a server host on the flat preset with the Nether as a vanilla-water dimension, then
 * drives /ixrilor through the console and checks its printed replies. Malformed lines must print
 * the usage text, and add and rain must change what inspect and stats report. In the Nether every
 * subcommand except the bare usage must refuse.
 */
package ixrilor;

import static org.junit.Assert.*;

import java.util.regex.Pattern;
import net.minecraftforge.fml.relauncher.Side;
import org.junit.Test;

/** /ixrilor stats, inspect, add, rain at the console; the usage error; the error where no simulation runs. */
public class CommandTest {

    @Test
    public void commandsReplyAndRefuseWhereNoSimulationRuns() throws Exception {
        Hosted.host(Hosted.withConfig(null, "server.vanillaWaterDimensions=-1\n"), Side.SERVER, "flat");

        String usage = "/ixrilor stats | /ixrilor inspect <x> <y> <z> | /ixrilor add <x> <y> <z> <blocks> [radius] | /ixrilor rain <x> <y> <z> <blocks>";
        // Each line lacks arguments or names an unknown subcommand, so each must print only the
        // usage.
        for (String line : new String[] {"ixrilor", "ixrilor inspect 0 61", "ixrilor add 0 61 0", "ixrilor rain 1 2 3", "ixrilor flood"}) {
            assertEquals(line, usage, Hosted.console(line).trim());
        }
        assertEquals("Added 7.0 blocks of water at 0 61 0", Hosted.console("ixrilor add 0 61 0 7 3").trim());
        // Rain gives no reply at all.
        assertEquals("", Hosted.console("ixrilor rain 20 61 20 0.5").trim());
        // Radius 3 spreads it over 7 x 7 columns, the corner (in another section) included.
        assertTrue(Hosted.tickUntil(100, () -> Hosted.console("ixrilor inspect 3 61 -3", "ixrilor inspect 0 61 0",
                "ixrilor inspect 20 61 20").split("section ready, terrain 1, mass [1-9]").length == 4));
        String inspect = Hosted.console("ixrilor inspect 0 60 0");
        assertTrue(inspect, inspect.startsWith("0 60 0: block minecraft:grass, sky light 0, block light 0, blocks 255 light, section ready"));
        String stats = Hosted.console("ixrilor stats");
        // Wet cells must number at least 50: the seven blocks cover 7 x 7 = 49 columns, and the
        // rain at 20 61 20 adds one more.
        assertTrue(stats, Pattern.compile("^DIM0: [1-9]\\d* steps, [\\d.]+ ms/step, \\d+ active of [1-9]\\d* sections \\(\\d+ flowing, \\d+ waiting on terrain or wakes\\), ([5-9]\\d|\\d{3,}) wet cells").matcher(stats).find());

        Hosted.console("dim -1");
        for (String line : new String[] {"ixrilor stats", "ixrilor add 0 45 0 1", "ixrilor"}) {
            String out = Hosted.console(line).trim();
            assertEquals(line, line.equals("ixrilor") ? usage : "Water simulation is not running in this dimension", out);
        }
    }
}
