/*
 * Builds preset graphs of work nodes and links laid out relative to a given origin, either one
 * station sketched from a station kind or a multi-station production chain. Each result holds its
 * own node and link lists, with node ids starting at 1. The single-station builders set ids and
 * coordinates by hand, while the chain builders go through Builder, which numbers nodes in
 * creation order and offsets them from the origin. Links join nodes by id and port name;
 * worker-to-station links use the WORK_IN port name from StationSpec.
 */
package com.alvidor.client.gui;

import com.alvidor.entity.ai.StationKind;
import com.alvidor.work.NodeType;
import com.alvidor.work.PortType;
import com.alvidor.work.StationSpec;
import com.alvidor.work.WorkLink;
import com.alvidor.work.WorkNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

/**
 * Built-in work-order blueprints. Each template is a small graph
 * sketched near a given position.
 */
public final class WorkTemplates {
    private WorkTemplates() {}

    /**
     * Pairs a translation key for the label with the station kind that build takes.
     */
    public record Template(String labelKey, StationKind kind) {}

    /**
     * One entry per station kind, in display order; each kind here is what build receives.
     */
    public static final List<Template> ALL = List.of(
            new Template("alvidor.gui.workorders.station_kind.furnace", StationKind.FURNACE),
            new Template("alvidor.gui.workorders.station_kind.bench", StationKind.BENCH),
            new Template("alvidor.gui.workorders.station_kind.machine", StationKind.MACHINE),
            new Template("alvidor.gui.workorders.station_kind.farm", StationKind.FARM_PLOT),
            new Template("alvidor.gui.workorders.station_kind.breed", StationKind.BREEDING_PEN),
            new Template("alvidor.gui.workorders.station_kind.haul", StationKind.HAUL),
            new Template("alvidor.gui.workorders.station_kind.sort", StationKind.SORT),
            new Template("alvidor.gui.workorders.station_kind.tidy", StationKind.TIDY));
    private static final String T = "alvidor.gui.workorders.template.";

    /** Build a small graph for a station kind near (x,y): worker→station and an output storage sketch. */
    public static Built build(StationKind kind, int x, int y) {
        // Returns fresh lists on each call, so callers may mutate them without affecting later
        // builds.
        List<WorkNode> nodes = new ArrayList<>();
        List<WorkLink> links = new ArrayList<>();

        // Ids 1 and 2 are fixed; with x=100, y=200 the worker sits at (100,240) and the station at
        // (250,240).
        WorkNode worker = new WorkNode(1, NodeType.WORKER);
        worker.x = x; worker.y = y + 40; nodes.add(worker);

        WorkNode station = new WorkNode(2, NodeType.STATION);
        station.x = x + 150; station.y = y + 40; station.targetKind = kind; nodes.add(station);

        links.add(new WorkLink(worker.id, "work", station.id, StationSpec.WORK_IN.name()));

        // Only the spec's first output port is wired to storage; further outputs are left
        // unlinked, and kinds with no outputs get no storage node.
        StationSpec spec = StationSpec.of(kind);
        if (!spec.outputs().isEmpty()) {
            WorkNode storage = new WorkNode(3, NodeType.STORAGE);
            storage.x = x + 320; storage.y = y + 40; nodes.add(storage);
            links.add(new WorkLink(station.id, spec.outputs().get(0).name(), storage.id, "store"));
        }
        // The item node's id is fixed at 4 even if no storage node (id 3) was added, so ids can
        // skip a number; it sits 30 above the origin, left of the station.
        if (kind == StationKind.HAUL) {
            WorkNode item = new WorkNode(4, NodeType.ITEM);
            item.x = x; item.y = y - 30; nodes.add(item);
            links.add(new WorkLink(item.id, "item", station.id, "item"));
        }
        return new Built(nodes, links);
    }

    /** A small composed tree's node+link lists, ready to append to a graph. */
    public record Built(List<WorkNode> nodes, List<WorkLink> links) {}

    /**
     * A multi-station production chain (workstation tree). Each returns nodes/links to add
     * in one click.
     */
    public record Chain(String id, String labelKey,
                        BiFunction<Integer, Integer, Built> build) {}

