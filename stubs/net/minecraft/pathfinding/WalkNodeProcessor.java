// Stand-in for the game's net.minecraft.pathfinding.WalkNodeProcessor (1.12.2): the node check the mod's mixin targets.
package net.minecraft.pathfinding;

import net.minecraft.block.material.Material;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;

public class WalkNodeProcessor {
    /** The kind of node a block is: water, or open (the stand-in tells no other kinds apart). */
    protected PathNodeType func_189553_b(IBlockAccess access, int x, int y, int z) {
        return access.func_180495_p(new BlockPos(x, y, z)).func_185904_a() == Material.field_151586_h ? PathNodeType.WATER : PathNodeType.OPEN;
    }
}
