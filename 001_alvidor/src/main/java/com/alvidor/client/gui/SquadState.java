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

/**
 * Estado cliente de escuadras + selección de escuadra activa.
 * Clase estática, no instanciable.
 */
public final class SquadState {

    public static final List<SquadEntry> squads     = new ArrayList<>();
    /** Versión del último sync recibido; se incrementa con cada sync. */
    public static int syncVersion = 0;
    // selectedSquad = índice dentro de la lista SORTIE.
    public static int  selectedSquad  = 0;
    public static UUID selectedSquadId = null;
    /** Escuadras seleccionadas para acciones de ORDEN (multi-selección). Vacío = usa
     *  selectedSquadId. */
    public static final Set<UUID> selectedSquadIds = new LinkedHashSet<>();
    /**
     * 53 exceeds FADE_HOLD + FADE_LENGTH (52), so selectionAlpha returns 0 until the first
     * selection change.
     */
    public static int  fadeTick       = 53; // >52 = invisible al inicio

    public static final int FADE_LENGTH = 12;  // ticks
    public static final int FADE_HOLD   = 40;  // ticks visibles antes de fade

    // Ordinal de la categoría SORTIE.
    private static final int SORTIE_ORD = 0;

    public static class SquadEntry {
        public UUID id;
        public String name = "Squad";
        public List<String>              members     = new ArrayList<>();
        public List<UUID>      memberUUIDs = new ArrayList<>();
        public List<ItemStack> memberWeapons = new ArrayList<>();
        public boolean folded   = false;
        public boolean selected = false;

        // Orden colectiva actual (para mostrar etiquetas en la lista expandida).
        public String  formationDisplay  = "";
        public String  attackDisplay     = "";
        public String  movementDisplay   = "";
        public int     formationOrd      = 0;
        public int     distanceOrd       = 1;
        public int     attackModeOrd     = 1;
        public int     movementModeOrd   = 0;
        public double  formationWidth    = 1.0;
        /**
         * Default 0 means a new entry counts as SORTIE until a sync sets its category.
         */
        public int     categoryOrd       = 0;   // SORTIE
        public int     cityRoleOrd       = 1;
    }

    /** Acceso seguro a los enums de orden desde los datos sincronizados (guardas por ordinal). */
    public static SquadOrder.Formation  safeFormation(int ord)   { SquadOrder.Formation[]  v = SquadOrder.Formation.values();  return ord >= 0 && ord < v.length ? v[ord] : SquadOrder.Formation.ARBITRARY; }
    public static SquadOrder.AttackMode safeAttack(int ord)      { SquadOrder.AttackMode[] v = SquadOrder.AttackMode.values(); return ord >= 0 && ord < v.length ? v[ord] : SquadOrder.AttackMode.ENEMIES; }
    public static SquadOrder.Distance   safeDistance(int ord)    { SquadOrder.Distance[]   v = SquadOrder.Distance.values();   return ord >= 0 && ord < v.length ? v[ord] : SquadOrder.Distance.MEDIUM; }
    public static SquadOrder.MovementMode safeMovMode(int ord)   { SquadOrder.MovementMode[] v = SquadOrder.MovementMode.values(); return ord >= 0 && ord < v.length ? v[ord] : SquadOrder.MovementMode.HOLD; }

    // ── Mutadores ──────────────────────────────────────────────────────────────

    /** Sync completo desde SquadSyncPacket. */
    public static void receiveSync(SquadSyncPacket pkt) {
        syncVersion++;
        // Every sync rebuilds all entries as new objects, so references to older entries go stale.
        squads.clear();
        for (SquadSyncPacket.SquadDTO dto : pkt.squads) {
            SquadEntry e = new SquadEntry();
            e.id             = dto.id;
            e.name           = dto.name;
            e.folded         = dto.folded;
            e.formationOrd     = dto.formationOrd;
            e.distanceOrd      = dto.distanceOrd;
            e.attackModeOrd    = dto.attackModeOrd;
            e.movementModeOrd  = dto.movementModeOrd;
            e.formationWidth   = dto.formationWidth;
            e.categoryOrd      = dto.categoryOrd;
            e.cityRoleOrd      = dto.cityRoleOrd;
            // Labels are translated at sync time in the language active then.
            e.formationDisplay = I18n.m_118938_(safeFormation(dto.formationOrd).displayKey());
            e.attackDisplay    = I18n.m_118938_(safeAttack(dto.attackModeOrd).displayKey());
            e.movementDisplay  = I18n.m_118938_(safeMovMode(dto.movementModeOrd).displayKey());
            for (SquadSyncPacket.MemberDTO m : dto.members) {
                e.members.add(m.displayName);
                e.memberUUIDs.add(m.entityUUID);
                e.memberWeapons.add(m.weapon);
            }
            squads.add(e);
        }
        // El índice apunta a la lista SORTIE (subconjunto visible).
        List<SquadEntry> sortie = sortieSquads();
        // The cursor index survives a sync unless the SORTIE list shrank below it, in which case
        // it resets to 0.
        if (selectedSquad >= sortie.size()) selectedSquad = 0;
        if (!sortie.isEmpty()) selectedSquadId = sortie.get(selectedSquad).id;
        else selectedSquadId = null;
        // Purga escuadras cerradas (ya no existen, o ya no son SORTIE) de la selección de órdenes.
        selectedSquadIds.removeIf(id -> id == null || sortie.stream().noneMatch(e -> id.equals(e.id)));
        // Guarantees the order selection is non-empty whenever at least one SORTIE squad exists.
        if (selectedSquadIds.isEmpty() && selectedSquadId != null) selectedSquadIds.add(selectedSquadId);
        // Sincroniza el flag visual por-fila con la multi-selección real.
        squads.forEach(e -> e.selected = e.id != null && selectedSquadIds.contains(e.id));
    }

