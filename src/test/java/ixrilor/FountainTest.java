/*
 * Starts a client host on the flat preset with the End as a vanilla-water dimension, then checks
 * the fountain and drain blocks through the console. The fountain is powered and unpowered with a
 * redstone block in the overworld, the End and the Nether. Its output per pour is measured in a
 * sealed cell, and its meta, rotation and mirror mappings are checked directly on the registered
 * block. Tests that change dimension switch back to 0 before they end.
 */
package ixrilor;

import static org.junit.Assert.*;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.util.Mirror;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.Rotation;
import net.minecraftforge.fml.common.registry.ForgeRegistries;
import net.minecraftforge.fml.relauncher.Side;
import org.junit.BeforeClass;
import org.junit.Test;

/** The fountain (finite, vanilla-water and Nether dims; meta, rotation, mirror, output rounding) and the drain; dim 1 keeps vanilla water. */
public class FountainTest {

    @BeforeClass
    public static void start() throws Exception {
        Hosted.host(Hosted.withConfig(null, "server.vanillaWaterDimensions=1\n"), Side.CLIENT, "flat");
    }

    /**
     * Reads the mass figure from an inspect reply; a reply without one counts as 0.
     */
    static int mass(String xyz) throws Exception {
        Matcher m = Pattern.compile("mass (\\d+)/").matcher(Hosted.console("ixrilor inspect " + xyz));
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    @Test
    public void poursWhilePowered() throws Exception {
        // finite: placed facing the player (west of it), powered by a redstone block beside it
        assertTrue(Hosted.console("use ixrilor:fountain 3 60 0 up", "show 3 61 0").contains("3 61 0: ixrilor:fountain meta 4,"));
        // Power sets bit 8 of the meta, so the west-facing 4 becomes 12.
        assertTrue(Hosted.console("setblock 4 61 0 minecraft:redstone_block", "show 3 61 0").contains("meta 12,"));
        assertTrue(Hosted.tickUntil(100, () -> mass("2 61 0") > 0));
        assertTrue(Hosted.console("setblock 4 61 0 minecraft:air", "show 3 61 0").contains("meta 4,"));
        // vanilla-water dim: a source in front while powered, removed when power stops
        Hosted.console("dim 1", "setblock 3 41 0 ixrilor:fountain 4", "setblock 4 41 0 minecraft:redstone_block", "tick 5");
        assertTrue(Hosted.console("show 2 41 0").contains("2 41 0: minecraft:flowing_water meta 0,"));
        // An empty show reply means the source in front is gone once power stopped.
        assertEquals("", Hosted.console("setblock 4 41 0 minecraft:air", "show 2 41 0"));
        // the Nether: no water, only smoke and a hiss
        Hosted.console("dim -1", "sent", "setblock 3 41 0 ixrilor:fountain 4", "setblock 4 41 0 minecraft:redstone_block", "tick 200");
        String sent = Hosted.console("sent");
        // The smoke is centred on the block in front, 2 41 0, which is west of the fountain at 3
        // 41 0.
        assertTrue(sent, sent.contains("particle SMOKE_LARGE at 2.5 41.5 0.5 count 8") && sent.contains("sound minecraft:block.fire.extinguish"));
        assertFalse(sent, sent.contains("WATER_SPLASH"));
        assertEquals(0, mass("2 41 0"));
        assertEquals("", Hosted.console("show 2 41 0"));
        Hosted.console("dim 0");
    }

    @Test
    public void drainEmptiesWaterTouchingIt() throws Exception {
        Hosted.console("dim 1", "setblock 7 41 5 ixrilor:drain", "setblock 6 41 5 minecraft:water",
                "setblock 8 41 5 minecraft:flowing_water 3", "setblock 7 42 5 minecraft:water", "tick");
        // After one tick all three water blocks around the drain are still there. The split limit
        // of -1 keeps a trailing empty piece, so the number of pieces less one is the number of
        // matches.
        assertEquals(3, Hosted.console("show 6 41 5 8 42 5").split("water", -1).length - 1);
        String after = Hosted.console("tick", "show 6 41 5 8 42 5");
        assertFalse(after, after.contains("water"));
        Hosted.console("dim 0");
    }

    @Test
    public void outputRoundsPerPour() throws Exception {
        // a sealed cell in front holds what is poured (until it settles): 0.004 blocks/s is 0.4 per pour, rounded to
        // nothing; then 0.045 blocks/s is 4.6 per pour, rounded to 5
        Hosted.console("fill 29 61 29 31 62 31 minecraft:stone", "setblock 30 61 30 minecraft:air", "setblock 31 61 30 ixrilor:fountain 4",
                "config ixrilor server.fountainOutput 0.004", "setblock 32 61 30 minecraft:redstone_block", "tick 10",
                "config ixrilor server.fountainOutput 0.045", "tick 10", "setblock 32 61 30 minecraft:air", "config ixrilor server.fountainOutput 1.0");
        // The condition is always false, so this just runs ten more ticks with pauses, letting the
        // poured water reach the sealed cell before it is read.
        Hosted.tickUntil(10, () -> false);
        // The first ten ticks at 0.4 per pour add nothing; the next ten give five pours of 5 each,
        // 25.
        assertEquals("five pours", 25, mass("30 61 30"));
    }

    @Test
    public void metaRotationAndMirror() {
        Block f = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("ixrilor", "fountain"));
        for (int meta : new int[] {0, 1, 2, 3, 4, 5, 8, 9, 10, 11, 12, 13}) assertEquals(meta, f.func_176201_c(f.func_176203_a(meta)));
        // 2 is north and 1 is up, in the vanilla facing order, and bit 8 is the powered flag.
        IBlockState north = f.func_176203_a(2 | 8), up = f.func_176203_a(1);
        // Turning north a quarter clockwise gives east, 5, and turning it counterclockwise gives
        // west, 4; both keep the powered bit.
        assertEquals(5 | 8, f.func_176201_c(f.func_185499_a(north, Rotation.CLOCKWISE_90)));
        assertEquals(4 | 8, f.func_176201_c(f.func_185499_a(north, Rotation.COUNTERCLOCKWISE_90)));
        assertEquals(1, f.func_176201_c(f.func_185499_a(up, Rotation.CLOCKWISE_180)));
        assertEquals(3 | 8, f.func_176201_c(f.func_185471_a(north, Mirror.LEFT_RIGHT)));
        assertEquals(2 | 8, f.func_176201_c(f.func_185471_a(north, Mirror.FRONT_BACK)));
    }
}
