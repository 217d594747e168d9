package ixrilor.client;

import ixrilor.Ixrilor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.util.math.BlockPos;

/**
 * Tells {@link ChunkRedraws} when Celeritas uploads a rebuilt section, with
 * the sequence number taken when its build started. All access to Celeritas
 * goes through reflection and is switched off if it fails.
 */
public final class CeleritasRedraws {

    /**
     * Weak keys keep outputs that are never uploaded from staying in the map.
     */
    private static final Map<Object, Long> STARTED = Collections.synchronizedMap(new WeakHashMap<>());
    private static Method output;
    private static Method originX, originY, originZ;
    private static Field render;
    private static boolean failed;

    private CeleritasRedraws() {}

    /** Remembers the sequence number a build output was started at. */
    public static void built(Object output, long started) {
        STARTED.put(output, started);
    }

    /** Called with the build results being uploaded. */
    public static void uploaded(Iterable<?> results) {
        if (failed) return;
        try {
            for (Object result : results) {
                if (output == null) {
                    output = result.getClass().getMethod("output");
                    output.setAccessible(true);
                }
                Object built = output.invoke(result);
                // Removed so each output is reported once. Outputs never passed to built are
                // skipped.
                Long started = built == null ? null : STARTED.remove(built);
                if (started == null) continue;

                // Looked up on the first result and reused for all later ones.
                if (render == null) render = built.getClass().getField("render");
                Object section = render.get(built);
                if (originX == null) {
                    originX = section.getClass().getMethod("getOriginX");
                    originY = section.getClass().getMethod("getOriginY");
                    originZ = section.getClass().getMethod("getOriginZ");
                    originX.setAccessible(true);
                    originY.setAccessible(true);
                    originZ.setAccessible(true);
                }
                // The origin is a block position; ChunkRedraws.drawn shifts it by 4 to get the
                // section.
                ChunkRedraws.drawn(new BlockPos(
                        (int) originX.invoke(section),
                        (int) originY.invoke(section),
                        (int) originZ.invoke(section)), started);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Tracking stays off from here on. Pending water changes are then dropped only by the
            // ChunkRedraws timeout.
            failed = true;
            Ixrilor.LOGGER.warn("Could not follow Celeritas chunk builds,"
                    + " water may flicker as it settles or wakes", e);
        }
    }
}
