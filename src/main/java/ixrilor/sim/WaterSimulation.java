/*
 * Simulates water for one dimension on its own thread and mirrors the results into the world and
 * to clients. Server-thread calls queue closures; runStep drains them, and step moves mass within
 * 16×16×16 sections, settles quiet ones into water blocks and gathers block changes, terrain
 * requests and client payloads into a StepResult. tick applies every returned result on the server
 * thread and queues the next step only after the previous one has finished. takeWater reserves
 * published water until the simulation has applied the take. Saves are serialized on the
 * simulation thread and written on a separate thread.
 */
package ixrilor.sim;

import ixrilor.Ixrilor;
import ixrilor.block.IxrilorWater;
import ixrilor.block.LilyPads;
import ixrilor.compat.FluidloggedCompat;
import ixrilor.handlers.ForgeConfigHandler;
import ixrilor.network.MessageWaterSection;
import ixrilor.network.PacketHandler;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.zip.Deflater;

import net.minecraft.block.Block;
import net.minecraft.block.BlockLiquid;
import net.minecraft.block.BlockSponge;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.WorldServer;
import net.minecraftforge.event.ForgeEventFactory;

/**
 * Fields split by thread. Reservations, removals, held-back and late payloads are used only by
 * server-thread methods. Sections and the scratch collections belong to the simulation thread, and
 * shutdown serializes them only after that thread has stopped. The volatile fields, the two
 * concurrent queues and published carry data between the two threads.
 */
public final class WaterSimulation
{
	/**
	 * Once this many sections need a step, computeFlows runs as a parallel stream on SimManager's
	 * pool; below that they run one after another on the simulation thread.
	 */
	private static final int PARALLEL_THRESHOLD = 8;

	// Intervals in simulation steps.
	private static final int EVICT_STEPS = 200;
	/**
	 * A ready section may ask for a new terrain snapshot once this many steps have passed since
	 * its last one. REFRESHES_PER_STEP also caps the requests per step, so sections wait their
	 * turn in map iteration order.
	 */
	private static final int REFRESH_STEPS = 100;

	// Terrain refreshes requested per step, so snapshot reads on the
	// server thread stay bounded.
	private static final int REFRESHES_PER_STEP = 8;
	/**
	 * Evaporation and ground absorption run only on steps divisible by this, and the same factor
	 * multiplies the configured chances in step.
	 */
	private static final int EVAPORATE_STEPS = 200;

	// Banked rain is released on this cadence.
	private static final int RAIN_RELEASE_STEPS = 200;

	// Upper bound on cells gathered into one pool or body.
	private static final int MAX_POOL = 16384;

	// A settle waits this many times for neighboring sections to load
	// before levelling pools without them.
	private static final int MAX_LEVEL_WAITS = 2;

	// Cap in ticks on holding back updates for players beyond the full rate
	// distance.
	private static final int MAX_UPDATE_DELAY = 10;

	// Stands in for a null payload in the held-back map.
	private static final byte[] NO_WATER = new byte[0];

	/**
	 * Kept in the data folder under the world's chunk save location; writeSaveFile first writes a
	 * sibling file with a .tmp suffix.
	 */
	private static final String SAVE_FILE = "ixrilor_water.dat";

	private final WorldServer world;
	private final int seaLevel;
	private final int dimension;
	/**
	 * A single thread for steps, queued commands, inspect queries and save serialization, so none
	 * of these ever run at the same time as each other.
	 */
	private final ExecutorService executor;
	/**
	 * A separate thread for file output, so disk writes do not delay the next step.
	 */
	private final ExecutorService writer;

	// Water reserved per cell on the server thread by takes the simulation
	// has not applied yet, so quick successive takes see each other.
	private final Long2IntOpenHashMap reserved = new Long2IntOpenHashMap();

	// The take each reservation belongs to; reservations of takes the
	// simulation thread has published are released.
	private final Long2LongOpenHashMap reservedFor = new Long2LongOpenHashMap();

	/**
	 * Number of the last take issued by takeWater; each reservation carries it and is freed once
	 * takesPublished reaches it.
	 */
	private long takes;

	/**
	 * Closures from server-thread calls. runStep runs them in order on the simulation thread;
	 * serialize runs those queued ahead of a save.
	 */
	private final ConcurrentLinkedQueue<Consumer<WaterSimulation>> commands = new ConcurrentLinkedQueue<>();
	/**
	 * Finished step results on their way back; tick drains and applies all of them.
	 */
	private final ConcurrentLinkedQueue<StepResult> results = new ConcurrentLinkedQueue<>();
	/**
	 * True from the moment tick queues runStep until runStep's finally block, so at most one step
	 * is queued or running at any time.
	 */
	private final AtomicBoolean stepping = new AtomicBoolean();

	// Payloads waiting for block changes to apply before reaching clients.
	private final List<StepResult.Payload> latePayloads = new ArrayList<>();

	// Payloads held back for distant players, per player and section key,
	// and when each may be sent.
	private final Map<UUID, Long2ObjectOpenHashMap<byte[]>> heldBack = new HashMap<>();
	/**
	 * Kept in step with heldBack: dropHeldBack and sendHeldBack always remove a key from both maps
	 * together.
	 */
	private final Map<UUID, Long2LongOpenHashMap> heldUntil = new HashMap<>();

	// Water blocks being handed over to the simulation, with the applied
	// step each removal started at.
	private final LongArrayList removals = new LongArrayList();
	/**
	 * removals keeps the positions in order for scanning. removing maps each position to the
	 * appliedSeq at which its removal began, which removeWoken uses for the timeout and isRemoving
	 * uses for lookups.
	 */
	private final Long2LongOpenHashMap removing = new Long2LongOpenHashMap();

	// Steps after which a removal that was never confirmed is dropped.
	private static final long WOKEN_TIMEOUT = 100;
	/**
	 * Sections by section key. Cell keys elsewhere are read back with >>> 12 for the section key
	 * and & 0xFFF for the cell index.
	 */
	private final Long2ObjectOpenHashMap<WaterSection> sections = new Long2ObjectOpenHashMap<>();
	/**
	 * Quantized heights as last flushed to clients. flushNet and doChunkUnloaded write them on the
	 * simulation thread; height reads them on the server thread.
	 */
	private final SectionHeights published = new SectionHeights();
	/**
	 * Refilled each step with the sections whose needsStep was true, so all later phases of that
	 * step work on the same set.
	 */
	private final ArrayList<WaterSection> stepList = new ArrayList<>();
	/**
	 * Compressor and buffer shared by flushNet and doSendChunk on the simulation thread; deflate
	 * resets the compressor before each use.
	 */
	private final Deflater deflater = new Deflater(Deflater.BEST_SPEED);
	private final byte[] deflateBuffer = new byte[4096];
	/**
	 * Scratch output of decompress, read as pairs of column and amount.
	 */
	private final IntArrayList overflow = new IntArrayList();
	/**
	 * Scratch for the pool and body floods. levelSurfaces and equalizePressure clear visited once
	 * per call, so each pool is walked once. levelSurface and equalizeBody clear poolCells for
	 * each pool, and markLevelled reads the current body from it.
	 */
	private final LongOpenHashSet visited = new LongOpenHashSet();
	private final LongArrayList poolCells = new LongArrayList();
	/**
	 * Section keys a pool flood found missing; createPending runs for them only after the section
	 * loop in step.
	 */
	private final LongArrayList poolMissing = new LongArrayList();
	/**
	 * Water soaked up so far by each dry sponge, by packed block position; the entry goes away
	 * once the sponge turns wet or its cell changes code.
	 */
	private final Long2IntOpenHashMap sponges = new Long2IntOpenHashMap();
	/**
	 * Pairs of packed position and amount from settle's overflow, added after the section loop in
	 * step.
	 */
	private final LongArrayList overflowCells = new LongArrayList();

	/**
	 * Result filled by the current step and by the commands it runs; runStep hands it off and
	 * starts a fresh one.
	 */
	private StepResult result = new StepResult();
	/**
	 * Set when woken water is added, which forces a network flush at the end of the step.
	 */
	private boolean wokenThisStep;
	private int stepCount;
	/**
	 * Used only by evaporate.
	 */
	private final Random random = new Random();

	// Refreshed on the server thread; read on the simulation thread.
	private volatile boolean sunny;
	private volatile boolean raining;

	// Step results handed to the server thread and not yet known to be
	// applied; a save adds back the settles they carry.
	private long stepSeq;
	/**
	 * Results in sequence order. runStep drops those up to appliedSeq, and serialize reads the
	 * rest.
	 */
	private final ArrayDeque<StepResult> handedOff = new ArrayDeque<>();
	/**
	 * Seq of the last result tick fully applied; apply writes it as its last action.
	 */
	private volatile long appliedSeq;

	// Progress published to the server thread: applied takes and stats.
	private long takesDone;
	/**
	 * Copied from takesDone only on steps that flush the network. A reservation is therefore
	 * released once heights reflecting its take are published, not merely once the take has run.
	 */
	private volatile long takesPublished;
	/**
	 * Read by stats on another thread. Each field is written separately at the end of a step, so
	 * one report can mix values from consecutive steps.
	 */
	private volatile int statSections;
	private volatile int statActive;
	private volatile int statCells;
	private volatile int statWaiting;
	private volatile int statFlowing;
	private volatile long statStepNanos;
	private volatile int statSteps;

	/**
	 * Both threads are daemons named after the dimension. The save file is read here on the
	 * calling thread, and restore is queued before any other command, so the saved mass is in
	 * place before later commands run.
	 */
	WaterSimulation(WorldServer world)
	{
		this.world = world;
		this.seaLevel = world.func_181545_F();
		this.dimension = world.field_73011_w.getDimension();

		executor = Executors.newSingleThreadExecutor(runnable ->
		{
			Thread thread = new Thread(runnable, "Ixrilor Simulation DIM" + this.dimension);
			thread.setDaemon(true);
			return thread;
		});

		writer = Executors.newSingleThreadExecutor(runnable ->
		{
			Thread thread = new Thread(runnable, "Ixrilor Save DIM" + this.dimension);
			thread.setDaemon(true);
			return thread;
		});

		NBTTagCompound saved = readSaveFile();

		if (saved != null)
		{
			enqueue(sim -> sim.restore(saved));
		}
	}

	/**
	 * Reflects the last network flush, not the live mass, so it can lag behind the simulation
	 * between flushes.
	 */
	public int height(int x, int y, int z)
	{
		return published.height(x, y, z);
	}

	/**
	 * May be called from any thread; the command runs on the simulation thread at the start of a
	 * later step, in the order queued.
	 */
	public void enqueue(Consumer<WaterSimulation> command)
	{
		commands.add(command);
	}

	/**
	 * The coordinates are copied before queuing, so the command does not depend on the position
	 * object afterwards. allowUp lets water aimed at a cell that cannot hold it rise one cell.
	 */
	public void addWater(BlockPos pos, int amount)
	{
		int x = pos.func_177958_n();
		int y = pos.func_177956_o();
		int z = pos.func_177952_p();
		enqueue(sim -> sim.doAddWater(x, y, z, amount, true));
	}

	/**
	 * Hands the water of a woken block to the simulation, keyed to the
	 * block so the block is removed once the step is applied.
	 */
	private void addWoken(BlockPos pos, int amount, byte code)
	{
		int x = pos.func_177958_n();
		int y = pos.func_177956_o();
		int z = pos.func_177952_p();
		// The packed position comes back in the step result's woken list, which removeWoken uses
		// to clear the block.
		long packed = pos.func_177986_g();
		enqueue(sim -> sim.doAddWoken(x, y, z, amount, packed, code));
	}

	/**
	 * Adds rain water; rain into wet cells of active sections is banked and
	 * released later.
	 */
	public void addRain(BlockPos pos, int amount)
	{
		int x = pos.func_177958_n();
		int y = pos.func_177956_o();
		int z = pos.func_177952_p();
		// The trailing true selects rain handling in doAddWater.
		enqueue(sim -> sim.doAddWater(x, y, z, amount, true, true));
	}

	/** Water in a cell that is not already promised to an unfinished take. */
	public int available(int x, int y, int z)
	{
		// The fast path skips the map when nothing is reserved. Example: a height of 200 with 31
		// reserved gives 169; a reservation larger than the height gives 0.
		int height = height(x, y, z);

		if (height == 0 || reserved.isEmpty())
		{
			return height;
		}

		return Math.max(0, height - reserved.get(new BlockPos(x, y, z).func_177986_g()));
	}

