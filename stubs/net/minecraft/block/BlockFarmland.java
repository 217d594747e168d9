// Stand-in for the game's net.minecraft.block.BlockFarmland (1.12.2): the type, and its check for water nearby.
package net.minecraft.block;

import net.minecraft.block.material.Material;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public class BlockFarmland extends Block {
    public BlockFarmland() { super(Material.field_151578_c); }

    /** Water within 4 blocks around, at its level or one above. */
    private boolean func_176530_e(World world, BlockPos pos) {
        for (int x = -4; x <= 4; x++) for (int y = 0; y <= 1; y++) for (int z = -4; z <= 4; z++)
            if (world.func_180495_p(pos.func_177982_a(x, y, z)).func_185904_a() == Material.field_151586_h) return true;
        return false;
    }
}
