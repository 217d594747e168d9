// Stand-in for Forge's net.minecraftforge.common.config.ConfigManager (1.12.2): sync only runs the hooks the host adds to SYNC_HOOKS.
package net.minecraftforge.common.config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public class ConfigManager {
    /** Host-filled: each hook gets (modid, type) on every sync call. */
    public static final List<BiConsumer<String, Config.Type>> SYNC_HOOKS = new CopyOnWriteArrayList<>();

    public static void sync(String modid, Config.Type type) {
        for (BiConsumer<String, Config.Type> hook : SYNC_HOOKS) hook.accept(modid, type);
    }
}
