package com.alvidor.diag.prof.kcp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Описатель и кодек одной таблицы KCP: каждая колонка задаётся одним вызовом
 * {@code delta}/{@code raw}/{@code sparse} билдера, запись строк идёт через
 * {@link Batch}, а декод — через {@link #decode}.
 * <p>
 * Сегмент каждой колонки самоописан ({@code id}/{@code kind}/{@code arity} в
 * заголовке), поэтому декод не нуждается в описателе.
 */
public final class Table {

  // ── Описатель колонок ──
  public final int type;
  public final String name;
  final String[] names, units, descs;
  final int[] kinds, arity;

  /**
   * Each entry is {name, kind, arity, units or field list, desc}. Kind 0 is delta, 1 is raw and 2
   * is sparse. A column's index is its position in the list.
   */
  private Table(int type, String name, java.util.List<Object[]> fields) {
    this.type = type; this.name = name;
    int n = fields.size();
    names = new String[n]; units = new String[n]; descs = new String[n];
    kinds = new int[n]; arity = new int[n];
    for (int i = 0; i < n; i++) {
      Object[] f = fields.get(i);
      names[i] = (String) f[0]; kinds[i] = (Integer) f[1]; arity[i] = (Integer) f[2];
      units[i] = (String) f[3]; descs[i] = (String) f[4];
    }
  }

  /** Число колонок. */
  public int columns() { return names.length; }
  /** Имя колонки по индексу. */
  public String column(int i) { return names[i]; }

  /** Старт билдера таблицы. */
  public static Builder of(int type, String name) { return new Builder(type, name); }

  /** Билдер: каждая колонка ОДНИМ вызовом; индекс колонки — порядок добавления. */
  public static final class Builder {
    private final int type;
    private final String name;
    private final java.util.List<Object[]> fields = new java.util.ArrayList<>();

    Builder(int type, String name) { this.type = type; this.name = name; }

    /** DELTA-колонка: {@code batch.set(col, значение)}, кодируется разностью с предыдущей строкой. */
    public Builder delta(String n, String unit, String desc) {
      // Kind 0 is encoded as a difference from the previous row and decoded by a running sum.
      // Dense columns always have arity 0.
      fields.add(new Object[]{n, Kcp.COL_DELTA, 0, unit, desc}); return this;
    }
    /** RAW-колонка: {@code batch.set(col, значение)}, кодируется как есть. */
    public Builder raw(String n, String unit, String desc) {
      fields.add(new Object[]{n, Kcp.COL_RAW, 0, unit, desc}); return this;
    }
    /** SPARSE кортежи: {@code batch.tuple(col, …arity)}; {@code fieldsText} = имена полей через запятую. */
    public Builder sparse(String n, int arity, String fieldsText, String desc) {
      // For sparse columns the units slot holds fieldsText, so schemaJson writes the field names
      // where dense columns have units.
      fields.add(new Object[]{n, Kcp.COL_SPARSE, arity, fieldsText, desc}); return this;
    }
    /** Собирает неизменяемый описатель. */
    public Table build() { return new Table(type, name, fields); }
  }

  /** Пишет описатель таблицы: имя и список полей (индекс, имя, вид, арность, единицы, описание). */
  public void schemaJson(Json j) {
    // Each field is written as a positional array [index, name, kind, arity, units, desc]. Readers
    // depend on this order.
    j.begin().kv("name", name).key("fields").arr();
    for (int i = 0; i < names.length; i++) {
      j.arr().val(i).val(names[i])
        .val(kinds[i] == Kcp.COL_DELTA ? "delta" : kinds[i] == Kcp.COL_RAW ? "raw" : "sparse")
        .val(arity[i]).val(units[i]).val(descs[i]).end();
    }
    j.end().end();
  }

  /** Новый пустой батч этой таблицы ёмкостью {@code cap} записей. */
  public Batch batch(int cap) { return new Batch(cap); }

  /**
   * Пакет записей таблицы. {@code begin()}–{@code set/tuple}–{@code end()} строят одну
   * запись. Спарс-кортежи из 1..4 значений пишутся сразу в колоночный varint-поток БЕЗ
   * аллокации массива; дельта/сырьё — прямой {@code long[]}. Без синхронизации.
   */
  public final class Batch {
    private final int cap;
    /**
     * For any column exactly one of dense[i] or sparse[i] is non-null, chosen by kinds[i].
     */
    private final long[][] dense;       // per-column for DELTA/RAW, иначе null
    private final VarBuf[] sparse;      // per-column for SPARSE, иначе null
    private final int[][] spCount;      // per-column per-row tuple count (SPARSE)
    private int rows;
    public long firstNs;

    Batch(int cap) {
      this.cap = cap;
      int n = names.length;
      dense = new long[n][]; sparse = new VarBuf[n]; spCount = new int[n][];
      for (int i = 0; i < n; i++) {
        // The sparse stream starts at 256 bytes and grows as needed. Tuple counts are kept per
        // row, up to cap rows.
        if (kinds[i] == Kcp.COL_SPARSE) { sparse[i] = new VarBuf(256); spCount[i] = new int[cap]; }
        else dense[i] = new long[cap];
      }
    }

    /** Таблица этого пакета. */
    public Table table() { return Table.this; }
    /** Заполнено записей. */
    public int rows() { return rows; }
    /** Пакет полон. */
    public boolean full() { return rows >= cap; }
    /** Пакет пуст. */
    public boolean isEmpty() { return rows == 0; }

    /** Начать следующую запись: сбрасывает её dense/sparse-счётчик. {@code false} если пакет полон. */
    public boolean begin() {
      if (rows >= cap) return false;
      // firstNs is stamped only on the first record after construction or clear().
      if (rows == 0) firstNs = System.nanoTime();
      // Buffers are reused after clear() without zeroing. A column not set in this record would
      // otherwise keep the previous batch's value or tuple count.
      for (int i = 0; i < dense.length; i++) {
        if (dense[i] != null) dense[i][rows] = 0; else spCount[i][rows] = 0;
      }
      return true;
    }
    /** Писать значение dense (DELTA/RAW) колонки в текущей записи. */
    public void set(int col, long v) { dense[col][rows] = v; }
    /**
     * get and put address any already-written row, for example before reorder().
     */
    public long get(int col, int row) { return dense[col][row]; }
    public void put(int col, int row, long v) { dense[col][row] = v; }
    /** Дописать sparse-кортеж из одного значения. */
    public void tuple(int col, long a) { spCount[col][rows]++; sparse[col].sv(a); }
    /** Дописать sparse-кортеж из двух значений. */
    public void tuple(int col, long a, long b) { spCount[col][rows]++; VarBuf s = sparse[col]; s.sv(a); s.sv(b); }
    /** Дописать sparse-кортеж из трёх значений. */
    public void tuple(int col, long a, long b, long c) {
      // A tuple must carry exactly the column's arity values. The stream has no per-tuple length,
      // so decode reads arity values per tuple.
      spCount[col][rows]++; VarBuf s = sparse[col]; s.sv(a); s.sv(b); s.sv(c);
    }
    /** Дописать sparse-кортеж из четырёх значений. */
    public void tuple(int col, long a, long b, long c, long d) {
      spCount[col][rows]++; VarBuf s = sparse[col]; s.sv(a); s.sv(b); s.sv(c); s.sv(d);
    }
    /** Закрыть запись. */
    public void end() { rows++; }

    /** Сбросить пакет к переиспользованию (колоночные буферы остаются, выделение не растёт). */
    public void clear() {
      // Dense arrays are not cleared here, because begin() zeroes each row as it is opened.
      rows = 0;
      for (VarBuf s : sparse) if (s != null) s.reset();
    }

    /**
     * Переставить dense-записи in-place по перестановке {@code order} (запись {@code order[i]} →
     * позиция {@code i}) — все строки разом, ПЕРЕД кодированием.
     */
    public void reorder(int[] order) {
      // The scratch copy is needed because order[i] may point to a row already overwritten in this
      // column. order must index rows 0..rows-1.
      long[] tmp = new long[rows];
      for (long[] col : dense) {
        if (col == null) continue;
        for (int i = 0; i < rows; i++) tmp[i] = col[order[i]];
        System.arraycopy(tmp, 0, col, 0, rows);
      }
      // sparse-колонки не переставляются.
    }

    /**
     * Закодировать пакет в {@code out}: {@code rows, ncols}, затем на колонку —
     * самоописанный сегмент {@code varint(id) u8(kind) varint(arity) varint(len) bytes}.
     * Дельта/сырьё уходят zigzag-varint, спарс — {@code kind=2}: сначала счётчики
     * кортежей по строкам, затем сами кортежи. Декод — {@link Table#decode}.
     */
    public void encode(VarBuf out) {
      // Header: row count, then column count, both as unsigned varints.
      out.uv(rows); out.uv(names.length);
      // This scratch segment is sized at about 3 bytes per row plus 16. It grows when short and is
      // reused for every column.
      VarBuf col = new VarBuf(rows * 3 + 16);
      for (int c = 0; c < names.length; c++) {
        col.reset();
        if (kinds[c] == Kcp.COL_SPARSE) {
          // All row counts come first, then the concatenated tuple values. decode reads the counts
          // before the tuples.
          for (int r = 0; r < rows; r++) col.uv(spCount[c][r]);
          col.put(sparse[c]);
        } else if (kinds[c] == Kcp.COL_DELTA) {
          // prev starts at 0, so the first row is stored as itself. Example: 100, 105, 103 becomes
          // deltas 100, 5, -2, which zigzag to 200, 10, 3.
          long prev = 0;
          for (int r = 0; r < rows; r++) { long v = dense[c][r]; col.sv(v - prev); prev = v; }
        } else {
          for (int r = 0; r < rows; r++) col.sv(dense[c][r]);
        }
        // The length prefix lets a reader slice out or skip the whole segment without knowing its
        // kind.
        out.uv(c); out.u8(kinds[c]); out.uv(arity[c]); out.uv(col.size()); out.put(col);
      }
    }
  }

  // ════════════════════════════════════════════════════════════════════════════════
  //  ДЕКОД: (rows, колоночные сегменты) → данные
  // ════════════════════════════════════════════════════════════════════════════════

  /** Результат декода: dense-колонки {@code long[]} по id + sparse-кортежи по id. */
  public record Decoded(int rows, Map<Integer, long[]> dense, Map<Integer, List<long[][]>> sparse) {}

  /**
   * Декодировать колоночный сегмент таблицы, самоописанный по своим полям
   * (id/kind/arity). dense → {@code long[]} с восстановленной дельтой; sparse →
   * список строк, каждая из кортежей {@code long[arity]}. Колонки неизвестного вида пропускаются.
   */
  public static Decoded decode(VarIn in) {
    int rows = in.uvi();
    int cols = in.uvi();
    Map<Integer, long[]> dense = new LinkedHashMap<>();
    Map<Integer, List<long[][]>> sparse = new LinkedHashMap<>();
    for (int c = 0; c < cols; c++) {
      int id = in.uvi();
      int kind = in.u8();
      int arity = in.uvi();
      int len = in.uvi();
      // slice() moves in past the whole segment regardless of how much is read. Unknown kinds are
      // therefore skipped, and a short read cannot shift the next column.
      VarIn seg = in.slice(len);
      if (kind == Kcp.COL_DELTA || kind == Kcp.COL_RAW) {
        long[] v = new long[rows];
        long prev = 0;
        // For kind 0 the running sum undoes encode's differencing. Kind 1 values are taken as they
        // are.
        for (int r = 0; r < rows; r++) { long d = seg.sv(); v[r] = kind == Kcp.COL_DELTA ? (prev += d) : d; }
        dense.put(id, v);
      } else if (kind == Kcp.COL_SPARSE) {
        int[] counts = new int[rows];
        for (int r = 0; r < rows; r++) counts[r] = seg.uvi();
        List<long[][]> out = new ArrayList<>(rows);
        for (int r = 0; r < rows; r++) {
          // arity comes from the segment header. An arity of 0 yields tuples of length zero that
          // consume no bytes.
          long[][] tuples = new long[counts[r]][arity];
          for (long[] tuple : tuples) for (int k = 0; k < arity; k++) tuple[k] = seg.sv();
          out.add(tuples);
        }
        sparse.put(id, out);
      }
    }
    return new Decoded(rows, dense, sparse);
  }
}
