// Stand-in for Forge's net.minecraftforge.fml.common.event.FMLPreInitializationEvent (1.12.2): the pre-init stage event.
package net.minecraftforge.fml.common.event;

public class FMLPreInitializationEvent {
}
