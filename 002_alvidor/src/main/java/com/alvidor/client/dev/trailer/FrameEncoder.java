package com.alvidor.client.dev.trailer;

import com.alvidor.AlviDor;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** Pipes rendered frames into one ffmpeg process per shot. Produces the clean cut and, when a caption
 *  is set, the captioned cut too — ffmpeg writes both outputs from the same input. */
final class FrameEncoder {
    private final File logFile;
    private final File txtFile;
    private final Process proc;
    private final OutputStream stdin;
    /** Frames waiting on the ffmpeg pipe, written out by the writer thread. */
    private final BlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(6);
    private final Thread writer;
    private volatile boolean failed;
    /**
     * This is compared by reference, so only this exact array ends the drain.
     */
    private static final byte[] END = new byte[0];

    /** Starts ffmpeg for a w×h clip at fps. H.264 wants even dimensions, so the frame is cropped to
     *  even width/height. Writes the clean take to base.mp4 and, when captioned, the text-burned cut
     *  to base_cap.mp4 in the same pass. */
    FrameEncoder(File dir, String base, TrailerShot.Settings s, String caption, double seconds) throws IOException {
        // Clearing the low bit rounds down to even: 1921 becomes 1920 and 1081 becomes 1080.
        int w = s.width & ~1, h = s.height & ~1;
        File clean = new File(dir, base + ".mp4");
        File cap = new File(dir, base + "_cap.mp4");
        // Without an existing font file, only the clean cut is written.
        boolean withCaption = caption != null && !caption.isBlank() && new File(s.font).isFile();

        // The input size is the full uncropped frame as pushed; the crop happens in the filter.
        List<String> cmd = new ArrayList<>(List.of(
                "ffmpeg", "-y", "-hide_banner", "-loglevel", "warning",
                "-f", "rawvideo", "-pix_fmt", "bgra", "-s", s.width + "x" + s.height,
                "-framerate", String.valueOf(s.fps), "-i", "-"));
        // convert to bt709 limited-range yuv420p and tag the output to match
        String base0 = "[0:v]crop=" + w + ":" + h
                + ",scale=out_color_matrix=bt709:out_range=tv,format=yuv420p";
        List<String> enc = List.of(
                "-c:v", "libx264", "-preset", s.x264Preset, "-crf", String.valueOf(s.crf),
                "-pix_fmt", "yuv420p", "-color_primaries", "bt709", "-color_trc", "bt709",
                "-colorspace", "bt709", "-color_range", "tv",
                "-movflags", "+faststart", "-r", String.valueOf(s.fps));

        if (withCaption) {
            // caption comes from a file, not the command line, so it can hold any text
            File txt = new File(dir, base + "_caption.txt");
            Files.writeString(txt.toPath(), caption);
            double d = seconds;
            // Example with d=10: hidden for 0–0.6 s, fades in until 1.2 s, holds until 9.2 s, then
            // fades to 0 at 10 s.
            String alpha = "if(lt(t,0.6),0,if(lt(t,1.2),(t-0.6)/0.6,"
                    + "if(lt(t," + (d - 0.8) + "),1,max(0,(" + d + "-t)/0.8))))";
            String draw = "drawtext=fontfile=" + filterPath(s.font) + ":textfile=" + filterPath(txt.getAbsolutePath())
                    + ":fontsize=" + h / 16 + ":fontcolor=white"
                    + ":x=(w-text_w)/2:y=h-h/6:box=1:boxcolor=black@0.4"
                    + ":boxborderw=" + (h / 60) + ":alpha='" + alpha + "'";
            // split feeds one decoded stream to both outputs. [a] is the clean cut and [c] is the
            // captioned one.
            cmd.addAll(List.of("-filter_complex", base0 + ",split[a][b];[b]" + draw + "[c]",
                    "-map", "[a]"));
            // Encoder options apply to the next output file only, so each output repeats them.
            cmd.addAll(enc);
            cmd.add(clean.getAbsolutePath());
            cmd.addAll(List.of("-map", "[c]"));
            cmd.addAll(enc);
            cmd.add(cap.getAbsolutePath());
        } else {
            cmd.addAll(List.of("-vf", base0));
            cmd.addAll(enc);
            cmd.add(clean.getAbsolutePath());
        }
        logFile = new File(dir, base + ".ffmpeg.log");
        // This is the same path the caption is written to, so finish can remove it.
        txtFile = new File(dir, base + "_caption.txt");
        ProcessBuilder pb = new ProcessBuilder(cmd);
        // All ffmpeg output goes to the log file, so an unread pipe cannot stall ffmpeg.
        pb.redirectErrorStream(true).redirectOutput(logFile);
        proc = pb.start();
        stdin = proc.getOutputStream();
        writer = new Thread(this::drain, "trailer-encoder");
        // As a daemon, the writer never keeps the JVM alive on exit.
        writer.setDaemon(true);
        writer.start();
    }

    /** Escapes a path for a drawtext option value inside a filter graph. */
    private static String filterPath(String p) {
        return "'" + p.replace("\\", "\\\\").replace(":", "\\:") + "'";
    }

    /** The single consumer of `queue` — pulls frames off and writes them to ffmpeg. */
    private void drain() {
        try {
            for (byte[] f; (f = queue.take()) != END; ) stdin.write(f);
        } catch (Exception e) {
            failed = true;
            AlviDor.LOGGER.error("[trailer] запись в ffmpeg оборвалась", e);
            // This also drops any frames still queued; push returns early once failed is set.
            queue.clear(); // unblock producers so the render can wind down promptly
        } finally {
            // Closing stdin is the end-of-input that makes ffmpeg finish the files.
            try { stdin.close(); } catch (IOException ignored) {}
        }
    }

    /** Hands a finished BGRA frame to the encoder. Blocks while the queue is full — that is the
     *  backpressure that keeps the render in step with what ffmpeg can encode. */
    void push(byte[] rgba) {
        // After a write failure, frames are dropped without blocking.
        if (failed) return;
        try { queue.put(rgba); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /** Drains the queue, closes the pipe and waits for ffmpeg. */
    boolean finish() {
        try {
            // END queues behind pending frames, so every frame is written before the pipe closes.
            queue.put(END);
            writer.join();
            // exitValue is only reached if ffmpeg exited within 120 s.
            boolean ok = proc.waitFor(120, TimeUnit.SECONDS) && proc.exitValue() == 0 && !failed;
            if (ok) { logFile.delete(); txtFile.delete(); } // keep them only when something failed
            return ok;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
