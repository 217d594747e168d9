package ixrilor.sim;

/**
 * Constants and helpers shared by the water simulation: amounts, face directions, and
 * cell and section keys.
 */
public final class Water {

	private Water() {
	}

	/** Units of water in one full cell. */
	public static final int FULL = 1024;
	/** The surface levels a cell's water is drawn at. */
	public static final int LEVELS = 8;
	/** The rendered height of a full surface. */
	public static final float RENDER_HEIGHT = 8f / 9f;
	/** Units in one level. */
	public static final int UNIT = FULL / LEVELS;

	/** Extra units a cell holds per full cell of water above it. */
	public static final int COMPRESS = UNIT / 8;
	/**
	 * With FULL 1024: UNIT is 128, COMPRESS 16 and SETTLE_MIN 32.
	 */
	public static final int QUIET_FLOW = 2;

	public static final int QUIET_PRESSURE_FLOW = 16;

	public static final int SPREAD_DIFF = 8;

	public static final int WAKE_DIFF = FULL / 8;

	public static final int SETTLE_DRIFT = FULL / 16;

	public static final int MAX_DRIFT_WINDOWS = 30;

	/** The least amount {@link #settleLevel} gives a level to. */
	public static final int SETTLE_MIN = UNIT / 4;

	/**
	 * The stable amount for the lower cell of two holding {@code total} units: a full
	 * cell up to {@link #FULL}; then {@code FULL} plus {@link #COMPRESS} per full cell of
	 * the water above it; and once both are full, {@code COMPRESS} more than the upper.
	 */
	public static int stableBelow(int total) {
		// Up to one cell's worth, the lower cell can take it all.
		if (total <= FULL) {
			return FULL;
		}
		if (total < 2 * FULL + COMPRESS) {
			// Linear between the branch ends, as in 1536 units gives 1031. At total 1024 this
			// gives 1024, and at 2064 both branches give 1040.
			return (FULL * FULL + total * COMPRESS) / (FULL + COMPRESS);
		}
		return (total + COMPRESS) / 2;
	}

	/** Flow rate over a cell of the given class below it; rougher ground slows it. */
	static int flowRate(int codeBelow) {
		// Class below: solid and reactive 700, rough 500, smooth 850, anything else 1000.
		switch (codeBelow) {
			case WaterSection.SOLID:
			case WaterSection.SOLID_REACTIVE:
				return 700;
			case WaterSection.SOLID_ROUGH:
				return 500;
			case WaterSection.SOLID_SMOOTH:
				return 850;
			default:
				return 1000;
		}
	}

	/**
	 * The visual surface level (1..LEVELS) for a settling cell holding {@code mass}
	 * units, or 0 below {@link #SETTLE_MIN}.
	 */
	public static int settleLevel(int mass) {
		if (mass < SETTLE_MIN) {
			return 0;
		}
		// Rounds to the nearest level: 700 units gives (700 + 64) / 128 = 5. Compressed cells
		// above 1024 stay at 8.
		return Math.max(1, Math.min(LEVELS, (mass + UNIT / 2) / UNIT));
	}

	/** Encode a water amount as a single byte (0..255) for transmission. */
	public static byte quantize(int mass) {
		// Rounds to nearest: 512 gives 128 and 1024 gives 255. Above 127 the signed byte is
		// negative, so readers must mask with 0xFF.
		return (byte) Math.min(255, (mass * 255 + FULL / 2) / FULL);
	}

	/** Local-in-section cell index in {@code y, z, x} order. */
	public static int cellIndex(int lx, int ly, int lz) {
		// Coordinates must be 0..15 each, giving 0..4095; (1, 2, 3) gives 512 + 48 + 1 = 561.
		return (ly << 8) | (lz << 4) | lx;
	}

	/**
	 * Pack section coordinates into one {@code long} key. Coordinates are confined to
	 * 22 bits, comfortably past the vanilla world border.
	 */
	public static long sectionKey(int sx, int sy, int sz) {
		// X takes bits 26..47, z bits 4..25 and y bits 0..3. Only sy 0..15 survives, and x or z
		// outside ±2^21 wrap.
		return ((long) (sx & 0x3FFFFF) << 26) | ((long) (sz & 0x3FFFFF) << 4) | (sy & 0xF);
	}

	public static int keyX(long key) {
		// Left shift puts the field's top bit at bit 63, so the arithmetic right shift
		// sign-extends it; sx -1 comes back as -1.
		return (int) (key << 16 >> 42);
	}

	public static int keyZ(long key) {
		return (int) (key << 38 >> 42);
	}

	public static int keyY(long key) {
		return (int) (key & 0xF);
	}

	/** Face order shared by the neighbour arrays below: down, up, −Z, +Z, −X, +X. */
	public static final int DOWN = 0;
	public static final int UP = 1;
	public static final int NORTH = 2;
	public static final int SOUTH = 3;
	public static final int WEST = 4;
	public static final int EAST = 5;

	/**
	 * Indexed by the face constants above, in the same order as Terrain's FACINGS.
	 */
	public static final int[] DX = {0, 0, 0, 0, -1, 1};
	public static final int[] DY = {-1, 1, 0, 0, 0, 0};
	public static final int[] DZ = {0, 0, -1, 1, 0, 0};
}
