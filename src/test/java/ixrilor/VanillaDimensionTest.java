package ixrilor;

import static org.junit.Assert.*;

import net.minecraftforge.fml.relauncher.Side;
import org.junit.Test;

/** A dimension listed in Vanilla Water Dimensions has no simulation, /ixrilor refuses, fountains and drains act as vanilla. */
public class VanillaDimensionTest {

    @Test
    public void keepsVanillaWater() throws Exception {
        Hosted.host(Hosted.withConfig(null, "server.vanillaWaterDimensions=1\n"), Side.SERVER, "flat");
        assertTrue(Hosted.console("ixrilor stats").startsWith("DIM0: "));
        Hosted.console("dim 1");
        assertEquals("Water simulation is not running in this dimension", Hosted.console("ixrilor stats").trim());
        assertEquals("Water simulation is not running in this dimension", Hosted.console("ixrilor add 0 45 0 1").trim());

        // A powered fountain (facing north) keeps a source in front, which flows as vanilla; unpowered, the source goes.
        String on = Hosted.console("setblock 5 41 5 ixrilor:fountain", "setblock 6 41 5 minecraft:redstone_block", "tick 20", "show 5 41 3 5 41 4");
        assertTrue(on, on.contains("5 41 4: minecraft:flowing_water meta 0, simulated 0"));
        assertTrue(on, on.contains("5 41 3: minecraft:flowing_water meta 1, simulated 0"));
        assertEquals("", Hosted.console("setblock 6 41 5 minecraft:air", "show 5 41 4").trim());

        // A drain takes still water touching it, above and beside; water a block away stays.
        String drained = Hosted.console("setblock 20 41 20 ixrilor:drain", "setblock 21 41 20 minecraft:water", "setblock 20 42 20 minecraft:water",
                "setblock 22 41 22 minecraft:water", "tick 6", "show 19 41 19 22 42 22");
        assertFalse(drained, drained.contains("21 41 20:") || drained.contains("20 42 20:"));
        assertTrue(drained, drained.contains("22 41 22: minecraft:water meta 0, simulated 0"));
    }
}
