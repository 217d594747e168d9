/*
 * Sends compressed water sections and dimension lists from the server to a hosted client and reads
 * the results from the client world and IxrilorWater. Each test also feeds hand-built buffers
 * straight into fromBytes to check the length limits. The section test keeps state from step to
 * step: heights cached by the first message must survive the corrupt ones, and are then cleared by
 * a null payload.
 */
package ixrilor;

import static org.junit.Assert.*;

import host.Host;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import ixrilor.block.IxrilorWater;
import ixrilor.network.MessageVanillaDimensions;
import ixrilor.network.MessageWaterSection;
import ixrilor.network.PacketHandler;
import ixrilor.sim.SimulatedWater;
import ixrilor.sim.Water;
import java.util.zip.Deflater;
import org.junit.Test;

/** Rules of the wire formats MessageWaterSection and MessageVanillaDimensions, through the host's channel to its client. */
public class NetworkMessagesTest {

    /**
     * Deflates the whole input in one call into a buffer of the input length plus 64, and copyOf
     * keeps only the n bytes that deflate wrote.
     */
    private static byte[] deflate(byte[] data) {
        Deflater d = new Deflater();
        d.setInput(data);
        d.finish();
        byte[] out = new byte[data.length + 64];
        int n = d.deflate(out);
        d.end();
        return java.util.Arrays.copyOf(out, n);
    }

    /**
     * Turns a cell position 0 to 15 inside section (-1, 5, -2) into world coordinates, using 16
     * times each section coordinate as the origin. For example, local (3, 2, 1) reads client world
     * (-13, 82, -31).
     */
    private static int clientHeight(Host host, int lx, int ly, int lz) {
        return SimulatedWater.height(host.clientWorld, -16 + lx, 80 + ly, -32 + lz);
    }

    @Test
    public void waterSectionRoundTripsAndCorruptPayloadsAreDropped() throws Exception {
        Host host = Hosted.client();
        long key = Water.sectionKey(-1, 5, -2);
        byte[] heights = new byte[4096];
        // Each cell holds the low byte of seven times its index, so cell 0 reads 0 and the
        // expected values below repeat the same & 0xFF.
        for (int i = 0; i < heights.length; i++) heights[i] = (byte) (i * 7);
        PacketHandler.INSTANCE.sendTo(new MessageWaterSection(0, key, deflate(heights)), host.player);
        Hosted.console("tick");
        assertEquals(0, clientHeight(host, 0, 0, 0));
        assertEquals(Water.cellIndex(3, 2, 1) * 7 & 0xFF, clientHeight(host, 3, 2, 1));
        assertEquals(Water.cellIndex(15, 15, 15) * 7 & 0xFF, clientHeight(host, 15, 15, 15));

        // Not a deflate stream, and a stream of too few cells: both discarded, the cached heights stay.
        PacketHandler.INSTANCE.sendTo(new MessageWaterSection(0, key, new byte[] {1, 2, 3, 4, 5}), host.player);
        // 100 zero bytes inflate to far fewer than the 4096 cells of a section.
        PacketHandler.INSTANCE.sendTo(new MessageWaterSection(0, key, deflate(new byte[100])), host.player);
        Hosted.console("tick");
        assertEquals(Water.cellIndex(3, 2, 1) * 7 & 0xFF, clientHeight(host, 3, 2, 1));

        // No data goes out as length 0 and clears the section.
        PacketHandler.INSTANCE.sendTo(new MessageWaterSection(0, key, null), host.player);
        Hosted.console("tick");
        assertEquals(0, clientHeight(host, 3, 2, 1));

        // The header is an int, a long key and an int length, 4 + 8 + 4 = 16 bytes. A length of
        // 65537, one above the largest accepted, must fail with the reader index still at 16.
        ByteBuf buf = Unpooled.buffer().writeInt(0).writeLong(key).writeInt(65537);
        try {
            new MessageWaterSection().fromBytes(buf);
            fail("oversize payload accepted");
        } catch (IllegalArgumentException expected) {
            assertEquals("nothing read past the length", 16, buf.readerIndex());
        }
        // Exactly 65536 payload bytes are accepted and all of them are consumed.
        ByteBuf max = Unpooled.buffer().writeInt(0).writeLong(key).writeInt(65536).writeZero(65536);
        new MessageWaterSection().fromBytes(max);
        assertEquals(0, max.readableBytes());
    }

    @Test
    public void vanillaDimensionsRoundTripAndBadCountsAreRejected() throws Exception {
        Host host = Hosted.client();
        PacketHandler.INSTANCE.sendTo(new MessageVanillaDimensions(new int[] {-1, 0, Integer.MAX_VALUE}), host.player);
        assertArrayEquals(new int[] {-1, 0, Integer.MAX_VALUE}, IxrilorWater.clientVanillaDimensions);
        assertFalse(IxrilorWater.isFinite(host.clientWorld));
        PacketHandler.INSTANCE.sendTo(new MessageVanillaDimensions(new int[0]), host.player);
        assertEquals(0, IxrilorWater.clientVanillaDimensions.length);
        assertTrue(IxrilorWater.isFinite(host.clientWorld));

        // A negative count, one above 4096, and Integer.MIN_VALUE must all throw.
        for (int count : new int[] {-1, 4097, Integer.MIN_VALUE}) {
            try {
                new MessageVanillaDimensions().fromBytes(Unpooled.buffer().writeInt(count));
                fail("count " + count + " accepted");
            } catch (IllegalArgumentException expected) {
                // rejected before any array is made
            }
        }
        // 4096 ints are 16384 bytes, and all of them must be read.
        ByteBuf max = Unpooled.buffer().writeInt(4096).writeZero(4 * 4096);
        new MessageVanillaDimensions().fromBytes(max);
        assertEquals(0, max.readableBytes());
    }
}
