// Stand-in host: does the game's and Forge's part of loading a mod and running its worlds, plainly; not the game.
package host;

import java.io.*;
import java.lang.annotation.Annotation;
import java.lang.reflect.*;
import java.net.URL;
import java.nio.file.*;
import java.util.*;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.block.*;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.command.CommandBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.profiler.Profiler;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.world.WorldProvider;
import net.minecraft.world.biome.Biome;
import net.minecraft.world.biome.BiomeProvider;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.storage.WorldInfo;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.common.config.Config;
import net.minecraftforge.common.config.ConfigManager;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.event.world.ChunkEvent;
import net.minecraftforge.event.world.ChunkWatchEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.client.event.ConfigChangedEvent;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.SidedProxy;
import net.minecraftforge.fml.common.event.FMLPostInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.event.FMLServerStartingEvent;
import net.minecraftforge.fml.common.eventhandler.EventBus;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.common.network.NetworkRegistry;
import net.minecraftforge.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import net.minecraftforge.fml.common.registry.ForgeRegistries;
import net.minecraftforge.fml.relauncher.Side;

/**
 * Runs mods without the game: start registers the vanilla content, scans the class path for mods,
 * injects their instances and proxies, and posts the registry events and stages; it then builds
 * three worlds and a player, and tick, save and stop post the matching events. Forge's
 * construction, initialization and load-complete stages are never run here, only
 * pre-initialization, post-initialization and server starting.
 */
public class Host {
    /** Packages of the stand-ins themselves, never scanned for mods. */
    private static final String[] STAND_INS = {"net/", "host/", "fermiumbooter/", "git/", "org/", "com/", "it/", "io/", "javax/"};
    /** Vanilla blocks the stand-in game has besides those in Blocks, by registry path. */
    static final Map<String, Block> VANILLA = new LinkedHashMap<>();
    static final Block BEDROCK = vanilla("bedrock", new Block(Material.field_151576_e));
    static {
        vanilla("glass", new Block(Material.field_151592_s));
        vanilla("glass_pane", new BlockPane(Material.field_151592_s));
        vanilla("cobblestone_wall", new BlockWall(Material.field_151576_e));
        vanilla("fence", new BlockFence(Material.field_151576_e));
        vanilla("wooden_door", new BlockDoor(Material.field_151576_e));
        vanilla("oak_stairs", new Block(Material.field_151576_e).func_149713_g(0));
        vanilla("leaves", new Block(Material.field_151584_j).func_149713_g(1));
        vanilla("farmland", new BlockFarmland());
        vanilla("concrete_powder", new BlockConcretePowder());
        vanilla("ladder", new Block(Material.field_151594_q).func_149713_g(0));
        vanilla("red_flower", new BlockBush());
        vanilla("torch", new Block(Material.field_151594_q).func_149713_g(0));
    }
    static final Map<String, Biome> BIOMES = new LinkedHashMap<>();
    static {
        for (String b : new String[] {"ocean", "plains", "desert", "ice_flats", "river", "hell", "sky"}) {
            boolean rains = !b.equals("desert") && !b.equals("hell") && !b.equals("sky");
            float temperature = b.equals("ice_flats") ? 0F : b.equals("desert") || b.equals("hell") ? 2F : 0.8F;
            BIOMES.put(b, new Biome(temperature, rains, 0x3F76E4).setRegistryName(new ResourceLocation("minecraft", b)));
        }
    }

    public final Side side;
    public final File dir;
    public final EventBus bus = new EventBus();
    public final MinecraftServer server = new MinecraftServer();
    public final Map<Integer, HostWorld> worlds = new TreeMap<>();
    public final Map<String, CommandBase> commands = new LinkedHashMap<>();
    public final Map<String, Object> mods = new LinkedHashMap<>();
    final HostConfig config;
    public EntityPlayerMP player;
    public WorldClient clientWorld;
    /** World generation: the preset's layers and biome, chunks around spawn. */
    final String preset;
    final int radius;
    private final Set<String> watched = new HashSet<>();

    public Host(Side side, File dir, String preset, int radius, Collection<String> otherMods) {
        this.side = side;
        this.dir = dir;
        this.preset = preset;
        this.radius = radius;
        Loader.LOADED_MODS.addAll(otherMods);
        config = new HostConfig(new File(dir, "config"));
    }

