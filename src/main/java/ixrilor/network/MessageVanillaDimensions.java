/*
 * Carries a list of dimension ids to the client, written as a count followed by one int per id. On
 * arrival the received array replaces IxrilorWater.clientVanillaDimensions.
 */
package ixrilor.network;

import ixrilor.block.IxrilorWater;

import io.netty.buffer.ByteBuf;

import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public class MessageVanillaDimensions implements IMessage {

    private static final int MAX_DIMENSIONS = 4096;
    private int[] dimensions;

    public MessageVanillaDimensions() { }

    public MessageVanillaDimensions(int[] dimensions) {
        this.dimensions = dimensions;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        int count = buf.readInt();
        // Negative counts and counts over 4096 are rejected before allocating, so a malformed
        // packet cannot force a huge array; the exception aborts decoding.
        if (count < 0 || count > MAX_DIMENSIONS) {
            throw new IllegalArgumentException("Too many vanilla water dimensions: " + count);
        }
        dimensions = new int[count];
        for (int n = 0; n < count; n++) {
            dimensions[n] = buf.readInt();
        }
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeInt(dimensions.length);
        for (int dimension : dimensions) {
            buf.writeInt(dimension);
        }
    }

    public static class Handler implements IMessageHandler<MessageVanillaDimensions, IMessage> {

        @Override
        public IMessage onMessage(MessageVanillaDimensions message, MessageContext ctx) {
            // The received array reference is stored directly, replacing whatever an earlier
            // message set.
            IxrilorWater.clientVanillaDimensions = message.dimensions;
            return null;
        }
    }
}
