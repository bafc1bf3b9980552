#!/usr/bin/env python3
"""Stand-in for the board's BootROM at the far end of the serial line; no device is rebuilt here.

    python3 stubs/bootrom_device.py PATH [--out FILE] [--noise]

Opens a pseudo-terminal, sets it raw and links PATH to its tty. While no upload is under way it
sends a line of text about once a second. It takes SerialBoot's head, data and tail frames, checks
tag, seq, ~seq and CRC-16 (poly 0x1021, init 0), and answers 0xaa or 0x55. After the tail's ack it
writes the image to FILE and sends a line with its size, load address, CRC and the line's speed.
--noise flips a bit of the first data frame of each upload, as a noisy line would.
"""
import argparse
import os
import select
import termios
import time
import tty

ACK, NAK = b"\xaa", b"\x55"
SPEEDS = {getattr(termios, n): n[1:] for n in dir(termios) if n[0] == "B" and n[1:].isdigit()}


def crc16(data):
    crc = 0
    for b in data:
        crc ^= b << 8
        for _ in range(8):
            crc = (crc << 1) ^ 0x1021 if crc & 0x8000 else crc << 1
    return crc & 0xFFFF


def crc_ok(frame):
    return crc16(frame[:-2]) == int.from_bytes(frame[-2:], "big")


def seq_ok(frame, seq):
    return frame[1] == seq & 0xFF and frame[2] == ~seq & 0xFF


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("path")
    ap.add_argument("--out")
    ap.add_argument("--noise", action="store_true")
    args = ap.parse_args()

    master, slave = os.openpty()
    # The slave stays open here too, so its raw settings last from one run of the program to the next.
    tty.setraw(slave)
    os.set_blocking(master, False)
    if os.path.lexists(args.path):
        os.remove(args.path)
    os.symlink(os.ttyname(slave), args.path)
    print("bootrom on", args.path, "->", os.ttyname(slave), flush=True)

    def send(data):
        try:
            os.write(master, data)
        except BlockingIOError:
            pass  # nobody reads the line: drop it, as a wire would

    buf = bytearray()
    size = None  # announced by the head; None while no upload is under way
    last = next_text = 0.0
    while True:
        if select.select([master], [], [], 0.2)[0]:
            buf += os.read(master, 4096)
            last = time.monotonic()
            next_text = last + 1
        now = time.monotonic()
        if size is not None and now > last + 5:
            size = None  # the sender has gone mid-upload
        if size is None and now >= next_text:
            termios.tcflush(slave, termios.TCIFLUSH)  # what nobody read is stale
            send(b"BOOTROM: waiting for image\r\n")
            next_text = now + 1

        while buf:
            tag = buf[0]
            if tag == 0xFE:
                n = 14
            elif tag == 0xED and size is not None:
                n = 5
            elif tag == 0xDA and size is not None and seq * 1024 < size:
                n = min(1024, size - seq * 1024) + 5
            else:
                del buf[0]  # a byte no frame starts with
                continue
            if len(buf) < n:
                break
            frame, buf = bytearray(buf[:n]), buf[n:]
            if tag == 0xFE:
                ok = frame[:4] == b"\xfe\x00\xff\x01" and crc_ok(frame)
                if ok:
                    size, addr = int.from_bytes(frame[4:8], "big"), int.from_bytes(frame[8:12], "big")
                    image, seq, flip = bytearray(), 0, args.noise
            elif tag == 0xDA:
                if flip:
                    frame[3] ^= 0x10
                    flip = False
                ok = seq_ok(frame, seq) and crc_ok(frame)
                if ok:
                    image += frame[3:-2]
                    seq += 1
            else:
                ok = seq * 1024 >= size and seq_ok(frame, seq) and crc_ok(frame)
            send(ACK if ok else NAK)
            if ok and tag == 0xED:
                if args.out:
                    with open(args.out, "wb") as f:
                        f.write(image)
                baud = SPEEDS.get(termios.tcgetattr(slave)[5], "?")
                send(b"loaded size=%d addr=0x%x crc=0x%04x baud=%s\r\n" % (size, addr, crc16(image), baud.encode()))
                size = None


if __name__ == "__main__":
    main()
