/*
 * Checks SerialBoot's frame builders and CRC directly, then runs one timing test over a named
 * pipe. Each frame ends in a two-byte CRC, high byte first, computed over every byte before it.
 */
package org.raldadex.lotool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The frame rules the ROM checks, through SerialBoot's own calls. */
class SerialBootTest {

    private final SerialBoot boot = new SerialBoot();

    @Test
    void crcMatchesTheCheckValue() {
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0x31c3, SerialBoot.crc16(check, check.length));
        // Only the first len bytes count.
        assertEquals(0x31c3, SerialBoot.crc16("123456789xyz".getBytes(StandardCharsets.US_ASCII), 9));
    }

    @Test
    void headFrameCarriesSizeAndLow32BitsOfAddress() {
        // The address 0x180000000 has bit 32 set, so the header must show only 80 00 00 00, after
        // the big-endian size 01 02 03 04. The frame is 12 bytes plus 2 CRC bytes.
        byte[] head = boot.headFrame(0x01020304, 0x180000000L);
        assertEquals(14, head.length);
        assertEquals("fe 00 ff 01 01 02 03 04 80 00 00 00", SerialBoot.hex(Arrays.copyOf(head, 12)));
        int crc = SerialBoot.crc16(head, 12);
        assertEquals(crc, (head[12] & 0xff) << 8 | head[13] & 0xff);
    }

    @Test
    void dataAndTailFrames() {
        byte[] chunk = new byte[1024];
        chunk[0] = 0x11;
        chunk[1023] = 0x22;
        // A 1024-byte chunk plus 3 header bytes plus 2 CRC bytes gives 1029 bytes, with the
        // chunk's last byte at 3 + 1023 = 1026.
        byte[] data = boot.dataFrame(256, chunk);
        assertEquals(1029, data.length);
        assertEquals("da 00 ff 11", SerialBoot.hex(Arrays.copyOf(data, 4)));
        assertEquals(0x22, data[1026]);
        int crc = SerialBoot.crc16(data, 1027);
        assertEquals(crc, (data[1027] & 0xff) << 8 | data[1028] & 0xff);

        // The expected bytes show byte 2 as the bitwise complement of byte 1: 256 gives 00 ff, and
        // 3 gives 03 fc.
        byte[] tail = boot.tailFrame(3);
        int tcrc = SerialBoot.crc16(tail, 3);
        assertEquals(String.format("ed 03 fc %02x %02x", tcrc >> 8, tcrc & 0xff), SerialBoot.hex(tail));
        assertEquals("", SerialBoot.hex(new byte[0]));
    }

    @Test
    void sendFrameGivesUpAtRetryMsWhileTheRomKeepsTalking(@TempDir Path dir) throws Exception {
        // A fifo stands in for a line on which the ROM sends text every 10 ms and never acks.
        String line = dir.resolve("line").toString();
        // Needs mkfifo on the system. Exit status 0 means the pipe was created.
        assertEquals(0, new ProcessBuilder("mkfifo", line).start().waitFor());
        Thread rom = new Thread(() -> {
            try (OutputStream o = new FileOutputStream(line)) {
                // Loops until a write fails after the reader closes the pipe.
                while (true) { o.write('.'); o.flush(); Thread.sleep(10); }
            } catch (Exception closed) {
                // The reader has gone.
            }
        });
        // As a daemon, the writer cannot keep the JVM alive if it never ends.
        rom.setDaemon(true);
        rom.start();
        SerialBoot b = SerialBoot.viaRaw(line);
        try {
            // Text keeps arriving with no ack, so sendFrame must return false; the 5-second
            // preemptive timeout fails the test if it keeps waiting.
            assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(5), () -> b.sendFrame(b.tailFrame(0), 500, 100)));
        } finally {
            // Closing the reader makes the writer's next write fail, which ends its loop.
            b.close();
        }
    }
}
