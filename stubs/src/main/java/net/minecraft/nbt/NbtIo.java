// Stand-in for Minecraft's NbtIo (host class; no registry serves Minecraft): binary NBT files and streams.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Format: a root tag is its type id byte, its name (modified UTF-8, empty for the root) and its
 * payload. A compound's payload is its entries in the same form, closed by a type id of 0; a list's
 * is the element type id, an int count and the element payloads; arrays are an int length and the
 * values; numbers are big-endian. Files are that stream, gzip-compressed.
 */
public final class NbtIo {
    private NbtIo() {}

    /** Reads a gzip-compressed compound from a file. */
    public static CompoundTag m_128937_(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                new GZIPInputStream(new FileInputStream(file))))) {
            return read(in);
        }
    }

    /** Writes a compound to a file, gzip-compressed. */
    public static void m_128944_(CompoundTag tag, File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                new GZIPOutputStream(new FileOutputStream(file))))) {
            m_128941_(tag, out);
        }
    }

    /** Writes a compound, uncompressed, as a root tag. */
    public static void m_128941_(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }

    /** Reads an uncompressed root compound (stand-in helper; the packet buffer reads through it). */
    public static CompoundTag read(DataInput in) throws IOException {
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (CompoundTag) Tag.read(type, in, 0);
    }
}
