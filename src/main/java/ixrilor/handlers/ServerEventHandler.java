/*
 * Connects the water simulation to Forge's world, chunk, tick and login events, looking up each
 * world's WaterSimulation through SimManager.get. A simulation is loaded when a server world loads
 * with the simulation enabled and IxrilorWater.isFinite returning true. It is saved on world save
 * and unloaded on world unload, and in between it receives chunk loads, unloads and watches. At
 * the end of each server world tick, rain() scatters raindrops over the chunks, and then the
 * simulation ticks. Each drop first raises the existing water it lands in and beside, lowest
 * first, and passes whatever is left to the simulation.
 */
package ixrilor.handlers;

import ixrilor.block.IxrilorWater;
import ixrilor.network.MessageVanillaDimensions;
import ixrilor.network.PacketHandler;
import ixrilor.sim.BiomeList;
import ixrilor.sim.SimManager;
import ixrilor.sim.Terrain;
import ixrilor.sim.Water;
import ixrilor.sim.WaterSimulation;

import java.util.Iterator;
import java.util.Random;
import java.util.Set;

import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.biome.Biome;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.event.world.ChunkEvent;
import net.minecraftforge.event.world.ChunkWatchEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

@Mod.EventBusSubscriber(modid = "ixrilor")
public class ServerEventHandler {

	/**
	 * Cached parse of the Rain Biomes setting, where null means not yet parsed. reload() sets it
	 * back to null after a config change so that drop() rebuilds it, and volatile makes that reset
	 * visible to the thread that calls drop() next.
	 */
	private static volatile Set<Biome> rainBiomes;

	static void reload() {
		rainBiomes = null;
	}

	@SubscribeEvent
	public static void onWorldLoad(WorldEvent.Load event) {
		// Dimensions that IxrilorWater does not treat as finite get no simulation, so all later
		// handlers find no sim there and do nothing.
		if (event.getWorld() instanceof WorldServer && ForgeConfigHandler.server.enableSimulation && IxrilorWater.isFinite(event.getWorld())) {
			SimManager.load((WorldServer) event.getWorld());
		}
	}

