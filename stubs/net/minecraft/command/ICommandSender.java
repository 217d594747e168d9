// Stand-in for the game's net.minecraft.command.ICommandSender (1.12.2): who runs a command.
package net.minecraft.command;

import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.World;

public interface ICommandSender {
    default void func_145747_a(ITextComponent message) {}

    World func_130014_f_();

    BlockPos func_180425_c();
}