    /**
     * Each chain is invoked with the origin x, y and builds a new graph on every call.
     */
    public static final List<Chain> CHAINS = List.of(
            new Chain("smelter_backup_fuel", "alvidor.gui.workorders.template.smelter_backup_fuel", WorkTemplates::smelterBackupFuel),
            new Chain("two_shift_workshop", "alvidor.gui.workorders.template.two_shift_workshop", WorkTemplates::twoShiftWorkshop),
            new Chain("farmstead", "alvidor.gui.workorders.template.farmstead", WorkTemplates::farmstead),
            new Chain("ranch", "alvidor.gui.workorders.template.ranch", WorkTemplates::ranch),
            new Chain("jack_of_all_trades", "alvidor.gui.workorders.template.jack_of_all_trades", WorkTemplates::jackOfAllTrades),
            new Chain("warehouse_keeper", "alvidor.gui.workorders.template.warehouse_keeper", WorkTemplates::warehouseKeeper));

    // ---- chain builders + a small builder to keep them readable ----

    private static final class Builder {
        /**
         * Lists grow as nodes and links are created; ids are derived from nodes' size.
         */
        final List<WorkNode> nodes = new ArrayList<>();
        final List<WorkLink> links = new ArrayList<>();
        /**
         * Origin added to every relative offset.
         */
        final int ox, oy;
        Builder(int ox, int oy) { this.ox = ox; this.oy = oy; }

        WorkNode node(NodeType t, int dx, int dy) {
            // Ids are 1-based in creation order, so reordering calls renumbers nodes; in
            // smelterBackupFuel the worker is 1, furnace 2, input storage 3, select 4, charcoal 5,
            // coal 6, output storage 7.
            WorkNode n = new WorkNode(nodes.size() + 1, t);
            n.x = ox + dx; n.y = oy + dy; nodes.add(n); return n;
        }
        WorkNode worker(int dx, int dy) { return node(NodeType.WORKER, dx, dy); }
        WorkNode storage(int dx, int dy) { return node(NodeType.STORAGE, dx, dy); }
        WorkNode station(StationKind k, int dx, int dy) {
            WorkNode n = node(NodeType.STATION, dx, dy); n.targetKind = k; return n;
        }
        WorkNode item(String id, int dx, int dy) {
            WorkNode n = node(NodeType.ITEM, dx, dy); n.itemId = id; return n;
        }
        WorkNode select(PortType t, WorkNode.SelectMode m, int dx, int dy) {
            // A select node carries the port type it routes and how it picks among its inputs.
            WorkNode n = node(NodeType.SELECT, dx, dy); n.portType = t; n.mode = m; return n;
        }
        void link(WorkNode a, String pa, WorkNode b, String pb) {
            // Links node a's port pa to node b's port pb by id; both nodes must already come from
            // this builder.
            links.add(new WorkLink(a.id, pa, b.id, pb));
        }
        /**
         * Connects a worker's work port to the station's standard work input.
         */
        void work(WorkNode w, WorkNode st) { link(w, "work", st, StationSpec.WORK_IN.name()); }
        Built done() { return new Built(nodes, links); }
    }

    /** Smelt → backup fuel: prefer charcoal, fall back to coal if none is stocked. */
    private static Built smelterBackupFuel(int x, int y) {
        // Fuel goes through a FIRST select with charcoal on in0 and coal on in1, so in0 comes
        // first; its out0 drives the furnace's fuel port while a separate storage supplies the
        // input port.
        Builder b = new Builder(x, y);
        WorkNode w = b.worker(0, 40);
        WorkNode f = b.station(StationKind.FURNACE, 300, 40);
        b.work(w, f);
        b.link(b.storage(0, -30), "take", f, "input");
        WorkNode fuel = b.select(PortType.ITEM, WorkNode.SelectMode.FIRST, 150, 110);
        b.link(b.item("minecraft:charcoal", 0, 110), "item", fuel, "in0");
        b.link(b.item("minecraft:coal", 0, 170), "item", fuel, "in1");
        b.link(fuel, "out0", f, "fuel");
        b.link(f, "output", b.storage(460, 40), "store");
        return b.done();
    }

    /** Two chained stations, each with its own worker: furnace output feeds the bench. */
    private static Built twoShiftWorkshop(int x, int y) {
        // The middle storage is the hand-off point: the furnace stores its output there and the
        // bench takes ingredients from it, each station with its own worker.
        Builder b = new Builder(x, y);
        WorkNode f = b.station(StationKind.FURNACE, 150, 0);
        b.work(b.worker(0, 0), f);
        b.link(b.storage(0, -70), "take", f, "input");
        WorkNode mid = b.storage(300, 40);
        b.link(f, "output", mid, "store");
        WorkNode bench = b.station(StationKind.BENCH, 450, 40);
        b.work(b.worker(300, 130), bench);
        b.link(mid, "take", bench, "ingredients");
        b.link(bench, "output", b.storage(600, 40), "store");
        return b.done();
    }

