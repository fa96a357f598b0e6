package com.alvidor.diag.prof.kcp;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Растущий little-endian буфер пишущей стороны: varint/zigzag, фиксированные поля,
 * строки и дописывание готового куска ({@link #put(VarBuf)}). {@link #reset}
 * позволяет переиспользовать буфер.
 */
public final class VarBuf {

  /**
   * Only the first used bytes are meaningful. The rest is spare capacity.
   */
  private byte[] buf;
  private int used;

  /** Буфер с начальной ёмкостью {@code capacity} (не меньше 16, растёт при нехватке). */
  public VarBuf(int capacity) { this.buf = new byte[Math.max(16, capacity)]; }

  /** Записано байт. */
  public int size() { return used; }
  /** Внутренний массив целиком (значимы первые {@link #size()} байт). */
  public byte[] array() { return buf; }
  /** Обнулить для переиспользования (ёмкость сохраняется). */
  public void reset() { used = 0; }

  /** Копия записанных байт ровно по размеру. */
  public byte[] toBytes() { return java.util.Arrays.copyOf(buf, used); }

  private void room(int k) {
    if (used + k > buf.length) {
      // Capacity grows to double or to exactly what is needed, whichever is larger. Example: 16
      // bytes with 14 used and k=10 grows to 32.
      buf = Arrays.copyOf(buf, Math.max(buf.length * 2, used + k));
    }
  }

  /** Записать 1 байт. */
  public void u8(int v) { room(1); buf[used++] = (byte) v; }

  /** Записать u16 little-endian. */
  public void u16le(int v) { room(2); buf[used++] = (byte) v; buf[used++] = (byte) (v >>> 8); }

  /** Записать u32 little-endian. */
  public void u32le(long v) {
    room(4);
    buf[used++] = (byte) v; buf[used++] = (byte) (v >>> 8);
    buf[used++] = (byte) (v >>> 16); buf[used++] = (byte) (v >>> 24);
  }

  /** LEB128-varint без знака (для u64-значений и счётчиков). */
  public void uv(long v) {
    // A 64-bit value needs at most 10 groups of 7 bits, so one check covers the whole loop.
    room(10);
    // The unsigned shift makes negative values terminate. A value of -1 takes all 10 bytes.
    while ((v & ~0x7FL) != 0) { buf[used++] = (byte) ((v & 0x7F) | 0x80); v >>>= 7; }
    buf[used++] = (byte) v;
  }

  /** ZigZag, затем varint — для знаковых значений и дельт. */
  public void sv(long v) { uv((v << 1) ^ (v >> 63)); }

  /** Дописать непрерывный диапазон (напр. байты одной колонки). */
  public void bytes(byte[] b, int off, int len) {
    room(len); System.arraycopy(b, off, buf, used, len); used += len;
  }

  /** Дописать всё содержимое другого буфера (напр. колоночного сегмента в пакет). */
  public void put(VarBuf other) { bytes(other.buf, 0, other.used); }

  /** UTF строка: {@code uv(длина UTF-8)} + байты; null пишется как пустая. */
  public void str(String s) {
    // null and "" produce the same bytes: a zero length and no payload.
    byte[] b = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
    uv(b.length); bytes(b, 0, b.length);
  }
}
