/*
 * Checks with ASM that the vanilla mixins, their two JSON configs and the game's classes agree.
 * Names quoted inside the configs' arrays must match the top-level class files in
 * ixrilor/mixin/vanilla one to one. For each mixin, the @Mixin target is read, and every name its
 * member annotations reference is looked up among the fields and methods its owner declares. These
 * names are an injector's method, an accessor's or invoker's value, or an @At invocation target.
 * Misses are collected and asserted together, so one run reports them all.
 */
package ixrilor;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * The mixin jobs as far as they can be checked here: every vanilla mixin is listed
 * in a shipped config, and what its annotations name (targets, invoked members, accessors) is declared by the game's
 * class under the name the game has at run time, as the stand-ins carry it; with no refmap, Mixin finds nothing else.
 */
public class MixinConfigTest {

    /**
     * Reads the class file from the classpath without method bodies, since only declarations are
     * needed; returns null when no such class file exists.
     */
    private static ClassNode node(String internalName) throws Exception {
        try (InputStream in = MixinConfigTest.class.getResourceAsStream("/" + internalName + ".class")) {
            if (in == null) return null;
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            return node;
        }
    }

    /**
     * Matches by simple name only and ignores descriptors, so an overload with the right name
     * counts.
     */
    private static boolean declares(String owner, String name) throws Exception {
        ClassNode node = node(owner);
        assertNotNull("no class " + owner, node);
        for (MethodNode m : node.methods) if (m.name.equals(name)) return true;
        for (FieldNode f : node.fields) if (f.name.equals(name)) return true;
        return false;
    }

    /**
     * ASM leaves an annotation list null when there are none, so both lists are merged into one
     * that may be empty.
     */
    private static List<AnnotationNode> annotations(List<AnnotationNode> visible, List<AnnotationNode> invisible) {
        List<AnnotationNode> all = new ArrayList<>();
        if (visible != null) all.addAll(visible);
        if (invisible != null) all.addAll(invisible);
        return all;
    }

    /**
     * ASM stores annotation values as one flat list alternating name and value, hence the step of
     * two; an absent key gives null.
     */
    private static Object value(AnnotationNode a, String key) {
        for (int i = 0; a.values != null && i < a.values.size(); i += 2) if (a.values.get(i).equals(key)) return a.values.get(i + 1);
        return null;
    }

    /**
     * Turns an absent value into an empty list and a single value into a one-element list, so
     * attributes given either way can be iterated alike.
     */
    private static List<?> list(Object o) {
        return o == null ? Collections.emptyList() : o instanceof List ? (List<?>) o : Collections.singletonList(o);
    }

    @Test
    public void everyMixinIsListedAndNamesMembersTheGameDeclares() throws Exception {
        Set<String> listed = new TreeSet<>();
        List<String> missing = new ArrayList<>();
        for (String config : new String[] {"mixins.ixrilor.json", "mixins.ixrilor.entity.json"}) {
            String json = new String(Files.readAllBytes(Paths.get(MixinConfigTest.class.getResource("/" + config).toURI())), "UTF-8");
            assertTrue(config, json.contains("\"package\": \"ixrilor.mixin.vanilla\""));
            Matcher array = Pattern.compile("\\[([^\\]]*)\\]").matcher(json);
            while (array.find()) {
                // A name seen twice, in either config, fails at once.
                Matcher name = Pattern.compile("\"(\\w+)\"").matcher(array.group(1));
                while (name.find()) assertTrue("listed twice: " + name.group(1), listed.add(name.group(1)));
            }
        }
        Set<String> present = new TreeSet<>();
        // Names containing $ are skipped so nested classes do not count; 6 is the length of
        // .class.
        for (String f : new File(MixinConfigTest.class.getResource("/ixrilor/mixin/vanilla").toURI()).list())
            if (f.endsWith(".class") && !f.contains("$")) present.add(f.substring(0, f.length() - 6));
        assertEquals(present, listed);

        for (String mixin : listed) {
            ClassNode node = node("ixrilor/mixin/vanilla/" + mixin);
            AnnotationNode at = null;
            for (AnnotationNode a : annotations(node.visibleAnnotations, node.invisibleAnnotations))
                if (a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")) at = a;
            assertNotNull(mixin + " has no @Mixin", at);
            String target = ((Type) list(value(at, "value")).get(0)).getInternalName();
            for (MethodNode m : node.methods) {
                for (AnnotationNode a : annotations(m.visibleAnnotations, m.invisibleAnnotations)) {
                    List<Object> names = new ArrayList<>(list(value(a, "method")));
                    if (a.desc.endsWith("/gen/Accessor;") || a.desc.endsWith("/gen/Invoker;")) names.add(value(a, "value"));
                    for (Object n : names) {
                        // Everything from the opening parenthesis on is cut off, leaving the bare
                        // member name.
                        String name = ((String) n).replaceFirst("\\(.*", "");
                        if (!name.equals("<init>") && !declares(target, name)) missing.add(mixin + ": " + target + "." + name);
                    }
                    for (Object point : list(value(a, "at"))) {
                        String invoked = (String) value((AnnotationNode) point, "target");
                        if (invoked == null) continue;
                        // The target must begin with an owner descriptor followed by the member
                        // name, as in Lowner;name(...).
                        Matcher owner = Pattern.compile("L([\\w/]+);(\\w+)").matcher(invoked);
                        assertTrue(invoked, owner.lookingAt());
                        if (!declares(owner.group(1), owner.group(2))) missing.add(mixin + ": invokes " + invoked);
                    }
                }
            }
        }
        assertEquals(Collections.emptyList(), missing);
    }
}
