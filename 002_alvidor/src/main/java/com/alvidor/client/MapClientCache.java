package com.alvidor.client;

import com.alvidor.AlviDor;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.MapRequestPacket;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.CRC32;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Клиентский кэш слоёв карты мира: приходят с сервера кусками, сохраняются
 * на диск и сверяются по хешу (CRC32 + длина), который уходит в запросе.
 */
@OnlyIn(Dist.CLIENT)
public final class MapClientCache {

	/**
	 * Only MAP, BIOMES and FACTIONS are images (TEXS/IMGS hold 3). SIDECAR is text. REPS is used
	 * only as a request slot, and repute arrives through onReps.
	 */
	public static final int MAP = 0, BIOMES = 1, FACTIONS = 2,
			SIDECAR = 3, REPS = 4;
	private static final ResourceLocation[] RLS = {
			new ResourceLocation("alvidor", "netmap/main"),
			new ResourceLocation("alvidor", "netmap/biomes"),
			new ResourceLocation("alvidor", "netmap/factions")};
	private static final DynamicTexture[] TEXS = new DynamicTexture[3];
	private static final NativeImage[] IMGS = new NativeImage[3];
	private static String sidecar;
	/** Сервер подтвердил обмен: прислал сайдкар или ответ «не менялось». */
	private static volatile boolean confirmed;
	public static boolean isReady() { return confirmed; }

	private static final byte[][][] parts = new byte[4][][];
	private static final int[] expected = new int[4];
	/** Когда можно слать запрос по слою повторно. */
	private static final long[] nextReq = new long[5];

	// ── Дисковый кэш ────────────────────────────────────────────────

	private static final long[] diskHash = new long[5];
	private static boolean diskLoaded;

	private MapClientCache() {}

	/** Корень кэша карты: <игровая папка>/alvidor/mapcache/<hex(ключ)>/. */
	private static Path cacheDir() {
		Minecraft mc = Minecraft.m_91087_();
		String key;
		if (mc.m_91089_() != null) key = mc.m_91089_().f_105363_;
		else if (mc.m_91092_() != null) key = "sp_" + singleplayerFolder(mc);
		else key = "unknown";
		// hashCode may be negative; toHexString then gives its 8-digit two's-complement form,
		// still a valid folder name.
		String safe = Integer.toHexString(key.hashCode());
		return mc.f_91069_.toPath().resolve("alvidor").resolve("mapcache").resolve(safe);
	}

	/** Файл слоя: "map_<ключ мира>_<слой>.bin". */
	private static Path cacheFile(int which) {
		return cacheDir().resolve("map_" + worldKey() + "_" + which + ".bin");
	}

	private static String singleplayerFolder(Minecraft mc) {
		return mc.m_91092_().m_129843_(LevelResource.f_78182_)
				.toAbsolutePath().normalize().toString();
	}

	/** Ключ мира в hex: хеш папки сейва или адреса сервера; «unknown», если нет ни того, ни другого. */
	public static String worldKey() {
		Minecraft mc = Minecraft.m_91087_();
		String raw = null;
		if (mc.m_91092_() != null) raw = singleplayerFolder(mc);
		else if (mc.m_91089_() != null) raw = mc.m_91089_().f_105363_;
		if (raw == null || raw.isEmpty()) return "unknown";
		return Long.toHexString(raw.hashCode() & 0xffffffffL);
	}

