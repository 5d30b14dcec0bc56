import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import javax.imageio.ImageIO;
import javax.sound.midi.*;

/**
 * Writes the game's resources: the library r0 and the language files l0 (English), l1 (German).
 * Pictures are flat-colour placeholders, the tunes short melodies, the track comes from
 * track.txt and the texts from strings-*.txt.
 * Usage: java GenerateResources.java <dir with the text files> <output dir>
 */
public class GenerateResources {

    /** Units.frameSizes: per sprite (frameW<<16 | frameH, cols<<16 | rows); Units.spriteIds: its entry. */
    static int[] SIZES, IDS;

    /** Reads the int array that follows name in the source text. */
    static int[] table(String source, String name) {
        String list = source.substring(source.indexOf(name), source.indexOf('}', source.indexOf(name)));
        return Arrays.stream(list.substring(list.indexOf('{') + 1).split(",")).mapToInt(t -> Integer.parseInt(t.trim())).toArray();
    }

    /** 3x5 pixel digits 0-9, rows top to bottom. */
    static final String[] DIGITS = {"111101101101111", "010110010010111", "111001111100111",
        "111001111001111", "101101111001001", "111100111001111", "111100111101111",
        "111001010010010", "111101111101111", "111101111001111"};

    /** Tunes: MIDI note:length in eighths (note 0 is a rest), bars split by |. */
    static final String MENU_TUNE = "60:2 64:2 67:2 64:2 | 65:2 69:2 67:4 | 64:2 67:2 72:2 67:2 | 65:2 62:2 60:4";
    static final String WORLD_TUNE = "67:1 67:1 71:1 74:1 76:2 74:2 | 72:1 71:1 69:1 67:1 69:2 0:2"
        + " | 67:1 71:1 74:1 79:1 78:2 76:2 | 74:1 72:1 71:1 69:1 67:4";

    public static void main(String[] args) throws Exception {
        Path src = Paths.get(args[0]), out = Paths.get(args[1]);
        Files.createDirectories(out);
        String units = new String(Files.readAllBytes(src.resolve("../main/java/Units.java")), StandardCharsets.UTF_8);
        SIZES = table(units, "frameSizes = new int[]");
        IDS = table(units, "spriteIds = new int[]");

        byte[][] e = new byte[67][];
        e[0] = png(note());
        e[1] = png(arrows());
        e[2] = e[5] = new byte[0];
        e[3] = png(pause());
        e[4] = png(picture(96, 64, 0x66aaee, 0x55aa33));
        e[6] = png(picture(96, 64, 0x332266, 0xcc6633));
        for (int s = 0; s < IDS.length; s++) e[IDS[s]] = png(sprite(s));
        e[59] = png(patch(0x224488, 0xddeeff));
        e[60] = png(patch(0x884422, 0xffcc66));
        e[61] = png(patch(0x226633, 0x99dd88));
        e[62] = png(picture(64, 48, 0x99ccff, 0x3388cc));
        e[63] = png(picture(64, 48, 0xffdd99, 0xcc3366));
        e[64] = midi(MENU_TUNE, 110, 0);
        e[65] = midi(WORLD_TUNE, 140, 80);
        e[66] = track(Files.readAllLines(src.resolve("track.txt"), StandardCharsets.UTF_8));

        // r0: 67 entry offsets and the file's end (all counted from the file start), then the data.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        int pos = 68 * 4;
        for (byte[] x : e) {
            d.writeInt(pos);
            pos += x.length;
        }
        d.writeInt(pos);
        for (byte[] x : e) d.write(x);
        Files.write(out.resolve("r0"), b.toByteArray());

        String[] langs = {"en", "de"};
        for (int i = 0; i < langs.length; i++)
            Files.write(out.resolve("l" + i), language(src.resolve("strings-" + langs[i] + ".txt")));
    }

