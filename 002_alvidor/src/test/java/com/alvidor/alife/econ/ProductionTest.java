package com.alvidor.alife.econ;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** City economy: a day's production lines, quotas and the residents' meal. */
class ProductionTest {

    @Test
    void farmFeedsTownAndStopsAtQuota() {
        Stockpile stock = new Stockpile();
        List<Production.Line> lines = List.of(new Production.Line("farm", 2));
        // Two hands do one farm batch (2 work-days) a day; ten residents eat five a day.
        Production.Report rep = Production.run(stock, lines, 10, 0, 2, new double[1], true);
        assertEquals(2, rep.days);
        assertEquals(44, stock.count(Res.WHEAT));
        assertEquals(1.0, rep.fed);
        assertEquals(10, (int) rep.consumed.get(Res.POTATO));

        // Every output above its target: the line stands, only the meal is taken.
        Stockpile full = new Stockpile();
        for (String id : List.of(Res.WHEAT, Res.POTATO, Res.CARROT, Res.SEEDS)) full.add(id, 100);
        Production.Report idle = Production.run(full, List.of(new Production.Line("farm", 2)), 10, 0, 1,
                new double[1], true);
        assertTrue(idle.produced.isEmpty());
        assertEquals(95, full.count(Res.POTATO));
    }
}