	/** Хеш слоя. CRC32 + длина в старших битах — то же, что уходит в запросе. */
	private static long hashOf(final byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data);
		// Low 32 bits are the CRC and high bits the length. For example, CRC 0x1234 over 10 bytes
		// gives 0xA00001234. A 0 in diskHash means no disk copy.
		return (crc.getValue() ^ ((long) data.length << 32));
	}

	/** Один раз за визит: читает слои с диска и запрашивает их у сервера с хешем диска. */
	public static synchronized void loadFromDisk() {
		if (diskLoaded) return;
		diskLoaded = true;
		// diskLoaded is already set, so during a forced refresh the disk is skipped for the whole
		// visit and no requests go out from here.
		if (forceRefresh) return;                      // диск устарел — ждём свежее с сервера
		for (int which = MAP; which <= SIDECAR; ++which) {
			// The factions layer is neither read nor requested here. It is fetched only when
			// texture(FACTIONS) asks.
			if (which == FACTIONS) continue;           // слой фракций с диска не берём
			try {
				Path f = cacheFile(which);
				if (!Files.exists(f)) continue;
				byte[] data = Files.readAllBytes(f);
				if (data.length == 0) continue;
				diskHash[which] = hashOf(data);
				// A disk copy fills the data but leaves confirmed alone. Only a server reply sets
				// it.
				complete(which, data, false);
			} catch (Exception e) {
				AlviDor.LOGGER.warn("[map] кэш не прочитан: {}", e.toString());
			}
			// Sent even for a missing or unreadable file. diskHash is then 0, so the server has
			// nothing to match.
			request(which);                            // запрос с хешем диска
		}
	}

	/** true — диск не читать: выставляется по сигналу сброса от сервера,
	    снимается, когда слой целиком пришёл с сервера. */
	private static boolean forceRefresh = false;

	private static void saveToDisk(int which, byte[] data) {
		try {
			Path f = cacheFile(which);
			Files.createDirectories(f.getParent());
			Files.write(f, data);
			diskHash[which] = hashOf(data);
		} catch (Exception e) {
			AlviDor.LOGGER.warn("[map] кэш не сохранён: {}", e.toString());
		}
	}

	/** Ресурс слоя, если уже есть. Иначе — попросить сервер. */
	public static synchronized ResourceLocation texture(int which) {
		// SIDECAR and REPS have no texture, so they always request and return null.
		if (which < 3 && TEXS[which] != null) return RLS[which];
		request(which);
		return null;
	}

	public static synchronized int texW(int which) { return IMGS[which] != null ? IMGS[which].m_84982_() : 0; }
	public static synchronized int texH(int which) { return IMGS[which] != null ? IMGS[which].m_85084_() : 0; }

	/** null — ещё не дошёл; тогда заодно просим его у сервера. */
	public static synchronized String sidecar() {
		if (sidecar == null) request(SIDECAR);
		return sidecar;
	}

	public static synchronized void request(int which) {
		long now = System.currentTimeMillis();
		// At most one request per layer per 4 s. Without a connection the slot is still used up
		// and nothing is sent.
		if (now < nextReq[which]) return;
		nextReq[which] = now + 4000;
		if (Minecraft.m_91087_().m_91403_() != null)
			KenshiPackets.CHANNEL.sendToServer(new MapRequestPacket(which, diskHash[which]));
	}

	/** Чанк с сервера. which == -1 — сброс кэша. seq == -7 — «не менялось». total <= 0 — прочерк. */
	public static synchronized void onChunk(int which, int seq, int total, byte[] data) {
		if (which == -1) {                              // ── сервер велел сбросить кэш целиком
			reset();
			forceRefresh = true;                        // до первого полного слоя с сервера
			return;
		}
		if (which < 0 || which > SIDECAR) return;
		if (seq == -7) {                                 // НЕ МЕНЯЛОСЬ: запрос снят
			// "Not changed" holds off further requests for this layer for 10 minutes.
			nextReq[which] = System.currentTimeMillis() + 600000;
			if (which == SIDECAR) confirmed = true;      // ответили по хешу — обмен с сервером подтверждён
			return;
		}
		if (total <= 0) { nextReq[which] = System.currentTimeMillis() + 6000; return; } // прочерк — повтор не скоро
		// A different total restarts assembly and drops the parts already received.
		if (parts[which] == null || expected[which] != total) { parts[which] = new byte[total][]; expected[which] = total; }
		// Checked after allocation, so a bad seq still resets assembly when total changed.
		if (seq < 0 || seq >= total) return;
		parts[which][seq] = data;
		// Waits for every slot. A repeated seq just overwrites its slot.
		for (byte[] p : parts[which]) if (p == null) return;
		int len = 0;
		for (byte[] p : parts[which]) len += p.length;
		byte[] all = new byte[len];
		int off = 0;
		for (byte[] p : parts[which]) { System.arraycopy(p, 0, all, off, p.length); off += p.length; }
		parts[which] = null;
		// Written to disk before decoding, so diskHash follows the server bytes whether or not the
		// image decodes.
		saveToDisk(which, all);
		// Cleared by any complete layer, not only by the layer that was refreshed.
		forceRefresh = false;                           // свежий слой записан на диск
		complete(which, all, true);
	}

	/** Собранный слой. fromServer=false — с диска: обмен подтверждается только ответом сервера. */
	private static void complete(int which, byte[] bytes, boolean fromServer) {
		if (which == SIDECAR) {
			sidecar = new String(bytes, StandardCharsets.UTF_8);
			if (fromServer) confirmed = true;
			return;
		}
		try {
			NativeImage ni = NativeImage.m_85058_(new ByteArrayInputStream(bytes));
			IMGS[which] = ni;
			TEXS[which] = new DynamicTexture(ni);
			Minecraft.m_91087_().m_91097_().m_118495_(RLS[which], TEXS[which]);
			TEXS[which].m_117960_(true, false); // размытие включено, без мипмапов
		} catch (Exception ignored) {} // кривая картинка погоды не делает
	}

	// ── Репутация ───────────────────────────────────────────────────

	/** Репутация игрока по фракциям (индекс — ordinal), null до прихода. */
	private static int[] reps;

	/** Версия репутации: растёт при каждом изменении массива. */
	private static int repsVersion;

	/** Текущая версия репутации. */
	public static synchronized int repsVersion() { return repsVersion; }

	/** Новый массив репутации; версия растёт, только если он изменился. */
	public static synchronized void onReps(int[] r) {
		// Arrays.equals accepts null, so the first array to arrive bumps the version. The array is
		// kept by reference.
		if (!Arrays.equals(reps, r)) repsVersion++;
		reps = r;
	}

	/** Тир отношения к фракции по массиву репутации; до его прихода — нейтрал. */
	public static synchronized FactionManager.RelationTier relationTierFor(FactionId fid) {
		request(REPS);                                   // запрос с ограничением частоты
		if (reps == null) return FactionManager.RelationTier.NEUTRAL;
		// An ordinal past the end of the array reads the last entry.
		int rel = reps[Math.min(fid.ordinal(), reps.length - 1)];
		return FactionManager.relationTier(rel);
	}

	public static synchronized int relationTintFor(final FactionId fid) {
		return switch (relationTierFor(fid)) {
			// Colors are 0xAARRGGBB with alpha 0x90. 0 means no tint.
			case WAR -> 0x90E0453C; // война — красный
			case ENEMY -> 0x90E09A3C; // враждебность — оранжевый
			case ALLY -> 0x9046D060; // союзник — зелёный
			case NEUTRAL -> 0; // нейтрал — без тинта
		};
	}

	/** Сбрасывает все слои; диск будет перечитан. */
	public static synchronized void reset() {
		// forceRefresh is left as is. onChunk(-1) sets it right after calling this.
		for (int i = 0; i < 3; ++i) { TEXS[i] = null; IMGS[i] = null; }
		sidecar = null;
		confirmed = false;
		reps = null;
		for (int i = 0; i < parts.length; ++i) parts[i] = null;
		Arrays.fill(nextReq, 0L);
		diskLoaded = false;
		Arrays.fill(diskHash, 0L);   // хеши прошлого мира не переносим
	}
}
