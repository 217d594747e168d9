package ixrilor.sim;

import ixrilor.Ixrilor;
import ixrilor.block.BlockDrain;
import ixrilor.block.IxrilorWater;
import ixrilor.compat.FluidloggedCompat;
import ixrilor.handlers.ForgeConfigHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.block.Block;
import net.minecraft.block.BlockConcretePowder;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.BlockSponge;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;
import net.minecraftforge.common.IPlantable;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

/**
 * Sorts blocks into the behaviour classes the water simulation works with. A block's
 * class comes from {@code blockClassifications} in the server config when it has an
 * entry there, and is otherwise guessed from its {@link Material}.
 *
 * <p>Water, dry sponges and drains are never configured; a water block's class carries
 * its level.
 */
public final class Terrain {

	/** The six face neighbours: down, up, −Z, +Z, −X, +X. Water's one fixed order. */
	private static final EnumFacing[] FACINGS = {
		EnumFacing.DOWN, EnumFacing.UP, EnumFacing.NORTH, EnumFacing.SOUTH, EnumFacing.WEST, EnumFacing.EAST
	};

	/** The class of a block configured as thin. */
	private static final byte THIN = 14;

	// ---- classes: the byte stored per block position ----
	// 0 solid, 1 open, 2 sink, 4 porous, 5 washable, 6 rough, 7 smooth, 8 reactive,
	// 9 permeable, 10 reservoir, 11 dry sponge, 12 waterloggable, 13 drain, 14 thin;
	// water is 20 plus its level.

	private static final Map<String, Byte> CLASSES = new HashMap<>();

	static {
		// Only these names can be configured; reservoirs, dry sponges, drains and water get their
		// classes in code.
		CLASSES.put("open", WaterSection.OPEN);
		CLASSES.put("washable", WaterSection.WASHABLE);
		CLASSES.put("permeable", WaterSection.PERMEABLE);
		CLASSES.put("waterloggable", WaterSection.WATERLOGGABLE);
		CLASSES.put("porous", WaterSection.POROUS);
		CLASSES.put("solid", WaterSection.SOLID);
		CLASSES.put("rough", WaterSection.SOLID_ROUGH);
		CLASSES.put("smooth", WaterSection.SOLID_SMOOTH);
		CLASSES.put("reactive", WaterSection.SOLID_REACTIVE);
		CLASSES.put("sink", WaterSection.SINK);
		CLASSES.put("thin", THIN);
	}

	/** Matches every metadata of a block that has no per-variant exception. */
	private static final int ANY_META = 16;

	/** No class configured for this rule and metadata; fall back / use the next one. */
	private static final byte UNSET = -1;

	/** The configured classes keyed by block, a per-metadata byte array each. */
	private static volatile Map<Block, byte[]> CONFIGURED;

	/** Classes already looked up, keyed by block state. Reloading the config clears it. */
	private static volatile StateTable cache = new StateTable(8192);

	/** Marker bit on a snapshot cell whose block can store water. */
	public static final byte STORABLE = 32;

	private Terrain() {
	}

	/** Forgets any parsed config so the next lookup re-reads {@link ForgeConfigHandler}. */
	public static void reload() {
		CONFIGURED = null;
		// A lookup already running keeps writing to the table it started with, and later lookups
		// start on this empty one.
		cache = new StateTable(8192);
	}

	/**
	 * The behaviour class of a block state, read from a cache after the first time a
	 * state is seen; water, dry sponges and drains are read live instead.
	 */
	public static byte classify(IBlockState state) {
		Block block = state.func_177230_c();
		if (IxrilorWater.isWater(state)) {
			// Water classes run from 20 upward, above every other class, so 20 plus level never
			// collides with the fixed ones.
			return (byte) (WaterSection.SETTLED + IxrilorWater.level(state));
		}
		// a dry sponge soaks water up
		if (block == Blocks.field_150360_v && !state.func_177229_b(BlockSponge.field_176313_a)) {
			return WaterSection.SPONGE;
		}
		if (block instanceof BlockDrain) {
			return WaterSection.DRAIN;
		}
		// Read the volatile once so a reload mid-call cannot split the get and put across two
		// tables.
		StateTable table = cache;
		int known = table.get(state);
		if (known >= 0) {
			return (byte) known;
		}
		byte code = configured(state);
		if (code == UNSET) {
			code = fallback(state);
		}
		// Without a position the side of a thin block is unknown; door() derives the sided classes
		// when it has one.
		if (code == THIN) { // a thin block read without its position counts as smooth
			code = WaterSection.SOLID_SMOOTH;
		}
		table.put(state, code);
		return code;
	}

