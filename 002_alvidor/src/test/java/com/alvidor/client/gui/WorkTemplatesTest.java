package com.alvidor.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alvidor.entity.ai.StationKind;
import com.alvidor.work.WorkLink;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Beacon UI: a work-order template lays out a worker, its station and the output storage, wired. */
class WorkTemplatesTest {

    @Test
    void furnaceTemplateIsWiredWorkerStationStorage() {
        WorkTemplates.Built b = WorkTemplates.build(StationKind.FURNACE, 10, 20);
        assertEquals(3, b.nodes().size());
        assertEquals(List.of(new WorkLink(1, "work", 2, "work"), new WorkLink(2, "output", 3, "store")), b.links());
        assertEquals(StationKind.FURNACE, b.nodes().get(1).targetKind);
        assertEquals(160, b.nodes().get(1).x);
        // Haul also gets an item node wired into its item pin.
        WorkTemplates.Built haul = WorkTemplates.build(StationKind.HAUL, 0, 0);
        assertEquals(new WorkLink(4, "item", 2, "item"), haul.links().get(haul.links().size() - 1));
    }
}
