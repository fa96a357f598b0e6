package com.alvidor.character;

import com.alvidor.client.gui.PlayerLimbHud;
import com.alvidor.client.gui.SkillXpHud;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.combat.player.PlayerLimbHandler;
import com.alvidor.combat.player.PlayerLimbState;
import com.alvidor.entity.HungerComponent;
import com.alvidor.limbo.PlayerRaceState;
import com.alvidor.race.KenshiRace;
import com.alvidor.race.PlayerRaceView;
import com.alvidor.skills.EntitySkills;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.PlayerSkillState;
import com.alvidor.skills.Skills;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

/**
 * A player as a character. The server reads the stored player state;
 * on the client only the local player's synced values are known.
 */
public record PlayerCharacter(Player player) implements KenshiCharacter {
    /**
     * Stamina per player UUID; reads as NaN when nothing is stored.
     */
    private static final Map<UUID, Float> STAMINA = new ConcurrentHashMap<>();

    @Override
    public float stamina() {
        // Callers must test with Float.isNaN, since NaN never equals itself.
        return STAMINA.getOrDefault(player.m_20148_(), Float.NaN);
    }

    @Override
    public void setStamina(float v) {
        // The entry is static and keyed by UUID. It stays until forgetStamina, even after the
        // player entity is gone.
        STAMINA.put(player.m_20148_(), v);
    }

    /** Drops the stored stamina of a player. */
    public static void forgetStamina(UUID id) {
        STAMINA.remove(id);
    }

    @Override
    public LivingEntity body() {
        return player;
    }

    /**
     * The chosen race: the stored state on the server, the synced view on
     * the client.
     */
    @Override
    public KenshiRace raceKind() {
        // A race missing from either source reads as human.
        KenshiRace race = player instanceof ServerPlayer
                ? PlayerRaceState.current(player) : PlayerRaceView.get(player.m_20148_());
        return race != null ? race : KenshiRace.HUMAN;
    }

    /**
     * The chosen skin variant, read the same way as {@link #raceKind()}.
     */
    @Override
    public int skinVariant() {
        return player instanceof ServerPlayer
                ? PlayerRaceState.currentVariant(player) : PlayerRaceView.variantOf(player.m_20148_());
    }

    /**
     * Female Shek, or a human whose skin variant has the female bit set.
     */
    @Override
    public boolean female() {
        KenshiRace race = raceKind();
        if (race == KenshiRace.SHEK_FEMALE) return true;
        // Bit 1 only counts for humans. Races other than SHEK_FEMALE and human are never female.
        return race == KenshiRace.HUMAN && (skinVariant() & 1) != 0;
    }

    @Override
    @Nullable
    public LimbHealthData limbs() {
        if (player instanceof ServerPlayer) return PlayerLimbState.get(player);
        // On the client only the local player's limbs are known.
        if (player.m_9236_().m_5776_()) {
            // DistExecutor keeps the client-only reference out of a dedicated server. Other
            // players seen on the client get null.
            return DistExecutor.unsafeCallWhenOn(Dist.CLIENT, () -> () ->
                    player == Minecraft.m_91087_().f_91074_ ? PlayerLimbHud.getLastLimbs() : null);
        }
        // A client-side player on a non-client level has no known limbs.
        return null;
    }

    @Override
    @Nullable
    public HungerComponent hunger() {
        if (player instanceof ServerPlayer) return PlayerHunger.get(player);
        if (player.m_9236_().m_5776_()) {
            return DistExecutor.unsafeCallWhenOn(Dist.CLIENT, () -> () ->
                    player == Minecraft.m_91087_().f_91074_ ? PlayerHunger.client() : null);
        }
        return null;
    }

    @Override
    public void saveLimbs(LimbHealthData limbs, @Nullable LimbType changed) {
        PlayerLimbState.set(player, limbs);
        // Sync to the owning client; -1 when no limb is singled out.
        if (player instanceof ServerPlayer sp) {
            // The changed limb is sent as its ordinal.
            PlayerLimbHandler.syncToPlayer(sp, limbs, changed == null ? -1 : changed.ordinal());
        }
    }

    @Override
    public int skill(KenshiSkill s) {
        if (player.m_9236_().m_5776_()) {
            return DistExecutor.unsafeCallWhenOn(Dist.CLIENT, () -> () ->
                    player == Minecraft.m_91087_().f_91074_ ? SkillXpHud.getLevel(s) : 0);
        }
        return PlayerSkillState.getLevel(player, s);
    }

    @Override
    public void setSkill(KenshiSkill s, int level) {
        // Setting a level clears the xp towards the next one.
        PlayerSkillState.setLevel(player, s, level);
        // Must follow setLevel so the level starts with no progress carried over.
        PlayerSkillState.setXp(player, s, 0.0F);
        if (player instanceof ServerPlayer sp) com.alvidor.skills.EntitySkills.sync(sp, s);
    }

    @Override
    public boolean addXp(KenshiSkill s, float amount) {
        // The client is synced only when the xp call reports a change.
        boolean changed = Skills.addXp(player, s, amount);
        if (changed && player instanceof ServerPlayer sp) com.alvidor.skills.EntitySkills.sync(sp, s);
        return changed;
    }

    @Override
    public boolean allowsSlot(EquipmentSlot slot) {
        // Depends only on the race profile, never on the player's own state.
        return race().allowsSlot(slot);
    }

    @Override
    public void forEachCarried(Consumer<ItemStack> out) {
        Inventory inv = player.m_150109_();
        // Three inventory lists are walked in turn, and empty slots are passed too.
        for (ItemStack s : inv.f_35974_) out.accept(s);
        for (ItemStack s : inv.f_35975_) out.accept(s);
        for (ItemStack s : inv.f_35976_) out.accept(s);
    }

    @Override
    public boolean stow(ItemStack stack) {
        Inventory inv = player.m_150109_();
        // No room when there is neither a free slot nor a stack to merge into.
        if (inv.m_36062_() < 0 && inv.m_36050_(stack) < 0) return false;
        // Once room was found this always returns true. Any part the inventory does not take is
        // handed to the player as a copy.
        if (!inv.m_36054_(stack) && !stack.m_41619_()) player.m_36176_(stack.m_41777_(), false);
        return true;
    }
}
