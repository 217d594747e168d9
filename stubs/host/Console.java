// Stand-in host: the server console (and the client's chat) as plain lines of commands, with the host's own commands.
package host;

import java.io.*;
import java.util.*;
import ixrilor.block.IxrilorWater;
import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.Entity;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBucket;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.World;
import net.minecraftforge.event.entity.player.FillBucketEvent;
import net.minecraftforge.fml.common.eventhandler.Event;
import net.minecraftforge.fml.common.registry.ForgeRegistries;
import net.minecraftforge.fml.relauncher.Side;

public class Console implements ICommandSender {
    private final Host host;
    private final PrintStream out;
    /** The dimension commands act in. */
    private int dim = 0;

    public Console(Host host, PrintStream out) {
        this.host = host;
        this.out = out;
    }

    @Override public void func_145747_a(ITextComponent message) { out.println(message.func_150260_c()); }
    @Override public World func_130014_f_() { return host.worlds.get(dim); }
    @Override public BlockPos func_180425_c() { return new BlockPos(0, 0, 0); }

    public void run(BufferedReader in) throws IOException {
        for (String line; (line = in.readLine()) != null; ) {
            out.println("> " + line);
            if (!execute(line.trim())) break;
        }
        if (!stopped) host.stop();
    }

    private boolean stopped;

