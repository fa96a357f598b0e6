package com.alvidor.production;

import com.alvidor.inventory.KenshiMenuTypes;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Menu de machine de production : cases d'alimentation (ou de minerai pour une mine),
 * cases de sortie, inventaire joueur et donnees synchronisees (progression, energie, filon).
 */
public class StationMenu extends AbstractContainerMenu {

    // Layout : grille 3x3 de slots a droite, sorties a cote, inventaire en bas.
    public static final int W = 352, H = 278;
    public static final int IN_X = 171, IN_Y = 37;   // grille 3x3 alimentation / minerai
    public static final int OUT_X = 272, OUT_Y = 46; // sortie(s) fabricable(s)
    public static final int INV_X = 96, INV_Y = 196; // inventaire joueur
    public static final int HOT_Y = 254;             // hotbar

    public static final int AUTO = 100;
    public static final int WORK = 101;
    public static final int LOAD = 102; // charge les ingredients de la recette
    // index des ContainerData (synchro client<->serveur)
    public static final int D_PROGRESS = 0;   // 0..1000
    public static final int D_SELECTED = 1;   // -1 = auto
    public static final int D_POWER = 2;      // -1 = pas de jauge, sinon % courant de fourniture
    public static final int D_OPERATOR = 3;   // 0 personne / 1 moi / 2 autre
    public static final int D_RUNNING = 4;    // recette qui tourne (-1 attente)
    public static final int D_ORE0 = 5;       // parts de mine 0..1000 (D_ORE0+id)
    public static final int D_RICH = 13;      // richesse du filon x100 (0 = pas de filon)
    public static final int D_SCANNED = 14;   // points geologiques autour
    public static final int D_SHARE = 15;     // partage du filon (1 hors mine)
    public static final int D_COUNT = 16;
    // valeurs de D_OPERATOR
    public static final int OP_NONE = 0;
    public static final int OP_YOU = 1;  // moi
    public static final int OP_OTHER = 2; // autre joueur

    public final StationType type;
    public final BlockPos pos;
    @Nullable
    private final StationBlockEntity be;
    private final ContainerData data;
    private final Container inv; // station (cote serveur) ou vide (cote client)

    @Nullable
    public StationBlockEntity station() { return be; }

    /** Cote CLIENT : pas d'acces au BE, tout passe par le ContainerData synchronise. */
    public StationMenu(int id, Inventory playerInv, FriendlyByteBuf buf) {
        // Reads the position, then the type ordinal; the opening side must write them in that
        // order. The container has 9 empty slots so slot indices match the server's.
        this(id, playerInv, buf.m_130135_(), StationType.values()[buf.m_130242_()], null,
                new SimpleContainer(9), new SimpleContainerData(D_COUNT));
    }

    /** Cote SERVEUR : on garde le BE, les slots lisent l'inventaire reel. */
    public StationMenu(int id, Inventory playerInv, StationBlockEntity be) {
        // On the server the block entity is also the slot container, and the data is computed for
        // the viewing player.
        this(id, playerInv, be.m_58899_(), be.type(), be, be, serverData(be, playerInv.f_35978_));
    }

    private StationMenu(int id, Inventory playerInv, BlockPos pos, StationType type,
                        @Nullable StationBlockEntity be, Container inv, ContainerData data) {
        super(KenshiMenuTypes.STATION.get(), id);
        this.type = type;
        this.pos = pos;
        this.be = be;
        this.inv = inv;
        this.data = data;

        if (type.mine()) {
            // A mine has no inputs: all nine cells are output slots. Each cell is 18 px, so cell
            // i=4 sits at (IN_X+18, IN_Y+18) = (189, 55).
            for (int i = 0; i < 9; i++) m_38897_(new OutputSlot(inv, i, IN_X + (i % 3) * 18, IN_Y + (i / 3) * 18));
        } else {
            // Six input slots (container 0..5) fill the first two rows; outputs are container 6..8
            // in one row. Either way the machine takes menu slots 0..8, so player slots start at
            // 9.
            for (int i = 0; i < 6; i++) m_38897_(new InputSlot(inv, i, IN_X + (i % 3) * 18, IN_Y + (i / 3) * 18));
            for (int i = 0; i < 3; i++) m_38897_(new OutputSlot(inv, 6 + i, OUT_X + i * 18, OUT_Y));
        }

        // inventaire joueur (main + hotbar)
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                m_38897_(new Slot(playerInv, 9 + row * 9 + col, INV_X + col * 18, INV_Y + row * 18));
        // The hotbar is inventory 0..8, added last, so it becomes menu slots 36..44.
        for (int col = 0; col < 9; col++)
            m_38897_(new Slot(playerInv, col, INV_X + col * 18, HOT_Y));

        // Registers the data for sync; on the client every value reads 0 until the first update.
        m_38884_(data);
    }

