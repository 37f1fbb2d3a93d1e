/*
 * Exposes one monitor module to CC:Tweaked computers as a Lua peripheral whose functions read and
 * change the MonitorScreen the module shares: the text terminal, the pixel layer, the vector pen
 * and layer, and sending. Changes go through edit or draw, which fetch the screen, failing when
 * there is none, and run the change while synchronized on it; getters call screen() directly.
 * Colours cross into Lua as CC bit flags and are turned into palette indices by index, or pixel
 * values by pixel, and getters turn them back with a shift. attach adds one event sink per
 * computer and detach removes it again.
 */
package ru.rennonor.monitors.compat.cc;

import java.util.Map;
import java.util.Optional;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IPeripheral;

import ru.rennonor.monitors.monitor.MonitorBlockEntity;
import ru.rennonor.monitors.monitor.MonitorScreen;
import ru.rennonor.monitors.monitor.ScreenBuffer;
import ru.rennonor.monitors.monitor.VectorLayer;

/**
 * The "monitor" peripheral of one module. Every function acts on the screen the module shares
 * with its rectangle; calls that change it hold the screen's lock, as the server tick does
 * while it drains the buffer.
 */
public final class MonitorPeripheral implements IPeripheral {

    /**
     * The module this peripheral belongs to; equals and getTarget both go by it.
     */
    private final MonitorBlockEntity be;

    /**
     * Package-private; CcCompat makes one per module and keeps it on the module.
     */
    MonitorPeripheral(MonitorBlockEntity be) {
        this.be = be;
    }

    @Override
    public String getType() {
        return "monitor";
    }

    @Override
    public boolean equals(IPeripheral other) {
        // Two peripherals are equal only when they wrap the very same module object.
        return other instanceof MonitorPeripheral p && p.be == be;
    }

    @Override
    public Object getTarget() {
        return be;
    }

    @Override
    public void attach(IComputerAccess computer) {
        // Screen events carry the computer's name for the monitor first, as CC:Tweaked's monitor events do.
        be.addEventSink(computer, (name, args) -> {
            // Prepends the attachment name to the event's arguments, so args {a, b} are queued as
            // {name, a, b} under the same event name.
            Object[] all = new Object[args.length + 1];
            all[0] = computer.getAttachmentName();
            System.arraycopy(args, 0, all, 1, args.length);
            computer.queueEvent(name, all);
        });
    }

    @Override
    public void detach(IComputerAccess computer) {
        be.removeEventSink(computer);
    }

    /**
     * A change with no result; edit adapts it to Draw by returning true.
     */
    private interface Change {
        void apply(MonitorScreen screen) throws LuaException;
    }

    /**
     * A change whose boolean result is handed back to the caller, as setTextScale and the vector
     * draw functions use it.
     */
    private interface Draw {
        boolean apply(MonitorScreen screen) throws LuaException;
    }

    /** Changes the screen under its lock. */
    private void edit(Change change) throws LuaException {
        draw(s -> {
            change.apply(s);
            return true;
        });
    }

    /** Changes the screen under its lock and gives the change's result. */
    private boolean draw(Draw change) throws LuaException {
        // screen() throws before any lock is taken, so a missing screen changes nothing.
        MonitorScreen s = screen();
        synchronized (s) {
            return change.apply(s);
        }
    }

    private MonitorScreen screen() throws LuaException {
        MonitorScreen screen = be.screen();
        if (screen == null) {
            throw new LuaException("Monitor has no screen yet");
        }
        return screen;
    }

    /** A CC:Tweaked colour to a palette index: colours.white = 1 is 0, colours.black = 32768 is 15. */
    private static int index(int colour) throws LuaException {
        // Takes the highest set bit: 1 has 31 leading zeros, giving 0, and 32768 has 16, giving
        // 15. A mix of flags such as 3 yields its highest bit, 1.
        int i = 31 - Integer.numberOfLeadingZeros(colour);
        // Zero and negatives are refused (they would give -1 and 31), as is any flag from 65536
        // up, which gives an index above 15.
        if (colour <= 0 || i > 15) {
            throw new LuaException("Colour out of range");
        }
        return i;
    }

