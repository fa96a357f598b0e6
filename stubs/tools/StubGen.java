/*
 * Builds and extends Java sources for the host API so that the mod's sources compile against them,
 * one round per new StubGen instance, each round starting again from the files the previous one
 * wrote. A round compiles the stub tree and the mod files together through javac's tree API, loads
 * the stub classes into the C/M/F model with readStub, and lets Scan walk every mod unit, which
 * adds missing classes and members at once and records evidence, subtype claims, argument
 * mismatches and enum and functional hints in shared maps. A fixed order of passes in round() then
 * turns those records into kinds, supertypes, type parameters and member types. write() emits
 * generated files whole and splices hand-written ones. main stops when a round counts no change or
 * the round limit runs out.
 */
import com.sun.source.tree.*;
import com.sun.source.util.*;

import javax.lang.model.element.*;
import javax.lang.model.type.*;
import javax.lang.model.util.*;
import javax.tools.*;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

/**
 * Grows the host stand-in from the mod's callers. Each round compiles the stand-in together with the
 * mod files, walks the mod's trees, and adds what the calls name and the stand-in lacks: classes,
 * nested classes, constructors, methods and fields, with the types their call sites imply.
 * Generated files carry HEADER; hand-written files get members only between BEGIN/END markers.
 *
 * usage: java StubGen.java STUBS_SRC MODLIST CLASSPATH ROUNDS
 */
public class StubGen {
    /**
     * readStub counts a file as generated only when its text begins with exactly this line, and
     * write() puts it first in every generated file; a file whose first line differs is read as
     * hand-written, so its classes become hand-declared and are only edited inside marker regions.
     */
    static final String HEADER = "// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.";
    /**
     * readClass and rewriteHand search a class's text for the last occurrence of each marker;
     * members starting strictly between them are treated as generated and replaced whole on
     * writing, so the marker text must match exactly on both sides.
     */
    static final String BEGIN = "/* members written from the mod's callers */";
    static final String END = "/* end of members written from callers */";
    /**
     * isHost is a plain prefix test against these package names: only names passing it get
     * generated classes, claims or members, and every other type is left to javac and the
     * classpath.
     */
    static final List<String> HOST = List.of("net.minecraft.", "net.minecraftforge.", "com.mojang.", "com.github.stephengold.", "imgui.gl3.", "imgui.glfw.");

    static boolean isHost(String fqn) {
        for (String p : HOST) if (fqn.startsWith(p)) return true;
        return false;
    }

    // ---------------------------------------------------------------- model
    static final class M { // method or constructor
        String name; boolean stat; String ret; List<String> params = new ArrayList<>(); String typeParams = "";
        String vis = "public"; boolean ctor; boolean isAbstract;
        String key() { return name + "(" + params.size() + ")"; }
    }
    /**
     * A null type means not decided yet; resolveEvidence fills it in, and printMembers writes any
     * remaining null as java.lang.Object.
     */
    static final class F { String name; boolean stat; String type; }
    /**
     * hand and handDecl are true for every class read from a file without HEADER and false for
     * classes of generated files, classes inside a marker region and classes made by ensureClass.
     * The kind-changing passes skip hand-declared classes; supertypes given to them go through
     * handSuper and handIfaces. Members of a hand class outside its region are recorded only as
     * names, so generated members never duplicate them. dirty is set on the top-level class
     * through top() and selects the files write() rewrites.
     */
    static final class C {
        String fqn; String pkg; String simple; C outer; boolean hand; boolean handDecl; Path file;
        String kind = "class"; int typeParams; String superclass; LinkedHashSet<String> interfaces = new LinkedHashSet<>();
        LinkedHashMap<String, List<M>> methods = new LinkedHashMap<>(); LinkedHashMap<String, F> fields = new LinkedHashMap<>();
        LinkedHashSet<String> enumConsts = new LinkedHashSet<>(); LinkedHashMap<String, C> nested = new LinkedHashMap<>();
        List<M> ctors = new ArrayList<>(); boolean dirty; boolean isStatic = true;
        /**
         * handSuper and handIfaces hold supertypes resolveHierarchy gives a hand-declared class;
         * rewriteHand inserts them into its declaration.
         */
        String handSuper; List<String> handIfaces = new ArrayList<>();
        /**
         * handCtorParams is the parameter type text of the hand constructor with the fewest
         * parameters, used to build this(...) delegation; needNoArg asks printMembers for a
         * protected no-arg constructor in the region.
         */
        boolean isFinal; List<String> handCtorParams; Set<String> handMethods = new HashSet<>(); Set<String> handFields = new HashSet<>(); boolean hasNoArg; int handCtors; boolean needNoArg;
        /**
         * Maps an annotation element name to its type text, filled from the arguments the mod
         * writes.
         */
        Map<String, String> annoElems = new LinkedHashMap<>();
        C top() { return outer == null ? this : outer.top(); }
    }

    final Path stubs; final List<File> modFiles; final String cp;
    /**
     * Nested classes are keyed as the outer fqn plus "." plus the simple name; readStub fills the
     * map before scanning and ensureClass adds to it, and insertion order is kept for write().
     */
    final Map<String, C> classes = new LinkedHashMap<>(); // by canonical fqn
    /**
     * Set anew in each round() from the javac task; Scan and the passes use them to resolve names
     * and test assignability.
     */
    JavacTask task; Trees trees; Types types; Elements elements;
    /**
     * Counts every model change in the round, not only new members; main stops once a round
     * returns zero.
     */
    int added;

    StubGen(Path stubs, List<File> modFiles, String cp) { this.stubs = stubs; this.modFiles = modFiles; this.cp = cp; }

    /**
     * Arguments are the stub source root, a file listing mod source paths one per line (blank
     * lines ignored), the javac classpath, and the maximum number of rounds. A fresh StubGen per
     * round means no model state carries over: each round reads back what the previous one wrote.
     */
    public static void main(String[] a) throws Exception {
        Path stubs = Paths.get(a[0]);
        List<File> mod = Files.readAllLines(Paths.get(a[1])).stream().filter(s -> !s.isBlank()).map(File::new).collect(Collectors.toList());
        int rounds = Integer.parseInt(a[3]);
        for (int r = 0; r < rounds; r++) {
            StubGen g = new StubGen(stubs, mod, a[2]);
            int n = g.round();
            System.out.println("round " + r + ": " + n + " additions, errors " + g.errors);
            // With a limit of 5 and rounds reporting 40, 7 and 0 changes, three lines are printed
            // and the loop ends before the limit.
            if (n == 0) break;
        }
    }

    /**
     * Number of javac errors in this round, only printed by main.
     */
    int errors;
    List<CompilationUnitTree> stubUnits = new ArrayList<>();

    /**
     * The pass order carries dependencies: readStub must run before Scan because addMethod and
     * addField consult hand members; modDeclared must be complete before Scan since unresolved
     * calls to those names are skipped; applyEnums and applyFuncs settle kinds before
     * resolveHierarchy, which refuses enums, annotations and final classes as supertypes;
     * propagateTypeParams follows the superclasses resolveHierarchy set; resolveEvidence decides
     * returns before unifyOverrides compares them across the hierarchy; write() comes last.
     */
    int round() throws IOException {
        List<File> stubFiles;
        try (Stream<Path> s = Files.walk(stubs)) {
            stubFiles = s.filter(p -> p.toString().endsWith(".java")).map(Path::toFile).collect(Collectors.toList());
        }
        JavaCompiler jc = ToolProvider.getSystemJavaCompiler();
        DiagnosticCollector<JavaFileObject> dc = new DiagnosticCollector<>();
        StandardJavaFileManager fm = jc.getStandardFileManager(dc, null, StandardCharsets.UTF_8);
        List<File> all = new ArrayList<>(stubFiles); all.addAll(modFiles);
        // --release 17 fixes the language level, -proc:none keeps annotation processors out, the
        // should-stop option keeps javac attributing after errors so that calls to missing members
        // still get typed trees, and the high error limit keeps every diagnostic.
        List<String> opts = List.of("--release", "17", "-proc:none", "-cp", cp, "-XDshould-stop.ifError=FLOW", "-Xmaxerrs", "1000000", "-nowarn", "-encoding", "UTF-8");
        task = (JavacTask) jc.getTask(null, fm, dc, opts, null, fm.getJavaFileObjectsFromFiles(all));
        Iterable<? extends CompilationUnitTree> cus = task.parse();
        // analyze() attributes every unit; names javac cannot resolve get ERROR types or no
        // element, and Scan reads exactly those as the sign that a host member is missing.
        task.analyze();
        trees = Trees.instance(task); types = task.getTypes(); elements = task.getElements();
        // The error list is rewritten in each round, so the file holds only the last round's
        // errors, one per line with source name, line and message flattened to one line.
        try (PrintWriter pw = new PrintWriter(Files.newBufferedWriter(Paths.get("/tmp/gen-errors.txt")))) {
            for (Diagnostic<?> d : dc.getDiagnostics()) if (d.getKind() == Diagnostic.Kind.ERROR) { errors++; pw.println((d.getSource() == null ? "?" : ((JavaFileObject) d.getSource()).getName()) + ":" + d.getLineNumber() + ": " + d.getMessage(null).replace("\n", " | ")); }
        }
        // Units are split by comparing normalized absolute paths with the files found under the
        // stub root; every other unit is a mod unit.
        Set<String> stubPaths = stubFiles.stream().map(f -> f.getAbsoluteFile().toPath().normalize().toString()).collect(Collectors.toSet());
        List<CompilationUnitTree> modUnits = new ArrayList<>();
        for (CompilationUnitTree cu : cus) {
            String p = Paths.get(cu.getSourceFile().toUri()).normalize().toString();
            if (stubPaths.contains(p)) stubUnits.add(cu); else modUnits.add(cu);
        }
        for (CompilationUnitTree cu : stubUnits) readStub(cu);
        // Collects every method and variable name the mod declares, including parameters and
        // locals; Scan later skips unresolved calls to those names unless they match srg.
        for (CompilationUnitTree cu : modUnits) new TreeScanner<Void, Void>() {
            @Override public Void visitMethod(MethodTree m, Void v) { modDeclared.add(m.getName().toString()); return super.visitMethod(m, v); }
            @Override public Void visitVariable(VariableTree m, Void v) { modDeclared.add(m.getName().toString()); return super.visitVariable(m, v); }
        }.scan(cu, null);
        for (CompilationUnitTree cu : modUnits) new Scan(cu).scan(cu, null);
        applyEnums();
        applyFuncs();
        resolveHierarchy();
        // Generated constructors call super() implicitly, so a generated class below a
        // hand-declared class that has constructors but no no-arg one sets needNoArg there;
        // printMembers then adds a protected no-arg constructor in that class's region, delegating
        // to its shortest hand constructor.
        for (C c : classes.values()) if (!c.handDecl && c.superclass != null) { C s = classes.get(c.superclass.replaceAll("<.*>", "")); if (s != null && s.handDecl && s.handCtors > 0 && !s.hasNoArg && !s.needNoArg) { s.needNoArg = true; s.top().dirty = true; } }
        propagateTypeParams();
        resolveEvidence();
        unifyOverrides();
        applyMismatches();
        write();
        return added;
    }

    // ---------------------------------------------------------------- reading the stand-in back
    void readStub(CompilationUnitTree cu) {
        String src;
        try { src = cu.getSourceFile().getCharContent(true).toString(); } catch (IOException e) { throw new UncheckedIOException(e); }
        // gen decides for the whole file, and readClass passes it down to nested classes.
        boolean gen = src.startsWith(HEADER);
        String pkg = cu.getPackageName() == null ? "" : cu.getPackageName().toString();
        Path file = Paths.get(cu.getSourceFile().toUri());
        SourcePositions sp = trees.getSourcePositions();
        int b = src.indexOf(BEGIN);
        for (Tree t : cu.getTypeDecls()) if (t instanceof ClassTree ct) readClass(cu, src, sp, ct, pkg, null, gen, file);
    }

    void readClass(CompilationUnitTree cu, String src, SourcePositions sp, ClassTree ct, String pkg, C outer, boolean gen, Path file) {
        // Top-level names are package plus simple name (just the simple name in the default
        // package); nested names extend the outer fqn, matching the keys ensureClass builds.
        String fqn = (outer == null ? (pkg.isEmpty() ? "" : pkg + ".") : outer.fqn + ".") + ct.getSimpleName();
        C c = new C(); c.fqn = fqn; c.pkg = pkg; c.simple = ct.getSimpleName().toString(); c.outer = outer; c.file = file;
        c.hand = !gen; c.handDecl = !gen;
        c.kind = switch (ct.getKind()) { case INTERFACE -> "interface"; case ENUM -> "enum"; case ANNOTATION_TYPE -> "annotation"; case RECORD -> "record"; default -> "class"; };
        c.typeParams = ct.getTypeParameters().size();
        c.isFinal = ct.getModifiers().getFlags().contains(Modifier.FINAL);
        if (ct.getExtendsClause() != null) c.superclass = ct.getExtendsClause().toString();
        for (Tree i : ct.getImplementsClause()) c.interfaces.add(i.toString());
        // For hand-declared classes the source text of extends and implements is replaced by
        // javac's qualified names so the model can look them up; Object, Enum and Record are
        // dropped, so a null superclass means no explicit one.
        if (!gen) {
            Element ce = trees.getElement(trees.getPath(cu, ct));
            if (ce instanceof TypeElement te) {
                c.superclass = null; c.interfaces.clear();
                TypeMirror sm = te.getSuperclass();
                if (sm.getKind() == TypeKind.DECLARED && !qname(sm).equals("java.lang.Object") && !qname(sm).equals("java.lang.Enum") && !qname(sm).equals("java.lang.Record")) c.superclass = qname(sm);
                for (TypeMirror im : te.getInterfaces()) if (im.getKind() == TypeKind.DECLARED) c.interfaces.add(qname(im));
            }
        }
        // Interfaces, enums, records and annotations are implicitly static as members, and so is
        // any type nested in an interface, so only a plain class nested in a class can be an inner
        // class.
        c.isStatic = outer == null || ct.getModifiers().getFlags().contains(Modifier.STATIC) || !"class".equals(c.kind) || "interface".equals(outer.kind);
        classes.put(fqn, c);
        if (outer != null) outer.nested.put(c.simple, c);
        // region of generated members in a hand-written class
        long start = sp.getStartPosition(cu, ct), end = sp.getEndPosition(cu, ct);
        // rb and re are absolute offsets in src of the last BEGIN and last END inside this class's
        // text; -1 when the file is generated or the class has no region.
        int rb = -1, re = -1;
        if (!gen) {
            String body = src.substring((int) start, (int) end);
            int i = body.lastIndexOf(BEGIN), j = body.lastIndexOf(END);
            if (i >= 0 && j > i) { rb = (int) start + i; re = (int) start + j; }
        }
        for (Tree m : ct.getMembers()) {
            long ms = sp.getStartPosition(cu, m);
            // A class starting at offset 100 whose text has BEGIN at 400 and END at 800 gets rb
            // 500 and re 900; a member starting at 520 is generated, one starting at 300 is
            // hand-written.
            boolean generated = gen || (rb >= 0 && ms > rb && ms < re);
            if (m instanceof ClassTree inner) {
                // A nested class inside a region is read as generated, with its whole body, and
                // printMembers prints it again from the model.
                readClass(cu, src, sp, inner, pkg, c, gen || generated, file);
                if (generated) classes.get(fqn + "." + inner.getSimpleName()).handDecl = false;
                continue;
            }
            if (!generated) {
                // Hand members become names only: constructors update hasNoArg, handCtors and
                // handCtorParams, methods add name(arity) to handMethods; the strict < keeps the
                // first constructor among those with the fewest parameters.
                if (m instanceof MethodTree hm) { if (hm.getName().contentEquals("<init>")) { if (hm.getParameters().isEmpty()) c.hasNoArg = true; c.handCtors++;
                        if (c.handCtorParams == null || hm.getParameters().size() < c.handCtorParams.size()) { c.handCtorParams = new ArrayList<>(); for (VariableTree vp : hm.getParameters()) c.handCtorParams.add(vp.getType().toString()); } } else c.handMethods.add(memberKey(hm.getName().toString(), hm.getParameters().size())); }
                if (m instanceof VariableTree hv) c.handFields.add(hv.getName().toString());
                continue;
            }
            if (m instanceof MethodTree mt) {
                M x = new M();
                x.name = mt.getName().toString();
                x.ctor = x.name.equals("<init>");
                Set<Modifier> fl = mt.getModifiers().getFlags();
                x.stat = fl.contains(Modifier.STATIC);
                x.vis = fl.contains(Modifier.PROTECTED) ? "protected" : "public";
                // A method without a body counts as abstract, which covers interface methods
                // written without the abstract keyword.
                x.isAbstract = fl.contains(Modifier.ABSTRACT) || mt.getBody() == null;
                if (!mt.getTypeParameters().isEmpty()) x.typeParams = "<" + mt.getTypeParameters().stream().map(Object::toString).collect(Collectors.joining(", ")) + ">";
                x.ret = x.ctor ? null : mt.getReturnType().toString();
                // A varargs parameter is marked by appending "..." when the parameter has no
                // modifiers and its source text contains "...".
                for (VariableTree p : mt.getParameters()) x.params.add(p.getType().toString() + (p.getModifiers().getFlags().isEmpty() && src.substring((int) sp.getStartPosition(cu, p), (int) sp.getEndPosition(cu, p)).contains("...") ? "..." : ""));
                // Any generated member of a hand file marks that file dirty, so its region is
                // printed again each round.
                if (!gen) c.top().dirty = true;
                // A generated no-arg constructor in a hand class is not kept as a constructor;
                // needNoArg makes printMembers write it again with the current delegating body.
                if (x.ctor && x.params.isEmpty() && !gen) { c.needNoArg = true; continue; }
                if (x.ctor) c.ctors.add(x); else c.methods.computeIfAbsent(x.key(), k -> new ArrayList<>()).add(x);
            } else if (m instanceof VariableTree vt) {
                // In an enum a variable counts as a constant when it has no type tree or its
                // initializer constructs the enum itself; it goes to enumConsts, not fields.
                if (c.kind.equals("enum") && vt.getType() == null || (vt.getInitializer() instanceof NewClassTree nc && c.kind.equals("enum") && nc.getIdentifier().toString().equals(c.simple))) {
                    c.enumConsts.add(vt.getName().toString()); continue;
                }
                F f = new F(); f.name = vt.getName().toString(); f.type = vt.getType().toString();
                f.stat = vt.getModifiers().getFlags().contains(Modifier.STATIC);
                c.fields.put(f.name, f);
            }
        }
    }

