// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block;

/**
 * Each sound type constant here is a new, bare instance, so all of them are alike and carry no
 * sounds; the getters that give sound objects return null, whereas the host's sound types each
 * hold their own sound events.
 */
public class SoundType {
    public static net.minecraft.world.level.block.SoundType f_56746_ = new SoundType();
    public static net.minecraft.world.level.block.SoundType f_56739_ = new SoundType();
    public static net.minecraft.world.level.block.SoundType f_271168_ = new SoundType();
    public static net.minecraft.world.level.block.SoundType f_56736_ = new SoundType();
    public static net.minecraft.world.level.block.SoundType f_56743_ = new SoundType();
    public static net.minecraft.world.level.block.SoundType f_56742_ = new SoundType();
    public static net.minecraft.world.level.block.SoundType f_56740_ = new SoundType();
    public static net.minecraft.world.level.block.SoundType f_56745_ = new SoundType();
    public static net.minecraft.world.level.block.SoundType f_56744_ = new SoundType();
    public static net.minecraft.world.level.block.SoundType f_154663_ = new SoundType();
    public static net.minecraft.world.level.block.SoundType f_56749_ = new SoundType();
    public static net.minecraft.world.level.block.SoundType f_56725_ = new SoundType();
    public static net.minecraft.world.level.block.SoundType f_56728_ = new SoundType();
    public static net.minecraft.world.level.block.SoundType f_56762_ = new SoundType();
    public static net.minecraft.world.level.block.SoundType f_154677_ = new SoundType();
    public static net.minecraft.world.level.block.SoundType f_154678_ = new SoundType();
    public static net.minecraft.world.level.block.SoundType f_154679_ = new SoundType();
    public static net.minecraft.world.level.block.SoundType f_154680_ = new SoundType();
    public static net.minecraft.world.level.block.SoundType f_56718_ = new SoundType();
    public static net.minecraft.world.level.block.SoundType f_154659_ = new SoundType();
    public static net.minecraft.world.level.block.SoundType f_56720_ = new SoundType();
    public static net.minecraft.world.level.block.SoundType f_154660_ = new SoundType();
    public static net.minecraft.world.level.block.SoundType f_154661_ = new SoundType();
    public static net.minecraft.world.level.block.SoundType f_56753_ = new SoundType();
    public static net.minecraft.world.level.block.SoundType f_56721_ = new SoundType();
    public static net.minecraft.world.level.block.SoundType f_222470_ = new SoundType();
    public static net.minecraft.world.level.block.SoundType f_222471_ = new SoundType();
    public static net.minecraft.world.level.block.SoundType f_244244_ = new SoundType();
    public static net.minecraft.world.level.block.SoundType f_243772_ = new SoundType();
    public static net.minecraft.world.level.block.SoundType f_271497_ = new SoundType();
    public static net.minecraft.world.level.block.SoundType f_56763_ = new SoundType();
    public static net.minecraft.world.level.block.SoundType f_56716_ = new SoundType();
    public static net.minecraft.world.level.block.SoundType f_56717_ = new SoundType();
    public static net.minecraft.world.level.block.SoundType f_276658_ = new SoundType();
    public static net.minecraft.world.level.block.SoundType f_154672_ = new SoundType();
    public static net.minecraft.world.level.block.SoundType f_222469_ = new SoundType();
    public static net.minecraft.world.level.block.SoundType f_56747_ = new SoundType();
    public static net.minecraft.world.level.block.SoundType f_154681_ = new SoundType();
    public static net.minecraft.world.level.block.SoundType f_56758_ = new SoundType();
    public static net.minecraft.world.level.block.SoundType f_56752_ = new SoundType();
    public static net.minecraft.world.level.block.SoundType f_154674_ = new SoundType();
    public static net.minecraft.world.level.block.SoundType f_271239_ = new SoundType();
    public static net.minecraft.world.level.block.SoundType f_154669_ = new SoundType();
    public static net.minecraft.world.level.block.SoundType f_154668_ = new SoundType();
    public SoundType() {}
    public java.lang.Object m_56778_() { return null; }
    /** Volume and pitch: each host sound type plays at full volume and normal pitch here. */
    public float m_56773_() { return 1.0F; }
    public float m_56774_() { return 1.0F; }
    public java.lang.Object m_56777_() { return null; }
    public java.lang.Object m_56775_() { return null; }
}
