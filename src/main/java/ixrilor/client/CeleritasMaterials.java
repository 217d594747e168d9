package ixrilor.client;

import ixrilor.Ixrilor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.block.state.IBlockState;

/**
 * Tags the vertices drawn for water in Celeritas chunk meshes with the water
 * block state, through the material ranges of Celeritas' BetterFoliage
 * compatibility, so that shader packs treat them as water.
 *
 * <p>Everything here reaches into Celeritas through reflection. If that
 * fails, the tagging is switched off and the water keeps the material of the
 * block it is drawn with.
 */
public final class CeleritasMaterials {

    /** The range added on this thread, to be removed again. */
    private static final ThreadLocal<Object> ADDED = new ThreadLocal<>();
    /**
     * Per-thread pair read back as the start and end vertex of the water last drawn on this
     * thread.
     */
    private static final ThreadLocal<int[]> RANGE = ThreadLocal.withInitial(() -> new int[2]);

    private static volatile Field capture;
    private static Field ranges;
    private static Field start;
    private static Constructor<?> range;
    private static boolean failed;

    private CeleritasMaterials() {}

    /**
     * Adds a water material range for the vertices last drawn as water, when
     * they lie between startVertex and endVertex.
     */
    public static void tagWater(Object context, int startVertex, int endVertex) {
        int[] drawn = RANGE.get();
        // Runs before the failed and range checks, so it is called on every call.
        IBlockState water = ChunkWater.takeDrawnWater(drawn);
        if (water == null || failed) return;
        // Water drawn outside this call's vertex span is left untagged.
        if (drawn[0] < startVertex || drawn[1] > endVertex) return;
        // The range has to start and end on whole quads.
        if (drawn[0] % 4 != 0 || drawn[1] % 4 != 0) return;

        try {
            List<Object> list = ranges(context);
            Object added = range.newInstance(drawn[0], drawn[1], water);
            // Keeps the ranges ordered by their start vertex.
            int at = list.size();
            // Walks back from the end, so a range with the highest start is added at once. Equal
            // starts go after the ranges already there.
            while (at > 0 && (int) start.get(list.get(at - 1)) > drawn[0]) {
                at--;
            }
            list.add(at, added);
            // Kept so untagWater removes this same range; a later tag on this thread replaces it.
            ADDED.set(added);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // After one failure both methods stop reaching into Celeritas for the rest of the run.
            failed = true;
            Ixrilor.LOGGER.warn("Could not tag water for Celeritas shader packs,"
                    + " water in other blocks keeps their material", e);
        }
    }

    /** Removes the range this thread added last, if any. */
    public static void untagWater(Object context) {
        Object added = ADDED.get();
        if (added == null) return;
        ADDED.set(null);
        try {
            ranges(context).remove(added);
        } catch (ReflectiveOperationException | RuntimeException e) {
            failed = true;
        }
    }

    /**
     * The material ranges list of the build context, with the reflection resolved once. Chunk
     * builder threads call this together: the first resolves under the class's lock and sets
     * capture last, so a thread that sees capture set sees the other fields resolved too.
     */
    private static List<Object> ranges(Object context) throws ReflectiveOperationException {
        // Resolved from the first context's classes and reused for every later context.
        if (capture == null) {
            synchronized (CeleritasMaterials.class) {
                if (capture == null) {
                    Field found = context.getClass().getField("foliageCapture");
                    Object value = found.get(context);
                    ranges = value.getClass().getField("ranges");
                    // Loaded through the context's own class loader without running its static
                    // initializer.
                    Class<?> type = Class.forName(
                            "org.taumc.celeritas.impl.compat.betterfoliage.BetterFoliageCompat$MaterialRange",
                            false, context.getClass().getClassLoader());
                    range = type.getDeclaredConstructor(int.class, int.class, IBlockState.class);
                    range.setAccessible(true);
                    start = type.getDeclaredField("startVertex");
                    start.setAccessible(true);
                    capture = found;
                }
            }
        }
        return (List<Object>) ranges.get(capture.get(context));
    }
}
