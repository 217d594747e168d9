// Stand-in for Forge's net.minecraftforge.fml.common.network.simpleimpl.MessageContext (1.12.2): the side a message was received on.
package net.minecraftforge.fml.common.network.simpleimpl;

import net.minecraftforge.fml.relauncher.Side;

public class MessageContext {
    public final Side side;

    public MessageContext(Side side) { this.side = side; }
}