    // ContainerData cote serveur : lu directement depuis le BE.
    private static ContainerData serverData(StationBlockEntity be, Player viewer) {
        // Values are read live on each call and depend on the viewer. OPERATOR is computed against
        // this player's UUID, so two viewers can see YOU and OTHER for the same worker.
        return new ContainerData() {
            @Override public int m_6413_(int index) {
                return switch (index) {
                    // Progress 0..1 is sent as 0..1000, e.g. 0.4567 becomes 457.
                    case D_PROGRESS -> Math.round(be.progress() * 1000f);
                    case D_SELECTED -> be.selected();
                    // Only types with negative power get a gauge; a supply of 0.75 is sent as 75.
                    case D_POWER -> be.type().power < 0 ? Math.round(be.powerSupply() * 100f) : -1;
                    // 1 = moi, 2 = autre
                    case D_OPERATOR -> be.worker() == null ? OP_NONE
                            : be.worker().equals(viewer.m_20148_()) ? OP_YOU : OP_OTHER;
                    case D_RUNNING -> { // recette qui tourne, -1 sinon
                        var r = be.current();
                        // This is the index in the type's recipe list. It is also -1 when a recipe
                        // exists but canWork() is false.
                        yield r != null && be.canWork() ? be.type().recipes().indexOf(r) : -1;
                    }
                    case D_RICH -> { // richesse filon x100 ; pas de filon = 0
                        MineSite.Deposit d = be.deposit();
                        yield d == null ? 0 : Math.round(d.richness() * 100f);
                    }
                    case D_SCANNED -> {
                        MineSite.Deposit d = be.deposit();
                        yield d == null ? 0 : d.scanned();
                    }
                    case D_SHARE -> be.type().mine() ? MineSite.share(be.m_58904_(), be.m_58899_()) : 1;
                    default -> {
                        // Indices 5..12 map to share()[0..7], scaled by 1000, e.g. 0.25 becomes
                        // 250.
                        if (index >= D_ORE0 && index < D_RICH) {
                            MineSite.Deposit d = be.deposit();
                            yield d == null ? 0 : Math.round(d.share()[index - D_ORE0] * 1000f);
                        }
                        // Unknown indices read 0.
                        yield 0;
                    }
                };
            }
            // Writes are ignored, so the client cannot change these values.
            @Override public void m_8050_(int index, int value) { }
            @Override public int m_6499_() { return D_COUNT; }
        };
    }

    public float progress() { return data.m_6413_(D_PROGRESS) / 1000f; }

    /** -1 = auto. */
    public int selected() { return data.m_6413_(D_SELECTED); }

    /** Fourniture en %, ou -1 = pas de jauge. */
    public int power() { return data.m_6413_(D_POWER); }

    /** 0/OP_NONE, OP_YOU, OP_OTHER (derive cote serveur). */
    public int operator() { return data.m_6413_(D_OPERATOR); }

    public int running() { return data.m_6413_(D_RUNNING); }

    /** Part 0-1 du minerai i (mine). */
    public float oreShare(int i) { return data.m_6413_(D_ORE0 + i) / 1000f; }

    /** Richesse du filon ; 0 = pas de filon. */
    public float richness() { return data.m_6413_(D_RICH) / 100f; }

    /** Points geologiques scannes autour. */
    public int scanned() { return data.m_6413_(D_SCANNED); }

    /** Partage du filon (D_SHARE), au moins 1. */
    public int share() { return Math.max(1, data.m_6413_(D_SHARE)); }

    /** Total d'un ingredient dans les cases d'alimentation. */
    public int have(StationRecipe.In in) {
        // On the client inv is an empty container, so this returns 0 there. Only slots 0..5 are
        // counted, never the outputs.
        int n = 0;
        for (int i = 0; i < 6; i++)
            if (in.matches(inv.m_8020_(i))) n += inv.m_8020_(i).m_41613_();
        return n;
    }

