// Stand-in for Forge's net.minecraftforge.fml.common.network.NetworkRegistry (1.12.2): hands out simple channels by name.
package net.minecraftforge.fml.common.network;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraftforge.fml.common.network.simpleimpl.SimpleNetworkWrapper;

public enum NetworkRegistry {
    INSTANCE;

    private final Map<String, SimpleNetworkWrapper> channels = new ConcurrentHashMap<>();

    public SimpleNetworkWrapper newSimpleChannel(String name) {
        SimpleNetworkWrapper channel = new SimpleNetworkWrapper(name);
        if (channels.putIfAbsent(name, channel) != null) throw new IllegalStateException("Channel " + name + " already exists");
        return channel;
    }

    /** For the host: every channel made. */
    public Collection<SimpleNetworkWrapper> channels() { return channels.values(); }
}
