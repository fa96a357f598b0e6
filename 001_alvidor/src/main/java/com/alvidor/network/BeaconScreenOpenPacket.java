/*
 * Gathers one player's settlement state on the server into a single snapshot, sends it over the
 * network, and opens the beacon screen with it on the client. build starts from the player's
 * beacon and reads territory settings, city squads, territory chests with their locks and filters,
 * named towns, other players' beacons, faction rosters, wanted players and work squads. encode
 * writes every field in a fixed order, and decode reads them back in exactly that order into a new
 * instance. handle then queues the client screen. The three preferred-selection fields sit outside
 * the constructor and travel last, so a sender must set them before the packet is encoded.
 */
package com.alvidor.network;

import com.alvidor.city.CityRuleData;
import com.alvidor.city.CityYield;
import com.alvidor.city.Levy;
import com.alvidor.client.gui.BeaconScreen;
import com.alvidor.crime.CrimeData;
import com.alvidor.crime.LawAuthority;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.FactionWarEngine;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.entity.siege.RaidMarchSim;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.item.KenshiItemCategory;
import com.alvidor.item.KenshiItems;
import com.alvidor.lock.ChestLink;
import com.alvidor.lock.LockRegistry;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.territory.ChestFilterRegistry;
import com.alvidor.territory.Territories;
import com.alvidor.territory.TerritoryChestRegistry;
import com.alvidor.territory.TerritoryData;
import com.alvidor.territory.TerritoryStorage;
import com.alvidor.work.WorkDispatch;
import com.alvidor.work.WorkPlan;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Every field is final except the three preferred-selection fields, which build leaves at their
 * defaults for the caller to change.
 */
public final class BeaconScreenOpenPacket {

    /**
     * One living, not-downed member of a city squad, with the stack build reads from that mob as
     * its held weapon.
     */
    public record Member(UUID id, String name, ItemStack weapon) {}

    /** A city squad with its living members and their held weapons. */
    public record GarrisonSquad(UUID squadId, String name, List<Member> members) {}
    /** A territory chest with its label, lock status and filter settings. {@code presentTypes} is a
     *  sample of up to nine distinct item kinds held, and {@code deniedItemIds} the filter's denied
     *  item ids. */
    public record ChestEntry(BlockPos pos, String label, String name, String status, boolean disabled,
                             List<KenshiItemCategory> deniedCategories, List<ItemStack> presentTypes,
                             List<String> deniedItemIds) {}
    /** An attack target: a named town ({@code player=false}) or another player's beacon
     *  ({@code player=true}). {@code busy} = the target is currently contested or under attack;
     *  {@code relation} = our reputation with the town's faction (0 for players); {@code cx/cz} =
     *  town centre or beacon position; {@code garrison/guardMax} = the town's reserve (0 for
     *  players); {@code factionId} = the current holder faction's id name. */
    public record RaidTarget(String name, boolean player, boolean busy, int relation, int cx, int cz,
                             int garrison, int guardMax, String factionId) {}
    /**
     * A town held by the player's faction leader, for city management. {@code key} = the town's
     * {@link PatrolSim} key; {@code resourceKey} = the yield resource's name key; {@code perDay},
     * {@code stock} and {@code stockCap} describe that resource. {@code hirePrice} = the tier's
     * hire price.
     */
    public record MyCity(String key, String name, int cx, int cz,
                         int garrison, int guardMax, int available, boolean cutOff, boolean levyOut,
                         String resourceKey, int perDay, int stock, int stockCap, int recruits,
                         int treasury, int ruin, int hirePrice) {}
    /** A pending application to the territory. */
    public record Application(UUID id, String name) {}
    /** An id paired with a display name. */
    public record NamedId(UUID id, String name) {}
    /** A player wanted by this settlement, with their jail term. */
    public record Violator(UUID id, String name, int jailTicks) {}
    /** A storage chest position and its name. */
    public record NamedPos(BlockPos pos, String name) {}

    /**
     * A living member of a work city squad and its work state.
     * {@code statusKind}: 0 = not driven by work dispatch, 1 = driven with an active task
     * ({@code statusVerbOrd} is that task's kind ordinal), 2 = driven with no active task.
     */
    public record WorkerEntry(UUID id, String name, byte statusKind, int statusVerbOrd) {}

