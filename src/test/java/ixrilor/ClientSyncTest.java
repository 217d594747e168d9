/*
 * Checks, on a hosted client in a flat world whose config lists dimensions 1 and -1 as
 * vanilla-water ones, that login reports that list and that simulated heights reach the client's
 * cache. heights reads the show command's output, summing server and client heights and noting any
 * cell where they differ. The two later tests tick the host until those sums meet their condition
 * or a tick limit runs out. All three tests share the one host that start creates.
 */
package ixrilor;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraftforge.fml.relauncher.Side;
import org.junit.BeforeClass;
import org.junit.Test;

/** The vanilla-water dimension list at login, and water sections reaching the client's cache. */
public class ClientSyncTest {
    /**
     * Group 4 is the simulated (server) height and group 5 the client's; the block name and meta
     * are matched but not captured.
     */
    private static final Pattern SHOW = Pattern.compile("(-?\\d+) (-?\\d+) (-?\\d+): \\S+ meta \\d+, simulated (\\d+), client (\\d+)");

    @BeforeClass
    public static void start() throws Exception {
        Hosted.host(Hosted.withConfig(null, "server.vanillaWaterDimensions=1,-1\n"), Side.CLIENT, "flat");
    }

    /** {server, client} heights summed over the shown cells, and whether every cell agreed. */
    private static int[] heights(String box, boolean[] agree) throws Exception {
        int[] sum = new int[2];
        agree[0] = true;
        Matcher m = SHOW.matcher(Hosted.console("show " + box));
        while (m.find()) {
            sum[0] += Integer.parseInt(m.group(4));
            sum[1] += Integer.parseInt(m.group(5));
            // Compares the digit strings, so agree stays true only if every matched cell shows the
            // same height on both sides.
            agree[0] &= m.group(4).equals(m.group(5));
        }
        return sum;
    }

    @Test
    public void loginSendsVanillaDimensions() throws Exception {
        assertEquals("Client world DIM0: vanilla water dimensions [1, -1], finite true\n", Hosted.console("client"));
    }

    @Test
    public void clientCacheFollowsServerUntilWaterSettles() throws Exception {
        Hosted.console("fill 2 61 2 6 63 6 minecraft:stone", "fill 3 61 3 5 63 5 minecraft:air", "ixrilor add 4 63 4 5");
        boolean[] agree = new boolean[1];
        int[] h = null;
        // h is null only before the first pass; the loop waits for server water to appear and for
        // every cell to agree.
        for (int i = 0; i < 100 && (h == null || h[0] == 0 || !agree[0]); i++) {
            Hosted.console("tick");
            Thread.sleep(5);
            h = heights("3 61 3 5 63 5", agree);
        }
        assertTrue(Arrays.toString(h), h[0] > 0 && agree[0]);
        // Settled into blocks: the server sends the emptied sections and the client forgets them.
        for (int i = 0; i < 400 && (h[0] > 0 || h[1] > 0); i++) {
            Hosted.console("tick");
            Thread.sleep(5);
            h = heights("3 61 3 5 63 5", agree);
        }
        assertArrayEquals(new int[] {0, 0}, h);
        assertTrue(Hosted.console("show 4 61 4").contains("minecraft:water"));
    }

    @Test
    public void farSectionsReachTheClientLater() throws Exception {
        // The water at x 12 lies in chunk 0 and the water at x 56 in chunk 3.
        Hosted.console("config ixrilor server.fullRateDistance 0", "ixrilor add 12 61 12 1", "ixrilor add 56 61 12 1");
        int near = -1, far = -1;
        boolean[] agree = new boolean[1];
        for (int i = 0; i < 60 && far < 0; i++) {
            Hosted.console("tick");
            // Each records the first tick index at which the client's cache shows water, staying
            // -1 until then.
            if (near < 0 && heights("12 61 12", agree)[1] > 0) near = i;
            if (far < 0 && heights("56 61 12", agree)[1] > 0) far = i;
        }
        Hosted.console("config ixrilor server.fullRateDistance 4");
        // Chunk distance 3 past a full-rate distance of 0 waits 6 ticks.
        assertTrue(near + " " + far, near >= 0 && far - near >= 4);
    }
}
