// Stand-in host: a server world as the game runs one, plainly: generation, ticks, redstone blocks, a client mirror, saving blocks.
package host;

import java.io.*;
import java.util.*;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.profiler.Profiler;
import net.minecraft.server.MinecraftServer;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumParticleTypes;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.world.NextTickListEntry;
import net.minecraft.world.World;
import net.minecraft.world.WorldProvider;
import net.minecraft.world.WorldServer;
import net.minecraft.world.biome.Biome;
import net.minecraft.world.biome.BiomeProvider;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.storage.WorldInfo;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

public class HostWorld extends WorldServer {
    /** The client world that mirrors this one's block changes, or null. */
    World mirror;
    /** Chunks unloaded from this world by ChunkPos.func_77272_a, kept as they were (the game saves them) until loaded again. */
    final Map<Long, Chunk> unloaded = new HashMap<>();
    /** The game rule randomTickSpeed: random ticks per 16-high section per tick. */
    int randomTickSpeed = 3;

    HostWorld(MinecraftServer server, File dir, int dimension, Biome biome, long seed) {
        super(server, () -> dir, new WorldInfo(), new WorldProvider(dimension, dimension == -1, new BiomeProvider(biome)), new Profiler());
        field_73012_v = new Random(seed + dimension);
    }

    /** Particles and sounds the server sent out to players (as the game's packets carry them), for the console's `sent`. */
    final List<String> sent = new ArrayList<>();

    @Override
    public void func_175739_a(EnumParticleTypes type, double x, double y, double z, int count, double dx, double dy, double dz, double speed, int... args) {
        sent.add("particle " + type + " at " + x + " " + y + " " + z + " count " + count);
    }

    @Override
    public void func_184148_a(EntityPlayer player, double x, double y, double z, SoundEvent sound, SoundCategory category, float volume, float pitch) {
        sent.add("sound " + sound + " at " + x + " " + y + " " + z + " volume " + volume);
        super.func_184148_a(player, x, y, z, sound, category, volume, pitch);
    }

    /** A redstone block beside the position powers it. */
    @Override
    public boolean func_175640_z(BlockPos pos) {
        for (EnumFacing f : EnumFacing.values()) if (func_175627_a(pos.func_177972_a(f), f) > 0) return true;
        return false;
    }

    @Override
    public int func_175627_a(BlockPos pos, EnumFacing facing) {
        return func_180495_p(pos).func_177230_c() == Blocks.field_150451_bX ? 15 : 0;
    }

    @Override
    protected void blockChanged(BlockPos pos, IBlockState oldState, IBlockState newState, int flags) {
        // Block changes sent to clients (flag 2) reach the mirror, as the game's block change packets do.
        if (mirror != null && (flags & 2) != 0) mirror.func_180501_a(pos, newState, 3);
    }

    /** Generates a chunk from the layers (bottom up) without notifying anyone, as world generation does. */
    Chunk generate(int cx, int cz, IBlockState[] layers) {
        Chunk chunk = func_72863_F().func_186025_d(cx, cz);
        for (int y = 0; y < layers.length; y++) {
            if (layers[y] == null || layers[y].func_177230_c() == Blocks.field_150350_a) continue;
            for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) chunk.func_177436_a(new BlockPos(cx * 16 + x, y, cz * 16 + z), layers[y]);
        }
        return chunk;
    }

    /** One game tick of blocks: due scheduled updates, then randomTickSpeed random ticks per 16-high section. */
    void tickBlocks() {
        field_72986_A.func_82572_b(func_82737_E() + 1);
        List<NextTickListEntry> due = new ArrayList<>();
        for (Iterator<NextTickListEntry> it = pendingUpdates.iterator(); it.hasNext(); ) {
            NextTickListEntry e = it.next();
            if (e.field_77180_e <= func_82737_E()) { due.add(e); it.remove(); }
        }
        for (NextTickListEntry e : due) {
            IBlockState state = func_180495_p(e.field_180282_a);
            if (state.func_177230_c() == e.func_151351_a()) state.func_177230_c().func_180650_b(this, e.field_180282_a, state, field_73012_v);
        }
        for (Chunk chunk : new ArrayList<>(func_72863_F().func_189548_a())) {
            for (int s = 0; s < 16; s++) {
                if (chunk.func_76587_i()[s] == null) continue;
                for (int i = 0; i < randomTickSpeed; i++) {
                    int r = field_73012_v.nextInt(4096);
                    BlockPos pos = new BlockPos(chunk.field_76635_g * 16 + (r & 15), s * 16 + (r >> 8), chunk.field_76647_h * 16 + (r >> 4 & 15));
                    IBlockState state = func_180495_p(pos);
                    if (state.func_177230_c().func_149653_t()) state.func_177230_c().func_180645_a(this, pos, state, field_73012_v);
                }
            }
        }
    }

    /** Blocks of every loaded and unloaded chunk as registry name and meta, in a file of the host's own. */
    void saveBlocks() throws IOException {
        File file = new File(getChunkSaveLocation(), "host_blocks.dat");
        file.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(file)), 1 << 16))) {
            out.writeLong(func_82737_E());
            List<Chunk> chunks = new ArrayList<>(func_72863_F().func_189548_a());
            chunks.addAll(unloaded.values());
            out.writeInt(chunks.size());
            for (Chunk chunk : chunks) {
                out.writeInt(chunk.field_76635_g);
                out.writeInt(chunk.field_76647_h);
                out.writeBoolean(unloaded.containsValue(chunk));
                Map<IBlockState, Integer> palette = new LinkedHashMap<>();
                int[] ids = new int[65536];
                for (int i = 0; i < ids.length; i++) {
                    IBlockState state = chunk.func_186032_a(i & 15, i >> 8, i >> 4 & 15);
                    Integer id = palette.get(state);
                    if (id == null) palette.put(state, id = palette.size());
                    ids[i] = id;
                }
                out.writeInt(palette.size());
                for (IBlockState state : palette.keySet()) {
                    out.writeUTF(String.valueOf(state.func_177230_c().getRegistryName()));
                    out.writeByte(state.func_177230_c().func_176201_c(state));
                }
                for (int id : ids) out.writeShort(id);
            }
        }
    }

    /** Loads what saveBlocks wrote, unloaded chunks kept unloaded; false when there is no save. */
    boolean loadBlocks() throws IOException {
        File file = new File(getChunkSaveLocation(), "host_blocks.dat");
        if (!file.isFile()) return false;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(file)), 1 << 16))) {
            field_72986_A.func_82572_b(in.readLong());
            for (int c = in.readInt(); c > 0; c--) {
                int cx = in.readInt(), cz = in.readInt();
                boolean kept = in.readBoolean();
                Chunk chunk = kept ? new Chunk(this, cx, cz) : func_72863_F().func_186025_d(cx, cz);
                if (kept) unloaded.put(ChunkPos.func_77272_a(cx, cz), chunk);
                IBlockState[] palette = new IBlockState[in.readInt()];
                for (int i = 0; i < palette.length; i++) {
                    Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(in.readUTF()));
                    int meta = in.readByte();
                    palette[i] = block == null ? Blocks.field_150350_a.func_176223_P() : block.func_176203_a(meta);
                }
                for (int i = 0; i < 65536; i++) {
                    IBlockState state = palette[in.readShort()];
                    if (state.func_177230_c() != Blocks.field_150350_a)
                        chunk.func_177436_a(new BlockPos(chunk.field_76635_g * 16 + (i & 15), i >> 8, chunk.field_76647_h * 16 + (i >> 4 & 15)), state);
                }
            }
        }
        return true;
    }
}