	/**
	 * Reserves water near a block against the published heights, then
	 * queues the actual removal on the simulation thread.
	 */
	public void takeWater(BlockPos pos, int amount, int reach)
	{
		// Reserves greedily. Each pass scans the (2·reach+1)² square at y, reserves up to 31 units
		// from the cell with the most available water, and repeats until the budget is used up or
		// no water is left. Because available counts earlier reservations, each pass sees the ones
		// made before it. The simulation thread later removes water in mass units; the reservation
		// only stops later takes from counting water that is already promised.
		int x = pos.func_177958_n();
		int y = pos.func_177956_o();
		int z = pos.func_177952_p();

		long take = ++takes;
		// Long arithmetic keeps amount × 255 from overflowing. Example: an amount equal to
		// Water.FULL gives a budget of 255, which takes at least nine passes of at most 31.
		int budget = (int) (amount * 255L / Water.FULL); // Mass in published height units
		int cap = 31;

		while (budget > 0)
		{
			int bestX = 0;
			int bestZ = 0;
			int bestLevel = 0;

			for (int dx = -reach; dx <= reach; dx++)
			{
				for (int dz = -reach; dz <= reach; dz++)
				{
					int level = available(x + dx, y, z + dz);

					// The strict comparison keeps the first cell found on ties, scanning dx and
					// then dz from the negative corner.
					if (level > bestLevel)
					{
						bestLevel = level;
						bestX = x + dx;
						bestZ = z + dz;
					}
				}
			}

			// No cell has unreserved water left, so the rest of the budget stays unreserved.
			if (bestLevel == 0)
			{
				break;
			}

			// Each pass reserves at least one unit while budget and bestLevel are positive, so the
			// loop always ends.
			int removed = Math.min(budget, Math.min(bestLevel, cap));
			long cell = new BlockPos(bestX, y, bestZ).func_177986_g();
			reserved.addTo(cell, removed);
			// A cell used by several takes keeps only the latest take number, so its whole
			// reservation is released when that latest take is published.
			reservedFor.put(cell, take);
			budget -= removed;
		}

		// The simulation thread records this take number in takesDone when it runs the command.
		enqueue(sim -> sim.doTakeWater(x, y, z, amount, reach, take));
	}

	/** Frees reservations of takes the simulation thread has applied. */
	private void releaseReservations()
	{
		if (reservedFor.isEmpty())
		{
			return;
		}

		// Read once, so the whole pass uses a single cutoff.
		long caughtUp = takesPublished;
		ObjectIterator<Long2LongMap.Entry> entries = reservedFor.long2LongEntrySet().fastIterator();

		while (entries.hasNext())
		{
			Long2LongMap.Entry entry = entries.next();

			// The cell's whole reserved amount is dropped at once.
			if (entry.getLongValue() <= caughtUp)
			{
				reserved.remove(entry.getLongKey());
				entries.remove();
			}
		}
	}

	public void setTerrain(BlockPos pos, byte code)
	{
		int x = pos.func_177958_n();
		int y = pos.func_177956_o();
		int z = pos.func_177952_p();
		enqueue(sim -> sim.doSetTerrain(x, y, z, code));
	}

	public void neighborChanged(BlockPos pos, int level, boolean reservoir)
	{
		if (isRemoving(pos))
		{
			// The block is already being handed over to the simulation.
			return;
		}

		int x = pos.func_177958_n();
		int y = pos.func_177956_o();
		int z = pos.func_177952_p();

		// Scan on the server thread, apply on the simulation thread.
		byte[] codes = Terrain.neighbors(world, pos);
		// fillUp lets a reservoir push water upward in doNeighborCheck. It needs y + 1 below the
		// value the constructor stores as seaLevel, and the block above must pass
		// IxrilorWater.isUnderSky.
		boolean fillUp = reservoir && (y + 1 < world.func_181545_F()) && IxrilorWater.isUnderSky(world, pos.func_177984_a());

		// codes holds the six neighbor codes in the Water.DX/DY/DZ direction order, which is how
		// doNeighborCheck indexes them.
		enqueue(sim -> sim.doNeighborCheck(x, y, z, level, reservoir, fillUp, codes));
	}

	public void chunkLoaded(int cx, int cz)
	{
		enqueue(sim -> sim.doChunkLoaded(cx, cz));
	}

	public void chunkUnloaded(int cx, int cz)
	{
		enqueue(sim -> sim.doChunkUnloaded(cx, cz));
	}

	/**
	 * Queues a resend of this column's last sent heights to one player; see doSendChunk.
	 */
	public void sendChunk(UUID player, int cx, int cz)
	{
		enqueue(sim -> sim.doSendChunk(player, cx, cz));
	}

	/**
	 * Runs every server tick in a fixed order: weather flags for the next step, payloads that
	 * waited for earlier block changes, due held-back payloads, reservation release, then every
	 * finished result, and last a new step if none is queued or running. A step slower than a tick
	 * just delays the next one, because stepping blocks a second submission.
	 */
	public void tick()
	{
		sunny = world.func_72935_r() && !world.func_72896_J();
		raining = world.func_72896_J();

		// apply deferred these in an earlier tick, so they reach clients only after the blocks
		// placed then.
		for (StepResult.Payload payload : latePayloads)
		{
			send(payload);
		}

		latePayloads.clear();
		sendHeldBack();
		// Done before the new results are applied, using the takesPublished value current at this
		// point.
		releaseReservations();

		StepResult finished;

		while ((finished = results.poll()) != null)
		{
			apply(finished);
		}

		if (stepping.compareAndSet(false, true))
		{
			executor.execute(this::runStep);
		}
	}

	/**
	 * Saves this dimension's simulation. The state is serialized on the
	 * simulation thread between steps and written on the save thread.
	 */
	public void save()
	{
		// Captured before queuing. Results with a higher seq may not have placed their settled
		// blocks yet, so serialize adds their settles back.
		long savedThrough = appliedSeq;
		// Gathered here because it reads the world; serialize later takes this water out of the
		// saved mass.
		Long2IntOpenHashMap inWorld = wokenWater();
		// The marker splits the queue: commands before it belong to the snapshot, and those after
		// it belong to later steps.
		SaveMarker marker = new SaveMarker();
		enqueue(marker);

		try
		{
			// Queued on the simulation executor, so it runs after any step already queued and
			// never during one.
			executor.execute(() ->
			{
				try
				{
					NBTTagCompound tag = serialize(inWorld, savedThrough, marker);
					writer.execute(() -> writeSaveFile(tag));
				}
				catch (Exception ex)
				{
					Ixrilor.LOGGER.error("Failed to save water simulation of dimension " + dimension, ex);
				}
			});
		}
		catch (RejectedExecutionException ex)
		{
			// Reached once shutdown has stopped the executor.
			Ixrilor.LOGGER.error("Failed to save water simulation of dimension " + dimension, ex);
		}
	}