    // ---------------------------------------------------------------- evidence
    static final class Ev { // what a use site says about a member
        List<String> targets = new ArrayList<>(); List<TypeMirror> targetTypes = new ArrayList<>();
        boolean bool, stmt; String numeric; List<String> chain = new ArrayList<>(); List<String> casts = new ArrayList<>(); String iter;
        int classLit = -1; boolean classLitOk = true; Set<String> litNames = new HashSet<>(); Set<String> notSub = new HashSet<>();
        List<TypeMirror[]> sites = new ArrayList<>(); // per call: arg types..., then the target type (or null)
        Map<Integer, List<List<String>>> lambdaUses = new HashMap<>(); // arg index -> per lambda param, member names used on it
    }

    /**
     * Field evidence uses the key "#" + name, so its full key has a double "#", e.g. "a.B##f_3_";
     * method evidence uses memberKey, e.g. "a.B#m_1_(2)".
     */
    final Map<String, Ev> evidence = new HashMap<>(); // owner fqn + "#" + member key
    /**
     * Weights used: 1 for initializers, assignments, returns and arguments, 3 for registered
     * lambdas, 10 for casts and instanceof between unrelated types; resolveHierarchy keeps a claim
     * only when its reverse weighs less.
     */
    final Map<String, Integer> claims = new HashMap<>(); // "a<b" -> weight: a value of a is used as a b
    /**
     * Each entry comes from a resolved call whose argument javac did not accept; applyMismatches
     * widens the parameter at that index.
     */
    final List<String[]> mismatches = new ArrayList<>(); // owner, method key, index, arg type
    /**
     * Host classes the mod uses like enums: EnumSet or EnumMap arguments, values(), ordinal() or
     * valueOf(x), and annotation element types; applyEnums reads it.
     */
    final Set<String> enumHints = new HashSet<>();
    /**
     * Host classes the mod creates with new; applyFuncs and resolveHierarchy don't turn them into
     * interfaces, and applyEnums turns them back into classes if they became enums.
     */
    final Set<String> instantiated = new HashSet<>();
    final Set<String> modDeclared = new HashSet<>(); // member names the mod's own classes declare
    final Set<String> mustInterface = new HashSet<>();
    /**
     * A later lambda or reference for the same type overwrites the earlier record; applyFuncs
     * reads the map.
     */
    final Map<String, Object[]> funcs = new HashMap<>(); // host type -> {arity, value?, param types, return}
    /**
     * addMethod, genericByArg, unifyOverrides and applyMismatches leave locked signatures
     * unchanged.
     */
    final Set<String> locked = new HashSet<>(); // owner#key of host methods that mod classes override: their signature stays

    /** The host class name a value of type t stands for, or null. */
    String hostName(TypeMirror t) {
        if (t == null) return null;
        if (t.getKind() == TypeKind.TYPEVAR) t = ((TypeVariable) t).getUpperBound();
        if (t.getKind() != TypeKind.DECLARED) return null;
        TypeElement te = (TypeElement) ((DeclaredType) t).asElement();
        String q = te.getQualifiedName().toString();
        if (q.isEmpty()) { TypeMirror s = te.getSuperclass(); if (s.getKind() == TypeKind.DECLARED && !qname(s).equals("java.lang.Object")) return hostName(s); return te.getInterfaces().isEmpty() ? null : hostName(te.getInterfaces().get(0)); }
        if (q.startsWith("com.alvidor.")) { String h = hostSuper(te); return isHost(h) ? h : null; }
        return isHost(q) ? q : null;
    }

    /**
     * Only distinct host classes that javac does not already relate by erased assignability are
     * recorded; a variable of host type P initialised from an expression of host type Q adds 1 to
     * "Q<P", meaning Q should sit below P.
     */
    void claim(TypeMirror a, TypeMirror b, int w) {
        if (a == null || b == null || a.getKind() != TypeKind.DECLARED && a.getKind() != TypeKind.TYPEVAR || b.getKind() != TypeKind.DECLARED) return;
        String qa = hostName(a), qb = hostName(b);
        if (qa == null || qb == null || qa.equals(qb)) return;
        if (types.isAssignable(types.erasure(a), types.erasure(b))) return;
        claims.merge(qa + "<" + qb, w, Integer::sum);
    }

    /** Subtyping in the model being built (host classes), else javac's. */
    boolean sub(String a, String b) { return sub(a, b, 0); }
    /**
     * Type arguments are stripped first. A class in the model answers only from its recorded
     * superclass and interfaces (enums also reach Enum and Comparable), never from javac; names
     * outside the model fall back to javac's erased assignability, false when either name is
     * unknown. Depth 40 stops cycles the model may hold.
     */
    boolean sub(String a, String b, int depth) {
        a = a.replaceAll("<.*>", ""); b = b.replaceAll("<.*>", "");
        if (a.equals(b) || b.equals("java.lang.Object")) return true;
        if (depth > 40) return false;
        C c = classes.get(a);
        if (c != null) {
            if (c.superclass != null && sub(resolveName(c, c.superclass), b, depth + 1)) return true;
            for (String i : c.interfaces) if (sub(resolveName(c, i), b, depth + 1)) return true;
            if (c.kind.equals("enum") && (b.equals("java.lang.Enum") || b.equals("java.lang.Comparable"))) return true;
            return false;
        }
        TypeMirror ta = mirror(a), tb = mirror(b);
        return ta != null && tb != null && types.isAssignable(ta, tb);
    }
    String resolveName(C c, String n) { return n.replaceAll("<.*>", ""); }

    /**
     * For each member name, the host classes call sites attributed it to, in first-seen order;
     * decide and typeLambdas use it to guess a type from the names used on a value.
     */
    final Map<String, Set<String>> knownOwners = new HashMap<>(); // member name -> owners

    C cls(String fqn) { return classes.get(fqn); }

    /** Finds or makes a stand-in class for an imported/used host name. */
    C ensureClass(String fqn) {
        C c = classes.get(fqn);
        if (c != null) return c;
        if (!isHost(fqn)) return null;
        String[] parts = fqn.split("\\.");
        int firstUpper = -1;
        for (int i = 0; i < parts.length; i++) if (Character.isUpperCase(parts[i].charAt(0))) { firstUpper = i; break; }
        // A name with no uppercase segment, such as a package, has no class to create.
        if (firstUpper < 0) return null;
        String pkg = String.join(".", Arrays.copyOfRange(parts, 0, firstUpper));
        C outer = null;
        String cur = pkg;
        for (int i = firstUpper; i < parts.length; i++) {
            cur = cur.isEmpty() ? parts[i] : cur + "." + parts[i];
            C x = classes.get(cur);
            if (x == null) {
                x = new C(); x.fqn = cur; x.pkg = pkg; x.simple = parts[i]; x.outer = outer;
                x.file = stubs.resolve(pkg.replace('.', '/')).resolve(parts[firstUpper] + ".java");
                if (outer != null) { outer.nested.put(x.simple, x); outer.top().dirty = true; }
                x.dirty = true; classes.put(cur, x); added++;
            }
            outer = x;
        }
        return outer;
    }

    void owner(String name, String fqn) { knownOwners.computeIfAbsent(name, k -> new LinkedHashSet<>()).add(fqn); }

    // type text for a stand-in signature
    String typeText(TypeMirror t, boolean erase) {
        if (t == null) return null;
        switch (t.getKind()) {
            case ERROR: return null;
            case NONE: return null;
            case VOID: return "void";
            // The null literal has no declared type, so a null argument yields an Object
            // parameter.
            case NULL: return "java.lang.Object";
            case BOOLEAN: case BYTE: case SHORT: case INT: case LONG: case CHAR: case FLOAT: case DOUBLE: return t.toString();
            case ARRAY: { String c = typeText(((ArrayType) t).getComponentType(), erase); return c == null ? null : c + "[]"; }
            case TYPEVAR: return typeText(((TypeVariable) t).getUpperBound(), true);
            case WILDCARD: {
                WildcardType w = (WildcardType) t;
                if (w.getExtendsBound() != null) { String s = typeText(w.getExtendsBound(), erase); return s == null ? null : "? extends " + s; }
                if (w.getSuperBound() != null) { String s = typeText(w.getSuperBound(), erase); return s == null ? null : "? super " + s; }
                return "?";
            }
            case INTERSECTION: return typeText(((IntersectionType) t).getBounds().get(0), erase);
            case DECLARED: {
                DeclaredType d = (DeclaredType) t;
                TypeElement te = (TypeElement) d.asElement();
                String q = te.getQualifiedName().toString();
                // An anonymous class stands for its superclass unless that is Object, then for its
                // first interface.
                if (q.isEmpty()) { // anonymous
                    TypeMirror s = te.getSuperclass();
                    if (s.getKind() == TypeKind.DECLARED && !((TypeElement) ((DeclaredType) s).asElement()).getQualifiedName().contentEquals("java.lang.Object")) return typeText(s, erase);
                    if (!te.getInterfaces().isEmpty()) return typeText(te.getInterfaces().get(0), erase);
                    return "java.lang.Object";
                }
                if (q.startsWith("com.alvidor.")) return hostSuper(te);
                if (erase || d.getTypeArguments().isEmpty()) return q;
                List<String> args = new ArrayList<>();
                for (TypeMirror x : d.getTypeArguments()) {
                    String s = typeText(x, false);
                    if (s == null || s.contains("capture#")) return q;
                    args.add(s);
                }
                return q + "<" + String.join(", ", args) + ">";
            }
            default: return null;
        }
    }

    /** The nearest supertype of a mod class that is not the mod's own. */
    String hostSuper(TypeElement te) {
        TypeMirror s = te.getSuperclass();
        while (s.getKind() == TypeKind.DECLARED) {
            TypeElement e = (TypeElement) ((DeclaredType) s).asElement();
            String q = e.getQualifiedName().toString();
            if (!q.startsWith("com.alvidor.")) return q;
            for (TypeMirror i : e.getInterfaces()) { String iq = ((TypeElement) ((DeclaredType) i).asElement()).getQualifiedName().toString(); if (!iq.startsWith("com.alvidor.")) return firstHostInterface(te, iq); }
            s = e.getSuperclass();
        }
        for (TypeMirror i : te.getInterfaces()) {
            if (i.getKind() != TypeKind.DECLARED) continue;
            String iq = ((TypeElement) ((DeclaredType) i).asElement()).getQualifiedName().toString();
            if (!iq.startsWith("com.alvidor.")) return iq;
        }
        if (te.getKind() == ElementKind.ENUM) return "java.lang.Enum";
        return "java.lang.Object";
    }
    /**
     * A class gets Object here; any other kind gets the interface.
     */
    String firstHostInterface(TypeElement te, String iq) { return te.getKind() == ElementKind.CLASS ? "java.lang.Object" : iq; }

    boolean isStubType(TypeMirror t) {
        if (t == null || t.getKind() != TypeKind.DECLARED) return false;
        return isHost(((TypeElement) ((DeclaredType) t).asElement()).getQualifiedName().toString());
    }
    /**
     * Null for anything not a declared type; callers comparing the result first check the kind or
     * for null.
     */
    String qname(TypeMirror t) { return t != null && t.getKind() == TypeKind.DECLARED ? ((TypeElement) ((DeclaredType) t).asElement()).getQualifiedName().toString() : null; }

    /** The class whose member a use on a value of type t should land in. */
    C ownerFor(TypeMirror t) {
        if (t == null) return null;
        if (t.getKind() == TypeKind.TYPEVAR) t = ((TypeVariable) t).getUpperBound();
        if (t.getKind() == TypeKind.INTERSECTION) t = ((IntersectionType) t).getBounds().get(0);
        if (t.getKind() != TypeKind.DECLARED) return null;
        TypeElement te = (TypeElement) ((DeclaredType) t).asElement();
        String q = te.getQualifiedName().toString();
        if (q.isEmpty()) { // anonymous class: its direct supertype
            TypeMirror s = te.getSuperclass();
            if (s.getKind() == TypeKind.DECLARED && !qname(s).equals("java.lang.Object")) return ownerFor(s);
            return te.getInterfaces().isEmpty() ? null : ownerFor(te.getInterfaces().get(0));
        }
        if (isHost(q)) return ensureClass(q);
        if (q.startsWith("com.alvidor.")) {
            String h = hostSuper(te);
            return isHost(h) ? ensureClass(h) : null;
        }
        return null;
    }

    /**
     * One instance scans one mod unit with javac's attributed trees; visits record evidence in the
     * outer maps and add classes and members to the model right away through ensureClass,
     * addMethod, addCtor and addField.
     */
    final class Scan extends TreePathScanner<Void, Void> {
        final CompilationUnitTree cu;
        Scan(CompilationUnitTree cu) { this.cu = cu; }

        /**
         * javac may throw on trees it could not attribute, so both helpers turn failures into
         * null, read as unknown.
         */
        TypeMirror type(TreePath p) { try { return trees.getTypeMirror(p); } catch (RuntimeException e) { return null; } }
        Element elem(TreePath p) { try { return trees.getElement(p); } catch (RuntimeException e) { return null; } }
        boolean bad(TypeMirror t) { return t == null || t.getKind() == TypeKind.ERROR; }


        @Override public Void visitVariable(VariableTree node, Void v) {
            // Lambdas and member references are skipped because their type is taken from the
            // target, so they carry no separate claim.
            if (node.getInitializer() != null && !(node.getInitializer() instanceof LambdaExpressionTree) && !(node.getInitializer() instanceof MemberReferenceTree))
                claim(type(new TreePath(getCurrentPath(), node.getInitializer())), type(getCurrentPath()), 1);
            return super.visitVariable(node, v);
        }
        @Override public Void visitAssignment(AssignmentTree node, Void v) {
            if (!(node.getExpression() instanceof LambdaExpressionTree))
                claim(type(new TreePath(getCurrentPath(), node.getExpression())), type(new TreePath(getCurrentPath(), node.getVariable())), 1);
            return super.visitAssignment(node, v);
        }
        @Override public Void visitReturn(ReturnTree node, Void v) {
            if (node.getExpression() != null) {
                // Walks up to the enclosing method; reaching a lambda or class first makes no
                // claim, since the return then belongs to that inner body.
                for (TreePath q = getCurrentPath().getParentPath(); q != null; q = q.getParentPath()) {
                    if (q.getLeaf() instanceof LambdaExpressionTree || q.getLeaf() instanceof ClassTree) break;
                    if (q.getLeaf() instanceof MethodTree) { Element me = elem(q); if (me instanceof ExecutableElement ee) claim(type(new TreePath(getCurrentPath(), node.getExpression())), ee.getReturnType(), 1); break; }
                }
            }
            return super.visitReturn(node, v);
        }
        @Override public Void visitTypeCast(TypeCastTree node, Void v) {
            TypeMirror to = type(getCurrentPath()), from = type(new TreePath(getCurrentPath(), node.getExpression()));
            // A cast between unrelated erased types claims weight 10 that the cast-to type sits
            // below the source type: casting a value of host type Q to host type P adds 10 to
            // "P<Q".
            if (to != null && from != null && to.getKind() == TypeKind.DECLARED && from.getKind() == TypeKind.DECLARED && unrelated(from, to)) claim(to, from, 10);
            return super.visitTypeCast(node, v);
        }
        @Override public Void visitInstanceOf(InstanceOfTree node, Void v) {
            // With a pattern such as x instanceof P p, getType() is null and the pattern tree
            // supplies the type.
            Tree tt = node.getType() != null ? node.getType() : node.getPattern();
            TypeMirror to = tt == null ? null : type(new TreePath(getCurrentPath(), tt)), from = type(new TreePath(getCurrentPath(), node.getExpression()));
            if (to != null && from != null && to.getKind() == TypeKind.DECLARED && from.getKind() == TypeKind.DECLARED && unrelated(from, to)) claim(to, from, 10);
            return super.visitInstanceOf(node, v);
        }

