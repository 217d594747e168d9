/*
 * Keeps one water simulation per dimension and a worker pool that all of them share, created on
 * first use. Loading a dimension shuts down any simulation already held for it, then registers a
 * world listener that feeds the new one. Unloading shuts the simulation down and drops it.
 */
package ixrilor.sim;

import ixrilor.handlers.ForgeConfigHandler;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;

import net.minecraft.world.World;
import net.minecraft.world.WorldServer;

public final class SimManager
{
    private static final Int2ObjectOpenHashMap<WaterSimulation> sims = new Int2ObjectOpenHashMap<>();
    private static volatile ForkJoinPool pool;

    private SimManager() {}

    /**
     * The pool shared by every world's simulation, created the first time it is needed.
     */
    static ForkJoinPool pool()
    {
        // Double-checked locking: the volatile field is read once into a local, so the fast path
        // takes no lock, and it is read again under the lock so only one pool is ever built.
        ForkJoinPool pool = SimManager.pool;
        if (pool == null)
        {
            synchronized (SimManager.class)
            {
                pool = SimManager.pool;
                if (pool == null)
                {
                    // Zero or less means half the cores, at least one: 8 cores give 4 threads, 1
                    // core gives 1.
                    int threads = ForgeConfigHandler.server.workerThreads;
                    if (threads <= 0)
                    {
                        // default half the cores
                        threads = Math.max(1, Runtime.getRuntime().availableProcessors() / 2);
                    }
                    SimManager.pool = pool = new ForkJoinPool(threads, p ->
                    {
                        ForkJoinWorkerThread t = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(p);
                        t.setName("Ixrilor Worker " + t.getPoolIndex());
                        // Daemon threads do not keep the JVM alive on shutdown.
                        t.setDaemon(true);
                        return t;
                    }, null, false);
                }
            }
        }
        return pool;
    }

    public static WaterSimulation get(World world)
    {
        return world.field_72995_K ? null : sims.get(world.field_73011_w.getDimension());
    }

    public static WaterSimulation load(WorldServer world)
    {
        // Removed and shut down first, so a reload never leaves two simulations running for one
        // dimension.
        WaterSimulation old = sims.remove(world.field_73011_w.getDimension());
        if (old != null)
        {
            old.shutdown();
        }

        WaterSimulation sim = new WaterSimulation(world);
        sims.put(world.field_73011_w.getDimension(), sim);
        world.func_72954_a(new WaterWorldListener(sim));
        return sim;
    }

    public static void unload(WorldServer world)
    {
        WaterSimulation old = sims.remove(world.field_73011_w.getDimension());
        if (old != null)
        {
            old.shutdown();
        }
    }
}