    /** A pixel holds palette index + 1, and 0 for transparent. */
    private static byte pixel(int colour) throws LuaException {
        // colours.black 32768 becomes index 15 and pixel 16, while colour 0 becomes 0; getPixel
        // reverses this with 1 << (v - 1).
        return (byte) (colour == 0 ? 0 : index(colour) + 1);
    }

    private static int group(int g) throws LuaException {
        // Checked inside the locked change as well, so a bad group throws before the pen or layer
        // is touched.
        if (g < 0 || g >= VectorLayer.GROUPS) {
            throw new LuaException("Group out of range");
        }
        return g;
    }

    /** A Lua list {x1, y1, x2, y2, …}; CC:Tweaked gives its keys as doubles. */
    private static double[] points(Map<?, ?> table) throws LuaException {
        // Sized by every entry in the table, so keys 1 to n must all hold numbers; a gap or an
        // extra non-list key reads as null and throws. {10, 20, 30, 40} becomes [10, 20, 30, 40].
        double[] xy = new double[table.size()];
        for (int i = 0; i < xy.length; i++) {
            if (!(table.get((double) (i + 1)) instanceof Number n)) {
                throw new LuaException("Points must be a list of numbers");
            }
            xy[i] = n.doubleValue();
        }
        return xy;
    }

    /** A hex digit names that palette index; any other character keeps the current colour (negative). */
    private static byte[] hexColours(String s) {
        byte[] out = new byte[s.length()];
        for (int i = 0; i < out.length; i++) {
            // Character.digit takes 'a' and 'A' alike as 10 and gives -1 for any non-hex
            // character, which stays -1 as a byte; "0f" becomes [0, 15].
            out[i] = (byte) Character.digit(s.charAt(i), 16);
        }
        return out;
    }

    // ---------------------------------------------------------------- terminal

    @LuaFunction
    public final void write(String text) throws LuaException {
        // The text is handed over as code points, one array element for each.
        edit(s -> s.buffer().write(text.codePoints().toArray()));
    }

    @LuaFunction
    public final void blit(String text, String fg, String bg) throws LuaException {
        // Checked before the lock is taken, so a mismatched call leaves the screen as it was.
        if (fg.length() != text.length() || bg.length() != text.length()) {
            throw new LuaException("Arguments must be the same length");
        }
        edit(s -> s.buffer().blit(text.codePoints().toArray(), hexColours(fg), hexColours(bg)));
    }

    @LuaFunction
    public final void clear() throws LuaException {
        edit(s -> s.buffer().clear());
    }

    @LuaFunction
    public final void clearLine() throws LuaException {
        edit(s -> s.buffer().clearLine());
    }

    @LuaFunction
    public final void scroll(int n) throws LuaException {
        edit(s -> s.buffer().scroll(n));
    }

    @LuaFunction
    public final Object[] getCursorPos() throws LuaException {
        ScreenBuffer b = screen().buffer();
        // The buffer counts from 0 and Lua from 1, so cursor (0, 0) is reported as (1, 1).
        return new Object[]{b.cursorX() + 1, b.cursorY() + 1};
    }

    @LuaFunction
    public final void setCursorPos(int x, int y) throws LuaException {
        // The inverse of getCursorPos: Lua (1, 1) becomes buffer (0, 0).
        edit(s -> s.buffer().setCursor(x - 1, y - 1));
    }

    @LuaFunction
    public final boolean getCursorBlink() throws LuaException {
        return screen().buffer().blink();
    }

    @LuaFunction
    public final void setCursorBlink(boolean blink) throws LuaException {
        edit(s -> s.buffer().setBlink(blink));
    }

    @LuaFunction
    public final Object[] getSize() throws LuaException {
        ScreenBuffer b = screen().buffer();
        return new Object[]{b.cols(), b.rows()};
    }

    @LuaFunction({"isColour", "isColor"})
    public final boolean isColour() throws LuaException {
        // Called only so that a monitor without a screen throws; otherwise the answer is true.
        screen();
        return true;
    }

    @LuaFunction({"getTextColour", "getTextColor"})
    public final int getTextColour() throws LuaException {
        // The stored palette index goes back to its flag: index 15 gives 32768.
        return 1 << screen().buffer().textColor();
    }