        /**
         * For each lambda or member reference passed where the parameter is a generated host type,
         * records the functional shape it needs: arity, whether it yields a value, and for
         * references the parameter and return type text. applyFuncs later gives that type one
         * abstract method of this shape.
         */
        void funcNeeds(TreePath p, ExecutableElement ee, List<? extends ExpressionTree> args) {
            List<? extends VariableElement> ps = ee.getParameters();
            for (int i = 0; i < args.size() && i < ps.size(); i++) {
                ExpressionTree a = args.get(i);
                if (!(a instanceof LambdaExpressionTree) && !(a instanceof MemberReferenceTree)) continue;
                TypeMirror pt = ps.get(i).asType();
                String q = qname(pt);
                if (q == null || !isHost(q)) continue;
                C c = cls(q);
                if (c == null || c.handDecl) continue;
                int n; boolean value = true; List<String> ptypes = null; String ret = null;
                if (a instanceof LambdaExpressionTree lt) {
                    n = lt.getParameters().size();
                    TreePath lp = new TreePath(p, a);
                    // An expression body yields a value unless it is a void call; a block body
                    // does when it has a return with an expression outside nested lambdas and
                    // classes.
                    value = lt.getBodyKind() == LambdaExpressionTree.BodyKind.EXPRESSION ? !(lt.getBody() instanceof MethodInvocationTree mi && isVoidCall(new TreePath(lp, mi))) : containsValueReturn(lt.getBody());
                } else {
                    MemberReferenceTree mr = (MemberReferenceTree) a;
                    Element re = elem(new TreePath(p, a));
                    if (re instanceof ExecutableElement xe) {
                        ptypes = new ArrayList<>();
                        // An unbound instance reference Type::m takes the receiver as its first
                        // parameter: for a method bar(int) of class Foo, Foo::bar gives parameters
                        // [Foo, int] and arity 2.
                        if (!mr.getName().contentEquals("<init>") && !xe.getModifiers().contains(Modifier.STATIC) && elem(new TreePath(new TreePath(p, a), mr.getQualifierExpression())) instanceof TypeElement qt) ptypes.add(typeText(qt.asType(), true));
                        for (VariableElement v : xe.getParameters()) ptypes.add(typeText(v.asType(), true));
                        if (ptypes.contains(null)) ptypes = null;
                        // A constructor reference returns the erased class it constructs; a method
                        // reference returns that method's return type.
                        ret = mr.getName().contentEquals("<init>") ? typeText(xe.getEnclosingElement().asType(), true) : typeText(xe.getReturnType(), false);
                        n = ptypes == null ? -1 : ptypes.size();
                        value = ret != null && !ret.equals("void");
                    } else n = -1;
                }
                // Unresolved references and ones with unwritable parameter types record nothing.
                if (n < 0) continue;
                funcs.put(q, new Object[]{n, value, ptypes, ret});
            }
        }

        /**
         * True when neither erased type is assignable to the other.
         */
        boolean unrelated(TypeMirror a, TypeMirror b) { TypeMirror ea = types.erasure(a), eb = types.erasure(b); return !types.isAssignable(ea, eb) && !types.isAssignable(eb, ea); }

        /**
         * For a resolved call or constructor, each plain argument javac finds not assignable to
         * its parameter gives a weight-1 claim; when the declaring class is a host class and the
         * argument type can be written it is also queued as a mismatch keyed by name and arity.
         * The varargs position and lambdas are left out.
         */
        void argClaims(TreePath p, ExecutableElement ee, List<? extends ExpressionTree> args) {
            List<? extends VariableElement> ps = ee.getParameters();
            if (!(ee.getEnclosingElement() instanceof TypeElement de)) return;
            String dq = de.getQualifiedName().toString();
            for (int i = 0; i < args.size() && i < ps.size(); i++) {
                if (ee.isVarArgs() && i >= ps.size() - 1) break;
                ExpressionTree a = args.get(i);
                if (a instanceof LambdaExpressionTree || a instanceof MemberReferenceTree) continue;
                TypeMirror at = type(new TreePath(p, a)), pt = ps.get(i).asType();
                if (at == null || at.getKind() == TypeKind.ERROR || pt.getKind() == TypeKind.ERROR) continue;
                if (types.isAssignable(at, pt)) continue;
                claim(at, pt, 1);
                String s = typeText(at, true);
                if (isHost(dq) && s != null) mismatches.add(new String[]{dq, ee.getSimpleName().contentEquals("<init>") ? "<init>" : memberKey(ee.getSimpleName().toString(), ps.size()), String.valueOf(i), s});
            }
        }

        /**
         * Static imports make sure the owner class exists; other host imports create a class only
         * when javac knows no such type, and wildcard imports are ignored. Returning null skips
         * the import's children.
         */
        @Override public Void visitImport(ImportTree node, Void v) {
            Tree q = node.getQualifiedIdentifier();
            String s = q.toString();
            if (node.isStatic()) {
                String owner = s.substring(0, s.lastIndexOf('.'));
                if (isHost(owner) && classes.get(owner) == null) ensureClass(owner);
                return null;
            }
            if (isHost(s) && !s.endsWith("*")) {
                Element e = elem(new TreePath(getCurrentPath(), q));
                if (e == null || classes.get(s) == null) {
                    if (elements.getTypeElement(s) == null) ensureClass(s);
                }
            }
            return null;
        }

        @Override public Void visitClass(ClassTree node, Void v) {
            Element e = elem(getCurrentPath());
            if (node.getExtendsClause() != null) {
                TreePath ep = new TreePath(getCurrentPath(), node.getExtendsClause());
                String q = qname(type(ep));
                if (q != null && isHost(q) && e != null && e.getKind() != ElementKind.INTERFACE) markKind(q, "class");
                if (q != null && isHost(q) && e != null && e.getKind() == ElementKind.INTERFACE) markKind(q, "interface");
            }
            for (Tree i : node.getImplementsClause()) {
                String q = qname(type(new TreePath(getCurrentPath(), i)));
                if (q != null && isHost(q)) markKind(q, "interface");
            }
            if (e instanceof TypeElement te) checkOverrides(te, node);
            return super.visitClass(node, v);
        }

        /**
         * Turning a class into an interface drops its superclass and constructors and makes its
         * fields static, since interface fields are implicitly static; hand-declared classes are
         * not changed.
         */
        void markKind(String q, String kind) {
            C c = cls(q);
            if (c == null || c.handDecl) return;
            if (kind.equals("interface") && c.kind.equals("class")) {
                c.kind = "interface"; c.superclass = null; c.ctors.clear(); c.top().dirty = true; added++;
                for (F f : c.fields.values()) f.stat = true;
            }
            if (kind.equals("interface")) mustInterface.add(q);
        }

        void checkOverrides(TypeElement te, ClassTree node) {
            for (Tree m : node.getMembers()) {
                if (!(m instanceof MethodTree mt)) continue;
                // Matched on the end of the annotation text, so both Override and
                // java.lang.Override count.
                boolean ov = mt.getModifiers().getAnnotations().stream().anyMatch(a -> a.getAnnotationType().toString().endsWith("Override"));
                if (!ov) continue;
                ExecutableElement me = (ExecutableElement) elem(new TreePath(getCurrentPath(), mt));
                if (me == null) continue;
                if (overridesSomething(te, me)) continue;
                C host = hostSuperClassOf(te, me);
                if (host == null) continue;
                List<? extends TypeMirror> targs = hostTypeArgs(te, host.fqn);
                M x = new M(); x.name = me.getSimpleName().toString();
                x.vis = me.getModifiers().contains(Modifier.PUBLIC) ? "public" : "protected";
                x.ret = tvarOr(me.getReturnType(), targs);
                if (x.ret == null) continue;
                // A generic mod method copies its type parameters with their first bound; a return
                // written as a bare name such as T keeps that name instead of the erased text.
                if (!me.getTypeParameters().isEmpty()) { x.typeParams = "<" + me.getTypeParameters().stream().map(tp -> tp.getSimpleName() + boundText(tp)).collect(Collectors.joining(", ")) + ">"; x.ret = me.getReturnType().toString().contains(".") ? x.ret : me.getReturnType().toString(); }
                boolean okp = true;
                for (VariableElement p : me.getParameters()) { String s = tvarOr(p.asType(), targs); if (s == null) { okp = false; break; } x.params.add(s); }
                if (!okp) continue;
                locked.add(host.fqn + "#" + x.key());
                // A varargs array parameter is written back as varargs, e.g. "java.lang.String[]"
                // becomes "java.lang.String...".
                if (me.isVarArgs() && !x.params.isEmpty()) { int k = x.params.size() - 1; x.params.set(k, x.params.get(k).replaceFirst("\\[\\]$", "...")); }
                addMethod(host, x, true);
            }
        }

        /**
         * Uses the first bound only, erased; no text for an unbounded parameter or one bounded by
         * Object.
         */
        String boundText(TypeParameterElement tp) {
            List<? extends TypeMirror> b = tp.getBounds();
            if (b.isEmpty() || (b.size() == 1 && b.get(0).toString().equals("java.lang.Object"))) return "";
            String s = typeText(b.get(0), true);
            return s == null ? "" : " extends " + s;
        }

        /** The type arguments that the mod class gives its host superclass (e.g. EntityModel<KenshiMobBase>). */
        List<? extends TypeMirror> hostTypeArgs(TypeElement te, String hostFqn) {
            // Climbs at most 20 levels, following the first direct supertype (the superclass) and
            // checking every direct supertype at each level; empty when the host type is not
            // found.
            TypeMirror t = te.asType();
            for (int d = 0; d < 20; d++) {
                List<? extends TypeMirror> ds = types.directSupertypes(t);
                if (ds.isEmpty()) return List.of();
                TypeMirror s = ds.get(0);
                if (hostFqn.equals(qname(s))) return ((DeclaredType) s).getTypeArguments();
                for (TypeMirror i : ds) if (hostFqn.equals(qname(i))) return ((DeclaredType) i).getTypeArguments();
                t = s;
            }
            return List.of();
        }

        /**
         * If t is the same type as the k-th type argument the mod class passes to its host
         * supertype, the host's k-th type parameter name is used, as printClass writes it from TP;
         * for a mod class extending H<Foo>, an override parameter of type Foo becomes T. Wildcard
         * arguments never match; other types give their text.
         */
        String tvarOr(TypeMirror t, List<? extends TypeMirror> targs) {
            for (int k = 0; k < targs.size(); k++) if (targs.get(k).getKind() != TypeKind.WILDCARD && types.isSameType(t, targs.get(k))) return String.valueOf(TP.charAt(k));
            return typeText(t, false);
        }

        /**
         * Searches all supertypes breadth first; when a host method is overridden its signature is
         * locked too, so members javac already resolves are not reshaped by later passes.
         */
        boolean overridesSomething(TypeElement te, ExecutableElement me) {
            for (TypeMirror s : allSupers(te.asType())) {
                Element se = types.asElement(s);
                if (se == null) continue;
                for (Element x : se.getEnclosedElements())
                    if (x instanceof ExecutableElement xe && xe.getSimpleName().equals(me.getSimpleName()) && elements.overrides(me, xe, te)) {
                        if (se instanceof TypeElement ste && isHost(ste.getQualifiedName().toString())) locked.add(ste.getQualifiedName() + "#" + memberKey(xe.getSimpleName().toString(), xe.getParameters().size()));
                        return true;
                    }
            }
            return false;
        }

        /**
         * Breadth-first closure of direct supertypes, each qualified name once; non-declared types
         * are skipped.
         */
        List<TypeMirror> allSupers(TypeMirror t) {
            List<TypeMirror> out = new ArrayList<>(); Deque<TypeMirror> q = new ArrayDeque<>(types.directSupertypes(t));
            Set<String> seen = new HashSet<>();
            while (!q.isEmpty()) { TypeMirror s = q.poll(); if (s.getKind() != TypeKind.DECLARED || !seen.add(qname(s))) continue; out.add(s); q.addAll(types.directSupertypes(s)); }
            return out;
        }

        C hostSuperClassOf(TypeElement te, ExecutableElement me) {
            // nearest host class in the superclass chain, else the first host interface
            TypeMirror s = te.getSuperclass();
            while (s.getKind() == TypeKind.DECLARED) {
                String q = qname(s);
                if (isHost(q)) return ensureClass(q);
                s = ((TypeElement) ((DeclaredType) s).asElement()).getSuperclass();
            }
            for (TypeMirror i : allSupers(te.asType())) { String q = qname(i); if (q != null && isHost(q)) return ensureClass(q); }
            return null;
        }

        /**
         * Records host classes built with new, which the later kind passes respect. A resolved
         * constructor gives argClaims; an unresolved new H(args) without body adds a constructor
         * with the argument types, and an anonymous new H(args) { } with arguments does the same,
         * both only while H's kind is class.
         */
        @Override public Void visitNewClass(NewClassTree node, Void v) {
            TreePath p = getCurrentPath();
            Element e = elem(p);
            TypeMirror t = type(new TreePath(p, node.getIdentifier()));
            String q = qname(t);
            if (q != null && isHost(q)) instantiated.add(q);
            if (e instanceof ExecutableElement ce && e.asType().getKind() != TypeKind.ERROR) argClaims(p, ce, node.getArguments());
            if ((e == null || e.asType().getKind() == TypeKind.ERROR) && q != null && isHost(q) && node.getClassBody() == null) {
                List<String> args = argTypes(p, node.getArguments());
                if (args != null) {
                    C c = ensureClass(q);
                    if (c != null && c.kind.equals("class")) {
                        M x = new M(); x.ctor = true; x.name = "<init>"; x.params = args;
                        addCtor(c, x);
                    }
                }
            }
            if (node.getClassBody() != null && q != null && isHost(q)) {
                C c = ensureClass(q);
                if (c != null && !node.getArguments().isEmpty() && c.kind.equals("class")) {
                    List<String> args = argTypes(p, node.getArguments());
                    if (args != null) { M x = new M(); x.ctor = true; x.name = "<init>"; x.params = args; addCtor(c, x); }
                }
            }
            return super.visitNewClass(node, v);
        }

        /**
         * Erased text per argument; lambdas and references map to a functional type by shape. Null
         * when any other argument type can't be written, and callers then add nothing.
         */
        List<String> argTypes(TreePath p, List<? extends ExpressionTree> args) {
            List<String> out = new ArrayList<>();
            for (ExpressionTree a : args) {
                if (a instanceof LambdaExpressionTree lt) { out.add(lambdaType(new TreePath(p, a), lt)); continue; }
                if (a instanceof MemberReferenceTree mr) { out.add(refType(new TreePath(p, a), mr)); continue; }
                TypeMirror t = type(new TreePath(p, a));
                String s = typeText(t, true);
                if (s == null) return null;
                out.add(s);
            }
            return out;
        }