    /**
     * The settlement name from the owner's territory settings; encode and decode both use the cap
     * of 32 for it.
     */
    public final String name;
    public final boolean allowOutsiders;
    public final String punishPolicy;              // punish policy enum name
    public final boolean healPrisoners;
    public final boolean feedPrisoners;
    /** Whether repair is enabled for this territory. */
    public final boolean repairEnabled;
    public final List<Application> applications;
    /**
     * Only city-category squads appear here, and only those with at least one living, not-downed
     * member; squads whose members are all dead, downed or unloaded are left out.
     */
    public final List<GarrisonSquad> garrisonSquads;
    /** Counts of heavy, medium and light catapults and ballista turrets in territory storage. */
    public final int heavy;
    public final int medium;
    public final int light;
    public final int turrets;
    /**
     * One entry per territory chest, except that a double chest with both halves registered
     * appears only once; territoryStorages below lists every registered half.
     */
    public final List<ChestEntry> chests;
    /** Towns and other players' beacons that can be raided. */
    public final List<RaidTarget> raidTargets;
    /** Towns held by the player's faction. */
    public final List<MyCity> myCities;
    /** The faction leader's name, or "" when the owner is the leader. */
    public final List<NamedId> factionMembers;
    /** Online faction leaders the owner may invite; filled only when the owner is a leader. */
    public final List<String> factionInviteCandidates;
    /** Pending faction invites to the owner, by inviting leader. */
    public final List<NamedId> incomingFactionInvites;
    /** The owner's faction display name. */
    public final String myFactionName;
    /** The owner's faction colour. */
    public final int myFactionColor;
    /** Players wanted by this settlement, with their jail terms. */
    public final List<Violator> violators;
    /** Living members of work city squads and their work state. */
    public final List<WorkerEntry> workOrders;
    /** Each territory chest with its filter name. */
    public final List<NamedPos> territoryStorages;
    /** Non-work city squads with at least one living member. */
    public final List<NamedId> eligibleForWork;
    /**
     * The leader's profile name, or the first eight characters of the leader's id when no cached
     * profile is found; build sets it to "" when the owner leads their own faction.
     */
    public final String factionLeaderName;

    /**
     * Tab and work-assignment selection to open the screen with; set after construction.
     */
    public int preferredTab = 0;
    /**
     * Null means no worker is preselected; on the wire it becomes a presence flag, followed by the
     * id only when the flag is true.
     */
    @Nullable public UUID preferredNaryadyWorker = null;
    /**
     * The default of -1 stands for no preselected task kind, and it is sent unchanged.
     */
    public int preferredNaryadyVerb = -1;

