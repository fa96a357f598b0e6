package com.alvidor.alife.agent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Состав отряда, упорядоченный по рангу и навыку.
 */
public final class Roster {

    /**
     * Invariant: sorted by rank, then skill, both descending. List.sort is stable, so equal
     * members keep insertion order.
     */
    private final List<Member> members = new ArrayList<>();

    public Roster() {
    }

    public Roster(List<Member> init) {
        members.addAll(init);
        normalize();
    }

    public int size() {
        return members.size();
    }

    public boolean isEmpty() {
        return members.isEmpty();
    }

    public List<Member> view() {
        return Collections.unmodifiableList(members);
    }

    public Member get(int i) {
        return members.get(i);
    }

    /** Добавить и встать в строй по рангу и навыку. */
    public void add(Member m) {
        // Null is ignored.
        if (m == null) return;
        members.add(m);
        normalize();
    }

    /** Слить с другим составом. */
    public void addAll(Roster other) {
        members.addAll(other.members);
        normalize();
    }

    /** Убрать членов по индексам, оставшихся пересортировать. */
    public void removeIndices(List<Integer> dead) {
        if (dead.isEmpty()) return;
        boolean[] kill = new boolean[members.size()];
        // Indices refer to the current order; out-of-range and repeated indices are ignored.
        for (int i : dead) {
            if (i >= 0 && i < kill.length) kill[i] = true;
        }
        List<Member> keep = new ArrayList<>(members.size());
        for (int i = 0; i < members.size(); i++) {
            if (!kill[i]) keep.add(members.get(i));
        }
        members.clear();
        members.addAll(keep);
        normalize();
    }

    /** Убрать последнего в строю. */
    public void removeOne() {
        if (members.isEmpty()) return;
        // Dropping the tail keeps the order, so no re-sort is needed.
        members.remove(members.size() - 1);
    }

    /** Отделить до {@code n} последних в строю в новый состав. */
    public Roster split(int n) {
        Roster out = new Roster();
        // n of 0 or less gives an empty roster; n above the size takes everyone.
        for (int i = 0; i < n && !members.isEmpty(); i++) {
            out.members.add(members.remove(members.size() - 1)); // хвост — младшие по рангу и навыку
        }
        // Members arrive youngest first, so the new roster is re-sorted.
        out.normalize();
        return out;
    }

    /** Заменить состав целиком и пересобрать строй. */
    public void replaceWith(List<Member> alive) {
        members.clear();
        members.addAll(alive);
        normalize();
    }

    /** Старший по рангу и навыку первым. */
    private void normalize() {
        members.sort(Comparator.comparingInt(Member::rank).reversed()
                .thenComparing(Comparator.comparingInt(Member::skill).reversed()));
    }
}
