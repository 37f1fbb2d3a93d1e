package ru.rennonor.monitors.monitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Рендер-состояние монитора без логики формирования — её делает {@link MonitorScreen}.
 * Буфер хранит сетку символов (text/fg/bg), сетку пикселей, курсор и палитру.
 *
 * <p>Геометрия: пиксельная сетка кратна блоку — 128 пикселей на блок; текстовый
 * масштаб задаётся в полушагах (scale2): кол-во символов {@code 256·W/(6·scale2)}.
 *
 * <p>Синк: буфер помнит изменившиеся строки текста и пикселей, и кадр пишет
 * только их. Кадр режется по {@code budget} целыми строками.
 */
public final class ScreenBuffer {

    /** Пикселей на блок по каждой оси. */
    public static final int PX_PER_BLOCK = 128;
    /** Размер ячейки символа. */
    public static final int CELL_W = 6;
    public static final int CELL_H = 9;
    /** Цветовой индекс прозрачности фона (вне палитры 0-15). */
    public static final byte TRANSPARENT = 16;
    public static final int MIN_SCALE2 = 1;
    public static final int MAX_SCALE2 = 10;
    public static final int MAX_BLOCKS_W = 8;
    public static final int MAX_BLOCKS_H = 6;

    /** Палитра по умолчанию. */
    public static final int[] DEFAULT_PALETTE = {
            0xF0F0F0, 0xF2B233, 0xE57FD8, 0x99B2F2, 0xDEDE6C, 0x7FCC19, 0xF2B2CC, 0x4C4C4C,
            0x999999, 0x4C99B2, 0xB266E5, 0x3366CC, 0x7F664C, 0x57A64E, 0xCC4C4C, 0x111111,
    };

    private int blocksW;
    private int blocksH;
    private int scale2;

    private int cols;
    private int rows;
    private int pw;
    private int ph;

    private int[] chars = new int[0];
    private byte[] fg = new byte[0];
    private byte[] bg = new byte[0]; // индекс 0-15 или TRANSPARENT
    private byte[] pixels = new byte[0];

    private int cursorX;
    private int cursorY;
    private boolean blink;

    // Текущие цвета рисования
    private int curFg = 0;
    private int curBg = 15;
    private boolean bgTransparent = true;

    private final int[] palette = DEFAULT_PALETTE.clone();
    private final VectorLayer vector = new VectorLayer();

    // Грязь для синка
    private final BitSet dirtyText = new BitSet();
    private final BitSet dirtyPix = new BitSet();
    private boolean dirtyMeta = true; // курсор/мигание/палитра
    private boolean resized = true;   // клиент: пересобрать geometry/бэкенд
    private boolean paletteChanged = true; // клиент: палитра изменилась

    // ---------- геометрия ----------

    public ScreenBuffer(int blocksW, int blocksH) {
        // Scale2 2 is full scale, with each 6x9 cell drawn at one pixel per cell pixel.
        allocate(blocksW, blocksH, 2);
    }

    /**
     * Example: 1 block at scale2 2 gives 256/12 = 21 columns, and rowsFor gives 256/18 = 14 rows.
     * Neither result is ever below 1.
     */
    public static int colsFor(int blocksW, int scale2) { return Math.max(1, 2 * PX_PER_BLOCK * blocksW / (CELL_W * scale2)); }

    public static int rowsFor(int blocksH, int scale2) { return Math.max(1, 2 * PX_PER_BLOCK * blocksH / (CELL_H * scale2)); }