    /** Runs one line; false once the host has stopped. */
    public boolean execute(String line) throws IOException {
        if (line.isEmpty() || line.startsWith("#")) return true;
        String[] words = line.replaceFirst("^/", "").split("\\s+");
        String[] a = Arrays.copyOfRange(words, 1, words.length);
        HostWorld world = host.worlds.get(dim);
        try {
            switch (words[0]) {
                case "tick":
                    for (int i = a.length > 0 ? Integer.parseInt(a[0]) : 1; i > 0; i--) host.tick();
                    break;
                case "dim":
                    if (!host.worlds.containsKey(Integer.parseInt(a[0]))) throw new IllegalArgumentException("No dimension " + a[0]);
                    dim = Integer.parseInt(a[0]);
                    break;
                case "setblock":
                    world.func_180501_a(pos(a, 0), state(a, 3), 3);
                    break;
                case "fill":
                    BlockPos from = pos(a, 0), to = pos(a, 3);
                    IBlockState fill = state(a, 6);
                    for (BlockPos p : box(from, to)) world.func_180501_a(p, fill, 3);
                    break;
                case "weather":
                    world.field_73004_o = a[0].equals("clear") ? 0 : 1;
                    world.field_73017_q = a[0].equals("thunder") ? 1 : 0;
                    break;
                case "gamerule":
                    if (!a[0].equals("randomTickSpeed")) throw new IllegalArgumentException("Unknown game rule " + a[0]);
                    for (HostWorld w : host.worlds.values()) w.randomTickSpeed = Integer.parseInt(a[1]);
                    break;
                case "time":
                    world.field_73008_k = a[0].equals("night") ? 11 : 0;
                    break;
                case "tp":
                    teleport(Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2]), a.length > 3 ? Double.parseDouble(a[3]) : 0);
                    break;
                case "use":
                    use(a[0], pos(a, 1), EnumFacing.valueOf(a[4].toUpperCase(Locale.ROOT)));
                    break;
                case "chunk":
                    host.chunk(world, Integer.parseInt(a[1]), Integer.parseInt(a[2]), a[0].equals("load"));
                    break;
                case "show":
                    show(world, pos(a, 0), a.length >= 6 ? pos(a, 3) : pos(a, 0));
                    break;
                case "config":
                    host.changeConfig(a[0], a[1], a.length > 2 ? String.join(" ", Arrays.copyOfRange(a, 2, a.length)) : "");
                    break;
                case "render":
                    render();
                    break;
                case "effects":
                    effects();
                    break;
                case "client":
                    if (host.clientWorld == null) throw new IllegalStateException("No client on a dedicated server");
                    out.println("Client world DIM" + host.clientWorld.field_73011_w.getDimension() + ": vanilla water dimensions "
                            + Arrays.toString(IxrilorWater.clientVanillaDimensions) + ", finite " + IxrilorWater.isFinite(host.clientWorld));
                    break;
                case "sent":
                    for (String e : world.sent) out.println(e);
                    world.sent.clear();
                    break;
                case "frame":
                    host.frame();
                    break;
                case "save-all":
                    host.save();
                    out.println("Saved the game");
                    break;
                case "stop":
                    host.stop();
                    stopped = true;
                    out.println("Stopped");
                    return false;
                default:
                    CommandBase command = host.commands.get(words[0]);
                    if (command == null) throw new IllegalArgumentException("Unknown command " + words[0]);
                    command.func_184881_a(host.server, this, a);
            }
        } catch (CommandException e) {
            // A command's error prints its translation key, formatted with its arguments but not
            // translated, which is why the tests compare raw keys such as
            // commands.generic.num.tooBig; vanilla shows the translated message text instead.
            out.println(String.format(e.getMessage(), e.func_74844_a()));
        } catch (RuntimeException e) {
            out.println("Error: " + e);
        } catch (Exception e) {
            throw new IOException(e);
        }
        return true;
    }

    private static BlockPos pos(String[] a, int i) {
        return new BlockPos(Integer.parseInt(a[i]), Integer.parseInt(a[i + 1]), Integer.parseInt(a[i + 2]));
    }

    private static IBlockState state(String[] a, int i) {
        Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(a[i]));
        if (block == null) throw new IllegalArgumentException("Unknown block " + a[i]);
        return a.length > i + 1 ? block.func_176203_a(Integer.parseInt(a[i + 1])) : block.func_176223_P();
    }

    /** Moves the player (and on a client its client entity), with a vertical speed for falls. */
    private void teleport(double x, double y, double z, double motionY) {
        host.player.func_70107_b(x, y, z);
        host.player.field_70181_x = motionY;
        Entity self = host.clientWorld == null ? null : Minecraft.func_71410_x().func_175606_aa();
        if (self != null) {
            self.func_70107_b(x, y, z);
            self.field_70181_x = motionY;
        }
        host.watch();
    }

    /**
     * A player right-clicking a block face with an item, as the game's items do: a bucket fires Forge's
     * FillBucketEvent, and unless a handler answered, an empty bucket takes a water source and a full one
     * pours its block in front of the face; a block item places its block there.
     */
    private void use(String itemName, BlockPos pos, EnumFacing face) {
        HostWorld world = (HostWorld) host.player.field_70170_p;
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(itemName));
        BlockPos front = pos.func_177972_a(face);
        if (item instanceof ItemBucket) {
            ItemStack held = new ItemStack(item);
            FillBucketEvent event = new FillBucketEvent(host.player, held, world, new RayTraceResult(RayTraceResult.Type.BLOCK, face, pos));
            if (host.bus.post(event)) { out.println("Bucket use canceled"); return; }
            if (event.getResult() == Event.Result.ALLOW) { out.println("Bucket now holds " + name(event.getFilledBucket())); return; }
            IBlockState state = world.func_180495_p(pos);
            // Here an empty bucket takes any liquid source with meta 0, and it always reports a
            // water bucket; in vanilla, a bucket used on a lava source fills a lava bucket.
            if (item == Items.field_151133_ar && state.func_185904_a().func_76224_d() && state.func_177230_c().func_176201_c(state) == 0) {
                world.func_180501_a(pos, Blocks.field_150350_a.func_176223_P(), 11);
                out.println("Bucket now holds " + name(new ItemStack(Items.field_151131_as)));
            } else if (item == Items.field_151131_as && ((ItemBucket) item).func_180616_a(host.player, world, front)) {
                out.println("Bucket now holds " + name(new ItemStack(Items.field_151133_ar)));
            } else {
                out.println("Nothing happens");
            }
            return;
        }
        Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(itemName));
        if (block == null) throw new IllegalArgumentException("Unknown item " + itemName);
        world.func_180501_a(front, block.func_180642_a(world, front, face, 0.5F, 0.5F, 0.5F, 0, host.player), 3);
    }

    private static List<BlockPos> box(BlockPos a, BlockPos b) {
        List<BlockPos> out = new ArrayList<>();
        for (int y = Math.min(a.func_177956_o(), b.func_177956_o()); y <= Math.max(a.func_177956_o(), b.func_177956_o()); y++)
            for (int z = Math.min(a.func_177952_p(), b.func_177952_p()); z <= Math.max(a.func_177952_p(), b.func_177952_p()); z++)
                for (int x = Math.min(a.func_177958_n(), b.func_177958_n()); x <= Math.max(a.func_177958_n(), b.func_177958_n()); x++)
                    out.add(new BlockPos(x, y, z));
        return out;
    }

    private static String name(ItemStack stack) { return String.valueOf(stack.func_77973_b().getRegistryName()); }

    /** Non-air blocks of a box with their meta, and the simulated height there as the mod answers it (server and client). */
    private void show(HostWorld world, BlockPos from, BlockPos to) {
        WorldClient client = host.clientWorld != null && host.player.field_70170_p == world ? host.clientWorld : null;
        for (BlockPos p : box(from, to)) {
            IBlockState state = world.func_180495_p(p);
            int sim = ixrilor.sim.SimulatedWater.height(world, p.func_177958_n(), p.func_177956_o(), p.func_177952_p());
            int seen = client == null ? 0 : ixrilor.sim.SimulatedWater.height(client, p.func_177958_n(), p.func_177956_o(), p.func_177952_p());
            if (state.func_177230_c() == Blocks.field_150350_a && sim == 0 && seen == 0) continue;
            out.println(p.func_177958_n() + " " + p.func_177956_o() + " " + p.func_177952_p() + ": " + state.func_177230_c().getRegistryName()
                    + " meta " + state.func_177230_c().func_176201_c(state) + ", simulated " + sim + (client == null ? "" : ", client " + seen));
        }
    }

    /** The stand-in GL's display lists and quads, as the water renderer left them. */
    private void render() {
        if (host.side != Side.CLIENT) throw new IllegalStateException("No renderer on a dedicated server");
        int quads = 0;
        for (int id : GlStateManager.listIds()) quads += Math.max(0, GlStateManager.listQuads(id));
        out.println("Display lists: " + GlStateManager.listCount() + ", quads in them: " + quads + ", quads drawn: " + GlStateManager.drawnQuads());
    }

    private void effects() {
        if (host.clientWorld == null) throw new IllegalStateException("No client world");
        for (WorldClient.Effect e : host.clientWorld.particles) out.println("particle " + e.what + " at " + e.x + " " + e.y + " " + e.z);
        for (WorldClient.Effect e : host.clientWorld.sounds) out.println("sound " + e.what + " at " + e.x + " " + e.y + " " + e.z + " volume " + e.a);
        host.clientWorld.particles.clear();
        host.clientWorld.sounds.clear();
    }
}
