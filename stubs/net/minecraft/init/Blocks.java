// Stand-in for the game's net.minecraft.init.Blocks (1.12.2): the vanilla blocks the mod reads, as plain fields the host may repoint.
package net.minecraft.init;

import net.minecraft.block.Block;
import net.minecraft.block.BlockColored;
import net.minecraft.block.BlockDynamicLiquid;
import net.minecraft.block.BlockLilyPad;
import net.minecraft.block.BlockSponge;
import net.minecraft.block.BlockStaticLiquid;
import net.minecraft.block.material.Material;

public class Blocks {
    /**
     * Air, stone, grass, dirt, sand, obsidian and the redstone block are plain Blocks here, while
     * the game gives each its own subclass, such as the powered block class for redstone.
     */
    public static Block field_150350_a = named(new Block(Material.field_151579_a), "air");
    public static Block field_150348_b = named(new Block(Material.field_151576_e), "stone");
    public static Block field_150349_c = named(new Block(Material.field_151577_b), "grass");
    public static Block field_150346_d = named(new Block(Material.field_151578_c), "dirt");
    public static Block field_150347_e = named(new Block(Material.field_151576_e), "cobblestone");
    public static Block field_150354_m = named(new Block(Material.field_151595_p), "sand");
    public static Block field_150343_Z = named(new Block(Material.field_151576_e), "obsidian");
    public static Block field_150358_i = named(new BlockDynamicLiquid(Material.field_151586_h).func_149713_g(3), "flowing_water");
    public static Block field_150355_j = named(new BlockStaticLiquid(Material.field_151586_h).func_149713_g(3), "water");
    public static Block field_150360_v = named(new BlockSponge(), "sponge");
    public static Block field_150392_bi = named(new BlockLilyPad(), "waterlily");
    public static Block field_150451_bX = named(new Block(Material.field_151573_f), "redstone_block");
    public static Block field_192443_dR = named(new BlockColored(Material.field_151576_e), "concrete");

    private static Block named(Block block, String name) { return block.setRegistryName("minecraft", name); }
}
