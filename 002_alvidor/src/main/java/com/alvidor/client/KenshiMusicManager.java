package com.alvidor.client;

import com.alvidor.sound.KenshiSounds;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.RegistryObject;

/**
 * Client-only; every field is static, so the state lives for the whole client session and is
 * cleared only through reset().
 */
@OnlyIn(Dist.CLIENT)
public final class KenshiMusicManager {

	private KenshiMusicManager() {}

	// Наборы треков по настроению зоны.
	private static final Map<String, List<RegistryObject<SoundEvent>>> ZONE_SETS = Map.of(
			"dunes",    List.of(KenshiSounds.MUSIC_SANDS_AT_DUSK, KenshiSounds.MUSIC_SCORCHING_WIND, KenshiSounds.MUSIC_BREATH_OF_THE_WORLD),
			"savannah", List.of(KenshiSounds.MUSIC_FERTILE, KenshiSounds.MUSIC_THE_WILDGRASS, KenshiSounds.MUSIC_AS_IT_IS, KenshiSounds.MUSIC_KENSHI),
			"swamp",    List.of(KenshiSounds.MUSIC_BOG, KenshiSounds.MUSIC_YEARN_FOR_NIGHT),
			"tarsands", List.of(KenshiSounds.MUSIC_ASHEN_AIR, KenshiSounds.MUSIC_PIT));

	// пул для драки: бьём и бьют нас
	private static final List<RegistryObject<SoundEvent>> FIGHT = List.of(
			KenshiSounds.MUSIC_PIT, KenshiSounds.MUSIC_ASHEN_AIR,
			KenshiSounds.MUSIC_SCORCHING_WIND, KenshiSounds.MUSIC_BONUS_TRACK);

	// пул на момент, когда игрок упал
	private static final List<RegistryObject<SoundEvent>> FALLEN = List.of(
			KenshiSounds.MUSIC_YEARN_FOR_NIGHT, KenshiSounds.MUSIC_BREATH_OF_THE_WORLD, KenshiSounds.MUSIC_AS_IT_IS);

	private static final int COOLDOWN     = 3600;   // 3 минуты тишины после трека
	private static final int ZONE_GAP     = 12000;  // новый трек по смене зоны: раз в ~10 мин, не чаще
	private static final int ZONE_SETTLE  = 300;    // ~15 с в зоне, прежде чем она засчитается
	private static final int ROAM_GAP_MIN = 24000;  // спокойное пребывание в одной зоне: ~20–35 мин
	private static final int ROAM_GAP_MAX = 42000;
	private static final float FIGHT_AT   = 7f;
	private static final float DECAY      = 0.025f; // аккумулятор «боя» глохнет в пустоте
	private static final float FIGHT_CAP  = 14f;
	private static final int BOTH_WAYS    = 400;    // окно «и бьём, и бьют» ≈ 20 с

	private static SoundInstance current = null;
	private static int cooldown = 0;
	private static RegistryObject<SoundEvent> last;

	private static String zoneMood  = "";
	private static String lastMood  = "";
	private static int zoneTicks    = 0;
	/**
	 * Starts equal to ZONE_GAP * 19 / 20 (11400), as reset() sets it, so a zone track may start
	 * about 600 ticks after joining, once ZONE_SETTLE has also passed.
	 */
	private static int sinceTrack   = 11400;
	private static int roamGap      = ROAM_GAP_MIN;

	private static float fight = 0;
	/**
	 * Both times start far in the past, so the BOTH_WAYS check stays false until a real hit. 2^62
	 * leaves room for now - last without overflow.
	 */
	private static long  lastDealt = -(1L << 62), lastTaken = -(1L << 62);
	private static int   lastHurtTime = 0;
	private static boolean wasDown = false;

	/** Радиус в блоках, где видно удар «соседа». */
	private static final double NEAR = 6.0;
	/** Кто и на каком тике уже посчитан — чтобы один удар не накручивал аккумулятор дважды. */
	private static final Map<Integer, Long> COUNTED = new HashMap<>();

	/**
	 * Считает удары «соседа» вокруг игрока. Hurt-анимация — клиентская визуальная истина:
	 * если моб сейчас в hurt-фазе, по нему в этом тике вмазали.
	 */
	private static void scanNearbyHits(Minecraft mc, long now) {
		AABB box = mc.f_91074_.m_20191_().m_82400_(NEAR);
		for (LivingEntity e : mc.f_91073_.m_6443_(LivingEntity.class, box,
				x -> x != mc.f_91074_ && x.m_6084_() && x.f_20916_ > 0
				&& x.f_20916_ >= x.f_20917_ - 1)) {
			// один удар = видно 2 тика — дедуп по id + времени последнего засчёта
			Long seen = COUNTED.get(e.m_19879_());
			// A hit stays visible for about two ticks, so an entity counted less than 5 ticks ago
			// is skipped.
			if (seen != null && now - seen < 5) continue;
			COUNTED.put(e.m_19879_(), now);
			lastDealt = now;
			fight = Math.min(FIGHT_CAP, fight + 1f);
		}
		// Pruning runs only past 64 entries and drops entries older than 40 ticks, which are well
		// outside the 5-tick window.
		if (COUNTED.size() > 64) COUNTED.values().removeIf(t -> now - t > 40);
	}

