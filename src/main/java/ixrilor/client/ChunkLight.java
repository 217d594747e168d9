package ixrilor.client;

/**
 * Dims the sky light of blocks holding simulated water by the water stacked
 * above them, while this thread is building a chunk mesh.
 *
 * Water heights are read through the cache lookup that is safe from any
 * thread.
 */
public final class ChunkLight {

    /** Light levels taken by one full block of water. */
    private static final float DIM_PER_BLOCK = 3f;

    /** Most blocks of water counted above a position. */
    private static final int MAX_DEPTH = 5;

    /**
     * Per thread, so lookups from other threads are never dimmed.
     */
    private static final ThreadLocal<boolean[]> DRAWING = ThreadLocal.withInitial(() -> new boolean[1]);

    private ChunkLight() {}

    /** Marks this thread as building a chunk mesh. */
    public static void beginRedraw() {
        DRAWING.get()[0] = true;
    }

    public static void endRedraw() {
        DRAWING.get()[0] = false;
    }

    /** The sky light of a position, dimmed only while this thread builds a chunk mesh. */
    public static int sky(int sky, int x, int y, int z) {
        if (!DRAWING.get()[0]) return sky;
        return drawnSky(sky, x, y, z);
    }

    /** The sky light of a position, dimmed by the water above it when it holds water itself. */
    public static int drawnSky(int sky, int x, int y, int z) {
        // A block at y 255 or above has nothing above it to count.
        if (sky == 0 || y < 0 || y >= 255) return sky;
        // Only blocks holding water are dimmed.
        if (ClientWaterCache.heightAnyThread(x, y, z) == 0) return sky;
        // Counting starts one block up: a block's own water does not dim it, only water stacked
        // above it.
        return dimmed(sky, x, y + 1, z);
    }

    /** The sky light, minus what the water from this position upward takes. */
    public static int dimmed(int sky, int x, int y, int z) {
        if (sky == 0) return sky;

        float dim = 0;
        // Counts at most MAX_DEPTH blocks and stops at the first block without water. Two full
        // blocks take 6, so sky 15 becomes 9.
        for (int dy = 0; dy < MAX_DEPTH && y + dy <= 255; dy++) {
            int height = ClientWaterCache.heightAnyThread(x, y + dy, z);
            if (height == 0) break;
            dim += DIM_PER_BLOCK * height / 255f;
        }
        // Rounded once after summing, so partial blocks add up first. Height 128 alone takes
        // 1.506, rounded to 2. The result never goes below 0.
        return Math.max(0, sky - Math.round(dim));
    }

    /** The light levels one block of water of this height takes. */
    static int dimOf(int height) {
        return Math.round(DIM_PER_BLOCK * height / 255f);
    }

    /** How many blocks of water the dimming counts. */
    static int reach() {
        return MAX_DEPTH;
    }
}
