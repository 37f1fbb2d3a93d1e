package ru.rennonor.monitors.monitor;

import java.util.Arrays;

/**
 * Drawing helper that authors vector shapes into a {@link VectorLayer} under an
 * affine transform (translate/scale/rotate), with arcs tessellated adaptively
 * to the current scale.
 *
 * <p>Capacity is all-or-nothing per call: a draw that does not fit into the
 * layer, or a shape over {@link VectorLayer#MAX_SHAPE_POINTS}, returns
 * {@code false} without drawing.</p>
 */
public final class VectorPen {

    /**
     * Target chord length per arc segment in output units after the transform.
     */
    private static final double CHORD_PX = 1.5;

    private int argb = 0xFFFFFFFF;
    private float width = 1f;
    private int group;
    // affine: x' = m00*x + m01*y + tx ; y' = m10*x + m11*y + ty (y down)
    private double m00 = 1, m10 = 0, m01 = 0, m11 = 1, tx = 0, ty = 0;

    public void setColor(int argb) {
        this.argb = argb;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public int group() {
        return group;
    }

    /** Reset to the identity transform. */
    public void resetTransform() {
        m00 = 1;
        m10 = 0;
        m01 = 0;
        m11 = 1;
        tx = 0;
        ty = 0;
    }

    /** Replace the transform: translate to {@code (ox,oy)}, rotate {@code angleDeg}, scale {@code (sx,sy)}. */
    public void setTransform(double ox, double oy, double sx, double sy, double angleDeg) {
        double r = Math.toRadians(angleDeg);
        double cos = Math.cos(r);
        double sin = Math.sin(r);
        // The columns are the x and y axes scaled by sx and sy, so points are scaled, then
        // rotated, then translated. With y down, a positive angle turns clockwise on screen.
        m00 = cos * sx;
        m10 = sin * sx;
        m01 = -sin * sy;
        m11 = cos * sy;
        tx = ox;
        ty = oy;
    }

    private float[] map(double[] xy) {
        // Whole points only: a dangling last value would break the point count on the wire.
        float[] out = new float[xy.length / 2 * 2];
        for (int i = 0; i + 1 < xy.length; i += 2) {
            double x = xy[i];
            double y = xy[i + 1];
            out[i] = (float) (m00 * x + m01 * y + tx);
            out[i + 1] = (float) (m10 * x + m11 * y + ty);
        }
        return out;
    }

    private boolean add(VectorLayer layer, int type, double[] xy, String text, int align, float size) {
        int n = xy.length / 2;
        // Nothing to draw counts as success.
        if (n == 0) {
            return true;
        }
        // Checked before adding, so a failed call leaves the layer untouched.
        if (n > VectorLayer.MAX_SHAPE_POINTS || !layer.canAdd(n)) {
            return false;
        }
        // size carries the text height for TEXT shapes (sent in the width field);
        // line types keep the authoring width
        layer.add(new VectorLayer.Shape(type, group, argb, type == VectorLayer.TEXT ? size : width,
                map(xy), text, align));
        return true;
    }

    public boolean segments(VectorLayer layer, double[] xy) {
        // Keep only whole segments of 4 coordinates. For example, a length of 10 becomes 8.
        int n = xy.length / 4 * 4;
        if (n != xy.length) {
            xy = Arrays.copyOf(xy, n);
        }
        return add(layer, VectorLayer.SEGMENTS, xy, "", 0, 0);
    }

    public boolean polyline(VectorLayer layer, double[] xy, boolean closed) {
        // Fewer than one point draws nothing.
        if (xy.length < 2) {
            return true;
        }
        if (xy.length < 4) {
            // a single point becomes a zero-length segment
            return segments(layer, new double[]{xy[0], xy[1], xy[0], xy[1]});
        }
        return add(layer, closed ? VectorLayer.LOOP : VectorLayer.PATH, xy, "", 0, 0);
    }

    public boolean polygon(VectorLayer layer, double[] xy) {
        return add(layer, VectorLayer.FILL, xy, "", 0, 0);
    }

    public boolean rect(VectorLayer layer, double x, double y, double w, double h, boolean filled) {
        double[] xy = {x, y, x + w, y, x + w, y + h, x, y + h};
        return filled ? polygon(layer, xy) : polyline(layer, xy, true);
    }

    /** Arc around {@code (cx,cy)}; angles in degrees, 0 = up, clockwise. Closed when filled or full-circle. */
    public boolean arc(VectorLayer layer, double cx, double cy, double r, double fromDeg, double toDeg, boolean filled) {
        double sweep = Math.toRadians(toDeg - fromDeg);
        // threshold sits just under a full turn
        boolean full = Math.abs(sweep) >= 6.283185306179586;
        if (full) {
            // Sweeps of a full turn or more are clamped to exactly one turn.
            sweep = 2.0 * Math.PI;
        }
        // The longest transformed axis decides the density, so a stretched arc stays smooth along
        // its wide side.
        double scale = Math.max(Math.hypot(m00, m10), Math.hypot(m01, m11));
        // FILL_POINTS - 2 leaves room for seg + 1 rim points plus the center point of a sector.
        int maxSeg = filled ? VectorLayer.MAX_FILL_POINTS - 2 : 1024;
        // For example, r = 30 at scale 1 over a full turn gives ceil(188.5 / 1.5) = 126 segments.
        int seg = (int) Math.ceil(Math.abs(sweep) * Math.abs(r) * scale / CHORD_PX);
        seg = Math.max(full ? 12 : 2, Math.min(maxSeg, seg));
        // A full circle omits the end point because it equals the start, and the LOOP closes it.
        int n = full ? seg : seg + 1;
        boolean sector = filled && !full;
        double[] xy = new double[(n + (sector ? 1 : 0)) * 2];
        double from = Math.toRadians(fromDeg);
        for (int i = 0; i < n; i++) {
            // 0 is up and angles grow clockwise, hence x = sin and y = -cos in y-down coordinates.
            double t = from + sweep * i / seg;
            xy[2 * i] = cx + r * Math.sin(t);
            xy[2 * i + 1] = cy - r * Math.cos(t);
        }
        if (sector) {
            xy[2 * n] = cx;
            xy[2 * n + 1] = cy; // close the sector through the center
        }
        if (filled) {
            return polygon(layer, xy);
        }
        return full ? add(layer, VectorLayer.LOOP, xy, "", 0, 0) : add(layer, VectorLayer.PATH, xy, "", 0, 0);
    }

    /** Text anchored at {@code (x,y)}; {@code align} 0/1/2 = left/center/right, {@code size} = text height. */
    public boolean text(VectorLayer layer, double x, double y, String text, float size, int align) {
        // Empty text is treated as drawn so that no zero-length label is stored.
        if (text.isEmpty()) {
            return true;
        }
        return add(layer, VectorLayer.TEXT, new double[]{x, y}, text, align, size);
    }
}
