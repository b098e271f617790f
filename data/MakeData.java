// Builds the game's data resources from the text sources in this folder.
//
//   java data/MakeData.java            (from the repository root; Java 11+ single-file launch)
//
// Reads  data/tables.txt (keys, menus, sounds, /b0 tables, fonts), data/strings.txt, data/frames.txt
// Writes src/main/resources/ i, l, b0, p, g0, g1..g8 (empty), s
// The comments below name the offsets of each layout.
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

/**
 * Everything is built in static buffers and written out by main, so the calls in main must keep
 * their order. colors must run before fonts and art, which look up palette indices. fonts runs
 * before art, so glyphs take the lowest image slots. tiles must run before writeB0, which reads
 * tileBase.
 */
public class MakeData {
    /**
     * FRAME_IDS sizes the frame map at shorts[1370..2545], which ends where the sound group counts
     * at shorts[2546] begin. SOUNDS gives three int tables of 27 from ints[4], so 4 + 3*27 = 85
     * fills ints exactly.
     */
    static final int FRAME_IDS = 1176, SOUNDS = 27;

    // /i = 3914 bytes + 4208 shorts + 85 ints
    static byte[] bytes = new byte[3914];
    /**
     * Sections by offset: key codes from the first index a "keys" line gives, font tables at
     * 37..60 and 61.., string group bounds at 1355, frame groups at 1360, frame map at 1370, sound
     * tables at 2546..2576, the menu pool at 2577, screen index at 2707, items at 2732 and glyph
     * tables at 2908.
     */
    static short[] shorts = new short[4208];
    /**
     * ints[0..3] are string group offsets in /l; ints[4..84] are the offset, duration and size
     * tables of the sounds.
     */
    static int[] ints = new int[85];
    // /b0
    static ByteArrayOutputStream b0 = new ByteArrayOutputStream();
    /**
     * Each write appends to b0; writeB0 checks that the finished stream is exactly 2498 bytes,
     * matching the offsets listed there.
     */
    static DataOutputStream b0out = new DataOutputStream(b0);

    // frames: one record per image, written to /g0 in slot order
    static ByteArrayOutputStream g0 = new ByteArrayOutputStream();
    static DataOutputStream g0out = new DataOutputStream(g0);
    /**
     * One record can take several slots, one for its image plus one per transform, so slots can
     * grow faster than the record count.
     */
    static int slots = 0;                                   // image slots used so far
    /**
     * Every entry stays -1 until addFrame assigns it; that -1 drives the duplicate check and lets
     * the "unused" line find free ids.
     */
    static int[] frameSlot = new int[FRAME_IDS];            // frame id -> image slot
    /**
     * Maps a colour name to palette index size+1, so the first colour gets 1 and index 0 stays
     * transparent.
     */
    static Map<String, Integer> colors = new LinkedHashMap<>();
    static List<Integer> rgb = new ArrayList<>();

    static Path dataDir, outDir;

    public static void main(String[] args) throws Exception {
        // AWT runs without a display, which is enough for loading TrueType files and drawing
        // glyphs into BufferedImages.
        System.setProperty("java.awt.headless", "true");
        dataDir = Paths.get(args.length > 0 ? args[0] : "data");
        outDir = Paths.get(args.length > 1 ? args[1] : "src/main/resources");
        Files.createDirectories(outDir);
        // Must run before any addFrame call, since a zero entry would already count as assigned.
        Arrays.fill(frameSlot, -1);

        List<String[]> tables = read("tables.txt");
        List<String[]> frames = read("frames.txt");
        keysAndMenus(tables);
        writeStrings();
        writeSounds(tables);
        colors(frames);
        // Glyph frames are added before the art, so they take the first slots from 0.
        fonts(tables);           // glyph images first, then the art
        art(frames);
        writeB0(tables);

        // shorts[1360..1369] hold group bounds: group 0 spans slots 0..slots and groups 1..9 start
        // and end at slots, so they are empty and match the empty /g1../g8 files.
        shorts[1360] = 0;                                   // frame groups: everything in group 0
        for (int g = 1; g <= 9; g++) shorts[1360 + g] = (short) slots;
        // Ids that never got a frame are written as -1.
        for (int id = 0; id < FRAME_IDS; id++) shorts[1370 + id] = (short) frameSlot[id];
        // The check runs after all frames are built but before any of /i, /g0 or /g1../g8 is
        // written.
        if (slots > 1203) throw new IllegalStateException("too many image slots: " + slots);

        // DataOutputStream writes big-endian, so /i is 3914 bytes, then 4208 two-byte shorts, then
        // 85 four-byte ints: 12670 bytes in all.
        DataOutputStream i = new DataOutputStream(new FileOutputStream(outDir.resolve("i").toFile()));
        i.write(bytes);
        for (short v : shorts) i.writeShort(v);
        for (int v : ints) i.writeInt(v);
        i.close();
        Files.write(outDir.resolve("g0"), g0.toByteArray());
        for (int g = 1; g <= 8; g++) Files.write(outDir.resolve("g" + g), new byte[0]);
        System.out.println("image slots: " + slots + ", g0: " + g0.size() + " bytes, b0: " + b0.size() + " bytes");
    }

