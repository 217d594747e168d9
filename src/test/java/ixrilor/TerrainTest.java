package ixrilor;

import static org.junit.Assert.*;

import ixrilor.handlers.ForgeConfigHandler;
import java.util.regex.Pattern;
import org.junit.BeforeClass;
import org.junit.Test;

/** Block classifications (from materials, config entries with and without meta, bad entries, doors) and how water treats them. */
public class TerrainTest {

    @BeforeClass
    public static void start() throws Exception {
        Hosted.client();
    }

    /** The line `show` prints for one position, or "" when it printed none (air without water). */
    static String show(String xyz) throws Exception {
        String out = Hosted.console("show " + xyz).trim();
        return out.startsWith(xyz + ":") ? out : "";
    }

    /** Water there: a water block, or simulated water. */
    static boolean wet(String xyz) throws Exception {
        String line = show(xyz);
        return line.contains("water meta") || !line.isEmpty() && !line.contains("simulated 0,");
    }

    /** The class the simulation holds for a cell (from /ixrilor inspect), once a step has taken the block in. */
    static void assertClass(String block, int code, String xyz) throws Exception {
        Pattern p = Pattern.compile("terrain " + code + ",");
        Hosted.tickUntil(100, () -> p.matcher(Hosted.console("ixrilor inspect " + xyz)).find());
        String out = Hosted.console("ixrilor inspect " + xyz);
        assertTrue(block + ": " + out, p.matcher(out).find());
    }

    @Test
    public void waterPouredOverBlocksActsAsClassified() throws Exception {
        Hosted.console("fill -3 61 -3 3 62 3 minecraft:stone", "fill -2 61 -2 2 62 2 minecraft:air",
                "setblock 0 61 0 minecraft:red_flower", "setblock 1 61 1 minecraft:ladder", "setblock -1 61 -1 minecraft:oak_stairs",
                "setblock 1 61 -1 minecraft:concrete_powder", "setblock 6 61 6 minecraft:leaves", "fill 6 59 6 6 60 6 minecraft:air",
                // a corridor closed by a door whose box lies against its south side
                "fill 9 61 -3 11 62 3 minecraft:stone", "fill 10 61 -2 10 61 2 minecraft:air",
                "setblock 10 61 0 minecraft:wooden_door 0", "setblock 10 62 0 minecraft:wooden_door 8",
                "ixrilor add 0 61 0 6", "ixrilor add 10 61 -2 1", "ixrilor add 6 62 6 2");
        Hosted.tickUntil(400, () -> !show("0 61 0").contains("red_flower") && wet("1 61 1") && wet("-1 61 -1") && wet("6 60 6") && wet("10 61 0"));
        assertFalse("washable: broken", show("0 61 0").contains("red_flower"));
        assertTrue("permeable: kept, water through it", show("1 61 1").contains("ladder") && wet("1 61 1"));
        assertTrue("waterloggable: holds water", show("-1 61 -1").contains("oak_stairs") && wet("-1 61 -1"));
        assertFalse("reactive: stops water", wet("1 61 -1"));
        assertTrue("porous: drips into the pit below", wet("6 60 6"));
        assertFalse("solid", wet("3 61 0"));
        assertTrue("door: water flows into it", wet("10 61 0"));
        assertFalse("door: not across its side", wet("10 61 1"));
    }

    @Test
    public void classesFromMaterialsAndConfig() throws Exception {
        // air open, torch washable (circuits), cobblestone smooth (rock), wet sponge solid, dry sponge and drain
        // their own, grass rough by config, a thin pane read as smooth; doors by their side
        String[] row = {"minecraft:air", "minecraft:torch", "minecraft:cobblestone", "minecraft:sponge 1", "minecraft:sponge",
                "ixrilor:drain", "minecraft:grass", "minecraft:glass_pane",
                "minecraft:wooden_door 0", "minecraft:wooden_door 1", "minecraft:wooden_door 2", "minecraft:wooden_door 3"};
        int[] codes = {1, 5, 7, 0, 11, 13, 6, 7, 15, 14, 17, 16};
        Hosted.console("ixrilor add 20 61 20 0.1");
        for (int i = 0; i < row.length; i++) Hosted.console("setblock " + (18 + i) + " 63 24 " + row[i]);
        for (int i = 0; i < row.length; i++) assertClass(row[i], codes[i], (18 + i) + " 63 24");
        try {
            Hosted.console("config ixrilor server.blockClassifications minecraft:concrete_powder:3=open,minecraft:concrete_powder=sink,"
                    + "minecraft:torch=solid,minecraft:wooden_door=permeable,minecraft:cobblestone=open=sink,minecraft:cobblestone:16=open,"
                    + "minecraft:cobblestone:x=open,cobblestone=open,minecraft:cobblestone=bogus,minecraft:nosuch=open");
            String[] again = {"minecraft:concrete_powder 3", "minecraft:concrete_powder 5", "minecraft:torch", "minecraft:wooden_door 0",
                    "minecraft:cobblestone", "minecraft:ladder"};
            // bad entries ignored; the default entries are gone (ladder: washable from its material)
            int[] now = {1, 2, 0, 9, 7, 5};
            for (int i = 0; i < again.length; i++) Hosted.console("setblock " + (18 + i) + " 62 26 " + again[i]);
            for (int i = 0; i < again.length; i++) assertClass(again[i], now[i], (18 + i) + " 62 26");
        } finally {
            Hosted.console("config ixrilor server.blockClassifications " + String.join(",", new ForgeConfigHandler.ServerConfig().blockClassifications));
        }
    }
}
