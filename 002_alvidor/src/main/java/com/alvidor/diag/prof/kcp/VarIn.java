package com.alvidor.diag.prof.kcp;

import java.nio.charset.StandardCharsets;

/**
 * Читающий курсор по диапазону байтового массива — обратная сторона {@link VarBuf}.
 * Выход за конец диапазона бросает {@link IllegalStateException}.
 */
public final class VarIn {

  private final byte[] data;
  private int cur;
  /**
   * end is an absolute index into data, not a length.
   */
  private final int end;

  /** Читать весь массив. */
  public VarIn(byte[] data) { this(data, 0, data.length); }

  /** Читать диапазон {@code [off, off+len)}. */
  public VarIn(byte[] data, int off, int len) { this.data = data; this.cur = off; this.end = off + len; }

  /** Остались байты до конца сегмента. */
  public boolean more() { return cur < end; }
  /** Текущая позиция курсора (абсолют в backing). */
  public int pos() { return cur; }

  /**
   * The bound is the segment end, not the array end, so a sliced reader cannot run into the next
   * column.
   */
  private void need(int k) { if (cur + k > end) throw new IllegalStateException("конец данных"); }

  /** Читать 1 байт без знака. */
  public int u8() { need(1); return data[cur++] & 0xFF; }

  /** LEB128-varint без знака → long (обратный к {@link VarBuf#uv}). */
  public long uv() {
    long v = 0; int shift = 0;
    for (;;) {
      int b = u8();
      // Groups arrive low-order first, and each adds 7 bits at the current shift.
      v |= (long) (b & 0x7F) << shift;
      if ((b & 0x80) == 0) return v;
      // A continuation bit still set after the tenth byte (shift 63) cannot be valid 64-bit data.
      if ((shift += 7) > 63) throw new IllegalStateException("varint длиннее 10 байт");
    }
  }

  /** ZigZag-varint → signed long (обратный к {@link VarBuf#sv}). */
  public long sv() { long u = uv(); return (u >>> 1) ^ -(u & 1); }

  /** {@code uv()} → int, бросает если не влезает в int. */
  public int uvi() { long v = uv(); if (v < 0 || v > Integer.MAX_VALUE) throw new IllegalStateException("слишком большое число: " + v); return (int) v; }

  /** UTF строка: {@code uv(длина)} + байты UTF-8. */
  public String str() { int len = uvi(); need(len); String s = new String(data, cur, len, StandardCharsets.UTF_8); cur += len; return s; }

  /** Пропустить {@code len} байт. */
  public void skip(int len) { need(len); cur += len; }

  /** Отщепить sub-курсор на {@code len} байт от текущей позиции и продвинуться (для разбора колоночного хвоста). */
  public VarIn slice(int len) { need(len); VarIn s = new VarIn(data, cur, len); cur += len; return s; }
}
