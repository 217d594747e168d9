// Stand-in for the game's net.minecraft.command.CommandBase (1.12.2): the command helpers the mod uses, plainly.
package net.minecraft.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.TextComponentString;

/**
 * Implements no ICommand here, unlike the game's class.
 */
public abstract class CommandBase {
    public abstract String func_71517_b();

    public abstract String func_71518_a(ICommandSender sender);

    public abstract void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException;

    public int func_82362_a() { return 4; }

    public List<String> func_184883_a(MinecraftServer server, ICommandSender sender, String[] args, @Nullable BlockPos targetPos) {
        return Collections.emptyList();
    }

    public static int func_175764_a(String s, int min, int max) throws CommandException {
        int v;
        // A bad number throws a plain CommandException here, where the game throws its
        // NumberInvalidException subclass.
        try { v = Integer.parseInt(s); } catch (NumberFormatException e) { throw new CommandException("commands.generic.num.invalid", s); }
        if (v < min) throw new CommandException("commands.generic.num.tooSmall", v, min);
        if (v > max) throw new CommandException("commands.generic.num.tooBig", v, max);
        return v;
    }

    public static double func_175756_a(String s, double min, double max) throws CommandException {
        double v;
        // As above, the game throws NumberInvalidException rather than a plain CommandException.
        try { v = Double.parseDouble(s); } catch (NumberFormatException e) { throw new CommandException("commands.generic.num.invalid", s); }
        if (Double.isNaN(v) || Double.isInfinite(v)) throw new CommandException("commands.generic.num.invalid", s);
        if (v < min) throw new CommandException("commands.generic.num.tooSmall", v, min);
        if (v > max) throw new CommandException("commands.generic.num.tooBig", v, max);
        return v;
    }

    /** Three coordinates from args[start]; "~" is relative to the sender's position. */
    public static BlockPos func_175757_a(ICommandSender sender, String[] args, int start, boolean centerBlock) throws CommandException {
        // The centerBlock argument is ignored and no coordinate is range-checked here, while the
        // game rejects coordinates outside its bounds.
        if (args.length < start + 3) throw new WrongUsageException("commands.generic.pos.invalid");
        BlockPos at = sender.func_180425_c();
        return new BlockPos(coordinate(at.func_177958_n(), args[start]), coordinate(at.func_177956_o(), args[start + 1]),
                coordinate(at.func_177952_p(), args[start + 2]));
    }

    private static int coordinate(int base, String arg) throws CommandException {
        boolean relative = arg.startsWith("~");
        String rest = relative ? arg.substring(1) : arg;
        if (relative && rest.isEmpty()) return base;
        int v;
        try { v = (int) Math.floor(Double.parseDouble(rest)); } catch (NumberFormatException e) { throw new CommandException("commands.generic.num.invalid", arg); }
        return relative ? base + v : v;
    }

    /** The coordinate of the looked-at block for the argument being typed, "~" without one. */
    public static List<String> func_175771_a(String[] args, int index, @Nullable BlockPos pos) {
        int i = args.length - 1 - index;
        if (i < 0 || i > 2) return Collections.emptyList();
        if (pos == null) return Collections.singletonList("~");
        int v = i == 0 ? pos.func_177958_n() : i == 1 ? pos.func_177956_o() : pos.func_177952_p();
        return Collections.singletonList(Integer.toString(v));
    }

    public static List<String> func_71530_a(String[] args, String... options) {
        String last = args[args.length - 1].toLowerCase();
        List<String> out = new ArrayList<>();
        for (String o : options) if (o.toLowerCase().startsWith(last)) out.add(o);
        return out;
    }

    /** Tells the sender; formatting stands in for translation. */
    public static void func_152373_a(ICommandSender sender, CommandBase command, String message, Object... args) {
        // Only the sender is told here, where the game passes the message to its command listener,
        // which also notifies operators.
        sender.func_145747_a(new TextComponentString(String.format(message, args)));
    }
}
