/*
 * Runs the Bootrom main class as a separate JVM against stubs/bootrom_device.py, a Python script
 * that serves a ROM line at a path inside the temp directory. rom() starts the script and waits
 * for its first output line, and only then does bootrom() launch Bootrom on that path. loader()
 * writes a seeded random image, runs the upload, and compares the image with the file the script
 * writes through --out. The script process is shared per test in the rom field, and stopRom()
 * kills it after each test.
 */
package org.raldadex.lotool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs Bootrom as its users do, a child java process, against the BootROM stand-in in stubs/. */
class BootromTest {

    @TempDir
    Path dir;

    /**
     * Set only by rom(); tests that never call it, such as the argument checks, leave it null.
     */
    private Process rom;

    @AfterEach
    void stopRom() {
        if (rom != null) rom.destroy();
    }

    /** Starts stubs/bootrom_device.py with the given flags and returns its line's path. */
    private String rom(String... flags) throws Exception {
        String path = dir.resolve("rom").toString();
        List<String> cmd = new ArrayList<>(List.of("python3", "stubs/bootrom_device.py", path,
                "--out", dir.resolve("out.img").toString()));
        cmd.addAll(List.of(flags));
        rom = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Blocks until the script prints its first line, so Bootrom never starts before the script
        // is running.
        assertNotNull(new BufferedReader(new InputStreamReader(rom.getInputStream())).readLine());
        return path;
    }

    /** Runs Bootrom, with stubs/ first on PATH for cu, and returns "exit N" and its output. */
    private String bootrom(String... args) throws Exception {
        // Uses the JDK that runs the tests and the classes in target/classes, so the main sources
        // must be compiled first.
        List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", "target/classes", "org.raldadex.lotool.Bootrom"));
        cmd.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().put("PATH", Paths.get("stubs").toAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        Process p = pb.start();
        // Reads all merged output before waitFor, so the child cannot stall on a full pipe while
        // the test waits for it to exit.
        String out = new String(p.getInputStream().readAllBytes());
        return "exit " + p.waitFor() + "\n" + out;
    }

    /** Uploads a 3000-byte image to the ROM on dev and checks that it arrived whole. */
    private String loader(String dev, String... options) throws Exception {
        byte[] image = new byte[3000];
        new Random(7).nextBytes(image);
        Path file = Files.write(dir.resolve("loader.img"), image);
        List<String> args = new ArrayList<>(List.of(dev, "loader", file.toString(), "--wait=1000"));
        args.addAll(List.of(options));
        String out = bootrom(args.toArray(new String[0]));
        assertTrue(out.startsWith("exit 0") && out.contains("TAIL ack"), out);
        // Bootrom must report success before the script's loaded line appears in the merged
        // output.
        assertTrue(out.indexOf("sendLoader result: true") < out.indexOf("[ROM] loaded size=3000"), out);
        assertArrayEquals(image, Files.readAllBytes(dir.resolve("out.img")));
        return out;
    }

    @Test
    void idlePrintsRomText() throws Exception {
        String out = bootrom("raw:" + rom(), "idle", "--wait=2500");
        assertTrue(out.startsWith("exit 0") && out.contains("[ROM] BOOTROM"), out);
    }

    @Test
    void loaderUploadsToTheGivenAddress() throws Exception {
        String out = loader("raw:" + rom(), "--addr=0x80000000");
        assertTrue(out.contains("HEAD ack  size=3000 addr=0x80000000\nDATA ack  (3 frames)\n"), out);
        assertTrue(out.contains("[ROM] loaded size=3000 addr=0x80000000 "), out);
    }

    @Test
    void loaderResendsAFrameTheRomRefuses() throws Exception {
        String out = loader("raw:" + rom("--noise"));
        // With --noise the script refuses one frame, and the upload must still end with all 3
        // frames acked.
        assertTrue(out.contains("NAK(0x55) — resending\nDATA ack  (3 frames)"), out);
    }

    @Test
    void loaderRunsThroughCu() throws Exception {
        String out = loader("cu:" + rom(), "--baud=57600");
        // (?s) lets .* span newlines, so this checks that both Bootrom and the script report baud
        // 57600.
        assertTrue(out.matches("(?s).*mode=cu baud=57600\n.*\\[ROM] loaded [^\n]* baud=57600\n.*"), out);
    }

    @Test
    void argumentMistakesExitOne() throws Exception {
        // With no arguments, Bootrom exits 1 and prints its usage text.
        assertTrue(bootrom().startsWith("exit 1\nUsage: Bootrom"));
        String out = bootrom("raw:/dev/null", "loader");
        assertTrue(out.startsWith("exit 1") && out.contains("loader needs < file>"), out);
        out = bootrom("raw:/dev/null", "flash");
        assertTrue(out.startsWith("exit 1") && out.contains("unknown: flash"), out);
    }
}