    private static Block vanilla(String path, Block block) {
        VANILLA.put(path, block.setRegistryName("minecraft", path));
        return block;
    }

    /** Loads the mods found on the class path, then starts the server (and on a client, the player and its world). */
    public Host start() throws Exception {
        // The game's own blocks, items and biomes are in the registries before any mod's.
        for (Field f : Blocks.class.getFields()) ForgeRegistries.BLOCKS.register((Block) f.get(null));
        for (Block b : VANILLA.values()) ForgeRegistries.BLOCKS.register(b);
        for (Field f : Items.class.getFields()) ForgeRegistries.ITEMS.register((Item) f.get(null));
        for (Biome b : BIOMES.values()) ForgeRegistries.BIOMES.register(b);
        // The Fluidlogged API, when present, lets fluids into stairs and fences.
        if (Loader.isModLoaded("fluidlogged_api")) for (String b : new String[] {"oak_stairs", "fence"})
            git.jbredwards.fluidlogged_api.api.util.FluidloggedUtils.FLUIDLOGGABLE.add(VANILLA.get(b));
        List<Class<?>> classes = modClasses();
        for (Class<?> c : classes) {
            Mod mod = c.getAnnotation(Mod.class);
            if (mod != null) {
                Loader.LOADED_MODS.add(mod.modid());
                mods.put(mod.modid(), c.getDeclaredConstructor().newInstance());
                log("Found mod " + mod.modid() + " " + mod.version() + " (" + c.getName() + ")");
            }
            Config cfg = c.getAnnotation(Config.class);
            if (cfg != null) config.add(cfg.modid(), c);
        }
        ConfigManager.SYNC_HOOKS.add((modid, type) -> config.sync(modid));
        for (Class<?> c : classes) {
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub != null && Arrays.asList(sub.value()).contains(side)) {
                bus.register(c);
                log("Registered " + c.getName() + " on the event bus");
            }
        }
        for (Object mod : mods.values()) inject(mod);
        config.load();
        stage(new FMLPreInitializationEvent());
        // Only the block and item registry events are posted, while Forge posts one for every
        // registry, biomes included, so a mod's handler for any other registry never runs here.
        bus.post(new RegistryEvent.Register<>(ForgeRegistries.BLOCKS));
        bus.post(new RegistryEvent.Register<>(ForgeRegistries.ITEMS));
        holders(Blocks.class, ForgeRegistries.BLOCKS::getValue, b -> ((Block) b).getRegistryName());
        holders(Items.class, ForgeRegistries.ITEMS::getValue, i -> ((Item) i).getRegistryName());
        for (Block b : ForgeRegistries.BLOCKS.getValuesCollection()) log("Block " + b.getRegistryName() + " = " + b.getClass().getName());
        for (Item i : ForgeRegistries.ITEMS.getValuesCollection()) if (i instanceof ItemBlock) log("Item " + i.getRegistryName());
        log("Fluid water places " + read(net.minecraftforge.fluids.Fluid.class, net.minecraftforge.fluids.FluidRegistry.WATER, "block"));
        log("Item minecraft:water_bucket holds " + read(net.minecraft.item.ItemBucket.class, Items.field_151131_as, "field_77876_a"));
        for (SimpleNetworkWrapper channel : NetworkRegistry.INSTANCE.channels()) {
            log("Network channel " + channel.name + ": " + channel.registrations.size() + " messages");
            if (side == Side.CLIENT) channel.clientReceiver = (target, packet) -> packet.run();
        }
        stage(new FMLPostInitializationEvent());
        startServer();
        if (side == Side.CLIENT) startClient();
        return this;
    }

    /** Forge's stages: each mod's @Mod.EventHandler methods taking that event. */
    private void stage(Object event) throws Exception {
        for (Object mod : mods.values()) {
            for (Method m : mod.getClass().getMethods()) {
                if (m.isAnnotationPresent(Mod.EventHandler.class) && m.getParameterTypes()[0].isInstance(event)) m.invoke(mod, event);
            }
        }
    }

    private void inject(Object mod) throws Exception {
        for (Field f : mod.getClass().getDeclaredFields()) {
            // Every @Mod.Instance field gets this mod's own instance, whereas Forge injects the
            // instance of the mod named in the annotation when one is given.
            if (f.isAnnotationPresent(Mod.Instance.class)) f.set(null, mod);
            SidedProxy proxy = f.getAnnotation(SidedProxy.class);
            if (proxy != null) {
                f.set(null, Class.forName(side == Side.CLIENT ? proxy.clientSide() : proxy.serverSide()).getDeclaredConstructor().newInstance());
                log("Proxy " + f.get(null).getClass().getName());
            }
        }
    }

    /** Forge's object holders: the game's constants point at what is registered under their names now. */
    private static void holders(Class<?> constants, java.util.function.Function<ResourceLocation, Object> registry,
                                java.util.function.Function<Object, ResourceLocation> name) throws Exception {
        for (Field f : constants.getFields()) {
            Object now = registry.apply(name.apply(f.get(null)));
            if (now != null) f.set(null, now);
        }
    }

    /** Classes of the mods on the class path (each root holding an mcmod.info, folder or jar), less the stand-ins. */
    private List<Class<?>> modClasses() throws Exception {
        List<String> names = new ArrayList<>();
        for (URL url : Collections.list(Host.class.getClassLoader().getResources("mcmod.info"))) {
            if (url.getProtocol().equals("jar")) {
                String jarPath = url.getPath().substring(5, url.getPath().indexOf("!/"));
                try (JarFile jar = new JarFile(java.net.URLDecoder.decode(jarPath, "UTF-8"))) { jar.stream().forEach(e -> names.add(e.getName())); }
            } else {
                Path root = Paths.get(url.toURI()).getParent();
                try (Stream<Path> files = Files.walk(root)) {
                    files.map(p -> root.relativize(p).toString().replace(File.separatorChar, '/')).forEach(names::add);
                }
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        outer:
        for (String n : names) {
            if (!n.endsWith(".class")) continue;
            for (String skip : STAND_INS) if (n.startsWith(skip)) continue outer;
            Class<?> c = Class.forName(n.substring(0, n.length() - 6).replace('/', '.'), false, Host.class.getClassLoader());
            if (!c.isAnnotationPresent(org.spongepowered.asm.mixin.Mixin.class)) classes.add(c);
        }
        return classes;
    }

    // ---- the server

    private void startServer() throws Exception {
        for (int dim : new int[] {0, -1, 1}) {
            Biome biome = dim == -1 ? BIOMES.get("hell") : dim == 1 ? BIOMES.get("sky") : BIOMES.get(preset.equals("ocean") ? "ocean" : preset.equals("desert") ? "desert" : "plains");
            // Every dimension gets the fixed seed 1234 and one biome; the game's overworld takes
            // its seed from the world settings and lays out many biomes.
            HostWorld world = new HostWorld(server, dir, dim, biome, 1234L);
            if (!world.loadBlocks()) {
                IBlockState[] layers = layers(dim);
                for (int cx = -radius; cx < radius; cx++) for (int cz = -radius; cz < radius; cz++) world.generate(cx, cz, layers);
            }
            worlds.put(dim, world);
            bus.post(new WorldEvent.Load(world));
            for (Chunk c : new ArrayList<>(world.func_72863_F().func_189548_a())) bus.post(new ChunkEvent.Load(world, c));
        }
        FMLServerStartingEvent event = new FMLServerStartingEvent();
        stage(event);
        for (CommandBase c : event.commands) {
            commands.put(c.func_71517_b(), c);
            log("Registered command /" + c.func_71517_b());
        }
        player = new EntityPlayerMP(worlds.get(0), UUID.nameUUIDFromBytes("Player".getBytes()));
        player.func_70107_b(0.5, surface(worlds.get(0)), 0.5);
        worlds.get(0).field_73010_i.add(player);
        worlds.get(0).field_72996_f.add(player);
        server.func_184103_al().func_181057_v().add(player);
        bus.post(new PlayerEvent.PlayerLoggedInEvent(player));
        watch();
    }

    /** Generation layers, bottom up, of the preset: flat land, an ocean below sea level 63, or the Nether/End floors. */
    IBlockState[] layers(int dim) {
        IBlockState[] l = new IBlockState[70];
        Arrays.fill(l, Blocks.field_150350_a.func_176223_P());
        l[0] = BEDROCK.func_176223_P();
        int top = dim != 0 ? 40 : preset.equals("ocean") ? 50 : 60;
        Block ground = dim == 0 ? (preset.equals("desert") ? Blocks.field_150354_m : Blocks.field_150349_c) : Blocks.field_150348_b;
        for (int y = 1; y < top; y++) l[y] = Blocks.field_150348_b.func_176223_P();
        l[top] = ground.func_176223_P();
        if (dim == 0 && preset.equals("ocean")) for (int y = top + 1; y < 63; y++) l[y] = Blocks.field_150355_j.func_176223_P();
        return l;
    }

    double surface(HostWorld world) {
        return world.func_175725_q(new net.minecraft.util.math.BlockPos(0, 0, 0)).func_177956_o();
    }

    /** Chunks newly in the player's view are watched, as the game's player chunk map sends them. */
    void watch() {
        HostWorld world = (HostWorld) player.field_70170_p;
        for (Chunk c : new ArrayList<>(world.func_72863_F().func_189548_a())) {
            String key = world.field_73011_w.getDimension() + " " + c.field_76635_g + " " + c.field_76647_h;
            boolean sees = world.func_184164_w().func_72694_a(player, c.field_76635_g, c.field_76647_h);
            if (sees && watched.add(key)) bus.post(new ChunkWatchEvent.Watch(new ChunkPos(c.field_76635_g, c.field_76647_h), player));
            if (!sees) watched.remove(key);
        }
    }

    /** Loads (as it was unloaded, or generating where new) or unloads a chunk of a world, posting Forge's chunk events. */
    void chunk(HostWorld world, int cx, int cz, boolean load) {
        Chunk c = world.func_72863_F().func_186026_b(cx, cz);
        if (load && c == null) {
            Chunk kept = world.unloaded.remove(ChunkPos.func_77272_a(cx, cz));
            if (kept != null) copy(kept, c = world.func_72863_F().func_186025_d(cx, cz));
            else c = world.generate(cx, cz, layers(world.field_73011_w.getDimension()));
            bus.post(new ChunkEvent.Load(world, c));
            if (world.mirror != null) mirror(world, c);
        } else if (!load && c != null) {
            bus.post(new ChunkEvent.Unload(world, c));
            world.func_72863_F().func_189548_a().remove(c);
            world.unloaded.put(ChunkPos.func_77272_a(cx, cz), c);
            Chunk seen = world.mirror == null ? null : world.mirror.func_72863_F().func_186026_b(cx, cz);
            if (seen != null) {
                bus.post(new ChunkEvent.Unload(world.mirror, seen));
                world.mirror.func_72863_F().func_189548_a().remove(seen);
            }
        }
        watch();
    }

    /** One game tick: each world's start event, blocks, end event; then on a client its tick and a frame. */
    public void tick() {
        // No ServerTickEvent or PlayerTickEvent is posted here, though the game posts both each
        // tick.
        for (HostWorld world : worlds.values()) {
            bus.post(new TickEvent.WorldTickEvent(TickEvent.Phase.START, world));
            world.tickBlocks();
            bus.post(new TickEvent.WorldTickEvent(TickEvent.Phase.END, world));
        }
        if (clientWorld == null) return;
        Minecraft mc = Minecraft.func_71410_x();
        bus.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        mc.runTasks();
        move(mc.func_175606_aa());
        bus.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        frame();
    }

    /** The game's movement of the client's own player, plainly: it falls at its vertical speed (tp's fall speed) until it stands on a solid block. */
    private void move(net.minecraft.entity.Entity e) {
        // Vertical speed is never changed while falling and its sign is ignored, so the player
        // only ever moves down; the game adds gravity to a falling entity's speed each tick.
        if (e == null) return;
        e.field_70167_r = e.field_70163_u;
        int by = (int) Math.floor(e.field_70163_u) - 1;
        while (by > 0 && !clientWorld.func_180495_p(new net.minecraft.util.math.BlockPos(e.field_70165_t, by, e.field_70161_v)).func_185904_a().func_76220_a()) by--;
        double y = Math.max(by + 1, e.field_70163_u - Math.abs(e.field_70181_x));
        e.field_70122_E = y <= by + 1;
        if (e.field_70122_E) e.field_70181_x = 0;
        if (y != e.field_70163_u) e.func_70107_b(e.field_70165_t, y, e.field_70161_v);
    }

    public void frame() {
        // Partial ticks is always 1.0 here, where the game passes the fraction of a tick elapsed
        // at that frame.
        if (clientWorld != null) bus.post(new RenderWorldLastEvent(1.0F));
    }

    public void save() throws IOException {
        for (HostWorld world : worlds.values()) {
            bus.post(new WorldEvent.Save(world));
            world.saveBlocks();
        }
        config.save();
    }

    /** Saves, then unloads every world as the game does when it stops. */
    public void stop() throws IOException {
        // Forge's server-stopping and server-stopped stages are not run here.
        save();
        for (HostWorld world : worlds.values()) {
            for (Chunk c : new ArrayList<>(world.func_72863_F().func_189548_a())) bus.post(new ChunkEvent.Unload(world, c));
            bus.post(new WorldEvent.Unload(world));
        }
        if (clientWorld != null) bus.post(new WorldEvent.Unload(clientWorld));
    }

    /** A change from the config screen: the new value, then Forge's two events for the mod. */
    public void changeConfig(String modid, String key, String value) throws Exception {
        config.set(modid, key, value);
        bus.post(new ConfigChangedEvent.OnConfigChangedEvent(modid));
        // This follows unconditionally, whereas Forge's config screen skips it when a handler
        // denies the first event.
        bus.post(new ConfigChangedEvent.PostConfigChangedEvent(modid));
    }

    // ---- the client

    private void startClient() {
        Minecraft mc = Minecraft.func_71410_x();
        mc.field_71460_t = new MixedEntityRenderer();
        HostWorld world = (HostWorld) player.field_70170_p;
        clientWorld = new WorldClient(() -> dir, new WorldInfo(), new WorldProvider(world.field_73011_w.getDimension(), false,
                new BiomeProvider(world.func_72959_q().func_180631_a(null))), new Profiler());
        for (Chunk c : world.func_72863_F().func_189548_a()) mirror(world, c);
        world.mirror = clientWorld;
        mc.field_71441_e = clientWorld;
        EntityPlayer self = new EntityPlayer(clientWorld, player.func_110124_au());
        self.func_70107_b(player.field_70165_t, player.field_70163_u, player.field_70161_v);
        clientWorld.field_73010_i.add(self);
        clientWorld.field_72996_f.add(self);
        mc.func_175607_a(self);
        bus.post(new WorldEvent.Load(clientWorld));
        mc.runTasks();
    }

    /** A chunk as the game's chunk packet gives it to the client world: its blocks, set without notifications. */
    private void mirror(HostWorld world, Chunk c) {
        copy(c, clientWorld.func_72863_F().func_186025_d(c.field_76635_g, c.field_76647_h));
    }

    /** The blocks of one chunk set into another of the same coordinates, without notifications. */
    private static void copy(Chunk from, Chunk to) {
        for (int i = 0; i < 65536; i++) {
            IBlockState s = from.func_186032_a(i & 15, i >> 8, i >> 4 & 15);
            if (s.func_177230_c() != Blocks.field_150350_a)
                to.func_177436_a(new net.minecraft.util.math.BlockPos(from.field_76635_g * 16 + (i & 15), i >> 8, from.field_76647_h * 16 + (i >> 4 & 15)), s);
        }
    }

    /** A private field of the game's, read as the game's own code reads it. */
    static Object read(Class<?> owner, Object of, String name) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(of);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void log(String line) { System.out.println("[host] " + line); }

    /** Options: --client | --server, --dir D, --preset flat|ocean|desert, --radius R (chunks), --with-mod ID. */
    public static void main(String[] args) throws Exception {
        Side side = Side.CLIENT;
        File dir = new File("run");
        String preset = "flat";
        int radius = 4;
        List<String> others = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--client": side = Side.CLIENT; break;
                case "--server": side = Side.SERVER; break;
                case "--dir": dir = new File(args[++i]); break;
                case "--preset": preset = args[++i]; break;
                case "--radius": radius = Integer.parseInt(args[++i]); break;
                case "--with-mod": others.add(args[++i]); break;
                default: throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        log("Starting " + (side == Side.CLIENT ? "client" : "dedicated server") + " in " + dir);
        Host host = new Host(side, dir, preset, radius, others).start();
        new Console(host, System.out).run(new BufferedReader(new InputStreamReader(System.in)));
        System.exit(0);
    }
}
