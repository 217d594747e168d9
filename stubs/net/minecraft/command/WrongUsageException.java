// Stand-in for the game's net.minecraft.command.WrongUsageException (1.12.2): a command given bad arguments.
package net.minecraft.command;

public class WrongUsageException extends CommandException {
    public WrongUsageException(String message, Object... args) { super(message, args); }
}
