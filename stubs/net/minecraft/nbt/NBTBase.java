// Stand-in for the game's net.minecraft.nbt.NBTBase (1.12.2): a tag that can write and read itself.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public abstract class NBTBase {
    /** Tag type: 9 for a list, 10 for a compound. */
    public abstract byte func_74732_a();

    abstract void write(DataOutput out) throws IOException;

    abstract void read(DataInput in) throws IOException;

    static NBTBase create(byte type) throws IOException {
        if (type == 9) return new NBTTagList();
        if (type == 10) return new NBTTagCompound();
        throw new IOException("Unknown tag type " + type);
    }
}
