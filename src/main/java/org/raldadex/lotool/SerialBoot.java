package org.raldadex.lotool;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Minimal BootROM serial sender using a three-frame head/data/tail transfer.
 * Each frame is resent until the ROM answers 0xaa (ack); 0x55 (NAK) triggers a resend.
 *
 * Checksum: CRC-16 (poly 0x1021, init 0). 14-byte "head" frame layout (offsets):
 *   0-3   fe 00 ff 01  (magic)
 *   4-7   image size (BE32)
 *   8-11  load address (BE32)
 *  12-13  CRC over bytes [0..11]
 *
 * Data frame layout:
 *   0    da
 *   1    seq   (0..n-1)
 *   2    ~seq  (inverted seq)
 *   3..  data (up to 1024 bytes)
 *   last 2 bytes: CRC over tag+seq+inv+data
 *
 * Tail frame: ed <seq> <~seq> + CRC — same shape as data but tag 0xed, no payload.
 */
public class SerialBoot {

    private InputStream in;
    private OutputStream out;
    private Process proc;
    private int seq = 0;

    private static final int[] crcTable = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            // Entry i is the CRC register after byte i has gone through eight rounds of the
            // polynomial.
            int c = i << 8;
            for (int j = 0; j < 8; j++) {
                if ((c & 0x8000) != 0) c = (c << 1) ^ 0x1021;
                else c <<= 1;
            }
            crcTable[i] = c & 0xffff;
        }
    }

    public static SerialBoot viaRaw(String dev) throws IOException {
        SerialBoot b = new SerialBoot();
        b.in = new FileInputStream(dev);
        // Append mode keeps FileOutputStream from truncating the path on open.
        b.out = new FileOutputStream(dev, true);
        return b;
    }

    public static SerialBoot viaCu(String dev, int baud) throws IOException {
        SerialBoot b = new SerialBoot();
        b.proc = new ProcessBuilder("cu", "-l", dev, "-s", String.valueOf(baud), "-e", "-o").start();
        b.in = b.proc.getInputStream();
        b.out = b.proc.getOutputStream();
        // Give cu time to open the line.
        try { Thread.sleep(600); } catch (InterruptedException ignored) {}
        return b;
    }

    /** CRC-16 (poly 0x1021, init 0) over the first len bytes of buf. */
    public static int crc16(byte[] buf, int len) {
        int crc = 0;
        for (int i = 0; i < len; i++) {
            // Bits above 16 build up in crc but only move left, so they never reach the table
            // index or the low 16 bits. The final mask drops them.
            crc = (crc << 8 | (buf[i] & 0xff)) ^ crcTable[(crc >> 8) & 0xff];
        }
        // Flush the register with two zero bytes.
        for (int i = 0; i < 2; i++) {
            crc = (crc << 8) ^ crcTable[(crc >> 8) & 0xff];
        }
        return crc & 0xffff;
    }

    /** Build the 14-byte head frame for a given loader size and load address. */
    public byte[] headFrame(int imageSize, long loadAddr) {
        byte[] frame = new byte[14];
        frame[0] = (byte) 0xfe; frame[1] = 0x00; frame[2] = (byte) 0xff; frame[3] = 0x01;
        putBE32(frame, 4, imageSize);    // data_length
        // Only the low 32 bits of the address are sent, so 0x140000000 goes out as 0x40000000.
        putBE32(frame, 8, (int) (loadAddr & 0xffffffffL)); // load address
        int crc = crc16(frame, 12);
        frame[12] = (byte) (crc >>> 8);
        frame[13] = (byte) (crc & 0xff);
        return frame;
    }

    /** Build a data frame for a given sequence number. */
    public byte[] dataFrame(int seq, byte[] chunk) {
        // The frame is tag, seq and inverted seq, then the chunk, then two CRC bytes, so a
        // 1024-byte chunk gives a 1029-byte frame.
        byte[] frame = new byte[chunk.length + 5];
        frame[0] = (byte) 0xda;
        // Only the low byte of seq is sent, so block 256 carries seq 0 again.
        frame[1] = (byte) seq;
        frame[2] = (byte) (~seq & 0xff);
        System.arraycopy(chunk, 0, frame, 3, chunk.length);
        int crc = crc16(frame, chunk.length + 3);
        frame[chunk.length + 3] = (byte) (crc >>> 8);
        frame[chunk.length + 4] = (byte) (crc & 0xff);
        return frame;
    }

    /** Build a tail frame with the given (already-advanced) sequence number. */
    public byte[] tailFrame(int seq) {
        byte[] frame = new byte[5];
        frame[0] = (byte) 0xed;
        frame[1] = (byte) seq;
        frame[2] = (byte) (~seq & 0xff);
        int crc = crc16(frame, 3);
        frame[3] = (byte) (crc >>> 8);
        frame[4] = (byte) (crc & 0xff);
        return frame;
    }

    /**
     * Send a frame repeatedly until 0xaa (ack) arrives or retryMs elapses. 0x55 triggers a resend;
     * other bytes are collected as text. A resend also happens after maxWaitMs without any reply.
     */
    public boolean sendFrame(byte[] frame, long retryMs, long maxWaitMs) throws IOException {
        long deadline = System.currentTimeMillis() + retryMs;
        StringBuilder text = new StringBuilder();
        // Each pass rewrites the whole frame. A NAK or maxWaitMs of silence ends a pass, and
        // retryMs bounds all passes together.
        while (System.currentTimeMillis() < deadline) {
            out.write(frame); out.flush();
            long waitDeadline = System.currentTimeMillis() + maxWaitMs;
            while (System.currentTimeMillis() < Math.min(waitDeadline, deadline)) {
                if (in.available() > 0) {
                    int b = in.read() & 0xff;
                    if (b == 0xaa) { flushText(text); return true; }
                    if (b == 0x55) { flushText(text); System.out.println("  NAK(0x55) — resending"); break; }
                    if (b >= 32 && b < 127) text.append((char) b);
                    else text.append('.');
                    // Any byte other than ack or NAK restarts the silence window, so steady ROM
                    // output can hold off a resend until the overall deadline.
                    waitDeadline = System.currentTimeMillis() + maxWaitMs;
                } else {
                    try { Thread.sleep(2); } catch (InterruptedException e) { break; }
                }
            }
        }
        flushText(text);
        return false;
    }

    private void flushText(StringBuilder text) {
        if (text.length() > 0) { System.out.println("[ROM text] " + text); text.setLength(0); }
    }

    /**
     * Upload a loader image as a head frame, 1024-byte data frames and a tail frame.
     * Returns true once the tail frame is acknowledged.
     */
    public boolean sendLoader(long loadAddr, byte[] image, long maxWaitMs) throws IOException {
        int blkSize = 1024;
        // Ceiling division turns a 2500-byte image into 3 blocks of 1024, 1024 and 452 bytes. An
        // empty image gives no data frames and a tail with seq 0.
        int nblk = (image.length + blkSize - 1) / blkSize;

        // Each frame gets up to 30 s of resends, and the first frame left without an ack aborts
        // the upload.
        if (!sendFrame(headFrame(image.length, loadAddr), 30000, maxWaitMs)) {
            System.out.println("HEAD no ack"); return false;
        }
        System.out.println("HEAD ack  size=" + image.length + " addr=0x" + Long.toHexString(loadAddr));

        for (int i = 0; i < nblk; i++) {
            int off = i * blkSize;
            int len = Math.min(blkSize, image.length - off);
            byte[] chunk = Arrays.copyOfRange(image, off, off + len);
            if (!sendFrame(dataFrame(i, chunk), 30000, maxWaitMs)) {
                System.out.println("DATA[" + i + "] no ack"); return false;
            }
        }
        System.out.println("DATA ack  (" + nblk + " frames)");

        // The tail seq is one past the last data frame. Its reply wait is fixed at 300 ms instead
        // of maxWaitMs.
        if (!sendFrame(tailFrame(nblk), 30000, 300)) {
            System.out.println("TAIL no ack"); return false;
        }
        System.out.println("TAIL ack — ROM should execute uploaded code now");
        return true;
    }

    /** Drain incoming bytes for up to durationMs, pretty-printing anything readable. */
    public void drain(long durationMs) throws IOException {
        long deadline = System.currentTimeMillis() + durationMs;
        StringBuilder text = new StringBuilder();
        while (System.currentTimeMillis() < deadline) {
            if (in.available() > 0) {
                int b = in.read() & 0xff;
                if (b >= 32 && b < 127) {
                    text.append((char) b);
                } else if (b == 10 || b == 13) {
                    if (text.length() > 0) { System.out.println("[ROM] " + text); text.setLength(0); }
                } else {
                    if (text.length() > 0) { System.out.println("[ROM] " + text); text.setLength(0); }
                    System.out.printf("[%02x]", b);
                }
            } else {
                try { Thread.sleep(10); } catch (InterruptedException e) { break; }
            }
        }
        if (text.length() > 0) System.out.println("[ROM] " + text);
    }

    public void close() throws IOException {
        // The cu child is stopped only while it is still running. The streams are closed in both
        // modes.
        if (proc != null && proc.isAlive()) {
            try { out.write("~\n".getBytes()); out.flush(); } catch (IOException ignored) {}
            proc.destroy();
        }
        if (in != null) in.close();
        if (out != null) out.close();
    }

    private static void putBE32(byte[] buf, int off, int val) {
        buf[off]     = (byte) (val >>> 24);
        buf[off + 1] = (byte) (val >>> 16);
        buf[off + 2] = (byte) (val >>> 8);
        buf[off + 3] = (byte) val;
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // Output is lowercase two-digit bytes separated by spaces. An empty array gives an empty
        // string.
        for (byte x : b) sb.append(String.format("%02x ", x));
        return sb.toString().trim();
    }
}
