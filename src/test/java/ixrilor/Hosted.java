package ixrilor;

import host.Console;
import host.Host;

import java.io.*;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.minecraftforge.fml.relauncher.Side;

/** Starts the stand-in host for tests: once in this JVM (surefire gives each test class its own), or as a process. */
public final class Hosted {

    private static Host host;
    private static Console console;
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

    private Hosted() {}

    /** The host of this JVM, started on the first call with these options. */
    public static Host host(Side side, String preset, String... otherMods) throws Exception {
        return host(null, side, preset, otherMods);
    }

    /** The same in a given folder (null: a new one), e.g. one with a config/ixrilor.cfg written beforehand. */
    public static Host host(File dir, Side side, String preset, String... otherMods) throws Exception {
        if (host == null) {
            if (dir == null) dir = Files.createTempDirectory("ixrilor").toFile();
            host = new Host(side, dir, preset, 4, Arrays.asList(otherMods)).start();
            console = new Console(host, new PrintStream(OUT, true, "UTF-8"));
        }
        return host;
    }

    /** The folder (null: a new one) with these lines written as its config/ixrilor.cfg, for a host to start in. */
    public static File withConfig(File dir, String config) throws IOException {
        if (dir == null) dir = Files.createTempDirectory("ixrilor").toFile();
        new File(dir, "config").mkdirs();
        Files.write(new File(dir, "config/ixrilor.cfg").toPath(), config.getBytes("UTF-8"));
        return dir;
    }

    public static Host client() throws Exception {
        return host(Side.CLIENT, "flat");
    }

    /** Runs console lines on this JVM's host and gives what they printed. */
    public static String console(String... lines) throws IOException {
        OUT.reset();
        for (String line : lines) console.execute(line);
        return OUT.toString("UTF-8");
    }

    /** Ticks up to n times, pausing after each so the water step it started (on the simulation's own thread) can finish, until done holds; whether it held. */
    public static boolean tickUntil(int n, java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < n; i++) {
            if (done.call()) return true;
            console("tick");
            Thread.sleep(3);
        }
        return done.call();
    }

    /** Starts the host as its own process, as the README does, types the lines at its console and gives its output. */
    public static String process(File dir, String options, String... lines) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), "host.Host", "--dir", dir.getPath()));
        if (!options.isEmpty()) command.addAll(Arrays.asList(options.split(" ")));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try (Writer in = new OutputStreamWriter(process.getOutputStream(), "UTF-8")) {
            for (String line : lines) in.write(line + "\n");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try (InputStream stream = process.getInputStream()) {
            for (int n; (n = stream.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        if (!process.waitFor(60, TimeUnit.SECONDS)) process.destroyForcibly();
        return out.toString("UTF-8");
    }
}
