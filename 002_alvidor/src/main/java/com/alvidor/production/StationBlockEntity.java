package com.alvidor.production;

import com.alvidor.block.KenshiBlockEntities;
import com.alvidor.block.machine.AbstractMachineBlockEntity;
import com.alvidor.item.ProstheticItem;
import com.alvidor.item.ProstheticQuality;
import com.alvidor.item.WeaponQuality;
import com.alvidor.item.armor.KenshiArmorItem;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.territory.Territories;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Entite de station : une machine a recettes. Cases 0..5 = alimentation, 6..8 = sorties
 * (une mine n'a que des sorties). La recette choisie (ou, en auto, la premiere realisable)
 * tourne a chaque cycle : les entrees sont consommees, le produit va en sortie, avec une
 * qualite selon le skill de l'operateur pour les recettes a qualite. Une mine extrait selon
 * le filon de sa region ({@link MineSite}). Les stations a puissance negative tirent sur
 * le reseau ({@link PowerNet}) et ne tournent pas sans fourniture.
 */
public class StationBlockEntity extends AbstractMachineBlockEntity {

    /** Cases d'alimentation 0..5 ; les sorties suivent. */
    public static final int INPUTS = 6;
    /** Skill auquel une station AUTO travaille seule. */
    public static final int AUTO_SKILL = 50;

    /** -1 = auto : la premiere recette realisable. */
    private int selected = -1;
    /** Part de la demande que le reseau fournit (0..1) ; ecrit par {@link PowerNet}. Non sauve. */
    private float powerSupply;
    /** Filon de la mine, lu une fois puis sauve. */
    @Nullable private MineSite.Deposit deposit;
    /** Derniere recette produite (pour {@link #shown()}). Non sauvee. */
    @Nullable private StationRecipe last;
    /** Skill du dernier operateur, pour la qualite du produit. */
    private int lastSkill;

    /** Etat de rendu cote client (renderer). */
    public long lastFrameNanos;
    public float work;
    public float spin;

    public StationBlockEntity(BlockPos pos, BlockState state) {
        super(KenshiBlockEntities.STATION.get(), pos, state);
    }

    /** Le type de la station ; MINE si le bloc n'est pas une station. */
    public StationType type() {
        return m_58900_().m_60734_() instanceof StationBlock b ? b.type : StationType.MINE;
    }

    @Override
    public KenshiSkill workSkill() {
        return type().skill;
    }

    // --- recettes -----------------------------------------------------------

    /** Recette choisie, -1 = auto. */
    public int selected() {
        return selected;
    }

    /** Choisit une recette (-1 = auto) ; un indice hors liste revient en auto. */
    public void select(int i) {
        int n = type().recipes().size();
        selected = i >= 0 && i < n ? i : -1;
        m_6596_();
    }

    /** La recette qui peut tourner maintenant (entrees presentes), ou null. */
    @Nullable
    public StationRecipe current() {
        List<StationRecipe> rs = type().recipes();
        if (rs.isEmpty()) return null;
        // Une mine n'a pas d'entrees : la recette choisie (minerai par defaut) tourne toujours.
        if (type().mine()) return rs.get(selected >= 0 && selected < rs.size() ? selected : 0);
        if (selected >= 0 && selected < rs.size()) {
            StationRecipe r = rs.get(selected);
            return hasInputs(r) ? r : null;
        }
        for (StationRecipe r : rs) if (hasInputs(r)) return r;
        return null;
    }

    /** La recette affichee : la choisie, sinon celle qui tourne, sinon la derniere faite, sinon la premiere. */
    @Nullable
    public StationRecipe shown() {
        List<StationRecipe> rs = type().recipes();
        if (selected >= 0 && selected < rs.size()) return rs.get(selected);
        StationRecipe r = current();
        if (r != null) return r;
        if (last != null) return last;
        return rs.isEmpty() ? null : rs.get(0);
    }

    /** Ce que demande une recette, ex. « 4× Iron Plates, 1× Coal ». */
    public static Component describe(@Nullable StationRecipe r) {
        MutableComponent out = Component.m_237113_("");
        if (r == null) return out;
        boolean first = true;
        for (StationRecipe.In in : r.in()) {
            if (!first) out.m_7220_(Component.m_237113_(", "));
            first = false;
            out.m_7220_(Component.m_237113_(in.count() + "× "));
            out.m_7220_(new ItemStack(in.first()).m_41786_());
        }
        return out;
    }

    /** La station a de quoi tourner. */
    public boolean ready() {
        return current() != null;
    }

    private boolean hasInputs(StationRecipe r) {
        for (StationRecipe.In in : r.in()) if (have(in) < in.count()) return false;
        return true;
    }

    /** Total d'un ingredient dans les cases d'alimentation. */
    public int have(StationRecipe.In in) {
        if (type().mine()) return 0;
        int n = 0;
        for (int i = 0; i < INPUTS; i++) {
            ItemStack s = m_8020_(i);
            if (in.matches(s)) n += s.m_41613_();
        }
        return n;
    }

    /** L'item entre-t-il dans une recette de cette station ? */
    public boolean isInput(ItemStack s) {
        if (s.m_41619_()) return false;
        for (StationRecipe r : type().recipes())
            for (StationRecipe.In in : r.in())
                if (in.matches(s)) return true;
        return false;
    }

    /** Retire les entrees d'une recette des cases d'alimentation. */
    private void consume(StationRecipe r) {
        for (StationRecipe.In in : r.in()) {
            int need = in.count();
            for (int i = 0; i < INPUTS && need > 0; i++) {
                ItemStack s = m_8020_(i);
                if (!in.matches(s)) continue;
                int take = Math.min(need, s.m_41613_());
                s.m_41774_(take);
                need -= take;
            }
        }
    }

    @Override
    public boolean isOutputSlot(int slot) {
        return type().mine() || slot >= INPUTS;
    }

    @Override
    public boolean m_7013_(int slot, ItemStack stack) {
        // Hoppers and menus put only ingredients, and only into the feed slots.
        return !isOutputSlot(slot) && isInput(stack);
    }

    // --- energie ------------------------------------------------------------

    /** Part de la demande fournie par le reseau (0..1). */
    public float powerSupply() {
        return powerSupply;
    }

    /** Ecrit par {@link PowerNet} a chaque equilibrage. */
    void setPowerSupply(float f) {
        powerSupply = Math.max(0f, Math.min(1f, f));
    }

    /** La station recoit de l'energie. */
    public boolean powered() {
        return powerSupply > 0f;
    }

    /** La station tire sur le reseau : elle en a besoin et a du travail. */
    public boolean wantsPower() {
        return type().power < 0 && current() != null && !isFull();
    }

    // --- mine ---------------------------------------------------------------

    /** Le filon de la mine (lu au premier appel cote serveur), null hors mine ou cote client. */
    @Nullable
    public MineSite.Deposit deposit() {
        if (!type().mine()) return null;
        if (deposit == null && f_58857_ instanceof ServerLevel sl) {
            // Une mine de ville a le filon fixe des villes.
            deposit = Territories.cityAt(sl, f_58858_.m_123341_(), f_58858_.m_123343_()) != null
                    ? MineSite.CITY : MineSite.scan(sl, f_58858_);
            m_6596_();
        }
        return deposit;
    }

    // --- travail ------------------------------------------------------------

    @Override
    public boolean canWork() {
        if (current() == null) return false;
        // Une station alimentee ne tourne pas sans fourniture.
        return type().power >= 0 || powerSupply > 0f;
    }

    @Override
    public boolean tickWork(ServerLevel level, int labourLevel) {
        lastSkill = labourLevel;
        boolean done = super.tickWork(level, labourLevel);
        if (type().mine() && getLastWorkTick() == level.m_46467_()) MineSite.worked(level, f_58858_);
        return done;
    }

    @Override
    protected int cycleTicks() {
        StationRecipe r = shown();
        float ticks = r == null ? 200 : r.ticks();
        if (type().mine() && f_58857_ != null) {
            // Les mines d'une meme region se partagent le filon ; le minerai va au rythme du filon.
            ticks = ticks / type().mineRate() * MineSite.share(f_58857_, f_58858_);
            MineSite.Deposit d = deposit();
            if (r != null && r == type().recipes().get(0) && d != null) ticks /= d.richness();
        }
        // Fourniture partielle : le cycle s'allonge d'autant.
        if (type().power < 0 && powerSupply > 0f) ticks /= powerSupply;
        return Math.max(1, Math.round(ticks));
    }

    @Override
    protected ItemStack rollOutput(RandomSource rng) {
        StationRecipe r = current();
        if (r == null) return ItemStack.f_41583_;
        last = r;
        if (type().mine()) return mined(r, rng);
        consume(r);
        ItemStack out = new ItemStack(r.output(), r.count());
        if (r.quality()) quality(out, rng);
        return out;
    }

    /** Produit d'une mine : le minerai du filon, ou de la pierre si le filon est vide. */
    private ItemStack mined(StationRecipe r, RandomSource rng) {
        List<StationRecipe> rs = type().recipes();
        if (r != rs.get(0)) return new ItemStack(r.output(), r.count());
        MineSite.Deposit d = deposit();
        if (d == null || d.empty()) {
            StationRecipe stone = rs.get(rs.size() - 1);
            return new ItemStack(stone.output(), stone.count());
        }
        return new ItemStack(d.roll(rng), r.count());
    }

    /** Qualite du produit selon le skill de l'operateur ; les armes sont plafonnees par la station. */
    private void quality(ItemStack out, RandomSource rng) {
        int q = ProstheticQuality.craftLevel(lastSkill, rng);
        if (out.m_41720_() instanceof ProstheticItem) {
            ProstheticQuality.set(out, q);
        } else if (out.m_41720_() instanceof KenshiArmorItem) {
            KenshiArmorItem.withLevel(out, q);
        } else {
            int cap = type().maxQuality > 0 ? type().maxQuality : WeaponQuality.CRAFT_MAX;
            WeaponQuality.set(out, Math.min(q, cap));
        }
    }

    /** Creatif : fabrique une fois tout de suite. False si rien a faire ou sortie pleine. */
    public boolean creativeCraft(RandomSource rng) {
        if (current() == null || isFull()) return false;
        ItemStack out = rollOutput(rng);
        if (!out.m_41619_()) addToSelf(out);
        m_6596_();
        return true;
    }

    /** Ticker des stations AUTO : elles travaillent seules tant que personne ne les opere. */
    public static void autoTick(Level level, BlockPos pos, BlockState state, StationBlockEntity be) {
        if (!(level instanceof ServerLevel sl) || be.worker() != null) return;
        be.tickWork(sl, AUTO_SKILL);
    }

    // --- cycle de vie -------------------------------------------------------

    @Override
    public void onLoad() {
        super.onLoad();
        PowerNet.add(this);
    }

    @Override
    public void m_7651_() {
        PowerNet.remove(this);
        super.m_7651_();
    }

    @Override
    protected AbstractContainerMenu m_6555_(int id, Inventory inv) {
        return new StationMenu(id, inv, this);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_("Selected", selected);
        if (deposit != null) tag.m_128365_("Deposit", deposit.save());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Sans cle : auto.
        selected = tag.m_128441_("Selected") ? tag.m_128451_("Selected") : -1;
        deposit = tag.m_128441_("Deposit") ? MineSite.Deposit.load(tag.m_128469_("Deposit")) : null;
    }
}
