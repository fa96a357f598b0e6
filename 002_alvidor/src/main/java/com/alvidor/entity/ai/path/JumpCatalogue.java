package com.alvidor.entity.ai.path;

import java.util.ArrayList;
import java.util.List;

/**
 * Каталог прыжков: какие клетки приземления достижимы разбегом и прыжком,
 * посчитано симуляцией физики движения для заданной скорости, размера хитбокса и потолка.
 */
public final class JumpCatalogue {

    /** Запас скорости: прыжок должен удаваться и на 92% скорости. */
    public static final double MARGIN = 0.92;
    /**
     * Speeds are rounded to multiples of SPEED_STEP, so 0.301 and 0.309 share the catalogue for
     * 0.30.
     */
    public static final double SPEED_STEP = 0.02;
    /**
     * Offsets must stay within -16..15 for pack; the reach of 6 keeps them there.
     */
    public static final int MAX_REACH = 6;

    /** На сколько блоков вверх можно запрыгнуть. */
    public static final int MAX_UP = 1;

    /** На сколько блоков вниз можно спрыгнуть. */
    public static final int MAX_DOWN = 4;
    public static final int MAX_RUNUP = 3;  // наибольший разбег в клетках

    /** 8 направлений разбега, включая диагонали. */
    public static final int[] DIR_X = { 1, 1, 0, -1, -1, -1,  0, 1 };
    /**
     * DIR_X[d] and DIR_Z[d] form one direction, and Jump.dir stores the index d.
     */
    public static final int[] DIR_Z = { 0, 1, 1,  1,  0, -1, -1, -1 };

    /** Заранее посчитанный прыжок: направление, разбег, темп, задержка курса, смещение приземления,
        длительность и клетки, которые хитбокс проходит (sweep) и задевает ногами после приземления (tail). */
    public record Jump(int dir, int runup, int pace, int hold,
                int dx, int dy, int dz, int ticks, int[] sweep, int[] tail) {}

    /** Темпы разбега относительно полной скорости. */
    public static final double[] PACES = { 1.0, 0.7, 0.45 };

    /** Сколько тиков полёта держим курс по линии разбега, прежде чем тянуться к цели. */
    public static final int[] HOLDS = { 0, 4, 7, 10 };

    /** Каталоги по скорости, размеру хитбокса и потолку: каждый считается один раз. */
    private static final java.util.concurrent.ConcurrentHashMap<Long, JumpCatalogue> BY_SPEED
        = new java.util.concurrent.ConcurrentHashMap<>();

    public static JumpCatalogue forSpeed(double speed, double width, double height) {
        return forSpeed(speed, width, height, 0);
    }

    /** С учётом потолка: ceiling — высота свода над стартом, 0 — свода нет. */
    public static JumpCatalogue forSpeed(double speed, double width, double height, int ceiling) {
        int q = (int) Math.round(speed / SPEED_STEP);
        // For width 0.6 and height 1.95: 12 * 1000 + 39 = 12039. This stays unambiguous only while
        // height * 20 is below 1000.
        long hk = Math.round(width * 20) * 1000L + Math.round(height * 20);
        // The ceiling occupies the low 4 bits, so only values 0..15 map to distinct keys.
        long key = (q * 100_000L + hk) * 16 + ceiling;
        // The catalogue is built for the rounded speed q * SPEED_STEP, not the speed asked for.
        // Other callers wanting the same key wait while it is being built.
        return BY_SPEED.computeIfAbsent(key, k -> new JumpCatalogue(q * SPEED_STEP, width, height, ceiling));
    }

