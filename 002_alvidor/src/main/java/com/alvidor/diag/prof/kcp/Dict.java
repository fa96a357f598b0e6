/*
 * Maps strings to integer ids so events can carry numbers instead of text. New strings are kept in
 * pending in the same order as their ids, so drain can write them as one block made of a first id,
 * a count and the strings. A reader rebuilds the table by placing each string at first + i. Once
 * MAX entries exist, every new string shares a single overflow id.
 */
package com.alvidor.diag.prof.kcp;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Строковый словарь сессии: событие несёт целое число вместо строки,
 * новые строки словаря пишутся в файл блоками.
 */
public final class Dict {

    /**
     * Lookups go through this concurrent map without a lock, and only new strings take the
     * monitor.
     */
    private final ConcurrentHashMap<String, Integer> ids = new ConcurrentHashMap<>();
    /**
     * новые строки, ждущие записи в файл
     */
    private final ConcurrentLinkedQueue<String> pending = new ConcurrentLinkedQueue<>();
    private final AtomicInteger next = new AtomicInteger(1); // 0 - null
    /**
     * id первой ещё не записанной строки
     */
    private int flushed = 1;

    /**
     * предел словаря: дальше все новые строки получают один ключ
     * «(переполнение словаря)»
     */
    public static final int MAX = 1 << 20;

    private volatile int overflowId = -1;

    /**
     * The second lookup under the lock stops two threads from giving the same string two ids.
     * Because the id and the pending entry are created in the same locked section, pending order
     * always matches id order.
     */
    public int id(String s) {
        if (s == null) return 0;
        Integer v = ids.get(s);
        if (v != null) return v;
        // This size check happens before the lock, so a few strings can still be added just past
        // MAX under contention.
        if (ids.size() >= MAX) return overflow();
        synchronized (this) {
            v = ids.get(s);
            if (v != null) return v;
            int id = next.getAndIncrement();
            pending.add(s);
            ids.put(s, id);
            return id;
        }
    }

    /**
     * The overflow key is created at most once, under the lock. After that, the volatile field
     * lets callers read it without taking the monitor.
     */
    private int overflow() {
        int o = overflowId;
        if (o < 0) {
            synchronized (this) {
                if (overflowId < 0) {
                    String k = "(переполнение словаря)";
                    Integer v = ids.get(k);
                    if (v == null) {
                        v = next.getAndIncrement();
                        pending.add(k);
                        ids.put(k, v);
                    }
                    overflowId = v;
                }
                o = overflowId;
            }
        }
        return o;
    }

    public int size() {
        return ids.size();
    }

    /**
     * This runs under the same monitor as the insert section of id(), so pending cannot grow while
     * n strings are written. That keeps first + n equal to the next id still waiting to be
     * flushed.
     */
    public synchronized boolean drain(VarBuf out) {
        if (pending.isEmpty()) return false;
        out.reset();
        int first = flushed;
        int n = pending.size();
        out.uv(first);
        out.uv(n);
        for (int i = 0; i < n; i++) out.str(pending.poll());
        flushed += n;
        return true;
    }
}
