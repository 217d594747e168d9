// Stand-in for Forge's net.minecraftforge.fml.common.event.FMLServerStartingEvent (1.12.2): keeps the commands registered, for the host (takes CommandBase: no ICommand stand-in exists).
package net.minecraftforge.fml.common.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.command.CommandBase;

public class FMLServerStartingEvent {
    /** Commands passed to registerServerCommand, in order. */
    public final List<CommandBase> commands = new ArrayList<>();

    public void registerServerCommand(CommandBase command) { commands.add(command); }
}