    static byte[] png(BufferedImage i) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(i, "png", b);
        return b.toByteArray();
    }

    static BufferedImage img(int w, int h) { return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB); }

    /** Fills a w x h frame with rgb inside a darker 1 px border. */
    static void box(Graphics2D g, int x, int y, int w, int h, int rgb) {
        g.setColor(new Color(rgb).darker());
        g.fillRect(x, y, w, h);
        g.setColor(new Color(rgb));
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
    }

    /** Draws digit n of the 3x5 font with its top left at (x, y), each font pixel k x k. */
    static void digit(Graphics2D g, int n, int x, int y, int k) {
        for (int p = 0; p < 15; p++)
            if (DIGITS[n].charAt(p) == '1') g.fillRect(x + p % 3 * k, y + p / 3 * k, k, k);
    }

    static void poly(Graphics2D g, int rgb, int... xy) {
        int n = xy.length / 2;
        int[] xs = new int[n], ys = new int[n];
        for (int i = 0; i < n; i++) {
            xs[i] = xy[2 * i];
            ys[i] = xy[2 * i + 1];
        }
        g.setColor(new Color(rgb));
        g.fillPolygon(xs, ys, n);
    }

    /** Entry 0, shown with the music question: a note. */
    static BufferedImage note() {
        BufferedImage i = img(48, 48);
        Graphics2D g = i.createGraphics();
        g.setColor(new Color(0x3366cc));
        g.fillOval(8, 30, 18, 13);
        g.fillRect(22, 6, 4, 32);
        poly(g, 0x3366cc, 26, 6, 38, 14, 38, 20, 26, 13);
        return i;
    }

    /** Entry 1, list arrows: up, down and the end mark in 12x12 frames. */
    static BufferedImage arrows() {
        BufferedImage i = img(12, 36);
        Graphics2D g = i.createGraphics();
        poly(g, 0xff8800, 6, 1, 11, 10, 1, 10);
        poly(g, 0xff8800, 1, 14, 11, 14, 6, 23);
        box(g, 2, 26, 8, 8, 0xff8800);
        return i;
    }

    /** Entry 3, the pause soft-key icon. */
    static BufferedImage pause() {
        BufferedImage i = img(16, 16);
        Graphics2D g = i.createGraphics();
        box(g, 0, 0, 16, 16, 0x444444);
        g.setColor(Color.WHITE);
        g.fillRect(4, 3, 3, 10);
        g.fillRect(9, 3, 3, 10);
        return i;
    }

    /** A flat sky over a hill. */
    static BufferedImage picture(int w, int h, int sky, int land) {
        BufferedImage i = img(w, h);
        Graphics2D g = i.createGraphics();
        box(g, 0, 0, w, h, sky);
        poly(g, land, 1, h - 1, 1, h * 2 / 3, w / 3, h / 3, w * 2 / 3, h * 3 / 4, w - 1, h / 2, w - 1, h - 1);
        return i;
    }

    /**
     * Dialog frame: nine 8x8 tiles side by side, corners (top left, top right, bottom left,
     * bottom right), left and right edge, top and bottom edge, then the fill.
     */
    static BufferedImage patch(int border, int fill) {
        BufferedImage i = img(72, 8);
        Graphics2D g = i.createGraphics();
        g.setColor(new Color(fill));
        g.fillRect(0, 0, 72, 8);
        g.setColor(new Color(border));
        for (int t = 0; t < 8; t++) {
            int x = t * 8;
            if (t == 0 || t == 1 || t == 6) g.fillRect(x, 0, 8, 2);
            if (t == 2 || t == 3 || t == 7) g.fillRect(x, 6, 8, 2);
            if (t == 0 || t == 2 || t == 4) g.fillRect(x, 0, 2, 8);
            if (t == 1 || t == 3 || t == 5) g.fillRect(x + 6, 0, 2, 8);
        }
        return i;
    }

    /**
     * Sprite sheet s: cols x rows frames of the size Units gives, one flat colour per sprite.
     * Sprites drawn whole (frame size 1x1 there) and the ground tiles get sizes of their own.
     */
    static BufferedImage sprite(int s) {
        int fw = SIZES[2 * s] >> 16, fh = SIZES[2 * s] & 0xffff;
        int cols = SIZES[2 * s + 1] >> 16, rows = SIZES[2 * s + 1] & 0xffff;
        boolean ground = s == 17 || s == 11 || s == 3;
        if (ground) {
            // Tiled along the screen bottom at the image's own width.
            fw = 64;
            fh = 24;
        } else if (fw == 1 && fh == 1) {
            // 50: medal background, 41: backdrop decoration, 48: level marker on the bonus bar.
            fw = fh = s == 50 ? 40 : s == 41 ? 24 : s == 48 ? 8 : 16;
        }
        BufferedImage i = img(fw * cols, fh * rows);
        Graphics2D g = i.createGraphics();
        int rgb = Color.HSBtoRGB(s * 0.382f, 0.6f, 0.9f) & 0xffffff;
        if (ground) {
            rgb = s == 17 ? 0x449933 : s == 11 ? 0xccaa66 : 0x445566;
            g.setColor(new Color(rgb));
            g.fillRect(0, 0, fw, fh);
            g.setColor(new Color(rgb).darker());
            g.fillRect(0, 0, fw, 3);
            return i;
        }
        for (int k = 0; k < cols * rows; k++) {
            int x = k % cols * fw, y = k / cols * fh;
            if (s == 9) {
                // Score digits 0-9 (the eleventh frame stays empty).
                if (k < 10) {
                    g.setColor(new Color(0x553300));
                    digit(g, k, x + 2, y + 2, 3);
                    g.setColor(new Color(0xffdd33));
                    digit(g, k, x + 1, y + 1, 3);
                }
            } else if (s == 2) {
                // Target markers: types 1-3 as coloured discs, frame 3 the aim.
                g.setColor(new Color(k == 0 ? 0xee3333 : k == 1 ? 0xffcc00 : k == 2 ? 0x3366ff : 0xffffff));
                if (k < 3) {
                    g.fillOval(x + 6, y + 6, fw - 12, fh - 12);
                } else {
                    g.setStroke(new BasicStroke(3));
                    g.drawOval(x + 4, y + 4, fw - 9, fh - 9);
                    g.drawLine(x + fw / 2, y + 1, x + fw / 2, y + fh - 2);
                    g.drawLine(x + 1, y + fh / 2, x + fw - 2, y + fh / 2);
                }
            } else {
                box(g, x, y, fw, fh, rgb);
            }
        }
        return i;
    }

    /** A type 0 MIDI file of the tune, one eighth note per tick. */
    static byte[] midi(String tune, int bpm, int program) throws Exception {
        Sequence q = new Sequence(Sequence.PPQ, 2);
        Track t = q.createTrack();
        int us = 60000000 / bpm;
        t.add(new MidiEvent(new MetaMessage(0x51, new byte[] {(byte) (us >> 16), (byte) (us >> 8), (byte) us}, 3), 0));
        t.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, program, 0), 0));
        long tick = 0;
        for (String n : tune.split("[ |]+")) {
            int c = n.indexOf(':'), key = Integer.parseInt(n.substring(0, c)), len = Integer.parseInt(n.substring(c + 1));
            if (key > 0) {
                t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, key, 96), tick));
                t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, key, 0), tick + len));
            }
            tick += len;
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        MidiSystem.write(q, 0, b);
        return b.toByteArray();
    }

    /**
     * Expands the commands of track.txt into points and writes them as PathData.loadTrack reads
     * them: the count, then per point the angle (not for the first), a long flag, the deltas and
     * for long points the code byte (type<<2 | background<<1 | obstacle).
     */
    static byte[] track(List<String> lines) throws IOException {
        List<int[]> pts = new ArrayList<>();
        double step = 10, x = 0, y = 0;
        int pending = 0, bg = 0;
        for (String line : lines) {
            String[] w = line.replaceAll("#.*", "").trim().split("\\s+");
            String c = w[0];
            double p = w.length > 1 ? Double.parseDouble(w[1]) : 0, q = w.length > 2 ? Double.parseDouble(w[2]) : 0;
            if (c.isEmpty()) continue;
            if (c.equals("step")) { step = p; continue; }
            if (c.equals("obstacle")) { pending |= 1; continue; }
            if (c.equals("target")) { pending |= (int) p << 2; continue; }
            if (c.equals("background")) { bg = (int) p; continue; }
            int n = c.equals("start") ? 1 : c.equals("flat") ? (int) p
                : Math.max(2, (int) Math.round((c.equals("loop") ? 2 * Math.PI * p : p) / step));
            double px = x, py = y;
            for (int k = 1; k <= n; k++) {
                double t = (double) k / n, a = 2 * Math.PI * t;
                switch (c) {
                    case "start": px = p; py = q; break;
                    case "flat": px = x + step * k; break;
                    case "hill": px = x + p * t; py = y + q * (1 - Math.cos(a)) / 2; break;
                    case "slope": px = x + p * t; py = y + q * (1 - Math.cos(Math.PI * t)) / 2; break;
                    case "loop": px = x + p * Math.sin(a) + q * t; py = y + p * (1 - Math.cos(a)); break;
                    default: throw new IllegalArgumentException("track.txt: " + line);
                }
                pts.add(new int[] {(int) Math.round(px), (int) Math.round(py), pending | (bg-- > 0 ? 2 : 0)});
                pending = 0;
            }
            x = px;
            y = py;
        }
        int n = pts.size();
        if (n > 450) throw new IllegalArgumentException("track.txt: more than 450 points");

        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(n);
        int lx = 0, ly = 0;
        for (int i = 0; i < n; i++) {
            int[] pt = pts.get(i), f = pts.get(Math.max(i - 1, 0)), h = pts.get(Math.min(i + 1, n - 1));
            if (i > 0) {
                // Direction of travel in degrees, 0 = right, 90 = up, in [0, 360): a loop runs
                // through 90, 180 and 270 and wraps back past 360 to small values.
                int ang = (int) Math.round(Math.toDegrees(Math.atan2(h[1] - f[1], h[0] - f[0])));
                d.writeShort((ang % 360 + 360) % 360);
            }
            int dx = pt[0] - lx, dy = pt[1] - ly;
            lx = pt[0];
            ly = pt[1];
            boolean big = pt[2] != 0 || dx != (byte) dx || dy != (byte) dy;
            d.writeBoolean(big);
            if (big) {
                d.writeShort(dx);
                d.writeShort(dy);
                d.writeByte(pt[2]);
            } else {
                d.writeByte(dx);
                d.writeByte(dy);
            }
        }
        return b.toByteArray();
    }

    /**
     * A language file: the locale (5 characters), the language's own name (string 6), the 186
     * string offsets from the file start, then the strings.
     */
    static byte[] language(Path p) throws IOException {
        String[] s = new String[186];
        Arrays.fill(s, "");
        String locale = null;
        for (String l : Files.readAllLines(p, StandardCharsets.UTF_8)) {
            int e = l.indexOf('=');
            if (l.startsWith("#") || e < 0) continue;
            String k = l.substring(0, e).trim(), v = l.substring(e + 1);
            if (k.equals("locale")) locale = v.trim();
            else s[Integer.parseInt(k)] = v;
        }
        if (locale == null || locale.length() != 5) throw new IllegalArgumentException(p + ": locale");

        ByteArrayOutputStream sb = new ByteArrayOutputStream();
        DataOutputStream sd = new DataOutputStream(sb);
        int[] off = new int[s.length];
        for (int i = 0; i < s.length; i++) {
            off[i] = sd.size();
            sd.writeUTF(s[i]);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeUTF(locale);
        d.writeUTF(s[6]);
        int base = d.size() + 4 * s.length;
        for (int o : off) d.writeInt(base + o);
        d.write(sb.toByteArray());
        return b.toByteArray();
    }
}
