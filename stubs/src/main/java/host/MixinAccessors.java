// Stand-in for the Mixin transformer's accessor and merge parts (host side; the game's loader applies mixins): a static accessor of a mixin interface reads its target's static field; the mixins named to the build get their interfaces, unique fields, methods and simple injections merged into their host targets.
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
 * (read from the stand-in) gains the interfaces the mixin adds (an accessor mixin, itself an interface, is implemented
 * by its target, each {@code @Accessor("NAME")} method reading the target's field NAME), its {@code @Unique} fields with their initial values
 * (the mixin constructor's field stores, run in each target constructor after its superclass constructor; a static
 * one's from the mixin's static initializer) and the mixin's methods (those of its interfaces, its overrides of host
 * methods); its {@code @Inject} handlers at HEAD, TAIL or RETURN of the few host methods named in {@link #SRG} (or, not
 * remapped, under their own name) are called there, and its {@code @ModifyVariable} handlers at HEAD (argsOnly) of those
 * replace the argument; other injections are not applied. The merged class is written into the folder, ahead of the
 * stand-in on the class path, so the mod's subclasses of the target carry it too.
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
        java.util.Map<String, org.objectweb.asm.tree.ClassNode> merged = new java.util.LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) merge(classes, classes.resolve(pkg + "/" + args[i].replace('.', '/') + ".class"), merged);
        for (var e : merged.entrySet()) {
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            e.getValue().accept(writer);
            Path out = classes.resolve(e.getKey() + ".class");
            Files.createDirectories(out.getParent());
            Files.write(out, writer.toByteArray());
        }
    }

    /** The field an {@code @Accessor("NAME")} method reads (NAME), or null for another method. */
    private static String accessed(org.objectweb.asm.tree.MethodNode m) {
        for (org.objectweb.asm.tree.AnnotationNode a : annotations(m.visibleAnnotations, m.invisibleAnnotations))
            if (a.desc.equals(ACCESSOR) && a.values != null) return (String) a.values.get(a.values.indexOf("value") + 1);
        return null;
    }

    /** The Mojang names of the host methods the merged mixins inject into (one of a class, under its name), and their SRG names in the stand-in (the mouse handler's turn, the flying speed and a horse's ridden rotation keep their own). */
    private static final java.util.Map<String, String> SRG = java.util.Map.ofEntries(java.util.Map.entry("defineSynchedData", "m_8097_"), java.util.Map.entry("tick", "m_8119_"),
            java.util.Map.entry("hurt", "m_6469_"), java.util.Map.entry("isImmobile", "m_6107_"), java.util.Map.entry("addAdditionalSaveData", "m_7380_"), java.util.Map.entry("readAdditionalSaveData", "m_7378_"),
            java.util.Map.entry("net/minecraft/world/food/FoodData.tick", "m_38710_"), java.util.Map.entry("travel", "m_7023_"), java.util.Map.entry("positionRider", "m_19956_"), java.util.Map.entry("quickMoveStack", "m_7648_"), java.util.Map.entry("clicked", "m_150399_"), java.util.Map.entry("getChargeDuration", "m_40939_"),
            java.util.Map.entry("getPickRadius", "m_6143_"),
            java.util.Map.entry("serverAiStep", "m_6140_"), java.util.Map.entry("getMainArm", "m_5737_"), java.util.Map.entry("updateSwimming", "m_5844_"), java.util.Map.entry("canStandOnFluid", "m_203441_"), java.util.Map.entry("causeFoodExhaustion", "m_36399_"), java.util.Map.entry("net/minecraft/client/MouseHandler.turnPlayer", "turnPlayer"),
            java.util.Map.entry("getFlyingSpeed", "getFlyingSpeed"), java.util.Map.entry("tickRidden", "m_274498_"), java.util.Map.entry("getRiddenInput", "m_274312_"), java.util.Map.entry("getRiddenRotation", "getRiddenRotation"));

    /** The stand-in's name of the method an injection names (its descriptor dropped): with remap = false the name itself, else its SRG name, or null. */
    private static String srg(String target, String method, Object remap) {
        String name = method.indexOf('(') < 0 ? method : method.substring(0, method.indexOf('('));
        return Boolean.FALSE.equals(remap) || name.equals("<init>") ? name : SRG.getOrDefault(target + "." + name, SRG.get(name));
    }
    private static final String CI = "org/spongepowered/asm/mixin/injection/callback/CallbackInfo";

    /**
     * Merges one mixin's interfaces, unique fields (static ones with their static initial values) and methods into its
     * target (the stand-in's class, or the one an earlier mixin of this run merged into); its {@code @Inject} handlers
     * at HEAD, TAIL or RETURN of a method named in {@link #SRG} (or not remapped) are called there, its
     * {@code @ModifyVariable} ones at HEAD replace the argument; other injections are not applied.
     */
    private static void merge(Path classes, Path mixinFile, java.util.Map<String, org.objectweb.asm.tree.ClassNode> merged) throws IOException {
        org.objectweb.asm.tree.ClassNode mixin = new org.objectweb.asm.tree.ClassNode();
        new ClassReader(Files.readAllBytes(mixinFile)).accept(mixin, 0);
        String target = null;
        for (org.objectweb.asm.tree.AnnotationNode a : annotations(mixin.visibleAnnotations, mixin.invisibleAnnotations))
            if (a.desc.equals(MIXIN)) for (int i = 0; i < a.values.size(); i += 2)
                if (a.values.get(i).equals("value")) target = ((Type) ((java.util.List<?>) a.values.get(i + 1)).get(0)).getInternalName();
        if (target == null) throw new IOException("no @Mixin target in " + mixinFile);
        org.objectweb.asm.tree.ClassNode host = merged.get(target);
        if (host == null) {
            merged.put(target, host = new org.objectweb.asm.tree.ClassNode());
            new ClassReader(standIn(classes, target + ".class")).accept(host, 0);
        }
        org.objectweb.asm.commons.Remapper toTarget = new org.objectweb.asm.commons.SimpleRemapper(mixin.name, target);
        // the mixin's own inner classes (its anonymous ones hold the mixin as their outer instance) then name the target,
        // and are made public with their constructors, as the target's code makes them from another package
        String simple = mixinFile.getFileName().toString().replace(".class", "$");
        try (var inner = Files.list(mixinFile.getParent())) {
            for (Path f : inner.filter(f -> f.getFileName().toString().startsWith(simple)).toList()) {
                ClassWriter writer = new ClassWriter(0);
                ClassVisitor open = new ClassVisitor(Opcodes.ASM9, writer) {
                    @Override public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                        super.visit(version, access | Opcodes.ACC_PUBLIC, name, signature, superName, interfaces);
                    }
                    @Override public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                        return super.visitMethod(name.equals("<init>") ? access | Opcodes.ACC_PUBLIC : access, name, descriptor, signature, exceptions);
                    }
                };
                new ClassReader(Files.readAllBytes(f)).accept(new org.objectweb.asm.commons.ClassRemapper(open, toTarget), 0);
                Files.write(f, writer.toByteArray());
            }
        }
        for (String i : mixin.interfaces) if (!host.interfaces.contains(i)) host.interfaces.add(i);
        // an accessor mixin is an interface the target then implements, each accessor reading the target's field
        if ((mixin.access & Opcodes.ACC_INTERFACE) != 0 && !host.interfaces.contains(mixin.name)) host.interfaces.add(mixin.name);
        java.util.Set<String> unique = new java.util.HashSet<>();
        for (org.objectweb.asm.tree.FieldNode f : mixin.fields) {
            if (annotations(f.visibleAnnotations, f.invisibleAnnotations).stream().noneMatch(a -> a.desc.equals("Lorg/spongepowered/asm/mixin/Unique;"))) continue;
            unique.add(f.name);
            host.fields.add(new org.objectweb.asm.tree.FieldNode(f.access, f.name, f.desc, f.signature, f.value));
        }
        for (org.objectweb.asm.tree.MethodNode m : mixin.methods) {
            String field = (m.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_STATIC)) == Opcodes.ACC_ABSTRACT ? accessed(m) : null;
            if (field != null) {
                Type type = Type.getReturnType(m.desc);
                if (host.fields.stream().noneMatch(f -> f.name.equals(field) && f.desc.equals(type.getDescriptor()))) continue;
                org.objectweb.asm.tree.MethodNode get = new org.objectweb.asm.tree.MethodNode(Opcodes.ACC_PUBLIC, m.name, m.desc, null, null);
                get.instructions.add(new org.objectweb.asm.tree.VarInsnNode(Opcodes.ALOAD, 0));
                get.instructions.add(new org.objectweb.asm.tree.FieldInsnNode(Opcodes.GETFIELD, host.name, field, type.getDescriptor()));
                get.instructions.add(new org.objectweb.asm.tree.InsnNode(type.getOpcode(Opcodes.IRETURN)));
                host.methods.add(get);
            } else if (m.name.equals("<init>")) {
                org.objectweb.asm.tree.InsnList init = fieldStores(m, mixin.name, unique, toTarget);
                for (org.objectweb.asm.tree.MethodNode c : host.methods) if (c.name.equals("<init>")) afterSuper(c, host.name, host.superName, init);
            } else if ((m.access & Opcodes.ACC_ABSTRACT) == 0) {
                org.objectweb.asm.tree.AnnotationNode inject = null;
                boolean plain = true;
                for (org.objectweb.asm.tree.AnnotationNode a : annotations(m.visibleAnnotations, m.invisibleAnnotations)) {
                    if (a.desc.equals("Lorg/spongepowered/asm/mixin/injection/Inject;") || a.desc.equals(MODIFY_VARIABLE)) inject = a;
                    plain &= !a.desc.startsWith("Lorg/spongepowered/asm/mixin/injection/") && !a.desc.equals("Lorg/spongepowered/asm/mixin/Shadow;");
                }
                java.util.Map<String, Object> values = new java.util.HashMap<>();
                if (inject != null) for (int i = 0; i < inject.values.size(); i += 2) values.put((String) inject.values.get(i), inject.values.get(i + 1));
                String method = inject == null ? null : srg(target, (String) ((java.util.List<?>) values.get("method")).get(0), values.get("remap"));
                if (!plain && method == null) continue;
                org.objectweb.asm.tree.MethodNode copy = new org.objectweb.asm.tree.MethodNode(m.access, m.name, m.desc, m.signature, m.exceptions.toArray(String[]::new));
                m.accept(new org.objectweb.asm.commons.MethodRemapper(copy, toTarget));
                org.objectweb.asm.tree.MethodNode old = host.methods.stream().filter(h -> h.name.equals(m.name) && h.desc.equals(m.desc)).findFirst().orElse(null);
                if (old != null && m.name.equals("<clinit>")) {
                    for (org.objectweb.asm.tree.AbstractInsnNode n : copy.instructions.toArray()) if (n.getOpcode() == Opcodes.RETURN) copy.instructions.remove(n);
                    old.instructions.insert(copy.instructions);
                    continue;
                }
                host.methods.remove(old);
                host.methods.add(copy);
                if (inject == null) continue;
                Object ats = values.get("at");
                org.objectweb.asm.tree.AnnotationNode at = (org.objectweb.asm.tree.AnnotationNode) (ats instanceof java.util.List<?> l ? l.get(0) : ats);
                String where = (String) at.values.get(at.values.indexOf("value") + 1);
                if (inject.desc.equals(MODIFY_VARIABLE)) modifyArgument(host, copy, method, where, values);
                else inject(host, copy, method, where, Boolean.TRUE.equals(values.get("cancellable")));
            }
        }
    }

    private static final String MODIFY_VARIABLE = "Lorg/spongepowered/asm/mixin/injection/ModifyVariable;";

    /**
     * A {@code @ModifyVariable} at HEAD with argsOnly: the host method's argument of the handler's type (the first, or
     * the one its ordinal names) is replaced, before the method's own code, by what the handler returns for it.
     */
    private static void modifyArgument(org.objectweb.asm.tree.ClassNode host, org.objectweb.asm.tree.MethodNode handler, String name, String at, java.util.Map<String, Object> values) throws IOException {
        if (!at.equals("HEAD") || !Boolean.TRUE.equals(values.get("argsOnly"))) throw new IOException("unsupported @ModifyVariable " + handler.name);
        Type type = Type.getReturnType(handler.desc);
        org.objectweb.asm.tree.MethodNode t = host.methods.stream().filter(h -> h.name.equals(name)).findFirst().orElseThrow(() -> new IOException("no method " + name + " in " + host.name));
        int ordinal = values.get("ordinal") instanceof Integer o ? o : 0, slot = 1;
        for (Type a : Type.getArgumentTypes(t.desc)) {
            if (a.equals(type) && ordinal-- == 0) break;
            slot += a.getSize();
        }
        org.objectweb.asm.tree.InsnList code = new org.objectweb.asm.tree.InsnList();
        code.add(new org.objectweb.asm.tree.VarInsnNode(Opcodes.ALOAD, 0));
        code.add(new org.objectweb.asm.tree.VarInsnNode(type.getOpcode(Opcodes.ILOAD), slot));
        code.add(new org.objectweb.asm.tree.MethodInsnNode(Opcodes.INVOKESPECIAL, host.name, handler.name, handler.desc));
        code.add(new org.objectweb.asm.tree.VarInsnNode(type.getOpcode(Opcodes.ISTORE), slot));
        t.instructions.insert(code);
    }

    /**
     * Calls the handler at HEAD, TAIL (before the last return) or RETURN (before each) of the host method, with a new
     * CallbackInfo (Returnable, holding the value returned) named after the method; a cancel at HEAD returns the
     * callback's value. A method the host only inherits is first given a body calling its superclass's.
     */
    private static void inject(org.objectweb.asm.tree.ClassNode host, org.objectweb.asm.tree.MethodNode handler, String name, String at, boolean cancellable) throws IOException {
        Type[] all = Type.getArgumentTypes(handler.desc);
        Type cb = all[all.length - 1];
        boolean stat = (handler.access & Opcodes.ACC_STATIC) != 0;
        StringBuilder params = new StringBuilder("(");
        for (int i = 0; i < all.length - 1; i++) params.append(all[i].getDescriptor());
        params.append(')');
        org.objectweb.asm.tree.MethodNode t = host.methods.stream().filter(h -> h.name.equals(name) && h.desc.startsWith(params.toString())).findFirst().orElse(null);
        if (t == null) host.methods.add(t = inherited(host, name, params.toString()));
        Type ret = Type.getReturnType(t.desc);
        int ci = t.maxLocals, value = ci + 1;
        String boxed = ret.getSort() >= Type.ARRAY ? "Ljava/lang/Object;" : ret.getDescriptor();
        for (org.objectweb.asm.tree.AbstractInsnNode n : t.instructions.toArray()) {
            boolean head = at.equals("HEAD") && n == t.instructions.getFirst();
            boolean back = n.getOpcode() >= Opcodes.IRETURN && n.getOpcode() <= Opcodes.RETURN && (at.equals("RETURN")
                    || at.equals("TAIL") && java.util.Arrays.stream(t.instructions.toArray()).filter(r -> r.getOpcode() >= Opcodes.IRETURN && r.getOpcode() <= Opcodes.RETURN).reduce((a, b) -> b).get() == n);
            if (!head && !back) continue;
            org.objectweb.asm.tree.InsnList code = new org.objectweb.asm.tree.InsnList();
            boolean withValue = back && ret.getSort() != Type.VOID;
            if (withValue) code.add(new org.objectweb.asm.tree.VarInsnNode(ret.getOpcode(Opcodes.ISTORE), value));
            code.add(new org.objectweb.asm.tree.TypeInsnNode(Opcodes.NEW, cb.getInternalName()));
            code.add(new org.objectweb.asm.tree.InsnNode(Opcodes.DUP));
            code.add(new org.objectweb.asm.tree.LdcInsnNode(name));
            code.add(new org.objectweb.asm.tree.InsnNode(cancellable ? Opcodes.ICONST_1 : Opcodes.ICONST_0));
            if (withValue) code.add(new org.objectweb.asm.tree.VarInsnNode(ret.getOpcode(Opcodes.ILOAD), value));
            code.add(new org.objectweb.asm.tree.MethodInsnNode(Opcodes.INVOKESPECIAL, cb.getInternalName(), "<init>", "(Ljava/lang/String;Z" + (withValue ? boxed : "") + ")V"));
            code.add(new org.objectweb.asm.tree.VarInsnNode(Opcodes.ASTORE, ci));
            if (!stat) code.add(new org.objectweb.asm.tree.VarInsnNode(Opcodes.ALOAD, 0));
            for (int i = 0, slot = stat ? 0 : 1; i < all.length - 1; slot += all[i++].getSize()) code.add(new org.objectweb.asm.tree.VarInsnNode(all[i].getOpcode(Opcodes.ILOAD), slot));
            code.add(new org.objectweb.asm.tree.VarInsnNode(Opcodes.ALOAD, ci));
            code.add(new org.objectweb.asm.tree.MethodInsnNode(stat ? Opcodes.INVOKESTATIC : Opcodes.INVOKESPECIAL, host.name, handler.name, handler.desc));
            org.objectweb.asm.tree.LabelNode go = new org.objectweb.asm.tree.LabelNode();
            if (head && cancellable) {
                code.add(new org.objectweb.asm.tree.VarInsnNode(Opcodes.ALOAD, ci));
                code.add(new org.objectweb.asm.tree.MethodInsnNode(Opcodes.INVOKEVIRTUAL, CI, "isCancelled", "()Z"));
                code.add(new org.objectweb.asm.tree.JumpInsnNode(Opcodes.IFEQ, go));
            }
            if (withValue || head && cancellable && ret.getSort() != Type.VOID) {
                code.add(new org.objectweb.asm.tree.VarInsnNode(Opcodes.ALOAD, ci));
                code.add(new org.objectweb.asm.tree.MethodInsnNode(Opcodes.INVOKEVIRTUAL, CI + "Returnable", "getReturnValue" + (boxed.length() == 1 ? boxed : ""), "()" + boxed));
                if (boxed.length() > 1) code.add(new org.objectweb.asm.tree.TypeInsnNode(Opcodes.CHECKCAST, ret.getInternalName()));
            }
            if (head && cancellable) {
                code.add(new org.objectweb.asm.tree.InsnNode(ret.getOpcode(Opcodes.IRETURN)));
                code.add(go);
                code.add(new org.objectweb.asm.tree.FrameNode(Opcodes.F_SAME, 0, null, 0, null));
            }
            t.instructions.insertBefore(n, code);
        }
    }

    /** A method of the host's superclasses (by name and parameters) overridden in the host by a call of the superclass's. */
    private static org.objectweb.asm.tree.MethodNode inherited(org.objectweb.asm.tree.ClassNode host, String name, String params) throws IOException {
        for (String owner = host.superName; owner != null; ) {
            org.objectweb.asm.tree.ClassNode node = new org.objectweb.asm.tree.ClassNode();
            try (InputStream in = MixinAccessors.class.getClassLoader().getResourceAsStream(owner + ".class")) {
                if (in == null) break;
                new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            }
            for (org.objectweb.asm.tree.MethodNode m : node.methods) {
                if (!m.name.equals(name) || !m.desc.startsWith(params)) continue;
                org.objectweb.asm.tree.MethodNode o = new org.objectweb.asm.tree.MethodNode(m.access & ~Opcodes.ACC_ABSTRACT, name, m.desc, m.signature, null);
                o.instructions.add(new org.objectweb.asm.tree.VarInsnNode(Opcodes.ALOAD, 0));
                int slot = 1;
                for (Type a : Type.getArgumentTypes(m.desc)) {
                    o.instructions.add(new org.objectweb.asm.tree.VarInsnNode(a.getOpcode(Opcodes.ILOAD), slot));
                    slot += a.getSize();
                }
                o.instructions.add(new org.objectweb.asm.tree.MethodInsnNode(Opcodes.INVOKESPECIAL, host.superName, name, m.desc));
                o.instructions.add(new org.objectweb.asm.tree.InsnNode(Type.getReturnType(m.desc).getOpcode(Opcodes.IRETURN)));
                o.maxLocals = slot;
                return o;
            }
            owner = node.superName;
        }
        throw new IOException("no method " + name + params + " in " + host.name + " or its superclasses");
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