    /** Выделяет холст под новую геометрию, СОХРАНЯЯ пересекающуюся часть старого
     *  (чтобы масштабирование/рост экрана не убивали текст). Помечает всё грязным. */
    private void allocate(int w, int h, int s2) {
        int nCols = colsFor(w, s2);
        int nRows = rowsFor(h, s2);
        int nPw = PX_PER_BLOCK * w;
        int nPh = PX_PER_BLOCK * h;

        int[] nChars = new int[nCols * nRows];
        byte[] nFg = new byte[nCols * nRows];
        byte[] nBg = new byte[nCols * nRows];
        // New cells hold spaces on a transparent background with foreground 0.
        Arrays.fill(nChars, 32);
        Arrays.fill(nBg, TRANSPARENT);

        // копируем пересечение старой сетки в новую (по строкам — один arraycopy)
        for (int y = 0; y < Math.min(rows, nRows); y++) {
            int n = Math.min(cols, nCols);
            System.arraycopy(chars, y * cols, nChars, y * nCols, n);
            System.arraycopy(fg, y * cols, nFg, y * nCols, n);
            System.arraycopy(bg, y * cols, nBg, y * nCols, n);
        }
        byte[] nPix = new byte[nPw * nPh];
        for (int y = 0; y < Math.min(ph, nPh); y++)
            System.arraycopy(pixels, y * pw, nPix, y * nPw, Math.min(pw, nPw));

        this.blocksW = w;
        this.blocksH = h;
        this.scale2 = s2;
        this.cols = nCols;
        this.rows = nRows;
        this.pw = nPw;
        this.ph = nPh;
        this.chars = nChars;
        this.fg = nFg;
        this.bg = nBg;
        this.pixels = nPix;

        // Columns may have changed, which shifts every row's offset, so all rows are resent.
        markAllDirty();
        resized = true;
    }

    /** Холст под новый размер в блоках. Без смены размера не трогает буфер. */
    public void setBlocks(int w, int h) {
        if (w == blocksW && h == blocksH) return;
        allocate(w, h, scale2);
    }

    public boolean setScale2(int s2) {
        s2 = Math.max(MIN_SCALE2, Math.min(MAX_SCALE2, s2));
        // Returns false when the clamped value is unchanged.
        if (s2 == scale2) return false;
        int oldCols = cols;
        int oldRows = rows;
        allocate(blocksW, blocksH, s2);
        // The pixel grid does not depend on scale, so only the character grid decides the result.
        return oldCols != cols || oldRows != rows; // изменилась ли сетка символов
    }

    public void markAllDirty() {
        // Bits past the new row count, left from a larger size, are dropped later in writeUpdate.
        dirtyText.set(0, rows);
        dirtyPix.set(0, ph);
        dirtyMeta = true;
    }

    public VectorLayer vector() { return vector; }

    public int blocksW() { return blocksW; }

    public int blocksH() { return blocksH; }

    public int scale2() { return scale2; }

    public int cols() { return cols; }

    public int rows() { return rows; }

    public int pixelWidth() { return pw; }

    public int pixelHeight() { return ph; }

    /** Левое поле текста в полупикселях (целочисленно). */
    public int marginX2() { return (2 * pw - cols * CELL_W * scale2) / 2; }

    public int marginY2() { return (2 * ph - rows * CELL_H * scale2) / 2; }

    // ---------- курсор и рисование ----------

    public int cursorX() { return cursorX; }

    public int cursorY() { return cursorY; }

    public boolean blink() { return blink; }

    public int textColor() { return curFg; }

    public int backgroundColor() { return curBg; }

    public boolean transparentBackground() { return bgTransparent; }

    public void setCursor(int x, int y) {
        if (x == cursorX && y == cursorY) return;
        cursorX = x;
        cursorY = y;
        dirtyMeta = true;
    }

    public void setBlink(boolean b) {
        if (b == blink) return;
        blink = b;
        dirtyMeta = true;
    }

    /**
     * No range check is made; the value is cast to a byte when cells are written.
     */
    public void setTextColor(int idx) { curFg = idx; }

    public void setBackgroundColor(int idx) {
        curBg = idx;
        // Choosing a color turns transparency off until setTransparentBackground(true) is called.
        bgTransparent = false;
    }

    /** Прозрачный фон для последующей записи текста. */
    public void setTransparentBackground(boolean t) { bgTransparent = t; }

    private byte effectiveBg() { return bgTransparent ? TRANSPARENT : (byte) curBg; }

