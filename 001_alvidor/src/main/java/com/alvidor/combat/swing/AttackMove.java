package com.alvidor.combat.swing;

/**
 * Описание атаки: клип, длительность, дальность, следование за взглядом и фазовые окна попаданий.
 */
public final class AttackMove {

    /** Имя клипа анимации — ключ трассы удара. */
    public final String clip;
    /** Длина всей анимации в тиках. */
    public final int totalTicks;
    /** Дальность удара — радиус поиска целей и длина лезвия без трассы. */
    public final double reach;
    /** Насколько атака следует за поворотом взгляда (градусы). */
    public final float maxYawDrag;
    /** Фазовые окна хитов. */
    public final HitWindow[] windows;

    public AttackMove(String clip, int totalTicks, double reach, float maxYawDrag, HitWindow... windows) {
        this.clip = clip;
        this.totalTicks = totalTicks;
        this.reach = reach;
        this.maxYawDrag = maxYawDrag;
        // The array is stored as passed, without a copy, so later changes to it change this move.
        this.windows = windows;
    }

    /** Какое окно активно на тике t. -1 — ничего не бьёт. */
    public int windowAt(int t) {
        // When windows overlap, the first one containing t wins. With no windows, every tick gives
        // -1.
        for (int i = 0; i < windows.length; i++) if (windows[i].contains(t)) return i;
        return -1;
    }
}
