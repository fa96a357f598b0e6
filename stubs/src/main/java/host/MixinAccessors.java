// Stand-in for the Mixin transformer's accessor part (host side; the game's loader applies mixins): a static accessor of a mixin interface reads its target's static field.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * No mixin transformer runs here. Mixin gives a static {@code @Accessor("NAME")} method of a mixin
 * interface the body "return the target's static field NAME"; the build runs this over the mod's
 * built classes after compiling (its argument: the classes folder) and gives those methods that body.
 * A method whose target field the stand-in lacks is left as it is.
 */
public final class MixinAccessors {
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String ACCESSOR = "Lorg/spongepowered/asm/mixin/gen/Accessor;";

    private MixinAccessors() {}

    public static void main(String[] args) throws IOException {
        Path classes = Path.of(args[0]);
        Path config = classes.resolve("alvidor.mixins.json");
        if (!Files.exists(config)) return;
        com.google.gson.JsonObject cfg;
        try (var in = new InputStreamReader(Files.newInputStream(config), StandardCharsets.UTF_8)) {
            cfg = com.google.gson.JsonParser.parseReader(in).getAsJsonObject();
        }
        String pkg = cfg.get("package").getAsString().replace('.', '/');
        for (String list : new String[]{"mixins", "server", "client"}) {
            if (!cfg.has(list)) continue;
            for (var e : cfg.getAsJsonArray(list)) {
                Path file = classes.resolve(pkg + "/" + e.getAsString().replace('.', '/') + ".class");
                if (Files.exists(file)) apply(file);
            }
        }
    }

    /** Gives the static accessors of one mixin interface their bodies. */
    private static void apply(Path file) throws IOException {
        ClassReader reader = new ClassReader(Files.readAllBytes(file));
        if ((reader.getAccess() & Opcodes.ACC_INTERFACE) == 0) return;
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        String[] target = {null};
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                AnnotationVisitor av = super.visitAnnotation(descriptor, visible);
                if (!descriptor.equals(MIXIN)) return av;
                return reading(av, (name, value) -> {
                    if ("value".equals(name) && value instanceof Type t && target[0] == null) target[0] = t.getInternalName();
                });
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
                if ((access & Opcodes.ACC_STATIC) == 0 || !descriptor.startsWith("()")) return mv;
                return new StaticAccessor(mv, target, Type.getReturnType(descriptor));
            }
        }, 0);
        Files.write(file, writer.toByteArray());
    }

    /**
     * A static method of the interface: an {@code @Accessor} naming a static field the target has gets
     * the body GETSTATIC target.field; return. Any other method is copied as it is.
     */
    private static final class StaticAccessor extends MethodVisitor {
        private final MethodVisitor out;
        private final String[] target;
        private final Type type;
        private String field;

        StaticAccessor(MethodVisitor out, String[] target, Type type) {
            super(Opcodes.ASM9, out);
            this.out = out;
            this.target = target;
            this.type = type;
        }

        @Override
        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
            AnnotationVisitor av = out.visitAnnotation(descriptor, visible);
            if (!descriptor.equals(ACCESSOR)) return av;
            return reading(av, (name, value) -> {
                if ("value".equals(name) && target[0] != null && hasStaticField(target[0], (String) value, type.getDescriptor())) field = (String) value;
            });
        }

        @Override
        public void visitCode() {
            out.visitCode();
            if (field == null) return;
            out.visitFieldInsn(Opcodes.GETSTATIC, target[0], field, type.getDescriptor());
            out.visitInsn(type.getOpcode(Opcodes.IRETURN));
            out.visitMaxs(0, 0);
            out.visitEnd();
            mv = null; // the method's own body is dropped
        }
    }

    /** Passes the annotation on, and tells the sink each value it holds (one in an array under the array's name). */
    private static AnnotationVisitor reading(AnnotationVisitor av, java.util.function.BiConsumer<String, Object> sink) {
        return new AnnotationVisitor(Opcodes.ASM9, av) {
            @Override
            public void visit(String name, Object value) {
                sink.accept(name, value);
                super.visit(name, value);
            }

            @Override
            public AnnotationVisitor visitArray(String name) {
                return reading(super.visitArray(name), (n, value) -> sink.accept(name, value));
            }
        };
    }

    /** Whether the class (found on the class path) declares a static field of that name and type. */
    private static boolean hasStaticField(String owner, String name, String descriptor) {
        InputStream in = MixinAccessors.class.getClassLoader().getResourceAsStream(owner + ".class");
        if (in == null) return false;
        boolean[] found = {false};
        try (in) {
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public FieldVisitor visitField(int access, String n, String d, String signature, Object value) {
                    if ((access & Opcodes.ACC_STATIC) != 0 && n.equals(name) && d.equals(descriptor)) found[0] = true;
                    return null;
                }
            }, ClassReader.SKIP_CODE);
        } catch (IOException e) {
            return false;
        }
        return found[0];
    }
}