        /**
         * Chooses a JDK functional type from arity, whether a value comes back and whether it
         * looks boolean: x -> x > 0 gives Predicate, () -> run() with a void run gives Runnable,
         * (a, b) -> a + b with int operands gives BiFunction, and three or more parameters give
         * Object.
         */
        String lambdaType(TreePath p, LambdaExpressionTree lt) {
            int n = lt.getParameters().size();
            boolean value = lt.getBodyKind() == LambdaExpressionTree.BodyKind.EXPRESSION
                    ? !(lt.getBody() instanceof MethodInvocationTree mi && isVoidCall(new TreePath(p, mi)))
                    : containsValueReturn(lt.getBody());
            boolean bool = value && lambdaBool(p, lt);
            return switch (n) {
                case 0 -> value ? (bool ? "java.util.function.BooleanSupplier" : "java.util.function.Supplier") : "java.lang.Runnable";
                case 1 -> value ? (bool ? "java.util.function.Predicate" : "java.util.function.Function") : "java.util.function.Consumer";
                case 2 -> value ? (bool ? "java.util.function.BiPredicate" : "java.util.function.BiFunction") : "java.util.function.BiConsumer";
                default -> "java.lang.Object";
            };
        }

        /**
         * An expression body is boolean for logical, equality and relational operators, negation
         * and instanceof, else by its javac type. A block body counts when any return gives a
         * boolean literal, any binary expression or a negation, not looking into nested lambdas or
         * classes.
         */
        boolean lambdaBool(TreePath p, LambdaExpressionTree lt) {
            if (lt.getBodyKind() == LambdaExpressionTree.BodyKind.EXPRESSION) {
                Tree b = lt.getBody();
                if (b instanceof BinaryTree bt) { switch (bt.getKind()) { case CONDITIONAL_AND, CONDITIONAL_OR, EQUAL_TO, NOT_EQUAL_TO, LESS_THAN, GREATER_THAN, LESS_THAN_EQUAL, GREATER_THAN_EQUAL -> { return true; } default -> {} } }
                if (b instanceof UnaryTree ut && ut.getKind() == Tree.Kind.LOGICAL_COMPLEMENT) return true;
                if (b instanceof InstanceOfTree) return true;
                TypeMirror t = type(new TreePath(p, b));
                return t != null && t.getKind() == TypeKind.BOOLEAN;
            }
            boolean[] r = {false};
            new TreeScanner<Void, Void>() {
                @Override public Void visitReturn(ReturnTree n, Void x) { if (n.getExpression() instanceof LiteralTree l && l.getValue() instanceof Boolean) r[0] = true; if (n.getExpression() instanceof BinaryTree || n.getExpression() instanceof UnaryTree u && u.getKind() == Tree.Kind.LOGICAL_COMPLEMENT) r[0] = true; return null; }
                @Override public Void visitLambdaExpression(LambdaExpressionTree n, Void x) { return null; }
                @Override public Void visitClass(ClassTree n, Void x) { return null; }
            }.scan(lt.getBody(), null);
            return r[0];
        }

        /** Records class literals and the members that lambda arguments call on their parameters. */
        TypeMirror targetOf(TreePath p) {
            TreePath cur = p; Tree parent = cur.getParentPath().getLeaf();
            while (parent instanceof ParenthesizedTree) { cur = cur.getParentPath(); parent = cur.getParentPath().getLeaf(); }
            TreePath pp = cur.getParentPath(); Tree leaf = cur.getLeaf();
            if (parent instanceof VariableTree vt && vt.getInitializer() == leaf) return type(pp);
            if (parent instanceof AssignmentTree at && at.getExpression() == leaf) return type(new TreePath(pp, at.getVariable()));
            if (parent instanceof ReturnTree) for (TreePath q = pp; q != null; q = q.getParentPath()) {
                if (q.getLeaf() instanceof LambdaExpressionTree || q.getLeaf() instanceof ClassTree) return null;
                if (q.getLeaf() instanceof MethodTree) { Element me = elem(q); return me instanceof ExecutableElement ee ? ee.getReturnType() : null; }
            }
            return null;
        }

        /**
         * One row per call: argument types, null for lambdas and references, then the target type
         * in the last slot; genericByArg compares the rows of all calls.
         */
        void site(TreePath p, Ev ev, List<? extends ExpressionTree> args) {
            TypeMirror[] s = new TypeMirror[args.size() + 1];
            for (int i = 0; i < args.size(); i++) s[i] = args.get(i) instanceof LambdaExpressionTree || args.get(i) instanceof MemberReferenceTree ? null : type(new TreePath(p, args.get(i)));
            s[args.size()] = targetOf(p);
            ev.sites.add(s);
        }

        /**
         * Class-literal arguments record their index and simple name; m(Foo.class) and m(x,
         * Bar.class) make classLitOk false because the literal moved from index 0 to 1. For a
         * lambda with implicitly typed parameters, names starting m_ or f_ selected on each
         * parameter are gathered per argument index and parameter position, across all calls.
         */
        void siteArgs(Ev ev, List<? extends ExpressionTree> args) {
            for (int i = 0; i < args.size(); i++) {
                ExpressionTree a = args.get(i);
                if (a instanceof MemberSelectTree ms && ms.getIdentifier().contentEquals("class")) { if (ev.classLit < 0 || ev.classLit == i) ev.classLit = i; else ev.classLitOk = false; String ln = ms.getExpression().toString(); ev.litNames.add(ln.substring(ln.lastIndexOf('.') + 1)); }
                if (a instanceof LambdaExpressionTree lt && !lt.getParameters().isEmpty() && lt.getParameters().get(0).getType() == null) {
                    List<List<String>> per = new ArrayList<>();
                    for (VariableTree vp : lt.getParameters()) {
                        String pn = vp.getName().toString(); List<String> used = new ArrayList<>();
                        new TreeScanner<Void, Void>() {
                            @Override public Void visitMemberSelect(MemberSelectTree n, Void x) {
                                if (n.getExpression() instanceof IdentifierTree id && id.getName().contentEquals(pn)) { String m = n.getIdentifier().toString(); if (m.startsWith("m_") || m.startsWith("f_")) used.add(m); }
                                return super.visitMemberSelect(n, x);
                            }
                        }.scan(lt.getBody(), null);
                        per.add(used);
                    }
                    List<List<String>> acc = ev.lambdaUses.computeIfAbsent(i, k -> new ArrayList<>());
                    for (int j = 0; j < per.size(); j++) { while (acc.size() <= j) acc.add(new ArrayList<>()); acc.get(j).addAll(per.get(j)); }
                }
            }
        }
        /**
         * Arity comes from the first constructor for a constructor reference, or from the first
         * method of that name among all members, plus one for an unbound instance reference;
         * String::length gives 0 + 1 = 1 with a value, so Function. Unknown arity also gives
         * Function.
         */
        String refType(TreePath p, MemberReferenceTree mr) {
            TreePath qp = new TreePath(p, mr.getQualifierExpression());
            Element qe = elem(qp);
            TypeMirror qt = type(qp);
            boolean typeRef = qe instanceof TypeElement;
            String name = mr.getName().toString();
            int n = -1; boolean value = true;
            if (name.equals("<init>")) {
                if (qe instanceof TypeElement te) for (Element x : te.getEnclosedElements()) if (x.getKind() == ElementKind.CONSTRUCTOR) { n = ((ExecutableElement) x).getParameters().size(); break; }
            } else if (qt != null && qt.getKind() == TypeKind.DECLARED) {
                for (Element x : elements.getAllMembers((TypeElement) types.asElement(qt))) {
                    if (x.getKind() == ElementKind.METHOD && x.getSimpleName().contentEquals(name)) {
                        ExecutableElement xe = (ExecutableElement) x;
                        n = xe.getParameters().size() + (typeRef && !xe.getModifiers().contains(Modifier.STATIC) ? 1 : 0);
                        value = xe.getReturnType().getKind() != TypeKind.VOID; break;
                    }
                }
            }
            return switch (n) {
                case 0 -> value ? "java.util.function.Supplier" : "java.lang.Runnable";
                case 1 -> value ? "java.util.function.Function" : "java.util.function.Consumer";
                case 2 -> value ? "java.util.function.BiFunction" : "java.util.function.BiConsumer";
                default -> "java.util.function.Function";
            };
        }

        boolean isVoidCall(TreePath p) { TypeMirror t = type(p); return t != null && t.getKind() == TypeKind.VOID; }
        /**
         * Nested lambdas and classes are not searched, since their returns belong to them.
         */
        boolean containsValueReturn(Tree body) {
            boolean[] r = {false};
            new TreeScanner<Void, Void>() {
                @Override public Void visitReturn(ReturnTree n, Void x) { if (n.getExpression() != null) r[0] = true; return null; }
                @Override public Void visitLambdaExpression(LambdaExpressionTree n, Void x) { return null; }
                @Override public Void visitClass(ClassTree n, Void x) { return null; }
            }.scan(body, null);
            return r[0];
        }

        /**
         * Resolved calls only add evidence; unresolved ones create the missing method on the
         * receiver's host class or, for an unqualified call, on the nearest host supertype of an
         * enclosing class.
         */
        @Override public Void visitMethodInvocation(MethodInvocationTree node, Void v) {
            TreePath p = getCurrentPath();
            ExpressionTree sel = node.getMethodSelect();
            Element e = elem(p);
            String name; C owner = null; boolean stat = false; TypeMirror recvT = null; TreePath recvP = null;
            // A call through a type name is static; an unqualified call keeps its whole select
            // text as the name.
            if (sel instanceof MemberSelectTree ms) {
                name = ms.getIdentifier().toString();
                recvP = new TreePath(new TreePath(p, sel), ms.getExpression());
                Element re = elem(recvP);
                recvT = type(recvP);
                stat = re instanceof TypeElement;
            } else {
                name = sel.toString();
            }
            // EnumSet.of(H.A, ...) with a host type H hints that H is an enum.
            if (sel.toString().startsWith("EnumSet.") || sel.toString().startsWith("java.util.EnumSet."))
                for (ExpressionTree a : node.getArguments()) if (a instanceof MemberSelectTree ams && elem(new TreePath(p, ams.getExpression())) instanceof TypeElement ate && isHost(ate.getQualifiedName().toString())) enumHints.add(ate.getQualifiedName().toString());
            // On a receiver with exactly one type argument, each expression lambda passed to
            // register is claimed, weight 3, to sit below that argument or its extends bound; a
            // receiver typed with ? extends B given () -> new X() adds 3 to "X<B".
            if (name.equals("register") && recvT != null && recvT.getKind() == TypeKind.DECLARED && ((DeclaredType) recvT).getTypeArguments().size() == 1) {
                TypeMirror ta = ((DeclaredType) recvT).getTypeArguments().get(0);
                if (ta.getKind() == TypeKind.WILDCARD && ((WildcardType) ta).getExtendsBound() != null) ta = ((WildcardType) ta).getExtendsBound();
                for (ExpressionTree a : node.getArguments()) if (a instanceof LambdaExpressionTree lt && lt.getBodyKind() == LambdaExpressionTree.BodyKind.EXPRESSION)
                    claim(type(new TreePath(new TreePath(p, a), lt.getBody())), ta, 3);
            }
            if (e instanceof ExecutableElement ee) {
                argClaims(p, ee, node.getArguments());
                funcNeeds(p, ee, node.getArguments());
                if (!(ee.getEnclosingElement() instanceof TypeElement de)) return super.visitMethodInvocation(node, v);
                if ((de.getQualifiedName().contentEquals("java.util.EnumSet") || de.getQualifiedName().contentEquals("java.util.EnumMap")) )
                    for (ExpressionTree a : node.getArguments()) { String h = hostName(type(new TreePath(p, a))); if (h != null) enumHints.add(h); }
                String dq = de.getQualifiedName().toString();
                // For a method javac resolves on a host class, the name's owner, the use context
                // and the call site are recorded under the resolved arity, so later passes can
                // refine its types.
                if (isHost(dq)) { owner(name, dq); C c = cls(dq); if (c != null && !ee.getSimpleName().contentEquals("<init>")) { context(p, c, memberKey(name, ee.getParameters().size()), false); siteArgs(ev(dq, memberKey(name, ee.getParameters().size())), node.getArguments()); site(p, ev(dq, memberKey(name, ee.getParameters().size())), node.getArguments()); } }
                // A member used on an Object result of another call is recorded as chain evidence
                // on that call's member, so decide can guess its return from the owners of the
                // name.
                if (recvT != null && recvT.getKind() == TypeKind.DECLARED && qname(recvT).equals("java.lang.Object") && recvP.getLeaf() instanceof MethodInvocationTree) chainNeed(recvP, name);
                return super.visitMethodInvocation(node, v);
            }
            // An unresolved super(...) in a mod class with a host superclass adds a constructor
            // with those argument types; this(...) adds nothing.
            if (name.equals("super") || name.equals("this")) {
                if (name.equals("super")) {
                    TypeElement encl = enclosingClass(p);
                    if (encl != null) {
                        TypeMirror s = encl.getSuperclass(); String q = qname(s);
                        if (q != null && isHost(q)) {
                            List<String> args = argTypes(p, node.getArguments());
                            C c = ensureClass(q);
                            if (args != null && c != null) { M x = new M(); x.ctor = true; x.name = "<init>"; x.params = args; x.vis = "protected"; addCtor(c, x); }
                        }
                    }
                }
                return super.visitMethodInvocation(node, v);
            }
            if (sel instanceof MemberSelectTree) {
                // Receivers without a usable type (errors, packages) are skipped.
                if (recvT == null || recvT.getKind() == TypeKind.ERROR || recvT.getKind() == TypeKind.PACKAGE) return super.visitMethodInvocation(node, v);
                if (recvT.getKind() == TypeKind.DECLARED && qname(recvT).equals("java.lang.Object") && recvP.getLeaf() instanceof MethodInvocationTree) { chainNeed(recvP, name); return super.visitMethodInvocation(node, v); }
                // A name the mod declares, called on a mod-typed receiver, is taken as the mod's
                // own member unless it matches srg; unqualified calls get the same test below.
                if (!srg(name) && modDeclared.contains(name) && qname(recvT) != null && qname(recvT).startsWith("com.alvidor.")) return super.visitMethodInvocation(node, v);
                owner = ownerFor(recvT);
            } else {
                if (!srg(name) && modDeclared.contains(name)) return super.visitMethodInvocation(node, v);
                // The innermost enclosing class with a host supertype wins, walking outward
                // through enclosing classes.
                TypeElement encl = enclosingClass(p);
                while (encl != null && owner == null) {
                    String h = hostSuper(encl);
                    if (isHost(h)) owner = ensureClass(h);
                    Element oe = encl.getEnclosingElement();
                    encl = oe instanceof TypeElement ? (TypeElement) oe : null;
                }
            }
            if (owner == null) return super.visitMethodInvocation(node, v);
            // values() or valueOf(x) through the type, and ordinal() on a generated class, are
            // read as enum hints instead of new methods.
            if ((name.equals("values") && stat || name.equals("ordinal") && node.getArguments().isEmpty() || name.equals("valueOf") && stat && node.getArguments().size() == 1) && !owner.handDecl) { enumHints.add(owner.fqn); return super.visitMethodInvocation(node, v); }
            List<String> args = argTypes(p, node.getArguments());
            if (args == null) return super.visitMethodInvocation(node, v);
            // The return stays null until resolveEvidence decides it from the recorded evidence.
            M x = new M(); x.name = name; x.stat = stat; x.params = args; x.ret = null;
            addMethod(owner, x, false);
            owner(name, owner.fqn);
            context(p, owner, memberKey(name, args.size()), false);
            siteArgs(ev(owner.fqn, memberKey(name, args.size())), node.getArguments());
            site(p, ev(owner.fqn, memberKey(name, args.size())), node.getArguments());
            return super.visitMethodInvocation(node, v);
        }

        TypeElement enclosingClass(TreePath p) {
            for (TreePath q = p; q != null; q = q.getParentPath())
                if (q.getLeaf() instanceof ClassTree) { Element e = elem(q); if (e instanceof TypeElement te) return te; }
            return null;
        }

        /**
         * A method is keyed by name and arity, a field by "#" + name, both under their declaring
         * host class.
         */
        void chainNeed(TreePath recvP, String member) {
            Element re = elem(recvP);
            if (re instanceof ExecutableElement ee) {
                String dq = ((TypeElement) ee.getEnclosingElement()).getQualifiedName().toString();
                if (isHost(dq)) ev(dq, memberKey(ee.getSimpleName().toString(), ee.getParameters().size())).chain.add(member);
            } else if (re instanceof VariableElement ve && ve.getEnclosingElement() instanceof TypeElement te) {
                String dq = te.getQualifiedName().toString();
                if (isHost(dq)) ev(dq, "#" + ve.getSimpleName()).chain.add(member);
            }
        }

