// Stand-in for the game's net.minecraft.block.state.BlockStateContainer (1.12.2): every combination of a block's property values, each one state object.
package net.minecraft.block.state;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.block.properties.IProperty;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;

public class BlockStateContainer {
    private final Block block;
    private final List<IProperty<?>> properties;
    private final Map<IProperty<?>, Integer> positions = new IdentityHashMap<>();
    private final List<List<?>> values = new ArrayList<>();
    // State index = sum of (value index * stride) over the properties.
    private final int[] strides;
    private final StateImplementation[] states;

    public BlockStateContainer(Block block, IProperty<?>... properties) {
        this.block = block;
        // Keeps the order the properties were given in, while the game sorts them by name, which
        // sets the order of func_177227_a and of toString.
        this.properties = Collections.unmodifiableList(Arrays.asList(properties.clone()));
        this.strides = new int[properties.length];
        int count = 1;
        for (int i = 0; i < properties.length; i++) {
            // No check on property names or on properties with a single value here, unlike the
            // game, which rejects badly named or single-valued properties.
            if (positions.put(properties[i], i) != null) throw new IllegalArgumentException("Duplicate property " + properties[i]);
            values.add(new ArrayList<>(properties[i].func_177700_c()));
            strides[i] = count;
            count *= values.get(i).size();
        }
        states = new StateImplementation[count];
        for (int i = 0; i < count; i++) states[i] = new StateImplementation(this, i);
    }

    /** The state holding the first allowed value of every property. */
    public IBlockState func_177621_b() { return states[0]; }

    /**
     * The game asks separate block methods for full block, opaque cube and normal cube, while here
     * all three ask func_149662_c.
     */
    public static class StateImplementation implements IBlockState {
        private final BlockStateContainer container;
        private final int index;

        StateImplementation(BlockStateContainer container, int index) { this.container = container; this.index = index; }

        private int position(IProperty<?> property) {
            Integer p = container.positions.get(property);
            if (p == null) throw new IllegalArgumentException("Cannot use property " + property + " on " + container.block);
            return p;
        }

        private int valueIndex(int p) { return index / container.strides[p] % container.values.get(p).size(); }

        @Override public Collection<IProperty<?>> func_177227_a() { return container.properties; }

        @Override public <T extends Comparable<T>> T func_177229_b(IProperty<T> property) {
            int p = position(property);
            return property.func_177699_b().cast(container.values.get(p).get(valueIndex(p)));
        }

        @Override public <T extends Comparable<T>, V extends T> IBlockState func_177226_a(IProperty<T> property, V value) {
            int p = position(property);
            int v = container.values.get(p).indexOf(value);
            if (v < 0) throw new IllegalArgumentException("Cannot set " + property + " to " + value + " on " + container.block);
            return container.states[index + (v - valueIndex(p)) * container.strides[p]];
        }

        @Override public Block func_177230_c() { return container.block; }
        @Override public Material func_185904_a() { return container.block.func_149688_o(this); }
        @Override public IBlockState func_185899_b(IBlockAccess world, BlockPos pos) { return container.block.func_176221_a(this, world, pos); }
        @Override public AxisAlignedBB func_185900_c(IBlockAccess world, BlockPos pos) { return container.block.func_185496_a(this, world, pos); }
        // Full block, opaque cube and normal cube coincide for the stand-in blocks.
        @Override public boolean func_185913_b() { return container.block.func_149662_c(this); }
        @Override public boolean func_185914_p() { return container.block.func_149662_c(this); }
        @Override public boolean func_185915_l() { return container.block.func_149662_c(this); }
        @Override public IBlockState func_185907_a(Rotation rotation) { return container.block.func_185499_a(this, rotation); }
        @Override public BlockFaceShape func_193401_d(IBlockAccess world, BlockPos pos, EnumFacing face) {
            return container.block.func_193383_a(world, this, pos, face);
        }
        @Override public int getLightOpacity(IBlockAccess world, BlockPos pos) { return container.block.getLightOpacity(this, world, pos); }

        /**
         * Lowercases each value's toString, while the game prints each value through the
         * property's own naming method.
         */
        @Override public String toString() {
            StringBuilder s = new StringBuilder(String.valueOf(container.block.getRegistryName()));
            for (int p = 0; p < container.properties.size(); p++) {
                s.append(p == 0 ? '[' : ',').append(container.properties.get(p).func_177701_a()).append('=')
                    .append(String.valueOf(container.values.get(p).get(valueIndex(p))).toLowerCase());
            }
            return container.properties.isEmpty() ? s.toString() : s.append(']').toString();
        }
    }
}