    /** Пишет строку в курсор текущим fg/bg, сдвигает курсор. */
    public void write(int[] text) {
        // The cursor advances by the full text length even when the row or cells are clipped. An
        // off-screen row is not marked dirty.
        int y = cursorY;
        if (y >= 0 && y < rows) {
            byte f = (byte) curFg;
            byte b = effectiveBg();
            for (int i = 0; i < text.length; i++) {
                int x = cursorX + i;
                if (x < 0) continue;
                if (x >= cols) break;
                int k = y * cols + x;
                chars[k] = text[i];
                fg[k] = f;
                bg[k] = b;
            }
            dirtyText.set(y);
        }
        setCursor(cursorX + text.length, cursorY);
    }

    /** blit: сырые коды + цвета на каждую ячейку, отрицательный цвет = текущий. */
    public void blit(int[] text, byte[] fgs, byte[] bgs) {
        int y = cursorY;
        if (y >= 0 && y < rows) {
            for (int i = 0; i < text.length; i++) {
                int x = cursorX + i;
                if (x < 0) continue;
                if (x >= cols) break;
                int k = y * cols + x;
                chars[k] = text[i];
                fg[k] = fgs[i] < 0 ? (byte) curFg : fgs[i];
                bg[k] = bgs[i] < 0 ? effectiveBg() : bgs[i];
            }
            dirtyText.set(y);
        }
        setCursor(cursorX + text.length, cursorY);
    }

    // ---------- операции терминала ----------

    /** Очищает весь текст текущими цветами; курсор и пиксели не трогает. */
    public void clear() {
        // Cleared cells get the current colors, not necessarily a transparent background.
        Arrays.fill(chars, 32);
        Arrays.fill(fg, (byte) curFg);
        Arrays.fill(bg, effectiveBg());
        dirtyText.set(0, rows);
    }

    public void clearLine() {
        int y = cursorY;
        if (y < 0 || y >= rows) return;
        Arrays.fill(chars, y * cols, (y + 1) * cols, 32);
        Arrays.fill(fg, y * cols, (y + 1) * cols, (byte) curFg);
        Arrays.fill(bg, y * cols, (y + 1) * cols, effectiveBg());
        dirtyText.set(y);
    }

    /** n > 0 — контент уезжает вверх (новые пустые снизу). */
    public void scroll(int n) {
        // Example with 14 rows and n = 2: row 0 takes old row 2, and rows 12 and 13 become blank.
        // When |n| is rows or more, the whole screen is blanked.
        if (n == 0) return;
        int[] nChars = new int[chars.length];
        byte[] nFg = new byte[fg.length];
        byte[] nBg = new byte[bg.length];
        Arrays.fill(nChars, 32);
        Arrays.fill(nFg, (byte) curFg);
        Arrays.fill(nBg, effectiveBg());
        for (int y = 0; y < rows; y++) {
            int src = y + n;
            if (src < 0 || src >= rows) continue;
            System.arraycopy(chars, src * cols, nChars, y * cols, cols);
            System.arraycopy(fg, src * cols, nFg, y * cols, cols);
            System.arraycopy(bg, src * cols, nBg, y * cols, cols);
        }
        chars = nChars;
        fg = nFg;
        bg = nBg;
        dirtyText.set(0, rows);
    }

    // ---------- палитра ----------
    public int paletteColor(int idx) { return palette[idx]; }

    public void setPaletteColor(int idx, int rgb) {
        // Only 24 bits are kept. idx must be 0-15, or the array access throws.
        rgb &= 0xffffff;
        if (palette[idx] == rgb) return;
        palette[idx] = rgb;
        dirtyMeta = true;
    }

    // ---------- читающий доступ для рендера ----------

    public int charAt(int x, int y) { return chars[y * cols + x]; }

    public int fgAt(int x, int y) { return fg[y * cols + x]; }

    public int bgAt(int x, int y) { return bg[y * cols + x]; }

    // ---------- пиксели ----------
    // Грязь пикселей отслеживается по строкам.

