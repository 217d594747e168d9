// Stand-in for Forge's net.minecraftforge.fml.common.SidedProxy (1.12.2): names the proxy class per side.
package net.minecraftforge.fml.common;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD)
public @interface SidedProxy {
    String clientSide();
    String serverSide();
}
