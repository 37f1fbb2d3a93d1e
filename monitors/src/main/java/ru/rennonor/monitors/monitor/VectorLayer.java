package ru.rennonor.monitors.monitor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The vector pen's state: a list of shapes, a transform and visibility per
 * group, and an optional logical coordinate space.
 *
 * Wire format (inside a {@code MonitorSyncPayload}): a byte-op delta log.
 * Each op has a sequence number and is skipped by clients that have already
 * applied it. Whole groups and the whole layer are cleared by one op, not one
 * op per shape.
 */
public final class VectorLayer {

    public static final int GROUPS = 256;
    public static final int MAX_SHAPES = 16384;
    public static final int MAX_POINTS = 131072;
    /** Per-shape point limit accepted from the wire. */
    public static final int MAX_SHAPE_POINTS = 65536;
    public static final int MAX_FILL_POINTS = 2048;
    public static final int MAX_TEXT = 256;

    public static final int SEGMENTS = 0;
    public static final int PATH = 1;
    public static final int LOOP = 2;
    public static final int FILL = 3;
    public static final int TEXT = 4;

    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;

    private static final int OP_CLEAR = 0;
    private static final int OP_CLEAR_GROUP = 1;
    private static final int OP_ADD = 2;
    private static final int OP_GROUP = 3;
    private static final int OP_RESET = 4;
    private static final int OP_SPACE = 5;
    public static final int MAX_SPACE = 3071;

    /** @param pts flat x,y pairs */
    public record Shape(int type, int group, int argb, float width, float[] pts, String text, int align) {
        int points() {
            return this.pts.length / 2;
        }

        int wireCost() {
            // This is an upper estimate of encoded bytes: 16 fixed, 2 per coordinate short and 3
            // per UTF-16 char. A 4-point shape with text "hi" costs 16 + 8*2 + 2*3 = 38.
            return 16 + this.pts.length * 2 + this.text.length() * 3;
        }
    }

    record Op(int code, int group, Shape shape, int seq) {}

    private final List<Shape> shapes = new ArrayList<>();
    private int points;
    private final float[] groupDx = new float[GROUPS];
    private final float[] groupDy = new float[GROUPS];
    private final boolean[] groupHidden = new boolean[GROUPS];

    /** The delta log: state changes not yet sent. */
    private final ArrayDeque<Op> pending = new ArrayDeque<>();
    /** Sequence number of the last queued op. */
    private int seq;
    /** Highest sequence a client has applied; ops at or below it are skipped. */
    private int appliedSeq;
    private int spaceW;
    private int spaceH;

    /** Client side: whether state changed since the last consume. */
    private boolean dirty;

    public VectorLayer() {
        // The first packet resets the client's layer.
        this.pending.add(new Op(OP_RESET, 0, null, 0));
    }

    private Op op(int code, int group, Shape shape) {
        // The counter is pre-incremented, so queued ops get 1, 2, 3 and so on. Snapshot ops keep
        // 0.
        return new Op(code, group, shape, ++this.seq);
    }

    public List<Shape> shapes() {
        return Collections.unmodifiableList(this.shapes);
    }

    public int shapeCount() {
        return this.shapes.size();
    }

    public int pointCount() {
        return this.points;
    }

    public float groupDx(int g) {
        return this.groupDx[g];
    }

    public float groupDy(int g) {
        return this.groupDy[g];
    }

    public boolean groupVisible(int g) {
        return !this.groupHidden[g];
    }

    public int spaceWidth() {
        return this.spaceW;
    }

    public int spaceHeight() {
        return this.spaceH;
    }

    public boolean isEmpty() {
        return this.shapes.isEmpty();
    }

    /** Whether the shape and point budgets allow another shape of the given cost. */
    public boolean canAdd(int nPoints) {
        return this.shapes.size() < MAX_SHAPES && this.points + nPoints <= MAX_POINTS;
    }

    public void add(Shape s) {
        this.shapes.add(s);
        this.points += s.points();
        this.pending.add(op(OP_ADD, s.group(), s));
    }

    /* A clear makes every queued op except a pending reset obsolete, so they
       are dropped before the clear op is queued. */

    public void clear() {
        applyClear();
        // The pending reset is kept, so a fresh client still starts from an empty layer.
        this.pending.removeIf(o -> o.code != OP_RESET);
        this.pending.add(op(OP_CLEAR, 0, null));
    }

    /** Sets the size of the logical coordinate space. */
    public void setSpace(int w, int h) {
        this.spaceW = w;
        this.spaceH = h;
        // A space op is encoded with the values current at write time, so one queued op is enough.
        this.pending.removeIf(op -> op.code == OP_SPACE);
        this.pending.add(op(OP_SPACE, 0, null));
    }