    // ---------------------------------------------------------------- text input
    // Lines without comments, split into words; a "quoted string" stays one word (quotes removed).
    static List<String[]> read(String name) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(dataDir.resolve(name), StandardCharsets.UTF_8)) {
            List<String> words = new ArrayList<>();
            // A null builder means no word is in progress; an opening quote creates one at once,
            // so "" still yields an empty word.
            StringBuilder w = null;
            boolean quoted = false;
            for (char c : line.toCharArray()) {
                if (quoted) {
                    // Inside quotes, spaces and '#' are kept; only the closing quote ends the
                    // word.
                    if (c == '"') { quoted = false; words.add(w.toString()); w = null; } else w.append(c);
                } else if (c == '#') {
                    break;
                } else if (c == '"') {
                    // Starting a new builder drops any unquoted characters collected just before
                    // the quote.
                    quoted = true; w = new StringBuilder();
                } else if (c == ' ' || c == '\t') {
                    if (w != null) { words.add(w.toString()); w = null; }
                } else {
                    if (w == null) w = new StringBuilder();
                    w.append(c);
                }
            }
            // Keeps a final word that has no space after it, including an unclosed quoted string.
            if (w != null) words.add(w.toString());
            // Blank lines and lines holding only a comment add no entry.
            if (!words.isEmpty()) out.add(words.toArray(new String[0]));
        }
        return out;
    }

    static int num(String s) { return Integer.parseInt(s); }

    // "1,3,6-8" -> 1 3 6 7 8
    static List<Integer> ids(String s) {
        List<Integer> out = new ArrayList<>();
        for (String part : s.split(",")) {
            String[] ab = part.split("-");
            // "6-8" splits into {"6","8"} and adds 6, 7, 8. "3" has a single part, used as both
            // ends. A range whose start is above its end adds nothing.
            for (int v = num(ab[0]); v <= num(ab[ab.length - 1]); v++) out.add(v);
        }
        return out;
    }

    // ---------------------------------------------------------------- keys, items, screens
    static int keyCode(String name) {
        switch (name) {
            case "UP": return -1;
            case "DOWN": return -2;
            case "LEFT": return -3;
            case "RIGHT": return -4;
            case "FIRE": return -5;
            case "SOFT_LEFT": return -6;
            case "SOFT_RIGHT": return -7;
            case "CLEAR": return -8;
            case "STAR": return '*';
            case "POUND": return '#';
        }
        // K0..K9 return the digit's character code, 48..57, while named arrow and soft keys are
        // negative.
        if (name.matches("K[0-9]")) return name.charAt(1);
        throw new IllegalArgumentException("unknown key " + name);
    }

    static void keysAndMenus(List<String[]> lines) {
        // The empty entry at index 0 makes "menu" 1 and "slider" 5; an unknown type name stores
        // -1.
        List<String> types = Arrays.asList("", "menu", "action", "mode", "toggle", "slider");
        int pool = 0;                                       // next free short in the section pool
        for (String[] w : lines) {
            switch (w[0]) {
                case "keys":                                // short[first..] = key code + 50
                    // w[1] is the first short index and each key name after it fills the next one.
                    // With the offset of 50, UP (-1) is stored as 49 and K5 ('5' = 53) as 103.
                    for (int k = 2; k < w.length; k++) shorts[num(w[1]) + k - 2] = (short) (keyCode(w[k]) + 50);
                    break;
                case "item": {                              // short[2732 + 4*id ..] = type, arg, hidden, label
                    // Four shorts per item from 2732: type, argument, hidden flag, label string
                    // id.
                    int at = 2732 + 4 * num(w[1]);
                    shorts[at] = (short) types.indexOf(w[2]);
                    shorts[at + 1] = (short) num(w[3]);
                    shorts[at + 2] = (short) num(w[4]);
                    shorts[at + 3] = (short) num(w[5]);
                    break;
                }
                case "screen": {                            // section in short[2577 + pool ..]
                    List<Short> sec = new ArrayList<>();
                    if (w[2].equals("list")) {
                        sec.add((short) 0);
                        sec.add((short) num(w[3]));
                        // In "screen 3 list 7 : 10 11 12", w[4] is the ':' and the length of 8
                        // gives 3 entries.
                        sec.add((short) (w.length - 5));    // entries after the ':'
                        for (int k = 5; k < w.length; k++) sec.add((short) num(w[k]));
                    } else {                                // text page: kind 1, title, source, index
                        sec.add((short) 1);
                        sec.add((short) num(w[3]));
                        sec.add((short) num(w[4]));
                        sec.add((short) num(w[5]));
                    }
                    // Every screen id in the range points at the same pool offset, so several
                    // screens can share one section.
                    for (int id : ids(w[1])) shorts[2707 + id] = (short) pool;
                    for (short v : sec) shorts[2577 + pool++] = v;
                    break;
                }
            }
        }
        // 2577 + 130 = 2707, where the screen index begins. The check runs after the writes, so an
        // overflow fails the build rather than passing silently.
        if (pool > 130) throw new IllegalStateException("menu section pool too long: " + pool);
    }

    // ---------------------------------------------------------------- strings -> /l
    static void writeStrings() throws IOException {
        // Ids that strings.txt never names stay empty strings and are still written.
        String[] text = new String[250];
        Arrays.fill(text, "");
        for (String line : Files.readAllLines(dataDir.resolve("strings.txt"), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            // The id runs up to the first space and the text follows it; a line with no space
            // throws in substring.
            int sp = line.indexOf(' ');
            text[num(line.substring(0, sp))] = unescape(line.substring(sp + 1));
        }
        // Groups cover ids 0..171, 172..198 and 199..249; the two trailing 250s are end bounds.
        int[] groups = {0, 172, 199, 250, 250};             // short[1355..1359]: string group bounds
        for (int g = 0; g < 5; g++) shorts[1355 + g] = (short) groups[g];
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        // k runs to 250 inclusive, so ints[3] (groups[3] = 250) becomes the total length of /l.
        // writeUTF prefixes each string with a two-byte length, so an empty string takes 2 bytes.
        for (int k = 0; k <= 250; k++) {
            for (int g = 0; g < 4; g++) if (groups[g] == k) ints[g] = out.size();  // int[0..3]: group offsets
            if (k < 250) out.writeUTF(text[k]);
        }
        Files.write(outDir.resolve("l"), buf.toByteArray());
    }

    static String unescape(String s) {
        // Turns the two characters backslash and n into a newline. The regexes turn {font:3} into
        // control char 0x13 followed by "3:", and likewise for color (0x1b) and img (0x19).
        s = s.replace("\\n", "\n");
        s = s.replaceAll("\\{font:(\\d+)\\}", "\u0013$1:");
        s = s.replaceAll("\\{color:(\\d+)\\}", "\u001b$1:");
        s = s.replaceAll("\\{img:(\\d+)\\}", "\u0019$1:");
        s = s.replace("{left}", "\u0014").replace("{right}", "\u0015").replace("{center}", "\u0016");
        return s;
    }

    // ---------------------------------------------------------------- sounds -> /s
    // Silent 8 kHz 16-bit mono PCM WAV files (format 3 = audio/x-wav), placed end to end in id order.
    static void writeSounds(List<String[]> lines) throws IOException {
        int[] ms = new int[SOUNDS];
        int[] slot = new int[SOUNDS];
        for (String[] w : lines) {
            // Ids first..first+count-1 default to player slot g. A later "sound" line overrides
            // that slot, but a "soundgroup" line placed after a "sound" line overwrites it again.
            if (w[0].equals("soundgroup")) {                // short[2548+g] first id, short[2546+g] count
                int g = num(w[1]);
                shorts[2548 + g] = (short) num(w[2]);
                shorts[2546 + g] = (short) num(w[3]);
                for (int id = num(w[2]); id < num(w[2]) + num(w[3]); id++) slot[id] = g;  // unused ids: slot g
            }
            if (w[0].equals("sound")) {
                slot[num(w[1])] = num(w[2]);
                ms[num(w[1])] = num(w[3]);
            }
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (int id = 0; id < SOUNDS; id++) {
            // A sound with no duration gets no data: format 0, size 0, and the same offset as the
            // next sound.
            byte[] wav = ms[id] > 0 ? silentWav(ms[id]) : new byte[0];
            // bytes[3887..3913] hold the formats and end exactly at the 3914-byte table size.
            bytes[3887 + id] = (byte) (ms[id] > 0 ? 3 : 0);   // format
            shorts[2550 + id] = (short) slot[id];           // Player slot
            ints[4 + id] = all.size();                      // offset in /s
            ints[31 + id] = ms[id];                         // duration ms
            ints[58 + id] = wav.length;                     // size
            all.write(wav);
        }
        Files.write(outDir.resolve("s"), all.toByteArray());
    }

    static byte[] silentWav(int ms) throws IOException {
        // Bytes are rate * ms / 1000 samples times 2 bytes each. For example, 250 ms gives
        // 8000*250/1000 = 2000 samples and 4000 bytes, so the file is 44 + 4000 bytes.
        int rate = 8000, data = rate * ms / 1000 * 2;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        buf.write("RIFF".getBytes());
        // The RIFF size counts everything after these 8 bytes: 36 header bytes plus the data.
        le(buf, 36 + data, 4);
        buf.write("WAVEfmt ".getBytes());
        le(buf, 16, 4); le(buf, 1, 2); le(buf, 1, 2);       // PCM, mono
        // Sample rate, byte rate 16000, block align 2 and 16 bits per sample.
        le(buf, rate, 4); le(buf, rate * 2, 4); le(buf, 2, 2); le(buf, 16, 2);
        buf.write("data".getBytes());
        le(buf, data, 4);
        buf.write(new byte[data]);
        return buf.toByteArray();
    }

    static void le(OutputStream o, int v, int n) throws IOException {
        // Writes the low n bytes, least significant first; OutputStream.write keeps only the low 8
        // bits of each shifted value.
        for (int k = 0; k < n; k++) o.write(v >> (8 * k));
    }

    // ---------------------------------------------------------------- palette -> /p
    static void colors(List<String[]> lines) throws IOException {
        for (String[] w : lines) {
            if (w[0].equals("color")) {
                colors.put(w[1], colors.size() + 1);        // palette index (0 = transparent)
                rgb.add(Integer.parseInt(w[2], 16));
            }
        }
        DataOutputStream p = new DataOutputStream(new FileOutputStream(outDir.resolve("p").toFile()));
        p.writeByte(1);                                     // one palette
        // Counts the transparent entry, but only the defined colours are written after it.
        p.writeByte(rgb.size() + 1);                        // entries, including transparent 0
        // 24-bit RGB becomes 5-6-5 bits. For example, 0xFF8000 gives 0xF800 | 0x0400 | 0 = 0xFC00.
        for (int c : rgb) p.writeShort((c >> 8 & 0xf800) | (c >> 5 & 0x7e0) | (c >> 3 & 0x1f));  // RGB565
        p.close();
    }

    // Adds one frame record (palette 0, pixels = palette indices) and maps the ids to its slot.
    static void addFrame(List<Integer> ids, int w, int h, byte[] px, int[] transforms) throws IOException {
        // Each id is checked and assigned in turn, so an id given twice throws once earlier ids of
        // the list are already mapped.
        for (int id : ids) {
            if (frameSlot[id] >= 0) throw new IllegalStateException("frame id " + id + " given twice");
            frameSlot[id] = slots;
        }
        // Record layout: width and height as shorts, palette byte 0, w*h index bytes, then the
        // transform count and transform bytes.
        g0out.writeShort(w);
        g0out.writeShort(h);
        g0out.writeByte(0);
        g0out.write(px);
        g0out.writeByte(transforms.length);
        for (int t : transforms) g0out.writeByte(t);
        // All listed ids point at the record's first slot; a record with 7 transforms moves the
        // next record's slot up by 8.
        slots += 1 + transforms.length;
    }

    // ---------------------------------------------------------------- bitmap fonts
    static void fonts(List<String[]> lines) throws Exception {
        Map<String, String[]> styles = new LinkedHashMap<>();
        Map<String, Integer> firstGlyphId = new HashMap<>();
        Map<String, int[]> advance = new HashMap<>();
        Map<String, Integer> height = new HashMap<>();
        String chars = charList();
        int glyphId = 0;
        // A colour that tiles.txt/frames.txt never defines gives indexOf -1, so the index becomes
        // 0 (transparent).
        int white = 1 + new ArrayList<>(colors.keySet()).indexOf("white");
        int black = 1 + new ArrayList<>(colors.keySet()).indexOf("black");
        for (String[] w : lines) {
            // Sets the glyph id of the first character for the "style" lines that follow.
            if (w[0].equals("glyphids")) glyphId = num(w[1]);
            if (!w[0].equals("style")) continue;
            // render every character of the list, white with a black outline, in a cell as high as a line
            Font font = Font.createFont(Font.TRUETYPE_FONT, new File(w[2])).deriveFont((float) num(w[3]));
            Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
            FontMetrics fm = g.getFontMetrics(font);
            // One spare row above and below the text leaves room for the outline; the baseline is
            // drawn at 1 + ascent to match.
            int h = fm.getAscent() + fm.getDescent() + 2;
            int[] adv = new int[chars.length()];
            firstGlyphId.put(w[1], glyphId);
            for (int j = 0; j < chars.length(); j++) {
                char c = chars.charAt(j);
                adv[j] = fm.charWidth(c);
                if (c == ' ') continue;                      // space: advance only, no image
                // Two spare columns on each side; the glyph is drawn at x = 2 for the same outline
                // room.
                int cw = adv[j] + 4;
                BufferedImage img = new BufferedImage(cw, h, BufferedImage.TYPE_INT_ARGB);
                Graphics2D gi = img.createGraphics();
                gi.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
                gi.setFont(font);
                gi.setColor(java.awt.Color.WHITE);
                gi.drawString(String.valueOf(c), 2, 1 + fm.getAscent());
                gi.dispose();
                byte[] px = new byte[cw * h];
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < cw; x++)
                        if ((img.getRGB(x, y) >>> 24) > 127) px[y * cw + x] = (byte) white;
                for (int y = 0; y < h; y++)                  // outline: empty pixels next to ink
                    for (int x = 0; x < cw; x++) {
                        if (px[y * cw + x] != 0) continue;
                        for (int dy = -1; dy <= 1; dy++)
                            for (int dx = -1; dx <= 1; dx++) {
                                int xx = x + dx, yy = y + dy;
                                // Only white neighbours count, so new black pixels do not spread
                                // the outline further than one pixel.
                                if (xx >= 0 && yy >= 0 && xx < cw && yy < h && px[yy * cw + xx] == white)
                                    px[y * cw + x] = (byte) black;
                            }
                    }
                // A space gets no frame, so its id glyphId + j stays unassigned until "unused"
                // claims it.
                addFrame(List.of(glyphId + j), cw, h, px, new int[0]);
            }
            glyphId += chars.length();
            advance.put(w[1], adv);
            height.put(w[1], h);
        }
        int start = 0;
        for (String[] w : lines) {
            if (!w[0].equals("font")) continue;
            // For example, font 5 becomes index 2 and uses shorts[39], [45], [51], [57] and
            // [2910].
            int f = num(w[1]) - 3;                          // fonts 3..7 -> 0..4
            String style = w[2];
            // every table of font f starts at the same entry: widths, x/y offsets, characters, glyphs
            shorts[37 + f] = shorts[43 + f] = shorts[49 + f] = shorts[55 + f] = shorts[2908 + f] = (short) start;
            // Each font uses 95 entries (the length of charList), so five fonts use entries
            // 0..474.
            for (int j = 0; j < chars.length(); j++) {
                bytes[start + j] = (byte) advance.get(style)[j];        // advance width
                // -2 cancels the two-pixel margin the glyph image was drawn with.
                bytes[1294 + start + j] = -2;                           // glyph x offset (image has a 2 px margin)
                bytes[2588 + start + j] = 0;                            // glyph y offset
                shorts[61 + start + j] = (short) chars.charAt(j);       // character code
                // Stores glyph id + 1, so 0 can mean "no image" for the space.
                shorts[2914 + start + j] = (short) (chars.charAt(j) == ' ' ? 0 : firstGlyphId.get(style) + j + 1);
            }
            // bytes[3882..3886] hold the line heights of fonts 3..7, just before the sound formats
            // at 3887.
            bytes[3882 + f] = (byte) (int) height.get(style);           // line height
            start += chars.length();
        }
        // The entry after each table's last font start holds the total, so font f's range ends at
        // the start of entry f+1.
        shorts[42] = shorts[48] = shorts[54] = shorts[60] = shorts[2913] = (short) start;  // end of the last font
    }

    // '?' first (the fallback for characters a font does not have), then ' '..'~'
    static String charList() {
        StringBuilder sb = new StringBuilder("?");
        // Skipping '?' avoids listing it twice: 1 + 95 - 1 = 95 characters, with ' ' at index 1.
        for (char c = ' '; c <= '~'; c++) if (c != '?') sb.append(c);
        return sb.toString();
    }

    // ---------------------------------------------------------------- placeholder art
    static void art(List<String[]> lines) throws IOException {
        for (String[] w : lines) {
            if (w[0].equals("frame")) {
                String[] size = w[2].split("x");
                int fw = num(size[0]), fh = num(size[1]);
                int[] t = new int[0];
                // The fifth word's first two characters are skipped and the rest is read as a
                // comma list of transform numbers.
                if (w.length > 5) t = Arrays.stream(w[5].substring(2).split(",")).mapToInt(Integer::parseInt).toArray();
                // A colour name that is not defined makes colors.get return null, which throws
                // when unboxed.
                addFrame(ids(w[1]), fw, fh, shape(w[3], fw, fh, colors.get(w[4])), t);
            } else if (w[0].equals("tiles")) {
                tiles(num(w[1]), w[2]);
            } else if (w[0].equals("unused")) {
                List<Integer> free = new ArrayList<>();
                // Must come after every frame and tiles line: it claims all ids still free, so a
                // later line naming one of them throws.
                for (int id = 0; id < FRAME_IDS; id++) if (frameSlot[id] < 0) free.add(id);
                String[] size = w[1].split("x");
                int fw = num(size[0]), fh = num(size[1]);
                // One blank record with transforms 1..7 serves every free id and uses 8 slots.
                addFrame(free, fw, fh, new byte[fw * fh], new int[] {1, 2, 3, 4, 5, 6, 7});
            }
        }
    }

    static byte[] shape(String kind, int w, int h, int color) {
        byte[] px = new byte[w * h];
        double cx = w / 2.0, cy = h / 2.0;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // Distances are measured from pixel centres. In an 8x8 disc, pixel (0,0) has dx =
                // dy = -3.5, giving 12.25/16 * 2 = 1.53 > 1, so it stays off.
                double dx = x + 0.5 - cx, dy = y + 0.5 - cy;
                boolean on;
                switch (kind) {
                    case "rect": on = true; break;
                    case "box": on = true; break;
                    case "disc": on = (dx * dx) / (cx * cx) + (dy * dy) / (cy * cy) <= 1; break;
                    case "hex": on = inHex(dx, dy, cx, cy); break;
                    // The ring is the outer hexagon minus one shrunk by 2 pixels in both half
                    // extents.
                    case "hexring": on = inHex(dx, dy, cx, cy) && !inHex(dx, dy, cx - 2, cy - 2); break;
                    case "checker": on = (x + y) % 2 == 0; break;
                    case "clear": on = false; break;
                    default: throw new IllegalArgumentException("unknown shape " + kind);
                }
                if (on) px[y * w + x] = (byte) color;
                // The box border is drawn after the fill and needs a colour named "black".
                if (kind.equals("box") && (x == 0 || y == 0 || x == w - 1 || y == h - 1)) px[y * w + x] = (byte) (int) colors.get("black");
            }
        return px;
    }

    // flat-top hexagon with half width a and half height b
    static boolean inHex(double dx, double dy, double a, double b) {
        // Half width is a at the centre line and shrinks linearly to a/2 at |dy| = b. For example,
        // with a = 8 and b = 7, at dy = 7 the limit is 8 - 7*4/7 = 4.
        return Math.abs(dy) <= b && Math.abs(dx) <= a - Math.abs(dy) * (a / 2) / b;
    }

    // Pipe tiles: openings of type t at rotation r (as the game's updateTile sets its connections), side 0 = up, then clockwise by 60 degrees.
    static final int[][] OPENINGS = {{0, 3}, {0, 2, 3, 5}, {0, 2}, {0}, {0, 2, 4}};
    /**
     * Set by tiles and read by writeB0 to build the tile sprite table.
     */
    static int tileBase;

    static void tiles(int first, String size) throws IOException {
        tileBase = first;
        String[] s = size.split("x");
        int w = num(s[0]), h = num(s[1]);
        // Writes 62 frames: ids first..first+30 unlit, then first+31..first+61 where the pipe bars
        // are cyan.
        for (int lit = 0; lit < 2; lit++) {
            for (int k = 0; k < 31; k++) {
                // k = 0..29 gives type k/6 and rotation k%6; k = 30 is type 5, a hub with no
                // openings.
                int type = k < 30 ? k / 6 : 5, rot = k % 6;
                int body = colors.get("type" + type);
                int pipe = lit == 1 ? colors.get("cyan") : body;
                byte[] px = new byte[w * h];
                double cx = w / 2.0, cy = h / 2.0;
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x++) {
                        double dx = x + 0.5 - cx, dy = y + 0.5 - cy;
                        // The hub is a disc of radius 4 pixels (r² ≤ 16) in the tile's body
                        // colour.
                        if (dx * dx + dy * dy <= 16) px[y * w + x] = (byte) body;
                        if (type == 5) continue;
                        for (int o : OPENINGS[type]) {       // a 3 px wide bar from the centre to the side
                            double a = Math.toRadians(60 * ((o + rot) % 6));
                            // (sin, -cos) points up for angle 0 because y grows downward; each
                            // further side turns 60 degrees clockwise.
                            double ux = Math.sin(a), uy = -Math.cos(a);
                            double along = dx * ux + dy * uy, across = Math.abs(dx * uy - dy * ux);
                            // The bar runs from the centre out to cy along its direction, and up
                            // to 1.5 px either side of its axis.
                            if (along >= 0 && along <= cy && across <= 1.5) px[y * w + x] = (byte) pipe;
                        }
                    }
                addFrame(List.of(first + 31 * lit + k), w, h, px, new int[0]);
            }
        }
    }

    // ---------------------------------------------------------------- /b0
    static void writeB0(List<String[]> lines) throws IOException {
        byte[] tap = new byte[51];
        byte[] tapStart = new byte[11];
        int[] scores = new int[40], inline = new int[19], order = new int[33], thresholds = new int[40];
        int[] board = new int[61], refill = new int[200];
        int n = 0;
        for (String[] w : lines) {
            switch (w[0]) {
                case "multitap":                            // key w[1] owns the characters w[2]
                    tapStart[num(w[1])] = (byte) n;
                    for (char c : w[2].toCharArray()) tap[n++] = (byte) c;
                    // The end is stored at the next key's start, which that key's own line
                    // overwrites with the same value; more than 51 characters in total overflow
                    // tap.
                    tapStart[num(w[1]) + 1] = (byte) n;
                    break;
                case "highscores":
                    // Table w[1] (0..3) takes ten scores at index 10*table.
                    for (int k = 0; k < 10; k++) scores[num(w[1]) * 10 + k] = num(w[2 + k]);
                    break;
                case "inline":
                    for (int k = 0; k < 19; k++) inline[k] = num(w[1 + k]);
                    break;
                case "thresholds":                          // levels 1..40
                    // The words after the keyword are not read. Level 1 gives 200, level 2 gives
                    // 400 + 20 = 420, and level 40 gives 8000 + 20*39*39 = 38420.
                    for (int level = 1; level <= 40; level++) thresholds[level - 1] = 200 * level + 20 * (level - 1) * (level - 1);
                    break;
                case "trophyorder":
                    for (int k = 0; k < 33; k++) order[k] = num(w[1 + k]);
                    break;
                case "tutorialfirst":
                    board[0] = num(w[1]);
                    break;
                case "tutorialrow":                         // cells 5*row + column, stored from cell 5
                    for (int col = 0; col < 5; col++) {
                        String[] v = w[2 + col].split("/");
                        // Three values per cell after board[0], with row 1 column 0 at index 1.
                        // Rows 1..4 fill indices 1..60.
                        int at = (num(w[1]) * 5 + col - 5) * 3 + 1;
                        for (int k = 0; k < 3; k++) board[at + k] = num(v[k]);
                    }
                    break;
                case "tutorialrefill": {
                    String[] v = w[1].split("/");
                    // Gives all 100 refill pairs a default, which later tutorialcolumn lines
                    // override.
                    for (int k = 0; k < 100; k++) { refill[2 * k] = num(v[0]); refill[2 * k + 1] = num(v[1]); }
                    break;
                }
                case "tutorialcolumn":                      // column w[1]: its first refills, in the order they fall in
                    for (int k = 2; k < w.length; k++) {
                        String[] v = w[k].split("/");
                        // Each column owns 20 pairs from index 40*column.
                        refill[num(w[1]) * 40 + 2 * (k - 2)] = num(v[0]);
                        refill[num(w[1]) * 40 + 2 * (k - 2) + 1] = num(v[1]);
                    }
                    break;
            }
        }
        b0out.write(tap);                                   // @0    multi-tap characters
        b0out.write(tapStart);                              // @51   start of each key's characters, and the end
        writeInts(scores);                                  // @62   default high scores
        writeInts(inline);                                  // @222  inline image frame ids
        // Each step k%3 of a rotation gets the same sprite. For example, k = 40 gives type 2,
        // rotation 1 and sprite tileBase + 13; types of 5 and above use the hub at tileBase + 30.
        for (int k = 0; k < 108; k++) {                     // @298  (sprite, transform) per type*18 + rotation*3 + step
            int type = k / 18, rot = k % 18 / 3;
            b0out.writeInt(type < 5 ? tileBase + 6 * type + rot : tileBase + 30);
            b0out.writeInt(0);
        }
        writeInts(board);                                   // @1162 tutorial start board
        writeInts(refill);                                  // @1406 tutorial refills
        writeInts(thresholds);                              // @2206 journey level score targets
        writeInts(order);                                   // @2366 trophy display order
        // The offsets add up as 51 + 11 + 160 + 76 + 864 + 244 + 800 + 160 + 132 = 2498.
        if (b0.size() != 2498) throw new IllegalStateException("b0 size " + b0.size());
        Files.write(outDir.resolve("b0"), b0.toByteArray());
    }

    static void writeInts(int[] v) throws IOException {
        // Each value takes four big-endian bytes, which is how the offsets above were counted.
        for (int x : v) b0out.writeInt(x);
    }
}