    public void setPixel(int x, int y, byte v) {
        // Writes outside the canvas are silently dropped.
        if (x < 0 || y < 0 || x >= pw || y >= ph) return;
        pixels[y * pw + x] = v;
        dirtyPix.set(y);
    }

    public byte pixel(int x, int y) {
        if (x < 0 || y < 0 || x >= pw || y >= ph) return 0;
        return pixels[y * pw + x];
    }

    /** Прямоугольник. Усечение по краям, dirty — диапазон строк. */
    public void fillPixels(int x, int y, int w, int h, byte v) {
        int x0 = Math.max(0, x);
        int y0 = Math.max(0, y);
        int x1 = Math.min(pw, x + w);
        int y1 = Math.min(ph, y + h);
        if (x0 >= x1 || y0 >= y1) return;
        for (int yy = y0; yy < y1; yy++)
            Arrays.fill(pixels, yy * pw + x0, yy * pw + x1, v);
        dirtyPix.set(y0, y1);
    }

    /** Линия Брезенхэма: защита от зацикливания по числу шагов. */
    public void line(int x0, int y0, int x1, int y1, byte v) {
        int dx = Math.abs(x1 - x0), dy = -Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1;
        int err = dx + dy;
        // At most 8x128 = 1024 pixels per side, so any line on the canvas ends well under the cap.
        // Endpoints far outside it are cut off after 65536 points.
        for (int guard = 0; guard++ < 65536; ) {
            setPixel(x0, y0, v);
            // The start point is drawn first, so a zero-length line sets one pixel.
            if (x0 == x1 && y0 == y1) break;
            int e2 = 2 * err;
            if (e2 >= dy) {
                err += dy;
                x0 += sx;
            }
            if (e2 <= dx) {
                err += dx;
                y0 += sy;
            }
        }
    }

    // ---------- синк ----------
    // Кадр (сжатый): геометрия, курсор, мигание, палитра, грязные строки текста, грязные
    // строки пикселей. Полный снимок = кадры, пока не отправлены все строки.

    public boolean hasAnyPixel() {
        // This scans every pixel, up to 1024x768 bytes.
        for (byte p : pixels) if (p != 0) return true;
        return false;
    }

    /** Есть ли несинхронизированные изменения. */
    public boolean hasPendingSync() {
        return dirtyMeta || !dirtyText.isEmpty() || !dirtyPix.isEmpty() || vector.hasPending();
    }

    /** Кадр с накопленными изменениями или null, если их нет; не влезшее в budget остаётся на следующий кадр. */
    public byte[] drainUpdate(int budget) {
        if (!hasPendingSync()) return null;
        // Metadata goes into every frame, so the flag is cleared as soon as any frame is built.
        dirtyMeta = false;
        return deflate(writeUpdate(dirtyText, dirtyPix, vector.pendingOps(), budget));
    }

    /** Полный снимок для нового подключения (несколько кадров под budget). */
    public List<byte[]> fullSnapshot(int budget) {
        // Separate sets let a snapshot leave the incremental dirty state untouched.
        BitSet t = new BitSet();
        t.set(0, rows);
        BitSet p = new BitSet();
        p.set(0, ph);
        ArrayDeque<VectorLayer.Op> ops = vector.snapshotOps();
        List<byte[]> out = new ArrayList<>();
        // Each frame takes at least one row or op, so this loop always ends.
        do {
            out.add(deflate(writeUpdate(t, p, ops, budget)));
        } while (!t.isEmpty() || !p.isEmpty() || !ops.isEmpty());
        return out;
    }

    private byte[] writeUpdate(BitSet textRows, BitSet pixRows, ArrayDeque<VectorLayer.Op> ops, int budget) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(1024);
            DataOutputStream out = new DataOutputStream(bytes);
            // The field order must match readUpdate. Sizes are sent as single bytes and clamped on
            // read.
            out.writeByte(blocksW);
            out.writeByte(blocksH);
            out.writeByte(scale2);
            out.writeInt(cursorX);
            out.writeInt(cursorY);
            out.writeBoolean(blink);
            for (int c : palette) out.writeInt(c);