	public static void tick() {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null || mc.f_91074_ == null) { current = null; return; }

		long now = mc.f_91073_.m_46467_();

		int ht = mc.f_91074_.f_20916_;
		// Counts only a rise in f_20916_ that is within one of f_20917_, so a hurt phase adds 1
		// once, not on every tick it lasts.
		if (ht > lastHurtTime && ht >= mc.f_91074_.f_20917_ - 1) { lastTaken = now; fight = Math.min(FIGHT_CAP, fight + 1f); }
		lastHurtTime = ht;
		scanNearbyHits(mc, now);
		// At 0.025 per tick, a capped 14 drops below FIGHT_AT (7) after 280 quiet ticks, and 1
		// reaches 0 after 40.
		fight = Math.max(0f, fight - DECAY);

		boolean down = ClientKoPoseTracker.isDown(mc.f_91074_.m_20148_());
		boolean fellNow = down && !wasDown;
		wasDown = down;

		// настроение зоны: смена сбрасывает счётчик пребывания
		String mood = KenshiAmbientManager.musicOfZone();
		if (!mood.equals(zoneMood)) { zoneMood = mood; zoneTicks = 0; } else zoneTicks++;

		if (current != null) {
			// While a track plays nothing is picked. When it ends, COOLDOWN starts and sinceTrack
			// restarts from 0.
			if (mc.m_91106_().m_120403_(current)) return;
			current = null;
			cooldown = COOLDOWN;
			sinceTrack = 0;
		}
		sinceTrack++;
		// sinceTrack grows during the cooldown too, so ZONE_GAP and roamGap count from the end of
		// the last track.
		if (cooldown > 0) { cooldown--; return; }

		// «бьём и нас бьют» — два независимых источника с запасом
		boolean brawl = fight >= FIGHT_AT && now - lastDealt < BOTH_WAYS && now - lastTaken < BOTH_WAYS;

		List<RegistryObject<SoundEvent>> zoneSet = ZONE_SETS.get(mood);
		// под крышей, лёжа или в бою зональная музыка не стартует
		boolean outside = !KenshiAmbientManager.indoors() && !down && fight < 1f;

		List<RegistryObject<SoundEvent>> pick = null;
		// Priority order: fall, brawl, zone change, roaming. fellNow holds for one tick only, so a
		// fall during a track or cooldown gets no FALLEN track.
		if (fellNow) pick = FALLEN;
		else if (brawl) pick = FIGHT;
		else if (zoneSet != null && outside && !mood.equals(lastMood)
				&& zoneTicks >= ZONE_SETTLE && sinceTrack >= ZONE_GAP) pick = zoneSet;
		else if (zoneSet != null && outside && sinceTrack >= roamGap) pick = zoneSet;
		if (pick == null) return;
		// lastMood changes only when a zone track starts. Leaving a zone and coming back before
		// then does not count as a new zone.
		if (pick == zoneSet) lastMood = mood;
		// Redrawn whenever any track starts: 24000 plus 0..17999, so 24000..41999 ticks.
		roamGap = ROAM_GAP_MIN + mc.f_91073_.f_46441_.m_188503_(ROAM_GAP_MAX - ROAM_GAP_MIN);

		RegistryObject<SoundEvent> track = pickNext(mc, pick);
		current = SimpleSoundInstance.m_119745_(track.get());
		mc.m_91106_().m_120367_(current);
		last = track;
	}

	/** Сейчас что-то играет. */
	public static boolean playing() {
		return current != null && Minecraft.m_91087_().m_91106_().m_120403_(current);
	}

	private static RegistryObject<SoundEvent> pickNext(Minecraft mc, List<RegistryObject<SoundEvent>> from) {
		if (from.size() == 1) return from.get(0);
		RegistryObject<SoundEvent> t;
		// Rerolls until the track differs from the previous one. The size-1 case above is what
		// keeps this loop from running forever.
		do { t = from.get(mc.f_91073_.f_46441_.m_188503_(from.size())); } while (t == last);
		return t;
	}

	public static void reset() {
		current = null;
		cooldown = 0;
		last = null;
		fight = 0;
		wasDown = false;
		COUNTED.clear();
		lastHurtTime = 0;
		lastDealt = -(1L << 62); lastTaken = -(1L << 62);
		lastMood = ""; zoneMood = ""; zoneTicks = 0;
		sinceTrack = ZONE_GAP * 19 / 20; roamGap = ROAM_GAP_MIN;
	}
}
