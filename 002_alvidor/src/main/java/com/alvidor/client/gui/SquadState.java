/*
 * Holds the client's static copy of the server's squad list and the player's squad selection,
 * shared with GUI code such as the radial menu. receiveSync replaces the list wholesale, then
 * repairs the selection so it names only sortie squads. selectNext, selectAll and selectByIndex
 * change the selection locally, and of these only selectNext tells the server, through
 * SquadSelectPacket. Selection is held as an index into sortieSquads(), a single id, a set of ids
 * and a selected flag on each entry. selectAll changes only the set and the flags.
 */
package com.alvidor.client.gui;

import com.alvidor.network.KenshiPackets;
import com.alvidor.squad.SquadOrder;
import com.alvidor.squad.network.SquadSelectPacket;
import com.alvidor.squad.network.SquadSyncPacket;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.item.ItemStack;

public final class SquadState {

    private SquadState() {
    }

    public static final int FADE_HOLD = 40;
    public static final int FADE_LENGTH = 12;

    public static final List<SquadEntry> squads = new ArrayList<>();

    /**
     * Incremented once per received sync, so comparing it shows whether the list has been rebuilt.
     */
    public static int syncVersion = 0;

    /**
     * An index into sortieSquads(), not into squads.
     */
    public static int selectedSquad = 0;

    public static UUID selectedSquadId = null;

    /**
     * Multi-selection. The radial menu's selectedIds prefers it over the single id whenever it is
     * non-empty.
     */
    public static final Set<UUID> selectedSquadIds = new java.util.LinkedHashSet<>();

    /**
     * Starts at 53, one past FADE_HOLD + FADE_LENGTH = 52. Every selection change in this class
     * resets it to 0.
     */
    public static int fadeTick = 53;

    /**
     * One synced squad. The three member lists are parallel: index i in each describes the same
     * member.
     */
    public static class SquadEntry {
        public UUID id;
        public String name = "Squad";
        public List<String> members = new ArrayList<>();
        public List<UUID> memberUUIDs = new ArrayList<>();
        public List<ItemStack> memberWeapons = new ArrayList<>();
        public boolean folded = false;
        public int campaignKind = 0;

        public boolean campaign() {
            return campaignKind != 0;
        }
        public int headcount = 0;
        public boolean selected = false;
        public String formationDisplay = "";
        public String attackDisplay = "";
        public String movementDisplay = "";
        public int formationOrd = 0;
        public int distanceOrd = 1;
        public int attackModeOrd = 1;
        public int movementModeOrd = 0;
        public double formationWidth = 1.0;
        public int categoryOrd = 0;
        public int cityRoleOrd = 1;
    }

    /**
     * Rebuilds every entry from the packet. Formation, attack and movement ordinals are turned
     * into display text through the safe lookups, so an unknown ordinal falls back to a default
     * instead of failing. Old entries are discarded, so their selected flags are worked out again
     * at the end.
     */
    public static void receiveSync(SquadSyncPacket pkt) {
        syncVersion++;
        squads.clear();
        for (SquadSyncPacket.SquadDTO dto : pkt.squads) {
            SquadEntry e = new SquadEntry();
            e.id = dto.id;
            e.name = dto.name;
            e.folded = dto.folded;
            e.campaignKind = dto.campaignKind;
            e.formationOrd = dto.formationOrd;
            e.distanceOrd = dto.distanceOrd;
            e.attackModeOrd = dto.attackModeOrd;
            e.movementModeOrd = dto.movementModeOrd;
            e.formationWidth = dto.formationWidth;
            e.categoryOrd = dto.categoryOrd;
            e.cityRoleOrd = dto.cityRoleOrd;
            e.headcount = dto.headcount;
            e.formationDisplay = I18n.m_118938_(safeFormation(dto.formationOrd).displayKey());
            e.attackDisplay = I18n.m_118938_(safeAttack(dto.attackModeOrd).displayKey());
            e.movementDisplay = I18n.m_118938_(safeMovMode(dto.movementModeOrd).displayKey());
            for (SquadSyncPacket.MemberDTO m : dto.members) {
                e.members.add(m.displayName);
                e.memberUUIDs.add(m.entityUUID);
                e.memberWeapons.add(m.weapon);
            }
            squads.add(e);
        }
        List<SquadEntry> sortie = sortieSquads();
        // Clamp the index after the list changes: with selectedSquad 2 and two sortie squads left,
        // it resets to 0.
        if (selectedSquad >= sortie.size()) {
            selectedSquad = 0;
        }
        if (!sortie.isEmpty()) {
            selectedSquadId = sortie.get(selectedSquad).id;
        } else {
            selectedSquadId = null;
        }
        // Drop selections that no longer refer to a sortie squad
        selectedSquadIds.removeIf(id -> id == null
                || sortie.stream().noneMatch(e -> id.equals(e.id)));
        // If pruning emptied the set, seed it with the single selection so the two views agree.
        if (selectedSquadIds.isEmpty() && selectedSquadId != null) {
            selectedSquadIds.add(selectedSquadId);
        }
        // Flags follow the set, so entries that are not sortie squads always end up unselected.
        squads.forEach(s -> s.selected = s.id != null && selectedSquadIds.contains(s.id));
    }

