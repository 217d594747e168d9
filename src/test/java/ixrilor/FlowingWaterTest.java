package ixrilor;

import static org.junit.Assert.*;

import net.minecraftforge.fml.relauncher.Side;
import org.junit.Test;

/** Flowing water settles into finite water of its level where water is finite, and flows as vanilla elsewhere. */
public class FlowingWaterTest {

    @Test
    public void settlesWhereFiniteAndFlowsElsewhere() throws Exception {
        Hosted.host(Side.SERVER, "flat");
        assertEquals("0 61 0: minecraft:water meta 3, simulated 0",
                Hosted.console("setblock 0 61 0 minecraft:flowing_water 3", "show 0 61 0").trim());
        // Falling water (meta 8 and up) is a full block.
        assertEquals("5 61 5: minecraft:water meta 0, simulated 0",
                Hosted.console("setblock 5 61 5 minecraft:flowing_water 9", "show 5 61 5").trim());

        // The End made a vanilla-water dimension from the config screen: its flowing water is left to the game.
        String end = Hosted.console("config ixrilor server.vanillaWaterDimensions 1", "dim 1",
                "setblock 0 42 0 minecraft:flowing_water 0", "tick 30", "show -2 41 0 2 42 0");
        assertTrue(end, end.contains("0 42 0: minecraft:flowing_water meta 0"));
        assertTrue(end, end.contains("0 41 0: minecraft:flowing_water meta 8"));
        assertTrue(end, end.contains("2 42 0: minecraft:flowing_water meta 2"));
        assertFalse(end, end.contains("minecraft:water "));
    }
}
