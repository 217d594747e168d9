// Stand-in for the game's net.minecraft.world.WorldServer (1.12.2, with Forge's getChunkSaveLocation): the server-side world.
package net.minecraft.world;

import java.io.File;
import net.minecraft.profiler.Profiler;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.management.PlayerChunkMap;
import net.minecraft.util.EnumParticleTypes;
import net.minecraft.world.storage.ISaveHandler;
import net.minecraft.world.storage.WorldInfo;

public class WorldServer extends World {
    private final MinecraftServer server;
    private final PlayerChunkMap playerChunkMap;

    public WorldServer(MinecraftServer server, ISaveHandler saveHandler, WorldInfo info, WorldProvider provider, Profiler profiler) {
        super(saveHandler, info, provider, profiler, false);
        this.server = server;
        this.playerChunkMap = new PlayerChunkMap(this);
    }

    public MinecraftServer func_73046_m() { return server; }

    public PlayerChunkMap func_184164_w() { return playerChunkMap; }

    /** Chunk data folder: the save's directory, or its DIM<n> folder for other dimensions. */
    public File getChunkSaveLocation() {
        File dir = field_73019_z.func_75765_b();
        int dim = field_73011_w.getDimension();
        return dim == 0 ? dir : new File(dir, "DIM" + dim);
    }

    /** Particles only go out to players as packets, which this stand-in has none of. */
    public void func_175739_a(EnumParticleTypes type, double x, double y, double z, int count, double dx, double dy, double dz, double speed, int... args) {}
}
