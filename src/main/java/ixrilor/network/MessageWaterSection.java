/*
 * Ships one section of water heights: the sender supplies a dimension, a key and zlib-compressed
 * bytes, and the wire form is an int, a long and length-prefixed bytes. The client Handler
 * inflates the bytes into exactly 4096 heights before passing them to
 * Ixrilor.PROXY.handleWaterSection. A missing payload travels as length 0 and reaches the proxy as
 * null heights, while a payload that does not inflate to 4096 bytes is logged and dropped.
 */
package ixrilor.network;

import ixrilor.Ixrilor;

import io.netty.buffer.ByteBuf;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public class MessageWaterSection implements IMessage {

    private static final int MAX_DATA = 65536;
    private int dimension;
    private long key;
    private byte[] data;

    public MessageWaterSection() { }

    public MessageWaterSection(int dimension, long key, byte[] data) {
        this.dimension = dimension;
        this.key = key;
        this.data = data;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        dimension = buf.readInt();
        key = buf.readLong();
        int length = buf.readInt();
        // The 65536-byte cap bounds the allocation below; a length of 0 or less reads nothing and
        // leaves data unset.
        if (length > MAX_DATA) throw new IllegalArgumentException("Water section packet too large: " + length);
        if (length > 0) {
            data = new byte[length];
            buf.readBytes(data);
        }
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeInt(dimension);
        buf.writeLong(key);
        buf.writeInt(data == null ? 0 : data.length);
        if (data != null) buf.writeBytes(data);
    }

    private byte[] heights() throws DataFormatException {
        if (data == null) return null;
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data);
            byte[] heights = new byte[4096];
            int filled = 0;
            // Inflates in pieces until 4096 bytes are filled or the stream ends; a zero-byte step
            // that needs more input or a dictionary can make no further progress, so the loop
            // breaks instead of spinning.
            while (filled < heights.length && !inflater.finished()) {
                int count = inflater.inflate(heights, filled, heights.length - filled);
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
                filled += count;
            }
            // Truncated data fails here, while compressed bytes beyond the first 4096 output bytes
            // are never inflated.
            if (filled != heights.length) throw new DataFormatException("Water section has " + filled + " cells");
            return heights;
        } finally {
            // end() frees the inflater's native memory on every path, including the throw above.
            inflater.end();
        }
    }

    public static class Handler implements IMessageHandler<MessageWaterSection, IMessage> {

        @Override
        public IMessage onMessage(MessageWaterSection message, MessageContext ctx) {
            try {
                byte[] heights = message.heights();
                Ixrilor.PROXY.handleWaterSection(message.dimension, message.key, heights);
            } catch (DataFormatException ex) {
                Ixrilor.LOGGER.warn("Discarding corrupt water section packet", ex);
            }
            return null;
        }
    }
}
