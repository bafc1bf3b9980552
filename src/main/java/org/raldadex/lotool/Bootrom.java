package org.raldadex.lotool;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Bare-metal test of the BootROM serial path.
 *
 *   java -cp target/... org.raldadex.lotool.Bootrom cu:/dev/cuaU0 idle
 *   java -cp target/... org.raldadex.lotool.Bootrom cu:/dev/cuaU0 loader /path/loader.img
 *   java -cp target/... org.raldadex.lotool.Bootrom raw:/dev/cuaU0 idle
 *
 * idle  -> open port, drain for --wait ms (default 3s), print anything BootROM sends
 *          unprompted.
 * loader -> open port, send a loader image via the head/data/tail frame
 *          protocol, then drain for --wait ms.
 */
public class Bootrom {

    public static void main(String[] args) throws Exception {
        String dev = null;
        String mode = "cu";          // cu | raw
        String action = null;
        String loaderPath = null;
        long loadAddr = 0x40000000L; // default load address
        long listenMs = 3000;
        int baud = 115200;

        // Positional arguments fill device, action, then loader path in that order. A cu: or raw:
        // argument sets device and mode wherever it appears, and any extra positional replaces the
        // loader path.
        for (String a : args) {
            // Long.decode accepts 0x-prefixed hex, so --addr=0x80000000 works.
            if (a.startsWith("--addr="))      loadAddr = Long.decode(a.substring(7));
            else if (a.startsWith("--wait=")) listenMs = Long.parseLong(a.substring(7));
            else if (a.startsWith("--baud=")) baud = Integer.parseInt(a.substring(7));
            else if (a.startsWith("cu:"))     { dev = a.substring(3); mode = "cu"; }
            else if (a.startsWith("raw:"))    { dev = a.substring(4); mode = "raw"; }
            else if (dev == null)             dev = a;
            else if (action == null)          action = a;
            else                              loaderPath = a;
        }
        if (dev == null || action == null) {
            System.err.println("Usage: Bootrom cu:/dev/cuaU0|raw:/dev/x idle [--wait=ms] | loader < file> [--addr=0x..]");
            System.exit(1);
        }

        SerialBoot boot = "raw".equals(mode) ? SerialBoot.viaRaw(dev) : SerialBoot.viaCu(dev, baud);
        // Closing on shutdown stops the cu child process and releases the port even when the run
        // ends with Ctrl-C.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> { try { boot.close(); } catch (Exception ignored) {} }));

        System.out.println("# dev=" + dev + " mode=" + mode + " baud=" + baud);
        if ("idle".equals(action)) {
            System.out.println("# idle " + listenMs + " ms — power-cycle the board now");
            boot.drain(listenMs);
        } else if ("loader".equals(action)) {
            if (loaderPath == null) { System.err.println("loader needs < file>"); System.exit(1); }
            // 300 is the per-reply silence window in ms before a frame is resent.
            boolean ok = boot.sendLoader(loadAddr, Files.readAllBytes(Paths.get(loaderPath)), 300);
            System.out.println("sendLoader result: " + ok);
            boot.drain(listenMs);
        } else {
            System.err.println("unknown: " + action);
            System.exit(1);
        }
    }
}
