// Stand-in for the game's net.minecraft.client.renderer.GlStateManager (1.12.2): no real GL; state calls are no-ops,
// display lists are recorded (the vertices compiled into each, and how often they are called).
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GlStateManager {
    /** Live display lists: id -> vertices compiled into it, each {x, y, z, u, v, r, g, b, a, sky, block}. */
    private static final Map<Integer, List<float[]>> LISTS = new TreeMap<>();
    private static int nextList = 1;
    private static int compiling;
    private static int matrixDepth;
    private static long listCalls;
    private static long drawnQuads;

    public enum SourceFactor { ONE, SRC_ALPHA }

    public enum DestFactor { ONE_MINUS_SRC_ALPHA, ZERO }

    static synchronized int genLists(int range) {
        int first = nextList;
        nextList += range;
        for (int i = first; i < nextList; i++) LISTS.put(i, new ArrayList<>());
        return first;
    }

    static synchronized void deleteLists(int list, int range) {
        for (int i = list; i < list + range; i++) LISTS.remove(i);
    }

    /** Takes the vertices of one draw: into the list being compiled, else counted as drawn now. */
    static synchronized void draw(List<float[]> vertices) {
        if (compiling != 0) LISTS.computeIfAbsent(compiling, k -> new ArrayList<>()).addAll(vertices);
        else drawnQuads += vertices.size() / 4;
    }

    public static synchronized void func_187423_f(int list, int mode) {
        if (compiling != 0) throw new IllegalStateException("glNewList inside list " + compiling);
        compiling = list;
        LISTS.put(list, new ArrayList<>());
    }

    public static synchronized void func_187415_K() {
        if (compiling == 0) throw new IllegalStateException("glEndList without glNewList");
        compiling = 0;
    }

    public static synchronized void func_179148_o(int list) {
        listCalls++;
        List<float[]> v = LISTS.get(list);
        if (v != null) drawnQuads += v.size() / 4;
    }

    public static void func_179094_E() { matrixDepth++; }

    public static void func_179121_F() {
        if (--matrixDepth < 0) throw new IllegalStateException("matrix stack underflow");
    }

    public static void func_179137_b(double x, double y, double z) { }

    public static void func_179147_l() { }

    public static void func_179084_k() { }

    public static void func_187428_a(SourceFactor srcColor, DestFactor dstColor, SourceFactor srcAlpha, DestFactor dstAlpha) { }

    public static void func_179126_j() { }

    public static void func_179132_a(boolean flag) { }

    public static void func_179089_o() { }

    public static void func_179103_j(int mode) { }

    public static void func_179131_c(float r, float g, float b, float a) { }

    public static void func_179106_n() { }

    // Read-outs for the host.
    public static synchronized int listCount() { return LISTS.size(); }

    public static synchronized List<Integer> listIds() { return new ArrayList<>(LISTS.keySet()); }

    /** Quads compiled into a list, or -1 when no such list is live. */
    public static synchronized int listQuads(int list) {
        List<float[]> v = LISTS.get(list);
        return v == null ? -1 : v.size() / 4;
    }

    public static synchronized List<float[]> listVertices(int list) {
        List<float[]> v = LISTS.get(list);
        return v == null ? Collections.<float[]>emptyList() : new ArrayList<>(v);
    }

    public static synchronized long listCalls() { return listCalls; }

    /** Quads drawn so far, by list calls and by immediate draws. */
    public static synchronized long drawnQuads() { return drawnQuads; }

    public static int matrixDepth() { return matrixDepth; }
}