	/**
	 * An open-addressed, power-of-two identity map from block state to class; classes
	 * fit a byte, so {@code byte[]} values need no boxing and the tables stay small.
	 *
	 * <p>Reads are lock-free. A read holds the slot arrays it started on, and a growth
	 * publishes new arrays only after filling them and leaves the old ones untouched.
	 */
	private static final class StateTable {

		/** The slot arrays, replaced whole when the table grows. */
		private volatile Slots slots;
		/** Entries stored, so the table grows before it gets full. */
		private int size;

		/** Parallel arrays; {@code values} holds the class plus one, so zero means an empty slot. */
		private static final class Slots {

			final Object[] keys;
			final byte[] values;

			Slots(int capacity) {
				keys = new Object[capacity];
				values = new byte[capacity];
			}
		}

		StateTable(int capacity) {
			this.slots = new Slots(capacity);
		}

		/** A slot in the table for any object, spreading its identity hash by a multiply. */
		private static int slot(Object key, int mask) {
			// The mask keeps the slot in range only because every capacity is a power of two: 8192
			// at first, doubled on growth.
			int h = System.identityHashCode(key);
			h ^= h >>> 16;
			h *= 0x85EBCA6B;
			return (h ^ (h >>> 13)) & mask;
		}

		/** The class stored for that object, or -1 when it was never stored. */
		int get(IBlockState state) {
			Slots s = slots;
			Object[] k = s.keys;
			byte[] v = s.values;
			int mask = k.length - 1;
			// This probe always ends because put keeps the table at most half full, so an empty
			// slot exists.
			for (int i = slot(state, mask); ; i = (i + 1) & mask) {
				Object at = k[i];
				if (at == null) {
					return -1;
				}
				if (at == state) {
					// Undo the plus-one offset; a stored solid (0) is kept as 1, so it reads
					// differently from an empty slot.
					return v[i] - 1;
				}
			}
		}

		/** Stores a class against its object, growing the table when it is half full. */
		synchronized void put(IBlockState state, byte code) {
			// Checked again under the lock, so a state is never inserted twice.
			if (get(state) >= 0) {
				return; // another thread got here first
			}
			// With 8192 slots, the put that would make 4097 entries grows the table to 16384
			// first.
			if ((size + 1) * 2 > slots.keys.length) {
				grow();
			}
			insert(slots.keys, slots.values, state, (byte) (code + 1));
			size++;
		}

		private static void insert(Object[] k, byte[] v, Object key, byte value) {
			int mask = k.length - 1;
			int i = slot(key, mask);
			while (k[i] != null) {
				i = (i + 1) & mask;
			}
			v[i] = value;
			k[i] = key;
		}

		/** Doubles the table and republishes it, only ever called holding the lock. */
		private void grow() {
			Slots old = slots;
			Slots grown = new Slots(old.keys.length * 2);
			for (int i = 0; i < old.keys.length; i++) {
				if (old.keys[i] != null) {
					// Values are copied as stored, still offset by one.
					insert(grown.keys, grown.values, old.keys[i], old.values[i]);
				}
			}
			// Readers on the old arrays still see a complete table, because grow only reads them.
			slots = grown; // visible only once it is filled
		}
	}

	/**
	 * {@link #classify(IBlockState)} with the world, for reservoirs, doors and water held
	 * in fluidlogged blocks.
	 */
	public static byte classify(World world, BlockPos pos, IBlockState state) {
		// A reservoir wins over a door or fluidlogged water at the same position.
		if (IxrilorWater.isReservoir(world, pos, state)) {
			return WaterSection.RESERVOIR;
		}
		if (isDoor(state)) {
			return door(world, pos, state);
		}
		byte code = classify(state);
		// Only a block that can store water is asked for a fluidlogged level. A level above zero
		// replaces its class with the water class.
		if (FluidloggedCompat.isLoaded() && storesWater(code)) {
			int level = FluidloggedCompat.waterLevel(world, pos);
			if (level > 0) {
				return (byte) (WaterSection.SETTLED + level);
			}
		}
		return code;
	}

