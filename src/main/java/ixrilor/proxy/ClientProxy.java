/*
 * Client proxy that points SimulatedWater's client height lookup at ClientWaterCache and forwards
 * received water sections to that cache.
 */
package ixrilor.proxy;

import ixrilor.client.ClientWaterCache;
import ixrilor.sim.SimulatedWater;

import net.minecraft.client.Minecraft;

public class ClientProxy extends CommonProxy {

    @Override
    public void preInit() {
        SimulatedWater.client = ClientWaterCache::heightAnyThread;
    }

    @Override
    public void handleWaterSection(int dimension, long key, byte[] heights) {
        // Wraps the update in a task handed to func_152344_a instead of calling
        // ClientWaterCache.update directly.
        Minecraft.func_71410_x().func_152344_a(() -> ClientWaterCache.update(dimension, key, heights));
    }
}
