/*
 * Builds, sends and unpacks a snapshot of one player's beacon territory for the beacon screen:
 * settings, garrison squads, siege engine counts, chests, own cities and raid targets, faction
 * roster, wanted violators, workers, storages and repair data. On the server, build gathers all of
 * this from level-wide registries and returns null when the player has no beacon. encode writes
 * the fields in one fixed order, and decode must read them back in exactly that order. Several
 * fields are not constructor parameters; build and decode set them after construction. handle
 * passes the decoded packet to BeaconSession.open through KenshiPackets.onClient.
 */
package com.alvidor.network;

import com.alvidor.alife.Settlement;
import com.alvidor.alife.WorldSim;
import com.alvidor.client.ui.screens.beacon.BeaconSession;
import com.alvidor.crime.CrimeData;
import com.alvidor.crime.LawAuthority;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.item.KenshiItemCategory;
import com.alvidor.item.KenshiItems;
import com.alvidor.lock.ChestLink;
import com.alvidor.lock.LockRegistry;
import com.alvidor.production.KMaterial;
import com.alvidor.territory.ChestFilterRegistry;
import com.alvidor.territory.RepairCost;
import com.alvidor.territory.Territories;
import com.alvidor.territory.TerritoryChestRegistry;
import com.alvidor.territory.TerritoryData;
import com.alvidor.territory.TerritoryStorage;
import com.alvidor.util.Containers;
import com.alvidor.war.Campaigns;
import com.alvidor.work.WorkDispatch;
import com.alvidor.work.WorkPlan;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server→client snapshot of the player's beacon territory; opens the beacon screen on the client.
 */
public final class BeaconScreenOpenPacket {

    /**
     * A garrison member carries its id, display name and held weapon stack as build read them. A
     * squad holds only members that were alive and not down when build ran, so a squad with no
     * such member is never sent.
     */
    public record Member(java.util.UUID id, String name, net.minecraft.world.item.ItemStack weapon) {}   public record GarrisonSquad(java.util.UUID squadId, String name, List<Member> members) {}
    /**
     * label is what the screen shows: the filter name, or the chest's "x, y, z" coordinates when
     * that name is blank. name is the raw filter name, possibly blank. status is "" for an
     * unlocked chest, otherwise "BROKEN:" or "LOCKED:" followed by the lock tier name. For a
     * RaidTarget with player true, build sends relation, garrison and guardMax as 0 and factionId
     * as FactionId.PLAYER's name.
     */
    public record ChestEntry(BlockPos pos, String label, String name, String status, boolean disabled,
                             List<KenshiItemCategory> deniedCategories,
                             List<net.minecraft.world.item.ItemStack> presentTypes,
                             List<String> deniedItemIds) {}   public record RaidTarget(String name, boolean player, boolean busy, int relation, int cx, int cz, int garrison, int guardMax, String factionId) {}
    /**
     * perDay and stockCap are derived from the city tier and its ruin value. available is
     * Levy.available of the current guard and guardMax. Application, NamedId and Violator pair an
     * id with a display name, and a Violator adds the jail tick count taken from the wanted map.
     */
    public record MyCity(String key, String name, int cx, int cz, int garrison, int guardMax, int available,
                         boolean cutOff, boolean levyOut, String resourceKey, int perDay, int stock, int stockCap,
                         int recruits, int treasury, int ruin, int hirePrice) {}   public record Application(java.util.UUID id, String name) {}   public record NamedId(java.util.UUID id, String name) {}   public record Violator(java.util.UUID id, String name, int jailTicks) {}

    /**
     * statusKind is 0 when the worker is not driven, 1 when it has an active task, and 2 when it
     * is driven but idle. statusVerbOrd is the ordinal of the active task's kind, or -1 when
     * statusKind is not 1.
     */
    public record WorkerEntry(java.util.UUID id, String name, byte statusKind, int statusVerbOrd) {}

    /**
     * NamedPos pairs a chest position with its filter name, which may be blank. name is the
     * territory name from the owner's settings, and encode and decode both cap it at 32.
     */
    public record NamedPos(BlockPos pos, String name) {}   public final String name;
    public final boolean healPrisoners;
    public final boolean feedPrisoners;
    /**
     * This is not a constructor parameter, so it keeps 0 unless the caller or decode sets it after
     * construction.
     */
    public int preferredTab = 0;
    public final List<Application> applications;
    public final List<GarrisonSquad> garrisonSquads;
    public final int heavy;
    public final int medium;
    public final int light;
    public final int turrets;
    public final List<ChestEntry> chests;
    public final List<RaidTarget> raidTargets;
    public final List<MyCity> myCities;
    public final String factionLeaderName;
    public final List<NamedId> factionMembers;
    public final List<String> factionInviteCandidates;
    public final List<NamedId> incomingFactionInvites;
    public final String myFactionName;
    public final int myFactionColor;
    public final List<Violator> violators;
    public final List<WorkerEntry> workOrders;
    public final List<NamedPos> territoryStorages;
    /**
     * officers starts empty. build fills it only with ids from factionMembers that
     * PlayerFactionData marks as officers, so the owner is never among them.
     */
    public final List<NamedId> eligibleForWork;   public final java.util.Set<java.util.UUID> officers = new java.util.HashSet<>();

