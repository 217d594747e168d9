// Stand-in for Forge's net.minecraftforge.fml.common.network.simpleimpl.IMessage (1.12.2): a packet that writes and reads itself.
package net.minecraftforge.fml.common.network.simpleimpl;

import io.netty.buffer.ByteBuf;

public interface IMessage {
    void fromBytes(ByteBuf buf);
    void toBytes(ByteBuf buf);
}
