package com.alvidor.diag.prof;

import com.alvidor.diag.prof.kcp.Table;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One lane with a fixed set of reusable batches.
 *
 * Filled batches are handed to the recorder and come back through a free
 * list, so steady state allocates nothing; when no spare batch is left the
 * rows are counted as lost rather than blocking.
 */
public final class Lane {

    /**
     * A non-empty batch whose first row is older than this is handed over
     * on commit even if it is not full.
     */
    static final long MAX_AGE_NS = 3_000_000_000L;

    final Table table;
    private final Recorder rec;
    private final int capacity;
    private final ConcurrentLinkedQueue<Table.Batch> spare = new ConcurrentLinkedQueue<>();
    private Table.Batch cur;

    Lane(Recorder rec, Table table, int capacity, int batches) {
        this.rec = rec;
        this.table = table;
        this.capacity = capacity;
        // cur is one of the batches, so the spare list starts with batches - 1.
        this.cur = table.batch(capacity);
        for (int i = 1; i < batches; i++) {
            spare.add(table.batch(capacity));
        }
    }

    /** Take the current batch for filling. */
    public Table.Batch open() {
        // A full batch is handed over before rows are added, so open() never returns a full batch.
        if (cur.full()) {
            hand();
        }
        return cur;
    }

    /** After end(): a full batch or one that has been open for too long is handed over. */
    public void commit(long nowNs) {
        // The age is measured from the batch's first row. An empty batch is never handed over on
        // age.
        if (cur.full() || (!cur.isEmpty() && nowNs - cur.firstNs > MAX_AGE_NS)) {
            hand();
        }
    }

    /** At exit: hand over whatever is left. */
    public void flush() {
        if (cur.isEmpty()) {
            return;
        }
        // With no spare left, a fresh batch is allocated so the one just submitted is never also
        // cur.
        Table.Batch next = spare.poll();
        rec.submit(this, cur);
        cur = next != null ? next : table.batch(capacity);
    }

    private void hand() {
        Table.Batch next = spare.poll();
        // No spare: the rows are counted as lost and the same batch is cleared and refilled.
        if (next == null) {
            rec.lost(cur.rows());
            cur.clear();
            return;
        }
        // The recorder owns the batch until it comes back through giveBack.
        rec.submit(this, cur);
        cur = next;
    }

    void giveBack(Table.Batch b) {
        // Cleared before it rejoins the spare list, so open() never sees old rows.
        b.clear();
        spare.add(b);
    }
}