        @Override public Void visitMemberSelect(MemberSelectTree node, Void v) {
            TreePath p = getCurrentPath();
            Tree parent = p.getParentPath().getLeaf();
            // Imports and packages hold no members; a select used as a method name is handled by
            // visitMethodInvocation.
            if (parent instanceof ImportTree || parent instanceof PackageTree) return null;
            if (parent instanceof MethodInvocationTree mi && mi.getMethodSelect() == node) return super.visitMemberSelect(node, v);
            Element e = elem(p);
            String name = node.getIdentifier().toString();
            TreePath rp = new TreePath(p, node.getExpression());
            // Resolved selects only add evidence, and only for host fields.
            if (e != null && e.asType().getKind() != TypeKind.ERROR) {
                if (e instanceof VariableElement ve && ve.getEnclosingElement() instanceof TypeElement te && isHost(te.getQualifiedName().toString())) {
                    owner(name, te.getQualifiedName().toString());
                    context(p, cls(te.getQualifiedName().toString()), "#" + name, false);
                }
                TypeMirror rt = type(rp);
                if (rt != null && rt.getKind() == TypeKind.DECLARED && qname(rt).equals("java.lang.Object") && rp.getLeaf() instanceof MethodInvocationTree) chainNeed(rp, name);
                return super.visitMemberSelect(node, v);
            }
            // .class, array length and qualified this are language forms, not members.
            if (name.equals("class") || name.equals("length") || name.equals("this")) return super.visitMemberSelect(node, v);
            Element re = elem(rp);
            TypeMirror rt = type(rp);
            if (rt == null || rt.getKind() == TypeKind.ERROR) return super.visitMemberSelect(node, v);
            if (rt.getKind() == TypeKind.DECLARED && qname(rt).equals("java.lang.Object") && rp.getLeaf() instanceof MethodInvocationTree) { chainNeed(rp, name); return super.visitMemberSelect(node, v); }
            C owner = ownerFor(rt);
            if (owner == null) return super.visitMemberSelect(node, v);
            boolean stat = re instanceof TypeElement;
            // A static select with a capitalized name that is not all caps and not f_ is taken as
            // a nested class: H.Inner creates H.Inner, while H.MAX becomes a static field.
            if (stat && Character.isUpperCase(name.charAt(0)) && !name.equals(name.toUpperCase(Locale.ROOT)) && !name.startsWith("f_")) {
                ensureClass(owner.fqn + "." + name);
                return super.visitMemberSelect(node, v);
            }
            // A hand-declared enum keeps its constants; static selects on it add no fields.
            if (owner.handDecl && owner.kind.equals("enum") && stat) return super.visitMemberSelect(node, v);
            addField(owner, name, stat);
            owner(name, owner.fqn);
            context(p, owner, "#" + name, false);
            return super.visitMemberSelect(node, v);
        }

        @Override public Void visitIdentifier(IdentifierTree node, Void v) {
            TreePath p = getCurrentPath();
            String name = node.getName().toString();
            Tree parent = p.getParentPath().getLeaf();
            if (parent instanceof MethodInvocationTree mi && mi.getMethodSelect() == node) return null;
            // Only bare names of the form f_..._ are candidates; unresolved ones become fields of
            // the nearest host supertype of an enclosing class.
            if (!(name.startsWith("f_") && name.endsWith("_"))) return null;
            Element e = elem(p);
            if (e != null && e.asType().getKind() != TypeKind.ERROR) {
                if (e instanceof VariableElement ve && ve.getEnclosingElement() instanceof TypeElement te && isHost(te.getQualifiedName().toString()))
                    context(p, cls(te.getQualifiedName().toString()), "#" + name, false);
                return null;
            }
            TypeElement encl = enclosingClass(p); C owner = null;
            while (encl != null && owner == null) {
                String h = hostSuper(encl);
                if (isHost(h)) owner = ensureClass(h);
                Element oe = encl.getEnclosingElement();
                encl = oe instanceof TypeElement ? (TypeElement) oe : null;
            }
            if (owner == null) return null;
            addField(owner, name, false);
            owner(name, owner.fqn);
            context(p, owner, "#" + name, false);
            return null;
        }

        @Override public Void visitParameterizedType(ParameterizedTypeTree node, Void v) {
            TypeMirror t = type(new TreePath(getCurrentPath(), node.getType()));
            String q = qname(t);
            if (q != null && isHost(q)) {
                C c = ensureClass(q);
                // The type parameter count only grows, to the most arguments seen: H<A, B>
                // anywhere gives H two parameters, printed as T and U.
                if (c != null && !c.handDecl && c.typeParams < node.getTypeArguments().size()) { c.typeParams = node.getTypeArguments().size(); c.top().dirty = true; added++; }
            }
            return super.visitParameterizedType(node, v);
        }

        @Override public Void visitSwitch(SwitchTree node, Void v) {
            TreePath sp = new TreePath(getCurrentPath(), node.getExpression());
            TypeMirror t = type(sp);
            String q = qname(t);
            if (q != null && isHost(q)) {
                C c = ensureClass(q);
                if (c != null && !c.handDecl) {
                    // Switching on a generated host type makes it an enum; each case label becomes
                    // a constant and is removed from fields.
                    if (!c.kind.equals("enum")) { c.kind = "enum"; c.top().dirty = true; added++; }
                    for (CaseTree ct : node.getCases()) for (ExpressionTree ex : ct.getExpressions())
                        if (ex instanceof IdentifierTree id && c.enumConsts.add(id.getName().toString())) { c.fields.remove(id.getName().toString()); c.top().dirty = true; added++; }
                }
            }
            return super.visitSwitch(node, v);
        }

        @Override public Void visitSwitchExpression(SwitchExpressionTree node, Void v) {
            TreePath sp = new TreePath(getCurrentPath(), node.getExpression());
            String q = qname(type(sp));
            if (q != null && isHost(q)) {
                C c = ensureClass(q);
                if (c != null && !c.handDecl) {
                    // Same rule as visitSwitch, for switch expressions.
                    if (!c.kind.equals("enum")) { c.kind = "enum"; c.top().dirty = true; added++; }
                    for (CaseTree ct : node.getCases()) for (ExpressionTree ex : ct.getExpressions())
                        if (ex instanceof IdentifierTree id && c.enumConsts.add(id.getName().toString())) { c.fields.remove(id.getName().toString()); c.top().dirty = true; added++; }
                }
            }
            return super.visitSwitchExpression(node, v);
        }

        @Override public Void visitAnnotation(AnnotationTree node, Void v) {
            String q = qname(type(new TreePath(getCurrentPath(), node.getAnnotationType())));
            if (q != null && isHost(q)) {
                C c = ensureClass(q);
                if (c != null && !c.handDecl) {
                    // A host type used as an annotation becomes an annotation type; each argument
                    // adds an element, named value when unnamed, typed by the argument (an array
                    // by its first element, String[] when empty); the first type seen per name
                    // stays. Host element types are hinted as enums.
                    if (!c.kind.equals("annotation")) { c.kind = "annotation"; c.top().dirty = true; added++; }
                    for (ExpressionTree a : node.getArguments()) {
                        String key = "value"; ExpressionTree val = a;
                        if (a instanceof AssignmentTree as) { key = as.getVariable().toString(); val = as.getExpression(); }
                        String ty;
                        if (val instanceof NewArrayTree na) {
                            String el = na.getInitializers().isEmpty() ? "java.lang.String" : typeText(type(new TreePath(new TreePath(getCurrentPath(), a instanceof AssignmentTree as2 ? as2.getExpression() : a), na.getInitializers().get(0))), true);
                            ty = el == null ? null : el + "[]";
                        } else ty = typeText(type(new TreePath(getCurrentPath(), a instanceof AssignmentTree as3 ? as3.getExpression() : a)), true);
                        if (ty != null && !c.annoElems.containsKey(key)) { c.annoElems.put(key, ty); c.top().dirty = true; added++; }
                        String et = ty == null ? null : ty.replace("[]", "");
                        if (et != null && isHost(et)) enumHints.add(et);
                    }
                }
            }
            return super.visitAnnotation(node, v);
        }

        /** Records what the use at p says about the type of owner's member key. */
        void context(TreePath p, C owner, String key, boolean unused) {
            if (owner == null) return;
            Ev ev = ev(owner.fqn, key);
            TreePath cur = p;
            Tree parent = cur.getParentPath().getLeaf();
            while (parent instanceof ParenthesizedTree || (parent instanceof ConditionalExpressionTree ce && ce.getCondition() != cur.getLeaf())) { cur = cur.getParentPath(); parent = cur.getParentPath().getLeaf(); }
            Tree leaf = cur.getLeaf();
            TreePath pp = cur.getParentPath();
            if (parent instanceof VariableTree vt && vt.getInitializer() == leaf) { target(ev, type(pp)); }
            else if (parent instanceof AssignmentTree at && at.getExpression() == leaf) { target(ev, type(new TreePath(pp, at.getVariable()))); }
            else if (parent instanceof AssignmentTree at2 && at2.getVariable() == leaf) { target(ev, type(new TreePath(pp, at2.getExpression()))); }
            else if (parent instanceof ReturnTree) {
                for (TreePath q = pp; q != null; q = q.getParentPath()) {
                    if (q.getLeaf() instanceof LambdaExpressionTree) break;
                    if (q.getLeaf() instanceof MethodTree mt) { Element me = elem(q); if (me instanceof ExecutableElement ee) target(ev, ee.getReturnType()); break; }
                }
            }
            else if (parent instanceof ExpressionStatementTree) ev.stmt = true;
            else if (parent instanceof IfTree || parent instanceof WhileLoopTree || parent instanceof DoWhileLoopTree || parent instanceof ForLoopTree
                    || parent instanceof ConditionalExpressionTree || parent instanceof AssertTree) ev.bool = true;
            else if (parent instanceof UnaryTree ut) { if (ut.getKind() == Tree.Kind.LOGICAL_COMPLEMENT) ev.bool = true; else ev.numeric = numericOr(ev.numeric, "int"); }
            else if (parent instanceof BinaryTree bt) {
                switch (bt.getKind()) {
                    case CONDITIONAL_AND, CONDITIONAL_OR -> ev.bool = true;
                    case PLUS, MINUS, MULTIPLY, DIVIDE, REMAINDER, LESS_THAN, GREATER_THAN, LESS_THAN_EQUAL, GREATER_THAN_EQUAL, EQUAL_TO, NOT_EQUAL_TO, AND, OR, XOR, LEFT_SHIFT, RIGHT_SHIFT, UNSIGNED_RIGHT_SHIFT -> {
                        // An operand opposite a primitive decides bool or numeric; opposite a
                        // String outside + it makes String a target; == or != against a reference
                        // adds that type to casts; other operators default to int. h.m_1_() * 2.5
                        // gives numeric double, and h.m_1_() < n with a long n gives long.
                        Tree other = bt.getLeftOperand() == leaf ? bt.getRightOperand() : bt.getLeftOperand();
                        TypeMirror ot = type(new TreePath(pp, other));
                        if (ot != null && ot.getKind().isPrimitive()) {
                            if (ot.getKind() == TypeKind.BOOLEAN) ev.bool = true; else ev.numeric = numericOr(ev.numeric, ot.toString());
                        } else if (ot != null && qname(ot) != null && qname(ot).equals("java.lang.String") && bt.getKind() != Tree.Kind.PLUS) target(ev, ot);
                        else if (ot != null && (bt.getKind() == Tree.Kind.EQUAL_TO || bt.getKind() == Tree.Kind.NOT_EQUAL_TO) && ot.getKind() == TypeKind.DECLARED) ev.casts.add(typeText(ot, false));
                        else if (bt.getKind() != Tree.Kind.PLUS && bt.getKind() != Tree.Kind.EQUAL_TO && bt.getKind() != Tree.Kind.NOT_EQUAL_TO) ev.numeric = numericOr(ev.numeric, "int");
                    }
                    default -> {}
                }
            }
            else if (parent instanceof CompoundAssignmentTree ca && ca.getExpression() == leaf) { TypeMirror t = type(new TreePath(pp, ca.getVariable())); if (t != null && t.getKind().isPrimitive()) ev.numeric = numericOr(ev.numeric, t.toString()); }
            else if (parent instanceof CompoundAssignmentTree ca2 && ca2.getVariable() == leaf) { TypeMirror t = type(new TreePath(pp, ca2.getExpression())); if (t != null && t.getKind().isPrimitive()) ev.numeric = numericOr(ev.numeric, t.toString()); }
            else if (parent instanceof TypeCastTree tc) { TypeMirror t = type(pp); if (t != null) { if (t.getKind().isPrimitive()) ev.numeric = numericOr(ev.numeric, "double".equals(t.toString()) ? "double" : t.toString()); else ev.casts.add(typeText(t, false)); } }
            else if (parent instanceof EnhancedForLoopTree ef && ef.getExpression() == leaf) { TypeMirror t = type(new TreePath(pp, ef.getVariable())); String s = typeText(t, false); if (s != null) ev.iter = s; }
            else if (parent instanceof MethodInvocationTree mi && mi.getArguments().contains(leaf)) {
                Element me = elem(pp);
                if (me instanceof ExecutableElement ee) {
                    int i = mi.getArguments().indexOf(leaf);
                    List<? extends VariableElement> ps = ee.getParameters();
                    // The parameter type at that index becomes a target, except at or past the
                    // varargs position.
                    if (i < ps.size() && !(ee.isVarArgs() && i >= ps.size() - 1)) target(ev, ps.get(i).asType());
                }
            }
            else if (parent instanceof NewClassTree nc && nc.getArguments().contains(leaf)) {
                Element me = elem(pp);
                if (me instanceof ExecutableElement ee) {
                    int i = nc.getArguments().indexOf(leaf);
                    List<? extends VariableElement> ps = ee.getParameters();
                    if (i < ps.size() && !(ee.isVarArgs() && i >= ps.size() - 1)) target(ev, ps.get(i).asType());
                }
            }
            else if (parent instanceof MemberSelectTree ms && ms.getExpression() == leaf) { ev.chain.add(ms.getIdentifier().toString()); }
            else if (parent instanceof InstanceOfTree it) {
                // instanceof adds Object to casts and the tested type to notSub, since the static
                // type must be above the tested one.
                ev.casts.add("java.lang.Object");
                Tree tt = it.getType() != null ? it.getType() : it.getPattern();
                if (tt != null) { String ps = typeText(type(new TreePath(pp, tt)), true); if (ps != null) ev.notSub.add(ps); }
            }
            else if (parent instanceof NewArrayTree na && na.getInitializers() != null && na.getInitializers().contains(leaf)) {
                TypeMirror at = type(pp);
                if (at != null && at.getKind() == TypeKind.ARRAY) target(ev, ((ArrayType) at).getComponentType());
            }
            else if (parent instanceof SwitchTree || parent instanceof SwitchExpressionTree) ev.casts.add("java.lang.Object");
        }

        /**
         * Type variables and captures can't be written in a generated signature, so they make no
         * targets.
         */
        void target(Ev ev, TypeMirror t) {
            if (t == null || t.getKind() == TypeKind.ERROR) return;
            if (t.getKind() == TypeKind.TYPEVAR) return;
            String s = typeText(t, false);
            if (s == null || s.contains("capture#")) return;
            ev.targets.add(s); ev.targetTypes.add(t);
        }
    }

    /**
     * Returns the wider of two primitive names by the list order, ignoring a non-numeric one:
     * numericOr("int", "double") is "double", numericOr(null, "long") is "long".
     */
    static String numericOr(String a, String b) {
        List<String> order = List.of("byte", "short", "char", "int", "long", "float", "double");
        if (a == null) return b;
        if (!order.contains(b)) return a;
        if (!order.contains(a)) return b;
        return order.indexOf(a) >= order.indexOf(b) ? a : b;
    }

    static String memberKey(String name, int arity) { return name + "(" + arity + ")"; }
    Ev ev(String owner, String key) { return evidence.computeIfAbsent(owner + "#" + key, k -> new Ev()); }

    /**
     * Members of Object and Enum are never generated, since declaring them with guessed signatures
     * could clash with their final or inherited methods.
     */
    static final Set<String> RESERVED = Set.of("equals", "hashCode", "toString", "getClass", "name", "ordinal", "compareTo", "getDeclaringClass", "values", "valueOf", "clone", "finalize", "wait", "notify", "notifyAll");

    /** A member of that name and arity that a hand-written class (c or a supertype) already has. */
    boolean handHas(C c, String key) {
        for (C x = c; x != null; ) {
            if (x.handMethods.contains(key)) return true;
            for (String i : x.interfaces) { C ic = classes.get(i.replaceAll("<.*>", "")); if (ic != null && ic != x && handHasIface(ic, key, 0)) return true; }
            x = x.superclass == null ? null : classes.get(x.superclass.replaceAll("<.*>", ""));
        }
        return false;
    }
    boolean handHasIface(C c, String key, int d) {
        if (d > 20) return false;
        if (c.handMethods.contains(key)) return true;
        for (String i : c.interfaces) { C ic = classes.get(i.replaceAll("<.*>", "")); if (ic != null && handHasIface(ic, key, d + 1)) return true; }
        return false;
    }