            // Бюджет по приблизительному размеру строк: текст ~4*cols + заголовок,
            // пиксели pw байт + заголовок. Не влезшее переносится в следующий кадр.
            int used = 0;
            // These are estimates of the uncompressed size. Example: 21 cols gives 88 bytes per
            // text row, and pw 128 gives 132 bytes per pixel row.
            int textCost = cols * 4 + 4;
            int pixCost = pw + 4;

            BitSet sendText = new BitSet();
            for (int r = textRows.nextSetBit(0); r >= 0; r = textRows.nextSetBit(r + 1)) {
                // Rows at or beyond the current count come from an earlier, larger size.
                if (r >= rows) { textRows.clear(r, Integer.MAX_VALUE); break; } // хвост из старого размера
                // The first row is always taken even when it exceeds the budget, so even a budget
                // of 0 or less still makes progress.
                if (used > 0 && used + textCost > budget) break;
                sendText.set(r);
                used += textCost;
            }
            // Sent rows leave the caller's set; the rest wait for the next frame.
            textRows.andNot(sendText);
            BitSet sendPix = new BitSet();
            for (int r = pixRows.nextSetBit(0); r >= 0; r = pixRows.nextSetBit(r + 1)) {
                if (r >= ph) { pixRows.clear(r, Integer.MAX_VALUE); break; }
                if (used > 0 && used + pixCost > budget) break;
                sendPix.set(r);
                used += pixCost;
            }
            pixRows.andNot(sendPix);

