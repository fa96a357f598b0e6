/*
 * One PEACE treaty is looked up with its two keys in reverse order, with an unrelated pair, and
 * again in a book loaded from the saved tag.
 */
package com.alvidor.polity.treaty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

/** Diplomacy and treaties: a signed treaty is found from either side, also after a save. */
class TreatyBookTest {

    @Test
    void liveTreatyFromEitherSideAfterSave() {
        TreatyBook book = new TreatyBook();
        Treaty t = new Treaty(UUID.randomUUID(), "pf:3", "f:HOLY_NATION", Treaty.Type.PEACE, 100);
        book.add(t);
        // pairOf ignores argument order, which is how live finds a treaty from either side.
        assertEquals(TreatyBook.pairOf(5, -1), TreatyBook.pairOf(-1, 5));
        assertNotNull(book.live("f:HOLY_NATION", "pf:3"));
        assertNull(book.live("pf:3", "f:UNITED_CITIES"));

        TreatyBook loaded = TreatyBook.load(book.m_7176_(new CompoundTag()));
        Treaty back = loaded.live("pf:3", "f:HOLY_NATION");
        assertNotNull(back);
        assertEquals(Treaty.Type.PEACE, back.type);
    }
}
