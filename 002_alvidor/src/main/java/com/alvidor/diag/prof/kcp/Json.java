package com.alvidor.diag.prof.kcp;

import com.google.gson.stream.JsonWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;

/**
 * Потоковый писатель JSON для заголовка и футера .kcp: {@link #begin()} открывает объект,
 * {@link #arr()} — массив, {@link #end()} закрывает самый внутренний из открытых;
 * {@link #key}/{@link #kv} пишут поля объекта, {@link #val} — элементы массива.
 * Готовый текст — {@link #toString()}. Все методы возвращают {@code this} для цепочки.
 */
public final class Json {

  private final StringWriter text = new StringWriter();
  private final JsonWriter w = new JsonWriter(text);
  /** true — открыт объект, false — массив; вершина — самый внутренний. */
  private final ArrayDeque<Boolean> open = new ArrayDeque<>();

  /** Открыть объект. */
  public Json begin() {
    try { w.beginObject(); } catch (IOException e) { throw new UncheckedIOException(e); }
    open.push(Boolean.TRUE);
    return this;
  }

  /** Открыть массив. */
  public Json arr() {
    try { w.beginArray(); } catch (IOException e) { throw new UncheckedIOException(e); }
    open.push(Boolean.FALSE);
    return this;
  }

  /** Закрыть самый внутренний открытый объект или массив. */
  public Json end() {
    try {
      if (open.pop()) w.endObject(); else w.endArray();
    } catch (IOException e) { throw new UncheckedIOException(e); }
    return this;
  }

  /** Имя поля; значение — следующим вызовом ({@code val}, {@code begin}, {@code arr}). */
  public Json key(String k) {
    try { w.name(k); } catch (IOException e) { throw new UncheckedIOException(e); }
    return this;
  }

  /** Поле-строка ({@code null} пишется как null). */
  public Json kv(String k, String v) { return key(k).val(v); }
  /** Поле-целое. */
  public Json kv(String k, long v) { return key(k).val(v); }
  /** Поле-дробное. */
  public Json kv(String k, double v) { return key(k).val(v); }
  /** Поле-флаг. */
  public Json kv(String k, boolean v) { return key(k).val(v); }
  /** Поле любого значения: число, флаг, строка или {@code toString()}. */
  public Json kv(String k, Object v) { return key(k).val(v); }

  /** Строка ({@code null} пишется как null). */
  public Json val(String v) {
    try { w.value(v); } catch (IOException e) { throw new UncheckedIOException(e); }
    return this;
  }

  /** Целое. */
  public Json val(long v) {
    try { w.value(v); } catch (IOException e) { throw new UncheckedIOException(e); }
    return this;
  }

  /** Дробное. */
  public Json val(double v) {
    try { w.value(v); } catch (IOException e) { throw new UncheckedIOException(e); }
    return this;
  }

  /** Флаг. */
  public Json val(boolean v) {
    try { w.value(v); } catch (IOException e) { throw new UncheckedIOException(e); }
    return this;
  }

  /** Любое значение: число и флаг — как есть, null — null, прочее — его {@code toString()}. */
  public Json val(Object v) {
    if (v == null) return val((String) null);
    if (v instanceof Number n) {
      try { w.value(n); } catch (IOException e) { throw new UncheckedIOException(e); }
      return this;
    }
    if (v instanceof Boolean b) return val(b.booleanValue());
    return val(v.toString());
  }

  /** Написанный текст. */
  @Override
  public String toString() {
    try { w.flush(); } catch (IOException e) { throw new UncheckedIOException(e); }
    return text.toString();
  }
}
