/*
 * Parses a whole .kcp image held in memory. It checks the magic, reads the little-endian version,
 * then walks the blocks in order. Each block is decoded and checked against its CRC. A block that
 * fails is kept with ok=false and an empty payload, and a bad length or a cut-off tail stops the
 * walk with truncated set. The of, dict and table methods then read from the valid blocks only.
 */
package com.alvidor.diag.prof.kcp;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Читает .kcp по блокам с проверкой CRC: битые блоки пропускаются,
 * обрыв в конце файла отмечается в truncated, прочитанное до него остаётся.
 */
public final class KcpIn {

    /**
     * The offset is where the block header starts in the file, which is also the offset used in
     * the warnings.
     */
    public record Block(int type, int codec, byte[] payload, boolean ok, long offset) {
    }

    public final int version;
    public final List<Block> blocks = new ArrayList<>();
    public final List<String> warnings = new ArrayList<>();
    public boolean truncated;

    public KcpIn(Path file) throws IOException {
        this(Files.readAllBytes(file));
    }

    public KcpIn(byte[] data) {
        // Eight bytes are required: six for the magic and two for the version.
        if (data.length < 8 || !startsWithMagic(data)) {
            throw new IllegalArgumentException("не файл .kcp");
        }
        version = (data[6] & 0xff) | ((data[7] & 0xff) << 8);

        int p = 8;
        // When the file ends exactly on a block boundary, the walk ends without setting truncated.
        while (p < data.length) {
            if (data.length - p < Kcp.BLOCK_HEADER) {
                truncated = true;
                warnings.add("обрыв в заголовке блока @" + p);
                break;
            }
            int type = data[p] & 0xff;
            long len = u32(data, p + 1);
            long sum = u32(data, p + 5);
            int codec = data[p + 9] & 0xff;
            // Lengths above MAX_BLOCK stop the walk, since the reader cannot trust where the next
            // header would start.
            if (len > Kcp.MAX_BLOCK) {
                warnings.add("невозможная длина блока @" + p + ", дальше не читается");
                truncated = true;
                break;
            }
            // The length is a long, so this sum cannot overflow even with a length near the 32-bit
            // maximum.
            if (p + Kcp.BLOCK_HEADER + len > data.length) {
                truncated = true;
                warnings.add("обрыв в нагрузке блока @" + p);
                break;
            }
            byte[] raw = null;
            boolean ok;
            try {
                raw = decode(data, p + Kcp.BLOCK_HEADER, (int) len, codec);
                CRC32 crc = new CRC32();
                crc.update(raw);
                ok = crc.getValue() == sum;
            } catch (DataFormatException | RuntimeException e) {
                ok = false;
            }
            if (!ok) {
                warnings.add("битый блок типа " + type + " @" + p + " - пропущен");
            }
            blocks.add(new Block(type, codec, ok ? raw : new byte[0], ok, p));
            // The reader moves past a bad block by its declared length, so a single corrupt body
            // does not lose the blocks after it.
            p += Kcp.BLOCK_HEADER + len;
        }
    }

    private static boolean startsWithMagic(byte[] data) {
        for (int i = 0; i < Kcp.MAGIC.length; i++) {
            if (data[i] != Kcp.MAGIC[i]) return false;
        }
        return true;
    }

    private static long u32(byte[] data, int p) {
        return (data[p] & 0xffL) | ((data[p + 1] & 0xffL) << 8)
            | ((data[p + 2] & 0xffL) << 16) | ((data[p + 3] & 0xffL) << 24);
    }

    /**
     * For deflate, the output buffer starts at four times the input size, or 256 bytes, and
     * doubles whenever it is full. If inflate returns 0 while the inflater needs more input or a
     * dictionary, the stream is cut off and is rejected rather than looping forever.
     */
    private static byte[] decode(byte[] data, int off, int len, int codec) throws DataFormatException {
        if (codec == Kcp.CODEC_RAW) return Arrays.copyOfRange(data, off, off + len);
        if (codec != Kcp.CODEC_DEFLATE) throw new DataFormatException("неизвестный кодек " + codec);
        Inflater inf = new Inflater();
        try {
            inf.setInput(data, off, len);
            byte[] out = new byte[Math.max(256, len * 4)];
            int n = 0;
            while (!inf.finished()) {
                if (n == out.length) out = Arrays.copyOf(out, out.length * 2);
                int k = inf.inflate(out, n, out.length - n);
                if (k == 0 && (inf.needsInput() || inf.needsDictionary())) {
                    throw new DataFormatException("обрыв сжатых данных");
                }
                n += k;
            }
            return Arrays.copyOf(out, n);
        } finally {
            inf.end();
        }
    }

    /** все валидные блоки заданного типа в порядке записи */
    public List<Block> of(int type) {
        // Blocks come back in file order, with failed blocks left out.
        List<Block> r = new ArrayList<>();
        for (Block b : blocks) {
            if (b.type == type && b.ok) r.add(b);
        }
        return r;
    }

    /** весь словарь: каждый блок словаря несёт первый id и число строк */
    public List<String> dict() {
        // Each block fills the ids first through first + n - 1, and the list is padded with nulls
        // so the index equals the id. Id 0 and any gap left by a missing or bad block stay null.
        List<String> d = new ArrayList<>();
        for (Block b : of(Kcp.DICT)) {
            VarIn in = new VarIn(b.payload);
            int first = in.uvi();
            int n = in.uvi();
            while (d.size() < first + n) d.add(null);
            for (int i = 0; i < n; i++) d.set(first + i, in.str());
        }
        return d;
    }

    /**
     * The block must come from one of the table block types, since its payload is passed to
     * Table.decode as is.
     */
    public static Table.Decoded table(Block b) {
        return Table.decode(new VarIn(b.payload));
    }
}
