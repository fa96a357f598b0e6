package com.alvidor.event;

import com.alvidor.block.turret.BallistaTurretBlock;
import com.alvidor.territory.SiegeDamageData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Удар игрока по баллисте: урон турели по оружию в руке
 * ({@link SiegeDamageData#turretMeleeDamage}) не чаще раза в
 * {@link #HIT_EVERY} тиков. Ванильное ломание блока отменяется всегда.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TurretMeleeHandler {

    /** Минимум тиков между засчитанными ударами игрока. */
    private static final int HIT_EVERY = 8;

    private TurretMeleeHandler() {}

    /** Игрок → game-time последнего засчитанного удара. */
    private static final Map<UUID, Long> LAST_HIT = new HashMap<>();

    /** Сброс LAST_HIT (см. {@link TransientCaches}). */
    public static void clearAll() {
        LAST_HIT.clear();
    }

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        Player player = event.getEntity();

        // On a non-server level the handler does nothing, so the click is not cancelled there.
        if (player.m_9236_() instanceof ServerLevel level) {
            BlockPos pos = event.getPos();
            if (!(level.m_8055_(pos).m_60734_() instanceof
                    BallistaTurretBlock)) return;

            // Кулдаун HIT_EVERY тиков между ударами; клик по турели
            // отменяется в обоих случаях.
            long now = level.m_46467_();
            Long last = LAST_HIT.get(player.m_20148_());
            // Example with HIT_EVERY 8: a hit counted at tick 100 blocks clicks through tick 107,
            // and tick 108 counts again.
            if (last != null && now - last < HIT_EVERY) {
                event.setCanceled(true);
                return;
            }
            // The timestamp is keyed by player only, so a counted hit on one ballista also starts
            // the cooldown for every other ballista.
            LAST_HIT.put(player.m_20148_(), now);

            ItemStack weapon = player.m_21205_();
            boolean broke = SiegeDamageData.get(level).hit(
                    level, pos,
                    SiegeDamageData.turretMeleeDamage(weapon));
            player.m_6674_(InteractionHand.MAIN_HAND);
            // Звук удара — только если турель не разрушена.
            if (!broke) {
                level.m_5594_(null, pos, SoundEvents.f_11668_,
                        SoundSource.BLOCKS, 0.3f, 1.6f);
            }
            // The click is also cancelled after a counted hit, so it never reaches vanilla block
            // breaking.
            event.setCanceled(true);
        }
    }
}
