package com.alvidor.client.dev.trailer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One scripted take, parsed from a trailer JSON file. A trailer is a list of shots; each shot is
 *  recorded with one camera move for `duration` seconds. */
public final class TrailerShot {

    /**
     * Gson uses the no-arg constructor, so fields missing from the JSON keep these defaults.
     */
    public static final class Settings {
        /**
         * Odd sizes are allowed; FrameEncoder crops them to even.
         */
        public int width = 1920;
        public int height = 1080;
        public int fps = 60;
        public int crf = 14;
        public float renderScale = 1f;   // render scale factor (1 = native)
        public boolean jitter = true;    // sub-pixel camera jitter
        public int renderDistance = 0;
        public String outDir = "";
        public int preset = 4;
        public String x264Preset = "slow";
        /** Graphics overrides, key -> value. */
        public Map<String, String> gfx = new LinkedHashMap<>();
        public float roll = 0f;          // camera roll, degrees
        /**
         * If this file does not exist, captions are skipped.
         */
        public String font = "/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf";
    }

    /** Where the shot's scenery is taken from. */
    public static final class Place {
        public String mode = "here";
        public String city;
        public String biome;
        public List<String> landmark = new ArrayList<>();
        public int x;
        public int z;
        public float yaw;
        public double offset;
    }

    /** One camera keyframe; positions are anchor-local (rotated by the anchor's yaw). */
    public static final class Key {
        /**
         * CameraRig finds the segment by scanning forward, so keys should be in ascending t.
         */
        public double t;
        public double f, r, u;          // forward, right, up — offset from the camera anchor
        /**
         * These are boxed so an absent value is null. Each value is interpolated only when both
         * neighbouring keys set it.
         */
        public Float yaw, pitch, fov;    // null yaw -> CameraRig aims at the focus instead
    }

    /** One entry of the speed timeline. */
    public static final class Speed {
        public double t;      // where this rate starts
        public double s = 1;  // playback rate multiplier
    }

    /** The camera for a scene. */
    public static final class Cam {
        public String type = "orbit";      // orbit | path
        public String focus = "mobs";
        public String relative = "";
        public double focusForward = 0;
        public String pick = "";
        public String space = "anchor";
        /**
         * radius is the horizontal distance from the focus; height is added to the focus y.
         */
        public double radius = 20;
        public double height = 8;
        public double degrees = 120;       // how far round the orbit sweeps over the shot
        public double startDeg = 0;
        public double focusY = 1.5;        // height of the aim point above the focus
        public float fov = 70;
        public double eye = 0;
        public double bob = 0;
        public List<Key> keys = new ArrayList<>();
    }

    /** A command fired at time `t` into the shot. */
    public static final class Later {
        public double t;
        public String cmd;
    }

    public String name = "shot";
    public String group = "";
    public boolean lateSetup = false;
    public boolean siegeAim = false;
    public double observerAt = 0.5;
    public int renderDistance = 0;
    public boolean prefly = true;
    public boolean killStorms = true;
    public List<Later> later = new ArrayList<>();
    public List<Later> waitCmds = new ArrayList<>();
    public int waitMax = 2400;
    public double hitCameraAt = 0;
    public boolean autoShake = false;
    public static final class Stone {
        public double t;
        public double ahead;
        public double right;
        public double dy;
    }
    public List<Stone> stones = new ArrayList<>();
    public double stoneLoft = 52;
    public double stoneDist = 130;
    public boolean liveObserver = false;
    /**
     * A blank caption produces only the clean cut.
     */
    public String caption = "";
    public Place place = new Place();
    public long time = 6000;
    public String weather = "clear";
    public List<String> setup = new ArrayList<>();
    public String startWhen = "warmup";
    public List<Speed> slowmo = new ArrayList<>();
    public int warmup = 100;
    /**
     * This is also used as the clip length for the caption fade-out.
     */
    public double duration = 10;            // seconds recorded for the move
    public Cam camera = new Cam();

    /**
     * Inside TrailerShot, File means this class, not java.io.File.
     */
    public static final class File {
        public Settings settings = new Settings();
        public List<TrailerShot> shots = new ArrayList<>();
    }

    /** Parse a trailer JSON; missing sections get their defaults. */
    public static File load(Path path) throws IOException {
        // Lenient mode accepts some non-standard JSON in hand-written trailer files.
        Gson gson = new GsonBuilder().setLenient().create();
        File f = gson.fromJson(Files.readString(path), File.class);
        // An explicit null in the JSON would otherwise override the field default.
        if (f.settings == null) f.settings = new Settings();
        if (f.shots == null) f.shots = new ArrayList<>();
        return f;
    }
}
