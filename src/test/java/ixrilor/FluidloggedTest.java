package ixrilor;

import static org.junit.Assert.*;

import git.jbredwards.fluidlogged_api.api.util.FluidState;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fml.relauncher.Side;
import org.junit.BeforeClass;
import org.junit.Test;

/** With the Fluidlogged API present, settling water is stored in stairs and read back from them. */
public class FluidloggedTest {

    private static World world;

    @BeforeClass
    public static void start() throws Exception {
        world = Hosted.host(Side.CLIENT, "flat", "fluidlogged_api").worlds.get(0);
        Hosted.console("gamerule randomTickSpeed 0");
    }

    /** What the Fluidlogged API holds in the block, and the trench's water blocks, once they read as expected (or after 500 ticks). */
    private static String waitFor(String expected) throws Exception {
        String seen = "";
        for (int i = 0; i < 500 && !seen.equals(expected); i++) {
            Hosted.console("tick");
            Thread.sleep(10);
            FluidState f = FluidState.get(world, new BlockPos(2, 61, 0));
            seen = (f.isEmpty() ? "empty" : f.getState().toString()) + "\n" + Hosted.console("show 0 61 0 1 61 0");
        }
        return seen;
    }

    @Test
    public void waterSettlesIntoStairsAndFlowsBackOut() throws Exception {
        // Two blocks of water in a trench of three cells ending in stairs: five eighths in each, the stairs' inside
        Hosted.console("fill -1 60 -1 3 62 1 stone", "fill 0 61 0 2 62 0 air", "setblock 2 61 0 oak_stairs", "ixrilor add 0 61 0 2");
        String level5 = "minecraft:water[level=3]\n0 61 0: minecraft:water meta 3, simulated 0, client 0\n1 61 0: minecraft:water meta 3, simulated 0, client 0\n";
        assertEquals(level5, waitFor(level5));
        // Emptying the first cell wakes the rest: the stairs give up their water to it, three eighths each remain
        Hosted.console("setblock 0 61 0 air");
        String level3 = "minecraft:water[level=5]\n0 61 0: minecraft:water meta 5, simulated 0, client 0\n1 61 0: minecraft:water meta 5, simulated 0, client 0\n";
        assertEquals(level3, waitFor(level3));
        assertEquals("2 61 0: minecraft:oak_stairs meta 0, simulated 0, client 0\n", Hosted.console("show 2 61 0"));
    }
}