    public void clearGroup(int g) {
        applyClearGroup(g);
        // Only queued adds and earlier clears of this group are dropped. Its group transform op
        // stays queued.
        this.pending.removeIf(op -> (op.code == OP_ADD || op.code == OP_CLEAR_GROUP) && op.group == g);
        this.pending.add(op(OP_CLEAR_GROUP, g, null));
    }

    public void setGroup(int g, float dx, float dy, boolean visible) {
        this.groupDx[g] = dx;
        this.groupDy[g] = dy;
        this.groupHidden[g] = !visible;
        // Group ops are written with the values current at write time, so older queued ones for
        // this group are redundant.
        this.pending.removeIf(op -> op.code == OP_GROUP && op.group == g);
        this.pending.add(op(OP_GROUP, g, null));
    }

    private void applyClear() {
        this.shapes.clear();
        this.points = 0;
        Arrays.fill(this.groupDx, 0);
        Arrays.fill(this.groupDy, 0);
        Arrays.fill(this.groupHidden, false);
        this.spaceW = 0;
        this.spaceH = 0;
    }

    private void applyClearGroup(int g) {
        this.shapes.removeIf(shape -> shape.group() == g);
        // The total is recounted from the remaining shapes rather than subtracted.
        this.points = 0;
        for (Shape s : this.shapes) {
            this.points += s.points();
        }
    }

    /* ---- sync: pending ops, snapshots, wire format ---- */

    /** Whether any ops are waiting to be sent. */
    boolean hasPending() {
        return !this.pending.isEmpty();
    }

    /** The queue of ops not yet sent. */
    ArrayDeque<Op> pendingOps() {
        return this.pending;
    }

    /** The ops that rebuild the layer from scratch: a reset, then the current state. */
    ArrayDeque<Op> snapshotOps() {
        ArrayDeque<Op> q = new ArrayDeque<>();
        // The reset carries the current seq, so the client skips queued ops this snapshot already
        // covers and applies later ones. The other ops use 0, which always applies without moving
        // appliedSeq.
        q.add(new Op(OP_RESET, 0, null, this.seq));
        if (this.spaceW > 0) q.add(new Op(OP_SPACE, 0, null, 0));
        for (int g = 0; g < GROUPS; g++) {
            // Groups still at the default transform and visible need no op.
            if (this.groupDx[g] != 0 || this.groupDy[g] != 0 || this.groupHidden[g]) {
                q.add(new Op(OP_GROUP, g, null, 0));
            }
        }
        for (Shape s : this.shapes) {
            q.add(new Op(OP_ADD, s.group(), s, 0));
        }
        return q;
    }

    /** Writes ops from the front of the queue, cost-estimated against the remaining budget.
        Group and space ops encode the current values. */
    void writeOps(DataOutputStream out, ArrayDeque<Op> q, int used, int budget) throws IOException {
        List<Op> send = new ArrayList<>();
        while (!q.isEmpty()) {
            Op op = q.peek();
            int cost = op.shape != null ? op.shape.wireCost() : 16;
            // When the budget is exceeded, the op stays at the head of the queue for the next
            // call.
            if (used > 0 && used + cost > budget) break; // first op always ships
            send.add(q.poll());
            used += cost;
        }
        writeVarInt(out, send.size());
        for (Op op : send) {
            out.writeByte(op.code);
            writeVarInt(out, op.seq);
            switch (op.code) {
                case OP_CLEAR_GROUP -> out.writeByte(op.group);
                case OP_ADD -> writeShape(out, op.shape);
                case OP_GROUP -> {
                    out.writeByte(op.group);
                    // Group values are read when the op is written, not when it was queued.
                    out.writeFloat(this.groupDx[op.group]);
                    out.writeFloat(this.groupDy[op.group]);
                    out.writeBoolean(!this.groupHidden[op.group]);
                }
                case OP_SPACE -> {
                    out.writeShort(this.spaceW);
                    out.writeShort(this.spaceH);
                }
                default -> {
                }
            }
        }
    }

    private static void writeShape(DataOutputStream out, Shape s) throws IOException {
        out.writeByte(s.type());
        out.writeByte(s.group());
        out.writeInt(s.argb());
        out.writeFloat(s.width());
        out.writeByte(s.align());
        byte[] text = s.text().getBytes(StandardCharsets.UTF_8);
        writeVarInt(out, text.length);
        out.write(text);
        writeVarInt(out, s.points());
        for (float v : s.pts()) {
            // 1/16-unit fixed point, clamped to the range [-1024, 3072).
            out.writeShort(Math.max(0, Math.min(65535, Math.round((v + 1024) * 16))));
        }
    }