            writeVarInt(out, sendText.cardinality());
            for (int r = sendText.nextSetBit(0); r >= 0; r = sendText.nextSetBit(r + 1)) {
                writeVarInt(out, r);
                int base = r * cols;
                // Negative codes take the full 5 varint bytes.
                for (int x = 0; x < cols; x++) writeVarInt(out, chars[base + x]);
                out.write(fg, base, cols);
                out.write(bg, base, cols);
            }
            writeVarInt(out, sendPix.cardinality());
            for (int r = sendPix.nextSetBit(0); r >= 0; r = sendPix.nextSetBit(r + 1)) {
                writeVarInt(out, r);
                out.write(pixels, r * pw, pw);
            }
            // Vector ops follow the rows, against what is left of the same budget.
            vector.writeOps(out, ops, used, budget);
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Применяет кадр на клиенте. Геометрия приходит в каждом кадре — смена размера
     *  сохраняет пересечение ячеек. */
    public void readUpdate(byte[] compressed) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(inflate(compressed)));
        // Values are clamped before allocation, so a bad frame cannot size the canvas beyond 8x6
        // blocks.
        int w = clamp(in.readUnsignedByte(), 1, MAX_BLOCKS_W);
        int h = clamp(in.readUnsignedByte(), 1, MAX_BLOCKS_H);
        int s2 = clamp(in.readUnsignedByte(), MIN_SCALE2, MAX_SCALE2);
        // allocate marks everything dirty and sets resized, so the client rebuilds after a
        // geometry change.
        if (w != blocksW || h != blocksH || s2 != scale2) allocate(w, h, s2);
        // dirtyMeta is not touched here; on the client only resized, paletteChanged and the row
        // sets matter.
        cursorX = in.readInt();
        cursorY = in.readInt();
        blink = in.readBoolean();
        for (int i = 0; i < 16; i++) {
            int c = in.readInt() & 0xffffff;
            // paletteChanged is set only when an entry really differs.
            if (palette[i] != c) {
                palette[i] = c;
                paletteChanged = true;
            }
        }

        int nText = readVarInt(in);
        for (int i = 0; i < nText; i++) {
            int r = readVarInt(in);
            // Row bounds are checked against the geometry just applied from this same frame.
            if (r < 0 || r >= rows) throw new IOException("text row " + r); // packet битый
            int base = r * cols;
            for (int x = 0; x < cols; x++) chars[base + x] = readVarInt(in);
            in.readFully(fg, base, cols);
            in.readFully(bg, base, cols);
            dirtyText.set(r);
        }
        int nPix = readVarInt(in);
        for (int i = 0; i < nPix; i++) {
            int r = readVarInt(in);
            if (r < 0 || r >= ph) throw new IOException("pixel row " + r);
            in.readFully(pixels, r * pw, pw);
            dirtyPix.set(r);
        }
        vector.readOps(in);
    }

    // ---------- флаги для клиентского рендера ----------

    /** Размер/ячейки изменились с прошлого вызова — пересобрать geometry/бэкенд. */
    public boolean consumeResized() {
        boolean r = resized;
        resized = false;
        return r;
    }

    /** Палитра изменилась с прошлого вызова. */
    public boolean consumePaletteChanged() {
        boolean r = paletteChanged;
        paletteChanged = false;
        return r;
    }

    /** Забирает грязь для точечного обновления текстурного бэкенда. */
    public BitSet consumeDirtyText() {
        // A copy is returned so clearing the live set does not empty the caller's result.
        BitSet r = (BitSet) dirtyText.clone();
        dirtyText.clear();
        return r;
    }

    /** Строки пикселей, в которых что-то меняли. */
    public BitSet consumeDirtyPixels() {
        BitSet r = (BitSet) dirtyPix.clone();
        dirtyPix.clear();
        return r;
    }

    public boolean hasClientChanges() {
        return resized || paletteChanged || !dirtyText.isEmpty() || !dirtyPix.isEmpty() || vector.isDirty();
    }

    // ---------- wire helpers ----------

    /** Двунаправленный клэмп: держит размеры в допустимых границах даже на битом wire. */
    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static void writeVarInt(DataOutputStream out, int v) throws IOException {
        // The unsigned shift makes negative values end after 5 bytes. Example: 300 is written as
        // 0xAC 0x02.
        while ((v & ~0x7F) != 0) { out.writeByte(v & 0x7F | 0x80); v >>>= 7; }
        out.writeByte(v);
    }

    private static int readVarInt(DataInputStream in) throws IOException {
        int v = 0, shift = 0;
        for (;;) {
            int b = in.readUnsignedByte();
            // Example: 0xAC 0x02 gives 44 | (2 << 7) = 300.
            v |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
            shift += 7;
            // At most 5 bytes are accepted; a sixth continuation bit throws.
            if (shift > 28) throw new IOException("varint too long");
        }
    }

    /**
     * A full pixel grid of 1024x768 is 786432 bytes, so a valid frame stays under this cap.
     */
    private static final int MAX_INFLATED = 4 * 1024 * 1024; // предел распакованного кадра: битый пакет не раздует память

    private static byte[] deflate(byte[] raw) {
        Deflater d = new Deflater(Deflater.BEST_SPEED);
        try {
            d.setInput(raw);
            d.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, raw.length / 4));
            byte[] chunk = new byte[16384];
            while (!d.finished()) out.write(chunk, 0, d.deflate(chunk));
            return out.toByteArray();
        } finally {
            d.end();
        }
    }

    private static byte[] inflate(byte[] data) throws IOException {
        Inflater inf = new Inflater();
        try {
            inf.setInput(data);
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
            byte[] chunk = new byte[16384];
            while (!inf.finished()) {
                int n = inf.inflate(chunk);
                // Zero output while more input or a dictionary is needed means the data ended
                // early. Without this check the loop would spin forever.
                if (n == 0 && (inf.needsInput() || inf.needsDictionary()))
                    throw new IOException("truncated monitor packet"); // без progress — стоп, не busy-loop
                out.write(chunk, 0, n);
                // The size is checked after each chunk, so the output can pass the cap by up to
                // 16384 bytes before the exception.
                if (out.size() > MAX_INFLATED) throw new IOException("monitor packet too large");
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            throw new IOException(e);
        } finally {
            inf.end();
        }
    }
}
