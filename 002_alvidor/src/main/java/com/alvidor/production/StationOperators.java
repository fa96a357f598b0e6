package com.alvidor.production;

import com.alvidor.combat.BodyRules;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.SkillConfig;
import com.alvidor.skills.SkillXpHandler;
import com.alvidor.skills.XpFatigue;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Operateurs de station : le joueur lance une session d'operation (bouton OPERER) sur une
 * machine ; tant qu'il reste au poste, son skill fait avancer le cycle et lui rapporte de l'xp.
 * Coupures : portee, mort/respawn, deconnexion, changement de dimension, condition plus
 * valide (plus d'ingredient, plus d'energie, sortie pleine).
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StationOperators {
    /** Portee d'operation en blocs. */
    private static final double REACH = 5.0;

    private StationOperators() { }

    /** Session d'operation : dimension + poste (un personnage = un poste). */
    private record Session(ResourceKey<Level> dim, BlockPos pos) { }

    /**
     * One session per player UUID. toggle stops any old session before adding a new one, so its
     * claim is released.
     */
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();

    /** Le personnage opere-t-il exactement ce poste, dans CETTE dimension? */
    public static boolean operating(ServerPlayer sp, BlockPos pos) {
        Session s = SESSIONS.get(sp.m_20148_());
        // The same position in another dimension does not count.
        return s != null && s.pos().equals(pos) && s.dim() == sp.m_9236_().m_46472_();
    }

    /** Bouton OPERER : lance la session, ou l'arrete s'il opere deja CE poste. */
    public static void toggle(ServerPlayer sp, StationBlockEntity be) {
        // Checked first so a second click always stops the session, even if the machine could no
        // longer start.
        if (operating(sp, be.m_58899_())) {
            stop(sp, "alvidor.station.op.stopped");
            return;
        }
        if (be.type().mode == StationType.Mode.AUTO) {
            sp.m_5661_(Component.m_237115_("alvidor.station.op.auto"), true);
            return;
        }
        // Creative players on non-mine types craft at once and open no session.
        if (sp.m_7500_() && !be.type().mine()) { // creatif : fabrication immediate
            if (!be.creativeCraft(sp.m_217043_()))
                sp.m_5661_(Component.m_237115_("alvidor.station.op.full"), true);
            else sp.m_9236_().m_5594_(null, be.m_58899_(), SoundEvents.f_12019_,
                    SoundSource.BLOCKS, 0.6F, 1.1F);
            return;
        }
        // A machine claimed by another player cannot be taken over.
        if (be.worker() != null && !be.worker().equals(sp.m_20148_())) {
            sp.m_5661_(Component.m_237115_("alvidor.station.op.busy"), true);
            return;
        }
        // il faut une recette realisable pour operer
        if (be.current() == null) {
            sp.m_5661_(Component.m_237110_("alvidor.station.needs",
                    StationBlockEntity.describe(be.shown())), true);
            return;
        }
        // Releases the claim on any other station before claiming this one.
        stop(sp, null); // un seul poste a la fois
        be.claim(sp.m_20148_());
        SESSIONS.put(sp.m_20148_(), new Session(sp.m_9236_().m_46472_(), be.m_58899_().m_7949_()));
    }

    /** Fin de session : libere le claim si la machine est chargee. Message optionnel. */
    private static void stop(ServerPlayer sp, String why) {
        // The session is removed even when the station can't be reached. The claim is released
        // only if the block entity is still there.
        Session s = SESSIONS.remove(sp.m_20148_());
        if (s != null && sp.f_8924_ != null) {
            ServerLevel where = sp.f_8924_.m_129880_(s.dim());
            if (where != null && where.m_7702_(s.pos()) instanceof StationBlockEntity be)
                be.release(sp.m_20148_());
        }
        if (why != null) sp.m_5661_(Component.m_237115_(why), true);
    }

    /** Avance l'operation tant que la session tient. */
    public static void onTick(TickEvent.PlayerTickEvent event) {
        // Server players only, and only in the END phase, so this runs once per tick.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer sp)) return;
        Session s = SESSIONS.get(sp.m_20148_());
        if (s == null) return;
        BlockPos pos = s.pos();
        ServerLevel level = sp.m_284548_();
        // Checked before reading the block entity, since pos belongs to the session's dimension.
        if (s.dim() != level.m_46472_()) { stop(sp, "alvidor.station.op.left"); return; }
        if (!(level.m_7702_(pos) instanceof StationBlockEntity be) || be.m_58901_()) {
            stop(sp, null); // poste perdu
            return;
        }
        // Renewed every tick while the session holds; every stop below releases it again.
        be.claim(sp.m_20148_()); // renouvelle le claim
        // portee + personnage vivant
        if (!sp.m_6084_() || sp.m_20238_(pos.m_252807_()) > REACH * REACH) {
            // REACH is compared squared: 5 blocks gives 25.
            stop(sp, "alvidor.station.op.left");
            return;
        }
        // arret si plus de recette realisable
        if (be.current() == null) { stop(sp, "alvidor.station.op.no_input"); return; }
        // machine alimentee sans energie
        if (be.type().power < 0 && be.powerSupply() <= 0f) {
            // Only types with negative power need a supply.
            stop(sp, "alvidor.station.op.no_power"); return;
        }
        if (be.isFull()) { stop(sp, "alvidor.station.op.full"); return; }

        // le skill de la machine cadence le travail ; chaque cycle termine rapporte de l'xp,
        // sous fatigue propre au poste
        KenshiSkill skill = be.workSkill();
        int lvl = BodyRules.skill(sp, skill);
        if (be.tickWork(level, lvl)) {
            level.m_5594_(null, pos, SoundEvents.f_12019_,
                    SoundSource.BLOCKS, 0.6F, 1.1F);
            // XP scales with cycle length, with a floor of 0.25. A 10 s cycle gives 6; a 0.2 s
            // cycle gives 0.25.
            SkillXpHandler.award(sp, skill,
                    Math.max(0.25f, SkillConfig.STATION_XP_PER_SEC * be.cycleSeconds()),
                    XpFatigue.at(pos));
        }

        // geste + son de frappe, toutes les 15 ticks
        if (sp.f_19797_ % 15 == 0) {
            // Runs every 15 ticks, with pitch varying from 0.8 to 1.1.
            sp.m_21011_(InteractionHand.MAIN_HAND, true);
            level.m_5594_(null, pos, SoundEvents.f_12446_,
                    SoundSource.BLOCKS, 0.4F, 0.8F + level.f_46441_.m_188501_() * 0.3F);
        }

        // progression en action-bar quand aucun menu de station n'est ouvert
        if (sp.f_19797_ % 10 == 0 && !(sp.f_36096_ instanceof StationMenu)) {
            // The action bar is skipped while a StationMenu is open. Progress 0.42 shows as 42.
            var r = be.current();
            if (r != null)
                sp.m_5661_(Component.m_237110_("alvidor.station.op.progress",
                        r.output().m_41466_(), Math.round(be.progress() * 100f)), true);
        }
    }

    /** Fin de session au respawn. */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Each exit event stops silently, and stop() releases the claim.
        if (event.getEntity() instanceof ServerPlayer sp) stop(sp, null);
    }

    /** Fin de session au changement de dimension. */
    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) stop(sp, null);
    }

    /** Mort : la session tombe et le claim est libere. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) stop(sp, null);
    }

    /** Deconnexion : libere le poste pour que d'autres puissent l'operer. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) stop(sp, null);
    }
}