    @LuaFunction({"setTextColour", "setTextColor"})
    public final void setTextColour(int colour) throws LuaException {
        edit(s -> s.buffer().setTextColor(index(colour)));
    }

    @LuaFunction({"getBackgroundColour", "getBackgroundColor"})
    public final int getBackgroundColour() throws LuaException {
        return 1 << screen().buffer().backgroundColor();
    }

    @LuaFunction({"setBackgroundColour", "setBackgroundColor"})
    public final void setBackgroundColour(int colour) throws LuaException {
        edit(s -> s.buffer().setBackgroundColor(index(colour)));
    }

    /** Either 0xRRGGBB, or r, g and b in 0–1. */
    @LuaFunction({"setPaletteColour", "setPaletteColor"})
    public final void setPaletteColour(int colour, double r, Optional<Double> g, Optional<Double> b) throws LuaException {
        // With both g and b present, each channel is scaled by 255, truncated, masked to 8 bits
        // and packed: 1, 0.5, 0 gives 255, 127, 0, or 0xFF7F00. Otherwise r itself is truncated
        // and taken as the packed 0xRRGGBB value.
        int rgb = g.isPresent() && b.isPresent()
                ? ((int) (r * 255) & 0xFF) << 16 | ((int) (g.get() * 255) & 0xFF) << 8 | (int) (b.get() * 255) & 0xFF
                : (int) r;
        edit(s -> s.buffer().setPaletteColor(index(colour), rgb));
    }

    @LuaFunction({"getPaletteColour", "getPaletteColor"})
    public final Object[] getPaletteColour(int colour) throws LuaException {
        int rgb = screen().buffer().paletteColor(index(colour));
        // Unpacks each 8-bit channel into 0–1: 0xFF7F00 gives 1.0, about 0.498 and 0.0.
        return new Object[]{(rgb >> 16 & 0xFF) / 255.0, (rgb >> 8 & 0xFF) / 255.0, (rgb & 0xFF) / 255.0};
    }

    @LuaFunction
    public final double getTextScale() throws LuaException {
        // The scale is kept doubled as an integer, so it moves in halves: a stored 3 reads as 1.5.
        return screen().buffer().scale2() / 2.0;
    }

    @LuaFunction
    public final void setTextScale(double scale) throws LuaException {
        // Programs lay themselves out again on monitor_resize, so only a changed grid sends it.
        if (draw(s -> s.buffer().setScale2((int) (scale * 2)))) {
            // setScale2 got scale * 2 truncated, so 1.5 becomes 3 and 0.7 becomes 1. The event is
            // queued after draw has released the lock.
            screen().queueEvent("monitor_resize");
        }
    }

    @LuaFunction
    public final boolean getTransparentBackground() throws LuaException {
        return screen().buffer().transparentBackground();
    }

    @LuaFunction
    public final void setTransparentBackground(boolean transparent) throws LuaException {
        edit(s -> s.buffer().setTransparentBackground(transparent));
    }

    // ---------------------------------------------------------------- pixels

    @LuaFunction
    public final void setPixel(int x, int y, int colour) throws LuaException {
        // Colour 0 writes a transparent pixel, because pixel maps it to 0.
        edit(s -> s.buffer().setPixel(x, y, pixel(colour)));
    }

    @LuaFunction
    public final int getPixel(int x, int y) throws LuaException {
        int v = screen().buffer().pixel(x, y);
        // A stored 0 stays 0, and a stored 1 becomes 1, the white flag.
        return v == 0 ? 0 : 1 << (v - 1);
    }

    @LuaFunction
    public final void fillPixels(int x, int y, int w, int h, int colour) throws LuaException {
        edit(s -> s.buffer().fillPixels(x, y, w, h, pixel(colour)));
    }

    @LuaFunction
    public final void drawLine(int x0, int y0, int x1, int y1, int colour) throws LuaException {
        edit(s -> s.buffer().line(x0, y0, x1, y1, pixel(colour)));
    }

    @LuaFunction
    public final Object[] getPixelSize() throws LuaException {
        ScreenBuffer b = screen().buffer();
        return new Object[]{b.pixelWidth(), b.pixelHeight()};
    }

