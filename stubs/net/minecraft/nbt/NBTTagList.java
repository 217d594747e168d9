// Stand-in for the game's net.minecraft.nbt.NBTTagList (1.12.2): the members the mod uses, plainly.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NBTTagList extends NBTBase {
    private final List<NBTBase> tags = new ArrayList<>();
    /** Type of the elements, 0 while empty; elements of another type are not added. */
    byte elementType;

    @Override public byte func_74732_a() { return 9; }

    public void func_74742_a(NBTBase tag) {
        if (elementType != 0 && elementType != tag.func_74732_a()) return;
        elementType = tag.func_74732_a();
        tags.add(tag);
    }

    public int func_74745_c() { return tags.size(); }

    /** The compound at index i, or an empty one when there is none. */
    public NBTTagCompound func_150305_b(int i) {
        NBTBase tag = i >= 0 && i < tags.size() ? tags.get(i) : null;
        return tag instanceof NBTTagCompound ? (NBTTagCompound) tag : new NBTTagCompound();
    }

    @Override void write(DataOutput out) throws IOException {
        out.writeByte(elementType);
        out.writeInt(tags.size());
        for (NBTBase tag : tags) tag.write(out);
    }

    @Override void read(DataInput in) throws IOException {
        tags.clear();
        elementType = in.readByte();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            NBTBase tag = create(elementType);
            tag.read(in);
            tags.add(tag);
        }
    }
}