    /**
     * Заранее строит каталоги для типичных скоростей в фоновом потоке с низким приоритетом.
     */
    public static void prewarm() {
        Thread t = new Thread(() -> {
            for (double base : new double[] { 0.33, 0.22, 0.35 })
            for (double skill : new double[] { 1.0, 1.2, 1.5, 2.1 }) {
                // For base 0.33 and skill 1.0 the speed is about sqrt(0.13) ≈ 0.36, giving q = 18.
                // These catalogues use width 0.6, height 1.95 and no ceiling.
                forSpeed(Math.sqrt(base * 1.3 * skill * 0.3030302822589874), 0.6, 1.95);
        } }, "AlviDor-JumpCatalogue");
        // As a daemon the thread does not keep the JVM alive at shutdown.
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    private final Jump[][] byLanding; // key(dx,dy,dz) -> прыжки в эту клетку, лучший первым
    public final double speed;
    public final int count;
    public final int reach; // наибольшее горизонтальное смещение среди найденных прыжков
    public final int ceiling; // потолок, под который строился каталог
    public final int[][] landings; // смещения приземлений по возрастанию горизонтального расстояния

    public static int key(int dx, int dy, int dz) {
        // dx is the most significant part, then dy, then dz, which gives 13 * 6 * 13 = 1014 slots.
        // key(0,0,0) = (6 * 6 + 4) * 13 + 6 = 526.
        return ((dx + MAX_REACH) * (MAX_UP + 1 + MAX_DOWN) + (dy + MAX_DOWN)) * (2 * MAX_REACH + 1) + (dz + MAX_REACH);
    }

    /** Клетка в одном int: по 5 бит на ось со смещением 16. */
    public static int pack(int x, int y, int z) { return (x + 16) << 10 | (y + 16) << 5 | (z + 16); }
    /**
     * These undo pack. For example pack(1,0,-1) = 17 << 10 | 16 << 5 | 15 = 17935. ux needs no
     * mask because x sits in the top bits.
     */
    public static int ux(int p) { return (p >> 10) - 16; }
    public static int uy(int p) { return ((p >> 5) & 31) - 16; }
    public static int uz(int p) { return (p & 31) - 16; }

    /** Прыжки в клетку (dx,dy,dz), лучший первым, или null, если их нет. */
    public Jump[] at(int dx, int dy, int dz) {
        // An offset outside the catalogue's range reads the same as a cell with no jumps.
        if (Math.abs(dx) > MAX_REACH || Math.abs(dz) > MAX_REACH || dy > MAX_UP || dy < -MAX_DOWN) return null;
        return byLanding[key(dx, dy, dz)];
    }

    /** Кэш прыжков этого каталога. */
    final JumpCache cache = new JumpCache();

    private JumpCatalogue(double speed, double width, double height, int ceiling) {
        this.speed = speed;
        this.ceiling = ceiling;
        int span = 2 * MAX_REACH + 1;
        List<Jump>[] landingLists = new List[span * span * (MAX_UP + 1 + MAX_DOWN)];
        int total = 0, far = 0;

        for (int d = 0; d < DIR_X.length; d++) {
            double rx = DIR_X[d], rz = DIR_Z[d];
            double rl = Math.sqrt(rx * rx + rz * rz);
            for (int dx = -MAX_REACH; dx <= MAX_REACH; dx++)
            for (int dz = -MAX_REACH; dz <= MAX_REACH; dz++) {
                // Cells with a Chebyshev distance below 2 are skipped.
                if (Math.max(Math.abs(dx), Math.abs(dz)) < 2) continue; // соседние клетки — обычный шаг, не прыжок

                // For the diagonal (1,1) and target (3,1): along = 4/√2 ≈ 2.83 and side = 2/√2 ≈
                // 1.41, which is within 0.75 * 2.83 + 0.01.
                double along = (dx * rx + dz * rz) / rl;
                double side = Math.abs(dx * rz - dz * rx) / rl;
                if (along < 1) continue;      // меньше клетки вперёд по направлению разбега
                if (side > along * 0.75 + 0.01) continue; // слишком далеко вбок от направления разбега

                for (int dy = MAX_UP; dy >= -MAX_DOWN; dy--) {
                    for (int hd = 0; hd < HOLDS.length; hd++) {
                        // With side below 0.5 only hold 0 is tried.
                        if (hd > 0 && side < 0.5) continue; // цель почти на линии разбега — задержка курса не нужна
                        // Берём самый короткий разбег и первый подходящий темп. Прыжок должен удаваться
                        // и с запасом скорости, и при запоздалом старте.
                        runup: for (int r = 0; r <= MAX_RUNUP; r++)
                        for (int pc = 0; pc < PACES.length; pc++) {
                            double sp = speed * PACES[pc];
                            Sim full = simulate(sp, d, r, dx, dy, dz, width, height, 1.0, ceiling, HOLDS[hd]);
                            // A jump is kept only if it passes at full speed, at MARGIN speed and
                            // with the LATE start. Only the full-speed run's ticks and cells are
                            // stored.
                            if (full == null || simulate(sp, d, r, dx, dy, dz, width, height, MARGIN, ceiling, HOLDS[hd]) == null
                                || simulate(sp, d, r, dx, dy, dz, width, height, 1.0, ceiling, HOLDS[hd], LATE) == null) continue;
                            int k = key(dx, dy, dz);
                            if (landingLists[k] == null) landingLists[k] = new ArrayList<>();
                            landingLists[k].add(new Jump(d, r, pc, hd, dx, dy, dz, full.ticks, full.sweep, full.tail));
                            total++;
                            far = Math.max(far, Math.max(Math.abs(dx), Math.abs(dz)));
                            // This leaves both the runup and pace loops. Each direction, dy, hold
                            // and cell keeps at most one jump: the shortest runup, and within it
                            // the first pace that passes.
                            break runup;
                        }
                    }
                }
            }
        }

        byLanding = new Jump[span * span * (MAX_UP + 1 + MAX_DOWN)][];
        java.util.List<int[]> offs = new java.util.ArrayList<>();
        for (int i = 0; i < landingLists.length; i++)
            if (landingLists[i] != null) {
                // Each runup cell is weighted as 4 ticks. The sort is stable, so ties keep their
                // generation order.
                landingLists[i].sort((a, b) -> Integer.compare(a.ticks + a.runup * 4, b.ticks + b.runup * 4));
                byLanding[i] = landingLists[i].toArray(new Jump[0]);
                // `landings` gets one entry per reachable cell, taken from its best jump.
                Jump j = byLanding[i][0]; offs.add(new int[] { j.dx, j.dy, j.dz });
            }
        offs.sort((a, b) -> Integer.compare(a[0] * a[0] + a[2] * a[2], b[0] * b[0] + b[2] * b[2]));
        landings = offs.toArray(new int[0][]);
        this.count = total;
        this.reach = far;
    }

    public record Sim(int ticks, int[] sweep, int[] tail) {}

    /** Покадровый вывод симуляции для отладки. */
    public static boolean TRACE = false;

    /** На сколько блоков позже обычного начинается разбег при проверке запоздалого прыжка. */
    public static final double LATE = 0.15;

    public static Sim simulate(double speed, int dir, int r, int ldx, int ldy, int ldz,
                        double width, double height, double speedFactor) {
        return simulate(speed, dir, r, ldx, ldy, ldz, width, height, speedFactor, 0, 0);
    }

    public static Sim simulate(double speed, int dir, int r, int ldx, int ldy, int ldz,
            double width, double height, double speedFactor, int ceiling, int hold) {
        return simulate(speed, dir, r, ldx, ldy, ldz, width, height, speedFactor, ceiling, hold, 0.0);
    }

    /** Разбег r клеток в направлении dir и прыжок в клетку (ldx,ldy,ldz) относительно края разбега.
     *  Возвращает длительность и задетые клетки или null, если прыжок не удался. */
    public static Sim simulate(double speed, int dir, int r, int ldx, int ldy, int ldz,
            double width, double height, double speedFactor, int ceiling, int hold, double late) {
        double s = speed * speedFactor;
        double hw = width / 2;

        int rx = DIR_X[dir], rz = DIR_Z[dir];
        float yaw = JumpPhysics.yawOf(rx, rz);
        double fx = JumpPhysics.fwdX(yaw), fz = JumpPhysics.fwdZ(yaw);
        double a = JumpPhysics.groundAccel(s);

        double tx = ldx + 0.5, tz = ldz + 0.5; // центр клетки приземления
        double topY = ldy;

        // Старт — центр дальней клетки разбега, сдвинутый назад на late.
        double rl0 = Math.sqrt(rx * rx + rz * rz);
        // The start is pulled back by `late` along the unit direction, so a diagonal moves late/√2
        // on each axis.
        double px = -r * rx + 0.5 - (rx / rl0) * late, py = 0, pz = -r * rz + 0.5 - (rz / rl0) * late;
        double sx0 = -r * rx + 0.5, sz0 = -r * rz + 0.5; // курс в полёте считается от несдвинутого старта
        int airT = 0;

        // вертикальная скорость стоящего на земле
        double vx = 0, vz = 0, vy = -0.0784;
        // The vy above is (0 - GRAVITY) * Y_DRAG = -0.0784, what one tick of gravity leaves on
        // ground.
        boolean onGround = true;
        boolean jumped = false, landed = false;
        boolean overLanding = false; int landTicks = 0;
        java.util.HashSet<Integer> sweep = new java.util.HashSet<>();
        java.util.HashSet<Integer> tail = new java.util.HashSet<>();

        // A jump that has not settled within 80 ticks counts as failed.
        for (int t = 0; t < 80; t++) {
            if (TRACE) System.out.printf("  t%d pos=(%.2f,%.2f,%.2f) v=(%.3f,%.3f,%.3f) %s%n",
                t, px, py, pz, vx, vy, vz, onGround ? (jumped ? "земля" : "разбег") : "воздух");
            // Once the centre is over the landing cell, overLanding stays true.
            if (jumped && px >= ldx && px < ldx + 1 && pz >= ldz && pz < ldz + 1) overLanding = true;
            // До площадки копим весь объём хитбокса; над ней — только столб площадки, а ноги — в хвост.
            if (!overLanding) addSweep(sweep, px, py, pz, hw, height);
            else { addColumn(sweep, py, height, ldx, ldz); addFeet(tail, px, py, pz, hw); }

            // The takeoff test uses the whole hitbox, so the jump starts when no part of the box
            // would still touch a runway cell.
            if (onGround && !jumped) {
                double nx = px + vx + fx * a, nz = pz + vz + fz * a;
                // следующий шаг сойдёт с разбега — прыгаем
                if (!onRunway(nx, nz, hw, rx, rz, r)) {
                    vy = JumpPhysics.JUMP_VY;
                    vx += fx * JumpPhysics.SPRINT_BOOST;
                    vz += fz * JumpPhysics.SPRINT_BOOST;
                    jumped = true;
                }
            }

            double ax = 0, az = 0;
            boolean groundStart = onGround; // был ли этот тик на земле
            if (groundStart && !landed) {
                ax = fx * a; az = fz * a;      // тяга разбега
            } else if (!landed && !groundStart) {
                airT++;
                double[] aim = JumpPhysics.aimPoint(sx0, sz0, fx, fz, tx, tz, airT, hold);
                double[] push = JumpPhysics.airPush(px, py, pz, vx, vy, vz, aim[0], topY, aim[1]);
                ax = push[0]; az = push[1];
            }
            vx += ax; vz += az;

            double ny = py + vy;
            // The ceiling clamps the head to `ceiling` and stops the rise.
            boolean hitDown = false;
            // потолок обрезает подъём
            if (ceiling > 0 && vy > 0 && ny + height > ceiling) { ny = ceiling - height; vy = 0; }
            if (vy < 0) {
                double floor = floorUnder(px, pz, hw, rx, rz, r, ldx, ldz, ldy, py);
                // The body snaps to a floor only when falling through it this tick from at or
                // above it.
                if (ny <= floor && py >= floor - 1e-7) { ny = floor; hitDown = true; }
            }
            py = ny;
            double nx = px + vx, nz = pz + vz;
            // Touching the side of the landing pillar (top ldy) or of cell (0,0) (top 0) fails the
            // jump.
            if (hitsPillarSide(nx, py, nz, hw, height, ldx, ldz, ldy) || hitsPillarSide(nx, py, nz, hw, height, 0, 0, 0)) return null;
            px = nx; pz = nz;
            onGround = hitDown; if (hitDown) vy = 0;
            // Drag depends on whether the tick began on the ground.
            double drag = groundStart ? JumpPhysics.GROUND_DRAG : JumpPhysics.AIR_DRAG;
            vx *= drag; vz *= drag; vy = (vy - JumpPhysics.GRAVITY) * JumpPhysics.Y_DRAG;

            if (jumped && onGround) {
                // Landing back on the runway when ldy ≠ 0, or beside the cell, fails the jump.
                if (!landed) {
                    // приземлиться нужно ровно на уровень площадки и на неё саму
                    if (Math.abs(py - topY) > 1e-6 || !overlapsCell(px, pz, hw, ldx, ldz)) return null;
                    landed = true;
                }
                landTicks++;
                // соскользнул с площадки
                if (!overlapsCell(px, pz, hw, ldx, ldz)) return null;
                // The body must stay on the cell for 4 ground ticks, and those ticks are included
                // in `ticks`.
                if (landTicks >= 4) {
                    // в хвосте остаются только клетки, не попавшие в основной проход, и не сама площадка
                    tail.removeAll(sweep);
                    tail.remove(pack(ldx, ldy, ldz));
                    return new Sim(t + 1, sorted(sweep), sorted(tail));
                }
            }
            // A fall more than 2.5 blocks below the lower of 0 and ldy fails the jump.
            if (py < Math.min(0, ldy) - 2.5) return null; // сорвался
        }
        return null;
    }

    /** Все клетки, которые занимает хитбокс. */
    private static void addSweep(java.util.Set<Integer> sweep, double px, double py, double pz,
                                 double hw, double h) {
        // The ±0.001 keeps an edge lying exactly on a block line out of the next cell. With px =
        // 0.3 and hw = 0.3, x0 = x1 = 0.
        int x0 = (int) Math.floor(px - hw + 0.001), x1 = (int) Math.floor(px + hw - 0.001);
        int z0 = (int) Math.floor(pz - hw + 0.001), z1 = (int) Math.floor(pz + hw - 0.001);
        int y0 = (int) Math.floor(py + 0.001), y1 = (int) Math.floor(py + h - 0.001);
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) sweep.add(pack(x, y, z));
    }