    /** Avanza el cursor dentro de la lista SORTIE (wrap). Emite un único SquadSelectPacket. */
    public static void selectNext() {
        List<SquadEntry> pool = sortieSquads();
        if (pool.isEmpty()) return;
        // Vuelve a selección mono (una escuadra), como un selector de foco.
        selectedSquad = (selectedSquad + 1) % pool.size();
        selectedSquadId = pool.get(selectedSquad).id;
        selectedSquadIds.clear();
        selectedSquadIds.add(selectedSquadId);
        squads.forEach(e -> e.selected = false);
        pool.get(selectedSquad).selected = true;
        // Restarts the overlay: 40 ticks fully visible, then a 12-tick fade.
        fadeTick = 0;
        if (selectedSquadId != null)
            KenshiPackets.CHANNEL.sendToServer(new SquadSelectPacket(selectedSquadId));
    }

    /** Selecciona TODAS las escuadras SORTIE (multi-selección). Limpia las demás categorías. */
    public static void selectAll() {
        selectedSquadIds.clear();
        // Does not move selectedSquad or selectedSquadId and sends no packet.
        for (SquadEntry e : sortieSquads()) { selectedSquadIds.add(e.id); e.selected = true; }
        // Quita el flag visual a las escuadras de otras categorías.
        squads.stream().filter(e -> e.categoryOrd != SORTIE_ORD).forEach(e -> e.selected = false);
        fadeTick = 0;
    }

    /** Selecciona por índice en el subconjunto SORTIE. Si {@code additive}, conmuta la fila en la
     *  multi-selección sin tocar las demás; si no, deja esa fila como única selección. Índices fuera
     *  de rango se ignoran. */
    public static void selectByIndex(int index, boolean additive) {
        List<SquadEntry> pool = sortieSquads();
        if (index < 0 || index >= pool.size()) return;
        SquadEntry entry = pool.get(index);
        UUID id = entry.id;
        if (additive) {
            boolean wasSelected = selectedSquadIds.contains(id);
            // Toggling off the last row leaves the set empty, so order targets fall back to
            // selectedSquadId. That is still set to this id below, even on removal.
            if (wasSelected) { selectedSquadIds.remove(id); entry.selected = false; }
            else { selectedSquadIds.add(id); entry.selected = true; }
        } else {
            selectedSquadIds.clear();
            selectedSquadIds.add(id);
            squads.forEach(e -> e.selected = false);
            entry.selected = true;
        }
        selectedSquad = index;
        selectedSquadId = id;
        fadeTick = 0;
    }

    /** Subconjunto de {@code squads} que son escuadras de Categoría SORTIE. */
    public static List<SquadEntry> sortieSquads() {
        // Builds a new list on each call. Indices into it are valid only until squads changes.
        List<SquadEntry> out = new ArrayList<>();
        for (SquadEntry e : squads)
            if (e.categoryOrd == SORTIE_ORD) out.add(e);
        return out;
    }

    /** Alfa calculado para el fade con la lógica hold-then-fade. */
    public static float selectionAlpha() {
        if (fadeTick <= FADE_HOLD) return 1f;
        if (fadeTick >= FADE_HOLD + FADE_LENGTH) return 0f;
        // At fadeTick 46 the alpha is 1 − 6/12 = 0.5.
        return 1f - (float)(fadeTick - FADE_HOLD) / FADE_LENGTH;
    }

    private SquadState() {}
}
