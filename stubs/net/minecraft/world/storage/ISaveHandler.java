// Stand-in for the game's net.minecraft.world.storage.ISaveHandler (1.12.2): where a save lives.
package net.minecraft.world.storage;

import java.io.File;

public interface ISaveHandler {
    File func_75765_b();
}