    private static final int SORTIE_ORD = 0;

    public static List<SquadEntry> sortieSquads() {
        List<SquadEntry> out = new ArrayList<>();
        for (SquadEntry e : squads) {
            if (e.categoryOrd == SORTIE_ORD) {
                out.add(e);
            }
        }
        return out;
    }

    /**
     * Cycles to the next sortie squad, wrapping at the end (index 2 of 3 goes to 0), makes it the
     * only selection and tells the server.
     */
    public static void selectNext() {
        List<SquadEntry> pool = sortieSquads();
        if (pool.isEmpty()) {
            return;
        }
        selectedSquad = (selectedSquad + 1) % pool.size();
        selectedSquadId = pool.get(selectedSquad).id;
        selectedSquadIds.clear();
        selectedSquadIds.add(selectedSquadId);
        squads.forEach(s -> s.selected = false);
        pool.get(selectedSquad).selected = true;
        fadeTick = 0;
        if (selectedSquadId != null) {
            KenshiPackets.CHANNEL.sendToServer(new SquadSelectPacket(selectedSquadId));
        }
    }

    /**
     * Selects every sortie squad; selectedSquad and selectedSquadId keep their previous values.
     */
    public static void selectAll() {
        selectedSquadIds.clear();
        for (SquadEntry e : sortieSquads()) {
            selectedSquadIds.add(e.id);
            e.selected = true;
        }
        squads.stream().filter(s -> s.categoryOrd != SORTIE_ORD).forEach(s -> s.selected = false);
        fadeTick = 0;
    }

    /**
     * Takes an index into sortieSquads(); an out-of-range index does nothing. Non-additive
     * selection replaces the whole selection. In additive mode, the index and the single id still
     * move to this squad even when the toggle has just removed it from the set.
     */
    public static void selectByIndex(int index, boolean additive) {
        List<SquadEntry> pool = sortieSquads();
        if (index < 0 || index >= pool.size()) {
            return;
        }
        SquadEntry entry = pool.get(index);
        UUID id = entry.id;
        if (additive) {
            // Additive selection toggles the squad in or out of the set
            boolean wasSelected = selectedSquadIds.contains(id);
            if (wasSelected) {
                selectedSquadIds.remove(id);
                entry.selected = false;
            } else {
                selectedSquadIds.add(id);
                entry.selected = true;
            }
        } else {
            selectedSquadIds.clear();
            selectedSquadIds.add(id);
            squads.forEach(s -> s.selected = false);
            entry.selected = true;
        }
        selectedSquad = index;
        selectedSquadId = id;
        fadeTick = 0;
    }

    /**
     * Maps an ordinal to its constant, falling back to ARBITRARY for negatives or values past the
     * end. The two lookups below do the same, each with its own default.
     */
    public static SquadOrder.Formation safeFormation(int ord) {
        SquadOrder.Formation[] v = SquadOrder.Formation.values();
        return ord >= 0 && ord < v.length ? v[ord] : SquadOrder.Formation.ARBITRARY;
    }

    public static SquadOrder.AttackMode safeAttack(int ord) {
        SquadOrder.AttackMode[] v = SquadOrder.AttackMode.values();
        return ord >= 0 && ord < v.length ? v[ord] : SquadOrder.AttackMode.ENEMIES;
    }

    public static SquadOrder.MovementMode safeMovMode(int ord) {
        SquadOrder.MovementMode[] v = SquadOrder.MovementMode.values();
        return ord >= 0 && ord < v.length ? v[ord] : SquadOrder.MovementMode.HOLD;
    }
}
