// Stand-in for Forge's net.minecraftforge.fml.client.event.ConfigChangedEvent (1.12.2): posted when a mod's config screen saves.
package net.minecraftforge.fml.client.event;

import net.minecraftforge.fml.common.eventhandler.Event;

/**
 * Keeps only modID; Forge's event also carries configID, isWorldRunning and requiresMcRestart.
 */
public class ConfigChangedEvent extends Event {
    private final String modID;

    public ConfigChangedEvent(String modID) { this.modID = modID; }

    public String getModID() { return modID; }

    public static class OnConfigChangedEvent extends ConfigChangedEvent {
        public OnConfigChangedEvent(String modID) { super(modID); }
    }

    public static class PostConfigChangedEvent extends ConfigChangedEvent {
        public PostConfigChangedEvent(String modID) { super(modID); }
    }
}
