// Stand-in for the game's net.minecraft.world.storage.WorldInfo (1.12.2): the world's running total time.
package net.minecraft.world.storage;

public class WorldInfo {
    private long totalTime;

    public long func_82573_f() { return totalTime; }

    public void func_82572_b(long time) { totalTime = time; }
}
