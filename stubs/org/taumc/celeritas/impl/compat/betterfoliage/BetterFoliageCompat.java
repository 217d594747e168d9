// Stand-in for Celeritas' BetterFoliageCompat: just the nested class CeleritasMaterials looks up by name.
package org.taumc.celeritas.impl.compat.betterfoliage;

import net.minecraft.block.state.IBlockState;

public class BetterFoliageCompat {
    public static class MaterialRange {
        public final int startVertex, endVertex;
        public final IBlockState state;

        public MaterialRange(int startVertex, int endVertex, IBlockState state) {
            this.startVertex = startVertex;
            this.endVertex = endVertex;
            this.state = state;
        }
    }
}
