package com.alvidor.appearance;

/**
 * Anything that carries a {@link Hair Hair}.
 */
public interface Haired {
    Hair hair();

    /**
     * Always takes a whole Hair. To change one part, build a new Hair from the old one.
     */
    void setHair(Hair hair);
}