    /**
     * The repair, treasury and gear fields are all set after construction. encode writes all of
     * them, but decode reads the last three only when bytes remain after repairStock.
     */
    public int repairJobs, repairNeed, repairStock;   public long factionTreasury;             public boolean canWithdrawTreasury;           public int gear;                              @Nullable
    public java.util.UUID preferredNaryadyWorker = null;
    /**
     * -1 is the default, meaning no preferred verb. It is sent like any other int.
     */
    public int preferredNaryadyVerb = -1;
    /**
     * Each list is stored by reference as passed in. The fields not covered here (preferredTab,
     * officers, the repair, treasury and gear values, and the preferred worker and verb) are
     * filled in by build or decode afterwards.
     */
    public BeaconScreenOpenPacket(String name, boolean heal, boolean feed, List<Application> apps, List<GarrisonSquad> garrisonSquads,
                                  int heavy, int medium, int light, int turrets, List<ChestEntry> chests, List<RaidTarget> targets,
                                  String factionLeaderName, List<NamedId> factionMembers, List<String> factionInviteCandidates,
                                  List<NamedId> incomingFactionInvites, String myFactionName, int myFactionColor, List<Violator> violators,
                                  List<WorkerEntry> workOrders, List<NamedPos> territoryStorages, List<NamedId> eligibleForWork,
                                  List<MyCity> myCities) {
        this.name = name;
        this.healPrisoners = heal;
        this.feedPrisoners = feed;
        this.applications = apps;
        this.garrisonSquads = garrisonSquads;
        this.heavy = heavy;
        this.medium = medium;
        this.light = light;
        this.turrets = turrets;
        this.chests = chests;
        this.raidTargets = targets;
        this.factionLeaderName = factionLeaderName;
        this.factionMembers = factionMembers;
        this.factionInviteCandidates = factionInviteCandidates;
        this.incomingFactionInvites = incomingFactionInvites;
        this.myFactionName = myFactionName;
        this.myFactionColor = myFactionColor;
        this.violators = violators;
        this.workOrders = workOrders;
        this.territoryStorages = territoryStorages;
        this.eligibleForWork = eligibleForWork;
        this.myCities = myCities;
    }