    // ---------------------------------------------------------------- vectors

    @LuaFunction
    public final void setVectorColour(long argb) throws LuaException {
        // Taken as a long, so an ARGB value above the int range can come from Lua; the cast keeps
        // its low 32 bits, turning 0xFFFF0000 into the packed int.
        edit(s -> s.pen().setColor((int) argb));
    }

    @LuaFunction
    public final void setLineWidth(double width) throws LuaException {
        // Narrowed to float for the pen.
        edit(s -> s.pen().setWidth((float) width));
    }

    @LuaFunction
    public final int getGroup() throws LuaException {
        return screen().pen().group();
    }

    @LuaFunction
    public final void setGroup(int g) throws LuaException {
        edit(s -> s.pen().setGroup(group(g)));
    }

    @LuaFunction
    public final void resetTransform() throws LuaException {
        edit(s -> s.pen().resetTransform());
    }

    @LuaFunction
    public final void setTransform(double ox, double oy, double sx, double sy, double angle) throws LuaException {
        edit(s -> s.pen().setTransform(ox, oy, sx, sy, angle));
    }

    @LuaFunction
    public final boolean drawSegments(Map<?, ?> points) throws LuaException {
        // The point table is read inside the lock, and a malformed one throws before the pen draws
        // anything.
        return draw(s -> s.pen().segments(s.buffer().vector(), points(points)));
    }

    @LuaFunction
    public final boolean drawPolyline(Map<?, ?> points, boolean closed) throws LuaException {
        return draw(s -> s.pen().polyline(s.buffer().vector(), points(points), closed));
    }

    @LuaFunction
    public final boolean fillPolygon(Map<?, ?> points) throws LuaException {
        return draw(s -> s.pen().polygon(s.buffer().vector(), points(points)));
    }

    @LuaFunction
    public final boolean drawRect(double x, double y, double w, double h, boolean filled) throws LuaException {
        return draw(s -> s.pen().rect(s.buffer().vector(), x, y, w, h, filled));
    }

    @LuaFunction
    public final boolean drawArc(double cx, double cy, double r, double fromDeg, double toDeg, boolean filled)
            throws LuaException {
        return draw(s -> s.pen().arc(s.buffer().vector(), cx, cy, r, fromDeg, toDeg, filled));
    }

    @LuaFunction
    public final boolean drawText(double x, double y, String text, double size, int align) throws LuaException {
        // Clients refuse longer text, and would drop the whole packet with it.
        if (text.length() > VectorLayer.MAX_TEXT) {
            throw new LuaException("Text longer than " + VectorLayer.MAX_TEXT + " characters");
        }
        return draw(s -> s.pen().text(s.buffer().vector(), x, y, text, (float) size, align));
    }

    @LuaFunction
    public final void clearVectors() throws LuaException {
        edit(s -> s.buffer().vector().clear());
    }

    @LuaFunction
    public final void clearGroup(int g) throws LuaException {
        edit(s -> s.buffer().vector().clearGroup(group(g)));
    }

    @LuaFunction
    public final void setGroupTransform(int g, double dx, double dy, boolean visible) throws LuaException {
        edit(s -> s.buffer().vector().setGroup(group(g), (float) dx, (float) dy, visible));
    }

    @LuaFunction
    public final void setVectorSpace(int w, int h) throws LuaException {
        // Checked before locking, so an out-of-range space never reaches the vector layer.
        if (w < 0 || h < 0 || w > VectorLayer.MAX_SPACE || h > VectorLayer.MAX_SPACE) {
            throw new LuaException("Space out of range");
        }
        edit(s -> s.buffer().vector().setSpace(w, h));
    }

    // ---------------------------------------------------------------- sending and signal

    @LuaFunction
    public final void setAutoFlush(boolean on) throws LuaException {
        // These sending functions call the screen directly instead of going through edit.
        screen().setAutoFlush(on);
    }

    @LuaFunction
    public final boolean isAutoFlush() throws LuaException {
        return screen().isAutoFlush();
    }

    @LuaFunction
    public final void flush() throws LuaException {
        screen().flush();
    }

    @LuaFunction
    public final boolean hasSignal() throws LuaException {
        return screen().hasSignal();
    }
}
