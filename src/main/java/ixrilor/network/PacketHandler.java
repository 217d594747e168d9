/*
 * Creates the mod's network channel and registers both message types, with discriminators 0 and 1,
 * for handling on the client; init must run before either message is sent, and both ends need the
 * same ids.
 */
package ixrilor.network;

import net.minecraftforge.fml.common.network.NetworkRegistry;
import net.minecraftforge.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import net.minecraftforge.fml.relauncher.Side;

public class PacketHandler {

    public static final SimpleNetworkWrapper INSTANCE = NetworkRegistry.INSTANCE.newSimpleChannel("ixrilor");

    public static void init() {
        INSTANCE.registerMessage(MessageWaterSection.Handler.class, MessageWaterSection.class, 0, Side.CLIENT);
        INSTANCE.registerMessage(MessageVanillaDimensions.Handler.class, MessageVanillaDimensions.class, 1, Side.CLIENT);
    }
}
