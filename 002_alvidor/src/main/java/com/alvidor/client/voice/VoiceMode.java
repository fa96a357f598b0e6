/*
 * Holds the three voice modes with their translation keys, and acts as a static store for the
 * user's voice settings. The first call to any getter or setter goes through get(), which loads
 * the properties file once. Most setters call get() first so that loading happens before they
 * change a value. Each setter clamps its value and then calls save(), which rewrites the whole
 * file from the current fields. devices() separately asks the sound system which mixers can
 * capture in the VoiceClient.MIC format.
 */
package com.alvidor.client.voice;

/**
 * Пользовательские настройки голоса (без UI): пишутся в config/alvidor-voice.properties.
 *
 * - mode: PUSH (рация по кнопке) / VOICE (авто по звуку) / OFF (голос выключен)
 * - sensitivity (VOICE): чувствительность микрофона (0.3..4)
 * - playerVol: громкость каждого игрока (ник → 0..2, дефолт 1)
 */
public enum VoiceMode {
    PUSH("alvidor.voice.mode.push"),
    VOICE("alvidor.voice.mode.voice"),
    OFF("alvidor.voice.mode.off");

    public final String key;

    VoiceMode(String key) {
        this.key = key;
    }

    public VoiceMode next() {
        // Cycles PUSH → VOICE → OFF and back to PUSH, wrapping through the modulo.
        return values()[(ordinal() + 1) % values().length];
    }

    /**
     * Stays null until the first get(); get() reads this null as "not loaded yet".
     */
    private static VoiceMode current;
    private static float sens = 1.0F; // чувствительность микрофона
    private static float micGain = 1.0F; // усиление своего микрофона
    private static float outGain = 1.5F; // общая громкость голоса
    /**
     * Holds only players whose volume differs from the default 1, keyed by nick.
     */
    private static final java.util.Map<String, Float> VOLS = new java.util.concurrent.ConcurrentHashMap<>();
    private static String device = ""; // выбранный микрофон ("" = системный по умолчанию)

    public static VoiceMode get() {
        if (current == null) {
            load();
        }
        return current;
    }

    /** Чувствительность микрофона. */
    public static float sens() {
        get();
        return sens;
    }

    public static void set(VoiceMode m) {
        current = m;
        save();
    }

    /** Усиление своего микрофона (×0.5..4). */
    public static float micGain() {
        get();
        return micGain;
    }

    public static void setMicGain(float v) {
        get();
        // Values are clamped, so 5 becomes 4 and 0.1 becomes 0.5. load() applies the same range.
        micGain = Math.max(0.5F, Math.min(4F, v));
        save();
    }

    /** Общая громкость голоса (×0.5..3). */
    public static float outGain() {
        get();
        return outGain;
    }

    public static void setOutGain(float v) {
        get();
        outGain = Math.max(0.5F, Math.min(3F, v));
        save();
    }

    /** Громкость игрока (0..2, дефолт 1). */
    public static float playerVol(String nick) {
        get();
        return VOLS.getOrDefault(nick, 1F);
    }

    public static void setPlayerVol(String nick, float v) {
        get();
        v = Math.max(0F, Math.min(2F, v));
        // Any value within 0.01 of 1 removes the entry, so the file lists only changed players.
        // For example, 1.005 is dropped and 0.7 is stored.
        if (Math.abs(v - 1F) < 0.01F) {
            VOLS.remove(nick);
        } else {
            VOLS.put(nick, v);
        }
        save();
    }

    /** Микрофон ("" = системный по умолчанию). */
    public static String device() {
        get();
        return device;
    }

    public static void setDevice(String name) {
        get();
        // A null name is stored as an empty string, because save() passes device to
        // Properties.setProperty, which does not accept null.
        device = name == null ? "" : name;
        save();
    }

    /** Чувствительность ×0.3..4. */
    public static void setSens(float v) {
        get();
        sens = Math.max(0.3F, Math.min(4F, v));
        save();
    }