    /**
     * Every write here has a matching read at the same position in decode, and the length cap
     * given with each string matches the cap decode reads it with. Adding, removing or reordering
     * one field on either side shifts every later field and corrupts the rest of the packet.
     */
    public static void encode(BeaconScreenOpenPacket pkt, FriendlyByteBuf buf) {
        buf.m_130072_(pkt.name, 32);
        buf.writeBoolean(pkt.healPrisoners);
        buf.writeBoolean(pkt.feedPrisoners);
        buf.m_130130_(pkt.applications.size());
        for (var a : pkt.applications) { buf.m_130077_(a.id()); buf.m_130072_(a.name(), 32); }
        buf.m_130130_(pkt.garrisonSquads.size());
        for (GarrisonSquad gs : pkt.garrisonSquads) {
            buf.m_130077_(gs.squadId());
            buf.m_130072_(gs.name(), 32);
            buf.m_130130_(gs.members().size());
            // A member name longer than 32 characters is cut to its first 32 before being written,
            // so it fits the 32 cap given to the write.
            for (var m : gs.members()) { buf.m_130077_(m.id()); buf.m_130072_(m.name().length() > 32 ? m.name().substring(0, 32) : m.name(), 32); buf.m_130055_(m.weapon()); }
        }
        buf.m_130130_(pkt.heavy);
        buf.m_130130_(pkt.medium);
        buf.m_130130_(pkt.light);
        buf.m_130130_(pkt.turrets);
        buf.m_130130_(pkt.chests.size());
        for (ChestEntry c : pkt.chests) {
            buf.m_130064_(c.pos());
            buf.m_130072_(c.label(), 32);
            buf.m_130072_(c.name(), 32);
            buf.m_130072_(c.status(), 32);
            buf.writeBoolean(c.disabled());
            buf.m_130130_(c.deniedCategories().size());
            // Each denied category is sent as a single byte holding its enum ordinal. decode maps
            // the byte back through KenshiItemCategory.values(), so both sides must share the same
            // enum order.
            for (KenshiItemCategory cat : c.deniedCategories()) buf.writeByte(cat.ordinal());
            buf.m_130130_(c.presentTypes().size());
            for (net.minecraft.world.item.ItemStack s : c.presentTypes()) buf.m_130055_(s);
            buf.m_130130_(c.deniedItemIds().size());
            // Denied item ids are capped at 64 on both sides, wider than the 32 used for display
            // names.
            for (String id : c.deniedItemIds()) buf.m_130072_(id, 64);
        }
        buf.m_130130_(pkt.raidTargets.size());
        for (RaidTarget t : pkt.raidTargets) {
            buf.m_130072_(t.name(), 32);
            buf.writeBoolean(t.player());
            buf.writeBoolean(t.busy());
            buf.m_130130_(t.relation());
            buf.writeInt(t.cx());
            buf.writeInt(t.cz());
            buf.m_130130_(t.garrison());
            buf.m_130130_(t.guardMax());
            // The faction id string is capped at 48 here and in decode.
            buf.m_130072_(t.factionId(), 48);
        }
        buf.m_130130_(pkt.myCities.size());
        for (MyCity c : pkt.myCities) {
            // The city key uses a 64 cap, and the resource key at the write below uses 48. Both
            // must match decode's constructor call.
            buf.m_130072_(c.key(), 64);
            buf.m_130072_(c.name(), 32);
            buf.writeInt(c.cx());
            buf.writeInt(c.cz());
            buf.m_130130_(c.garrison());
            buf.m_130130_(c.guardMax());
            buf.m_130130_(c.available());
            buf.writeBoolean(c.cutOff());
            buf.writeBoolean(c.levyOut());
            buf.m_130072_(c.resourceKey(), 48);
            buf.m_130130_(c.perDay());
            buf.m_130130_(c.stock());
            buf.m_130130_(c.stockCap());
            buf.m_130130_(c.recruits());
            buf.m_130130_(c.treasury());
            buf.m_130130_(c.ruin());
            buf.m_130130_(c.hirePrice());
        }
        buf.m_130072_(pkt.factionLeaderName, 32);
        buf.m_130130_(pkt.factionMembers.size());
        for (NamedId m : pkt.factionMembers) { buf.m_130077_(m.id()); buf.m_130072_(m.name(), 32); }
        buf.m_130130_(pkt.factionInviteCandidates.size());
        for (String n : pkt.factionInviteCandidates) buf.m_130072_(n, 32);
        buf.m_130130_(pkt.incomingFactionInvites.size());
        for (NamedId inv : pkt.incomingFactionInvites) { buf.m_130077_(inv.id()); buf.m_130072_(inv.name(), 32); }
        // The faction name uses a 24 cap, unlike the other names, and decode reads it with 24.
        buf.m_130072_(pkt.myFactionName, 24);
        buf.writeInt(pkt.myFactionColor);
        buf.m_130130_(pkt.violators.size());
        for (Violator v : pkt.violators) { buf.m_130077_(v.id()); buf.m_130072_(v.name(), 32); buf.m_130130_(v.jailTicks()); }
        buf.m_130130_(pkt.workOrders.size());
        for (WorkerEntry w : pkt.workOrders) {
            buf.m_130077_(w.id());
            // Worker names are trimmed to 32 characters, just as garrison member names are.
            buf.m_130072_(w.name().length() > 32 ? w.name().substring(0, 32) : w.name(), 32);
            buf.writeByte(w.statusKind());
            buf.m_130130_(w.statusVerbOrd());
        }
        buf.m_130130_(pkt.territoryStorages.size());
        for (NamedPos ns : pkt.territoryStorages) { buf.m_130064_(ns.pos()); buf.m_130072_(ns.name(), 32); }
        buf.m_130130_(pkt.eligibleForWork.size());
        for (NamedId e : pkt.eligibleForWork) { buf.m_130077_(e.id()); buf.m_130072_(e.name(), 32); }
        // Everything from here on is not a constructor argument, so decode reads these values
        // after it has built the packet.
        buf.m_130130_(pkt.preferredTab);
        buf.m_130130_(pkt.officers.size());
        for (java.util.UUID o : pkt.officers) buf.m_130077_(o);
        // The presence flag comes first so decode knows whether an id follows. When it is false,
        // no bytes follow for the worker.
        buf.writeBoolean(pkt.preferredNaryadyWorker != null);
        if (pkt.preferredNaryadyWorker != null) buf.m_130077_(pkt.preferredNaryadyWorker);
        buf.m_130130_(pkt.preferredNaryadyVerb);
        buf.m_130130_(pkt.repairJobs);
        buf.m_130130_(pkt.repairNeed);
        buf.m_130130_(pkt.repairStock);
        // The last three values are always written. decode guards them with isReadable, so a
        // buffer that ends after repairStock still decodes, with treasury 0, no withdraw right and
        // gear 0.
        buf.m_130103_(pkt.factionTreasury);
        buf.writeBoolean(pkt.canWithdrawTreasury);
        buf.m_130130_(pkt.gear);
    }

