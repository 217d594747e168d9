/*
 * Starts the host in a fresh temporary folder once as a client and once as a dedicated server,
 * runs only stop, and searches the returned log for the network channel, the replaced water
 * blocks, fluid and bucket, the fountain block, the drain item and the command. The proxy and
 * water renderer lines must appear on the client and be absent on the server.
 */
package ixrilor;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The host loads the mod on a client and on a dedicated server. */
public class ModLoadingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void registersOnBothSides() throws Exception {
        for (String side : new String[] {"--client", "--server"}) {
            String log = Hosted.process(tmp.newFolder(), side, "stop");
            // Passing the log as the failure message prints the whole startup output when an
            // expected line is missing.
            assertTrue(log, log.contains("Network channel ixrilor: 2 messages"));
            assertTrue(log, log.contains("Block minecraft:water = ixrilor.block.BlockIxrilorWater"));
            assertTrue(log, log.contains("Block minecraft:flowing_water = ixrilor.block.BlockIxrilorFlowingWater"));
            assertTrue(log, log.contains("Fluid water places Block{minecraft:water}"));
            assertTrue(log, log.contains("Item minecraft:water_bucket holds Block{minecraft:flowing_water}"));
            assertTrue(log, log.contains("Block ixrilor:fountain = ixrilor.block.BlockFountain"));
            assertTrue(log, log.contains("Item ixrilor:drain"));
            assertTrue(log, log.contains("Registered command /ixrilor"));
            boolean client = side.equals("--client");
            assertEquals(client, log.contains("Proxy ixrilor.proxy.ClientProxy"));
            assertEquals(client, log.contains("Registered ixrilor.client.WaterRenderer on the event bus"));
        }
    }
}
