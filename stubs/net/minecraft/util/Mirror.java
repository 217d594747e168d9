// Stand-in for the game's net.minecraft.util.Mirror (1.12.2): the members the mod uses, plainly.
package net.minecraft.util;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    /** The rotation that turns the face into its mirror image: LEFT_RIGHT flips north/south, FRONT_BACK flips west/east. */
    public Rotation func_185800_a(EnumFacing facing) {
        EnumFacing.Axis flipped = this == LEFT_RIGHT ? EnumFacing.Axis.Z : this == FRONT_BACK ? EnumFacing.Axis.X : null;
        return facing.func_176740_k() == flipped ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }
}
