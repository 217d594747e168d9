/*
 * Entry point of the Forge mod. Forge calls its event handlers in load order: pre-initialisation
 * sets up the packet handler and then the side's proxy, post-initialisation marks loading as done,
 * and each server start registers the mod's command. The proxy and the instance fields are
 * injected by Forge, not assigned here.
 */
package ixrilor;

import ixrilor.command.CommandIxrilor;
import ixrilor.network.PacketHandler;
import ixrilor.proxy.CommonProxy;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.SidedProxy;
import net.minecraftforge.fml.common.event.FMLPostInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.event.FMLServerStartingEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(
        modid   = Ixrilor.MODID,
        version = Ixrilor.VERSION,
        name    = Ixrilor.NAME
)
public class Ixrilor {
    public static final String MODID   = "ixrilor";
    public static final String VERSION = "0.1.0";
    public static final String NAME    = "Ixrilor";

    public static final Logger LOGGER = LogManager.getLogger(NAME);

    /** Set once post-initialization has finished. */
    public static boolean completedLoading = false;

    /**
     * Forge puts a ClientProxy here on the client and a CommonProxy on a dedicated server before
     * preInit runs.
     */
    @SidedProxy(
            clientSide = "ixrilor.proxy.ClientProxy",
            serverSide = "ixrilor.proxy.CommonProxy"
    )
    public static CommonProxy PROXY;

    @Mod.Instance(MODID)
    public static Ixrilor instance;

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        PacketHandler.init();
        PROXY.preInit();
    }

    @Mod.EventHandler
    public void postInit(FMLPostInitializationEvent event) {
        // Stays false through pre-initialisation and initialisation.
        completedLoading = true;
    }

    @Mod.EventHandler
    public void serverStarting(FMLServerStartingEvent event) {
        // A new command object is registered for every server that starts.
        event.registerServerCommand(new CommandIxrilor());
    }
}
