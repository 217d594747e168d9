// Stand-in for Forge's net.minecraftforge.fml.common.eventhandler.GenericEvent (1.12.2): an event that knows its type argument, for dispatch.
package net.minecraftforge.fml.common.eventhandler;

import java.lang.reflect.Type;

public class GenericEvent<T> extends Event {
    private final Class<T> type;

    public GenericEvent(Class<T> type) { this.type = type; }

    public Type getGenericType() { return type; }
}