    /** Applies an op list from the wire, skipping ops this client already has. */
    void readOps(DataInputStream in) throws IOException {
        int n = readVarInt(in);
        for (int i = 0; i < n; i++) {
            int code = in.readUnsignedByte();
            int opSeq = readVarInt(in); // 0 = snapshot op, always applied
            // Ops at or below appliedSeq are still parsed below so the stream stays aligned. Only
            // their effect is skipped.
            boolean apply = code == OP_RESET || opSeq == 0 || opSeq > this.appliedSeq;
            // A reset always sets appliedSeq, even if that lowers it. Snapshot ops with seq 0
            // never change it.
            if (code == OP_RESET || opSeq > this.appliedSeq) this.appliedSeq = opSeq;
            switch (code) {
                case OP_CLEAR, OP_RESET -> { if (apply) applyClear(); }
                case OP_CLEAR_GROUP -> {
                    int g = in.readUnsignedByte();
                    if (apply) applyClearGroup(g);
                }
                case OP_ADD -> {
                    Shape s = readShape(in);
                    if (apply) {
                        // Throwing stops the rest of this packet, and ops applied before it
                        // remain.
                        if (!canAdd(s.points())) throw new IOException("vector layer overflow");
                        this.shapes.add(s);
                        this.points += s.points();
                    }
                }
                case OP_GROUP -> {
                    // An unsigned byte is 0 to 255, always a valid index into the GROUPS-sized
                    // arrays.
                    int g = in.readUnsignedByte();
                    float dx = finite(in.readFloat());
                    float dy = finite(in.readFloat());
                    boolean visible = in.readBoolean();
                    if (apply) {
                        this.groupDx[g] = dx;
                        this.groupDy[g] = dy;
                        this.groupHidden[g] = !visible;
                    }
                }
                case OP_SPACE -> {
                    int w = Math.min(MAX_SPACE, in.readUnsignedShort());
                    int h = Math.min(MAX_SPACE, in.readUnsignedShort());
                    if (apply) {
                        // A space needs both sides positive. Otherwise both become 0, meaning no
                        // logical space.
                        this.spaceW = w > 0 && h > 0 ? w : 0;
                        this.spaceH = this.spaceW > 0 ? h : 0;
                    }
                }
                default -> throw new IOException("vector op " + code);
            }
            if (apply) this.dirty = true;
        }
    }

    private static Shape readShape(DataInputStream in) throws IOException {
        int type = in.readUnsignedByte();
        if (type > TEXT) throw new IOException("vector shape " + type);
        int group = in.readUnsignedByte();
        int argb = in.readInt();
        float width = finite(in.readFloat());
        int align = in.readUnsignedByte();
        int textLen = readVarInt(in);
        // The limit is MAX_TEXT times the 4-byte UTF-8 maximum per code point, which is 1024
        // bytes.
        if (textLen > MAX_TEXT * 4) throw new IOException("vector text " + textLen);
        byte[] text = new byte[textLen];
        in.readFully(text);
        int np = readVarInt(in);
        // This is a per-shape cap only. The layer-wide total is checked by canAdd when the op is
        // applied.
        if (np > MAX_SHAPE_POINTS) throw new IOException("vector points " + np);
        float[] pts = new float[np * 2];
        // This inverts the write encoding at 1/16 precision: 16552 / 16 - 1024 = 10.5.
        for (int i = 0; i < pts.length; i++) pts[i] = in.readUnsignedShort() / 16f - 1024;
        return new Shape(type, group, argb, width, pts, new String(text, StandardCharsets.UTF_8), align);
    }

    /** Whether state changed since the last check; resets the flag. */
    public boolean consumeDirty() {
        boolean d = this.dirty;
        this.dirty = false;
        return d;
    }

    boolean isDirty() {
        return this.dirty;
    }

    /** Replaces NaN and infinite values read from the wire with 0. */
    private static float finite(float v) {
        return Float.isFinite(v) ? v : 0f;
    }

    private static void writeVarInt(DataOutputStream out, int v) throws IOException {
        // The encoding is little-endian base-128: seven bits per byte, with the high bit set on
        // all but the last. 300 encodes as 0xAC 0x02. Negative values take five bytes because of
        // the unsigned shift.
        while ((v & ~0x7F) != 0) {
            out.writeByte((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        out.writeByte(v);
    }

    private static int readVarInt(DataInputStream in) throws IOException {
        int v = 0;
        int shift = 0;
        while (true) {
            int b = in.readUnsignedByte();
            v |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
            shift += 7;
            // Input is capped at five bytes, the most a 32-bit value needs.
            if (shift > 28) throw new IOException("varint too long");
        }
    }
}
