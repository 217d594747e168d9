// Stand-in for the game's net.minecraft.nbt.CompressedStreamTools (1.12.2): gzip'd binary compounds (own format).
package net.minecraft.nbt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class CompressedStreamTools {
    public static NBTTagCompound func_74796_a(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new GZIPInputStream(in));
        NBTTagCompound tag = new NBTTagCompound();
        tag.read(data);
        return tag;
    }

    public static void func_74799_a(NBTTagCompound tag, OutputStream out) throws IOException {
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        DataOutputStream data = new DataOutputStream(gzip);
        tag.write(data);
        data.flush();
        // Leaves the caller's stream open, whereas the game's method closes it.
        gzip.finish();
    }
}
