package com.alvidor.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.npc.recruit.Recruits;
import host.Main;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

/** Talk, trade, recruits: a trader and a recruit spawned at the console offer their trade and
 *  recruit actions from the shipped books; a hired hand offers gear and rest, a barber a haircut, and a paid tip
 *  leads on to its advice. */
class ShippedBooksTest {

    @Test
    void spawnedTradersAndRecruitsOfferTheirActions() throws Exception {
        Main h = TestHost.server(1);
        h.join("Alice");
        assertEquals(1, h.run("kenshi spawn trader"));
        assertEquals(1, h.run("kenshi spawn recruit"));
        int asked = 0;
        for (Entity e : h.server().m_129783_().m_8583_()) {
            if (!(e instanceof KenshiMobBase mob)) continue;
            // the recruit's own book (the talk screen may add a turn-in choice on the client)
            boolean trader = mob.clientRole() == BehaviorRole.TRADER;
            DialogTree book = trader ? mob.getDialogTree() : Recruits.freeDialog(mob);
            List<String> actions = actions(book);
            assertTrue(actions.containsAll(trader ? List.of("__trade__", "__trader_lore__") : List.of("__recruit__")), actions.toString());
            asked++;
        }
        assertEquals(2, asked);
        assertEquals(List.of("__equip__", "__rest__"), actions(GenericDialogs.hiredUnit()).subList(0, 2));
        assertTrue(actions(BarberDialogs.barber()).contains("__barber__"));
        DialogTree advice = CitizenFlavorDialogs.forId(1);
        assertTrue(advice.getRoot().choices().stream().anyMatch(c -> "__pay_advice__".equals(c.nextNodeId())));
        assertEquals("alvidor.dialog.flavor.1.followup", advice.getNode("followup").text());
    }

    private static List<String> actions(DialogTree book) {
        return book.getRoot().choices().stream().map(DialogChoice::nextNodeId).toList();
    }
}