	@SubscribeEvent
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		// Tells the joining client which dimensions keep vanilla water
		if (event.player instanceof EntityPlayerMP) {
			PacketHandler.INSTANCE.sendTo(
				new MessageVanillaDimensions(ForgeConfigHandler.server.vanillaWaterDimensions.clone()),
				(EntityPlayerMP) event.player
			);
		}
	}

	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		if (event.getWorld() instanceof WorldServer) {
			SimManager.unload((WorldServer) event.getWorld());
		}
	}

	@SubscribeEvent
	public static void onWorldSave(WorldEvent.Save event) {
		// Worlds that got no simulation at load return null here and are skipped, as in each
		// handler below.
		WaterSimulation sim = SimManager.get(event.getWorld());
		if (sim != null) {
			sim.save();
		}
	}

	@SubscribeEvent
	public static void onWorldTick(TickEvent.WorldTickEvent event) {
		// The tick event fires at both the start and the end of each world tick, and only the end
		// phase on a server world goes on.
		if (event.phase != TickEvent.Phase.END || !(event.world instanceof WorldServer)) {
			return;
		}
		// This reset happens on every server world tick, before the check for a simulation, so
		// worlds without one are reset too.
		IxrilorWater.generating = 0;
		WaterSimulation sim = SimManager.get(event.world);
		if (sim == null) {
			return;
		}
		// Rain runs before sim.tick(), so the water this tick's drops add is already in the
		// simulation when it steps.
		rain((WorldServer) event.world, sim);
		sim.tick();
	}

	@SubscribeEvent
	public static void onChunkLoad(ChunkEvent.Load event) {
		WaterSimulation sim = SimManager.get(event.getWorld());
		if (sim != null) {
			sim.chunkLoaded(event.getChunk().field_76635_g, event.getChunk().field_76647_h);
		}
	}

	@SubscribeEvent
	public static void onChunkUnload(ChunkEvent.Unload event) {
		WaterSimulation sim = SimManager.get(event.getWorld());
		if (sim != null) {
			sim.chunkUnloaded(event.getChunk().field_76635_g, event.getChunk().field_76647_h);
		}
	}

	@SubscribeEvent
	public static void onChunkWatch(ChunkWatchEvent.Watch event) {
		// The simulation is looked up from the player's world, since the watch event carries only
		// a player and a chunk position.
		WaterSimulation sim = SimManager.get(event.getPlayer().field_70170_p);
		if (sim != null) {
			sim.sendChunk(event.getPlayer().func_110124_au(), event.getChunk().field_77276_a, event.getChunk().field_77275_b);
		}
	}

	// While it rains, each chunk near a player gets a random number of raindrops averaging the configured chance.
	private static void rain(WorldServer world, WaterSimulation sim) {
		ForgeConfigHandler.ServerConfig config = ForgeConfigHandler.server;
		if (!config.enableRain || !world.func_72896_J()) {
			return;
		}
		Random rand = world.field_73012_v;
		int amount = config.rainAmount * Water.UNIT;
		double chance = config.rainChance * (world.func_72911_I() ? config.thunderMultiplier : 1.0d);
		Iterator<Chunk> chunks = world.getPersistentChunkIterable(world.func_184164_w().func_187300_b());
		while (chunks.hasNext()) {
			Chunk chunk = chunks.next();
			// The integer part of the chance is a guaranteed number of drops, and the fraction is
			// the chance of one more. For example, 0.0375 gives one drop 3.75% of the time and
			// otherwise none, while 2.5 gives two drops plus a third half the time.
			int drops = (int) chance + (rand.nextDouble() < chance % 1.0d ? 1 : 0);
			for (int i = 0; i < drops; i++) {
				drop(world, sim, chunk, rand, amount);
			}
		}
	}

	private static void drop(WorldServer world, WaterSimulation sim, Chunk chunk, Random rand, int amount) {
		// Picks one random column inside the chunk: chunk coordinate times 16, plus 0 to 15 on
		// each axis.
		BlockPos top = world.func_175725_q(new BlockPos(
			chunk.field_76635_g * 16 + rand.nextInt(16), 0, chunk.field_76647_h * 16 + rand.nextInt(16)));
		if (!world.func_175727_C(top)) {
			return;
		}
		// The field is read once into a local, so a reset by reload() between the null check and
		// contains() cannot leave a null in use.
		Set<Biome> biomes = rainBiomes;
		if (biomes == null) {
			rainBiomes = biomes = BiomeList.parse("Rain Biomes", ForgeConfigHandler.server.rainBiomes);
		}
		if (!biomes.contains(world.func_180494_b(top))) {
			return;
		}
		// Falls through blocks that let rain through down to the first one that does not
		BlockPos column = top;
		// The loop stops at y 0 even if every block so far lets rain through.
		while (column.func_177956_o() > 0 && Terrain.letsRainThrough(world.func_180495_p(column.func_177977_b()))) {
			column = column.func_177977_b();
		}
		// A drop that fell all the way to y 0 found nothing to land on and is lost.
		if (column.func_177956_o() <= 0) {
			return;
		}
		// column is the lowest open position, and surface is the block under it that stopped the
		// rain.
		BlockPos surface = column.func_177977_b();
		IBlockState surfaceState = world.func_180495_p(surface);
		// Sinks and endless water take the drop without any change to the world or the simulation.
		if (Terrain.isSink(surfaceState) || IxrilorWater.isReservoir(world, surface, surfaceState)) {
			return;
		}
		if (IxrilorWater.isWater(surfaceState)) {
			// Raises the water block the drop lands on and the water beside it, always the lowest of them first.
			int count = 0;
			// Slot 0 is the block that was hit, and slots 1 to 4 are its neighbours from the
			// facing array. Accepted positions are packed at the front of the arrays, so count is
			// how many slots are in use.
			BlockPos[] positions = new BlockPos[5];
			int[] levels = new int[5];
			int[] raised = new int[5];
			for (int i = 0; i < 5; i++) {
				BlockPos pos = i == 0 ? surface : surface.func_177972_a(EnumFacing.field_176754_o[i - 1]);
				if (!world.func_175667_e(pos)) {
					continue;
				}
				IBlockState candidate = i == 0 ? surfaceState : world.func_180495_p(pos);
				if (canRaise(world, sim, pos, candidate, i == 0)) {
					positions[count] = pos;
					levels[count] = raised[count] = IxrilorWater.level(candidate);
					count++;
				}
			}
			// Each pass spends one unit on the lowest accepted block, and a tie goes to the
			// earliest slot, so the block that was hit wins ties. Example with three units, the
			// hit block at 6 and neighbours at 5 and 7: the neighbour at 5 rises to 6, then the
			// hit block to 7, then that neighbour to 7.
			while (amount >= Water.UNIT && count > 0) {
				int lowest = 0;
				for (int i = 1; i < count; i++) {
					if (raised[i] < raised[lowest]) {
						lowest = i;
					}
				}
				if (raised[lowest] >= 8) {
					break; // All of them are full, the rest goes to the simulation
				}
				raised[lowest]++;
				amount -= Water.UNIT;
			}
			for (int i = 0; i < count; i++) {
				// Only blocks whose level changed are written, and each written block's new
				// terrain class goes to the simulation so it matches the new level.
				if (raised[i] != levels[i]) {
					IBlockState target = IxrilorWater.state(raised[i]);
					IxrilorWater.placeQuietly(world, positions[i], target, 3);
					sim.setTerrain(positions[i], Terrain.classify(target));
				}
			}
			if (amount <= 0) {
				return;
			}
		}
		// Whatever is left goes to the simulation at the open position above the surface. When the
		// surface was not water, that is the whole amount.
		sim.addRain(column, amount);
	}

	private static boolean canRaise(World world, WaterSimulation sim, BlockPos pos, IBlockState state, boolean hit) {
		// Candidates that are not water, that are endless water, or that the simulation is
		// removing are all refused.
		if (!IxrilorWater.isWater(state) || IxrilorWater.isReservoir(world, pos, state) || sim.isRemoving(pos)) {
			return false;
		}
		IBlockState above = world.func_180495_p(pos.func_177984_a());
		// Because && binds tighter than ||, the block that was hit qualifies unless there is
		// liquid above it, while a neighbour needs air above it.
		return hit && !above.func_185904_a().func_76224_d() || above.func_185904_a() == Material.field_151579_a;
	}

}
