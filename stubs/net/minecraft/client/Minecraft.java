// Stand-in for the game's net.minecraft.client.Minecraft (1.12.2): the client singleton, with a task queue the host runs.
package net.minecraft.client;

import java.util.ArrayDeque;
import java.util.Queue;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.renderer.EntityRenderer;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.entity.Entity;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final TextureMap textureMap = new TextureMap();
    private final TextureManager textureManager = new TextureManager();
    private Entity renderViewEntity;
    /** Whether the game is paused; set by the host. */
    public boolean paused;
    public WorldClient field_71441_e;
    public GameSettings field_71474_y = new GameSettings();
    public EntityRenderer field_71460_t = new EntityRenderer();
    public RenderGlobal field_71438_f = new RenderGlobal();

    private Minecraft() {
        textureManager.register(TextureMap.field_110575_b, textureMap);
    }

    public static Minecraft func_71410_x() { return INSTANCE; }

    public Entity func_175606_aa() { return renderViewEntity; }

    public void func_175607_a(Entity entity) { renderViewEntity = entity; }

    public boolean func_147113_T() { return paused; }

    public TextureMap func_147117_R() { return textureMap; }

    public TextureManager func_110434_K() { return textureManager; }

    /** Queues a task for the client thread; the host runs the queue with {@link #runTasks()}. */
    public void func_152344_a(Runnable task) {
        synchronized (tasks) { tasks.add(task); }
    }

    /** Runs every queued task in order (including ones queued meanwhile); returns how many ran. */
    public int runTasks() {
        int n = 0;
        while (true) {
            Runnable r;
            synchronized (tasks) { r = tasks.poll(); }
            if (r == null) return n;
            r.run();
            n++;
        }
    }

    public int pendingTasks() {
        synchronized (tasks) { return tasks.size(); }
    }
}