    /** An unresolved call to a hand-written method: its arguments are taken as subtypes of the parameters. */
    void handClaims(C c, M x) {
        if (!srg(x.name)) return;
        TypeElement te = elements.getTypeElement(c.fqn);
        if (te == null) return;
        for (Element e : elements.getAllMembers(te)) {
            if (!(e instanceof ExecutableElement ee) || !ee.getSimpleName().contentEquals(x.name) || ee.getParameters().size() != x.params.size()) continue;
            for (int i = 0; i < x.params.size(); i++) {
                String p = qname(ee.getParameters().get(i).asType()), a = x.params.get(i).replaceAll("<.*>", "");
                if (p != null && isHost(p) && isHost(a) && !p.equals(a) && !sub(a, p)) claims.merge(a + "<" + p, 1, Integer::sum);
            }
            return;
        }
    }

    /**
     * Merges one call or override into c's methods under name(arity). An identical parameter list
     * adds nothing, except that an override may replace a weak return (null, Object, void) and set
     * visibility and type parameters. A call differing from existing overloads adds an overload
     * for names not matching srg and widens the first overload for srg names; an override with
     * different parameters replaces the first overload's.
     */
    void addMethod(C c, M x, boolean fromOverride) {
        if (c.handDecl && !c.hand) return;
        if (RESERVED.contains(x.name)) return;
        // A member the hand code already has is not generated; its argument types only feed
        // claims.
        if (handHas(c, x.key())) { handClaims(c, x); return; }
        List<M> ms = c.methods.computeIfAbsent(x.key(), k -> new ArrayList<>());
        for (M o : ms) {
            if (o.params.equals(x.params)) { if (fromOverride && (o.ret == null || o.ret.equals("java.lang.Object") || o.ret.equals("void"))) { o.ret = x.ret; o.vis = x.vis; o.typeParams = x.typeParams; c.top().dirty = true; } return; }
        }
        if (!ms.isEmpty() && !fromOverride) {
            // Locked signatures come from mod overrides and must keep matching them.
            if (locked.contains(c.fqn + "#" + x.key())) return;
            if (!srg(x.name)) {
                // API names have overloads: a call that fits none gets its own
                for (M o : ms) { boolean fits = true; for (int i = 0; i < o.params.size(); i++) if (!sub(x.params.get(i), o.params.get(i))) fits = false; if (fits) return; }
                Set<String> er = ms.stream().map(o -> o.params.stream().map(p -> p.replaceAll("<.*>", "")).collect(Collectors.joining(","))).collect(Collectors.toSet());
                // Two overloads with the same erasure can't both be declared, so such a call adds
                // nothing.
                if (er.contains(x.params.stream().map(p -> p.replaceAll("<.*>", "")).collect(Collectors.joining(",")))) return;
                if (x.ret == null) x.ret = "void";
                ms.add(x); c.top().dirty = true; added++;
                return;
            }
            // widen the existing overload where the new call does not fit
            srgContext = true;
            // The first overload's parameters are widened to accept both calls, and it stays
            // static only if both are: m_1_(java.lang.Integer) plus a call with java.lang.Long
            // becomes m_1_(java.lang.Number), the first superclass of Integer that accepts Long.
            M o = ms.get(0);
            for (int i = 0; i < o.params.size(); i++) o.params.set(i, widen(o.params.get(i), x.params.get(i)));
            o.stat = o.stat && x.stat;
            srgContext = false;
            c.top().dirty = true; added++;
            return;
        }
        if (fromOverride && !ms.isEmpty()) {
            M o = ms.get(0);
            // The same key means the same count, so parameters are copied position by position.
            if (!o.params.equals(x.params)) { for (int i = 0; i < o.params.size(); i++) o.params.set(i, x.params.get(i)); o.ret = x.ret; o.vis = x.vis; c.top().dirty = true; added++; }
            return;
        }
        if (x.ret == null) x.ret = "void";
        ms.add(x); c.top().dirty = true; added++;
    }

    /**
     * Keeps one constructor per arity: another call with the same count widens the parameters, so
     * H(int) then H(long) gives H(long). New constructors are public, and an existing one becomes
     * public when a public call reaches it.
     */
    void addCtor(C c, M x) {
        for (M o : c.ctors) if (o.params.size() == x.params.size()) {
            boolean same = o.params.equals(x.params);
            if (!same) { for (int i = 0; i < o.params.size(); i++) o.params.set(i, widen(o.params.get(i), x.params.get(i))); c.top().dirty = true; added++; }
            if (x.vis.equals("public") && !o.vis.equals("public")) { o.vis = "public"; c.top().dirty = true; }
            return;
        }
        x.vis = "public";
        c.ctors.add(x); c.top().dirty = true; added++;
    }

    /**
     * Hand fields, array length, known fields and enum constants are skipped; a new field's type
     * stays null for resolveEvidence.
     */
    void addField(C c, String name, boolean stat) {
        if (c.handDecl && !c.hand) return;
        if (c.handFields.contains(name) || name.equals("length")) return;
        if (c.fields.containsKey(name) || c.enumConsts.contains(name)) return;
        F f = new F(); f.name = name; f.stat = stat; f.type = null;
        c.fields.put(name, f); c.top().dirty = true; added++;
    }

    /** A parameter type that accepts both a and b. */
    boolean srgContext;
    /**
     * True for names of the form m_ or f_ followed by digits and an underscore, such as m_12_;
     * these get one widened signature per arity in addMethod and pass the modDeclared test.
     */
    static boolean srg(String n) { return n.matches("[mf]_\\d+_"); }

    /**
     * Functional types win over Object, and of two the first wins; host types use model subtyping,
     * primitives numericOr, others javac assignability and then the first superclass of a that
     * accepts b; Object when nothing fits.
     */
    String widen(String a, String b) {
        if (a.equals(b)) return a;
        boolean fa = a.startsWith("java.util.function.") || a.equals("java.lang.Runnable"), fb = b.startsWith("java.util.function.") || b.equals("java.lang.Runnable");
        if (fa && (b.equals("java.lang.Object") || fb)) return a;
        if (fb && a.equals("java.lang.Object")) return b;

        if (isHost(a.replaceAll("<.*>", "")) && sub(b, a)) return a;
        if (isHost(b.replaceAll("<.*>", "")) && sub(a, b)) return b;
        List<String> num = List.of("byte", "short", "char", "int", "long", "float", "double");
        if (num.contains(a) && num.contains(b)) return numericOr(a, b);
        TypeMirror ta = mirror(a), tb = mirror(b);
        if (ta != null && tb != null) {
            if (types.isAssignable(tb, ta)) return a;
            if (types.isAssignable(ta, tb)) return b;
            for (TypeMirror s : supersOf(ta)) if (types.isAssignable(tb, s)) { String q = typeText(s, true); if (q != null) return q; }
        }
        return "java.lang.Object";
    }

    /**
     * The superclass chain of t, erased, starting above t; directSupertypes lists the superclass
     * first.
     */
    List<TypeMirror> supersOf(TypeMirror t) {
        List<TypeMirror> out = new ArrayList<>();
        TypeMirror cur = t;
        while (cur != null && cur.getKind() == TypeKind.DECLARED) {
            List<? extends TypeMirror> ds = types.directSupertypes(cur);
            if (ds.isEmpty()) break;
            cur = ds.get(0); out.add(types.erasure(cur));
        }
        return out;
    }

    /**
     * Primitive names map to primitive types and known names to erased class types; arrays,
     * varargs and unknown names give null, which callers treat as no relation.
     */
    TypeMirror mirror(String s) {
        String base = s.replaceAll("<.*>", "");
        switch (base) {
            case "boolean": return types.getPrimitiveType(TypeKind.BOOLEAN);
            case "int": return types.getPrimitiveType(TypeKind.INT);
            case "long": return types.getPrimitiveType(TypeKind.LONG);
            case "float": return types.getPrimitiveType(TypeKind.FLOAT);
            case "double": return types.getPrimitiveType(TypeKind.DOUBLE);
            case "byte": return types.getPrimitiveType(TypeKind.BYTE);
            case "short": return types.getPrimitiveType(TypeKind.SHORT);
            case "char": return types.getPrimitiveType(TypeKind.CHAR);
        }
        if (base.endsWith("[]") || base.endsWith("...")) return null;
        TypeElement te = elements.getTypeElement(base);
        return te == null ? null : types.erasure(te.asType());
    }


    /**
     * Hinted generated classes with no superclass become enums unless the mod instantiates them.
     * Then each generated enum the mod instantiates turns back into a class whose constants are
     * static fields of its own type; in the other generated enums, static all-caps fields whose
     * type is undecided, Object or the enum become constants, and constructors are dropped.
     */
    void applyEnums() {
        for (String q : enumHints) {
            C c = classes.get(q);
            if (c == null || c.handDecl || c.kind.equals("enum") || instantiated.contains(q)) continue;
            if (!c.kind.equals("class") || c.superclass != null) continue;
            c.kind = "enum"; c.top().dirty = true; added++;
        }
        for (C c : classes.values()) {
            if (c.kind.equals("enum") && !c.handDecl && instantiated.contains(c.fqn)) {
                c.kind = "class"; for (String k : c.enumConsts) { F f = new F(); f.name = k; f.stat = true; f.type = c.fqn; c.fields.put(k, f); } c.enumConsts.clear(); c.top().dirty = true; added++; continue;
            }
            if (!c.kind.equals("enum") || c.handDecl) continue;
            for (Iterator<F> it = c.fields.values().iterator(); it.hasNext(); ) {
                F f = it.next();
                if (f.stat && (f.type == null || f.type.equals(c.fqn) || f.type.equals("java.lang.Object")) && f.name.equals(f.name.toUpperCase(Locale.ROOT)) && !f.name.startsWith("f_")) {
                    c.enumConsts.add(f.name); it.remove(); c.top().dirty = true; added++;
                }
            }
            c.ctors.clear();
        }
    }

    @SuppressWarnings("unchecked")
    void applyFuncs() {
        for (Map.Entry<String, Object[]> e : funcs.entrySet()) {
            C c = classes.get(e.getKey());
            if (c == null || c.handDecl) continue;
            if (c.kind.equals("class")) {
                if (c.superclass != null || !c.ctors.isEmpty() || instantiated.contains(c.fqn)) continue;
                c.kind = "interface"; c.top().dirty = true; added++;
            }
            if (!c.kind.equals("interface")) continue;
            int n = (Integer) e.getValue()[0]; boolean value = (Boolean) e.getValue()[1];
            List<String> pts = (List<String>) e.getValue()[2]; String ret = (String) e.getValue()[3];
            boolean has = false;
            for (List<M> ms : c.methods.values()) for (M m : ms) if (m.isAbstract && !m.stat) has = true;
            if (has) continue;
            M pick = null;
            for (List<M> ms : c.methods.values()) for (M m : ms) if (!m.stat && m.params.size() == n && pick == null) pick = m;
            if (pick == null) {
                pick = new M(); pick.name = "apply";
                for (int i = 0; i < n; i++) pick.params.add(pts != null ? pts.get(i) : "java.lang.Object");
                pick.ret = value ? (ret != null ? ret : "java.lang.Object") : "void";
                c.methods.computeIfAbsent(pick.key(), k -> new ArrayList<>()).add(pick);
            }
            pick.isAbstract = true; c.top().dirty = true; added++;
        }
    }

    /**
     * Turns weighted claims into supertypes. A claim survives only when its reverse weighs
     * strictly less, so equal weights cancel both; "A<B" at 10 from a cast against "B<A" at 1
     * keeps A<B. generality counts how often a type is on the upper side of a surviving claim or
     * is a recorded superclass.
     */
    void resolveHierarchy() {
        // drop a claim when the reverse one weighs more
        Map<String, Set<String>> up = new HashMap<>();
        Map<String, Integer> generality = new HashMap<>();
        for (Map.Entry<String, Integer> e : claims.entrySet()) {
            String[] ab = e.getKey().split("<");
            Integer rev = claims.get(ab[1] + "<" + ab[0]);
            if (rev != null && rev >= e.getValue()) continue;
            // Skips claims whose reverse already holds in the model, since they would make a
            // cycle.
            if (sub(ab[1], ab[0])) continue;
            up.computeIfAbsent(ab[0], k -> new LinkedHashSet<>()).add(ab[1]);
            generality.merge(ab[1], 1, Integer::sum);
        }
        for (C c : classes.values()) if (c.superclass != null) generality.merge(c.superclass.replaceAll("<.*>", ""), 1, Integer::sum);
        // Up to 20 passes run until nothing changes, because conflicts queue new claims in up;
        // entry lists are copied since they grow during a pass.
        for (int pass = 0; pass < 20; pass++) {
            boolean changed = false;
            for (Map.Entry<String, Set<String>> e : new ArrayList<>(up.entrySet())) {
                C x = classes.get(e.getKey());
                if (x == null) continue;
                for (String b : new ArrayList<>(e.getValue())) {
                    if (sub(x.fqn, b)) continue;
                    C bc = classes.get(b);
                    if (bc == null) continue;
                    if (sub(b, x.fqn)) continue; // would make a cycle
                    if (bc.kind.equals("enum") || bc.kind.equals("annotation") || bc.isFinal) continue;
                    // An interface target is added to x's interfaces; for a hand-declared x it
                    // also goes to handIfaces for rewriteHand.
                    if (bc.kind.equals("interface")) {
                        if (x.handDecl) x.handIfaces.add(b);
                        x.interfaces.add(b); x.top().dirty = true; added++; changed = true; continue;
                    }
                    if (x.kind.equals("interface")) {
                        // An interface x can't extend a class, so b is turned into an interface
                        // when it is a generated plain class with no superclass, constructors or
                        // instantiation.
                        if (x.handDecl || bc.handDecl || !bc.kind.equals("class") || bc.superclass != null || !bc.ctors.isEmpty() || instantiated.contains(b)) continue;
                        bc.kind = "interface"; bc.top().dirty = true; x.interfaces.add(b); x.top().dirty = true; added++; changed = true; continue;
                    }
                    if (!x.kind.equals("class")) continue;
                    String s = x.superclass == null ? null : x.superclass.replaceAll("<.*>", "");
                    if (s == null || s.equals("java.lang.Object")) {
                        // A hand-declared x gets a superclass only when it has none; rewriteHand
                        // writes it through handSuper.
                        if (x.handDecl) { if (x.superclass != null || bc.kind.equals("interface")) continue; x.handSuper = b; }
                        x.superclass = b; x.top().dirty = true; added++; changed = true; continue;
                    }
                    // x already has a superclass s, unrelated to b: put the more general one above the other
                    int gs = generality.getOrDefault(s, 0), gb = generality.getOrDefault(b, 0);
                    if (gb > gs || (gb == gs && b.compareTo(s) < 0)) up.computeIfAbsent(s, k -> new LinkedHashSet<>()).add(b);
                    else { if (x.handDecl) continue; x.superclass = b; up.computeIfAbsent(b, k -> new LinkedHashSet<>()).add(s); x.top().dirty = true; added++; }
                    changed = true;
                }
            }
            if (!changed) break;
        }
    }


    /**
     * Breadth-first model supertypes of c, each once, capped at 60 entries.
     */
    List<C> ancestors(C c) {
        List<C> out = new ArrayList<>(); Deque<C> q = new ArrayDeque<>(); Set<C> seen = new HashSet<>();
        q.add(c);
        while (!q.isEmpty() && out.size() < 60) {
            C x = q.poll();
            C s = superOf(x); if (s != null && seen.add(s)) { out.add(s); q.add(s); }
            for (String i : x.interfaces) { C ic = classes.get(i.replaceAll("<.*>", "")); if (ic != null && seen.add(ic)) { out.add(ic); q.add(ic); } }
        }
        return out;
    }

    C superOf(C c) { return c.superclass == null ? null : classes.get(c.superclass.replaceAll("<.*>", "")); }

    /** A generated class below a generic class takes as many type parameters, so that it can hand them on. */
    void propagateTypeParams() {
        // Up to 10 passes let counts travel down chains: with A<T, U>, B extends A and C extends
        // B, B and C both get two parameters.
        for (int pass = 0; pass < 10; pass++) {
            boolean ch = false;
            for (C c : classes.values()) {
                if (c.handDecl || !c.kind.equals("class")) continue;
                C s = superOf(c);
                if (s != null && s.typeParams > c.typeParams) { c.typeParams = s.typeParams; c.top().dirty = true; added++; ch = true; }
            }
            if (!ch) break;
        }
    }

