package com.alvidor.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Dialog: a book whose JSON cannot be read is answered with the fallback book (one shared
 *  "leave" choice that ends the talk), cached, and an NPC can still add its own root choice to it. */
class DialogBookTest {

    @Test
    void unreadableBookFallsBack() {
        DialogTree t = DialogBook.of("no_such_book", "trader");
        assertSame(DialogBook.of("fallback", "fallback"), t);
        assertSame(t, DialogBook.of("no_such_book", "trader"));
        DialogNode root = t.getRoot();
        assertEquals("alvidor.dialog.fallback.root", root.text());
        assertEquals(List.of(new DialogChoice("alvidor.dialog.c.leave", null)), root.choices());
        assertNull(t.getNode(root.choices().get(0).nextNodeId()));

        DialogTree more = t.withRootChoice(new DialogChoice("alvidor.dialog.extra", "root"));
        assertEquals(2, more.getRoot().choices().size());
        assertEquals(1, t.getRoot().choices().size());
    }
}
