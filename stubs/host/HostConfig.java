// Stand-in host: Forge's config files for @Config classes, in a plain format of its own (config/<modid>.cfg, "category.option=value").
package host;

import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.*;
import net.minecraftforge.common.config.Config;

class HostConfig {
    private final File dir;
    private final Map<String, Class<?>> classes = new LinkedHashMap<>();
    /** The values as the config file (or the config screen) holds them, by modid then "category.option". */
    private final Map<String, Map<String, String>> values = new LinkedHashMap<>();

    HostConfig(File dir) { this.dir = dir; }

    void add(String modid, Class<?> c) { classes.put(modid, c); }

    /** Each option's field: a public static category object's public field. */
    private static Map<String, Field[]> options(Class<?> c) {
        Map<String, Field[]> out = new LinkedHashMap<>();
        for (Field cat : c.getFields()) {
            // Only fields of a static category object count; Forge also makes the class's own
            // static fields options.
            if (!Modifier.isStatic(cat.getModifiers())) continue;
            for (Field opt : cat.getType().getFields()) {
                if (!Modifier.isStatic(opt.getModifiers())) out.put(cat.getName() + "." + opt.getName(), new Field[] {cat, opt});
            }
        }
        return out;
    }

    /** Reads each mod's file where there is one, fills what it lacks from the defaults, applies it and writes it back. */
    void load() throws Exception {
        for (Map.Entry<String, Class<?>> e : classes.entrySet()) {
            Map<String, String> v = new LinkedHashMap<>();
            for (Map.Entry<String, Field[]> o : options(e.getValue()).entrySet()) v.put(o.getKey(), text(read(o.getValue())));
            File file = new File(dir, e.getKey() + ".cfg");
            if (file.isFile()) {
                for (String line : java.nio.file.Files.readAllLines(file.toPath())) {
                    int eq = line.indexOf('=');
                    if (!line.startsWith("#") && eq > 0 && v.containsKey(line.substring(0, eq).trim())) v.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
            values.put(e.getKey(), v);
            sync(e.getKey());
        }
        save();
    }

    void set(String modid, String key, String value) {
        Map<String, String> v = values.get(modid);
        if (v == null || !v.containsKey(key)) throw new IllegalArgumentException("No option " + key + " in " + modid);
        v.put(key, value);
    }

    /** ConfigManager.sync: the held values go into the fields. */
    void sync(String modid) {
        Class<?> c = classes.get(modid);
        if (c == null) return;
        try {
            for (Map.Entry<String, Field[]> o : options(c).entrySet()) {
                Field[] f = o.getValue();
                f[1].set(f[0].get(null), parse(f[1], values.get(modid).get(o.getKey())));
            }
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    void save() throws IOException {
        dir.mkdirs();
        for (Map.Entry<String, Class<?>> e : classes.entrySet()) {
            try (PrintWriter out = new PrintWriter(new File(dir, e.getKey() + ".cfg"), "UTF-8")) {
                for (Map.Entry<String, Field[]> o : options(e.getValue()).entrySet()) {
                    Config.Comment comment = o.getValue()[1].getAnnotation(Config.Comment.class);
                    if (comment != null) for (String line : comment.value()) out.println("# " + line);
                    out.println(o.getKey() + "=" + values.get(e.getKey()).get(o.getKey()));
                }
            }
        }
    }

    private static Object read(Field[] f) throws IllegalAccessException { return f[1].get(f[0].get(null)); }

    private static String text(Object value) {
        if (value instanceof int[]) return Arrays.toString((int[]) value).replaceAll("[\\[\\] ]", "");
        if (value instanceof String[]) return String.join(",", (String[]) value);
        return String.valueOf(value);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object parse(Field f, String s) {
        Class<?> t = f.getType();
        if (t == boolean.class) return Boolean.parseBoolean(s);
        if (t == int.class) return Integer.parseInt(s);
        if (t == double.class) return Double.parseDouble(s);
        if (t == String.class) return s;
        if (t.isEnum()) return Enum.valueOf((Class<? extends Enum>) t, s);
        String[] parts = s.isEmpty() ? new String[0] : s.split(",");
        if (t == String[].class) return parts;
        int[] ints = new int[parts.length];
        for (int i = 0; i < parts.length; i++) ints[i] = Integer.parseInt(parts[i].trim());
        return ints;
    }
}