    private static int[] sorted(java.util.Set<Integer> set) {
        int[] out = new int[set.size()]; int i = 0;
        for (int c : set) out[i++] = c; java.util.Arrays.sort(out); return out;
    }

    /** Только клетки на уровне ног хитбокса. */
    private static void addFeet(java.util.Set<Integer> sweep, double px, double py, double pz, double hw) {
        int x0 = (int) Math.floor(px - hw + 0.001), x1 = (int) Math.floor(px + hw - 0.001);
        int z0 = (int) Math.floor(pz - hw + 0.001), z1 = (int) Math.floor(pz + hw - 0.001);
        int y = (int) Math.floor(py + 0.001);
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++) sweep.add(pack(x, y, z));
    }

    /** Клетки по всей высоте хитбокса в одной колонке (cx,cz). */
    private static void addColumn(java.util.Set<Integer> sweep, double py, double h, int cx, int cz) {
        int y0 = (int) Math.floor(py + 0.001), y1 = (int) Math.floor(py + h - 0.001);
        for (int y = y0; y <= y1; y++) sweep.add(pack(cx, y, cz));
    }

    /** Касается ли хитбокс хоть одной клетки разбега. */
    private static boolean onRunway(double px, double pz, double hw, int rx, int rz, int r) {
        for (int k = 0; k <= r; k++)
            if (overlapsCell(px, pz, hw, -k * rx, -k * rz)) return true;
        return false;
    }

    private static boolean overlapsCell(double px, double pz, double hw, int cx, int cz) {
        // Because of the 1e-7 tolerance, boxes that merely touch at an edge do not overlap.
        return px + hw > cx + 1e-7 && px - hw < cx + 1 - 1e-7
            && pz + hw > cz + 1e-7 && pz - hw < cz + 1 - 1e-7;
    }

    /** Уровень пола под хитбоксом: разбег (0) или площадка приземления (ldy), если он не ниже их. */
    private static double floorUnder(double px, double pz, double hw,
                                     int rx, int rz, int r, int ldx, int ldz, int ldy, double py) {
        double best = Double.NEGATIVE_INFINITY;
        // The runway counts as floor only when the body is at or above 0.
        if (onRunway(px, pz, hw, rx, rz, r) && py >= -1e-7) best = 0;
        if (overlapsCell(px, pz, hw, ldx, ldz)) {
            if (py >= ldy - 1e-7) best = Math.max(best, ldy);
        }
        return best;
    }

    /** Упирается ли хитбокс в бок столба (cx,cz) высотой top. */
    private static boolean hitsPillarSide(double px, double py, double pz, double hw, double h,
                                           int cx, int cz, int top) {
        return py < top - 1e-7 && overlapsCell(px, pz, hw, cx, cz);
    }
}
