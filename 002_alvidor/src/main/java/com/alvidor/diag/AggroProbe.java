package com.alvidor.diag;

import com.alvidor.AlviDor;
import com.alvidor.crime.CrimeData;
import com.alvidor.crime.LawAuthority;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Диагностика агрессии: пишет в лог, когда НПС берёт игрока целью, хотя ни вражда по репутации,
 * ни розыск по закону этого не объясняют. Лог не чаще раза в GAP тиков на пару (моб, игрок).
 */
public final class AggroProbe {

    private AggroProbe() {}

    /** (моб,игрок) → gameTime последнего лога: против спама от повторных переприцеливаний. */
    private static final Map<Long, Long> LAST = new HashMap<>();
    private static final long GAP = 200;

    /** Вызывается при выборе НПС новой цели. */
    public static void onTarget(KenshiMobBase npc, LivingEntity t) {
        if (!(t instanceof ServerPlayer sp)) return;       // интересуют только игроки
        if (npc.getOwnerUUID().isPresent()) return;        // у НПС есть хозяин
        if (!(npc.m_9236_() instanceof ServerLevel sl)) return;
        if (npc.m_5448_() == sp) return;                   // игрок уже его цель
        FactionId fid = npc.getFactionId();
        if (fid.attacksEverything() || fid.attacksAllButOwn() || fid.isRaider()) return; // и так всех режут

        // РЕПУТАЦИЯ
        FactionManager fm = FactionManager.get(sl);
        if (fm.hostileToPlayer(sp.m_20148_(), fid)) return; // вражда по репутации объясняет агрессию

        // ЗАКОН
        LawAuthority law = LawAuthority.ofNpc(sl, npc);
        if (!law.isNone() && CrimeData.get(sl).isWantedBy(sp.m_20148_(), law)) return; // игрок в розыске — причина есть

        long now = sl.m_46467_();
        // The entity id fills the high 32 bits and the player's UUID hash is XORed in, giving one
        // long per pair.
        long key = (((long) npc.m_19879_()) << 32) ^ sp.m_20148_().hashCode();
        Long last = LAST.get(key);
        // 200 ticks is 10 seconds at the normal 20 ticks per second.
        if (last != null && now - last < GAP) return;
        // The whole map is dropped, so right after this every pair may log once more.
        if (LAST.size() > 4096) LAST.clear(); // гигиена памяти
        LAST.put(key, now);

        LivingEntity hurtBy = npc.m_21188_(); // кто ЕГО бил (если вообще)
        StringBuilder who = new StringBuilder();
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        int shown = 0; // не больше трёх кадров стека
        // The first frame is Thread.getStackTrace itself, which the java. prefix skips.
        for (StackTraceElement e : st) {
            String c = e.getClassName();
            if (c.startsWith("java.") || c.endsWith("AggroProbe") || c.endsWith("KenshiMobBase")
                    || c.startsWith("net.minecraft.world.entity.Mob")) continue; // служебные кадры пропускаем
            // Frames go innermost first, as ClassName.method:line joined by " < ".
            who.append(shown == 0 ? "" : " < ").append(c.substring(c.lastIndexOf('.') + 1))
                    .append('.').append(e.getMethodName()).append(':').append(e.getLineNumber());
            if (++shown >= 3) break;
        }
        // The ticks-ago value is -1 when nobody has hit the NPC.
        AlviDor.LOGGER.warn("[агрессия] {} {} роль={} дом={} -> игрок {}: отношение {}, закон {}, бил его {} ({} тиков назад), цель ставит {}",
                npc.m_7755_().getString(), fid, npc.brain().role(), npc.brain().guardHome(),
                sp.m_36316_().getName(), fm.getPlayerReputation(sp.m_20148_(), fid), law,
                hurtBy == null ? "никто" : hurtBy.m_7755_().getString(),
                hurtBy == null ? -1 : npc.f_19797_ - npc.m_21213_(),
                who);
    }
}
