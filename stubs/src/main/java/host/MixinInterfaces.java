// Stand-in for the Mixin transformer's interface part (host side; the game's loader applies mixins): a host object carries the interfaces its mixins add.
package host;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * No mixin transformer runs here, so a host class does not implement the interfaces that the
 * mod's mixins add to it, and the mod's casts to them would fail. {@link #newInstance} makes the
 * host object as a subclass that implements those interfaces; their methods do nothing (return
 * the default value), as the other mixin bodies are not applied either.
 */
public final class MixinInterfaces {
    private static final Map<Class<?>, Class<?>> MIXED = new ConcurrentHashMap<>();

    private MixinInterfaces() {}

    /** A new instance (no-argument constructor) of the class, with the interfaces its mixins add. */
    public static <T> T newInstance(Class<T> target) {
        try {
            return target.cast(MIXED.computeIfAbsent(target, MixinInterfaces::mixed).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Class<?> mixed(Class<?> target) {
        List<Class<?>> interfaces = new ArrayList<>();
        for (String mixin : mixinClasses()) {
            String[] ifaces = interfacesIfTargets(mixin, target);
            if (ifaces == null) continue;
            for (String i : ifaces) {
                try {
                    interfaces.add(Class.forName(i.replace('/', '.'), false, MixinInterfaces.class.getClassLoader()));
                } catch (ClassNotFoundException e) {
                    // an interface not on the class path is left out
                }
            }
        }
        if (interfaces.isEmpty()) return target;
        String name = "host/mixed/" + target.getName().replace('.', '_');
        String superName = Type.getInternalName(target);
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS);
        cw.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, name, null, superName,
                interfaces.stream().map(Type::getInternalName).toArray(String[]::new));
        MethodVisitor init = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        init.visitCode();
        init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "<init>", "()V", false);
        init.visitInsn(Opcodes.RETURN);
        init.visitMaxs(0, 0);
        init.visitEnd();
        for (Class<?> i : interfaces) {
            for (java.lang.reflect.Method m : i.getMethods()) {
                if (m.isDefault() || java.lang.reflect.Modifier.isStatic(m.getModifiers())) continue;
                MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, m.getName(), Type.getMethodDescriptor(m), null, null);
                mv.visitCode();
                Type r = Type.getReturnType(m);
                switch (r.getSort()) {
                    case Type.VOID -> mv.visitInsn(Opcodes.RETURN);
                    case Type.LONG -> { mv.visitInsn(Opcodes.LCONST_0); mv.visitInsn(Opcodes.LRETURN); }
                    case Type.FLOAT -> { mv.visitInsn(Opcodes.FCONST_0); mv.visitInsn(Opcodes.FRETURN); }
                    case Type.DOUBLE -> { mv.visitInsn(Opcodes.DCONST_0); mv.visitInsn(Opcodes.DRETURN); }
                    case Type.OBJECT, Type.ARRAY -> { mv.visitInsn(Opcodes.ACONST_NULL); mv.visitInsn(Opcodes.ARETURN); }
                    default -> { mv.visitInsn(Opcodes.ICONST_0); mv.visitInsn(Opcodes.IRETURN); }
                }
                mv.visitMaxs(0, 0);
                mv.visitEnd();
            }
        }
        cw.visitEnd();
        byte[] bytes = cw.toByteArray();
        return new ClassLoader(MixinInterfaces.class.getClassLoader()) {
            Class<?> define() { return defineClass(name.replace('/', '.'), bytes, 0, bytes.length); }
        }.define();
    }

    /** The mixin classes named in the mod's mixin config (all lists). */
    private static List<String> mixinClasses() {
        List<String> names = new ArrayList<>();
        InputStream in = MixinInterfaces.class.getClassLoader().getResourceAsStream("alvidor.mixins.json");
        if (in == null) return names;
        com.google.gson.JsonObject cfg = com.google.gson.JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        String pkg = cfg.get("package").getAsString();
        for (String list : new String[]{"mixins", "server", "client"})
            if (cfg.has(list)) cfg.getAsJsonArray(list).forEach(e -> names.add(pkg + "." + e.getAsString()));
        return names;
    }

    /** The interfaces the mixin class implements, when its {@code @Mixin} names the target; else null. */
    private static String[] interfacesIfTargets(String mixin, Class<?> target) {
        InputStream in = MixinInterfaces.class.getClassLoader().getResourceAsStream(mixin.replace('.', '/') + ".class");
        if (in == null) return null;
        String wanted = Type.getDescriptor(target);
        String[][] ifaces = {null};
        boolean[] targets = {false};
        try (in) {
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                    ifaces[0] = interfaces;
                }

                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    if (!descriptor.equals("Lorg/spongepowered/asm/mixin/Mixin;")) return null;
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitArray(String n) {
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visit(String n2, Object value) {
                                    if (value instanceof Type t && t.getDescriptor().equals(wanted)) targets[0] = true;
                                }
                            };
                        }
                    };
                }
            }, ClassReader.SKIP_CODE);
        } catch (java.io.IOException e) {
            return null;
        }
        return targets[0] ? ifaces[0] : null;
    }
}
