// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client;

public class Options {
    public net.minecraft.client.KeyMapping f_92086_;
    public net.minecraft.client.KeyMapping f_92088_;
    public net.minecraft.client.KeyMapping f_92089_;
    public boolean f_92083_;
    public boolean f_210816_;
    public net.minecraft.client.KeyMapping f_92095_;
    public boolean f_92062_;
    public boolean f_92063_;
    public net.minecraft.client.KeyMapping[] f_92056_;
    public net.minecraft.client.KeyMapping f_92093_;
    /** The drop key (Q). */
    public net.minecraft.client.KeyMapping f_92094_;
    public net.minecraft.client.KeyMapping f_92091_;
    public boolean f_92126_;
    public net.minecraft.client.KeyMapping f_92090_;
    public net.minecraft.client.KeyMapping f_92096_;
    public net.minecraft.client.KeyMapping f_92085_;
    public net.minecraft.client.KeyMapping f_92087_;
    public boolean f_263744_;
    public net.minecraft.client.KeyMapping f_92092_;
    public boolean f_92124_;
    public net.minecraft.client.KeyMapping[] f_92059_;
    /** Stand-in helper (the game's key to change the view, F5; the host routes it). */
    public net.minecraft.client.KeyMapping keyTogglePerspective;
    public java.lang.Object f_92030_;
    /** The game's own key mappings (movement, inventory, use, attack, hotbar, the view); the mods' mappings are added to {@code f_92059_} as they register. */
    public Options() {
        f_92085_ = key("key.forward", 87, "key.categories.movement");
        f_92086_ = key("key.left", 65, "key.categories.movement");
        f_92087_ = key("key.back", 83, "key.categories.movement");
        f_92088_ = key("key.right", 68, "key.categories.movement");
        f_92089_ = key("key.jump", 32, "key.categories.movement");
        f_92090_ = key("key.sneak", 340, "key.categories.movement");
        f_92091_ = key("key.sprint", 341, "key.categories.movement");
        f_92092_ = key("key.inventory", 69, "key.categories.inventory");
        f_92093_ = key("key.swapOffhand", 70, "key.categories.inventory");
        f_92094_ = key("key.drop", 81, "key.categories.inventory");
        f_92095_ = new net.minecraft.client.KeyMapping("key.use", com.mojang.blaze3d.platform.InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
        f_92096_ = new net.minecraft.client.KeyMapping("key.attack", com.mojang.blaze3d.platform.InputConstants.Type.MOUSE, 0, "key.categories.gameplay");
        keyTogglePerspective = key("key.togglePerspective", 294, "key.categories.misc");
        f_92056_ = new net.minecraft.client.KeyMapping[9];
        for (int i = 0; i < 9; i++) f_92056_[i] = key("key.hotbar." + (i + 1), 49 + i, "key.categories.inventory");
        java.util.List<net.minecraft.client.KeyMapping> all = new java.util.ArrayList<>(java.util.List.of(f_92096_, f_92095_, f_92085_, f_92086_, f_92087_, f_92088_, f_92089_, f_92090_, f_92091_, f_92092_, f_92093_, f_92094_, keyTogglePerspective));
        all.addAll(java.util.List.of(f_92056_));
        // f_92059_ holds only these 22 mappings: 13 named ones and the nine hotbar keys. That is
        // far fewer than the game's own list of key bindings.
        f_92059_ = all.toArray(new net.minecraft.client.KeyMapping[0]);
    }

    private static net.minecraft.client.KeyMapping key(String name, int keyCode, String category) {
        return new net.minecraft.client.KeyMapping(name, com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM, keyCode, category);
    }
    /** The render distance (chunks): the host's default. */
    private final net.minecraft.client.OptionInstance<java.lang.Integer> m_231984_ = new net.minecraft.client.OptionInstance<>(12);
    public net.minecraft.client.OptionInstance<java.lang.Integer> m_231984_() { return m_231984_; }
    /** The simulation distance (chunks): the host's default. */
    private final net.minecraft.client.OptionInstance<java.lang.Integer> m_232001_ = new net.minecraft.client.OptionInstance<>(12);
    public net.minecraft.client.OptionInstance<java.lang.Integer> m_232001_() { return m_232001_; }
    /** The graphics: fancy, not fabulous: the host's default. */
    private final net.minecraft.client.OptionInstance<net.minecraft.client.GraphicsStatus> m_232060_ = new net.minecraft.client.OptionInstance<>(new net.minecraft.client.GraphicsStatus());
    public net.minecraft.client.OptionInstance<net.minecraft.client.GraphicsStatus> m_232060_() { return m_232060_; }
    /** The frame rate limit: the host's default. */
    private final net.minecraft.client.OptionInstance<java.lang.Integer> m_232035_ = new net.minecraft.client.OptionInstance<>(120);
    public net.minecraft.client.OptionInstance<java.lang.Integer> m_232035_() { return m_232035_; }
    /** The vsync: the host's default. */
    private final net.minecraft.client.OptionInstance<java.lang.Boolean> m_231817_ = new net.minecraft.client.OptionInstance<>(true);
    public net.minecraft.client.OptionInstance<java.lang.Boolean> m_231817_() { return m_231817_; }
    private final net.minecraft.client.OptionInstance<java.lang.Boolean> m_231822_ = new net.minecraft.client.OptionInstance<>(true);
    public net.minecraft.client.OptionInstance<java.lang.Boolean> m_231822_() { return m_231822_; }
    public void m_92169_() {}
    /** The field of view (degrees): the host's default. */
    private final net.minecraft.client.OptionInstance<java.lang.Integer> m_231837_ = new net.minecraft.client.OptionInstance<>(70);
    public net.minecraft.client.OptionInstance<java.lang.Integer> m_231837_() { return m_231837_; }
    /** The field of view effects: the host's default. */
    private final net.minecraft.client.OptionInstance<java.lang.Double> m_231925_ = new net.minecraft.client.OptionInstance<>(1.0);
    public net.minecraft.client.OptionInstance<java.lang.Double> m_231925_() { return m_231925_; }
    /** The screen effects (shake, distortion): the host's default. */
    private final net.minecraft.client.OptionInstance<java.lang.Double> m_231924_ = new net.minecraft.client.OptionInstance<>(1.0);
    public net.minecraft.client.OptionInstance<java.lang.Double> m_231924_() { return m_231924_; }
    /** The brightness: the host's default. */
    private final net.minecraft.client.OptionInstance<java.lang.Double> m_231927_ = new net.minecraft.client.OptionInstance<>(0.5);
    public net.minecraft.client.OptionInstance<java.lang.Double> m_231927_() { return m_231927_; }
    /** The particles: all, neither decreased nor minimal: the host's default. */
    private final net.minecraft.client.OptionInstance<net.minecraft.client.ParticleStatus> m_231929_ = new net.minecraft.client.OptionInstance<>(new net.minecraft.client.ParticleStatus());
    public net.minecraft.client.OptionInstance<net.minecraft.client.ParticleStatus> m_231929_() { return m_231929_; }
    /** The entity shadows: the host's default. */
    private final net.minecraft.client.OptionInstance<java.lang.Boolean> m_231818_ = new net.minecraft.client.OptionInstance<>(true);
    public net.minecraft.client.OptionInstance<java.lang.Boolean> m_231818_() { return m_231818_; }
    /** Options the mod only shows (their widgets on its settings screen) and whose value it never reads: no value is known here. */
    private final net.minecraft.client.OptionInstance<?> m_232121_ = new net.minecraft.client.OptionInstance<>();
    public net.minecraft.client.OptionInstance<?> m_232121_() { return m_232121_; }
    /** The volume of each sound source: full (1.0) until changed. */
    private final java.util.Map<net.minecraft.sounds.SoundSource, net.minecraft.client.OptionInstance<java.lang.Double>> volumes = new java.util.HashMap<>();
    public net.minecraft.client.OptionInstance<java.lang.Double> m_246669_(net.minecraft.sounds.SoundSource a0) { return volumes.computeIfAbsent(a0, k -> new net.minecraft.client.OptionInstance<>(1.0)); }
    private final net.minecraft.client.OptionInstance<?> m_231825_ = new net.minecraft.client.OptionInstance<>();
    public net.minecraft.client.OptionInstance<?> m_231825_() { return m_231825_; }
    private final net.minecraft.client.OptionInstance<?> m_231964_ = new net.minecraft.client.OptionInstance<>();
    public net.minecraft.client.OptionInstance<?> m_231964_() { return m_231964_; }
    private final net.minecraft.client.OptionInstance<?> m_231820_ = new net.minecraft.client.OptionInstance<>();
    public net.minecraft.client.OptionInstance<?> m_231820_() { return m_231820_; }
    private final net.minecraft.client.OptionInstance<?> m_232122_ = new net.minecraft.client.OptionInstance<>();
    public net.minecraft.client.OptionInstance<?> m_232122_() { return m_232122_; }
    private final net.minecraft.client.OptionInstance<?> m_231831_ = new net.minecraft.client.OptionInstance<>();
    public net.minecraft.client.OptionInstance<?> m_231831_() { return m_231831_; }
    private final net.minecraft.client.OptionInstance<?> m_231832_ = new net.minecraft.client.OptionInstance<>();
    public net.minecraft.client.OptionInstance<?> m_231832_() { return m_231832_; }
    private final net.minecraft.client.OptionInstance<?> m_231812_ = new net.minecraft.client.OptionInstance<>();
    public net.minecraft.client.OptionInstance<?> m_231812_() { return m_231812_; }
    private final net.minecraft.client.OptionInstance<?> m_231930_ = new net.minecraft.client.OptionInstance<>();
    public net.minecraft.client.OptionInstance<?> m_231930_() { return m_231930_; }
    public float m_92141_(float a0) { return 0.0F; }
    /**
     * Gives null, unlike the game, whose option accessors hand back the option object itself.
     */
    public net.minecraft.client.OptionInstance<java.lang.Integer> m_231928_() { return null; }
    public int m_92147_(net.minecraft.sounds.SoundSource a0) { return 0; }
    // The view the camera takes: from the eyes at first.
    private net.minecraft.client.CameraType cameraType = net.minecraft.client.CameraType.FIRST_PERSON;
    public net.minecraft.client.CameraType m_92176_() { return cameraType; }
    public void m_92157_(java.lang.Object a0) { cameraType = (net.minecraft.client.CameraType) a0; }
    public int m_193772_() { return 0; }
    /**
     * Gives null here too, where the game hands back an option object.
     */
    public net.minecraft.client.OptionInstance<java.lang.Boolean> m_231830_() { return null; }
    public void m_274546_(java.lang.Object a0) {}
}