    /**
     * Fields are read in encode's order. Each list count doubles as the initial capacity of its
     * ArrayList, and the constructor-less fields are assigned once the packet exists.
     */
    public static BeaconScreenOpenPacket decode(FriendlyByteBuf buf) {
        String name = buf.m_130136_(32);
        boolean heal = buf.readBoolean();
        boolean feed = buf.readBoolean();
        int apN = buf.m_130242_();
        List<Application> applications = new ArrayList<>(apN);
        for (int i = 0; i < apN; i++) applications.add(new Application(buf.m_130259_(), buf.m_130136_(32)));
        int gn = buf.m_130242_();
        List<GarrisonSquad> garrisonSquads = new ArrayList<>(gn);
        for (int i = 0; i < gn; i++) {
            var squadId = buf.m_130259_();
            var squadName = buf.m_130136_(32);
            int mn = buf.m_130242_();
            List<Member> members = new ArrayList<>(mn);
            for (int j = 0; j < mn; j++) members.add(new Member(buf.m_130259_(), buf.m_130136_(32), buf.m_130267_()));
            garrisonSquads.add(new GarrisonSquad(squadId, squadName, members));
        }
        int heavy = buf.m_130242_();
        int medium = buf.m_130242_();
        int light = buf.m_130242_();
        int turrets = buf.m_130242_();
        int cn = buf.m_130242_();
        List<ChestEntry> chests = new ArrayList<>(cn);
        // The values array is fetched once for all chests rather than once per category byte.
        KenshiItemCategory[] catValues = KenshiItemCategory.values();
        for (int i = 0; i < cn; i++) {
            BlockPos pos = buf.m_130135_();
            String label = buf.m_130136_(32);
            String chestName = buf.m_130136_(32);
            String status = buf.m_130136_(32);
            boolean disabled = buf.readBoolean();
            int catN = buf.m_130242_();
            List<KenshiItemCategory> cats = new ArrayList<>(catN);
            for (int j = 0; j < catN; j++) {
                int ord = buf.readByte();
                // An ordinal outside the enum's range is dropped rather than throwing. A chest can
                // therefore end up with fewer categories than the count that was sent.
                if (ord >= 0 && ord < catValues.length) cats.add(catValues[ord]);
            }
            int typeN = buf.m_130242_();
            List<net.minecraft.world.item.ItemStack> types = new ArrayList<>(typeN);
            for (int j = 0; j < typeN; j++) types.add(buf.m_130267_());
            int idN = buf.m_130242_();
            List<String> ids = new ArrayList<>(idN);
            for (int j = 0; j < idN; j++) ids.add(buf.m_130136_(64));
            chests.add(new ChestEntry(pos, label, chestName, status, disabled, cats, types, ids));
        }
        int tn = buf.m_130242_();
        List<RaidTarget> targets = new ArrayList<>(tn);
        for (int i = 0; i < tn; i++) {
            // Java evaluates constructor arguments left to right, so the reads here happen in the
            // order of the RaidTarget components. That order matches encode: name, two booleans,
            // relation, two ints, garrison, guardMax, faction id.
            targets.add(new RaidTarget(buf.m_130136_(32), buf.readBoolean(), buf.readBoolean(),
                    buf.m_130242_(), buf.readInt(), buf.readInt(), buf.m_130242_(), buf.m_130242_(), buf.m_130136_(48)));
        }
        int mcn = buf.m_130242_();
        List<MyCity> myCities = new ArrayList<>(mcn);
        for (int i = 0; i < mcn; i++) {
            // The same left-to-right rule applies here. The 17 reads follow MyCity's component
            // order, so reordering the record's components would break this line.
            myCities.add(new MyCity(buf.m_130136_(64), buf.m_130136_(32), buf.readInt(), buf.readInt(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.readBoolean(), buf.readBoolean(), buf.m_130136_(48), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_()));
        }
        String factionLeaderName = buf.m_130136_(32);
        int fmn = buf.m_130242_();
        List<NamedId> factionMembers = new ArrayList<>(fmn);
        for (int i = 0; i < fmn; i++) factionMembers.add(new NamedId(buf.m_130259_(), buf.m_130136_(32)));
        int fcn = buf.m_130242_();
        List<String> factionInviteCandidates = new ArrayList<>(fcn);
        for (int i = 0; i < fcn; i++) factionInviteCandidates.add(buf.m_130136_(32));
        int fin = buf.m_130242_();
        List<NamedId> incomingFactionInvites = new ArrayList<>(fin);
        for (int i = 0; i < fin; i++) incomingFactionInvites.add(new NamedId(buf.m_130259_(), buf.m_130136_(32)));
        String myFactionName = buf.m_130136_(24);
        int myFactionColor = buf.readInt();
        int vn = buf.m_130242_();
        List<Violator> violators = new ArrayList<>(vn);
        for (int i = 0; i < vn; i++) violators.add(new Violator(buf.m_130259_(), buf.m_130136_(32), buf.m_130242_()));
        int won = buf.m_130242_();
        List<WorkerEntry> workOrders = new ArrayList<>(won);
        for (int i = 0; i < won; i++) {
            var id = buf.m_130259_();
            var wname = buf.m_130136_(32);
            byte statusKind = buf.readByte();
            int statusVerbOrd = buf.m_130242_();
            workOrders.add(new WorkerEntry(id, wname, statusKind, statusVerbOrd));
        }
        int tsn = buf.m_130242_();
        List<NamedPos> territoryStorages = new ArrayList<>(tsn);
        for (int i = 0; i < tsn; i++) territoryStorages.add(new NamedPos(buf.m_130135_(), buf.m_130136_(32)));
        int efwn = buf.m_130242_();
        List<NamedId> eligibleForWork = new ArrayList<>(efwn);
        for (int i = 0; i < efwn; i++) eligibleForWork.add(new NamedId(buf.m_130259_(), buf.m_130136_(32)));
        // The packet has to exist before the tail fields below can be assigned to it.
        BeaconScreenOpenPacket pkt = new BeaconScreenOpenPacket(name, heal, feed, applications, garrisonSquads, heavy, medium, light, turrets, chests, targets, factionLeaderName, factionMembers, factionInviteCandidates, incomingFactionInvites, myFactionName, myFactionColor, violators, workOrders, territoryStorages, eligibleForWork, myCities);
        pkt.preferredTab = buf.m_130242_();
        int on = buf.m_130242_();
        // Officer ids go into the HashSet, so the order they were sent in is not kept.
        for (int i = 0; i < on; i++) pkt.officers.add(buf.m_130259_());
        pkt.preferredNaryadyWorker = buf.readBoolean() ? buf.m_130259_() : null;
        pkt.preferredNaryadyVerb = buf.m_130242_();
        pkt.repairJobs = buf.m_130242_();
        pkt.repairNeed = buf.m_130242_();
        pkt.repairStock = buf.m_130242_();
        // trailing treasury/gear fields are read only when present
        if (buf.isReadable()) {
            // These three are read only when bytes remain. Otherwise they keep their defaults of
            // 0, false and 0.
            pkt.factionTreasury = buf.m_130258_();
            pkt.canWithdrawTreasury = buf.readBoolean();
            pkt.gear = buf.m_130242_();
        }
        return pkt;
    }

    /** Server side: snapshots the player's beacon data. @return packet, or null if the player owns no beacon. */
    public static BeaconScreenOpenPacket build(ServerPlayer sp) {
        // Several registries are queried in turn, and the chest set read once at allChests is
        // reused for the chest entries, the storages and the repair stock. Cities and raid targets
        // are only gathered when a KenshiBiomeSource instance is active, but other players'
        // beacons are added in every case.
        ServerLevel level = sp.m_284548_();
        UUID owner = sp.m_20148_();
        BlockPos beaconPos = TerritoryData.get(level).beaconOf(owner);
        if (beaconPos == null) return null;
        // These settings supply the name, the heal and feed flags, and gear.
        TerritoryData.Settings s = TerritoryData.get(level).settingsOf(owner);

        List<Application> applications = new ArrayList<>();
        for (TerritoryData.Application app : TerritoryData.get(level).applicationsFor(owner)) {
            applications.add(new Application(app.id, app.name));
        }
        // city squads with at least one living, standing member
        List<GarrisonSquad> garrisonSquads = new ArrayList<>();
        for (com.alvidor.squad.Squad squad : com.alvidor.squad.PlayerSquadData.get(level).getSquads(owner)) {
            // Only CITY squads are considered. A squad whose members are all missing, dead or down
            // is left out entirely.
            if (squad.getCategory() != com.alvidor.squad.Squad.Category.CITY) continue;
            List<Member> members = new ArrayList<>();
            for (UUID mid : squad.getMembers()) {
                if (level.m_8791_(mid) instanceof com.alvidor.entity.KenshiMobBase mob
                        && mob.m_6084_() && !mob.isDown()) {
                    members.add(new Member(mid, mob.m_7755_().getString(), mob.m_21205_()));
                }
            }
            if (!members.isEmpty()) garrisonSquads.add(new GarrisonSquad(squad.getId(), squad.getName(), members));
        }
        // The rescan runs before chestsOf is read below, and the same chest set feeds the chest
        // list, the storage list and the repair stock.
        TerritoryChestRegistry.get(level).rescan(level, owner, beaconPos, Territories.beaconRadius(level, owner));
        // Each count comes from TerritoryStorage for one siege item kind: heavy catapult, medium
        // catapult, catapult and harpoon autoturret.
        int heavy = TerritoryStorage.count(level, owner, KenshiItems.CATAPULT_HEAVY.get());
        int medium = TerritoryStorage.count(level, owner, KenshiItems.CATAPULT_MEDIUM.get());
        int light = TerritoryStorage.count(level, owner, KenshiItems.CATAPULT.get());
        int turrets = TerritoryStorage.count(level, owner, KenshiItems.HARPOON_AUTOTURRET.get());
        LockRegistry lockReg = LockRegistry.get(level);
        ChestFilterRegistry filterReg = ChestFilterRegistry.get(level);
        List<ChestEntry> chests = new ArrayList<>();
        Set<BlockPos> allChests = TerritoryChestRegistry.get(level).chestsOf(level, owner);
        for (BlockPos p : allChests) {
            BlockPos otherHalf = null;
            BlockState state = level.m_8055_(p);
            // A chest that is not SINGLE finds its partner through the direction ChestBlock
            // reports. If that partner is not in the owner's set, p is listed alone and otherHalf
            // stays null.
            if (state.m_60734_() instanceof ChestBlock && state.m_61143_(ChestBlock.f_51479_) != ChestType.SINGLE) {
                BlockPos neighbor = p.m_121945_(ChestBlock.m_51584_(state));
                if (allChests.contains(neighbor)) {
                    // list a double chest once, from the half with the lower packed position
                    if (p.m_121878_() > neighbor.m_121878_()) continue;
                    otherHalf = neighbor;
                }
            }
            // The lock and the filter are looked up by the position ChestLink.canonical gives for
            // p, not by p itself.
            BlockPos key = ChestLink.canonical(level, p);
            LockRegistry.Lock lock = lockReg.at(key);
            String status = lock == null ? "" : (lock.broken ? "BROKEN:" : "LOCKED:") + lock.tier.name();
            ChestFilterRegistry.Filter filter = filterReg.get(key);
            List<ItemStack> presentTypes = new ArrayList<>();
            java.util.Set<net.minecraft.world.item.Item> seen = new java.util.HashSet<>();
            // Stacks from both halves of a double chest are merged. seen keeps one stack per item,
            // and the loop stops once 9 types are collected, so a chest holding 12 different items
            // shows only the first 9 found.
            for (BlockPos half : (otherHalf == null ? List.of(p) : List.of(p, otherHalf))) {
                if (!(level.m_7702_(half) instanceof net.minecraft.world.Container cont)) continue;
                for (int i = 0; i < cont.m_6643_() && presentTypes.size() < 9; i++) {
                    ItemStack stackHere = cont.m_8020_(i);
                    if (!stackHere.m_41619_() && seen.add(stackHere.m_41720_())) presentTypes.add(stackHere.m_255036_(1));
                }
            }
            String coordsLabel = p.m_123341_() + ", " + p.m_123342_() + ", " + p.m_123343_();
            // When the filter name is blank, a chest at 10, 64, -5 is labelled "10, 64, -5".
            // Otherwise its filter name is shown.
            String label = filter.name().isBlank() ? coordsLabel : filter.name();
            chests.add(new ChestEntry(p, label, filter.name(), status, filter.disabled(),
                    new ArrayList<>(filter.deniedCategories()), presentTypes, new ArrayList<>(filter.deniedItemIds())));
        }
        List<RaidTarget> raidTargets = new ArrayList<>();
        List<MyCity> myCities = new ArrayList<>();
        com.alvidor.worldgen.KenshiBiomeSource bs =
                com.alvidor.worldgen.KenshiBiomeSource.getActiveInstance();
        java.util.UUID myLeaderId = PlayerFactionData.get(level).leaderOf(owner);
        if (bs != null) {
            com.alvidor.worldgen.KenshiTerrainDensityFunction tdf =
                    new com.alvidor.worldgen.KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
            com.alvidor.factions.FactionManager fm =
                    com.alvidor.factions.FactionManager.get(level);
            WorldSim sim = WorldSim.get(level);
            for (com.alvidor.worldgen.city.CitySites.City c
                    : com.alvidor.worldgen.city.CitySites.named(level.m_7328_(), tdf)) {
                // Non-town sites are skipped entirely and appear in neither list.
                if (!c.town()) continue;
                // The settlement record supplies guard and guardMax for both own cities and raid
                // targets.
                Settlement reserve = sim.settlement(c);
                // cities held by the player's faction are listed as own cities, the rest as raid targets
                if (myLeaderId.equals(com.alvidor.entity.npc.patrol.CityOwnership.playerHolderOf(level, c))) {
                    String ckey = Settlement.key(c);
                    com.alvidor.city.CityRuleData.Rec rec = com.alvidor.city.CityRuleData.get(level).of(ckey);
                    // The tier comes from the city rank, and together with the ruin value it sets
                    // both perDay and stockCap. The resource is picked from the lowercase biome
                    // type name at the city centre.
                    int tier = Settlement.cityTier(c.rank());
                    com.alvidor.city.CityYield.Resource res = com.alvidor.city.CityYield.of(
                            bs.biomeTypeAt(c.cx(), c.cz()).name().toLowerCase(java.util.Locale.ROOT), c.town());
                    myCities.add(new MyCity(ckey, c.name(), c.cx(), c.cz(),
                            reserve.guard, reserve.guardMax,
                            com.alvidor.city.Levy.available(reserve.guard, reserve.guardMax),
                            sim.isCutOff(c),
                            com.alvidor.entity.npc.patrol.FactionWarEngine.levyOut(level, ckey),
                            res.nameKey(), com.alvidor.city.CityYield.perDay(tier, rec.ruin),
                            com.alvidor.city.CityHoldings.surplusTotal(level, c),
                            com.alvidor.city.CityYield.stockCap(tier, rec.ruin),
                            rec.recruits, rec.treasury, rec.ruin,
                            com.alvidor.city.CityHoldings.hirePrice(sp, tier)));
                    continue;
                }
                // The relation is the owner's reputation with the city's faction, not with its
                // current holder. The faction id sent, however, is the current holder's.
                int relation = fm.getPlayerReputation(owner, c.faction().toFactionId());
                raidTargets.add(new RaidTarget(c.name(), false,
                        com.alvidor.entity.npc.patrol.FactionWarEngine.targetContested(level, c),
                        relation, c.cx(), c.cz(), reserve.guard, reserve.guardMax,
                        com.alvidor.entity.npc.patrol.CityOwnership.currentFaction(level, c)
                                .toFactionId().name()));
            }
        }
            // This loop sits outside the biome-source check, so online players with a beacon are
            // listed even when no city data is available. The owner and players without a beacon
            // are skipped, and contested is checked within 32.0 of the other beacon.
            for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
                if (p.m_20148_().equals(owner)) continue;
                BlockPos otherBeacon = TerritoryData.get(level).beaconOf(p.m_20148_());
                if (otherBeacon == null) continue;
                raidTargets.add(new RaidTarget(p.m_7755_().getString(), true,
                        Campaigns.contested(level, otherBeacon.m_123341_(), otherBeacon.m_123343_(), 32.0),
                        0, otherBeacon.m_123341_(), otherBeacon.m_123343_(), 0, 0, FactionId.PLAYER.name()));
            }
        PlayerFactionData pf = PlayerFactionData.get(level);
        UUID myLeader = pf.leaderOf(owner);
        // A leader sees an empty leader name. A member sees the leader's profile name.
        String factionLeaderName = myLeader.equals(owner) ? "" : profileName(level, myLeader);
        List<NamedId> factionMembers = new ArrayList<>();
        List<String> factionInviteCandidates = new ArrayList<>();
        // Members are taken from the leader's roster with the owner removed, so an owner alone in
        // their faction gets an empty list.
        for (UUID mid : pf.membersOf(myLeader)) {
            if (!mid.equals(owner)) factionMembers.add(new NamedId(mid, profileName(level, mid)));
        }
        // Invite candidates are offered only to a leader, and consist only of other online players
        // who lead their own faction.
        if (pf.isLeader(owner)) {
            for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
                UUID pid = p.m_20148_();
                if (pid.equals(owner) || !pf.isLeader(pid)) continue;
                factionInviteCandidates.add(p.m_7755_().getString());
            }
        }
        List<NamedId> incomingFactionInvites = new ArrayList<>();
        // Each invite is identified by the inviting leader's id and shown with that leader's
        // profile name.
        for (UUID leaderId : pf.invitesFor(owner)) {
            incomingFactionInvites.add(new NamedId(leaderId, profileName(level, leaderId)));
        }
        String myFactionName = pf.nameOf(myLeader);
        int myFactionColor = pf.colorOf(myLeader);
        List<Violator> violators = new ArrayList<>();
        for (java.util.Map.Entry<UUID, Integer> e
                : CrimeData.get(level).wantedBy(LawAuthority.atSettlement(level, owner)).entrySet()) {
            violators.add(new Violator(e.getKey(), profileName(level, e.getKey()), e.getValue()));
        }
        // status kind: 0 = not driven, 1 = working on a task, 2 = driven but idle
        List<WorkerEntry> workOrders = new ArrayList<>();
        // Only CITY squads with the WORK role contribute, and only members that are alive and not
        // down.
        for (com.alvidor.squad.Squad squad : com.alvidor.squad.PlayerSquadData.get(level).getSquads(owner)) {
            if (squad.getCategory() != com.alvidor.squad.Squad.Category.CITY) continue;
            if (squad.getCityRole() != com.alvidor.squad.Squad.CityRole.WORK) continue;
            for (UUID mid : squad.getMembers()) {
                if (!(level.m_8791_(mid) instanceof com.alvidor.entity.KenshiMobBase mob)) continue;
                if (!mob.m_6084_() || mob.isDown()) continue;
                int statusVerbOrd = -1;
                byte statusKind;
                if (!WorkDispatch.isDriven(mob, level)) {
                    statusKind = 0;
                } else {
                    // The active task is peeked, not taken. Its kind ordinal becomes the verb
                    // shown on the screen.
                    WorkPlan.WorkTask active = mob.work.peekActive(level);
                    if (active != null) {
                        statusKind = 1;
                        statusVerbOrd = active.kind().ordinal();
                    } else statusKind = 2;
                }
                workOrders.add(new WorkerEntry(mob.m_20148_(), mob.m_7755_().getString(), statusKind, statusVerbOrd));
            }
        }
        // Slaves are appended after the squad workers. No alive or down check is made here, and
        // their status is worked out the same way as for squad workers.
        for (com.alvidor.entity.KenshiMobBase mob : com.alvidor.captivity.SlaveCamp.slavesOf(level, owner)) {
            byte statusKind = 0;
            int statusVerbOrd = -1;
            if (WorkDispatch.isDriven(mob, level)) {
                WorkPlan.WorkTask active = mob.work.peekActive(level);
                if (active != null) { statusKind = 1; statusVerbOrd = active.kind().ordinal(); } else statusKind = 2;
            }
            workOrders.add(new WorkerEntry(mob.m_20148_(), mob.m_7755_().getString(), statusKind, statusVerbOrd));
        }
        List<NamedPos> territoryStorages = new ArrayList<>();
        // Unlike the chest list, this list has an entry for each position in the set, so both
        // halves of a double chest appear, each named through its canonical key's filter.
        for (BlockPos p : allChests) {
            BlockPos key = ChestLink.canonical(level, p);
            territoryStorages.add(new NamedPos(p, filterReg.get(key).name()));
        }
        // non-work city squads with someone alive can be assigned to work
        List<NamedId> eligibleForWork = new ArrayList<>();
        for (com.alvidor.squad.Squad squad : com.alvidor.squad.PlayerSquadData.get(level).getSquads(owner)) {
            if (squad.getCategory() != com.alvidor.squad.Squad.Category.CITY) continue;
            // Squads that already have the WORK role are excluded. A squad qualifies as soon as
            // one member is alive and not down.
            if (squad.getCityRole() == com.alvidor.squad.Squad.CityRole.WORK) continue;
            boolean hasAlive = false;
            for (UUID mid : squad.getMembers()) {
                if (level.m_8791_(mid) instanceof com.alvidor.entity.KenshiMobBase mob
                        && mob.m_6084_() && !mob.isDown()) { hasAlive = true; break; }
            }
            if (hasAlive) eligibleForWork.add(new NamedId(squad.getId(), squad.getName()));
        }
        BeaconScreenOpenPacket pkt = new BeaconScreenOpenPacket(s.name, s.healPrisoners, s.feedPrisoners,
                applications, garrisonSquads, heavy, medium, light, turrets, chests, raidTargets,
                factionLeaderName, factionMembers, factionInviteCandidates, incomingFactionInvites,
                myFactionName, myFactionColor, violators, workOrders, territoryStorages, eligibleForWork,
                myCities);
        // Officers are looked up only among factionMembers, so the owner's own officer status is
        // not sent.
        for (NamedId m : factionMembers) if (pf.isOfficer(m.id())) pkt.officers.add(m.id());
        pkt.factionTreasury = pf.treasuryBalance(myLeader);
        // The withdraw right is checked for the owner against the TREASURY right. The balance,
        // however, is the leader's treasury.
        pkt.canWithdrawTreasury = pf.may(owner, PlayerFactionData.Right.TREASURY);
        pkt.gear = s.gear;
        RepairCost.Backlog backlog = RepairCost.backlog(level, owner);
        // jobs and need come from RepairCost's backlog. The stock is counted separately below.
        pkt.repairJobs = backlog.jobs();
        pkt.repairNeed = backlog.need();
        net.minecraft.world.item.Item bm = KMaterial.BUILDING_MATERIALS.item();
        // The stock sums the sizes of every stack of building material in each loaded container
        // from the chest set. Both halves of a double chest are counted on their own, and
        // containers that Containers.loaded returns null for are skipped.
        for (BlockPos p : allChests) {
            net.minecraft.world.Container cont = Containers.loaded(level, p);
            if (cont == null) continue;
            for (int i = 0; i < cont.m_6643_(); i++)
                if (cont.m_8020_(i).m_150930_(bm)) pkt.repairStock += cont.m_8020_(i).m_41613_();
        }
        return pkt;
    }

    /** Player's profile name from id; short id fallback. */
    private static String profileName(ServerLevel level, UUID id) {
        // The name comes from the server's profile cache. When the cache is null or has no entry
        // for the id, the first 8 characters of the UUID string are used, which is the part before
        // the first hyphen.
        net.minecraft.server.players.GameProfileCache cache = level.m_7654_().m_129927_();
        java.util.Optional<com.mojang.authlib.GameProfile> profile = cache != null ? cache.m_11002_(id) : java.util.Optional.empty();
        return profile.map(com.mojang.authlib.GameProfile::getName).orElse(id.toString().substring(0, 8));
    }
    /**
     * The packet is not touched here; it is handed to KenshiPackets.onClient along with an action
     * that opens BeaconSession with it.
     */
    public static void handle(BeaconScreenOpenPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        KenshiPackets.onClient(ctx, () -> BeaconSession.open(pkt));
    }
}
