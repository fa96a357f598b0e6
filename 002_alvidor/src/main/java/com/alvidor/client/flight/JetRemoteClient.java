package com.alvidor.client.flight;

import com.alvidor.item.armor.Jetpack;
import com.alvidor.sound.KenshiSounds;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Other entities' jet engines. Each reported entity that is fall-flying with a jetpack
 *  gets its own spool and an engine loop at its position, with the volume computed by
 *  distance from the camera and the pitch by spool. */
@Mod.EventBusSubscriber(modid = "alvidor", value = Dist.CLIENT)
public final class JetRemoteClient {
    private JetRemoteClient() {}

    private static final class Remote { boolean on; int seen; float spool; Loop loop; }
    private static final Map<Integer, Remote> REMOTES = new HashMap<>();
    private static int now;
    /** Peak volume of a remote engine, kept under the local loop. */
    static final float MAX_VOL = 0.45f;
    /** Distance in blocks at which a full-spool remote engine falls silent. */
    static final float RANGE = 72f;

    /** Records an entity's engine state as reported by the server. */
    public static void state(int id, boolean on) {
        // The first report for an id creates its entry.
        Remote r = REMOTES.computeIfAbsent(id, k -> new Remote());
        r.on = on;
        r.seen = now;
    }

    /** This remote's eased spool (0..1), or 0 if it isn't tracked. */
    public static float spool(int id) {
        Remote r = REMOTES.get(id);
        return r == null ? 0 : r.spool;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent ev) {
        if (ev.phase != TickEvent.Phase.END) return;
        // now counts client ticks, and report freshness is measured in them.
        now++;
        Minecraft mc = Minecraft.m_91087_();
        // Without a level every loop is stopped and all tracking is dropped.
        if (mc.f_91073_ == null) { REMOTES.values().forEach(r -> { if (r.loop != null) r.loop.done(); }); REMOTES.clear(); return; }
        Iterator<Map.Entry<Integer, Remote>> it = REMOTES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Remote> en = it.next();
            Remote r = en.getValue();
            Entity e = mc.f_91073_.m_6815_(en.getKey());
            // on only while the last report is fresh and the entity flies with a jetpack
            boolean live = r.on && now - r.seen < 60
                    && e instanceof LivingEntity l && l.m_21255_() && Jetpack.wears(l);
            // These are the same ramps as the local spool: 10 ticks up and 8 down.
            r.spool = live ? Math.min(1f, r.spool + 0.10f) : Math.max(0f, r.spool - 0.125f);

            // A loop needs a living entity. A new loop is made once the old one is stopped.
            if (r.spool > 0.02f && e instanceof LivingEntity l
                    && (r.loop == null || r.loop.m_7801_())) {
                r.loop = new Loop(l, r);
                mc.m_91106_().m_120367_(r.loop);
            }
            // drop once spooled down and off, or once the entity is long gone
            if ((r.spool <= 0 && !r.on) || (e == null && now - r.seen > 100)) {
                if (r.loop != null) r.loop.done();
                it.remove();
            }
        }
    }

    private static final class Loop extends AbstractTickableSoundInstance {
        private final LivingEntity entity;
        private final Remote remote;

        Loop(LivingEntity entity, Remote remote) {
            super(KenshiSounds.JET_LOOP.get(), SoundSource.PLAYERS, SoundInstance.m_235150_());
            this.entity = entity; this.remote = remote;
            f_119578_ = true; f_119579_ = 0; f_119573_ = 0.01f;
            // no built-in attenuation: the volume is computed by distance in tick
            f_119580_ = Attenuation.NONE;
            // Positioned at construction, so the first play starts at the entity.
            f_119575_ = entity.m_20185_(); f_119576_ = entity.m_20186_(); f_119577_ = entity.m_20189_();
        }

        @Override public void m_7788_() {
            // stop once the entity is gone or the engine is off and faded out
            if (entity.m_213877_() || (remote.spool <= 0f && f_119573_ < 0.01f)) { m_119609_(); return; }
            f_119575_ = entity.m_20185_(); f_119576_ = entity.m_20186_(); f_119577_ = entity.m_20189_();
            // gain: squared linear falloff to RANGE, softened further with distance
            double d = Math.sqrt(Minecraft.m_91087_().f_91063_.m_109153_()
                    .m_90583_().m_82531_(f_119575_, f_119576_, f_119577_));
            float t = Mth.m_14036_(1f - (float) d / RANGE, 0f, 1f);
            // Full spool at d = 0 gives 0.45. At d = 36: 0.45 · 0.25 / 2.44 ≈ 0.046. From 72
            // blocks on it is 0.
            float gain = MAX_VOL * remote.spool * t * t / (1f + (float) d * 0.04f);
            f_119573_ += (gain - f_119573_) * 0.2f;     // eased toward the target
            f_119574_ = 0.65f + 0.45f * remote.spool;
        }
        void done() { m_119609_(); }
    }
}