    /**
     * Stores each list reference as given, without copying, so a caller should not mutate a list
     * after passing it in.
     */
    public BeaconScreenOpenPacket(String name, boolean allowOutsiders, String punishPolicy,
                                  boolean healPrisoners, boolean feedPrisoners, boolean repairEnabled,
                                  List<Application> applications,
                                  List<GarrisonSquad> garrisonSquads,
                                  int heavy, int medium, int light, int turrets,
                                  List<ChestEntry> chests, List<RaidTarget> raidTargets,
                                  String factionLeaderName, List<NamedId> factionMembers,
                                  List<String> factionInviteCandidates,
                                  List<NamedId> incomingFactionInvites, String myFactionName,
                                  int myFactionColor, List<Violator> violators,
                                  List<WorkerEntry> workOrders,
                                  List<NamedPos> territoryStorages,
                                  List<NamedId> eligibleForWork, List<MyCity> myCities) {
        this.name = name;
        this.allowOutsiders = allowOutsiders;
        this.punishPolicy = punishPolicy;
        this.healPrisoners = healPrisoners;
        this.feedPrisoners = feedPrisoners;
        this.repairEnabled = repairEnabled;
        this.applications = applications;
        this.garrisonSquads = garrisonSquads;
        this.heavy = heavy;
        this.medium = medium;
        this.light = light;
        this.turrets = turrets;
        this.chests = chests;
        this.raidTargets = raidTargets;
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
     * The write order here is the wire format: decode must read the same fields in the same order
     * with the same string caps. A field added in one method must therefore go into the other at
     * the same position, or every later field is misread.
     */
    public static void encode(BeaconScreenOpenPacket pkt, FriendlyByteBuf buf) {
        buf.m_130072_(pkt.name, 32);
        buf.writeBoolean(pkt.allowOutsiders);
        buf.m_130072_(pkt.punishPolicy, 16);
        buf.writeBoolean(pkt.healPrisoners);
        buf.writeBoolean(pkt.feedPrisoners);
        buf.writeBoolean(pkt.repairEnabled);
        // Each list is written as its size followed by its entries, and decode uses that size as
        // its loop bound.
        buf.m_130130_(pkt.applications.size());
        for (Application a : pkt.applications) {
            buf.m_130077_(a.id());
            buf.m_130072_(a.name(), 32);
        }
        buf.m_130130_(pkt.garrisonSquads.size());
        for (GarrisonSquad gs : pkt.garrisonSquads) {
            buf.m_130077_(gs.squadId());
            buf.m_130072_(gs.name(), 32);
            buf.m_130130_(gs.members().size());
            for (Member m : gs.members()) {
                buf.m_130077_(m.id());
                buf.m_130072_(m.name(), 32);
                // The weapon stack is written in full so the client can render it; decode reads it
                // back with the matching stack read.
                buf.m_130055_(m.weapon());
            }
        }
        // The four siege counts go out in the order heavy, medium, light, turrets, matching both
        // the constructor and decode.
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
            for (KenshiItemCategory cat : c.deniedCategories()) {
                // Each category travels as one byte holding its ordinal. decode reads it back as a
                // signed byte and drops any value outside the enum, so an ordinal of 130 would
                // arrive as -126 and be silently left out.
                buf.writeByte(cat.ordinal());
            }
            buf.m_130130_(c.presentTypes().size());
            for (ItemStack s : c.presentTypes()) buf.m_130055_(s);
            buf.m_130130_(c.deniedItemIds().size());
            for (String id : c.deniedItemIds()) buf.m_130072_(id, 64);
        }
        buf.m_130130_(pkt.raidTargets.size());
        for (RaidTarget t : pkt.raidTargets) {
            buf.m_130072_(t.name(), 32);
            buf.writeBoolean(t.player());
            buf.writeBoolean(t.busy());
            buf.m_130130_(t.relation());
            // Town and beacon coordinates are written with writeInt, and decode reads them with
            // readInt in the same slots.
            buf.writeInt(t.cx());
            buf.writeInt(t.cz());
            buf.m_130130_(t.garrison());
            buf.m_130130_(t.guardMax());
            // The faction id name has a cap of 48, wider than the 32 used for display names.
            buf.m_130072_(t.factionId(), 48);
        }
        buf.m_130130_(pkt.myCities.size());
        for (MyCity c : pkt.myCities) {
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
        // The leader name sits between the city list and the member roster, and decode reads it at
        // exactly that point.
        buf.m_130072_(pkt.factionLeaderName, 32);
        buf.m_130130_(pkt.factionMembers.size());
        for (NamedId m : pkt.factionMembers) {
            buf.m_130077_(m.id());
            buf.m_130072_(m.name(), 32);
        }
        buf.m_130130_(pkt.factionInviteCandidates.size());
        for (String n : pkt.factionInviteCandidates) {
            buf.m_130072_(n, 32);
        }
        buf.m_130130_(pkt.incomingFactionInvites.size());
        for (NamedId inv : pkt.incomingFactionInvites) {
            buf.m_130077_(inv.id());
            buf.m_130072_(inv.name(), 32);
        }
        // The faction name uses a cap of 24, smaller than other names, and decode must use the
        // same 24.
        buf.m_130072_(pkt.myFactionName, 24);
        buf.writeInt(pkt.myFactionColor);
        buf.m_130130_(pkt.violators.size());
        for (Violator v : pkt.violators) {
            buf.m_130077_(v.id());
            buf.m_130072_(v.name(), 32);
            buf.m_130130_(v.jailTicks());
        }
        buf.m_130130_(pkt.workOrders.size());
        for (WorkerEntry w : pkt.workOrders) {
            buf.m_130077_(w.id());
            buf.m_130072_(w.name(), 32);
            // statusKind is written as a single byte because it only takes the values 0, 1 or 2.
            buf.writeByte(w.statusKind());
            // statusVerbOrd stays -1 unless statusKind is 1, when it is the active task kind's
            // ordinal.
            buf.m_130130_(w.statusVerbOrd());
        }
        buf.m_130130_(pkt.territoryStorages.size());
        for (NamedPos ns : pkt.territoryStorages) {
            buf.m_130064_(ns.pos());
            buf.m_130072_(ns.name(), 32);
        }
        buf.m_130130_(pkt.eligibleForWork.size());
        for (NamedId e : pkt.eligibleForWork) {
            buf.m_130077_(e.id());
            buf.m_130072_(e.name(), 32);
        }
        // The preferred-selection fields are written last because they are not constructor
        // arguments; decode reads them only after it has built the instance.
        buf.m_130130_(pkt.preferredTab);
        // A flag comes first so that decode knows whether a UUID follows; without it a null worker
        // could not be told apart from the next field.
        buf.writeBoolean(pkt.preferredNaryadyWorker != null);
        if (pkt.preferredNaryadyWorker != null) buf.m_130077_(pkt.preferredNaryadyWorker);
        buf.m_130130_(pkt.preferredNaryadyVerb);
    }

    /**
     * Reads fields in the order encode wrote them. Each list count read here is used both as the
     * initial capacity and as the loop bound.
     */
    public static BeaconScreenOpenPacket decode(FriendlyByteBuf buf) {
        String name = buf.m_130136_(32);
        boolean allow = buf.readBoolean();
        String policy = buf.m_130136_(16);
        boolean heal = buf.readBoolean();
        boolean feed = buf.readBoolean();
        boolean repair = buf.readBoolean();
        int apN = buf.m_130242_();
        List<Application> applications = new ArrayList<>(apN);
        for (int i = 0; i < apN; i++) applications.add(new Application(buf.m_130259_(), buf.m_130136_(32)));
        int gn = buf.m_130242_();
        List<GarrisonSquad> garrisonSquads = new ArrayList<>(gn);
        for (int i = 0; i < gn; i++) {
            UUID squadId = buf.m_130259_();
            String squadName = buf.m_130136_(32);
            int mn = buf.m_130242_();
            List<Member> members = new ArrayList<>(mn);
            for (int j = 0; j < mn; j++) {
                members.add(new Member(buf.m_130259_(), buf.m_130136_(32), buf.m_130267_()));
            }
            garrisonSquads.add(new GarrisonSquad(squadId, squadName, members));
        }
        int heavy = buf.m_130242_();
        int medium = buf.m_130242_();
        int light = buf.m_130242_();
        int turrets = buf.m_130242_();
        int cn = buf.m_130242_();
        List<ChestEntry> chests = new ArrayList<>(cn);
        // The enum values are fetched once and reused for every chest's category list.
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
                // Ordinals that are negative or past the end of the enum are skipped instead of
                // failing, so an unknown category is simply dropped from the chest's denied list.
                if (ord >= 0 && ord < catValues.length) cats.add(catValues[ord]);
            }
            int typeN = buf.m_130242_();
            List<ItemStack> types = new ArrayList<>(typeN);
            for (int j = 0; j < typeN; j++) types.add(buf.m_130267_());
            int idN = buf.m_130242_();
            List<String> ids = new ArrayList<>(idN);
            for (int j = 0; j < idN; j++) ids.add(buf.m_130136_(64));
            chests.add(new ChestEntry(pos, label, chestName, status, disabled, cats, types, ids));
        }
        int tn = buf.m_130242_();
        List<RaidTarget> targets = new ArrayList<>(tn);
        for (int i = 0; i < tn; i++) {
            // Java evaluates constructor arguments left to right, so these nested reads consume
            // the buffer in the same order encode wrote the record's fields.
            targets.add(new RaidTarget(buf.m_130136_(32), buf.readBoolean(), buf.readBoolean(),
                    buf.m_130242_(), buf.readInt(), buf.readInt(),
                    buf.m_130242_(), buf.m_130242_(), buf.m_130136_(48)));
        }
        int mcn = buf.m_130242_();
        List<MyCity> myCities = new ArrayList<>(mcn);
        for (int i = 0; i < mcn; i++) {
            // The same left-to-right evaluation keeps these seventeen reads in line with encode's
            // MyCity order: key, name, cx, cz, garrison, guardMax, available, cutOff, levyOut,
            // resourceKey, perDay, stock, stockCap, recruits, treasury, ruin, hirePrice.
            myCities.add(new MyCity(buf.m_130136_(64), buf.m_130136_(32),
                    buf.readInt(), buf.readInt(), buf.m_130242_(), buf.m_130242_(),
                    buf.m_130242_(), buf.readBoolean(), buf.readBoolean(), buf.m_130136_(48),
                    buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                    buf.m_130242_(), buf.m_130242_(), buf.m_130242_()));
        }
        String factionLeaderName = buf.m_130136_(32);
        int fmn = buf.m_130242_();
        List<NamedId> factionMembers = new ArrayList<>(fmn);
        for (int i = 0; i < fmn; i++) {
            factionMembers.add(new NamedId(buf.m_130259_(), buf.m_130136_(32)));
        }
        int fcn = buf.m_130242_();
        List<String> factionInviteCandidates = new ArrayList<>(fcn);
        for (int i = 0; i < fcn; i++) {
            factionInviteCandidates.add(buf.m_130136_(32));
        }
        int fin = buf.m_130242_();
        List<NamedId> incomingFactionInvites = new ArrayList<>(fin);
        for (int i = 0; i < fin; i++) {
            incomingFactionInvites.add(new NamedId(buf.m_130259_(), buf.m_130136_(32)));
        }
        String myFactionName = buf.m_130136_(24);
        int myFactionColor = buf.readInt();
        int vn = buf.m_130242_();
        List<Violator> violators = new ArrayList<>(vn);
        for (int i = 0; i < vn; i++) {
            violators.add(new Violator(buf.m_130259_(), buf.m_130136_(32), buf.m_130242_()));
        }
        int won = buf.m_130242_();
        List<WorkerEntry> workOrders = new ArrayList<>(won);
        for (int i = 0; i < won; i++) {
            UUID id = buf.m_130259_();
            String wname = buf.m_130136_(32);
            byte statusKind = buf.readByte();
            int statusVerbOrd = buf.m_130242_();
            workOrders.add(new WorkerEntry(id, wname, statusKind, statusVerbOrd));
        }
        int tsn = buf.m_130242_();
        List<NamedPos> territoryStorages = new ArrayList<>(tsn);
        for (int i = 0; i < tsn; i++) {
            territoryStorages.add(new NamedPos(buf.m_130135_(), buf.m_130136_(32)));
        }
        int efwn = buf.m_130242_();
        List<NamedId> eligibleForWork = new ArrayList<>(efwn);
        for (int i = 0; i < efwn; i++) {
            eligibleForWork.add(new NamedId(buf.m_130259_(), buf.m_130136_(32)));
        }
        // The instance is built before the last three reads because the preferred-selection fields
        // are not constructor parameters.
        BeaconScreenOpenPacket pkt = new BeaconScreenOpenPacket(name, allow, policy, heal, feed, repair,
                applications, garrisonSquads, heavy, medium, light, turrets, chests, targets,
                factionLeaderName, factionMembers, factionInviteCandidates, incomingFactionInvites,
                myFactionName, myFactionColor, violators, workOrders, territoryStorages, eligibleForWork,
                myCities);
        pkt.preferredTab = buf.m_130242_();
        // A UUID is read only when the flag is true, which mirrors encode's conditional write.
        pkt.preferredNaryadyWorker = buf.readBoolean() ? buf.m_130259_() : null;
        pkt.preferredNaryadyVerb = buf.m_130242_();
        return pkt;
    }

    /** Build the packet for a player's current settlement. Returns null if they have no beacon. */
    public static BeaconScreenOpenPacket build(ServerPlayer sp) {
        ServerLevel level = sp.m_284548_();
        UUID owner = sp.m_20148_();
        BlockPos beaconPos = TerritoryData.get(level).beaconOf(owner);
        if (beaconPos == null) return null;
        TerritoryData.Settings s = TerritoryData.get(level).settingsOf(owner);

        List<Application> applications = new ArrayList<>();
        for (TerritoryData.Application a : TerritoryData.get(level).applicationsFor(owner)) {
            applications.add(new Application(a.id, a.name));
        }

        List<GarrisonSquad> garrisonSquads = new ArrayList<>();
        for (Squad sq : PlayerSquadData.get(level).getSquads(owner)) {
            // Only city-category squads count toward the garrison; other categories are skipped.
            if (sq.getCategory() != Squad.Category.CITY) continue;
            List<Member> members = new ArrayList<>();
            for (UUID mid : sq.getMembers()) {
                // A member is kept only if the level resolves its id to a KenshiMobBase that
                // passes the alive check and is not down.
                if (level.m_8791_(mid) instanceof KenshiMobBase mob && mob.m_6084_() && !mob.isDown()) {
                    members.add(new Member(mid, mob.m_7755_().getString(), mob.m_21205_()));
                }
            }
            // A city squad with no qualifying members is omitted entirely, not sent with an empty
            // list.
            if (!members.isEmpty()) garrisonSquads.add(new GarrisonSquad(sq.getId(), sq.getName(), members));
        }

        // Refresh the territory's chest registry, then count siege items held in territory storage.
        TerritoryChestRegistry.get(level).rescan(level, owner, beaconPos,
                Territories.beaconRadius(level, owner));
        // These counts run after the rescan above, and the chest set read below also comes from
        // the rescanned registry, so reordering these steps could show stale chests.
        int heavy = TerritoryStorage.count(level, owner, KenshiItems.CATAPULT_HEAVY.get());
        int medium = TerritoryStorage.count(level, owner, KenshiItems.CATAPULT_MEDIUM.get());
        int light = TerritoryStorage.count(level, owner, KenshiItems.CATAPULT.get());
        int turrets = TerritoryStorage.count(level, owner, KenshiItems.BALLISTA_TURRET.get());

        LockRegistry lockReg = LockRegistry.get(level);
        ChestFilterRegistry filterReg = ChestFilterRegistry.get(level);
        List<ChestEntry> chests = new ArrayList<>();
        Set<BlockPos> allChests = TerritoryChestRegistry.get(level).chestsOf(level, owner);
        for (BlockPos p : allChests) {
            // A double chest whose halves are both registered is listed once, under the half
            // with the lower packed position.
            BlockPos otherHalf = null;
            BlockState state = level.m_8055_(p);
            // Only chest blocks whose type property is not SINGLE are checked for a partner half;
            // any other registered block is listed on its own.
            if (state.m_60734_() instanceof ChestBlock && state.m_61143_(ChestBlock.f_51479_) != ChestType.SINGLE) {
                // The partner is found by stepping from this half in the direction the chest block
                // reports as connected.
                BlockPos neighbor = p.m_121945_(ChestBlock.m_51584_(state));
                if (allChests.contains(neighbor)) {
                    // Packed positions are compared as longs, and the half with the larger value
                    // is skipped. The smaller half records its partner so both inventories are
                    // sampled. If the partner is not registered, this half is listed alone and
                    // only its own slots are sampled.
                    if (p.m_121878_() > neighbor.m_121878_()) continue;
                    otherHalf = neighbor;
                }
            }
            // Locks and filters are keyed by the canonical half
            BlockPos key = ChestLink.canonical(level, p);
            LockRegistry.Lock lock = lockReg.at(key);
            // status is "" for an unlocked chest, and otherwise "BROKEN:" or "LOCKED:" followed by
            // the lock tier's enum name.
            String status = lock == null ? "" : (lock.broken ? "BROKEN:" : "LOCKED:") + lock.tier.name();
            ChestFilterRegistry.Filter filter = filterReg.get(key);
            // Sample up to nine distinct item kinds from both halves.
            List<ItemStack> presentTypes = new ArrayList<>();
            Set<Item> seen = new HashSet<>();
            // Iterates one or both halves, and the shared presentTypes list carries the nine-item
            // limit across them.
            for (BlockPos half : (otherHalf == null ? List.of(p) : List.of(p, otherHalf))) {
                if (level.m_7702_(half) instanceof Container cont) {
                    // The loop stops as soon as nine kinds are collected, even partway through a
                    // half, so a second half may not be read at all.
                    for (int i = 0; i < cont.m_6643_() && presentTypes.size() < 9; i++) {
                        ItemStack stackHere = cont.m_8020_(i);
                        // seen.add returns false for an item already recorded, so only the first
                        // non-empty stack of each item kind is sampled.
                        if (!stackHere.m_41619_() && seen.add(stackHere.m_41720_())) {
                            presentTypes.add(stackHere.m_255036_(1));
                        }
                    }
                }
            }
            String coordsLabel = p.m_123341_() + ", " + p.m_123342_() + ", " + p.m_123343_();
            // A blank filter name falls back to the coordinates, for example "12, 64, -30". The
            // name field still carries the raw filter name, so the client can tell a named chest
            // from an unnamed one.
            String label = filter.name().isBlank() ? coordsLabel : filter.name();
            chests.add(new ChestEntry(p, label, filter.name(), status, filter.disabled(),
                    new ArrayList<>(filter.deniedCategories()), presentTypes, new ArrayList<>(filter.deniedItemIds())));
        }

        List<RaidTarget> raidTargets = new ArrayList<>();
        List<MyCity> myCities = new ArrayList<>();
        // When there is no active biome source, no towns are listed at all: myCities stays empty
        // and raidTargets holds only other players' beacons.
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        UUID myLeaderId = PlayerFactionData.get(level).leaderOf(owner);
        if (bs != null) {
            // The density function is rebuilt from the biome source's seed offset and island scale
            // so that CitySites.named can place the same named cities.
            KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(
                    bs.getSeedOffset(), bs.getIslandScale());
            FactionManager fm = FactionManager.get(level);
            PatrolSim sim = PatrolSim.get(level);
            for (CitySites.City c : CitySites.named(level.m_7328_(), tdf)) {
                // Named sites that are not towns are neither raid targets nor managed cities.
                if (!c.town()) continue;  // only towns
                PatrolSim.CityReserve reserve = sim.reserve(c);
                // Towns held by the owner's faction leader go to city management, not raids
                if (myLeaderId.equals(CityOwnership.playerHolderOf(level, c))) {
                    String ckey = PatrolSim.key(c);
                    CityRuleData.Rec rec = CityRuleData.get(level).of(ckey);
                    // One tier, derived from the town's rank, drives its yield per day, stock cap
                    // and hire price; ruin also lowers yield and cap.
                    int tier = PatrolSim.cityTier(c.rank());
                    CityYield.Resource res = CityYield.of(
                            bs.biomeTypeAt(c.cx(), c.cz()).name().toLowerCase(Locale.ROOT), c.town());
                    myCities.add(new MyCity(ckey, c.name(), c.cx(), c.cz(),
                            reserve.guard, reserve.guardMax, Levy.available(reserve.guard, reserve.guardMax),
                            sim.isCutOff(c),
                            FactionWarEngine.levyOut(level, sim, ckey),
                            res.nameKey(), CityYield.perDay(tier, rec.ruin),
                            rec.stock, CityYield.stockCap(tier, rec.ruin),
                            rec.recruits, rec.treasury, rec.ruin,
                            CityYield.hirePrice(tier)));
                    // Skipping to the next town keeps the faction's own towns out of raidTargets.
                    continue;
                }
                // Relation is the owner's reputation with the town's founding faction, while the
                // factionId sent below is its current holder's.
                int relation = fm.getPlayerReputation(owner, c.faction().toFactionId());
                raidTargets.add(new RaidTarget(c.name(), false,
                        FactionWarEngine.targetContested(level, c), relation,
                        c.cx(), c.cz(), reserve.guard, reserve.guardMax,
                        CityOwnership.currentFaction(level, c)
                                .toFactionId().name()));
            }
        }
        // Other players' beacons, with no relation or garrison data.
        for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
            if (p.m_20148_().equals(owner)) continue;
            BlockPos otherBeacon = TerritoryData.get(level).beaconOf(p.m_20148_());
            if (otherBeacon == null) continue;
            // Player targets carry a relation, garrison and guardMax of 0 and the PLAYER faction
            // id; busy comes from the raid march simulation for that beacon.
            raidTargets.add(new RaidTarget(p.m_7755_().getString(), true,
                    RaidMarchSim.isTargetBusy(level, otherBeacon), 0,
                    otherBeacon.m_123341_(), otherBeacon.m_123343_(), 0, 0,
                    FactionId.PLAYER.name()));
        }

        PlayerFactionData pf = PlayerFactionData.get(level);
        UUID myLeader = pf.leaderOf(owner);
        // profileName falls back to a short id prefix, so the client always receives a non-empty
        // name for another leader.
        String factionLeaderName = myLeader.equals(owner) ? "" : profileName(level, myLeader);
        List<NamedId> factionMembers = new ArrayList<>();
        List<String> factionInviteCandidates = new ArrayList<>();
        if (pf.isLeader(owner)) {   // rosters are the leader's to act on
            for (UUID mid : pf.membersOf(owner)) {
                factionMembers.add(new NamedId(mid, profileName(level, mid)));
            }
            for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
                UUID pid = p.m_20148_();
                // Invite candidates are other players in the player list who lead a faction
                // themselves, excluding the owner.
                if (!pid.equals(owner) && pf.isLeader(pid)) {
                    factionInviteCandidates.add(p.m_7755_().getString());
                }
            }
        }
        List<NamedId> incomingFactionInvites = new ArrayList<>();
        // Invites are collected whether or not the owner is a leader, each labelled with the
        // inviting leader's profile name.
        for (UUID leaderId : pf.invitesFor(owner)) {
            incomingFactionInvites.add(new NamedId(leaderId, profileName(level, leaderId)));
        }
        // The name and colour come from the leader's record, so every member shows the leader's
        // faction identity.
        String myFactionName = pf.nameOf(myLeader);
        int myFactionColor = pf.colorOf(myLeader);

        List<Violator> violators = new ArrayList<>();
        // Wanted players are taken from the law authority for the owner's settlement, and each map
        // value becomes that violator's jailTicks.
        for (Map.Entry<UUID, Integer> e :
                CrimeData.get(level).wantedBy(
                        LawAuthority.atSettlement(level, owner)).entrySet()) {
            violators.add(new Violator(e.getKey(), profileName(level, e.getKey()), e.getValue()));
        }

        // Living members of work city squads and each one's work state.
        List<WorkerEntry> workOrders = new ArrayList<>();
        for (Squad sq : PlayerSquadData.get(level).getSquads(owner)) {
            // Only city squads in the WORK role produce worker entries, which is the complement of
            // the filter used for eligibleForWork.
            if (sq.getCategory() != Squad.Category.CITY || sq.getCityRole() != Squad.CityRole.WORK) continue;
            for (UUID mid : sq.getMembers()) {
                // Dead, downed or unresolved members are skipped, so the list holds only workers
                // that can be shown with a state.
                if (!(level.m_8791_(mid) instanceof KenshiMobBase mob) || !mob.m_6084_() || mob.isDown()) continue;
                byte statusKind;
                int statusVerbOrd = -1;
                if (!WorkDispatch.isDriven(mob, level)) {
                    statusKind = 0;  // not driven by work dispatch
                } else {
                    // The active task is only asked for once work dispatch is known to drive this
                    // mob.
                    WorkPlan.WorkTask active = mob.work.peekActive(level);
                    if (active != null) {
                        statusKind = 1;  // driven with an active task
                        // The ordinal depends on the declaration order of the task-kind enum, so
                        // reordering that enum changes what the client shows.
                        statusVerbOrd = active.kind().ordinal();
                    } else {
                        statusKind = 2;  // driven with no active task
                    }
                }
                workOrders.add(new WorkerEntry(mob.m_20148_(), mob.m_7755_().getString(), statusKind, statusVerbOrd));
            }
        }
        // Every territory chest, named from its filter (keyed by the canonical half).
        List<NamedPos> territoryStorages = new ArrayList<>();
        // Unlike chests, this loop has no double-chest merge, so both registered halves of a
        // double chest appear, each named from the shared canonical filter.
        for (BlockPos p : allChests) {
            BlockPos key = ChestLink.canonical(level, p);
            territoryStorages.add(new NamedPos(p, filterReg.get(key).name()));
        }
        // Non-work city squads with at least one living member.
        List<NamedId> eligibleForWork = new ArrayList<>();
        for (Squad sq : PlayerSquadData.get(level).getSquads(owner)) {
            // Candidates for work are city squads in any role other than WORK.
            if (sq.getCategory() != Squad.Category.CITY || sq.getCityRole() == Squad.CityRole.WORK) continue;
            boolean hasAlive = false;
            for (UUID mid : sq.getMembers()) {
                if (level.m_8791_(mid) instanceof KenshiMobBase mob && mob.m_6084_() && !mob.isDown()) {
                    hasAlive = true;
                    // One living, not-downed member is enough to make the squad eligible, so the
                    // scan stops there.
                    break;
                }
            }
            if (hasAlive) eligibleForWork.add(new NamedId(sq.getId(), sq.getName()));
        }
        // The punish policy is sent as its enum name, and encode caps it at 16.
        return new BeaconScreenOpenPacket(s.name, s.allowOutsiders, s.punishPolicy.name(),
                s.healPrisoners, s.feedPrisoners, s.repairEnabled, applications, garrisonSquads,
                heavy, medium, light, turrets, chests, raidTargets,
                factionLeaderName, factionMembers, factionInviteCandidates, incomingFactionInvites,
                myFactionName, myFactionColor, violators, workOrders, territoryStorages,
                eligibleForWork, myCities);
    }

    /**
     * Resolves a display name from the server's profile cache. When the cache is absent or holds
     * no profile for the id, it returns the first eight characters of the UUID string, which are
     * the hex digits before the first dash.
     */
    private static String profileName(ServerLevel level, UUID id) {
        GameProfileCache cache = level.m_7654_().m_129927_();
        Optional<GameProfile> profile =
                cache != null ? cache.m_11002_(id) : Optional.empty();
        return profile.map(GameProfile::getName)
                .orElse(id.toString().substring(0, 8));
    }

    /**
     * Client side: open the beacon screen.
     */
    public static void handle(BeaconScreenOpenPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // The work is queued onto the main thread instead of running on the network thread.
        // DistExecutor runs the nested supplier only on the client distribution, so BeaconScreen
        // is never touched on a dedicated server.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> BeaconScreen.open(pkt)));
        // Marks the packet handled right away, while the screen itself opens later when the queued
        // work runs.
        ctx.get().setPacketHandled(true);
    }
}