    /** A method redeclared below its first declaration takes the same parameters and a compatible return. */
    void unifyOverrides() {
        for (C c : classes.values()) {
            if (c.handDecl && !c.hand) continue;
            for (List<M> ms : c.methods.values()) for (M m : ms) {
                // The first ancestor in breadth-first order declaring the same key is the
                // reference o; the loop ends after it.
                for (C a : ancestors(c)) {
                    List<M> am = a.methods.get(m.key());
                    if (am == null || am.isEmpty()) continue;
                    M o = am.get(0);
                    // Differing type parameters, or single-letter type-variable parameters on one
                    // side only: a generic redeclaration is pushed up to a non-generic unlocked
                    // ancestor, otherwise the ancestor's shape is copied down.
                    if (!o.typeParams.equals(m.typeParams) || o.params.stream().anyMatch(p -> p.length() == 1) != m.params.stream().anyMatch(p -> p.length() == 1)) {
                        if (!m.typeParams.isEmpty() && o.typeParams.isEmpty() && !locked.contains(a.fqn + "#" + o.key())) { o.typeParams = m.typeParams; o.params = new ArrayList<>(m.params); o.ret = m.ret; a.top().dirty = true; }
                        else { m.typeParams = o.typeParams; m.params = new ArrayList<>(o.params); m.ret = o.ret; c.top().dirty = true; }
                        break;
                    }
                    if (o.stat != m.stat) { m.stat = o.stat; c.top().dirty = true; }
                    // With equal counts and no type variables on either side, the ancestor's
                    // parameters are copied down so the method overrides instead of overloading.
                    if (m.params.size() == o.params.size() && !m.params.equals(o.params) && !o.params.stream().anyMatch(p -> p.length() == 1) && !m.params.stream().anyMatch(p -> p.length() == 1)) { m.params = new ArrayList<>(o.params); c.top().dirty = true; }
                    String r = m.ret == null ? "void" : m.ret, ro = o.ret == null ? "void" : o.ret;
                    Matcher gm = GEN1.matcher(r), go = GEN1.matcher(ro);
                    // Both returns are one-argument forms of the same generic type: if the lower
                    // element is a subtype, the ancestor's return becomes G<? extends E> so the
                    // lower one is a legal covariant return; ancestor List<A> and lower List<B>, B
                    // below A, make the ancestor List<? extends A>. Otherwise the lower return
                    // copies the ancestor's.
                    if (!r.equals(ro) && gm.matches() && go.matches() && gm.group(1).equals(go.group(1))) {
                        String ea = go.group(2).replaceFirst("^\\? extends ", ""), eb = gm.group(2).replaceFirst("^\\? extends ", "");
                        if (sub(eb, ea) && !locked.contains(a.fqn + "#" + o.key())) { o.ret = go.group(1) + "<? extends " + ea + ">"; a.top().dirty = true; }
                        else if (!sub(eb, ea)) { m.ret = ro; c.top().dirty = true; }
                        break;
                    }
                    // For other differing returns, a weak ancestor return (Object, void) takes the
                    // lower one when unlocked; otherwise the lower method keeps its return only as
                    // a covariant reference subtype, and else copies the ancestor's.
                    if (!r.equals(ro) && !(r.length() == 1 || ro.length() == 1)) {
                        boolean weakO = ro.equals("java.lang.Object") || ro.equals("void"), weakM = r.equals("java.lang.Object") || r.equals("void");
                        if (weakO && !weakM && !locked.contains(a.fqn + "#" + o.key())) { o.ret = r; a.top().dirty = true; }
                        else if (!(sub(r, ro) && !ro.equals("void") && !r.equals("void") && !isPrim(r) && !isPrim(ro))) { m.ret = ro; c.top().dirty = true; }
                    }
                    // Overrides can't reduce visibility, so a public ancestor makes the lower
                    // method public.
                    if (o.vis.equals("public") && !m.vis.equals("public")) { m.vis = "public"; c.top().dirty = true; }
                    break;
                }
            }
        }
    }
    /**
     * Matches a generic type with exactly one argument and no nesting: "java.util.List<? extends
     * a.B>" gives groups "java.util.List" and "? extends a.B".
     */
    static final Pattern GEN1 = Pattern.compile("([\\w.]+)<([^<>,]+)>");
    static boolean isPrim(String t) { return Set.of("boolean", "byte", "short", "char", "int", "long", "float", "double").contains(t); }

    /**
     * For each queued mismatch, widens the parameter at that index in every overload with that
     * key, or every constructor for "<init>", unless the key is locked, the parameter is varargs,
     * or it already accepts the argument.
     */
    void applyMismatches() {
        for (String[] m : mismatches) {
            C c = classes.get(m[0]);
            if (c == null || (c.handDecl && !c.hand) || locked.contains(m[0] + "#" + m[1])) continue;
            int i = Integer.parseInt(m[2]);
            List<M> ms = m[1].equals("<init>") ? c.ctors : c.methods.getOrDefault(m[1], List.of());
            for (M x : ms) {
                if (i >= x.params.size()) continue;
                String p = x.params.get(i);
                if (p.endsWith("...") || sub(m[3], p)) continue;
                String w = widenModel(p, m[3]);
                if (!w.equals(p)) { x.params.set(i, w); c.top().dirty = true; added++; }
            }
        }
    }

    /**
     * Numeric pairs widen by numericOr, and any other pair with a primitive or boolean gives
     * Object; else p's model superclass chain is climbed to the first class accepting a, then a
     * itself if p is below a, then Object. p = H1 extending H0 and a = H2 extending H0 give H0.
     */
    String widenModel(String p, String a) {
        List<String> num = List.of("byte", "short", "char", "int", "long", "float", "double");
        if (num.contains(p) && num.contains(a)) return numericOr(p, a);
        if (num.contains(p) || p.equals("boolean") || num.contains(a) || a.equals("boolean")) return "java.lang.Object";
        // walk p's supertypes in the model until a accepts
        String cur = p.replaceAll("<.*>", "");
        for (int d = 0; d < 30 && cur != null; d++) {
            if (sub(a, cur)) return cur;
            C c = classes.get(cur);
            if (c == null) break;
            cur = c.superclass == null ? null : c.superclass.replaceAll("<.*>", "");
        }
        if (sub(p, a)) return a.replaceAll("<.*>", "");
        return "java.lang.Object";
    }

    // ---------------------------------------------------------------- deciding types from evidence
    void resolveEvidence() {
        for (C c : new ArrayList<>(classes.values())) {
            for (List<M> ms : c.methods.values()) for (M m : ms) {
                Ev ev = evidence.get(c.fqn + "#" + m.key());
                if (ev == null) continue;
                if (genericByClass(c, m, ev)) continue;
                if (genericByArg(c, m, ev)) continue;
                typeLambdas(c, m, ev);
                if (m.ret == null || m.ret.equals("void") || m.ret.equals("java.lang.Object")) {
                    String t = decide(ev, m.ret == null || m.ret.equals("void"));
                    if (t != null && !t.equals(m.ret) && !(t.equals("void") && m.ret != null)) { m.ret = t; c.top().dirty = true; added++; }
                }
            }
            for (F f : c.fields.values()) {
                Ev ev = evidence.get(c.fqn + "##" + f.name);
                if (f.type == null || f.type.equals("java.lang.Object")) {
                    String t = ev == null ? null : decide(ev, false);
                    if (t == null || t.equals("void")) t = f.type == null ? (f.stat && f.name.equals(f.name.toUpperCase(Locale.ROOT)) && !f.name.startsWith("F_") ? c.fqn : "java.lang.Object") : f.type;
                    if (!t.equals(f.type)) { f.type = t; c.top().dirty = true; added++; }
                }
            }
        }
    }

    /**
     * Primitive pairs use javac; with a model class on either side, model subtyping holds except
     * that a parameterized b with the same raw type counts only when both texts are equal, so H<X>
     * is no subtype of H<Y>; otherwise javac assignability.
     */
    boolean subT(String a, TypeMirror ta, String b, TypeMirror tb) {
        if (ta.getKind().isPrimitive() || tb.getKind().isPrimitive()) return types.isAssignable(ta, tb);
        if (classes.containsKey(a.replaceAll("<.*>", "")) || classes.containsKey(b.replaceAll("<.*>", ""))) return sub(a, b) && (a.equals(b) || !b.contains("<") || a.replaceAll("<.*>", "").equals(b.replaceAll("<.*>", "")) ? a.equals(b) || !b.contains("<") : true);
        return types.isAssignable(ta, tb);
    }

    static String simpleOf(String t) { String b = t.replaceAll("<.*>", ""); return b.substring(b.lastIndexOf('.') + 1); }
    static final Pattern LISTY = Pattern.compile("java\\.util\\.(List|Collection|Set)<(.+)>");

    /** A method that takes a class literal and answers values of that class: <T> T m(Class<T>, ...). */
    boolean genericByClass(C c, M m, Ev ev) {
        // Already generic with Class<T> at the literal's index: nothing left to do.
        if (m.typeParams.equals("<T>") && m.params.size() > Math.max(ev.classLit, 0) && ev.classLit >= 0 && m.params.get(ev.classLit).equals("java.lang.Class<T>")) return true;
        // Needs one class-literal index, at least one target, and a method without type
        // parameters.
        if (ev.classLit < 0 || !ev.classLitOk || ev.targets.isEmpty() || ev.classLit >= m.params.size() || !m.typeParams.isEmpty()) return false;
        String ret = null;
        // Each target must be the literal's class itself, giving T, or a List, Collection or
        // Iterable of it, giving java.util.List<T>, and all must agree: Foo f = h.m_1_(Foo.class)
        // yields <T> T m_1_(java.lang.Class<T> a0).
        for (TypeMirror tm : ev.targetTypes) {
            if (tm.getKind() != TypeKind.DECLARED) return false;
            DeclaredType dt = (DeclaredType) tm;
            String sn = dt.asElement().getSimpleName().toString(), q = qname(tm);
            String r;
            if ((q.equals("java.util.List") || q.equals("java.util.Collection") || q.equals("java.lang.Iterable")) && dt.getTypeArguments().size() == 1 && dt.getTypeArguments().get(0).getKind() == TypeKind.DECLARED
                    && ev.litNames.contains(((DeclaredType) dt.getTypeArguments().get(0)).asElement().getSimpleName().toString())) r = "java.util.List<T>";
            else if (ev.litNames.contains(sn) && dt.getTypeArguments().isEmpty()) r = "T";
            else return false;
            if (ret != null && !ret.equals(r)) return false;
            ret = r;
        }
        m.typeParams = "<T>"; m.ret = ret; m.params.set(ev.classLit, "java.lang.Class<T>");
        // Raw functional parameters that received lambdas are typed over T, with a Function's
        // result left as ?.
        for (Map.Entry<Integer, List<List<String>>> e : ev.lambdaUses.entrySet()) {
            int i = e.getKey(); if (i >= m.params.size()) continue;
            String p = m.params.get(i);
            switch (p) {
                case "java.util.function.Predicate" -> m.params.set(i, "java.util.function.Predicate<? super T>");
                case "java.util.function.Consumer" -> m.params.set(i, "java.util.function.Consumer<? super T>");
                case "java.util.function.Function" -> m.params.set(i, "java.util.function.Function<? super T, ?>");
                default -> {}
            }
        }
        c.top().dirty = true; added++;
        return true;
    }

    TypeMirror boxed(TypeMirror t) { return t != null && t.getKind().isPrimitive() ? types.boxedClass((PrimitiveType) t).asType() : t; }

    /** A method whose argument G<A> decides its result or another argument: <T> T m(G<T>) or <T> void m(G<T>, T). */
    boolean genericByArg(C c, M m, Ev ev) {
        // Needs two or more call sites and an unlocked, non-generic method; a method already <T>
        // counts as handled.
        if (!m.typeParams.isEmpty() || ev.sites.size() < 2 || locked.contains(c.fqn + "#" + m.key())) return m.typeParams.equals("<T>");
        int n = m.params.size();
        // Parameter i qualifies when every call passes the same host generic class G with one type
        // argument. The return becomes T when every call with a target expects exactly that
        // (boxed) argument and at least one had a target; another parameter becomes T when every
        // call passes something assignable to the argument. Calls get(Key<Integer>) into an
        // Integer and get(Key<String>) into a String give <T> T get(Key<T> a0).
        for (int i = 0; i < n; i++) {
            String g = null; boolean ok = true;
            for (TypeMirror[] s : ev.sites) {
                if (s.length != n + 1 || s[i] == null || s[i].getKind() != TypeKind.DECLARED || ((DeclaredType) s[i]).getTypeArguments().size() != 1) { ok = false; break; }
                String q = qname(s[i]); if (g == null) g = q; else if (!g.equals(q)) { ok = false; break; }
            }
            if (!ok || g == null || !isHost(g)) continue;
            boolean retT = true; int retSeen = 0; Set<Integer> paramT = new HashSet<>();
            for (int j = 0; j < n; j++) if (j != i) paramT.add(j);
            for (TypeMirror[] s : ev.sites) {
                TypeMirror a = ((DeclaredType) s[i]).getTypeArguments().get(0);
                if (a.getKind() != TypeKind.DECLARED) { retT = false; paramT.clear(); break; }
                if (s[n] != null) { retSeen++; if (!types.isSameType(boxed(s[n]), a)) retT = false; }
                for (Iterator<Integer> it = paramT.iterator(); it.hasNext(); ) { int j = it.next(); if (s[j] == null || !types.isAssignable(boxed(s[j]), a)) it.remove(); }
            }
            retT = retT && retSeen > 0 && !"void".equals(m.ret);
            if (!retT && paramT.isEmpty()) continue;
            m.typeParams = "<T>"; m.params.set(i, g + "<T>");
            if (retT) m.ret = "T";
            for (int j : paramT) m.params.set(j, "T");
            c.top().dirty = true; added++;
            return true;
        }
        return false;
    }

    /** Types the parameters of lambda arguments by the members the lambdas call on them. */
    void typeLambdas(C c, M m, Ev ev) {
        // Only raw functional parameters are typed. For each lambda parameter, the owners of the
        // member names used on it are merged, moving to a supertype whenever the current pick lies
        // below another owner; names owned by H give Consumer<H>, and a Function gets an extra ?
        // for its result. When no parameter gets an owner the type stays raw.
        for (Map.Entry<Integer, List<List<String>>> e : ev.lambdaUses.entrySet()) {
            int i = e.getKey(); if (i >= m.params.size()) continue;
            String p = m.params.get(i);
            if (p.contains("<")) continue;
            int n = switch (p) { case "java.util.function.Predicate", "java.util.function.Consumer", "java.util.function.Function" -> 1;
                case "java.util.function.BiPredicate", "java.util.function.BiConsumer", "java.util.function.BiFunction" -> 2; default -> 0; };
            if (n == 0 || e.getValue().size() < n) continue;
            List<String> owners = new ArrayList<>();
            for (int j = 0; j < n; j++) {
                String best = null;
                for (String mem : e.getValue().get(j)) {
                    Set<String> os = knownOwners.get(mem);
                    if (os == null) continue;
                    for (String o : os) if (best == null || sub(best, o)) best = o;
                }
                owners.add(best == null ? "java.lang.Object" : best);
            }
            if (owners.stream().allMatch(o -> o.equals("java.lang.Object"))) continue;
            String g = String.join(", ", owners) + (p.endsWith("Function") ? ", ?" : "");
            m.params.set(i, p + "<" + g + ">");
            c.top().dirty = true; added++;
        }
    }

