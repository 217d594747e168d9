// Stand-in for the game's net.minecraft.command.CommandException (1.12.2): a failed command, message plus format arguments.
package net.minecraft.command;

public class CommandException extends Exception {
    private final Object[] args;

    public CommandException(String message, Object... args) {
        super(message);
        this.args = args;
    }

    public Object[] func_74844_a() { return args; }
}
