// Stand-in for the Mixin transformer's accessor and merge parts (host side; the game's loader applies mixins): a static accessor of a mixin interface reads its target's static field; the mixins named to the build get their interfaces, unique fields and interface methods merged into their host targets.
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
 * <p>
 * The mixins named after the folder get their merge part applied as the transformer does: their host target class
 * (read from the stand-in) gains the interfaces the mixin adds, its {@code @Unique} fields with their initial values
 * (the mixin constructor's field stores, run in each target constructor after its superclass constructor) and the
 * mixin's methods that implement those interfaces; the merged class is written into the folder, ahead of the
 * stand-in on the class path, so the mod's subclasses of the target carry it too. Injections are not applied.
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
        for (int i = 1; i < args.length; i++) merge(classes, classes.resolve(pkg + "/" + args[i].replace('.', '/') + ".class"));
    }

    /** Merges one mixin's interfaces, unique fields and interface methods into its target, written into the folder. */
    private static void merge(Path classes, Path mixinFile) throws IOException {
        org.objectweb.asm.tree.ClassNode mixin = new org.objectweb.asm.tree.ClassNode();
        new ClassReader(Files.readAllBytes(mixinFile)).accept(mixin, 0);
        String target = null;
        for (org.objectweb.asm.tree.AnnotationNode a : annotations(mixin.visibleAnnotations, mixin.invisibleAnnotations))
            if (a.desc.equals(MIXIN)) for (int i = 0; i < a.values.size(); i += 2)
                if (a.values.get(i).equals("value")) target = ((Type) ((java.util.List<?>) a.values.get(i + 1)).get(0)).getInternalName();
        if (target == null) throw new IOException("no @Mixin target in " + mixinFile);
        org.objectweb.asm.tree.ClassNode host = new org.objectweb.asm.tree.ClassNode();
        new ClassReader(standIn(classes, target + ".class")).accept(host, 0);
        org.objectweb.asm.commons.Remapper toTarget = new org.objectweb.asm.commons.SimpleRemapper(mixin.name, target);
        java.util.Set<String> wanted = new java.util.HashSet<>();
        for (String i : mixin.interfaces) {
            if (!host.interfaces.contains(i)) host.interfaces.add(i);
            abstractMethods(i, wanted);
        }
        java.util.Set<String> unique = new java.util.HashSet<>();
        for (org.objectweb.asm.tree.FieldNode f : mixin.fields) {
            if (annotations(f.visibleAnnotations, f.invisibleAnnotations).stream().noneMatch(a -> a.desc.equals("Lorg/spongepowered/asm/mixin/Unique;"))) continue;
            unique.add(f.name);
            host.fields.add(new org.objectweb.asm.tree.FieldNode(f.access, f.name, f.desc, f.signature, f.value));
        }
        for (org.objectweb.asm.tree.MethodNode m : mixin.methods) {
            if (m.name.equals("<init>")) {
                org.objectweb.asm.tree.InsnList init = fieldStores(m, mixin.name, unique, toTarget);
                for (org.objectweb.asm.tree.MethodNode c : host.methods) if (c.name.equals("<init>")) afterSuper(c, host.name, host.superName, init);
            } else if (wanted.contains(m.name + m.desc)) {
                org.objectweb.asm.tree.MethodNode copy = new org.objectweb.asm.tree.MethodNode(m.access, m.name, m.desc, m.signature, m.exceptions.toArray(String[]::new));
                m.accept(new org.objectweb.asm.commons.MethodRemapper(copy, toTarget));
                host.methods.add(copy);
            }
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        host.accept(writer);
        Path out = classes.resolve(target + ".class");
        Files.createDirectories(out.getParent());
        Files.write(out, writer.toByteArray());
    }

    /** The annotations of a class or member, visible at run time or not. */
    private static java.util.List<org.objectweb.asm.tree.AnnotationNode> annotations(java.util.List<org.objectweb.asm.tree.AnnotationNode> visible, java.util.List<org.objectweb.asm.tree.AnnotationNode> invisible) {
        java.util.List<org.objectweb.asm.tree.AnnotationNode> all = new java.util.ArrayList<>();
        if (visible != null) all.addAll(visible);
        if (invisible != null) all.addAll(invisible);
        return all;
    }

    /** The stand-in's own bytes of a class: from the class path, not from the folder a merge wrote before. */
    private static byte[] standIn(Path classes, String resource) throws IOException {
        for (java.net.URL url : java.util.Collections.list(MixinAccessors.class.getClassLoader().getResources(resource))) {
            try {
                if (url.getProtocol().equals("file") && Path.of(url.toURI()).startsWith(classes.toAbsolutePath())) continue;
            } catch (java.net.URISyntaxException e) {
                throw new IOException(e);
            }
            try (InputStream in = url.openStream()) { return in.readAllBytes(); }
        }
        throw new IOException("no stand-in class " + resource);
    }

    /** The abstract methods (name and descriptor) of the interface and those it extends, from the folder or the class path. */
    private static void abstractMethods(String iface, java.util.Set<String> into) throws IOException {
        InputStream in = MixinAccessors.class.getClassLoader().getResourceAsStream(iface + ".class");
        if (in == null) throw new IOException("no interface " + iface);
        org.objectweb.asm.tree.ClassNode node = new org.objectweb.asm.tree.ClassNode();
        try (in) { new ClassReader(in).accept(node, ClassReader.SKIP_CODE); }
        for (org.objectweb.asm.tree.MethodNode m : node.methods) if ((m.access & Opcodes.ACC_ABSTRACT) != 0) into.add(m.name + m.desc);
        for (String i : node.interfaces) abstractMethods(i, into);
    }

    /** The mixin constructor's code after its superclass constructor call up to its return: the unique fields' initial values. */
    private static org.objectweb.asm.tree.InsnList fieldStores(org.objectweb.asm.tree.MethodNode init, String mixin, java.util.Set<String> unique, org.objectweb.asm.commons.Remapper toTarget) {
        org.objectweb.asm.tree.MethodNode copy = new org.objectweb.asm.tree.MethodNode(Opcodes.ACC_PRIVATE, "<init>", init.desc, null, null);
        init.accept(new org.objectweb.asm.commons.MethodRemapper(copy, toTarget));
        org.objectweb.asm.tree.InsnList out = new org.objectweb.asm.tree.InsnList();
        boolean afterSuper = false;
        for (org.objectweb.asm.tree.AbstractInsnNode n : copy.instructions.toArray()) {
            if (!afterSuper) {
                afterSuper = n instanceof org.objectweb.asm.tree.MethodInsnNode mi && mi.getOpcode() == Opcodes.INVOKESPECIAL && mi.name.equals("<init>");
                continue;
            }
            if (n.getOpcode() == Opcodes.RETURN) break;
            if (n instanceof org.objectweb.asm.tree.LineNumberNode || n instanceof org.objectweb.asm.tree.LabelNode || n instanceof org.objectweb.asm.tree.FrameNode) continue;
            if (n instanceof org.objectweb.asm.tree.FieldInsnNode f && f.getOpcode() == Opcodes.PUTFIELD && !unique.contains(f.name))
                throw new IllegalStateException("the constructor of " + mixin + " stores a field that is not unique: " + f.name);
            copy.instructions.remove(n);
            out.add(n);
        }
        return out;
    }

    /** Puts a copy of the field stores right after the constructor's call of the superclass constructor (not of another own constructor). */
    private static void afterSuper(org.objectweb.asm.tree.MethodNode ctor, String self, String superName, org.objectweb.asm.tree.InsnList stores) {
        for (org.objectweb.asm.tree.AbstractInsnNode n : ctor.instructions.toArray()) {
            if (!(n instanceof org.objectweb.asm.tree.MethodInsnNode mi) || mi.getOpcode() != Opcodes.INVOKESPECIAL || !mi.name.equals("<init>")) continue;
            if (!mi.owner.equals(superName)) {
                if (mi.owner.equals(self)) return;
                continue;
            }
            java.util.Map<org.objectweb.asm.tree.LabelNode, org.objectweb.asm.tree.LabelNode> labels = new java.util.HashMap<>();
            org.objectweb.asm.tree.InsnList copy = new org.objectweb.asm.tree.InsnList();
            for (org.objectweb.asm.tree.AbstractInsnNode s : stores.toArray()) copy.add(s.clone(labels));
            ctor.instructions.insert(n, copy);
            return;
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