    /**
     * Picks one type from the evidence in a fixed order: targets, then iter, bool, numeric, owners
     * of chained names, non-Object casts, and Object; void only for a statement when allowed.
     */
    String decide(Ev ev, boolean allowVoid) {
        if (!ev.notSub.isEmpty() && !ev.targets.isEmpty()) {
            // a value tested with `instanceof P p` has a static type above P
            List<String> keepS = new ArrayList<>(); List<TypeMirror> keepT = new ArrayList<>();
            for (int i = 0; i < ev.targets.size(); i++) { String t = ev.targets.get(i); boolean bad = false; for (String n : ev.notSub) if (sub(t, n)) bad = true; if (!bad) { keepS.add(t); keepT.add(ev.targetTypes.get(i)); } }
            // When every target is a subtype of an instanceof type, the answer is that type's
            // model superclass, or Object.
            if (keepS.isEmpty()) { String n = ev.notSub.iterator().next(); C nc = classes.get(n); return nc != null && nc.superclass != null ? nc.superclass.replaceAll("<.*>", "") : "java.lang.Object"; }
            ev.targets = keepS; ev.targetTypes = keepT;
        }
        if (!ev.targets.isEmpty()) {
            // most specific target: one assignable to all others
            String best = null;
            // A target assignable to all others is the most specific, and a non-Object one ends
            // the search; without one, the most frequent target wins.
            for (int i = 0; i < ev.targets.size(); i++) {
                TypeMirror ti = ev.targetTypes.get(i); boolean ok = true;
                for (int j = 0; j < ev.targets.size(); j++) if (!subT(ev.targets.get(i), ti, ev.targets.get(j), ev.targetTypes.get(j))) { ok = false; break; }
                if (ok) { best = ev.targets.get(i); if (!best.equals("java.lang.Object")) break; }
            }
            if (best == null) {
                Map<String, Integer> cnt = new HashMap<>();
                for (String t : ev.targets) cnt.merge(t, 1, Integer::sum);
                best = cnt.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
            }
            // An Object target gives way to chain and cast evidence.
            if (!best.equals("java.lang.Object") || (ev.chain.isEmpty() && ev.casts.isEmpty())) return best;
        }
        if (ev.iter != null) return "java.util.List<" + ev.iter + ">";
        if (ev.bool) return "boolean";
        if (ev.numeric != null) return ev.numeric;
        for (String member : ev.chain) {
            Set<String> os = knownOwners.get(member);
            if (os != null && !os.isEmpty()) return os.iterator().next();
        }
        for (String c : ev.casts) if (c != null && !c.equals("java.lang.Object")) return c;
        if (!ev.chain.isEmpty() || !ev.casts.isEmpty()) return "java.lang.Object";
        if (ev.stmt && allowVoid) return "void";
        return "java.lang.Object";
    }

    // ---------------------------------------------------------------- writing
    void write() throws IOException {
        // Generated methods now provided by hand code are dropped first, marking their files
        // dirty. Each dirty top-level class gives its file; a generated file is printed whole from
        // its first top-level class, and a hand file is spliced by rewriteHand.
        for (C c : classes.values()) for (Iterator<Map.Entry<String, List<M>>> it = c.methods.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, List<M>> e = it.next();
            if (handHas(c, e.getKey())) { it.remove(); c.top().dirty = true; }
        }
        Map<Path, List<C>> byFile = new LinkedHashMap<>();
        for (C c : classes.values()) if (c.outer == null && c.dirty) byFile.computeIfAbsent(c.file, k -> new ArrayList<>()).add(c);
        for (C c : classes.values()) if (c.outer != null && c.top().dirty) byFile.computeIfAbsent(c.top().file, k -> new ArrayList<>());
        for (Map.Entry<Path, List<C>> e : byFile.entrySet()) {
            List<C> tops = classes.values().stream().filter(c -> c.outer == null && c.file.equals(e.getKey())).collect(Collectors.toList());
            if (tops.isEmpty()) continue;
            C top = tops.get(0);
            if (!top.hand) {
                StringBuilder sb = new StringBuilder();
                sb.append(HEADER).append('\n');
                if (!top.pkg.isEmpty()) sb.append("package ").append(top.pkg).append(";\n\n");
                printClass(sb, top, "", true);
                Files.createDirectories(e.getKey().getParent());
                Files.writeString(e.getKey(), sb.toString());
            } else {
                String src = Files.readString(e.getKey());
                // rewrite the region of every class of the file (deepest first, by text position)
                src = rewriteHand(src, top);
                Files.writeString(e.getKey(), src);
            }
        }
    }

    /**
     * The current text is parsed again, without analysis, to get positions; edits are collected as
     * start and end offsets with replacement text and applied from the highest start down so
     * earlier offsets stay valid.
     */
    String rewriteHand(String src, C top) {
        // parse positions again for this file
        JavaCompiler jc = ToolProvider.getSystemJavaCompiler();
        JavacTask t = (JavacTask) jc.getTask(null, null, null, List.of("-proc:none"), null, List.of(new SimpleJavaFileObject(top.file.toUri(), JavaFileObject.Kind.SOURCE) {
            @Override public CharSequence getCharContent(boolean b) { return src; }
        }));
        CompilationUnitTree cu;
        try { cu = t.parse().iterator().next(); } catch (IOException ex) { throw new UncheckedIOException(ex); }
        SourcePositions sp = Trees.instance(t).getSourcePositions();
        List<int[]> edits = new ArrayList<>(); List<String> texts = new ArrayList<>();
        new TreePathScanner<Void, String>() {
            @Override public Void visitClass(ClassTree ct, String outerFqn) {
                String fqn = (outerFqn == null ? top.pkg + "." : outerFqn + ".") + ct.getSimpleName();
                C c = classes.get(fqn);
                // Classes absent from the model are left alone, including their nested classes.
                if (c == null) return null;
                int s = (int) sp.getStartPosition(cu, ct), e = (int) sp.getEndPosition(cu, ct);
                String body = src.substring(s, e);
                int i = body.lastIndexOf(BEGIN), j = body.lastIndexOf(END);
                boolean hasRegion = i >= 0 && j > i;
                // nested hand classes get their own regions; skip members inside the region (they are regenerated)
                TreePath here = getCurrentPath();
                // Nested classes outside the region are visited for their own regions; ones inside
                // it are printed again as part of the region text.
                for (Tree m : ct.getMembers()) if (m instanceof ClassTree inner) {
                    long ms = sp.getStartPosition(cu, m);
                    if (!(hasRegion && ms > s + i && ms < s + j)) scan(new TreePath(here, inner), fqn);
                }
                if (c.handSuper != null || !c.handIfaces.isEmpty()) {
                    // The header is found by keyword and simple name; a type parameter list after
                    // the name is skipped by counting angle brackets, so insertions go after it.
                    Matcher hm = Pattern.compile("\\b(class|interface|enum|record)\\s+" + Pattern.quote(c.simple) + "\\b").matcher(body);
                    if (hm.find()) {
                        int pos = s + hm.end();
                        if (!ct.getTypeParameters().isEmpty()) { int d = 0; int k = pos; while (k < src.length()) { char ch = src.charAt(k); if (ch == '<') d++; if (ch == '>') { d--; if (d == 0) { k++; break; } } k++; } pos = k; }
                        // extends is inserted only for a class without one.
                        if (c.handSuper != null && ct.getExtendsClause() == null && c.kind.equals("class")) { edits.add(new int[]{pos, pos}); texts.add(" extends " + c.handSuper); }
                        if (!c.handIfaces.isEmpty()) {
                            List<? extends Tree> impl = ct.getImplementsClause();
                            String list = String.join(", ", c.handIfaces);
                            // New interfaces are appended to an existing implements list;
                            // otherwise an interface gets extends or extends its extends list, and
                            // a class gets implements after its extends clause or header.
                            if (!impl.isEmpty()) { int ip = (int) sp.getEndPosition(cu, impl.get(impl.size() - 1)); edits.add(new int[]{ip, ip}); texts.add(", " + list); }
                            else {
                                int ip = ct.getExtendsClause() != null ? (int) sp.getEndPosition(cu, ct.getExtendsClause()) : pos;
                                if (c.kind.equals("interface") && ct.getExtendsClause() == null) { edits.add(new int[]{ip, ip}); texts.add(" extends " + list); }
                                else if (c.kind.equals("interface")) { edits.add(new int[]{ip, ip}); texts.add(", " + list); }
                                else { edits.add(new int[]{ip, ip}); texts.add(" implements " + list); }
                            }
                        }
                    }
                }
                StringBuilder sb = new StringBuilder();
                String ind = "    ".repeat(depth(c) + 1);
                printMembers(sb, c, ind, true);
                boolean any = sb.length() > 0;
                // An existing region is replaced whole, markers included, or removed when nothing
                // is left to print; otherwise a new region goes before the class's closing brace,
                // indented by nesting depth.
                if (hasRegion) { edits.add(new int[]{s + i, s + j + END.length()}); texts.add(any ? BEGIN + "\n" + sb + ind + END : ""); }
                else if (any) { int close = s + body.lastIndexOf('}'); edits.add(new int[]{close, close}); texts.add(ind + BEGIN + "\n" + sb + ind + END + "\n" + "    ".repeat(depth(c))); }
                return null;
            }
        }.scan(new TreePath(cu), null);
        // apply from the end
        Integer[] idx = new Integer[edits.size()];
        for (int k = 0; k < idx.length; k++) idx[k] = k;
        // Sorted by start offset, highest first.
        Arrays.sort(idx, (a, b) -> edits.get(b)[0] - edits.get(a)[0]);
        StringBuilder out = new StringBuilder(src);
        for (int k : idx) out.replace(edits.get(k)[0], edits.get(k)[1], texts.get(k));
        return out.toString();
    }

    int depth(C c) { int d = 0; for (C x = c.outer; x != null; x = x.outer) d++; return d; }

    /**
     * Type parameter names by index: 0 is T, 1 is U, and so on, up to 26.
     */
    static final String TP = "TUVWXYZABCDEFGHIJKLMNOPQRS";
    /**
     * Nested types are static except inside an interface, where they are implicitly static. A
     * generic superclass written without arguments gets the class's own type parameters passed on,
     * padded with Object: class B<T, U> whose superclass A has one parameter prints extends A<T>.
     */
    void printClass(StringBuilder sb, C c, String ind, boolean top) {
        sb.append(ind).append("public ");
        if (!top && c.isStatic && !(c.outer != null && c.outer.kind.equals("interface"))) sb.append("static ");
        switch (c.kind) {
            case "interface" -> sb.append("interface ");
            case "enum" -> sb.append("enum ");
            case "annotation" -> sb.append("@interface ");
            default -> sb.append("class ");
        }
        sb.append(c.simple);
        if (c.typeParams > 0 && !c.kind.equals("enum") && !c.kind.equals("annotation")) {
            sb.append('<');
            for (int i = 0; i < c.typeParams; i++) { if (i > 0) sb.append(", "); sb.append(TP.charAt(i)); }
            sb.append('>');
        }
        if (c.superclass != null && c.kind.equals("class")) {
            sb.append(" extends ").append(c.superclass);
            C sc = classes.get(c.superclass.replaceAll("<.*>", ""));
            if (sc != null && sc.typeParams > 0 && c.typeParams > 0 && !c.superclass.contains("<")) {
                sb.append('<');
                for (int i = 0; i < sc.typeParams; i++) { if (i > 0) sb.append(", "); sb.append(i < c.typeParams ? String.valueOf(TP.charAt(i)) : "java.lang.Object"); }
                sb.append('>');
            }
        }
        if (!c.interfaces.isEmpty() && !c.kind.equals("annotation")) sb.append(c.kind.equals("interface") ? " extends " : " implements ").append(String.join(", ", c.interfaces));
        sb.append(" {\n");
        String mi = ind + "    ";
        if (c.kind.equals("enum")) {
            // Enum constants come first; the semicolon keeps the body legal even with no
            // constants.
            sb.append(mi).append(String.join(", ", c.enumConsts)).append(";\n");
        }
        if (c.kind.equals("annotation")) {
            // Each annotation element gets a default, so uses that omit it still compile.
            for (Map.Entry<String, String> e : c.annoElems.entrySet()) sb.append(mi).append(e.getValue()).append(' ').append(e.getKey()).append("() default ").append(annoDefault(e.getValue())).append(";\n");
        }
        printMembers(sb, c, mi, false);
        sb.append(ind).append("}\n");
    }

    /**
     * Defaults: {} for arrays, false, 0, the empty string, or the first constant of a modelled
     * enum.
     */
    String annoDefault(String t) {
        if (t.endsWith("[]")) return "{}";
        return switch (t) { case "boolean" -> "false"; case "int", "long", "short", "byte", "float", "double", "char" -> "0"; case "java.lang.String" -> "\"\""; default -> classes.containsKey(t) && classes.get(t).kind.equals("enum") && !classes.get(t).enumConsts.isEmpty() ? t + "." + classes.get(t).enumConsts.iterator().next() : "null"; };
    }

    /**
     * region is true when printing into a hand file's marker region, false for a generated class.
     */
    void printMembers(StringBuilder sb, C c, String mi, boolean region) {
        boolean itf = c.kind.equals("interface");
        for (F f : c.fields.values()) {
            if (c.enumConsts.contains(f.name)) continue;
            String ty = f.type == null ? "java.lang.Object" : f.type;
            sb.append(mi);
            if (!itf) sb.append("public ");
            if (f.stat || itf) sb.append("static ");
            sb.append(ty).append(' ').append(f.name);
            // Interface fields are implicitly static and final and need a value; static fields of
            // generated classes get one too, region fields don't.
            if (itf || (f.stat && !region)) sb.append(" = ").append(defaultValue(ty));
            sb.append(";\n");
        }
        String delegate = "{}";
        // With hand constructors but no hand no-arg one, generated constructors in the region
        // delegate to the shortest hand constructor with cast default arguments, and the casts
        // pick that overload even for null. For hand parameters (int, String) the body is {
        // this((int) 0, (String) null); }.
        if (region && c.handCtorParams != null && !c.hasNoArg) delegate = "{ this(" + c.handCtorParams.stream().map(p -> isPrim(p) ? (p.equals("boolean") ? "false" : "(" + p + ") 0") : "(" + p + ") null").collect(Collectors.joining(", ")) + "); }";
        if (!c.kind.equals("interface") && !c.kind.equals("annotation")) for (M x : c.ctors) {
            // Enum constructors get no modifier; one whose parameters equal the shortest hand
            // constructor's gets an empty body.
            sb.append(mi).append(c.kind.equals("enum") ? "" : x.vis + " ").append(c.simple).append('(').append(params(x)).append(") ").append(x.params.equals(c.handCtorParams) ? "{}" : delegate).append("\n");
        }
        // Generated constructors have empty bodies and call super() implicitly, so a generated
        // class with constructors but no no-arg one also gets a protected no-arg constructor for
        // generated subclasses.
        if (!c.ctors.isEmpty() && c.ctors.stream().noneMatch(x -> x.params.isEmpty()) && c.kind.equals("class") && !region) sb.append(mi).append("protected ").append(c.simple).append("() {}\n");
        // In a region the no-arg constructor is added when needNoArg asks for it or other
        // constructors are generated, and it delegates like them.
        if (region && (c.needNoArg || !c.ctors.isEmpty()) && !c.hasNoArg && c.kind.equals("class") && c.ctors.stream().noneMatch(x -> x.params.isEmpty())) sb.append(mi).append("protected ").append(c.simple).append("() ").append(delegate).append("\n");
        if (c.kind.equals("annotation")) return;
        for (List<M> ms : c.methods.values()) for (M x : ms) {
            String ret = x.ret == null ? "void" : x.ret;
            sb.append(mi);
            // Abstract interface methods get no body; other interface methods become static or
            // default, and class methods get a body returning the default value of their return
            // type.
            if (itf && x.isAbstract && !x.stat) {
                if (!x.typeParams.isEmpty()) sb.append(x.typeParams).append(' ');
                sb.append(ret).append(' ').append(x.name).append('(').append(params(x)).append(");\n");
                continue;
            }
            if (itf) { sb.append(x.stat ? "static " : "default "); }
            else sb.append(x.vis).append(' ').append(x.stat ? "static " : "");
            if (!x.typeParams.isEmpty()) sb.append(x.typeParams).append(' ');
            sb.append(ret).append(' ').append(x.name).append('(').append(params(x)).append(") {");
            if (!ret.equals("void")) sb.append(" return ").append(defaultValue(ret)).append("; ");
            sb.append("}\n");
        }
        for (C n : c.nested.values()) if (!n.handDecl) printClass(sb, n, mi, false);
    }

    String params(M x) {
        StringBuilder sb = new StringBuilder();
        // Parameters are named a0, a1 and so on by position.
        for (int i = 0; i < x.params.size(); i++) { if (i > 0) sb.append(", "); sb.append(x.params.get(i)).append(" a").append(i); }
        return sb.toString();
    }

    /**
     * A literal valid for the type: false, zero of the right kind, or null for any reference type.
     */
    static String defaultValue(String t) {
        return switch (t) {
            case "boolean" -> "false";
            case "int", "short", "byte", "char" -> "0";
            case "long" -> "0L";
            case "float" -> "0.0F";
            case "double" -> "0.0";
            default -> (t.equals("byte") ? "0" : "null");
        };
    }
}