    /**
     * Имена входных аудиоустройств, поддерживающих формат {@code VoiceClient.MIC}.
     */
    public static java.util.List<String> devices() {
        java.util.List<String> out = new java.util.ArrayList<>();
        try {
            // Each mixer is checked for a capture line in the MIC format. A name is added only
            // once even if several mixers share it. Any failure is logged, and whatever names were
            // gathered so far are returned.
            for (javax.sound.sampled.Mixer.Info info : javax.sound.sampled.AudioSystem.getMixerInfo()) {
                javax.sound.sampled.DataLine.Info line =
                        new javax.sound.sampled.DataLine.Info(
                                javax.sound.sampled.TargetDataLine.class, VoiceClient.MIC);
                if (javax.sound.sampled.AudioSystem.getMixer(info).isLineSupported(line)
                        && !out.contains(info.getName())) {
                    out.add(info.getName());
                }
            }
        } catch (Throwable t) {
            com.alvidor.AlviDor.LOGGER.warn("[Voice] список микрофонов не получен: {}", t.toString());
        }
        return out;
    }

    private static java.nio.file.Path file() {
        return net.minecraft.client.Minecraft.m_91087_().f_91069_.toPath()
                .resolve("config").resolve("alvidor-voice.properties");
    }

    private static void load() {
        // The mode is set to PUSH before any reading, so get() never returns null even if the file
        // is missing or broken.
        current = PUSH;
        try {
            java.nio.file.Path f = file();
            if (!java.nio.file.Files.exists(f)) {
                return;
            }
            java.util.Properties p = new java.util.Properties();
            try (java.io.InputStream in = java.nio.file.Files.newInputStream(f)) {
                p.load(in);
            }
            // valueOf throws on an unknown mode name. The catch below then skips every remaining
            // setting, and those settings keep their earlier values.
            current = VoiceMode.valueOf(p.getProperty("mode", "PUSH"));
            sens = Math.max(0.3F, Math.min(4F, Float.parseFloat(p.getProperty("sensitivity", "1"))));
            device = p.getProperty("device", "");
            micGain = Math.max(0.5F, Math.min(4F, Float.parseFloat(p.getProperty("micGain", "1"))));
            outGain = Math.max(0.5F, Math.min(3F, Float.parseFloat(p.getProperty("outGain", "1.5"))));
            for (String k : p.stringPropertyNames()) {
                if (k.startsWith("vol.")) {
                    // A key such as "vol.X=2.5" becomes the entry X → 2, because the value is
                    // clamped to 0..2.
                    VOLS.put(k.substring(4), Math.max(0F, Math.min(2F, Float.parseFloat(p.getProperty(k)))));
                }
            }
        } catch (Throwable t) {
            com.alvidor.AlviDor.LOGGER.warn("[Voice] настройки не прочитаны: {}", t.toString());
        }
    }

    /**
     * Builds a new Properties object from all current fields and replaces the file, so each save
     * writes the complete set of settings.
     */
    private static void save() {
        try {
            java.nio.file.Path f = file();
            java.nio.file.Files.createDirectories(f.getParent());
            java.util.Properties p = new java.util.Properties();
            p.setProperty("mode", current.name());
            p.setProperty("sensitivity", Float.toString(sens));
            p.setProperty("device", device);
            p.setProperty("micGain", Float.toString(micGain));
            p.setProperty("outGain", Float.toString(outGain));
            VOLS.forEach((n, v) -> p.setProperty("vol." + n, Float.toString(v)));
            try (java.io.OutputStream out = java.nio.file.Files.newOutputStream(f)) {
                p.store(out, "AlviDor voice: mode=PUSH|VOICE|OFF, sensitivity: lower = more sensitive");
            }
        } catch (Throwable t) {
            com.alvidor.AlviDor.LOGGER.warn("[Voice] настройки не записаны: {}", t.toString());
        }
    }
}