	/** Whether a block is a door that has no configured class. */
	public static boolean isDoor(IBlockState state) {
		// A door with a configured class is classified like any other block.
		return state.func_177230_c() instanceof BlockDoor && configured(state) == UNSET;
	}

	/**
	 * The class of a door, from the side its bounding box sits against.
	 */
	private static byte door(IBlockAccess world, BlockPos pos, IBlockState state) {
		EnumFacing side = doorSide(world, pos, state);
		if (side == null) {
			return fallback(state); // no side found: treat it as an ordinary block
		}
		int dir = side == EnumFacing.WEST ? Water.WEST
			: side == EnumFacing.EAST ? Water.EAST
			: side == EnumFacing.NORTH ? Water.NORTH : Water.SOUTH;
		// Thin (14) shifted by side: north 14, south 15, west 16, east 17, all still below the
		// water classes.
		return (byte) (THIN + dir - 2);
	}

	/**
	 * The side a door's bounding box sits against, or null when the block is not a door
	 * or its box touches no side.
	 */
	@Nullable
	public static EnumFacing doorSide(IBlockAccess world, BlockPos pos, IBlockState state) {
		if (!isDoor(state)) {
			return null;
		}
		AxisAlignedBB box = state.func_185900_c(world, pos);
		// A box within a quarter block of one face counts as sitting against that side. West,
		// east, north and south are tried in that order.
		if (box.field_72336_d <= 0.25) {
			return EnumFacing.WEST;
		}
		if (box.field_72340_a >= 0.75) {
			return EnumFacing.EAST;
		}
		if (box.field_72334_f <= 0.25) {
			return EnumFacing.NORTH;
		}
		if (box.field_72339_c >= 0.75) {
			return EnumFacing.SOUTH;
		}
		return null;
	}

	/**
	 * Whether a block can store water: a permeable, waterloggable or porous one.
	 */
	public static boolean storesWater(IBlockState state) {
		return storesWater(classify(state));
	}

	/** The same test once a block's class is known. */
	private static boolean storesWater(byte code) {
		// Permeable (9), waterloggable (12) and porous (4).
		return code == WaterSection.PERMEABLE || code == WaterSection.WATERLOGGABLE || code == WaterSection.POROUS;
	}

	/** Whether water may flow into a cell filled with this. */
	public static boolean isOpen(IBlockState state) {
		return WaterSection.isOpen(classify(state));
	}

	/** Whether this block is washable, stores water, or is a door. */
	public static boolean holdsWater(IBlockState state) {
		byte code = classify(state);
		return code == WaterSection.WASHABLE || code == WaterSection.PERMEABLE || code == WaterSection.WATERLOGGABLE || code == WaterSection.POROUS || isDoor(state);
	}

	/** Whether rain passes through: porous blocks and open ones that are not waterloggable. */
	public static boolean letsRainThrough(IBlockState state) {
		byte code = classify(state);
		// The && binds first: porous, or else open and not waterloggable.
		return code == WaterSection.POROUS || WaterSection.isOpen(code) && code != WaterSection.WATERLOGGABLE;
	}

	/** Whether this block is in the washable class. */
	public static boolean isWashable(IBlockState state) {
		return classify(state) == WaterSection.WASHABLE;
	}

	/** Whether this block is in the porous class. */
	public static boolean isPorous(IBlockState state) {
		return classify(state) == WaterSection.POROUS;
	}

	/** Whether this block is configured as thin. */
	public static boolean isThin(IBlockState state) {
		// Reads the config directly, because classify turns thin into smooth.
		return configured(state) == THIN;
	}

	/** Whether this block is in the sink class. */
	public static boolean isSink(IBlockState state) {
		return classify(state) == WaterSection.SINK;
	}

	/**
	 * The class a block is configured to, or {@link #UNSET} when none applies. Exact
	 * metadata entries shadow the blanket one.
	 */
	private static byte configured(IBlockState state) {
		byte[] rule = rules().get(state.func_177230_c());
		if (rule == null) {
			return UNSET;
		}
		int meta = state.func_177230_c().func_176201_c(state);
		// Metadata outside 0..15, or with no entry of its own, uses the blanket slot. That slot
		// may itself be UNSET when a block has only per-metadata entries.
		return (meta >= 0 && meta < ANY_META && rule[meta] != UNSET) ? rule[meta] : rule[ANY_META];
	}

