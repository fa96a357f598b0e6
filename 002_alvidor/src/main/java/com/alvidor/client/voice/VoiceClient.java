package com.alvidor.client.voice;

import com.alvidor.AlviDor;
import com.alvidor.client.input.KenshiKeyBindings;
import com.alvidor.network.KenshiPackets;
import com.alvidor.voice.MuLaw;
import com.alvidor.voice.VoiceUpPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Raw-PCM voice pass-through.
 *
 * <p>Capture thread: mic → µ-law → {@link VoiceUpPacket} per 40 ms frame
 * (640 B payload).
 *
 * <p>Playback: per speaker a 12-frame jitter buffer and one
 * {@link SourceDataLine}. Output is 16-bit stereo (L/R = distance gain ×
 * pan). Overflow drops the oldest frame — bounded latency instead of
 * bounded quality.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class VoiceClient {

    /**
     * Static holder only; all state is static and shared between the tick, capture and playback
     * threads.
     */
    private VoiceClient() {}

    // ---- capture ----
    /** Mono s16 LE @16 kHz — 640-sample (1280 B) = 40 ms frames. */
    static final AudioFormat MIC = new AudioFormat(16000, 16, 1, true, false);

    /** Stereo s16 LE @16 kHz — the speaker line always runs in this format. */
    private static final AudioFormat OUT = new AudioFormat(16000, 16, 2, true, false);

    /** A player is "speaking" for (lastFrame + this) — enough to bridge gaps. */
    private static final long SPEAKING_MS = 300;

    /** Playback line closed after this long without frames. */
    private static final long IDLE_CLOSE_MS = 1500;

    /** Key held — every frame goes out regardless of VAD. */
    private static volatile boolean talking;
    private static volatile boolean failed;
    private static volatile boolean sending;
    /** System time of last sent frame. */
    private static volatile long lastSentMs;
    /** Level of last sent frame (speaking ring on your own blob). */
    private static volatile float micLevel;
    /** Live input level 0..1 — meter in the voice panel. */
    private static volatile float inputLevel;
    private static boolean muted;
    /** Settings panel previewing the mic — run capture for levels. */
    private static volatile boolean monitor;
    private static Thread capture;

    private static final class Voice {
        final ConcurrentLinkedQueue<byte[]> q = new ConcurrentLinkedQueue<>();
        volatile long lastMs;
        volatile float level;
        volatile float left, right;
        volatile boolean closing;
        SourceDataLine line;
        boolean primed;   // true only after a contiguous ≥4-frame cushion
        boolean dead;     // this speaker's line/mixer failed — never retry
    }

    // ---- playback ----
    /** Speaker-entity-id → jitter buffer + line. */
    private static final Map<Integer, Voice> VOICES = new ConcurrentHashMap<>();

    /** The idle mic line stays open this long so short pauses keep the device. */
    private static final long KEEP_OPEN_MS = 30_000;
    /** Cold pickup cushion: start playback only once 4 frames (160 ms) have queued. */
    private static final int PREFILL = 4;

    /** Per-speaker jitter buffer — 12 frames (480 ms) of headroom. When the
     *  player task stalls, overflow drops the OLDEST frame. */
    private static final int QUEUE_MAX = 12;

    /** Device buffer target: 240ms of OUT. feed() never writes past this —
     *  excess stays in the queue, so at most ~240ms ever plays after the
     *  speaker stops, regardless of write sizes. */
    private static final int LINE_MAX_FRAMES = 6;
    /** One 40 ms frame of OUT in bytes. */
    private static final int FRAME_BYTES = 2560;

    // ---- background ----
    private static Thread player;

    // ---------------------------------------------------------------- tick

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Leaving the world closes every voice; clearing talking stops a PUSH transmission that
        // was mid-press.
        if (mc.f_91073_ == null || mc.f_91074_ == null) { shutdownVoices(); talking = false; return; }

        // Each pass toggles once. Muting also empties every queue and marks each voice for
        // closing.
        while (KenshiKeyBindings.VOICE_MUTE.m_90859_()) {
            muted = !muted;
            if (muted) shutdownVoices();
            mc.f_91074_.m_5661_(Component.m_237115_(
                    muted ? "alvidor.voice.muted" : "alvidor.voice.unmuted"), true);
        }
        while (KenshiKeyBindings.VOICE_MODE.m_90859_()) {
            VoiceMode.set(VoiceMode.get().next());
            failed = false;   // re-offer the mic after a failure
            mc.f_91074_.m_5661_(Component.m_237110_(
                    "alvidor.voice.mode_is",
                    Component.m_237115_(VoiceMode.get().key)), true);
        }

        VoiceMode mode = VoiceMode.get();
        // Recomputed every tick, so the capture thread stops sending in PUSH mode within about one
        // tick of the key being released.
        talking = mc.f_91080_ == null && KenshiKeyBindings.VOICE_TALK.m_90857_();

        // ---- capture thread ----
        if (!failed && (mode == VoiceMode.VOICE
                || (mode == VoiceMode.PUSH && talking)
                || monitor)) {
            // Idempotent while the thread is alive. Once failed is set, nothing restarts capture
            // until VOICE_MODE is pressed again.
            ensureCapture();
        }

        // ---- per-frame gain: distance + pan for every open voice ----
        updateGains(mc);

        // ---- feed the jingle (same jitter-buffer path as real voices) ----
        tickFake(System.currentTimeMillis());
    }

    public static boolean micFailed()  { return failed; }
    public static void setMonitor(boolean v) { monitor = v; }
    /** True while a frame went up in the last quarter of a second. */
    public static boolean transmitting() {
        // A 250 ms window bridges up to about 6 withheld 40 ms frames without the HUD flickering.
        return System.currentTimeMillis() - lastSentMs < 250;
    }
    /** Live input level for the voice-panel meter. In VOICE mode you don't
     *  press anything — the meter should still show your signal. */
    public static float inputLevel() {
        return transmitting() || monitor || VoiceMode.get() != VoiceMode.OFF ? inputLevel : 0f;
    }
    public static boolean othersMuted() { return muted; }
    public static void setMuted(boolean v) { muted = v; if (v) shutdownVoices(); }

    /** Entity ids whose voice is within the jitter window (speaking ring). */
    public static List<Integer> speakingIds() {
        long now = System.currentTimeMillis();
        List<Integer> out = new ArrayList<>();
        // With SPEAKING_MS at 300, a gap of up to about 7 frames still counts as speaking.
        VOICES.forEach((id, v) -> { if (now - v.lastMs < SPEAKING_MS) out.add(id); });
        return out;
    }

    // ---------------------------------------------------------------- capture

    private static synchronized void ensureCapture() {
        // Synchronized so concurrent callers cannot start two capture threads. Daemon so it never
        // keeps the JVM alive.
        if (capture != null && capture.isAlive()) return;
        capture = new Thread(VoiceClient::captureLoop, "AlviDor-VoiceCapture");
        capture.setDaemon(true);
        capture.start();
    }

    /**
     * Capture mic → DSP (noise suppression, AGC, VAD) → µ-law → send.
     * In VOICE mode the VAD withholds silence; in PUSH mode every frame goes
     * up while the key is held. The line stays open across presses so there
     * is no per-press device reopen.
     */
    private static void captureLoop() {
        TargetDataLine mic = null;
        String opened = null;   // device the open line actually targets
        long lastActive = 0;
        VoiceDsp dsp = new VoiceDsp();
        byte[] pcm = new byte[1280];     // 40 ms mono s16le
        short[] smp = new short[pcm.length / 2];
        try {
            while (true) {
                VoiceMode mode = VoiceMode.get();
                boolean transmit = mode == VoiceMode.VOICE
                        || (mode == VoiceMode.PUSH && talking);
                boolean active = transmit || monitor;
                long now = System.currentTimeMillis();
                if (active) lastActive = now;

                // In VOICE or PUSH mode an idle line is kept for 30 s, so the next press does not
                // reopen the device.
                if (!active && (mode == VoiceMode.OFF
                        || now - lastActive > KEEP_OPEN_MS)) {  // OFF closes now; idle lines close after 30s
                    if (mic != null) { mic.stop(); mic.close(); mic = null; }
                    micLevel = 0f; inputLevel = 0f;   // don't freeze the ring or dots
                    Thread.sleep(30);
                    continue;
                }

                // A device changed in settings takes effect on the next frame by reopening the
                // line.
                if (mic != null && !VoiceMode.device().equals(opened)) {
                    mic.stop(); mic.close(); mic = null;
                }
                if (mic == null) {
                    opened = VoiceMode.device();
                    mic = openMic(opened);
                    // The device buffer is 1280 × 4 = 5120 B, which is 160 ms or 4 frames.
                    mic.open(MIC, pcm.length * 4);
                    mic.start();
                }

                int n = 0;
                // read may return fewer bytes than asked, so loop until a whole 40 ms frame is
                // filled.
                while (n < pcm.length) {
                    n += mic.read(pcm, n, pcm.length - n);
                }
                // Keeps draining the open idle line, so the next press starts from current input
                // rather than queued audio.
                if (!active) { inputLevel = 0f; continue; }

                // Little-endian: the low byte is masked to unsigned and the high byte keeps its
                // sign.
                for (int i = 0; i < smp.length; i++)
                    smp[i] = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
                boolean vad = mode == VoiceMode.VOICE;
                boolean voice = dsp.process(smp, VoiceMode.sens(), vad,
                        VoiceMode.micGain());
                inputLevel = dsp.inputLevel;   // even in OFF — preview must move
                // PUSH passes vad=false, so every frame goes up. VOICE sends only frames where the
                // gate opened.
                if (transmit && (!vad || voice)) {
                    byte[] frame = new byte[smp.length];
                    for (int i = 0; i < smp.length; i++) frame[i] = MuLaw.encode(smp[i]);
                    micLevel = MuLaw.level(frame);
                    lastSentMs = System.currentTimeMillis();
                    // With m_91403_ null the frame is dropped, but lastSentMs is already set, so
                    // the HUD still shows talking.
                    if (Minecraft.m_91087_().m_91403_() != null)
                        KenshiPackets.CHANNEL.sendToServer(new VoiceUpPacket(frame));
                }
            }
        } catch (InterruptedException ie) {
            // shutdown
        } catch (Throwable t) {
            // Stays set until the VOICE_MODE key clears it. The capture thread ends here.
            failed = true;
            AlviDor.LOGGER.warn("[Voice] микрофон недоступен: {}", t.toString());
            // The chat message is posted through execute instead of being shown from the capture
            // thread.
            Minecraft.m_91087_().execute(() -> {
                if (Minecraft.m_91087_().f_91074_ != null)
                    Minecraft.m_91087_().f_91074_.m_5661_(
                            Component.m_237115_("alvidor.voice.mic_fail"), false);
            });
            if (mic != null) try { mic.close(); } catch (Throwable ignore) {}
        }
    }

    private static TargetDataLine openMic(String name)
            throws LineUnavailableException {
        // An empty or unmatched name, or a mixer that rejects MIC, all end at the default line.
        if (!name.isEmpty()) {
            for (Mixer.Info info : AudioSystem.getMixerInfo()) {
                if (!info.getName().equals(name)) continue;
                try {
                    return AudioSystem.getTargetDataLine(MIC, info);
                } catch (IllegalArgumentException | LineUnavailableException ignore) {
                    // mixer can't serve this format — fall back to default
                }
            }
        }
        return AudioSystem.getTargetDataLine(MIC);
    }

    // ---------------------------------------------------------------- receive

    /** Server → client: queue one 40 ms frame for this speaker. */
    public static void receive(int speakerId, byte[] frame) {
        // MIC frame size 2 × 320 = 640 B, which is exactly one 40 ms frame of 640 µ-law samples.
        // Anything else is ignored.
        if (muted || frame.length != MIC.getFrameSize() * 320) return;
        Voice v = VOICES.computeIfAbsent(speakerId, k -> new Voice());
        v.lastMs = System.currentTimeMillis();
        // Level halves per frame without new peaks: 0.8 becomes 0.4 and then 0.2.
        v.level = Math.max(MuLaw.level(frame), v.level * 0.5f);
        // Revives a voice marked by shutdownVoices if playLoop has not removed it yet.
        v.closing = false;   // cancel any pending close
        v.q.add(frame);
        while (v.q.size() > QUEUE_MAX) v.q.poll();   // keep the freshest
        // Playback thread is started lazily by the first received frame.
        ensurePlayer();
    }

    private static synchronized void ensurePlayer() {
        if (player != null && player.isAlive()) return;
        player = new Thread(VoiceClient::playLoop, "AlviDor-VoicePlayback");
        player.setDaemon(true);
        player.start();
    }

    /** Per-frame (main thread): stereo gains from entity-client positions. */
    private static void updateGains(Minecraft mc) {
        for (var en : VOICES.entrySet()) {
            Voice v = en.getValue();
            Entity who = mc.f_91073_.m_6815_(en.getKey());
            // An unknown entity id keeps the voice queued but silent.
            if (who == null) { v.left = v.right = 0f; continue; }
            double dx = who.m_20185_() - mc.f_91074_.m_20185_();
            double dz = who.m_20189_() - mc.f_91074_.m_20189_();
            // Horizontal distance only; height is ignored.
            double dist = Math.sqrt(dx * dx + dz * dz);
            // Full to 4 m, silence by 48 m.
            float gain = dist < 4 ? 1f
                    : (float) Math.pow(Math.max(0, (48 - dist) / 44.0), 1.5);
            gain *= VoiceMode.outGain() * VoiceMode.playerVol(who.m_7755_().getString());
            // Pan: project onto the listener's right vector.
            float pan = 0f;
            // Below 0.5 m, pan stays centred so the division cannot blow up.
            if (dist > 0.5) {
                double yaw = Math.toRadians(mc.f_91074_.m_146908_());
                double rx = -Math.cos(yaw), rz = -Math.sin(yaw);   // listener's right
                pan = (float) ((dx * rx + dz * rz) / dist);        // -1 left .. +1 right
            }
            // The far ear drops to 30 %. pan = +1 gives left = 0.3 × gain and right = gain.
            v.left  = gain * (1f - 0.7f * Math.max(0, pan));
            v.right = gain * (1f - 0.7f * Math.max(0, -pan));
        }
    }

    /**
     * Only this thread touches SourceDataLine objects, both opening in feed and closing here.
     */
    private static void playLoop() {
        try {
            while (true) {
                long now = System.currentTimeMillis();
                for (var en : VOICES.entrySet()) {
                    Voice v = en.getValue();
                    if (v.closing || (now - v.lastMs > IDLE_CLOSE_MS && v.q.isEmpty())) {
                        close(v);
                        // The two-argument remove leaves a newer Voice under the same id
                        // untouched.
                        VOICES.remove(en.getKey(), v);
                    } else if (!v.dead) {
                        // Dead voices stay in the map for the speaking ring but are never fed
                        // again.
                        feed(v);
                    }
                }
                // At 8 ms this makes about 5 passes per 40 ms frame.
                Thread.sleep(8);
            }
        } catch (InterruptedException ignored) {}
    }

    /**
     * Decode queued frames → stereo s16 → the speaker line. Pickup is gated
     * by a cushion ({@link #PREFILL}, re-armed only after the queue drained),
     * capacity by {@link #LINE_MAX_FRAMES}: in one continuous stretch the
     * player tops the device up to 240ms of buffer, excess waits in the
     * {@link #QUEUE_MAX} queue. That both removes the hiccups and enforces
     * the push-to-talk promise — nothing plays longer than ~240ms after the
     * speaker stops.
     */
    private static void feed(Voice v) {
        try {
            if (v.line == null) {
                v.line = AudioSystem.getSourceDataLine(OUT);
                // The line buffer is 2560 × 12 = 30720 B (480 ms), twice the 240 ms fill cap.
                v.line.open(OUT, FRAME_BYTES * 12);
                v.line.start();
            }
            int cap = v.line.getBufferSize();
            // Bytes written but not yet played.
            int buffered = cap - v.line.available();
            if (!v.primed) {
                // PREFILL of 4 gives 160 ms of cushion before the first write of a run.
                if (v.q.size() < PREFILL) return;   // cold: wait for the cushion
                v.primed = true;
            } else if (buffered == 0 && v.q.isEmpty()) {
                v.primed = false;   // contiguous run over — re-arm pickup
                return;
            }
            byte[] out = new byte[FRAME_BYTES];
            // Cap 6 × 2560 = 15360 B = 240 ms. The rest waits in the queue, where overflow drops
            // the oldest.
            while (!v.q.isEmpty() && buffered < LINE_MAX_FRAMES * FRAME_BYTES
                    && v.line.available() >= out.length) {
                byte[] f = v.q.poll();
                // Null if shutdownVoices cleared the queue in between.
                if (f == null) return;
                float left = v.left, right = v.right;
                for (int i = 0; i < 640; i++) {
                    short s = MuLaw.decode(f[i]);
                    // Gain can exceed 1, so results are clamped before the cast.
                    short l = (short) Math.max(-32768, Math.min(32767, s * left));
                    short r = (short) Math.max(-32768, Math.min(32767, s * right));
                    // Interleaved L then R, each little-endian: 4 bytes per sample pair.
                    out[4 * i]     = (byte) l;       out[4 * i + 1] = (byte) (l >> 8);
                    out[4 * i + 2] = (byte) r;       out[4 * i + 3] = (byte) (r >> 8);
                }
                v.line.write(out, 0, out.length);
                buffered += out.length;
            }
        } catch (Throwable t) {
            v.dead = true;   // one broken line must not spam per frame
            AlviDor.LOGGER.warn("[Voice] воспроизведение недоступно: {}", t.toString());
        }
    }

    private static void shutdownVoices() {
        // Only marks voices; the lines are closed later by playLoop on the playback thread.
        VOICES.values().forEach(v -> { v.q.clear(); v.closing = true; });
    }

    private static void close(Voice v) {
        v.q.clear();
        if (v.line != null) {
            try { v.line.stop(); v.line.close(); } catch (Throwable ignore) {}
        }
        v.line = null;
    }

    // ---------------------------------------------------------------- FAKE

    private static int fakeId = -1;
    private static long fakeUntil;
    private static double fakeFrames;
    private static double fakePhase;

    /** Start a 6-second pan-test jingle as a virtual voice, bypassing the
     *  network. */
    public static String fake() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return null;
        // Nearest other player; otherwise yourself.
        Entity best = mc.f_91074_;
        double bd = Double.MAX_VALUE;
        for (AbstractClientPlayer p : mc.f_91073_.m_6907_()) {
            double d = p.m_20280_(mc.f_91074_);
            if (p != mc.f_91074_ && d < bd) { bd = d; best = p; }
        }
        // A new call retargets the jingle and restarts its 6 s window. fakePhase keeps running
        // across calls.
        fakeId = best.m_19879_();
        fakeUntil = System.currentTimeMillis() + 6000;
        fakeFrames = 0;
        return best.m_7755_().getString();
    }

    private static void tickFake(long now) {
        // Before the first fake() call, fakeUntil is 0, so nothing is generated.
        if (now >= fakeUntil) return;   // expiry = close()'s idle timeout, like real talkers
        // 40 ms frames: 25 frames/s ÷ 20 ticks/s = 1.25 per tick.
        fakeFrames += 1.25;
        while (fakeFrames >= 1.0) {
            fakeFrames -= 1.0;
            // 180 Hz sine with a 3 Hz tremolo.
            byte[] f = new byte[640];
            for (int i = 0; i < 640; i++) {
                // The envelope goes 0..1 three times per second, with one cycle every 5333
                // samples.
                double env = 0.5 + 0.5 * Math.sin(fakePhase * 2 * Math.PI * 3 / 16000);
                f[i] = MuLaw.encode((short)
                        (Math.sin(fakePhase * 2 * Math.PI * 180 / 16000) * 7000 * env));
                fakePhase++;
            }
            // Routed through receive, so muting drops it and it uses the same jitter buffer and
            // close path.
            receive(fakeId, f);
        }
    }

    // ---------------------------------------------------------------- level ring

    /** Live level 0..1 for a rendered entity — drives the speaking ring.
     *  The local player uses the SEND level (ring = mic is actually open). */
    public static float levelOf(Entity e) {
        Minecraft mc = Minecraft.m_91087_();
        // The local player's ring follows sent frames, not the raw mic.
        if (e == mc.f_91074_) return transmitting() ? micLevel : 0f;
        Voice v = VOICES.get(e.m_19879_());
        return v != null && System.currentTimeMillis() - v.lastMs < SPEAKING_MS ? v.level : 0f;
    }
}