    /** Plant seed with bone meal as fertilizer, harvest into a barn, haul onward. */
    private static Built farmstead(int x, int y) {
        // Seeds come from a storage and bone meal from a fixed item node; the harvest goes into a
        // barn storage, which a second worker hauls from into a final storage.
        Builder b = new Builder(x, y);
        WorkNode farm = b.station(StationKind.FARM_PLOT, 150, 0);
        b.work(b.worker(0, 0), farm);
        b.link(b.storage(0, -70), "take", farm, "seed");
        b.link(b.item("minecraft:bone_meal", 0, 70), "item", farm, "fertilizer");
        WorkNode barn = b.storage(300, 0);
        b.link(farm, "harvest", barn, "store");
        WorkNode haul = b.station(StationKind.HAUL, 450, 80);
        b.work(b.worker(300, 130), haul);
        b.link(barn, "take", haul, "item");
        b.link(haul, "output", b.storage(600, 80), "store");
        return b.done();
    }

    /** Feed a pen from storage and collect the product. */
    private static Built ranch(int x, int y) {
        // The pen's feed is taken from one storage and its product stored in another to the right.
        Builder b = new Builder(x, y);
        WorkNode pen = b.station(StationKind.BREEDING_PEN, 150, 40);
        b.work(b.worker(0, 40), pen);
        b.link(b.storage(0, -30), "take", pen, "feed");
        b.link(pen, "product", b.storage(300, 40), "store");
        return b.done();
    }

    /** One worker fanned out to three tasks through an ALL select, each delivering into a shared storage. */
    private static Built jackOfAllTrades(int x, int y) {
        Builder b = new Builder(x, y);
        // The select uses WORK ports with ALL mode; the worker enters on in0 and each of out0,
        // out1, out2 goes to one station's work input.
        WorkNode jobs = b.select(PortType.WORK, WorkNode.SelectMode.ALL, 150, 60);
        b.link(b.worker(0, 60), "work", jobs, "in0");
        // Created before the stations, so the shared storage gets id 3; all three stations deliver
        // into it.
        WorkNode store = b.storage(460, 60);

        WorkNode f = b.station(StationKind.FURNACE, 300, 0);
        b.link(jobs, "out0", f, StationSpec.WORK_IN.name());
        b.link(f, "output", store, "store");

        WorkNode farm = b.station(StationKind.FARM_PLOT, 300, 60);
        b.link(jobs, "out1", farm, StationSpec.WORK_IN.name());
        b.link(farm, "harvest", store, "store");

        WorkNode tidy = b.station(StationKind.TIDY, 300, 120);
        b.link(jobs, "out2", tidy, StationSpec.WORK_IN.name());
        b.link(tidy, "output", store, "store");
        return b.done();
    }

    /** One worker sorting and tidying a main storage, picking jobs through a FIRST select. */
    private static Built warehouseKeeper(int x, int y) {
        Builder b = new Builder(x, y);
        // Same shape as the ALL fan-out but in FIRST mode, with two work outputs: out0 to sort and
        // out1 to tidy.
        WorkNode jobs = b.select(PortType.WORK, WorkNode.SelectMode.FIRST, 150, 40);
        b.link(b.worker(0, 40), "work", jobs, "in0");
        // The main storage is both the source the sort station takes from and where tidy stores
        // its output.
        WorkNode main = b.storage(300, 120);

        WorkNode sort = b.station(StationKind.SORT, 300, 0);
        b.link(jobs, "out0", sort, StationSpec.WORK_IN.name());
        b.link(main, "take", sort, "from");

        WorkNode tidy = b.station(StationKind.TIDY, 300, 60);
        b.link(jobs, "out1", tidy, StationSpec.WORK_IN.name());
        b.link(tidy, "output", main, "store");
        return b.done();
    }

    /**
     * A worker feeding a work-typed select node, ready for stations to be hung
     * off its outputs.
     */
    public static Built buildJobSelect(int x, int y) {
        // Fixed ids 1 and 2, as in build; no stations are attached.
        List<WorkNode> nodes = new ArrayList<>();
        List<WorkLink> links = new ArrayList<>();
        WorkNode worker = new WorkNode(1, NodeType.WORKER);
        worker.x = x; worker.y = y + 40; nodes.add(worker);
        WorkNode select = new WorkNode(2, NodeType.SELECT);
        // Only the port type is set; the selection mode is not assigned here, and no outputs are
        // linked.
        select.portType = PortType.WORK;
        select.x = x + 150; select.y = y + 40; nodes.add(select);
        links.add(new WorkLink(worker.id, "work", select.id, "in0"));
        return new Built(nodes, links);
    }
}
