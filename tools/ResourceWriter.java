import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Writes every binary resource of src/main/resources from the plain tables in tools/tables.
 * Run from the repository root: java tools/ResourceWriter.java
 * All numbers are big-endian, as the loaders read them with DataInputStream or from resourceData.
 */
public class ResourceWriter {
    static final Path IN = Path.of("tools/tables");
    static final Path OUT = Path.of("src/main/resources");
    // The text table has one column per language; the descriptor lists them in Multi-Language-Options.
    static final String[] LANGUAGES = {"en", "de"};
    // A silent MIDI file: format 0, one track, 96 ticks per beat, end of track after one beat.
    static final byte[] SILENCE = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 96, (byte) 0xFF, 0x2F, 0};
    // From fnt.txt: the chars of the glyph sheets in cell order, and per sheet frame (descriptor byte 7
    // of a font) its row: the frame, cells per row, font size, baseline, glyph colour.
    static String glyphs;
    // The one palette of /outfits: index 0 (transparent), index 1 the text colour 0x444444, the colour
    // the game's own text on its white screens has (screen 89), index 2 the text's white outline,
    // index 3 black, index 4 the battle panels' colour 0x181727 (1578791, drawLayerAt's fill), for
    // blank placeholders that must be seen or cover what is under them; indices 5-20 the board's gem
    // types 1-16, so that a line of one kind can be seen: mana 1-4 red, blue, green and yellow,
    // experience 5 purple, gold 6 orange, skull 7 bone, the attunement gem 8 cyan, the wildcards 9-15
    // white (the number drawn over them tells them apart), the big skull 16 brown.
    static final int[] PALETTE = {0, 0x444444, 0xFFFFFF, 0, 0x181727, 0xE02020, 0x2060E0, 0x20B020, 0xE0D020,
            0xA040D0, 0xF08000, 0xD8D0B0, 0x20D0D0, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF,
            0xFFFFFF, 0x805020};
    static Map<Integer, long[]> sheets = new TreeMap<>();

    public static void main(String[] args) throws IOException {
        Files.createDirectories(OUT);
        writeDb();
        writeFont();
        writeTexts();
        writeFrames();
        writeAudio();
        for (String name : new String[] {"spellmanarequirements", "spelleffects", "spellclassesandlevels",
                "attunementdifficulties", "firstrunes"}) {
            writeBytes(name);
        }
        writeCheck();
        for (int i = 1; i <= 4; i++) {
            ImageIO.write(new BufferedImage(176, 208, BufferedImage.TYPE_INT_RGB), "png",
                    OUT.resolve("splash" + i + ".png").toFile());
        }
    }

    /** Numeric rows of a table: "#" starts a comment, a first word "Nx" repeats the row N times. */
    static List<long[]> rows(String file) throws IOException {
        List<long[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(IN.resolve(file))) {
            String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            int repeat = 1;
            int first = 0;
            if (words[0].endsWith("x")) {
                repeat = Integer.parseInt(words[0].substring(0, words[0].length() - 1));
                first = 1;
            }
            long[] row = new long[words.length - first];
            for (int i = 0; i < row.length; i++) {
                row[i] = value(words[first + i]);
            }
            for (int i = 0; i < repeat; i++) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** A number, or fields joined with '|' where a field may be shifted: "88|74<<16". */
    static long value(String word) {
        long v = 0;
        for (String field : word.split("\\|")) {
            String[] shift = field.split("<<");
            v |= Long.decode(shift[0]) << (shift.length > 1 ? Integer.parseInt(shift[1]) : 0);
        }
        return v;
    }

    /** Writes v in width bytes; the loaders sign-extend the first byte, so v must fit signed. */
    static void put(DataOutputStream out, long v, int width) throws IOException {
        if (width < 4 && (v < -(1L << (8 * width - 1)) || v >= 1L << (8 * width - 1))) {
            throw new IllegalArgumentException(v + " does not fit in " + width + " bytes");
        }
        for (int i = width - 1; i >= 0; i--) {
            out.writeByte((int) (v >> (8 * i)));
        }
    }

    static void save(String name, ByteArrayOutputStream bytes) throws IOException {
        Files.write(OUT.resolve(name), bytes.toByteArray());
    }

    /** /db: 3 unread bytes, u8 table count; per table u8 columns, a byte width per column, u16 rows, values row by row. */
    static void writeDb() throws IOException {
        ByteArrayOutputStream tables = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(tables);
        int count = 0;
        for (; Files.exists(IN.resolve("db-" + count + ".txt")); count++) {
            List<long[]> rows = rows("db-" + count + ".txt");
            long[] widths = rows.remove(0);
            out.writeByte(widths.length);
            for (long w : widths) {
                out.writeByte((int) w);
            }
            out.writeShort(rows.size());
            for (long[] row : rows) {
                if (row.length != widths.length) {
                    throw new IllegalArgumentException("db-" + count + ": row with " + row.length + " values");
                }
                for (int c = 0; c < row.length; c++) {
                    put(out, row[c], (int) widths[c]);
                }
            }
        }
        ByteArrayOutputStream db = new ByteArrayOutputStream();
        db.write(new byte[] {0, 0, 0, (byte) count});
        tables.writeTo(db);
        if (db.size() > 36608) {
            throw new IllegalArgumentException("/db is larger than resourceData");
        }
        save("db", db);
    }

    /**
     * /fnt: 3 unread bytes, u8 glyph-set count; per set 2 unread bytes, the glyph table (u16 size, u8 range
     * count, per range u16 first, u16 last, a glyph byte per char), the shadow table (u16 size 0 = none),
     * a u8 count of glyph patches per language (0); then u8 font count, per font 2 unread bytes, u16
     * length, the descriptor bytes. The glyph table has one range from the first to the last char of the
     * sheet; a char's glyph byte is its cell in the sheet, or -2 (the game's missing-glyph mark) if the
     * sheet has no cell for it.
     */
    static void writeFont() throws IOException {
        List<long[]> rows = rows("fnt.txt");
        while (rows.get(0).length == 5) {
            sheets.put((int) rows.get(0)[0], rows.remove(0));
        }
        long[] pairs = rows.remove(0);
        StringBuilder chars = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            for (long c = pairs[i]; c <= pairs[i + 1]; c++) {
                chars.append((char) c);
            }
        }
        glyphs = chars.toString();
        if (glyphs.length() > 128) {
            throw new IllegalArgumentException("a glyph index is a signed byte: at most 128 chars");
        }
        int first = glyphs.charAt(0);
        int last = glyphs.charAt(glyphs.length() - 1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {0, 0, 0, 1, 0, 0});
        out.writeShort(last - first + 1);
        out.writeByte(1);
        out.writeShort(first);
        out.writeShort(last);
        for (int c = first; c <= last; c++) {
            int cell = glyphs.indexOf(c);
            out.writeByte(cell < 0 ? -2 : cell);
        }
        out.writeShort(0);
        out.write(new byte[LANGUAGES.length]);
        out.writeByte(rows.size());
        for (long[] font : rows) {
            if (font.length != 12 || !sheets.containsKey((int) font[7]) || font[8] != 0 || font[10] != 0) {
                throw new IllegalArgumentException("a font needs 12 bytes, a sheet frame, no shadow, no kerning");
            }
            out.writeShort(0);
            out.writeShort(font.length);
            for (long b : font) {
                out.writeByte((int) b);
            }
        }
        save("fnt", bytes);
    }

    /** Text of each language: 3 unread bytes, u16 count; per text in id order u16 id, u16 length, writeUTF body. */
    static void writeTexts() throws IOException {
        List<Map<Integer, String>> texts = new ArrayList<>();
        for (String language : LANGUAGES) {
            texts.add(new TreeMap<>());
        }
        for (String line : Files.readAllLines(IN.resolve("text.txt"), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] cells = line.split("\t");
            String[] ids = cells[0].split("-");
            int first = Integer.parseInt(ids[0]);
            int last = Integer.parseInt(ids[ids.length - 1]);
            for (int id = first; id <= last; id++) {
                if (id >= 616) {
                    throw new IllegalArgumentException("text id " + id + " is not below 616");
                }
                for (int lang = 0; lang < LANGUAGES.length; lang++) {
                    String text = ids.length > 1 ? cells[1 + lang].replace("#", "" + (id - first + 1)) : cells[1 + lang];
                    for (char c : text.toCharArray()) {
                        if (glyphs.indexOf(c) < 0) {
                            throw new IllegalArgumentException("text " + id + ": the glyph sheet has no '" + c + "'");
                        }
                    }
                    texts.get(lang).put(id, text);
                }
            }
        }
        for (int lang = 0; lang < LANGUAGES.length; lang++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(new byte[3]);
            out.writeShort(texts.get(lang).size());
            for (Map.Entry<Integer, String> text : texts.get(lang).entrySet()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                new DataOutputStream(body).writeUTF(text.getValue());
                out.writeShort(text.getKey());
                out.writeShort(body.size());
                body.writeTo(out);
            }
            save(LANGUAGES[lang], bytes);
        }
    }

    /**
     * /outfits: 3 unread bytes; u16 part count, per part u8 transform, u16 image id; u16 frame count, per
     * frame 8 header bytes (u16 palette, anchor, tick, dx, dy, width, height), u8 sub count 0, u16 part
     * count, u16 part per cell; u16 palette count, per palette u16 colours, RGB each, u16 alpha bytes
     * (0: index 0 is transparent). /images: 5 unread bytes, per part u16 width, u16 height, a palette
     * index per pixel.
     * Frames of one size and fill share one part and one blank image, filled with the palette index of
     * the frame row's fifth number where it has one (0, transparent, otherwise); its sixth and seventh move
     * the frame from the point it is drawn at; its eighth gives it that many cells, cell k filled with
     * palette index fill + k (the game draws cell code modulo the count). A sheet frame's part has its
     * glyph sheet as image: a grid of cells of the frame's size, which the game draws one cell at a time
     * (cell n at column n % cells per row, row n / cells per row); its glyph pixels are index 1 of the
     * palette, their outline index 2.
     */
    static void writeFrames() throws IOException {
        Map<String, Integer> parts = new LinkedHashMap<>();
        List<long[]> frames = new ArrayList<>();
        List<String> images = new ArrayList<>();
        for (long[] row : rows("frames.txt")) {
            if (row[0] != frames.size() || row[2] > 255 || row[3] > 255 || row[2] * row[3] > 36608) {
                throw new IllegalArgumentException("frames.txt: frame " + row[0]);
            }
            for (long id = row[0]; id <= row[1]; id++) {
                for (int cell = 0; cell < (row.length > 7 ? row[7] : 1); cell++) {
                    String image = sheets.containsKey((int) id) ? "glyphs " + id + " " + row[2] + " " + row[3]
                            : (row.length > 4 ? "fill " + (row[4] + cell) + " " : "") + row[2] + " " + row[3];
                    parts.putIfAbsent(image, parts.size());
                    images.add(image);
                }
                frames.add(row);
            }
        }
        if (frames.size() > 98) {
            throw new IllegalArgumentException("the frame table holds 98 frames");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[3]);
        out.writeShort(parts.size());
        for (int part = 0; part < parts.size(); part++) {
            out.writeByte(0);
            out.writeShort(part);
        }
        out.writeShort(frames.size());
        for (int f = 0, image = 0; f < frames.size(); f++) {
            long[] frame = frames.get(f);
            int cells = frame.length > 7 ? (int) frame[7] : 1;
            out.write(new byte[] {0, 0, 20, 0, frame.length > 5 ? (byte) frame[5] : 0, frame.length > 6 ? (byte) frame[6] : 0,
                    (byte) frame[2], (byte) frame[3], 0});
            out.writeShort(cells);
            for (int cell = 0; cell < cells; cell++) {
                out.writeShort(parts.get(images.get(image++)));
            }
        }
        out.writeShort(1);
        out.writeShort(PALETTE.length);
        for (int colour : PALETTE) {
            out.write(new byte[] {(byte) (colour >> 16), (byte) (colour >> 8), (byte) colour});
        }
        out.writeShort(0);
        save("outfits", bytes);

        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        out = new DataOutputStream(pixels);
        out.write(new byte[5]);
        for (String image : parts.keySet()) {
            String[] words = image.split(" ");
            int w = Integer.parseInt(words[words.length - 2]);
            int h = Integer.parseInt(words[words.length - 1]);
            if (words[0].equals("glyphs")) {
                long[] sheet = sheets.get(Integer.parseInt(words[1]));
                byte[] block = drawGlyphs(sheet, w, h);
                out.writeShort(w * (int) sheet[1]);
                out.writeShort(block.length / (w * (int) sheet[1]));
                out.write(block);
            } else {
                out.writeShort(w);
                out.writeShort(h);
                byte[] blank = new byte[w * h];
                Arrays.fill(blank, (byte) (words[0].equals("fill") ? Integer.parseInt(words[1]) : 0));
                out.write(blank);
            }
        }
        save("images", pixels);
    }

    /**
     * A glyph sheet: each char of the sheet drawn with java.awt's Monospaced font of the sheet's size, antialiasing off,
     * into its cell of cellW x cellH; a palette index per pixel: the sheet's colour where the glyph is, 2
     * around it for colour 1, 0 elsewhere.
     */
    static byte[] drawGlyphs(long[] sheet, int cellW, int cellH) {
        int columns = (int) sheet[1];
        int w = columns * cellW;
        int h = (glyphs.length() + columns - 1) / columns * cellH;
        if (w * h > 36608) {
            throw new IllegalArgumentException("the glyph sheet is larger than resourceData");
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, (int) sheet[2]));
        for (int i = 0; i < glyphs.length(); i++) {
            int x = i % columns * cellW;
            int y = i / columns * cellH;
            g.setClip(x, y, cellW, cellH);
            g.drawString(glyphs.substring(i, i + 1), x, y + (int) sheet[3]);
        }
        byte[] block = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                block[y * w + x] = (byte) (image.getRaster().getSample(x, y, 0) * sheet[4]);
            }
        }
        // A glyph of colour 1 gets an outline (index 2) in the pixels of its cell next to it, so the
        // text reads on the game's dark grounds (the board, the panels, the soft keys' red bar) as on its
        // light ones; a sheet of another colour has none.
        for (int y = 0; y < h && sheet[4] == 1; y++) {
            for (int x = 0; x < w; x++) {
                for (int d = 0; d < 9 && block[y * w + x] == 0; d++) {
                    int nx = x + d % 3 - 1, ny = y + d / 3 - 1;
                    if (nx >= 0 && nx / cellW == x / cellW && ny >= 0 && ny / cellH == y / cellH && ny < h
                            && block[ny * w + nx] == 1) {
                        block[y * w + x] = 2;
                    }
                }
            }
        }
        return block;
    }

    /**
     * /audio: 3 unread bytes, u8 count; per sound: present, looping, u8 priority, u8 channel, u8 volume,
     * flag, s8 parent (-1 = own data), s32 length, data.
     */
    static void writeAudio() throws IOException {
        List<long[]> rows = rows("audio.txt");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[3]);
        out.writeByte(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            long[] sound = rows.get(i);
            if (sound[0] != i || i >= 15) {
                throw new IllegalArgumentException("audio.txt: sound " + sound[0]);
            }
            out.write(new byte[] {1, (byte) sound[1], (byte) sound[2], (byte) sound[3], (byte) sound[4], (byte) sound[5], -1});
            out.writeInt(SILENCE.length);
            out.write(SILENCE);
        }
        save("audio", bytes);
    }

    /** A spell data file: the rows' values, one byte each, row after row. */
    static void writeBytes(String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (long[] row : rows(name + ".txt")) {
            for (long v : row) {
                if (v < -128 || v > 255) {
                    throw new IllegalArgumentException(name + ": " + v + " is not a byte");
                }
                out.writeByte((int) v);
            }
        }
        save(name, bytes);
    }

    /** /$check: per check s16 text id, u16 width, u16 height, u8 base font, u8 target font, s8 mode; s16 -1 ends. */
    static void writeCheck() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (long[] check : rows("check.txt")) {
            out.writeShort((int) check[0]);
            out.writeShort((int) check[1]);
            out.writeShort((int) check[2]);
            out.write(new byte[] {(byte) check[3], (byte) check[4], (byte) check[5]});
        }
        out.writeShort(-1);
        save("$check", bytes);
    }
}
