// Stand-in for Forge's net.minecraftforge.fml.common.eventhandler.SubscribeEvent (1.12.2): marks event handler methods.
package net.minecraftforge.fml.common.eventhandler;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD)
public @interface SubscribeEvent {}
