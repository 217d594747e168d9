// Stand-in for the game's net.minecraft.nbt.NBTTagCompound (1.12.2): the members the mod uses, plainly.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class NBTTagCompound extends NBTBase {
    // Values are Integer (type 3), Long (4), int[] (11) or an NBTBase (9 list, 10 compound).
    private final Map<String, Object> map = new LinkedHashMap<>();

    @Override public byte func_74732_a() { return 10; }

    public void func_74768_a(String key, int value) { map.put(key, value); }
    public void func_74772_a(String key, long value) { map.put(key, value); }
    public void func_74783_a(String key, int[] value) { map.put(key, value); }
    public void func_74782_a(String key, NBTBase value) { map.put(key, value); }

    /**
     * Reads only an int; the game's getter also converts any other number tag stored under the
     * key, where this gives 0.
     */
    public int func_74762_e(String key) { Object v = map.get(key); return v instanceof Integer ? (Integer) v : 0; }
    public long func_74763_f(String key) { Object v = map.get(key); return v instanceof Long ? (Long) v : 0L; }
    public int[] func_74759_k(String key) { Object v = map.get(key); return v instanceof int[] ? (int[]) v : new int[0]; }

    /** The list under key whose elements have the given type, or an empty list. */
    public NBTTagList func_150295_c(String key, int type) {
        Object v = map.get(key);
        if (v instanceof NBTTagList) {
            NBTTagList list = (NBTTagList) v;
            if (list.func_74745_c() == 0 || list.elementType == type) return list;
        }
        return new NBTTagList();
    }

    @Override void write(DataOutput out) throws IOException {
        // Writes a count, then name, type and value for each entry; the game writes the type
        // before the name and ends with a zero byte.
        out.writeInt(map.size());
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.writeUTF(e.getKey());
            Object v = e.getValue();
            if (v instanceof Integer) { out.writeByte(3); out.writeInt((Integer) v); }
            else if (v instanceof Long) { out.writeByte(4); out.writeLong((Long) v); }
            else if (v instanceof int[]) {
                int[] a = (int[]) v;
                out.writeByte(11);
                out.writeInt(a.length);
                for (int x : a) out.writeInt(x);
            } else {
                NBTBase tag = (NBTBase) v;
                out.writeByte(tag.func_74732_a());
                tag.write(out);
            }
        }
    }

    @Override void read(DataInput in) throws IOException {
        map.clear();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            String key = in.readUTF();
            byte type = in.readByte();
            if (type == 3) map.put(key, in.readInt());
            else if (type == 4) map.put(key, in.readLong());
            else if (type == 11) {
                int[] a = new int[in.readInt()];
                for (int j = 0; j < a.length; j++) a[j] = in.readInt();
                map.put(key, a);
            } else {
                NBTBase tag = create(type);
                tag.read(in);
                map.put(key, tag);
            }
        }
    }
}