	/**
	 * Waits up to ten seconds for the simulation thread, then lets queued file writes finish
	 * before writing a final snapshot on the calling thread. The final serialize gets no marker,
	 * so it runs every remaining command first. If the thread does not stop in time, only a
	 * warning is logged and no final snapshot is written.
	 */
	public void shutdown()
	{
		executor.shutdown();

		try
		{
			if (executor.awaitTermination(10, TimeUnit.SECONDS))
			{
				writer.shutdown();
				writer.awaitTermination(10, TimeUnit.SECONDS);
				writeSaveFile(serialize(wokenWater(), appliedSeq, null));
			}
			else
			{
				Ixrilor.LOGGER.warn("Water simulation of dimension " + dimension + " did not stop in time");
			}
		}
		catch (InterruptedException ex)
		{
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Water of blocks being handed over that still stands in the world, as
	 * mass per packed position.
	 */
	private Long2IntOpenHashMap wokenWater()
	{
		Long2IntOpenHashMap water = new Long2IntOpenHashMap();

		for (int n = 0; n < removals.size(); n++)
		{
			BlockPos pos = BlockPos.func_177969_a(removals.getLong(n));

			// Positions that fail the world check are left out, so their water stays in the saved
			// mass.
			if (world.func_175667_e(pos))
			{
				IBlockState state = world.func_180495_p(pos);
				// Plain water blocks report their own level; other blocks are asked through
				// FluidloggedCompat.
				int level = IxrilorWater.isWater(state) ? IxrilorWater.level(state) : FluidloggedCompat.waterLevel(world, pos);

				if (level > 0)
				{
					water.put(removals.getLong(n), level * Water.UNIT);
				}
			}
		}

		return water;
	}

	/**
	 * Applies one step result in a fixed order: woken blocks, terrain snapshots, washes, quenches,
	 * touches, settles, relevels, wet sponges, wakes, then payloads. Many stages feed new terrain
	 * codes back through setTerrain, which queues commands for a later step instead of changing
	 * sections directly.
	 */
	private void apply(StepResult step)
	{
		removeWoken(step);

		for (int n = 0; n < step.terrainRequests.size(); n++)
		{
			long key = step.terrainRequests.getLong(n);
			// The snapshot may be null; doTerrain then freezes the section and discards its
			// deferred commands.
			byte[] terrain = Terrain.snapshot(world, Water.keyX(key), Water.keyY(key), Water.keyZ(key));
			enqueue(sim -> sim.doTerrain(key, terrain));
		}

		for (int n = 0; n < step.terrainRefreshes.size(); n++)
		{
			long key = step.terrainRefreshes.getLong(n);
			byte[] terrain = Terrain.snapshot(world, Water.keyX(key), Water.keyY(key), Water.keyZ(key));

			// A null refresh is dropped, and the section keeps its current terrain.
			if (terrain != null)
			{
				enqueue(sim -> sim.doRefreshTerrain(key, terrain));
			}
		}

		for (int n = 0; n < step.washes.size(); n++)
		{
			BlockPos pos = BlockPos.func_177969_a(step.washes.getLong(n));

			if (world.func_175667_e(pos))
			{
				IBlockState state = world.func_180495_p(pos);

				// Lily pads float to the surface instead of washing away.
				if (state.func_177230_c() == Blocks.field_150392_bi && LilyPads.floatUp(world, pos, state))
				{
					continue;
				}

				// Washable blocks are broken. Anything else found at the spot is reclassified, so
				// the simulation sees the current block.
				if (Terrain.isWashable(state))
				{
					world.func_175655_b(pos, true);
				}
				else
				{
					setTerrain(pos, Terrain.classify(world, pos, state));
				}
			}
		}

		for (int n = 0; n < step.quenches.size(); n++)
		{
			BlockPos pos = BlockPos.func_177969_a(step.quenches.getLong(n));

			if (world.func_175667_e(pos))
			{
				IBlockState state = world.func_180495_p(pos);

				// Lava hardens into one of two blocks, depending on whether its level property is
				// 0. Any other block gets a neighbor change from water, and the cell is
				// reclassified below.
				if (state.func_185904_a() == Material.field_151587_i)
				{
					Block rock = state.func_177229_b(BlockLiquid.field_176367_b) == 0
						? Blocks.field_150343_Z
						: Blocks.field_150348_b;
					harden(pos, rock.func_176223_P());
				}
				else
				{
					state.func_177230_c().func_189540_a(state, world, pos, Blocks.field_150355_j, pos);
				}

				setTerrain(pos, Terrain.classify(world, pos, world.func_180495_p(pos)));
			}
		}

		// Blocks touched by flowing water get a neighbor update; touched
		// lava hardens.
		for (int n = 0; n < step.touches.size(); n++)
		{
			BlockPos pos = BlockPos.func_177969_a(step.touches.getLong(n));

			if (world.func_175667_e(pos))
			{
				IBlockState state = world.func_180495_p(pos);

				// Only lava of level 0 to 4 hardens here. Higher levels neither harden nor get the
				// neighbor update; they are only reclassified.
				if (state.func_185904_a() == Material.field_151587_i)
				{
					int level = state.func_177229_b(BlockLiquid.field_176367_b);

					if (level == 0)
					{
						harden(pos, Blocks.field_150343_Z.func_176223_P());
					}
					else if (level <= 4)
					{
						harden(pos, Blocks.field_150347_e.func_176223_P());
					}
				}
				else
				{
					state.func_177230_c().func_189540_a(state, world, pos, Blocks.field_150355_j, pos);
				}

				setTerrain(pos, Terrain.classify(world, pos, world.func_180495_p(pos)));
			}
		}

		for (int n = 0; n < step.settles.size(); n++)
		{
			BlockPos pos = BlockPos.func_177969_a(step.settles.getLong(n));
			// A merge into a reservoir reports level 8.
			int level = step.settleLevels.getInt(n);

			if (world.func_175667_e(pos))
			{
				IBlockState state = world.func_180495_p(pos);

				// Existing water keeps the higher level.
				if (IxrilorWater.isWater(state))
				{
					level = Math.max(level, IxrilorWater.level(state));
				}
				else if (FluidloggedCompat.canStore(world, pos, state))
				{
					// Blocks that can store water through FluidloggedCompat take it in place,
					// keeping the higher level, and no water block is placed.
					FluidloggedCompat.setWater(world, pos, state, Math.max(level, FluidloggedCompat.waterLevel(world, pos)), 3);
					setTerrain(pos, Terrain.classify(world, pos, state));
					continue;
				}
				else if (Terrain.isOpen(state))
				{
					if (state.func_185904_a() != Material.field_151579_a)
					{
						state.func_177230_c().func_176226_b(world, pos, state, 0); // Drops the replaced block
					}
				}
				else
				{
					// The full level goes back through addWater as a command, so the water returns
					// to the simulation in a later step instead of being placed here.
					addWater(pos.func_177984_a(), level * Water.UNIT); // Solid blocks pass the water upward
					continue;
				}

				// Air, or an open block whose drops were just spawned, is replaced with water of
				// the settled level.
				place(pos, IxrilorWater.state(level), 3);
				setTerrain(pos, Terrain.classify(world, pos, world.func_180495_p(pos)));
			}
		}

		for (int n = 0; n < step.relevels.size(); n++)
		{
			BlockPos pos = BlockPos.func_177969_a(step.relevels.getLong(n));

			if (world.func_175667_e(pos))
			{
				int level = step.relevelLevels.getInt(n);
				IBlockState here = world.func_180495_p(pos);

				// Only cells that are still water in the world are relevelled; level 0 clears the
				// block to air.
				if (IxrilorWater.isWater(here))
				{
					IBlockState state = level == 0 ? Blocks.field_150350_a.func_176223_P() : IxrilorWater.state(level);
					place(pos, state, 3);
					setTerrain(pos, Terrain.classify(world, pos, state));
				}
				else if (FluidloggedCompat.waterLevel(world, pos) > 0)
				{
					// Blocks holding water through FluidloggedCompat keep the block and change
					// only the stored level.
					FluidloggedCompat.setWater(world, pos, here, level, 3);
					setTerrain(pos, Terrain.classify(world, pos, here));
				}
			}
		}

		for (int n = 0; n < step.wetSponges.size(); n++)
		{
			BlockPos pos = BlockPos.func_177969_a(step.wetSponges.getLong(n));

			if (world.func_175667_e(pos))
			{
				IBlockState state = world.func_180495_p(pos);

				// Only a dry sponge is switched. The cell is reclassified either way, so a sponge
				// changed by other means is also picked up.
				if (state.func_177230_c() == Blocks.field_150360_v && !state.func_177229_b(BlockSponge.field_176313_a))
				{
					world.func_180501_a(pos, state.func_177226_a(BlockSponge.field_176313_a, true), 2);
					world.func_175718_b(2001, pos, Block.func_149682_b(Blocks.field_150355_j)); // Water particles
				}

				setTerrain(pos, Terrain.classify(world, pos, world.func_180495_p(pos)));
			}
		}

		// A block is handed over only once: startRemoving refuses positions already being removed,
		// and reservoirs stay as blocks. The cell's code is set to OPEN (or its stored-water code)
		// before the water is queued, so the cell can hold the water when doAddWoken runs.
		for (int n = 0; n < step.wakes.size(); n++)
		{
			BlockPos pos = BlockPos.func_177969_a(step.wakes.getLong(n));

			if (world.func_175667_e(pos))
			{
				IBlockState state = world.func_180495_p(pos);

				if (IxrilorWater.isWater(state) && !IxrilorWater.isReservoir(world, pos, state) && startRemoving(pos.func_177986_g()))
				{
					setTerrain(pos, WaterSection.OPEN);
					addWoken(pos, IxrilorWater.level(state) * Water.UNIT, WaterSection.OPEN);
				}
				else if (Terrain.storesWater(state) && FluidloggedCompat.waterLevel(world, pos) > 0 && startRemoving(pos.func_177986_g()))
				{
					setTerrain(pos, Terrain.classify(state));
					addWoken(pos, FluidloggedCompat.waterLevel(world, pos) * Water.UNIT, Terrain.classify(state));
				}
				else
				{
					setTerrain(pos, Terrain.classify(world, pos, state));
				}
			}
		}

		// Payloads that settle marks afterBlocks are held until the start of the next tick.
		for (StepResult.Payload payload : step.payloads)
		{
			if (payload.afterBlocks)
			{
				latePayloads.add(payload);
			}
			else
			{
				send(payload);
			}
		}

		// Only after the step's changes are applied: a save reads appliedSeq.
		appliedSeq = step.seq;
	}

	/**
	 * Places whatever block the forge fluid place event returns, which may differ from the
	 * hardened state, then plays world event 1501 at the position.
	 */
	private void harden(BlockPos pos, IBlockState hardened)
	{
		world.func_175656_a(pos, ForgeEventFactory.fireFluidPlaceBlockEvent(world, pos, pos, hardened));
		world.func_175718_b(1501, pos, 0);
	}

	/**
	 * Removes the blocks of woken water the simulation has taken over, and
	 * expires removals that were never confirmed.
	 */
	private void removeWoken(StepResult step)
	{
		// woken lists the blocks whose water doAddWoken has already added. Only positions still
		// marked as removing are cleared, so a removal that has already expired is left alone.
		for (int n = 0; n < step.woken.size(); n++)
		{
			long packed = step.woken.getLong(n);

			if (removing.containsKey(packed))
			{
				removing.remove(packed);
				removals.rem(packed);

				BlockPos pos = BlockPos.func_177969_a(packed);

				if (world.func_175667_e(pos))
				{
					IBlockState state = world.func_180495_p(pos);

					if (IxrilorWater.isWater(state))
					{
						place(pos, Blocks.field_150350_a.func_176223_P(), 2);
					}
					else if (FluidloggedCompat.waterLevel(world, pos) > 0)
					{
						FluidloggedCompat.setWater(world, pos, state, 0, 2);
					}
				}
			}
		}

		// Iterates backwards so removeLong does not skip entries. Example: a removal that began at
		// appliedSeq 40 expires when a step with seq 140 is applied. Its block stays and is
		// reclassified, so the simulation treats it as terrain again.
		for (int n = removals.size() - 1; n >= 0; n--)
		{
			long packed = removals.getLong(n);

			if (step.seq - removing.get(packed) >= WOKEN_TIMEOUT)
			{
				removals.removeLong(n);
				removing.remove(packed);

				BlockPos pos = BlockPos.func_177969_a(packed);

				if (world.func_175667_e(pos))
				{
					setTerrain(pos, Terrain.classify(world, pos, world.func_180495_p(pos)));
				}
			}
		}
	}

	/** Returns whether the cell is new to the removal list. */
	private boolean startRemoving(long pos)
	{
		if (removing.containsKey(pos))
		{
			return false;
		}

		// Records the last applied step, which the timeout in removeWoken counts from.
		removing.put(pos, appliedSeq);
		removals.add(pos);
		return true;
	}

	/** Whether the water block at a position is being handed over to the simulation. */
	public boolean isRemoving(BlockPos pos)
	{
		return removing.containsKey(pos.func_177986_g());
	}

	/** Places a block without the usual neighbor notifications. */
	private void place(BlockPos pos, IBlockState state, int flags)
	{
		IxrilorWater.placeQuietly(world, pos, state, flags);
	}

	/**
	 * Targeted payloads come from doSendChunk and go to one player, if that player is still in
	 * this world. Other payloads go to every player who passes the world's per-chunk check for the
	 * section's column: at once when near, held back otherwise.
	 */
	private void send(StepResult.Payload payload)
	{
		MessageWaterSection message = new MessageWaterSection(this.dimension, payload.key, payload.data);

		if (payload.target != null)
		{
			EntityPlayerMP player = world.func_73046_m().func_184103_al().func_177451_a(payload.target);

			if (player != null && player.field_70170_p == world)
			{
				// Sending now makes any older held copy stale, so that copy is dropped.
				dropHeldBack(player, payload.key);
				PacketHandler.INSTANCE.sendTo(message, player);
			}

			return;
		}

		int cx = Water.keyX(payload.key);
		int cz = Water.keyZ(payload.key);
		long now = world.func_82737_E();

		for (EntityPlayer player : world.field_73010_i)
		{
			if (player instanceof EntityPlayerMP && world.func_184164_w().func_72694_a((EntityPlayerMP) player, cx, cz))
			{
				int delay = updateDelay(player, cx, cz);

				if (delay == 0)
				{
					dropHeldBack(player, payload.key);
					PacketHandler.INSTANCE.sendTo(message, (EntityPlayerMP) player);
				}
				else
				{
					// Long2ObjectOpenHashMap.put returns null both for a new key and for a
					// previous null value. A null payload is therefore stored as NO_WATER, so that
					// a null return always means a new entry.
					Long2ObjectOpenHashMap<byte[]> held = heldBack.computeIfAbsent(
						player.func_110124_au(), id -> new Long2ObjectOpenHashMap<>());

					// Refreshing an entry keeps its original delivery time.
					if (held.put(payload.key, payload.data == null ? NO_WATER : payload.data) == null)
					{
						heldUntil.computeIfAbsent(player.func_110124_au(), id -> new Long2LongOpenHashMap())
							.put(payload.key, now + delay);
					}
				}
			}
		}
	}

	/**
	 * Chebyshev distance in chunks between the player's block column and the section column.
	 * Example: with fullRateDistance 4, a section 6 chunks away waits 4 ticks, and one 12 away
	 * would wait 16 but is capped at 10.
	 */
	private static int updateDelay(EntityPlayer player, int cx, int cz)
	{
		int distance = Math.max(
			Math.abs((MathHelper.func_76128_c(player.field_70165_t) >> 4) - cx),
			Math.abs((MathHelper.func_76128_c(player.field_70161_v) >> 4) - cz));
		int near = ForgeConfigHandler.server.fullRateDistance;
		return distance <= near ? 0 : Math.min(MAX_UPDATE_DELAY, (distance - near) * 2);
	}

	/**
	 * Removes one held entry from both maps; a player with no held entries is ignored.
	 */
	private void dropHeldBack(EntityPlayer player, long key)
	{
		Long2ObjectOpenHashMap<byte[]> held = heldBack.get(player.func_110124_au());

		if (held == null)
		{
			return;
		}

		held.remove(key);
		Long2LongOpenHashMap until = heldUntil.get(player.func_110124_au());

		if (until != null)
		{
			until.remove(key);
		}
	}

	/**
	 * Sends each held payload whose due time has passed, but only if the player still passes the
	 * per-chunk check for that column; otherwise the due payload is discarded. Entries not yet due
	 * stay.
	 */
	private void sendHeldBack()
	{
		if (heldBack.isEmpty())
		{
			return;
		}

		long now = world.func_82737_E();
		Iterator<Map.Entry<UUID, Long2ObjectOpenHashMap<byte[]>>> players = heldBack.entrySet().iterator();

		while (players.hasNext())
		{
			Map.Entry<UUID, Long2ObjectOpenHashMap<byte[]>> entry = players.next();
			EntityPlayerMP player = world.func_73046_m().func_184103_al().func_177451_a(entry.getKey());
			Long2LongOpenHashMap until = heldUntil.get(entry.getKey());

			// A missing due-time map also drops the player's entries, which keeps the two maps
			// consistent.
			if (player == null || player.field_70170_p != world || until == null)
			{
				players.remove(); // Logged off, or changed dimension
				heldUntil.remove(entry.getKey());
				continue;
			}

			ObjectIterator<Long2ObjectMap.Entry<byte[]>> heldIt = entry.getValue().long2ObjectEntrySet().fastIterator();

			while (heldIt.hasNext())
			{
				Long2ObjectMap.Entry<byte[]> held = heldIt.next();
				long key = held.getLongKey();

				if (until.get(key) > now)
				{
					continue;
				}

				byte[] data = held.getValue();
				heldIt.remove();
				until.remove(key);

				if (world.func_184164_w().func_72694_a(player, Water.keyX(key), Water.keyZ(key)))
				{
					// NO_WATER turns back into a null payload.
					PacketHandler.INSTANCE.sendTo(new MessageWaterSection(this.dimension, key,
						data == NO_WATER ? null : data), player);
				}
			}
		}
	}

	private File saveFile()
	{
		return new File(new File(world.getChunkSaveLocation(), "data"), SAVE_FILE);
	}

	/**
	 * Returns null when the file is absent or cannot be read; the error is logged and the
	 * simulation starts without saved water.
	 */
	private NBTTagCompound readSaveFile()
	{
		File file = saveFile();

		if (!file.isFile())
		{
			return null;
		}

		try (InputStream in = new FileInputStream(file))
		{
			return CompressedStreamTools.func_74796_a(in);
		}
		catch (IOException ex)
		{
			Ixrilor.LOGGER.error("Failed to read water simulation of dimension " + this.dimension, ex);
			return null;
		}
	}

	/**
	 * Runs on the writer thread, or on the shutdown thread after the writer has stopped.
	 */
	private void writeSaveFile(NBTTagCompound tag)
	{
		File file = saveFile();
		File temp = new File(file.getParentFile(), SAVE_FILE + ".tmp");

		try
		{
			file.getParentFile().mkdirs();

			try (OutputStream out = new FileOutputStream(temp))
			{
				CompressedStreamTools.func_74799_a(tag, out);
			}

			// Writing to a temp file and renaming keeps the old save
			// intact if the write fails.
			if (file.exists() && !file.delete())
			{
				throw new IOException("Could not replace " + file);
			}

			if (!temp.renameTo(file))
			{
				throw new IOException("Could not move " + temp);
			}
		}
		catch (IOException ex)
		{
			Ixrilor.LOGGER.error("Failed to write water simulation of dimension " + this.dimension, ex);
		}
	}

	/**
	 * One simulation tick on the simulation thread. It drops handed-off results the server thread
	 * has already applied, runs queued commands up to a save marker, then runs step. It always
	 * hands the result back, even after an exception, so tick keeps receiving results and stepping
	 * is cleared.
	 */
	private void runStep()
	{
		try
		{
			long start = System.nanoTime();
			// Read once, so the trim uses a single value.
			long applied = appliedSeq;
			while (!handedOff.isEmpty() && handedOff.peekFirst().seq <= applied) handedOff.pollFirst();
			Consumer<WaterSimulation> command;

			while ((command = commands.poll()) != null)
			{
				// The marker itself is not run; setting passed tells serialize not to drain
				// commands again.
				if (command instanceof SaveMarker)
				{
					((SaveMarker) command).passed = true;
					break; // Commands queued after the save wait for the next step
				}

				command.accept(this);
			}

			step();
			// Moving average with weight 1/20. Example: an average of 2 ms and a step of 4 ms give
			// (2·19 + 4)/20 = 2.1 ms.
			statStepNanos = (statStepNanos * 19L + (System.nanoTime() - start)) / 20L;
			statSteps = stepCount;
		}
		catch (Throwable ex)
		{
			Ixrilor.LOGGER.error("Water simulation of dimension " + this.dimension + " failed a step", ex);
		}
		finally
		{
			// Every result gets the next sequence number, including a failed step's, so appliedSeq
			// advances in order.
			result.seq = ++stepSeq;
			handedOff.addLast(result);
			results.add(result);
			result = new StepResult();
			stepping.set(false);
		}
	}

	/**
	 * Advances the simulation one step. It collects the sections that need a step and links their
	 * neighbors, computes flows (possibly in parallel), then applies them. It resolves sponge
	 * soaks and reservoir merges, then carries cross-section effects into the result. Last, it
	 * ages every section for rain, evaporation, pressure, settling, eviction, network flush and
	 * terrain refresh. Additions that can create sections wait until the section loop has ended.
	 */
	private void step()
	{
		int step = ++stepCount;
		ForgeConfigHandler.ServerConfig config = ForgeConfigHandler.server;
		double leafAbsorption = config.leafAbsorption;

		stepList.clear();
		ObjectIterator<WaterSection> loaded = sections.values().iterator();
		while (loaded.hasNext())
		{
			WaterSection section = loaded.next();
			// Cleared for every section, so sections that are not stepped show no flow in the
			// ageing loop below.
			section.maxFlow = 0;

			if (section.needsStep())
			{
				// Neighbors are linked again each step because sections come and go in the map.
				linkNeighbors(section);
				stepList.add(section);
			}
		}

		if (stepList.size() >= PARALLEL_THRESHOLD)
		{
			// The pool task is joined, so every flow is computed before any is applied; applyFlows
			// then runs in the serial loop below on the simulation thread.
			SimManager.pool().submit(() -> stepList.parallelStream()
				.forEach(s -> s.computeFlows(step, leafAbsorption, seaLevel))).join();
		}
		else
		{
			for (WaterSection section : stepList)
			{
				section.computeFlows(step, leafAbsorption, seaLevel);
			}
		}

		for (WaterSection section : stepList)
		{
			section.applyFlows();
		}

		// Sponge exchanges and reservoir merges after all flows are applied.
		for (WaterSection section : stepList)
		{
			countSoaks(section);
		}

		for (WaterSection section : stepList)
		{
			mergeIntoReservoirs(section);
		}

		for (WaterSection section : stepList)
		{
			for (int n = 0; n < section.wakes.size(); n++)
			{
				long cell = section.wakes.getLong(n);
				// Wake cells can belong to any section, which is found from the packed cell key.
				WaterSection target = sections.get(cell >>> 12);
				int i = (int) (cell & 0xFFF);

				// Only settled cells (codes 20 and up) in ready sections are switched to WAKING and
				// reported. A cell woken twice is therefore reported once.
				if (target != null && target.state == WaterSection.STATE_READY && target.terrain[i] >= WaterSection.SETTLED)
				{
					target.terrain[i] = WaterSection.WAKING;
					result.wakes.add(blockPos(target, i));
				}
			}

			for (int n = 0; n < section.missing.size(); n++)
			{
				// Sections a flow wanted to reach are created as pending here, which queues a
				// terrain snapshot.
				long key = section.missing.getLong(n);

				if (!sections.containsKey(key))
				{
					createPending(key);
				}
			}

			for (int n = 0; n < section.touches.size(); n++)
			{
				long cell = section.touches.getLong(n);
				WaterSection target = sections.get(cell >>> 12);
				int i = (int) (cell & 0xFFF);

				// A reactive solid is reported only once: its code drops to SOLID, so later
				// touches skip it.
				if (target != null && target.state == WaterSection.STATE_READY && target.terrain[i] == WaterSection.SOLID_REACTIVE)
				{
					target.terrain[i] = WaterSection.SOLID;
					result.touches.add(blockPos(target, i));
				}
			}

			for (int n = 0; n < section.washes.size(); n++)
			{
				int i = section.washes.getInt(n);
				// Washed cells open at once in the simulation; apply then removes or reclassifies
				// the block.
				section.terrain[i] = WaterSection.OPEN;
				result.washes.add(blockPos(section, i));
			}

			for (int n = 0; n < section.wakeSections.size(); n++)
			{
				WaterSection dormant = sections.get(section.wakeSections.getLong(n));

				if (dormant != null)
				{
					dormant.wakeUp();
				}
			}
		}

		// Math.max guards against a configured interval of 0 or less.
		boolean flushNet = (step % Math.max(1, config.networkInterval) == 0) || wokenThisStep;
		wokenThisStep = false;
		int cells = 0;
		int waiting = 0;
		int flowing = 0;
		int refreshBudget = REFRESHES_PER_STEP;

		// Chances are scaled to the evaporation interval.
		double evaporation = ((raining ? 0.0 : config.evaporationChance * (sunny ? config.sunEvaporationMultiplier : 1.0))
			* EVAPORATE_STEPS) / 1365.0;
		double absorption = (config.groundAbsorptionChance * EVAPORATE_STEPS) / 1365.0;

		ObjectIterator<WaterSection> ageIterator = sections.values().iterator();

		while (ageIterator.hasNext())
		{
			WaterSection section = ageIterator.next();
			cells += section.filled;

			if (section.rain != null && step % RAIN_RELEASE_STEPS == 0)
			{
				section.releaseRain();
			}

			if (section.dormant)
			{
				// Dormant sections never age toward eviction.
				section.idleSteps = 0;

				if (step % EVAPORATE_STEPS == 0)
				{
					linkNeighbors(section);

					if (section.evaporate(random, evaporation, absorption, seaLevel, false))
					{
						section.dirtyNet = true;
					}
				}
			}
			else if (section.state == WaterSection.STATE_READY && section.filled > 0)
			{
				section.idleSteps = 0;

				if (step % EVAPORATE_STEPS == 0)
				{
					linkNeighbors(section);

					if (section.evaporate(random, evaporation, absorption, seaLevel, true))
					{
						section.dirtyNet = true;
					}
				}

				// Strong flow or the periodic recheck can unlevel a body.
				if (section.maxFlow > PRESSURE_RESET_FLOW || step % PRESSURE_RECHECK_STEPS == 0)
				{
					section.levelled = false;
				}

				// Equalizing runs every PRESSURE_STEPS steps, and only while the body is not known
				// to be level, the terrain is not pending and the flow is at most
				// PRESSURE_FLOW_MAX.
				if (!section.levelled && !section.pending && section.maxFlow <= PRESSURE_FLOW_MAX && step % PRESSURE_STEPS == 0)
				{
					equalizePressure(section);
				}

				// Pending terrain, outside changes or flow above Water.QUIET_FLOW restart both the
				// quiet count and the drift windows.
				if (section.pending || section.touched || section.maxFlow > Water.QUIET_FLOW)
				{
					section.quietSteps = 0;
					section.driftWindows = 0;

					if (section.pending)
					{
						waiting++;
					}
					else if (section.maxFlow > Water.QUIET_FLOW)
					{
						flowing++;
					}
				}
				else
				{
					if (section.quietSteps == 0)
					{
						// startQuiet runs at the first quiet step of each window, including
						// windows restarted by drift.
						section.startQuiet();
					}

					// After settleSteps quiet steps the body either drifts or settles. In the
					// condition below, | binds tighter than &&. While windows remain, both
					// equalizePressure and drifted run; once the limit is reached, neither runs
					// and the section settles.
					if (++section.quietSteps >= config.settleSteps)
					{
						// A body still drifting gets up to 30 more windows
						// before it settles.
						boolean drifting = section.driftWindows < Water.MAX_DRIFT_WINDOWS
							&& equalizePressure(section) | section.drifted();

						if (drifting)
						{
							section.quietSteps = 0;
							section.driftWindows++;
							flowing++;
						}
						else settle(section);
					}
				}
			}
			else
			{
				section.quietSteps = 0;

				// A section is evicted only after more than EVICT_STEPS empty steps with nothing
				// sent, nothing deferred, no pending terrain and no step needed. It is removed
				// through the iterator, the one change to the map allowed during this loop.
				if (section.filled == 0 && ++section.idleSteps > EVICT_STEPS
					&& section.lastSent == null && section.deferred == null && section.state != WaterSection.STATE_PENDING && !section.needsStep())
				{
					ageIterator.remove();
					continue;
				}
			}

			section.touched = false;

			if (flushNet && section.dirtyNet)
			{
				flushNet(section, false);
			}

			// At most REFRESHES_PER_STEP ready sections per step ask for a new snapshot, in map
			// iteration order, and each waits at least REFRESH_STEPS after its last refresh.
			if (section.state == WaterSection.STATE_READY
				&& refreshBudget > 0 && step - section.refreshedStep >= REFRESH_STEPS)
			{
				section.refreshedStep = step;
				refreshBudget--;
				result.terrainRefreshes.add(section.key);
			}
		}

		// Settle overflow is added only now, because doAddWater can create pending sections, which
		// must not be inserted while the map is being iterated above. allowUp is false, so
		// overflow that finds no holding cell is not added anywhere.
		for (int n = 0; n < overflowCells.size(); n += 2)
		{
			BlockPos pos = BlockPos.func_177969_a(overflowCells.getLong(n));
			doAddWater(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p(), (int) overflowCells.getLong(n + 1), false);
		}

		overflowCells.clear();

		for (int n = 0; n < poolMissing.size(); n++)
		{
			long key = poolMissing.getLong(n);

			if (!sections.containsKey(key))
			{
				createPending(key); // A section pool levelling waited for
			}
		}

		poolMissing.clear();

		if (flushNet)
		{
			takesPublished = takesDone;
		}

		statSections = sections.size();
		statActive = stepList.size();
		statCells = cells;
		statWaiting = waiting;
		statFlowing = flowing;
	}

	/** Describes a cell's state; runs on the simulation thread. */
	public String inspect(BlockPos pos)
	{
		int x = pos.func_177958_n();
		int y = pos.func_177956_o();
		int z = pos.func_177952_p();

		try
		{
			// The caller blocks for up to five seconds, behind any running step; a timeout or
			// failure comes back as text.
			return executor.submit(() ->
			{
				if (y < 0 || y > 255)
				{
					return "outside the world";
				}

				WaterSection section = sections.get(Water.sectionKey(x >> 4, y >> 4, z >> 4));

				if (section == null)
				{
					return "not simulated";
				}

				// Indexed by section.state, so this order must match the values of the state
				// constants.
				String[] states = {"pending terrain", "frozen", "ready"};
				int i = Water.cellIndex(x & 15, y & 15, z & 15);
				// Frozen sections have no terrain array.
				String terrain = section.terrain == null ? "none" : String.valueOf(section.terrain[i]);

				return String.format("section %s, terrain %s, mass %d/%d, section quiet %d steps, %d wet cells",
					states[section.state], terrain, section.mass[i], Water.FULL, section.quietSteps, section.filled);
			}).get(5, TimeUnit.SECONDS);
		}
		catch (Exception ex)
		{
			return "failed: " + ex;
		}
	}

	/** Reports step performance and section counts. */
	public String stats()
	{
		// Reads the volatile figures without locking; the average is kept in nanoseconds and shown
		// in milliseconds.
		return String.format("DIM%d: %d steps, %.2f ms/step, %d active of %d sections (%d flowing, %d waiting on terrain or wakes), %d wet cells",
			dimension, statSteps, statStepNanos / 1e6, statActive, statSections, statFlowing, statWaiting, statCells);
	}

	/**
	 * Resolves each face to the neighbor section, a marker below or above the
	 * world, or null when the section is missing.
	 */
	private void linkNeighbors(WaterSection section)
	{
		// Example: a section at sy 0 gets VOID for the direction whose DY is -1, which lets flow
		// code tell the world's bottom and top apart from a section that is merely missing.
		for (int dir = 0; dir < 6; dir++)
		{
			int ny = section.sy + Water.DY[dir];
			section.neighbors[dir] = ny < 0 ? WaterSection.VOID
				: ny > 15 ? WaterSection.OUT_OF_WORLD
				: this.sections.get(section.neighborKey(dir));
		}
	}

	/**
	 * Turns cells that filled up next to a reservoir into reservoir blocks,
	 * and spreads water into empty open cells around them below sea level.
	 */
	private void mergeIntoReservoirs(WaterSection section)
	{
		for (int n = 0; n < section.merges.size(); n++)
		{
			int i = section.merges.getInt(n);
			byte code = section.terrain[i];

			// OPEN and WASHABLE cells that reach BODY_FULL leave the simulation as a level-8 block
			// with code RESERVOIR.
			if ((code == WaterSection.OPEN || code == WaterSection.WASHABLE) && section.mass[i] >= BODY_FULL)
			{
				// The mass leaves the simulation entirely; apply places the block from the settle
				// entry.
				section.removeMass(i, section.mass[i]);
				section.terrain[i] = WaterSection.RESERVOIR;
				section.dirtyNet = true;
				result.settles.add(blockPos(section, i));
				result.settleLevels.add(8);

				// The cell index holds y in bits 8 to 11, z in bits 4 to 7 and x in bits 0 to 3.
				int x = section.sx * 16 + (i & 15);
				int y = section.sy * 16 + (i >> 8);
				int z = section.sz * 16 + ((i >> 4) & 15);

				// Directions 1 to 5 skip the cell below. Each empty OPEN neighbor below seaLevel
				// gets RESERVOIR_FLOW, so a reservoir spreads sideways and upward only under sea
				// level.
				for (int dir = 1; dir <= 5; dir++)
				{
					int nx = x + Water.DX[dir];
					int ny = y + Water.DY[dir];
					int nz = z + Water.DZ[dir];

					if (ny < seaLevel && massAt(nx, ny, nz) == 0 && isOpenAt(nx, ny, nz))
					{
						doAddWater(nx, ny, nz, WaterSection.RESERVOIR_FLOW, false);
					}
				}
			}
		}
	}

	/**
	 * Compares against OPEN exactly, unlike WaterSection.isOpen used elsewhere; missing or
	 * not-ready sections count as not open.
	 */
	private boolean isOpenAt(int x, int y, int z)
	{
		WaterSection section = readySection(x, y, z);
		return section != null && section.terrain[Water.cellIndex(x & 15, y & 15, z & 15)] == WaterSection.OPEN;
	}

	/**
	 * Accumulates sponge exchanges; a dry sponge turns wet once it reaches
	 * its capacity, and water it cannot take goes back to its cell.
	 */
	private void countSoaks(WaterSection section)
	{
		// Capacity in mass units, rounded from the configured fraction of a full cell.
		int capacity = (int) Math.round(ForgeConfigHandler.server.spongeCapacity * Water.FULL);

		// Entries come in pairs: the target cell key, then the source cell index in the high 32
		// bits with the amount in the low 32 bits. A trailing unpaired entry is ignored.
		for (int n = 0; n + 1 < section.soaks.size(); n += 2)
		{
			long cell = section.soaks.getLong(n);
			long source = section.soaks.getLong(n + 1);
			int i = (int) (source >>> 32);
			int amount = (int) source;

			WaterSection target = sections.get(cell >>> 12);
			int ti = (int) (cell & 0xFFF);

			// A DRAIN cell keeps the whole amount; nothing goes back to the source.
			if (target != null && target.state == WaterSection.STATE_READY && target.terrain[ti] == WaterSection.DRAIN)
			{
				continue;
			}

			boolean dry = target != null && target.state == WaterSection.STATE_READY && target.terrain[ti] == WaterSection.SPONGE;
			long pos = dry ? blockPos(target, ti) : 0;
			// A target that is not a dry sponge counts as already full, so the whole amount
			// returns to its source. Example: a sponge holding capacity − 50 that is offered 80
			// takes 50, returns 30 and turns wet.
			int held = dry ? sponges.get(pos) : capacity;
			int taken = Math.min(amount, capacity - held);

			if (taken < amount)
			{
				section.addMass(i, amount - taken);
				section.dirtyNet = true;
			}

			if (dry && taken > 0)
			{
				if (held + taken < capacity)
				{
					sponges.put(pos, held + taken);
				}
				else
				{
					sponges.remove(pos);
					target.terrain[ti] = WaterSection.SOLID;
					result.wetSponges.add(pos);
				}
			}
		}
	}

	/**
	 * Turns a quiet section into world blocks. Rain is released and columns are decompressed
	 * first. If a pool still waits on neighbors, the section returns and tries again on a later
	 * step, which repeats that work. Otherwise each cell's mass becomes a settled code with a
	 * settle entry, or stays simulated under the rules below. The new heights go out only after
	 * the blocks are placed.
	 */
	private void settle(WaterSection section)
	{
		section.releaseRain();

		// Water the decompressed columns cannot hold overflows into the
		// cell above the section.
		overflow.clear();
		section.decompress(overflow);

		for (int n = 0; n < overflow.size(); n += 2)
		{
			// column holds x in its low 4 bits and z above them; the overflow cell is in the
			// bottom row of the section above.
			int column = overflow.getInt(n);
			overflowCells.add(new BlockPos(
				section.sx * 16 + (column & 15), section.sy * 16 + 16, section.sz * 16 + (column >> 4)).func_177986_g());
			overflowCells.add(overflow.getInt(n + 1));
		}

		// Pools level across sections first; a pool waits a bounded number
		// of times for neighboring sections to load.
		if (!levelSurfaces(section, section.levelWaits < MAX_LEVEL_WAITS))
		{
			// Counts a failed attempt. wait turns false once MAX_LEVEL_WAITS attempts have failed,
			// so the third attempt levels the pools without the missing sections.
			section.levelWaits++;
			return;
		}

		section.levelWaits = 0;

		for (int i = 0; i < 4096; i++)
		{
			int mass = section.mass[i];

			if (mass == 0)
			{
				continue;
			}

			byte code = section.terrain[i];
			int level = Water.settleLevel(mass);

			// WASHABLE cells with a settle level of 1 to 4 keep their mass and stay simulated.
			if (code == WaterSection.WASHABLE && level > 0 && level <= 4)
			{
				continue;
			}

			boolean stored = section.canStore(i);

			// These codes keep their water unless it can be stored.
			if ((code == WaterSection.PERMEABLE || code == WaterSection.POROUS || code == WaterSection.WATERLOGGABLE || WaterSection.isDoor(code)) && level > 0 && !stored)
			{
				continue;
			}

			// The mass of every other cell is cleared. Only open or storable cells with a non-zero
			// level become settled blocks, so mass whose settle level is 0 leaves the simulation.
			section.mass[i] = 0;

			if (level > 0 && (WaterSection.isOpen(code) || stored))
			{
				section.terrain[i] = (byte) (WaterSection.SETTLED + level);
				result.settles.add(blockPos(section, i));
				result.settleLevels.add(level);
			}
		}

		section.afterSettle();
		// Reset so the section starts a new quiet window if it is still active.
		section.quietSteps = 0;
		flushNet(section, true); // Sent once the settled blocks are placed
	}

	/**
	 * Levels every pool surface starting in this section.
	 *
	 * @return false when a pool had to wait for a neighboring section
	 */
	private boolean levelSurfaces(WaterSection start, boolean wait)
	{
		visited.clear();
		boolean complete = true;

		// Each pool is flooded once, starting from its first surface cell found. &= still calls
		// levelSurface after a failure, so every pool records its missing neighbors.
		for (int i = 0; i < 4096; i++)
		{
			if (!visited.contains(WaterSection.packCell(start.key, i)) && isPoolSurface(start, i))
			{
				complete &= levelSurface(start, i, wait);
			}
		}

		return complete;
	}

	/**
	 * Floods sideways (directions 2 to 5) over pool surface cells, adding up their surface mass,
	 * then spreads the total evenly. Growth stops at MAX_POOL cells. When waiting, missing or
	 * pending neighbors make the pool incomplete; otherwise they are ignored. Example: a total of
	 * 1000 over 3 cells gives 334 to the first cell in flood order and 333 to each of the others.
	 */
	private boolean levelSurface(WaterSection start, int startIndex, boolean wait)
	{
		poolCells.clear();
		visited.add(WaterSection.packCell(start.key, startIndex));
		poolCells.add(WaterSection.packCell(start.key, startIndex));

		long total = 0;
		boolean complete = true;

		for (int n = 0; n < poolCells.size(); n++)
		{
			long cell = poolCells.getLong(n);
			WaterSection section = sections.get(cell >>> 12);
			int i = (int) (cell & 0xFFF);
			total += surfaceMass(section, i);

			for (int dir = 2; dir <= 5 && poolCells.size() < MAX_POOL; dir++)
			{
				WaterSection ns = WaterSection.crosses(i, dir) ? sections.get(section.neighborKey(dir)) : section;

				if (ns == null || ns.state == WaterSection.STATE_PENDING)
				{
					// The flood continues after a miss, so every missing key is recorded in one
					// pass.
					if (wait)
					{
						if (ns == null)
						{
							poolMissing.add(section.neighborKey(dir));
						}

						complete = false;
					}

					continue;
				}

				// Frozen sections neither join the pool nor hold it back.
				if (ns.state != WaterSection.STATE_READY)
				{
					continue;
				}

				int ni = WaterSection.neighborIndex(i, dir);
				long packed = WaterSection.packCell(ns.key, ni);

				// Open cells of other sections join only while those
				// sections are not moving.
				if (!visited.contains(packed) && isPoolSurface(ns, ni)
					&& (ns == start || !WaterSection.isOpen(ns.terrain[ni]) || !isMoving(ns)))
				{
					visited.add(packed);
					poolCells.add(packed);
				}
			}
		}

		if (!complete)
		{
			return false;
		}

		int count = poolCells.size();

		if (count < 2) return true; // A single cell has nothing to level with

		int base = (int) (total / count);
		int remainder = (int) (total % count);

		for (int n = 0; n < count; n++)
		{
			long cell = poolCells.getLong(n);
			WaterSection section = sections.get(cell >>> 12);
			int i = (int) (cell & 0xFFF);
			int mass = base + (n < remainder ? 1 : 0);

			// Open cells take the mass; settled blocks are relevelled.
			if (WaterSection.isOpen(section.terrain[i]))
			{
				section.mass[i] = mass;
				section.dirtyNet = true;
				section.wakeUp();
			}
			else
			{
				// A settled block whose share has settle level 0 turns back to OPEN, and apply
				// then clears the block.
				int level = Water.settleLevel(mass);

				if (level != section.terrain[i] - WaterSection.SETTLED)
				{
					section.terrain[i] = level == 0 ? WaterSection.OPEN : (byte) (WaterSection.SETTLED + level);
					result.relevels.add(blockPos(section, i));
					result.relevelLevels.add(level);
				}
			}
		}

		return true;
	}

	/**
	 * Moves water between the surfaces of each full body in this section
	 * until they stand within 128 of each other.
	 *
	 * @return whether any water moved
	 */
	private boolean equalizePressure(WaterSection start)
	{
		// Runs equalizeBody for each full holding cell that is not yet part of a walked body.
		// levelled becomes true only if some body was found and none moved water; a section
		// without full cells keeps its flag.
		visited.clear();
		boolean moved = false;
		boolean found = false;

		for (int i = 0; i < 4096; i++)
		{
			if (start.mass[i] >= BODY_FULL && WaterSection.holds(start.terrain[i])
				&& !visited.contains(WaterSection.packCell(start.key, i)))
			{
				found = true;
				moved |= equalizeBody(start, i);
			}
		}

		if (found) start.levelled = !moved;
		return moved;
	}

	/**
	 * Floods through full cells in all six directions. Blocked side faces are checked on both
	 * cells, using dir ^ 1 for the neighbor's face. Each non-full holding neighbor is recorded as
	 * a surface at its block y. Water then moves from the highest surface to the lowest, in at
	 * most MAX_PRESSURE_MOVES moves within PRESSURE_RATE mass. A body that reaches MAX_POOL cells
	 * is abandoned without being marked levelled.
	 */
	private boolean equalizeBody(WaterSection start, int startIndex)
	{
		poolCells.clear();
		visited.add(WaterSection.packCell(start.key, startIndex));
		poolCells.add(WaterSection.packCell(start.key, startIndex));

		LongArrayList surfaces = new LongArrayList();
		IntArrayList surfaceY = new IntArrayList();

		for (int n = 0; n < poolCells.size(); n++)
		{
			if (poolCells.size() >= MAX_POOL)
			{
				return false; // Too large to level
			}

			long cell = poolCells.getLong(n);
			WaterSection section = sections.get(cell >>> 12);
			int i = (int) (cell & 0xFFF);

			for (int dir = 0; dir <= 5; dir++)
			{
				if (dir >= 2 && WaterSection.blocksSide(section.terrain[i], dir))
				{
					continue;
				}

				WaterSection ns = WaterSection.crosses(i, dir) ? sections.get(section.neighborKey(dir)) : section;

				if (ns == null || ns.state != WaterSection.STATE_READY)
				{
					continue;
				}

				int ni = WaterSection.neighborIndex(i, dir);
				int code = ns.terrain[ni];

				if (!WaterSection.holds(code) || dir >= 2 && WaterSection.blocksSide(code, dir ^ 1))
				{
					continue;
				}

				long packed = WaterSection.packCell(ns.key, ni);

				if (visited.contains(packed))
				{
					continue;
				}

				if (ns.mass[ni] >= BODY_FULL)
				{
					visited.add(packed);
					poolCells.add(packed);
				}
				else
				{
					visited.add(packed);
					surfaces.add(packed);
					surfaceY.add(ns.sy * 16 + (ni >> 8));
				}
			}
		}

		// With fewer than two surfaces there is nothing to move between.
		if (surfaces.size() < 2)
		{
			markLevelled();
			return false;
		}

		// Each move takes from the highest surface into the lowest, within
		// a per-pass flow budget.
		boolean moved = false;
		int budget = PRESSURE_RATE;

		for (int move = 0; move < MAX_PRESSURE_MOVES && budget > 0; move++)
		{
			int high = -1;
			int low = -1;
			long highLevel = Long.MIN_VALUE;
			long lowLevel = Long.MAX_VALUE;

			for (int n = 0; n < surfaces.size(); n++)
			{
				long cell = surfaces.getLong(n);

				if (cell < 0)
				{
					continue;
				}

				WaterSection rs = sections.get(cell >>> 12);
				int mass = rs.mass[(int) (cell & 0xFFF)];
				// The surface height combines block y, weighted 1024 per block, with the fill
				// capped at Water.FULL, so surfaces in different rows compare as a single number.
				long level = surfaceY.getInt(n) * 1024L + Math.min(mass, Water.FULL);

				// Only a surface that holds water can give; any surface, even an empty one, can
				// receive.
				if (mass > 0 && level > highLevel)
				{
					highLevel = level;
					high = n;
				}

				if (level < lowLevel)
				{
					lowLevel = level;
					low = n;
				}
			}

			if (high < 0 || low < 0 || high == low || highLevel - lowLevel <= 128L)
			{
				break; // Balanced within 128
			}

			long from = surfaces.getLong(high);
			long to = surfaces.getLong(low);
			WaterSection fs = sections.get(from >>> 12);
			WaterSection ts = sections.get(to >>> 12);
			int fi = (int) (from & 0xFFF);
			int ti = (int) (to & 0xFFF);

			// Half the height gap, capped by the remaining budget, the source's mass and the
			// target's room. Example: y 64 with 300 against y 63 with 200 gives 65836 and 64712,
			// so half the gap is 562, and the move is 128 from the budget if both masses are below
			// Water.FULL.
			int amount = (int) Math.min(Math.min((highLevel - lowLevel) / 2L, budget), Math.min(fs.mass[fi], Water.FULL - ts.mass[ti]));

			if (amount > 0)
			{
				budget -= amount;
				fs.removeMass(fi, amount);
				ts.addMass(ti, amount);

				for (WaterSection s : new WaterSection[] {fs, ts})
				{
					s.dirtyNet = true;
					s.wakeUp();
					s.quietSteps = 0;
				}

				moved = true;
			}

			if (fs.mass[fi] == 0)
			{
				// Drained; the cell below becomes a surface if it has water.
				surfaces.set(high, -1L);

				WaterSection ds = WaterSection.crosses(fi, 0) ? sections.get(fs.neighborKey(0)) : fs;
				int di = WaterSection.neighborIndex(fi, 0);

				if (ds != null && ds.state == WaterSection.STATE_READY && ds.mass[di] > 0)
				{
					surfaces.add(WaterSection.packCell(ds.key, di));
					surfaceY.add(ds.sy * 16 + (di >> 8));
				}
			}

			if (ts.mass[ti] >= BODY_FULL)
			{
				// Filled; the cell above becomes a surface if it can hold more.
				surfaces.set(low, -1L);

				WaterSection us = WaterSection.crosses(ti, 1) ? sections.get(ts.neighborKey(1)) : ts;
				int ui = WaterSection.neighborIndex(ti, 1);

				if (us != null && us.state == WaterSection.STATE_READY && WaterSection.holds(us.terrain[ui]) && us.mass[ui] < BODY_FULL)
				{
					surfaces.add(WaterSection.packCell(us.key, ui));
					surfaceY.add(us.sy * 16 + (ui >> 8));
				}
			}
		}

		if (!moved) markLevelled();
		return moved;
	}

	/** Marks the sections of the current body as levelled. */
	private void markLevelled()
	{
		// Consecutive cells in the same section set the flag once; a section reached again later
		// is simply set again.
		long last = -1;

		for (int n = 0; n < poolCells.size(); n++)
		{
			long key = poolCells.getLong(n) >>> 12;

			if (key != last)
			{
				last = key;
				sections.get(key).levelled = true;
			}
		}
	}

	/** Whether a section is active and not yet half way to settling. */
	private static boolean isMoving(WaterSection section)
	{
		// Integer division: with settleSteps 5, a section counts as moving while quietSteps is 0
		// or 1.
		return !section.dormant && section.quietSteps < ForgeConfigHandler.server.settleSteps / 2;
	}

	/**
	 * Whether a partly filled cell rests on something that makes it part of
	 * a pool surface: ground, the world bottom, a full body or a full
	 * settled block.
	 */
	private boolean isPoolSurface(WaterSection section, int i)
	{
		// Empty and full cells are not surfaces. A cell in the bottom row of a section at sy 0
		// rests on the world bottom and always counts.
		int mass = surfaceMass(section, i);

		if (mass <= 0 || mass >= Water.FULL)
		{
			return false;
		}

		WaterSection below;

		if (!WaterSection.crosses(i, 0))
		{
			below = section;
		}
		else if (section.sy == 0)
		{
			return true;
		}
		else
		{
			below = sections.get(section.neighborKey(0));
		}

		int bi = WaterSection.neighborIndex(i, 0);
		int codeBelow = WaterSection.codeOf(below, bi);

		// Negative codes and WAKING cells below do not hold up a surface.
		if (codeBelow < 0 || codeBelow == WaterSection.WAKING)
		{
			return false;
		}

		if (codeBelow == WaterSection.WATERLOGGABLE)
		{
			return true;
		}

		if (WaterSection.holds(codeBelow))
		{
			// Water below holds up the surface only when it counts as full.
			return below.mass[bi] >= BODY_FULL;
		}

		if (codeBelow >= WaterSection.SETTLED)
		{
			// A settled block below holds it up only at the full level.
			return codeBelow - WaterSection.SETTLED == Water.LEVELS;
		}

		return true;
	}

	private static int surfaceMass(WaterSection section, int i)
	{
		// Open cells count their mass, and settled blocks with a partial level count level × UNIT.
		// Full settled blocks and all other codes count 0, so they never join a pool.
		byte code = section.terrain[i];

		if (WaterSection.isOpen(code))
		{
			return section.mass[i];
		}

		if (code > WaterSection.SETTLED && code < WaterSection.SETTLED + Water.LEVELS)
		{
			return (code - WaterSection.SETTLED) * Water.UNIT;
		}

		return 0;
	}

	private void flushNet(WaterSection section, boolean afterBlocks)
	{
		// Cleared first, so a section whose heights match lastSent is not checked again until it
		// changes.
		section.dirtyNet = false;
		byte[] heights = null;

		// Frozen or dry sections publish null, which removes them from published and sends a null
		// payload.
		if (section.state == WaterSection.STATE_READY && section.filled > 0)
		{
			heights = new byte[4096];
			boolean any = false;

			for (int i = 0; i < 4096; i++)
			{
				heights[i] = Water.quantize(section.mass[i]);
				any |= heights[i] != 0;
			}

			if (!any) heights = null;
		}

		// Arrays.equals treats two nulls as equal, so a section that stays dry sends nothing more.
		if (Arrays.equals(heights, section.lastSent))
		{
			return;
		}

		section.lastSent = heights;

		if (heights == null) published.remove(section.key);
		else published.put(section.key, heights);

		result.payloads.add(new StepResult.Payload(section.key, heights == null ? null : deflate(heights), null, afterBlocks));
	}

	/**
	 * Compresses one payload, collecting only the bytes produced through the 4096-byte buffer.
	 */
	private byte[] deflate(byte[] data)
	{
		deflater.reset();
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream(256);

		while (!deflater.finished())
		{
			int count = deflater.deflate(deflateBuffer);
			out.write(deflateBuffer, 0, count);
		}

		return out.toByteArray();
	}

	/**
	 * Registers a pending section with empty mass and asks the server thread for its terrain;
	 * until doTerrain runs, additions to it are deferred or staged.
	 */
	private WaterSection createPending(long key)
	{
		WaterSection section = new WaterSection(Water.keyX(key), Water.keyY(key), Water.keyZ(key));
		section.state = WaterSection.STATE_PENDING;
		sections.put(key, section);
		result.terrainRequests.add(key);

		return section;
	}

	/** Reassembles a section cell's block coordinates from its index. */
	private static long blockPos(WaterSection section, int i)
	{
		// Example: index 0x123 in section (1, 2, 3) gives x 19, y 33, z 50.
		return new BlockPos(
			section.sx * 16 + (i & 15),
			section.sy * 16 + (i >> 8),
			section.sz * 16 + ((i >> 4) & 15)).func_177986_g();
	}

	/** The section at a block, or null when it is missing or not ready. */
	private WaterSection readySection(int x, int y, int z)
	{
		// Heights outside 0 to 255 have no section.
		if (y < 0 || y > 255)
		{
			return null;
		}

		WaterSection section = this.sections.get(Water.sectionKey(x >> 4, y >> 4, z >> 4));
		return section == null || section.state != WaterSection.STATE_READY ? null : section;
	}

	/** Whether water falling into a cell could enter it, from the simulated state. */
	private boolean acceptsFalling(int x, int y, int z)
	{
		WaterSection section = readySection(x, y, z);

		if (section == null)
		{
			return false;
		}

		int i = Water.cellIndex(x & 15, y & 15, z & 15);
		// Sinks and reservoirs always take falling water. Holding cells take it until full, except
		// waterloggable ones. Settled blocks take it while below the full level.
		byte code = section.terrain[i];

		if (code == WaterSection.SINK || code == WaterSection.RESERVOIR)
		{
			return true;
		}

		if (WaterSection.holds(code))
		{
			return code != WaterSection.WATERLOGGABLE && section.mass[i] < BODY_FULL;
		}

		return code >= WaterSection.SETTLED && code - WaterSection.SETTLED < Water.LEVELS;
	}

	private int massAt(int x, int y, int z)
	{
		WaterSection section = readySection(x, y, z);
		return section == null ? 0 : section.mass[Water.cellIndex(x & 15, y & 15, z & 15)];
	}

	/**
	 * Adds a woken block's water and reports the position back for removal. Pending sections defer
	 * the whole call. A settled or waking cell first takes the block's terrain code, so the cell
	 * can hold the water that replaces the block. Frozen sections stage the mass and still report
	 * the block.
	 */
	private void doAddWoken(int x, int y, int z, int amount, long packed, byte code)
	{
		if (y < 0 || y > 255)
		{
			return;
		}

		long key = Water.sectionKey(x >> 4, y >> 4, z >> 4);
		WaterSection section = sections.get(key);

		if (section == null)
		{
			section = createPending(key);
		}

		if (section.state == WaterSection.STATE_PENDING)
		{
			section.defer(() -> doAddWoken(x, y, z, amount, packed, code));
			return;
		}

		int i = Water.cellIndex(x & 15, y & 15, z & 15);

		// Settled or waking cells take the woken block's terrain code.
		if (section.state == WaterSection.STATE_READY && (section.terrain[i] >= WaterSection.SETTLED || section.terrain[i] == WaterSection.WAKING))
		{
			applyTerrain(section, i, code);
		}

		doAddWater(x, y, z, amount, true);
		result.woken.add(packed);
		wokenThisStep = true;
	}

	private void doAddWater(int x, int y, int z, int amount, boolean allowUp)
	{
		doAddWater(x, y, z, amount, allowUp, false);
	}

	/**
	 * @param allowUp when the cell cannot hold water, pass the water to the
	 *                cell above
	 * @param rain bank the amount in wet cells of active sections instead of
	 *             adding it at once
	 */
	private void doAddWater(int x, int y, int z, int amount, boolean allowUp, boolean rain)
	{
		// Non-positive amounts and heights outside the world are ignored, so water pushed above
		// 255 is not added.
		if (amount <= 0 || y < 0 || y > 255)
		{
			return;
		}

		long key = Water.sectionKey(x >> 4, y >> 4, z >> 4);
		WaterSection section = sections.get(key);

		if (section == null)
		{
			section = createPending(key);
		}

		// The deferred call repeats the whole addition once the terrain arrives.
		if (section.state == WaterSection.STATE_PENDING)
		{
			section.defer(() -> doAddWater(x, y, z, amount, allowUp, rain));
			return;
		}

		int i = Water.cellIndex(x & 15, y & 15, z & 15);

		// Frozen sections have no terrain, so the mass is staged and sorted out later by
		// doTerrain.
		if (section.state == WaterSection.STATE_FROZEN)
		{
			section.addMass(i, amount); // Staged for the next terrain snapshot
			return;
		}

		if (WaterSection.holds(section.terrain[i]))
		{
			// Rain into a cell of an active section that already has water is banked; rain into a
			// dry cell or a dormant section is added at once.
			if (rain && section.mass[i] > 0 && !section.dormant)
			{
				section.bankRain(i, amount);
				return;
			}

			section.addMass(i, amount);
			section.wakeUp();

			// Rain does not mark the section touched, so steady rain does not reset its quiet
			// count.
			if (!rain)
			{
				section.touched = true;
			}

			section.dirtyNet = true;
		}
		else if (allowUp)
		{
			// The retry passes allowUp false, so water climbs at most one cell.
			doAddWater(x, y + 1, z, amount, false, rain);
		}
	}

	/**
	 * Removes the water that takeWater reserved, using live mass at y in the same square. Each
	 * pass takes up to 128 from the fullest open cell, the earliest on ties, and emptied cells
	 * leave the list. Example: 300 from cells of 200 and 150 takes 128, then 128, then 44 of the
	 * first cell's remaining 72.
	 */
	private void doTakeWater(int x, int y, int z, int amount, int reach, long take)
	{
		// Set before any removal, so the take counts as done even when no water is found.
		takesDone = take;
		List<long[]> cells = new ArrayList<>(); // {packed section key, cell index}

		for (int dx = -reach; dx <= reach; dx++)
		{
			for (int dz = -reach; dz <= reach; dz++)
			{
				WaterSection section = readySection(x + dx, y, z + dz);

				if (section == null) continue;

				int i = Water.cellIndex((x + dx) & 15, y & 15, (z + dz) & 15);

				// Only open cells with water.
				if (section.mass[i] > 0 && WaterSection.isOpen(section.terrain[i]))
				{
					cells.add(new long[] {section.key, i});
				}
			}
		}

		while (amount > 0 && !cells.isEmpty())
		{
			long[] fullest = cells.get(0);

			for (long[] cell : cells)
			{
				if (sections.get(cell[0]).mass[(int) cell[1]] > sections.get(fullest[0]).mass[(int) fullest[1]])
				{
					fullest = cell;
				}
			}

			WaterSection section = sections.get(fullest[0]);
			int i = (int) fullest[1];

			int removed = Math.min(amount, Math.min(section.mass[i], 128));
			section.removeMass(i, removed);
			section.wakeUp();
			section.touched = true;
			section.dirtyNet = true;

			amount -= removed;

			if (section.mass[i] == 0)
			{
				cells.remove(fullest);
			}
		}
	}

	/**
	 * Codes for pending or frozen sections are dropped; their next snapshot supplies the terrain.
	 */
	private void doSetTerrain(int x, int y, int z, byte code)
	{
		WaterSection section = readySection(x, y, z);

		if (section != null)
		{
			applyTerrain(section, Water.cellIndex(x & 15, y & 15, z & 15), code);
		}
	}

	/** Applies a fresh terrain snapshot to a ready section. */
	private void doRefreshTerrain(long key, byte[] terrain)
	{
		WaterSection section = sections.get(key);

		if (section == null || section.state != WaterSection.STATE_READY) return;

		// The flags are stripped from the snapshot in place before its codes are applied.
		section.storable = takeStorable(terrain);

		for (int i = 0; i < 4096; i++)
		{
			// Each cell goes through applyTerrain. Unchanged cells return at once; changed ones
			// wake neighbors and displace water.
			applyTerrain(section, i, terrain[i]);
		}
	}

	/**
	 * Strips the storable flag from the terrain codes and returns the
	 * flagged cells, or null when there are none.
	 */
	private static boolean[] takeStorable(byte[] terrain)
	{
		boolean[] storable = null;

		for (int i = 0; i < 4096; i++)
		{
			if ((terrain[i] & Terrain.STORABLE) != 0)
			{
				if (storable == null) storable = new boolean[4096];
				storable[i] = true;
				terrain[i] &= ~Terrain.STORABLE;
			}
		}

		return storable;
	}

	/**
	 * Changes one cell's code and handles what follows. A sponge entry is forgotten, a newly
	 * holding cell wakes settled water beside and above it, and the section and its neighbors
	 * across the cell's faces wake. Mass in a cell that can no longer hold it moves one cell up,
	 * with a quench reported for reactive solids.
	 */
	private void applyTerrain(WaterSection section, int i, byte code)
	{
		byte old = section.terrain[i];

		// A waking cell keeps its marking against settled codes.
		if (old == code || (old == WaterSection.WAKING && code >= WaterSection.SETTLED))
		{
			return;
		}

		if (old == WaterSection.SPONGE) sponges.remove(blockPos(section, i));
		section.terrain[i] = code;

		// A cell that starts holding water wakes settled water around it.
		if (WaterSection.holds(code) && !WaterSection.holds(old) && old < WaterSection.SETTLED && old != WaterSection.WAKING && old != WaterSection.RESERVOIR)
		{
			// Cells that already held water, or that were settled (20 and up), waking (3) or
			// RESERVOIR (10), do not wake their neighbors.
			wakeSettledAround(section, i);
		}

		section.touched = true;
		section.wakeUp();

		for (int dir = 0; dir < 6; dir++)
		{
			// Only neighbors in other sections are woken here; the cell's own section was woken
			// above.
			WaterSection neighbor = WaterSection.crosses(i, dir)
				? sections.get(section.neighborKey(dir)) : null;

			if (neighbor != null) neighbor.wakeUp();
		}

		int mass = section.mass[i];

		// Water displaced by a block that cannot hold it moves to the cell above.
		if (!WaterSection.holds(code) && mass > 0)
		{
			if (code == WaterSection.SOLID_REACTIVE)
			{
				result.quenches.add(blockPos(section, i));
			}

			section.removeMass(i, mass);
			section.dirtyNet = true;
			// allowUp is false, so displaced water rises one cell at most.
			doAddWater(section.sx * 16 + (i & 15), section.sy * 16 + (i >> 8) + 1, section.sz * 16 + ((i >> 4) & 15), mass, false);
		}
	}

	/** Wakes settled water next to a cell that opened up. */
	private void wakeSettledAround(WaterSection section, int i)
	{
		// Directions 1 to 5 cover the cell above and the four sides, never the cell below. The
		// cell above wakes at any settled level; side cells wake only from level 2, so a level-1
		// block beside an opening stays settled.
		for (int dir = 1; dir <= 5; dir++)
		{
			WaterSection ns = WaterSection.crosses(i, dir) ? sections.get(section.neighborKey(dir)) : section;

			if (ns == null || ns.state != WaterSection.STATE_READY) continue;

			int ni = WaterSection.neighborIndex(i, dir);
			int code = ns.terrain[ni];

			if (code >= WaterSection.SETTLED && (dir == 1 || code - WaterSection.SETTLED >= 2))
			{
				ns.terrain[ni] = WaterSection.WAKING;
				result.wakes.add(blockPos(ns, ni));
			}
		}
	}

	/**
	 * Installs a terrain snapshot for a pending section; sections that are gone or past pending
	 * are ignored. A null snapshot freezes the section and throws away its deferred commands, but
	 * keeps any staged mass. Otherwise staged mass in cells that cannot hold water moves up one
	 * cell, and the deferred commands replay in their original order.
	 */
	private void doTerrain(long key, byte[] terrain)
	{
		WaterSection section = sections.get(key);

		if (section == null || section.state != WaterSection.STATE_PENDING)
		{
			return;
		}

		if (terrain == null)
		{
			section.state = WaterSection.STATE_FROZEN;
			section.deferred = null;
			return;
		}

		section.storable = takeStorable(terrain);
		section.terrain = terrain;
		section.state = WaterSection.STATE_READY;
		section.touched = true;
		section.dirtyNet = true;

		for (int i = 0; i < 4096; i++)
		{
			int mass = section.mass[i];
			if (mass > 0 && !WaterSection.holds(terrain[i]))
			{
				section.removeMass(i, mass); // Staged water that found no room moves up

				doAddWater(section.sx * 16 + (i & 15), section.sy * 16 + (i >> 8) + 1, section.sz * 16 + ((i >> 4) & 15), mass, false);
			}
		}

		List<Runnable> deferred = section.deferred;
		// Cleared before the replay; the section is ready by then, so the commands run directly
		// instead of deferring again.
		section.deferred = null;

		if (deferred != null)
		{
			for (Runnable command : deferred)
			{
				command.run();
			}
		}
	}

	/**
	 * Frozen sections in the column go back to pending and request a snapshot; sections that do
	 * not exist stay absent until water reaches them.
	 */
	private void doChunkLoaded(int cx, int cz)
	{
		for (int sy = 0; sy < 16; sy++)
		{
			long key = Water.sectionKey(cx, sy, cz);
			WaterSection section = sections.get(key);

			if (section != null && section.state == WaterSection.STATE_FROZEN)
			{
				section.state = WaterSection.STATE_PENDING;
				result.terrainRequests.add(key);
			}
		}
	}

	private void doChunkUnloaded(int cx, int cz)
	{
		for (int sy = 0; sy < 16; sy++)
		{
			WaterSection section = sections.get(Water.sectionKey(cx, sy, cz));

			// Only ready sections freeze; pending ones keep waiting for their snapshot.
			if (section != null && section.state == WaterSection.STATE_READY)
			{
				// The mass stays; the terrain is dropped until the chunk
				// loads again.
				section.state = WaterSection.STATE_FROZEN;
				section.terrain = null;
				// lastSent is cleared together with published, so the section sends fresh heights
				// once it is ready again.
				section.lastSent = null;
				published.remove(section.key);
				section.dirtyNet = false;
				section.quietSteps = 0;
			}
		}
	}

	/**
	 * Reacts to a block update on a water block, applying the neighbor codes first. A reservoir
	 * turns adjacent dry sponges wet at once, whatever their capacity, and pours RESERVOIR_FLOW
	 * into open neighbors that are not full, upward only with fillUp. Any other water block is
	 * marked WAKING and reported when some neighbor could exchange water with it; apply then hands
	 * it to the simulation.
	 */
	private void doNeighborCheck(int x, int y, int z, int level, boolean reservoir, boolean fillUp, byte[] codes)
	{
		// A cell already waking is left alone.
		WaterSection self = readySection(x, y, z);
		int i = Water.cellIndex(x & 15, y & 15, z & 15);

		if (self != null && self.terrain[i] == WaterSection.WAKING)
		{
			return;
		}

		for (int dir = 0; dir < 6; dir++)
		{
			doSetTerrain(x + Water.DX[dir], y + Water.DY[dir], z + Water.DZ[dir], codes[dir]);
		}

		if (reservoir)
		{
			// A reservoir soaks adjacent dry sponges and fills open neighbors.
			for (int dir = 0; dir < 6; dir++)
			{
				int nx = x + Water.DX[dir];
				int ny = y + Water.DY[dir];
				int nz = z + Water.DZ[dir];

				if (codes[dir] == WaterSection.SPONGE)
				{
					BlockPos sponge = new BlockPos(nx, ny, nz);
					sponges.remove(sponge.func_177986_g());
					doSetTerrain(nx, ny, nz, WaterSection.SOLID);
					result.wetSponges.add(sponge.func_177986_g());
					continue;
				}

				// blocksSide with dir ^ 1 checks the neighbor's face toward this block.
				if ((dir == 1 && !fillUp) || !WaterSection.isOpen(codes[dir]) || WaterSection.blocksSide(codes[dir], dir ^ 1)
					|| massAt(nx, ny, nz) >= BODY_FULL)
				{
					continue;
				}

				doAddWater(nx, ny, nz, WaterSection.RESERVOIR_FLOW, false);
			}

			return;
		}

		// Wake the block when any neighbor could exchange water with it.
		boolean wake = false;

		// Direction 0 is below, 1 is above and 2 to 5 are the sides; the loop stops at the first
		// neighbor that wakes the block.
		for (int dir = 0; dir < 6 && !wake; dir++)
		{
			int code = codes[dir];
			int nx = x + Water.DX[dir];
			int ny = y + Water.DY[dir];
			int nz = z + Water.DZ[dir];

			if (code == WaterSection.SPONGE || code == WaterSection.DRAIN)
			{
				wake = true;
			}
			else if (dir == 0)
			{
				wake = code == WaterSection.SINK || code == WaterSection.RESERVOIR
					|| WaterSection.holds(code) && code != WaterSection.WATERLOGGABLE
						&& massAt(nx, ny, nz) < BODY_FULL
					|| code >= WaterSection.SETTLED
						&& code - WaterSection.SETTLED < Water.LEVELS;
			}
			else if (dir == 1)
			{
				wake = code >= WaterSection.SETTLED && level < 8;
			}
			else if (WaterSection.isOpen(code) && !WaterSection.blocksSide(code, dir ^ 1))
			{
				int mass = massAt(nx, ny, nz);

				// An empty open side cell wakes a block of level 2 or more, or a level-1 block
				// when the cell below that side cell takes falling water. A side cell with water
				// wakes it when this block's mass exceeds the cell's by more than Water.WAKE_DIFF.
				wake = mass == 0 ? level >= 2 || acceptsFalling(nx, ny - 1, nz)
					: level * Water.UNIT - mass > Water.WAKE_DIFF;
			}
			else if (code == WaterSection.POROUS)
			{
				// A porous neighbor wakes only a full block.
				wake = level == 8 && massAt(nx, ny, nz) < BODY_FULL;
			}
			else if (code == WaterSection.SINK)
			{
				wake = level >= 2;
			}
			else if (code == WaterSection.RESERVOIR)
			{
				wake = level < 8;
			}
			else if (code >= WaterSection.SETTLED)
			{
				wake = Math.abs(level - (code - WaterSection.SETTLED)) * Water.UNIT > Water.WAKE_DIFF;
			}
		}

		if (!wake)
		{
			return;
		}

		// Outside a ready section the wake is still reported, just without a WAKING mark.
		if (self != null)
		{
			self.terrain[i] = WaterSection.WAKING;
		}

		result.wakes.add(new BlockPos(x, y, z).func_177986_g());
	}

	/**
	 * Resends the last published heights of the column's sections to one player; sections with
	 * nothing sent are skipped.
	 */
	private void doSendChunk(UUID player, int cx, int cz)
	{
		for (int sy = 0; sy < 16; sy++)
		{
			WaterSection section = sections.get(Water.sectionKey(cx, sy, cz));

			if (section != null && section.lastSent != null)
			{
				result.payloads.add(new StepResult.Payload(section.key, deflate(section.lastSent), player, false));
			}
		}
	}

	/** Queued by save to mark which commands belong before the snapshot. */
	private static final class SaveMarker implements Consumer<WaterSimulation>
	{
		/**
		 * Set by runStep when it reaches the marker, and read by serialize on the same thread.
		 */
		boolean passed;

		@Override
		public void accept(WaterSimulation simulation) {} // Only the queue position matters
	}

	/**
	 * Mass at which a cell counts as full for bodies, merges, pool support, falling water and
	 * reservoir filling.
	 */
	private static final int BODY_FULL = 1016;
	/**
	 * Moves allowed per body in one equalizeBody call.
	 */
	private static final int MAX_PRESSURE_MOVES = 256;
	/**
	 * The ageing loop calls equalizePressure only on steps divisible by this.
	 */
	private static final int PRESSURE_STEPS = 2;
	/**
	 * Mass one body may move in one call.
	 */
	private static final int PRESSURE_RATE = 128;
	/**
	 * Sections whose largest flow is above this skip the periodic equalizing.
	 */
	private static final int PRESSURE_FLOW_MAX = 128;
	/**
	 * A largest flow above this clears levelled.
	 */
	private static final int PRESSURE_RESET_FLOW = 32;
	/**
	 * levelled is cleared every this many steps, which forces a recheck.
	 */
	private static final int PRESSURE_RECHECK_STEPS = 20;

	/**
	 * Builds the save snapshot, on the simulation thread between steps or on the shutdown thread
	 * after that thread has stopped. It changes live state by running queued commands and
	 * releasing banked rain. Adjustments go to copies of section mass: settles not yet applied are
	 * added back, and water still standing in woken blocks is taken out.
	 */
	private NBTTagCompound serialize(Long2IntOpenHashMap inWorld, long savedThrough, SaveMarker marker)
	{
		// Applies the commands queued before the save, unless a step already
		// ran up to the marker.
		if (marker == null || !marker.passed)
		{
			Consumer<WaterSimulation> command;
			while ((command = commands.poll()) != null && command != marker) command.accept(this);
		}

		// Banked rain is released into the cells so it is saved.
		ObjectIterator<WaterSection> releaseIterator = sections.values().iterator();
		while (releaseIterator.hasNext()) releaseIterator.next().releaseRain();

		// Settles not yet applied to the world are added back to the saved mass.
		Long2ObjectOpenHashMap<int[]> adjusted = new Long2ObjectOpenHashMap<>();

		// Results up to savedThrough have placed their blocks, so the world holds that water.
		// Later results removed the water from the mass without having placed it yet.
		for (StepResult step : handedOff)
		{
			if (step.seq <= savedThrough) continue;

			for (int n = 0; n < step.settles.size(); n++)
			{
				BlockPos pos = BlockPos.func_177969_a(step.settles.getLong(n));
				// Settled water returns to its cell as level × UNIT.
				if (pos.func_177956_o() < 0 || pos.func_177956_o() > 255) continue;
				adjustedMass(adjusted, Water.sectionKey(pos.func_177958_n() >> 4, pos.func_177956_o() >> 4, pos.func_177952_p() >> 4))
					[Water.cellIndex(pos.func_177958_n() & 15, pos.func_177956_o() & 15, pos.func_177952_p() & 15)]
					+= step.settleLevels.getInt(n) * Water.UNIT;
			}
		}

		// Water still standing as woken blocks is saved with the world, so
		// it is taken back out of the simulation's mass.
		ObjectIterator<Long2IntMap.Entry> inWorldIterator = inWorld.long2IntEntrySet().iterator();
		while (inWorldIterator.hasNext())
		{
			Long2IntMap.Entry entry = inWorldIterator.next();
			takeBack(adjusted, BlockPos.func_177969_a(entry.getLongKey()), entry.getIntValue());
		}

		NBTTagList list = new NBTTagList();

		ObjectIterator<WaterSection> sectionIterator = sections.values().iterator();

		while (sectionIterator.hasNext())
		{
			WaterSection section = sectionIterator.next();
			// A section with an adjusted copy saves the copy. The copy is removed here, so the
			// loop below sees only keys no longer in the map.
			int[] mass = adjusted.remove(section.key);
			appendCells(list, section.key, mass == null ? section.mass : mass);
		}

		ObjectIterator<Long2ObjectMap.Entry<int[]>> adjustedIterator = adjusted.long2ObjectEntrySet().iterator();

		while (adjustedIterator.hasNext())
		{
			Long2ObjectMap.Entry<int[]> entry = adjustedIterator.next();
			appendCells(list, entry.getLongKey(), entry.getValue());
		}

		NBTTagList soaked = new NBTTagList();
		ObjectIterator<Long2IntMap.Entry> spongeIterator = sponges.long2IntEntrySet().iterator();

		while (spongeIterator.hasNext())
		{
			Long2IntMap.Entry entry = spongeIterator.next();
			NBTTagCompound tag = new NBTTagCompound();
			tag.func_74772_a("pos", entry.getLongKey());
			tag.func_74768_a("water", entry.getIntValue());
			soaked.func_74742_a(tag);
		}

		NBTTagCompound root = new NBTTagCompound();
		root.func_74768_a("version", 1);
		root.func_74782_a("sections", list);
		root.func_74782_a("sponges", soaked);
		return root;
	}

	/**
	 * Saves only wet cells, as flat pairs of index and mass; dry sections write nothing.
	 */
	private static void appendCells(NBTTagList list, long key, int[] mass)
	{
		int filled = 0;

		for (int m : mass) if (m > 0) filled++;

		if (filled == 0) return;

		int[] cells = new int[filled * 2];
		int n = 0;

		for (int i = 0; i < 4096; i++)
		{
			if (mass[i] > 0)
			{
				cells[n++] = i;
				cells[n++] = mass[i];
			}
		}

		NBTTagCompound tag = new NBTTagCompound();
		tag.func_74772_a("key", key);
		tag.func_74783_a("cells", cells);
		list.func_74742_a(tag);
	}

	/**
	 * Copies live mass the first time a section is adjusted, so the snapshot leaves the
	 * simulation's arrays unchanged; a key without a section starts from zeros.
	 */
	private int[] adjustedMass(Long2ObjectOpenHashMap<int[]> adjusted, long key)
	{
		int[] mass = adjusted.get(key);

		if (mass == null)
		{
			WaterSection section = sections.get(key);
			mass = section == null ? new int[4096] : section.mass.clone();
			adjusted.put(key, mass);
		}

		return mass;
	}

	/** Withdraws an amount from the cell at pos, then from its neighbors. */
	private void takeBack(Long2ObjectOpenHashMap<int[]> adjusted, BlockPos pos, int amount)
	{
		// dir −1 stands for the cell itself, followed by the six neighbors in direction order,
		// until the amount is met. Sections in neither map are skipped, and anything that cannot
		// be found is not taken. Example: 400 from a cell with 250 and a first neighbor with 300
		// takes 250, then 150.
		for (int dir = -1; dir < 6 && amount > 0; dir++)
		{
			int x = pos.func_177958_n() + (dir < 0 ? 0 : Water.DX[dir]);
			int y = pos.func_177956_o() + (dir < 0 ? 0 : Water.DY[dir]);
			int z = pos.func_177952_p() + (dir < 0 ? 0 : Water.DZ[dir]);

			if (y < 0 || y > 255)
			{
				continue;
			}

			long key = Water.sectionKey(x >> 4, y >> 4, z >> 4);

			if (!sections.containsKey(key) && !adjusted.containsKey(key))
			{
				continue;
			}

			int[] mass = adjustedMass(adjusted, key);
			int i = Water.cellIndex(x & 15, y & 15, z & 15);
			int taken = Math.min(amount, mass[i]);
			mass[i] -= taken;
			amount -= taken;
		}
	}

	/**
	 * Runs as the first command. Saved mass goes straight into pending sections without deferral,
	 * and doTerrain later moves mass that lands in non-holding cells up. Entries with an index
	 * outside 0 to 4095 or non-positive mass are skipped.
	 */
	private void restore(NBTTagCompound root)
	{
		NBTTagList list = root.func_150295_c("sections", 10);

		for (int n = 0; n < list.func_74745_c(); n++)
		{
			NBTTagCompound tag = list.func_150305_b(n);
			long key = tag.func_74763_f("key");
			WaterSection section = sections.get(key);

			if (section == null)
			{
				section = createPending(key);
			}

			int[] cells = tag.func_74759_k("cells");

			for (int c = 0; c + 1 < cells.length; c += 2)
			{
				if (cells[c] >= 0 && cells[c] < 4096 && cells[c + 1] > 0)
				{
					section.addMass(cells[c], cells[c + 1]); // The next terrain snapshot activates these
				}
			}
		}

		NBTTagList soaked = root.func_150295_c("sponges", 10);

		for (int n = 0; n < soaked.func_74745_c(); n++)
		{
			NBTTagCompound tag = soaked.func_150305_b(n);
			// Partly filled sponges are restored with their saved amounts.
			sponges.put(tag.func_74763_f("pos"), tag.func_74762_e("water"));
		}
	}
}
