// Stand-in for Forge's net.minecraftforge.fml.common.event.FMLPostInitializationEvent (1.12.2): the post-init stage event.
package net.minecraftforge.fml.common.event;

public class FMLPostInitializationEvent {
}
