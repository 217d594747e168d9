package ixrilor;

import static org.junit.Assert.*;

import ixrilor.block.IxrilorWater;
import ixrilor.client.CeleritasMaterials;
import ixrilor.client.CeleritasRedraws;
import ixrilor.client.ChunkRedraws;
import ixrilor.client.ChunkWater;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.util.math.BlockPos;
import org.junit.Test;
import org.taumc.celeritas.impl.compat.betterfoliage.BetterFoliageCompat.MaterialRange;

/**
 * Celeritas redraw tracking and water material tags, through reflection. Celeritas is absent: its build results
 * and build context are played by objects with the members the reflection reads, and its material range class by a
 * test class of the same name (src/test/java/org/taumc/...).
 */
public class CeleritasTest {
    public static class Section {
        public int getOriginX() { return 0; }
        public int getOriginY() { return 48; }
        public int getOriginZ() { return 0; }
    }

    public static class Output {
        public final Object render = new Section();
    }

    public static class Result {
        private final Object output;
        Result(Object output) { this.output = output; }
        public Object output() { return output; }
    }

    public static class Capture {
        public final List<Object> ranges = new ArrayList<>();
    }

    public static class Context {
        public final Capture foliageCapture = new Capture();
    }

    /** Places water in a dry hole; the client's chunk shows air there until a redraw of the section includes it. */
    private static IBlockState newWater(int x, int z) throws Exception {
        Hosted.console("fill " + x + " 60 " + z + " " + x + " 60 " + z + " minecraft:air", "setblock " + x + " 60 " + z + " minecraft:water");
        return Hosted.client().clientWorld.func_180495_p(new BlockPos(x, 60, z));
    }

    @Test
    public void uploadedBuildsAreReportedAsRedraws() throws Exception {
        Hosted.client();
        Hosted.console("tick");
        assertFalse("AUTO without Celeritas draws water apart", ChunkWater.isActive());
        Hosted.console("config ixrilor client.chunkWater ALWAYS", "tick");
        IBlockState air = Blocks.field_150350_a.func_176223_P();
        IBlockState water = newWater(10, 10);
        BlockPos pos = new BlockPos(10, 60, 10);
        assertTrue(IxrilorWater.isWater(water));
        ChunkWater.beginRedraw();
        try {
            assertSame(air, ChunkWater.substitute(water, pos));
            Output output = new Output();
            CeleritasRedraws.built(output, ChunkRedraws.next());
            CeleritasRedraws.uploaded(Arrays.asList(new Result(new Output())));
            assertSame(air, ChunkWater.substitute(water, pos));
            CeleritasRedraws.uploaded(Arrays.asList(new Result(output)));
            assertSame(water, ChunkWater.substitute(water, pos));

            // Results without the expected members turn the tracking off, without harm.
            CeleritasRedraws.uploaded(Arrays.asList(new Object()));
            water = newWater(12, 12);
            Output later = new Output();
            CeleritasRedraws.built(later, ChunkRedraws.next());
            CeleritasRedraws.uploaded(Arrays.asList(new Result(later)));
            assertSame(air, ChunkWater.substitute(water, new BlockPos(12, 60, 12)));
        } finally {
            ChunkWater.endRedraw();
        }
    }

    @Test
    public void waterVerticesGetAMaterialRange() {
        IBlockState stone = Blocks.field_150348_b.func_176223_P(), water = IxrilorWater.state(8);
        Context context = new Context();
        List<Object> ranges = context.foliageCapture.ranges;
        ranges.add(new MaterialRange(0, 4, stone));
        ranges.add(new MaterialRange(20, 24, stone));

        CeleritasMaterials.tagWater(context, 0, 32);
        assertEquals(2, ranges.size());
        ChunkWater.drewWater(8, 12, water);
        CeleritasMaterials.tagWater(context, 8, 12);
        assertEquals(3, ranges.size());
        MaterialRange added = (MaterialRange) ranges.get(1);
        assertEquals(8, added.startVertex);
        assertEquals(12, added.endVertex);
        assertSame(water, added.state);
        CeleritasMaterials.untagWater(context);
        assertEquals(2, ranges.size());

        // Water drawn outside the recorded span, or not on whole quads, is left untagged.
        ChunkWater.drewWater(8, 12, water);
        CeleritasMaterials.tagWater(context, 12, 16);
        ChunkWater.drewWater(6, 10, water);
        CeleritasMaterials.tagWater(context, 0, 16);
        assertEquals(2, ranges.size());

        // A context without Celeritas' members turns tagging off, without harm.
        ChunkWater.drewWater(8, 12, water);
        CeleritasMaterials.tagWater(new Object(), 8, 12);
        ChunkWater.drewWater(8, 12, water);
        CeleritasMaterials.tagWater(context, 8, 12);
        assertEquals(2, ranges.size());
    }
}
