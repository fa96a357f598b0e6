/*
 * Writes a .kcp stream to a file channel. A new file gets the magic and version first, while
 * append reuses an existing file and writes no header. Each block stores a CRC of the uncompressed
 * bytes, and the body is deflated only when that makes it shorter. The writer owns the channel and
 * the deflater, and close releases both.
 */
package com.alvidor.diag.prof.kcp;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Запись .kcp: магия и версия, затем блоки; блок сжимается, только если
 * сжатый вышел короче исходного.
 */
public final class KcpOut implements Closeable {

    private final FileChannel ch;
    /**
     * One deflater and one packed buffer are shared by every block, so block calls must not run at
     * the same time.
     */
    private final Deflater deflater = new Deflater(6);
    private final CRC32 crc = new CRC32();
    /**
     * The header buffer is reused for every block and holds exactly BLOCK_HEADER bytes: u8, u32,
     * u32, u8.
     */
    private final VarBuf head = new VarBuf(16);
    private byte[] packed = new byte[64 * 1024];

    /**
     * bytes counts everything written through this writer, and in append mode it also includes the
     * file size at opening.
     */
    private long bytes;
    private int blocks;

    public KcpOut(Path file) throws IOException {
        // CREATE_NEW makes opening fail if the file already exists, so an existing profile is
        // never overwritten.
        ch = FileChannel.open(file, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        try {
            VarBuf b = new VarBuf(8);
            b.bytes(Kcp.MAGIC, 0, Kcp.MAGIC.length);
            b.u16le(Kcp.VERSION);
            write(b.array(), b.size());
        } catch (Throwable t) {
            try {
                ch.close();
            } catch (IOException s) {
                t.addSuppressed(s);
            }
            deflater.end();
            throw t;
        }
    }

    /**
     * дописывает блоки в конец уже существующего файла, без заголовка
     */
    public static KcpOut append(Path file) throws IOException {
        // The file must already exist, since neither WRITE nor APPEND creates it.
        return new KcpOut(FileChannel.open(file,
            java.nio.file.StandardOpenOption.WRITE, java.nio.file.StandardOpenOption.APPEND));
    }

    private KcpOut(FileChannel ch) throws IOException {
        this.ch = ch;
        this.bytes = ch.size();
    }

    public void block(int type, VarBuf payload, boolean compress) throws IOException {
        block(type, payload.array(), payload.size(), compress);
    }

    /**
     * The CRC is computed before compression, which matches the reader checking the decoded bytes.
     * Bodies of 64 bytes or less are never compressed, and a deflate result that is not shorter is
     * thrown away so the block is stored raw.
     */
    public void block(int type, byte[] raw, int len, boolean compress) throws IOException {
        crc.reset();
        crc.update(raw, 0, len);
        long sum = crc.getValue();
        byte[] body = raw;
        int bodyLen = len;
        int codec = Kcp.CODEC_RAW;
        if (compress && len > 64) {
            deflater.reset();
            deflater.setInput(raw, 0, len);
            deflater.finish();
            int out = 0;
            while (!deflater.finished()) {
                if (out == packed.length) packed = Arrays.copyOf(packed, packed.length * 2);
                out += deflater.deflate(packed, out, packed.length - out);
            }
            if (out < len) {
                body = packed;
                bodyLen = out;
                codec = Kcp.CODEC_DEFLATE;
            }
        }
        head.reset();
        head.u8(type);
        head.u32le(bodyLen);
        head.u32le(sum);
        head.u8(codec);
        write(head.array(), head.size());
        write(body, bodyLen);
        blocks++;
    }

    /**
     * FileChannel.write may write only part of the buffer, so the loop repeats until the buffer is
     * drained.
     */
    private void write(byte[] b, int len) throws IOException {
        ByteBuffer bb = ByteBuffer.wrap(b, 0, len);
        while (bb.hasRemaining()) ch.write(bb);
        bytes += len;
    }

    /**
     * force(false) flushes the file content but not its metadata, while close uses force(true) to
     * flush both.
     */
    public void force() throws IOException {
        ch.force(false);
    }

    public long bytes() {
        return bytes;
    }

    public int blocks() {
        return blocks;
    }

    @Override
    public void close() throws IOException {
        // The channel is closed and the deflater ended even if the final force throws.
        try {
            ch.force(true);
        } finally {
            ch.close();
            deflater.end();
        }
    }
}