    /** L'item entre-t-il dans les recettes de cette machine (validation de case)? */
    public boolean isInput(ItemStack s) {
        // Empty stacks are never inputs, so empty slots and an empty cursor don't pass.
        if (s.m_41619_()) return false;
        for (var r : type.recipes())
            for (StationRecipe.In in : r.in())
                if (in.matches(s)) return true;
        return false;
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        // Buttons act only on the server copy of the menu.
        if (be == null || !(player instanceof ServerPlayer sp)) return false;
        if (id == WORK) { StationOperators.toggle(sp, be); return true; }
        if (id == AUTO) { be.select(-1); return true; }
        if (id == LOAD) {
            if (type.mine() || type.recipes().isEmpty()) return false;
            // charge les ingredients de la recette selectionnee (sinon la courante/premiere)
            int i = be.selected() >= 0 ? be.selected() : be.current() != null
                    ? type.recipes().indexOf(be.current()) : 0;
            // The index falls back from the selected recipe to the current one, then to 0. The
            // clamp covers indexOf returning -1, e.g. -1 becomes 0.
            StationRecipe r = type.recipes().get(Math.max(0, Math.min(i, type.recipes().size() - 1)));
            load(player, r);
            return true;
        }
        // Ids 100..102 are checked first, so a recipe at index 100 or above can never be selected
        // by button. Any other id must be a valid recipe index.
        if (id < 0 || id >= type.recipes().size()) return false;
        be.select(id); // selectionne cette recette
        return true;
    }

    /** Charge les cases ingredients depuis l'inventaire joueur/hotbar. */
    private void load(Player player, StationRecipe r) {
        int machine = 3 * 3;
        for (StationRecipe.In in : r.in()) {
            // Only the shortfall is fetched; if the slots already hold enough, need is 0 or less
            // and nothing moves.
            int need = in.count() - have(in);
            // Starts at menu slot 9, so only player slots are searched.
            for (int i = machine; i < f_38839_.size() && need > 0; i++) {
                ItemStack s = f_38839_.get(i).m_7993_();
                if (!in.matches(s)) continue;
                // Splits off at most need, e.g. need 5 from a stack of 3 takes 3 and leaves need 2
                // for the next slot.
                ItemStack part = s.m_41620_(Math.min(need, s.m_41613_()));
                int took = part.m_41613_();
                m_38903_(part, 0, 6, false); // remplit les cases station
                // need drops only by what actually went in; the remainder goes back into the
                // source stack.
                need -= took - part.m_41613_();
                if (!part.m_41619_()) s.m_41769_(part.m_41613_()); // ce qui ne rentre pas revient
                f_38839_.get(i).m_6654_();
                if (!part.m_41619_()) break; // machine pleine
            }
        }
        m_38946_();
    }

    @Override
    public boolean m_6875_(Player player) {
        // The client menu has no block entity and stays valid. On the server it closes once the
        // block entity is removed or the player is more than 8 blocks away (64 is 8 squared).
        return be == null || (!be.m_58901_() && player.m_20238_(pos.m_252807_()) < 64.0);
    }

    /** Shift-clic : inventaire<->machine, routage par contenu (meme regle que les slots). */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack s = slot.m_7993_();
        ItemStack copy = s.m_41777_();
        int machine = 3 * 3;
        int end = f_38839_.size();
        // Machine slots move into player slots 9..end. Player slots move only into input slots
        // 0..5, and only items some recipe accepts.
        if (index < machine) { // de la machine vers l'inventaire
            if (!m_38903_(s, machine, end, true)) return ItemStack.f_41583_;
        } else if (isInput(s) && m_38903_(s, 0, 6, false)) {
            // entree validee
        } else {
            return ItemStack.f_41583_; // pas un ingredient de cette machine
        }
        if (s.m_41619_()) slot.m_5852_(ItemStack.f_41583_); else slot.m_6654_();
        slot.m_142406_(player, s);
        // Returning the non-empty copy signals that a move happened; an empty stack means nothing
        // moved.
        return copy;
    }

    /** Slot d'alimentation : n'accepte que ce que les recettes demandent. */
    private final class InputSlot extends Slot {
        InputSlot(Container c, int i, int x, int y) { super(c, i, x, y); }
        /**
         * Non-static so it can use the menu's recipe check.
         */
        @Override public boolean m_5857_(ItemStack s) { return isInput(s); }
    }

    /** Slot de sortie fabricable : on recupere, on ne pose pas. */
    private static final class OutputSlot extends Slot {
        OutputSlot(Container c, int i, int x, int y) { super(c, i, x, y); }
        /**
         * Output slots refuse all placement, including shift-click and load().
         */
        @Override public boolean m_5857_(ItemStack s) { return false; }
    }
}