	/** The parsed block configuration, built from the config strings once on first use. */
	private static Map<Block, byte[]> rules() {
		// Double-checked: the volatile read skips the lock once parsed, and the second read inside
		// stops two threads from both parsing.
		Map<Block, byte[]> parsed = CONFIGURED;
		if (parsed == null) {
			synchronized (Terrain.class) {
				parsed = CONFIGURED;
				if (parsed == null) {
					CONFIGURED = parsed = parse(ForgeConfigHandler.server.blockClassifications);
				}
			}
		}
		return parsed;
	}

	/**
	 * Parse {@code modid:block=class} or {@code modid:block:meta=class} lines into a
	 * per-block, per-metadata class table. A block's per-metadata entries win and its
	 * blanket entry fills in the rest.
	 */
	private static Map<Block, byte[]> parse(String[] entries) {
		Map<Block, byte[]> parsed = new IdentityHashMap<>();
		for (String entry : entries) {
			// A line with a second '=' or nothing after it does not split into exactly two parts,
			// and is rejected.
			String[] parts = entry.trim().split("=");
			if (parts.length != 2) {
				Ixrilor.LOGGER.warn("Ignoring block classification \"{}\", expected block=class", entry);
				continue;
			}

			Byte code = CLASSES.get(parts[1].trim().toLowerCase(Locale.ROOT));
			if (code == null) {
				Ixrilor.LOGGER.warn("Ignoring block classification \"{}\", unknown class, use one of {}", entry, CLASSES.keySet());
				continue;
			}

			String[] id = parts[0].trim().split(":");
			int meta = ANY_META;
			if (id.length == 3) {
				try {
					meta = Integer.parseInt(id[2]);
				}
				catch (NumberFormatException ex) {
					// An unparsable metadata is made -1 so it falls into the range warning below.
					meta = -1;
				}
				if (meta < 0 || meta > 15) {
					Ixrilor.LOGGER.warn("Ignoring block classification \"{}\", metadata must be 0-15", entry);
					continue;
				}
			}
			else if (id.length != 2) {
				Ixrilor.LOGGER.warn("Ignoring block classification \"{}\", expected modid:block or modid:block:meta", entry);
				continue;
			}

			ResourceLocation name = new ResourceLocation(id[0], id[1]);
			// Names not in the registry are skipped here, not looked up.
			Block block = ForgeRegistries.BLOCKS.containsKey(name) ? ForgeRegistries.BLOCKS.getValue(name) : null;
			if (block == null) {
				Ixrilor.LOGGER.debug("Skipping block classification \"{}\", no such block", entry);
				continue;
			}

			// One table per block. A later line for the same block and metadata overwrites an
			// earlier one.
			byte[] rule = parsed.computeIfAbsent(block, b -> {
				byte[] codes = new byte[ANY_META + 1];
				Arrays.fill(codes, UNSET);
				return codes;
			});
			// With no metadata given, meta is still ANY_META, so the line fills the blanket slot.
			rule[meta] = code;
		}
		return parsed;
	}

	/**
	 * The class of an unconfigured block, guessed from its material.
	 */
	private static byte fallback(IBlockState state) {
		Block block = state.func_177230_c();
		Material material = state.func_185904_a();
		// The tests run in order and the first match wins, so reordering them changes classes.
		if (material == Material.field_151579_a) {
			return WaterSection.OPEN;
		}
		if (material == Material.field_151586_h) {
			return WaterSection.SINK;
		}
		if (material == Material.field_151587_i) {
			return WaterSection.SOLID_REACTIVE;
		}
		if (material.func_76224_d() || material == Material.field_151567_E || material == Material.field_189963_J) {
			return WaterSection.SOLID;
		}
		if (block instanceof BlockConcretePowder) {
			return WaterSection.SOLID_REACTIVE;
		}
		if (material == Material.field_151584_j) {
			return WaterSection.POROUS;
		}
		if (material.func_76222_j()) {
			return WaterSection.WASHABLE;
		}
		// Replaceable materials were already made washable above, so only the rest get here.
		if (material.func_76230_c()) {
			return solid(material);
		}
		if (!(block instanceof IPlantable) && material != Material.field_151585_k && material != Material.field_151582_l
			&& material != Material.field_151594_q) {
			return WaterSection.PERMEABLE;
		}
		// plants and other passable growth are washable
		return WaterSection.WASHABLE;
	}

