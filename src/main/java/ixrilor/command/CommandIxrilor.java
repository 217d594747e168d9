/*
 * Parses the ixrilor server command and routes each subcommand to the WaterSimulation that
 * SimManager holds for the sender's world. Stats and inspect report on that simulation, while rain
 * and add inject water amounts scaled by Water.FULL. The simulation lookup runs before the
 * subcommand is matched, so in a world with no simulation every form fails with the not-running
 * error, even a malformed one. Tab completion follows the same argument layout, offering
 * subcommand names first and then positions.
 */
package ixrilor.command;

import ixrilor.block.IxrilorWater;
import ixrilor.sim.Reservoirs;
import ixrilor.sim.SimManager;
import ixrilor.sim.Water;
import ixrilor.sim.WaterSimulation;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.block.state.IBlockState;
import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.world.EnumSkyBlock;
import net.minecraft.world.World;

public class CommandIxrilor extends CommandBase {

    @Nonnull
    @Override
    public String func_71517_b() {
        return "ixrilor";
    }

    @Nonnull
    @Override
    public String func_71518_a(@Nonnull ICommandSender sender) {
        return "/ixrilor stats | /ixrilor inspect <x> <y> <z> | /ixrilor add <x> <y> <z> <blocks> [radius] | /ixrilor rain <x> <y> <z> <blocks>";
    }

    @Override
    public int func_82362_a() {
        return 2;
    }

    @Override
    public void func_184881_a(@Nonnull MinecraftServer server, @Nonnull ICommandSender sender, @Nonnull String[] args) throws CommandException {
        if(args.length == 0) throw new WrongUsageException(func_71518_a(sender));

        WaterSimulation simulation = SimManager.get(sender.func_130014_f_());
        if(simulation == null) throw new CommandException("Water simulation is not running in this dimension");

        if(args[0].equals("stats")) {
            sender.func_145747_a(new TextComponentString(simulation.stats()));
        }
        else if(args[0].equals("inspect") && args.length >= 4) {
            // Arguments 1 to 3 are read as the position, which is why inspect needs at least four
            // words; shorter forms fall through to the usage error.
            BlockPos pos = func_175757_a(sender, args, 1, false);
            World world = sender.func_130014_f_();
            IBlockState state = world.func_180495_p(pos);
            sender.func_145747_a(new TextComponentString(pos.func_177958_n() + " " + pos.func_177956_o() + " " + pos.func_177952_p()
                    + ": block " + state
                    + ", sky light " + world.func_175642_b(EnumSkyBlock.SKY, pos)
                    + ", block light " + world.func_175642_b(EnumSkyBlock.BLOCK, pos)
                    + ", blocks " + state.getLightOpacity(world, pos) + " light"
                    + ", " + simulation.inspect(pos)));

            // Reservoir details are appended only for water cells whose y is below
            // world.func_181545_F().
            if(IxrilorWater.isWater(state) && pos.func_177956_o() < world.func_181545_F()) {
                sender.func_145747_a(new TextComponentString(Reservoirs.describe(world, pos)));
            }
        }
        else if(args[0].equals("rain") && args.length >= 5) {
            BlockPos pos = func_175757_a(sender, args, 1, false);
            // The amount in blocks is bounded to 0..64, multiplied by Water.FULL and rounded, and
            // all of it goes into the one position.
            double blocks = func_175756_a(args[4], 0, 64);
            simulation.addRain(pos, (int) Math.round(blocks * Water.FULL));
        }
        else if(args[0].equals("add") && args.length >= 5) {
            BlockPos center = func_175757_a(sender, args, 1, false);
            double blocks = func_175756_a(args[4], 0, 100000);
            // The optional sixth word spreads the water over a square of side 2 * radius + 1;
            // without it radius is 0 and everything goes into one column.
            int radius = args.length >= 6 ? func_175764_a(args[5], 0, 32) : 0;

            int columns = (2 * radius + 1) * (2 * radius + 1);
            // Each column receives an equal rounded share, so the total added can differ slightly
            // from blocks * Water.FULL; for example, 3 blocks at radius 1 gives 9 columns of
            // round(Water.FULL / 3) each.
            int amount = (int) Math.round(blocks * Water.FULL / columns);

            for(int dx = -radius; dx <= radius; dx++) {
                for(int dz = -radius; dz <= radius; dz++) {
                    simulation.addWater(center.func_177982_a(dx, 0, dz), amount);
                }
            }

            func_152373_a(sender, this, "Added %s blocks of water at %s", blocks, center.func_177958_n() + " " + center.func_177956_o() + " " + center.func_177952_p());
        }
        else throw new WrongUsageException(func_71518_a(sender));
    }

    @Nonnull
    @Override
    public List<String> func_184883_a(@Nonnull MinecraftServer server, @Nonnull ICommandSender sender, @Nonnull String[] args, @Nullable BlockPos targetPos) {
        // Coordinate completion is offered for words 2 to 4 of every subcommand except stats;
        // later words such as blocks and radius get no suggestions.
        if(args.length == 1) return func_71530_a(args, "stats", "inspect", "add", "rain");
        else if(args.length >= 2 && args.length <= 4 && !args[0].equals("stats")) return func_175771_a(args, 1, targetPos);
        else return Collections.emptyList();
    }
}
