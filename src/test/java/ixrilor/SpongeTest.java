package ixrilor;

import static org.junit.Assert.*;

import host.Host;
import ixrilor.sim.SimManager;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraftforge.fml.relauncher.Side;
import org.junit.Test;

/** A sponge placed at water soaks it up to its capacity, then turns wet; vanilla absorption only where no simulation runs. */
public class SpongeTest {

    @Test
    public void soaksUpToCapacityThenTurnsWet() throws Exception {
        Host host = Hosted.host(Hosted.withConfig(null, "server.vanillaWaterDimensions=1\nserver.spongeCapacity=0.5\n"), Side.CLIENT, "flat");
        // a closed channel of five cells holding two blocks of water, settled into blocks
        Hosted.console("fill -1 61 6 1 61 12 minecraft:stone", "fill 0 61 7 0 61 11 minecraft:air", "ixrilor add 0 61 8 2");
        Hosted.tickUntil(600, () -> Hosted.console("show 0 61 7 0 61 11").split("water meta", -1).length == 6);
        assertEquals(16, eighths(Hosted.console("show 0 61 7 0 61 11")), 1);
        Hosted.console("setblock 0 61 11 minecraft:sponge");
        Hosted.tickUntil(600, () -> Hosted.console("show 0 61 7 0 61 11").matches("(?s).*sponge meta 1,.*") && Hosted.console("show 0 61 7 0 61 11").split("water meta", -1).length == 5);
        String out = Hosted.console("show 0 61 7 0 61 11");
        assertTrue(out, out.contains("0 61 11: minecraft:sponge meta 1,"));
        // half a block soaked, the rest left
        assertEquals(out, 12, eighths(out), 1);
        // BlockSpongeMixin skips vanilla absorption where a simulation runs: the finite dim, not the vanilla-water one or a client
        assertNotNull(SimManager.get(host.worlds.get(0)));
        assertNull(SimManager.get(host.worlds.get(1)));
        assertNull(SimManager.get(host.clientWorld));
    }

    /** Water in the lines `show` printed, in eighths: blocks by their level (8 - meta), simulated heights of 255 a block. */
    static double eighths(String show) {
        double sum = 0;
        Matcher m = Pattern.compile("water meta (\\d+)|simulated (\\d+)").matcher(show);
        while (m.find()) sum += m.group(1) != null ? 8 - Integer.parseInt(m.group(1)) : Integer.parseInt(m.group(2)) * 8 / 255.0;
        return sum;
    }
}
