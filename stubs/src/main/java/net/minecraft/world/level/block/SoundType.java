// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block;

public class SoundType {
    public static net.minecraft.world.level.block.SoundType f_56746_ = null;
    public static net.minecraft.world.level.block.SoundType f_56739_ = null;
    public static net.minecraft.world.level.block.SoundType f_271168_ = null;
    public static net.minecraft.world.level.block.SoundType f_56736_ = null;
    public static net.minecraft.world.level.block.SoundType f_56743_ = null;
    public static net.minecraft.world.level.block.SoundType f_56742_ = null;
    public static net.minecraft.world.level.block.SoundType f_56740_ = null;
    public static net.minecraft.world.level.block.SoundType f_56745_ = null;
    public static net.minecraft.world.level.block.SoundType f_56744_ = null;
    public static net.minecraft.world.level.block.SoundType f_154663_ = null;
    public static net.minecraft.world.level.block.SoundType f_56749_ = null;
    public static net.minecraft.world.level.block.SoundType f_56725_ = null;
    public static net.minecraft.world.level.block.SoundType f_56728_ = null;
    public static net.minecraft.world.level.block.SoundType f_56762_ = null;
    public static net.minecraft.world.level.block.SoundType f_154677_ = null;
    public static net.minecraft.world.level.block.SoundType f_154678_ = null;
    public static net.minecraft.world.level.block.SoundType f_154679_ = null;
    public static net.minecraft.world.level.block.SoundType f_154680_ = null;
    public static net.minecraft.world.level.block.SoundType f_56718_ = null;
    public static net.minecraft.world.level.block.SoundType f_154659_ = null;
    public static net.minecraft.world.level.block.SoundType f_56720_ = null;
    public static net.minecraft.world.level.block.SoundType f_154660_ = null;
    public static net.minecraft.world.level.block.SoundType f_154661_ = null;
    public static net.minecraft.world.level.block.SoundType f_56753_ = null;
    public static net.minecraft.world.level.block.SoundType f_56721_ = null;
    public static net.minecraft.world.level.block.SoundType f_222470_ = null;
    public static net.minecraft.world.level.block.SoundType f_222471_ = null;
    public static net.minecraft.world.level.block.SoundType f_244244_ = null;
    public static net.minecraft.world.level.block.SoundType f_243772_ = null;
    public static net.minecraft.world.level.block.SoundType f_271497_ = null;
    public static net.minecraft.world.level.block.SoundType f_56763_ = null;
    public static net.minecraft.world.level.block.SoundType f_56716_ = null;
    public static net.minecraft.world.level.block.SoundType f_56717_ = null;
    public static net.minecraft.world.level.block.SoundType f_276658_ = null;
    public static net.minecraft.world.level.block.SoundType f_154672_ = null;
    public static net.minecraft.world.level.block.SoundType f_222469_ = null;
    public static net.minecraft.world.level.block.SoundType f_56747_ = null;
    public static net.minecraft.world.level.block.SoundType f_154681_ = null;
    public static net.minecraft.world.level.block.SoundType f_56758_ = null;
    public static net.minecraft.world.level.block.SoundType f_56752_ = null;
    public static net.minecraft.world.level.block.SoundType f_154674_ = null;
    public static net.minecraft.world.level.block.SoundType f_271239_ = null;
    public static net.minecraft.world.level.block.SoundType f_154669_ = null;
    public static net.minecraft.world.level.block.SoundType f_154668_ = null;
    public SoundType() {}
    public java.lang.Object m_56778_() { return null; }
    public float m_56773_() { return 0.0F; }
    public float m_56774_() { return 0.0F; }
    public java.lang.Object m_56777_() { return null; }
    public java.lang.Object m_56775_() { return null; }
}
