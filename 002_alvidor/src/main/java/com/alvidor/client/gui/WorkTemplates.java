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
 * Starter layouts for the graph canvas. Pure data: a template is just
 * nodes and wires placed at a canvas position.
 *
 * <p>Two tiers:
 * <ul>
 *   <li>{@link #ALL} — one loop per {@link StationKind} (a worker, the
 *       station node, and an output store when that station makes
 *       anything).</li>
 *   <li>{@link #CHAINS} — complete multi-worker chains built
 *       programmatically, e.g. raw iron → ingots → plates → steel.</li>
 * </ul></p>
 */
public final class WorkTemplates {

    private WorkTemplates() {}

    // ---------------------------------------------------------------
    // Tier 1: per-kind skeleton loops
    // ---------------------------------------------------------------

    /** One label key per starter kind. */
    public record Template(String labelKey, StationKind kind) {}

    /** Every kind a player can instantly produce a skeleton of. */
    public static final List<Template> ALL = List.of(
            new Template("alvidor.gui.workorders.station_kind.furnace", StationKind.FURNACE),
            new Template("alvidor.gui.workorders.station_kind.bench", StationKind.BENCH),
            new Template("alvidor.gui.workorders.station_kind.machine", StationKind.MACHINE),
            new Template("alvidor.gui.workorders.station_kind.farm", StationKind.FARM_PLOT),
            new Template("alvidor.gui.workorders.station_kind.breed", StationKind.BREEDING_PEN),
            new Template("alvidor.gui.workorders.station_kind.haul", StationKind.HAUL),
            new Template("alvidor.gui.workorders.station_kind.sort", StationKind.SORT),
            new Template("alvidor.gui.workorders.station_kind.tidy", StationKind.TIDY),
            new Template("alvidor.gui.workorders.station_kind.repair", StationKind.REPAIR));

    /** Result of {@link #build}: nodes and wires to append. */
    public record Built(List<WorkNode> nodes,
                        List<WorkLink> links) {}

    /**
     * A worker, the station and (when the kind produces anything) an
     * empty storage node, wired on the worker↔station slot
     * (every station's {@link StationSpec#WORK_IN}) and the station's
     * primary output into storage.
     *
     * @param x top-left x of the block in canvas world coordinates
     * @param y top-left y
     */
    public static Built build(StationKind kind, int x, int y) {
        List<WorkNode> nodes = new ArrayList<>();
        List<WorkLink> links = new ArrayList<>();

        // Ids here are fixed at 1 to 4 and local to this block rather than taken from the canvas.
        // When a HAUL kind has no outputs, its item node still gets id 4 and id 3 goes unused.
        WorkNode worker = new WorkNode(1, NodeType.WORKER);
        worker.x = x;
        worker.y = y + 40;
        nodes.add(worker);

        WorkNode station = new WorkNode(2, NodeType.STATION);
        station.x = x + 150;
        station.y = y + 40;
        station.targetKind = kind;
        nodes.add(station);

        links.add(new WorkLink(worker.id, "work", station.id,
                StationSpec.WORK_IN.name()));

        StationSpec spec = StationSpec.of(kind);
        // This guard keeps get(0) below from ever seeing an empty list. Kinds with no outputs get
        // only the worker and the station, plus the item node for HAUL.
        if (!spec.outputs().isEmpty()) {
            WorkNode storage = new WorkNode(3, NodeType.STORAGE);
            storage.x = x + 320;
            storage.y = y + 40;
            nodes.add(storage);
            // Only the first declared output is wired; any further outputs are left free for the
            // player.
            links.add(new WorkLink(station.id,
                    spec.outputs().get(0).name(), storage.id, "store"));
        }
        if (kind == StationKind.HAUL) {
            // Haul also gets an item node wired into its item pin.
            WorkNode item = new WorkNode(4, NodeType.ITEM);
            item.x = x;
            // The item sits 70 above the worker row (y - 30 against y + 40), so it never overlaps
            // the worker in the block's left column.
            item.y = y - 30;
            nodes.add(item);
            links.add(new WorkLink(item.id, "item", station.id, "item"));
        }
        return new Built(nodes, links);
    }

    // ---------------------------------------------------------------
    // Tier 2: full multi-worker chains
    // ---------------------------------------------------------------

    /** See {@link #CHAINS}. {@code build} lays the chain out at the
     *  given canvas position. */
    public record Chain(String id, String labelKey,
                        BiFunction<Integer, Integer, Built> build) {}

    /**
     * Each build receives boxed Integers, and a null x or y throws NullPointerException when it is
     * unboxed into the int parameters of the method references.
     */
    public static final List<Chain> CHAINS = List.of(
            new Chain("smelter_backup_fuel", "alvidor.gui.workorders.template.smelter_backup_fuel",
                    WorkTemplates::smelterBackupFuel),
            new Chain("two_shift_workshop", "alvidor.gui.workorders.template.two_shift_workshop",
                    WorkTemplates::twoShiftWorkshop),
            new Chain("farmstead", "alvidor.gui.workorders.template.farmstead",
                    WorkTemplates::farmstead),
            new Chain("ranch", "alvidor.gui.workorders.template.ranch",
                    WorkTemplates::ranch),
            new Chain("jack_of_all_trades", "alvidor.gui.workorders.template.jack_of_all_trades",
                    WorkTemplates::jackOfAllTrades),
            new Chain("warehouse_keeper", "alvidor.gui.workorders.template.warehouse_keeper",
                    WorkTemplates::warehouseKeeper),
            new Chain("weapon_full_cycle", "alvidor.gui.workorders.template.weapon_full_cycle",
                    WorkTemplates::weaponFullCycle),
            new Chain("armour_full_cycle", "alvidor.gui.workorders.template.armour_full_cycle",
                    WorkTemplates::armourFullCycle),
            new Chain("daily_order_then_mine", "alvidor.gui.workorders.template.daily_order_then_mine",
                    WorkTemplates::dailyOrderThenMine),
            new Chain("repair_universal", "alvidor.gui.workorders.template.repair_universal",
                    WorkTemplates::repairUniversal));

    private static final String T = "alvidor.gui.workorders.template.";

    /** Mutable assembly helper: keeps node ids sequential without the
     *  caller doing the bookkeeping by hand. */
    private static final class B {
        final List<WorkNode> nodes = new ArrayList<>();
        final List<WorkLink> links = new ArrayList<>();
        final int ox, oy;

        B(int ox, int oy) { this.ox = ox; this.oy = oy; }

        WorkNode node(NodeType t, int dx, int dy) {
            // Ids are 1-based and follow creation order, so the n-th node made gets id n. Links
            // copy the ids at the moment they are wired, so a node must be created before it is
            // linked, and reordering the b.* calls renumbers the nodes.
            WorkNode n = new WorkNode(nodes.size() + 1, t);
            n.x = ox + dx;
            n.y = oy + dy;
            nodes.add(n);
            return n;
        }

        WorkNode worker(int dx, int dy) { return node(NodeType.WORKER, dx, dy); }

        WorkNode storage(int dx, int dy) { return node(NodeType.STORAGE, dx, dy); }

        WorkNode station(StationKind k, int dx, int dy) {
            WorkNode n = node(NodeType.STATION, dx, dy);
            n.targetKind = k;
            return n;
        }

        WorkNode item(String id, int dx, int dy) {
            WorkNode n = node(NodeType.ITEM, dx, dy);
            n.itemId = id;
            return n;
        }

        WorkNode select(PortType t, WorkNode.SelectMode m, int dx, int dy) {
            WorkNode n = node(NodeType.SELECT, dx, dy);
            n.portType = t;
            n.mode = m;
            return n;
        }

        void link(WorkNode a, String pa, WorkNode b, String pb) {
            links.add(new WorkLink(a.id, pa, b.id, pb));
        }

        /** worker→station in the generic slot every station has. */
        void work(WorkNode w, WorkNode st) {
            link(w, "work", st, StationSpec.WORK_IN.name());
        }

        /** A machine station set to produce the given recipe. */
        WorkNode machine(String product, int dx, int dy) {
            WorkNode n = station(StationKind.MACHINE, dx, dy);
            n.params.put("recipe", product);
            return n;
        }

        /** One production stage: a machine with its own worker, optional
         *  ingredient source and output store.
         *
         *  @param from take node feeding {@code ingredients}, or null for
         *  a stage without an ingredient source */
        WorkNode stage(String product, WorkNode from, WorkNode to,
                       int dx, int dy) {
            // The worker sits 120 to the left of its machine on the same row. For example, a stage
            // at (600, -90) puts its worker at (480, -90).
            WorkNode m = machine(product, dx, dy);
            work(worker(dx - 120, dy), m);
            // With a null source the stage gets only its worker and output wire, and the machine's
            // ingredients pin stays unwired.
            if (from != null) link(from, "take", m, "ingredients");
            link(m, "output", to, "store");
            return m;
        }

        /**
         * Built wraps this helper's own lists rather than copies, so any further calls on b after
         * done() would change the returned template.
         */
        Built done() { return new Built(nodes, links); }
    }

    /** A furnace with its own worker, input stock, output store and a
     *  fuel select. */
    private static Built smelterBackupFuel(int x, int y) {
        B b = new B(x, y);
        WorkNode w = b.worker(0, 40);
        WorkNode f = b.station(StationKind.FURNACE, 300, 40);
        b.work(w, f);
        b.link(b.storage(0, -30), "take", f, "input");
        // Charcoal first, coal as the second choice.
        WorkNode fuel = b.select(PortType.ITEM, WorkNode.SelectMode.FIRST, 150, 110);
        b.link(b.item("minecraft:charcoal", 0, 110), "item", fuel, "in0");
        b.link(b.item("minecraft:coal", 0, 170), "item", fuel, "in1");
        b.link(fuel, "out0", f, "fuel");
        b.link(f, "output", b.storage(460, 40), "store");
        return b.done();
    }

    /** Two specialists in relay: a smelter fills an internal holding
     *  box, a bench draws it down. */
    private static Built twoShiftWorkshop(int x, int y) {
        B b = new B(x, y);
        WorkNode f = b.station(StationKind.FURNACE, 150, 0);
        b.work(b.worker(0, 0), f);
        b.link(b.storage(0, -70), "take", f, "input");
        WorkNode mid = b.storage(300, 40);
        // The mid store is the hand-off point: the furnace stores into it and the bench takes from
        // it.
        b.link(f, "output", mid, "store");

        WorkNode bench = b.station(StationKind.BENCH, 450, 40);
        b.work(b.worker(300, 130), bench);
        b.link(mid, "take", bench, "ingredients");
        b.link(bench, "output", b.storage(600, 40), "store");
        return b.done();
    }

    /** Seed from stock plus fertilizer, harvest into a barn, and a haul
     *  worker distributing out of that barn. */
    private static Built farmstead(int x, int y) {
        B b = new B(x, y);
        WorkNode farm = b.station(StationKind.FARM_PLOT, 150, 0);
        b.work(b.worker(0, 0), farm);
        b.link(b.storage(0, -70), "take", farm, "seed");
        b.link(b.item("minecraft:bone_meal", 0, 70), "item", farm, "fertilizer");
        WorkNode barn = b.storage(300, 0);
        // The barn receives the harvest and also supplies the haul worker's item pin.
        b.link(farm, "harvest", barn, "store");

        WorkNode haul = b.station(StationKind.HAUL, 450, 80);
        b.work(b.worker(300, 130), haul);
        b.link(barn, "take", haul, "item");
        b.link(haul, "output", b.storage(600, 80), "store");
        return b.done();
    }

    /** Feed a pen from stock, store its products. */
    private static Built ranch(int x, int y) {
        B b = new B(x, y);
        WorkNode pen = b.station(StationKind.BREEDING_PEN, 150, 40);
        b.work(b.worker(0, 40), pen);
        b.link(b.storage(0, -30), "take", pen, "feed");
        b.link(pen, "product", b.storage(300, 40), "store");
        return b.done();
    }

    /** One worker whose job select fans out to smelting, farming and
     *  tidying, all storing into one store. */
    private static Built jackOfAllTrades(int x, int y) {
        B b = new B(x, y);
        // Each branch below uses its own outN pin, counting up from out0, and all three stations
        // store into the one shared store.
        WorkNode jobs = b.select(PortType.WORK, WorkNode.SelectMode.ALL, 150, 60);
        b.link(b.worker(0, 60), "work", jobs, "in0");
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

    /** One worker sorting and tidying the main warehouse through a
     *  job select. */
    private static Built warehouseKeeper(int x, int y) {
        B b = new B(x, y);
        WorkNode jobs = b.select(PortType.WORK, WorkNode.SelectMode.FIRST, 150, 40);
        b.link(b.worker(0, 40), "work", jobs, "in0");
        WorkNode main = b.storage(300, 120);

        WorkNode sort = b.station(StationKind.SORT, 300, 0);
        b.link(jobs, "out0", sort, StationSpec.WORK_IN.name());
        // The main store feeds the sort station and also receives the tidy output below, so one
        // storage node is both source and sink.
        b.link(main, "take", sort, "from");
        // sort destination is left unwired

        WorkNode tidy = b.station(StationKind.TIDY, 300, 60);
        b.link(jobs, "out1", tidy, StationSpec.WORK_IN.name());
        b.link(tidy, "output", main, "store");
        return b.done();
    }

    /**
     * The chain raw iron → ingots → plates → steel bars, each stage with
     * its own worker and storage; the steel stage also takes from
     * {@code raw}. Returns the steel storage node.
     */
    private static WorkNode steelLine(B b, WorkNode raw) {
        WorkNode ore = b.storage(150, 0);
        // This first stage has no ingredient source and fills the ore store that the furnace draws
        // from.
        b.stage("minecraft:raw_iron", null, ore, 120, -90);
        WorkNode f = b.station(StationKind.FURNACE, 300, 0);
        b.work(b.worker(300, -90), f);
        b.link(ore, "take", f, "input");
        b.link(b.item("minecraft:coal", 300, 90), "item", f, "fuel");
        WorkNode ingots = b.storage(450, 0);
        b.link(f, "output", ingots, "store");
        WorkNode plates = b.storage(750, 0);
        b.stage("alvidor:iron_plates", ingots, plates, 600, -90);
        WorkNode steel = b.storage(1050, 0);
        WorkNode st = b.stage("alvidor:steel_bars", plates, steel, 900, -90);
        // After this call the steel machine has two wires into ingredients, one from plates and
        // one from the shared raw stock.
        b.link(raw, "take", st, "ingredients");
        return steel;
    }

    /** The steel line plus a leather stage, ending in a katana smith. */
    private static Built weaponFullCycle(int x, int y) {
        B b = new B(x, y);
        WorkNode raw = b.storage(0, 160);          // shared raw stock
        WorkNode steel = steelLine(b, raw);
        // Leather is stored into the steel store, so the smith's single ingredient source holds
        // both steel bars and leather.
        b.stage("minecraft:leather", raw, steel, 900, 160);
        WorkNode smith = b.stage("alvidor:katana", steel, b.storage(1350, 0), 1200, -90);
        // The quota goes into params as a string, the same way the recipe does.
        smith.params.put("quota", "10");
        return b.done();
    }

    /** The steel line feeding plating, leather and fabric stages into a
     *  parts store, ending in an armourer. */
    private static Built armourFullCycle(int x, int y) {
        B b = new B(x, y);
        WorkNode raw = b.storage(0, 160);
        WorkNode steel = steelLine(b, raw);
        WorkNode parts = b.storage(1350, 0);
        // The plating, leather and fabric stages all store into the same parts store, which is the
        // armourer's only ingredient source.
        b.stage("alvidor:armour_plating", steel, parts, 1200, -90);
        b.stage("minecraft:leather", raw, parts, 1200, 160);
        b.stage("alvidor:fabric", raw, parts, 1200, 300);
        WorkNode armourer = b.stage("alvidor:mercenary_plate", parts, b.storage(1650, 0), 1500, -90);
        // As with the katana smith, the quota is stored as a string.
        armourer.params.put("quota", "5");
        return b.done();
    }

    /** A job select that takes a production order first and mining as
     *  the second choice. */
    private static Built dailyOrderThenMine(int x, int y) {
        B b = new B(x, y);
        WorkNode jobs = b.select(PortType.WORK, WorkNode.SelectMode.FIRST, 150, 40);
        b.link(b.worker(0, 40), "work", jobs, "in0");
        WorkNode store = b.storage(460, 40);

        WorkNode order = b.machine("alvidor:electrical_components", 300, 0);
        order.params.put("quota", "10");
        // out0 takes the production order and out1 takes mining, matching the first and second
        // choice of this FIRST select.
        b.link(jobs, "out0", order, StationSpec.WORK_IN.name());
        b.link(b.storage(150, -70), "take", order, "ingredients");
        b.link(order, "output", store, "store");

        WorkNode mine = b.machine("minecraft:raw_iron", 300, 100);
        b.link(jobs, "out1", mine, StationSpec.WORK_IN.name());
        b.link(mine, "output", store, "store");
        return b.done();
    }

    /** Two workers sharing one repair station. */
    private static Built repairUniversal(int x, int y) {
        B b = new B(x, y);
        WorkNode rep = b.station(StationKind.REPAIR, 150, 40);
        b.work(b.worker(0, 0), rep);
        // Both workers wire into the same WORK_IN pin of the one repair station.
        b.work(b.worker(0, 80), rep);
        return b.done();
    }

    /** One job-select fan-in, ready for the player to fill branches. */
    public static Built buildJobSelect(int x, int y) {
        List<WorkNode> nodes = new ArrayList<>();
        List<WorkLink> links = new ArrayList<>();

        WorkNode worker = new WorkNode(1, NodeType.WORKER);
        worker.x = x;
        worker.y = y + 40;
        nodes.add(worker);

        // Unlike the chain selects, no mode is set here, so the node keeps whatever WorkNode
        // starts with.
        WorkNode select = new WorkNode(2, NodeType.SELECT);
        select.portType = PortType.WORK;
        select.x = x + 150;
        select.y = y + 40;
        nodes.add(select);

        // Only in0 is wired, and no outputs are wired at all.
        links.add(new WorkLink(worker.id, "work", select.id, "in0"));
        return new Built(nodes, links);
    }
}
