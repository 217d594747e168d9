// Stand-in for Forge's net.minecraftforge.fml.common.Loader (1.12.2): isModLoaded answers from LOADED_MODS, which the host fills.
package net.minecraftforge.fml.common;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Loader {
    public static final Set<String> LOADED_MODS = ConcurrentHashMap.newKeySet();

    public static boolean isModLoaded(String modid) { return LOADED_MODS.contains(modid); }
}