	/**
	 * The class of a material that blocks movement: rough, smooth or plain solid.
	 */
	private static byte solid(Material material) {
		if (material == Material.field_151577_b || material == Material.field_151578_c
			|| material == Material.field_151595_p || material == Material.field_151571_B
			|| material == Material.field_151597_y || material == Material.field_151596_z
			|| material == Material.field_151580_n || material == Material.field_151593_r) {
			return WaterSection.SOLID_ROUGH;
		}
		if (material == Material.field_151576_e || material == Material.field_151573_f
			|| material == Material.field_151592_s || material == Material.field_151588_w
			|| material == Material.field_151598_x) {
			return WaterSection.SOLID_SMOOTH;
		}
		return WaterSection.SOLID;
	}

	/**
	 * The classes of a position's six face neighbours, in {@link #FACINGS} order. Below
	 * the world reads as a sink; above it or in an unloaded chunk as solid.
	 */
	static byte[] neighbors(WorldServer world, BlockPos pos) {
		byte[] codes = new byte[6];
		for (int dir = 0; dir < 6; dir++) {
			BlockPos n = pos.func_177972_a(FACINGS[dir]);
			codes[dir] = n.func_177956_o() < 0 ? WaterSection.SINK
				: n.func_177956_o() > 255 || !world.func_175667_e(n) ? WaterSection.SOLID
				: classify(world, n, world.func_180495_p(n));
		}
		return codes;
	}

	/**
	 * Gather a loaded section's classes in one pass straight off its storage, or null if
	 * the chunk is not loaded.
	 */
	static byte[] snapshot(WorldServer world, int sx, int sy, int sz) {
		// A chunk not loaded comes back null here, and the caller gets null rather than a guess.
		Chunk chunk = world.func_72863_F().func_186026_b(sx, sz);
		if (chunk == null) {
			return null;
		}
		byte[] terrain = new byte[4096];
		ExtendedBlockStorage storage = chunk.func_76587_i()[sy];
		// A missing or empty section reads as all open without touching its blocks.
		if (storage == Chunk.field_186036_a || storage.func_76663_a()) {
			Arrays.fill(terrain, WaterSection.OPEN); // an empty section is all open
			return terrain;
		}

		// A whole-section test: no cell can join a reservoir unless the section starts below sea
		// level.
		boolean belowSea = sy * 16 < world.func_181545_F();
		boolean fluidlogged = FluidloggedCompat.isLoaded();
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int z = 0; z < 16; z++) {
			for (int x = 0; x < 16; x++) {
				boolean seaAbove = false;
				// Top-down, so seaAbove carries the reservoir status of the cell just above.
				for (int y = 15; y >= 0; y--) {
					IBlockState state = storage.func_177485_a(x, y, z);
					byte code = classify(state);
					if (isDoor(state)) {
						// A door needs its position to find its side, so pos is set here for the
						// lookup.
						code = door(world, pos.func_181079_c(sx * 16 + x, sy * 16 + y, sz * 16 + z), state);
					}
					if (fluidlogged && storesWater(code)) {
						// Set again, since the door branch sets pos only for doors.
						pos.func_181079_c(sx * 16 + x, sy * 16 + y, sz * 16 + z);
						int level = FluidloggedCompat.waterLevel(chunk, pos);
						if (level > 0) {
							// The + binds before the |, so level 8 gives 28 | 32 = 60. The marker
							// bit sits above every class value.
							code = (byte) (WaterSection.SETTLED + level | STORABLE);
						}
						else if (FluidloggedCompat.canStore(world, pos, state)) {
							code |= STORABLE;
						}
					}
					// full water below sea level joins a reservoir above it, or is one itself
					if (belowSea && code == WaterSection.SETTLED + Water.LEVELS && sy * 16 + y < world.func_181545_F()
						&& (seaAbove || Reservoirs.isReservoir(world, pos.func_181079_c(sx * 16 + x, sy * 16 + y, sz * 16 + z)))) {
						code = WaterSection.RESERVOIR;
					}
					// Any cell that is not reservoir ends the run, so the next cell down must find
					// a reservoir itself.
					seaAbove = code == WaterSection.RESERVOIR;
					terrain[Water.cellIndex(x, y, z)] = code;
				}
			}
		}
		return terrain;
	}
}
