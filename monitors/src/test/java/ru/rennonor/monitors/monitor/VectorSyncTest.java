/*
 * Tests how VectorLayer ops travel from a server buffer to a client. clear and clearGroup prune
 * pending ops, and a client fed a full snapshot skips ops it already holds. An op that would
 * overflow a client layer is refused, and coordinates are rounded to sixteenths and clamped. sync
 * moves whole frames through drainUpdate and readUpdate, while pendingBytes serialises a layer's
 * pending ops for readOps.
 */
package ru.rennonor.monitors.monitor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

class VectorSyncTest {

    private static VectorLayer.Shape shape(int group, float... pts) {
        return new VectorLayer.Shape(VectorLayer.PATH, group, -1, 1f, pts, "", 0);
    }

    private static void sync(ScreenBuffer server, ScreenBuffer client) throws IOException {
        // Drains every frame, each up to 1 << 19 bytes, into the client until the server has
        // nothing pending.
        for (byte[] f; (f = server.drainUpdate(1 << 19)) != null; ) client.readUpdate(f);
    }

    private static DataInputStream pendingBytes(VectorLayer layer) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        layer.writeOps(new DataOutputStream(bytes), layer.pendingOps(), 0, 1 << 30);
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    void clearAndClearGroupDropTheOpsTheyMakeObsolete() throws IOException {
        ScreenBuffer server = new ScreenBuffer(1, 1), client = new ScreenBuffer(1, 1);
        VectorLayer v = server.vector();
        v.add(shape(1, 0, 0));
        v.setGroup(1, 5, 5, true);
        v.add(shape(2, 0, 0));
        v.clearGroup(1);
        // Four ops stay pending after clearGroup. After clear only codes 4 and 0 remain, so clear
        // drops every earlier op except the one with code 4.
        assertEquals(List.of(4, 3, 2, 1), v.pendingOps().stream().map(VectorLayer.Op::code).toList());
        v.clear();
        assertEquals(List.of(4, 0), v.pendingOps().stream().map(VectorLayer.Op::code).toList());
        sync(server, client);
        // The client ends with no shapes even though two were added.
        assertEquals(0, client.vector().shapeCount());
    }

    @Test
    void opsASnapshotAlreadyHoldsAreSkipped() throws IOException {
        ScreenBuffer server = new ScreenBuffer(1, 1), late = new ScreenBuffer(1, 1);
        // The first sync drains the initial update, so the shape added next is the only pending
        // op.
        sync(server, new ScreenBuffer(1, 1));
        server.vector().add(shape(0, 1, 1));
        // The snapshot already holds the shape, and the sync that follows still carries its op,
        // which late must skip rather than add again.
        for (byte[] f : server.fullSnapshot(1 << 19)) late.readUpdate(f);
        sync(server, late);
        assertEquals(1, late.vector().shapeCount());
        server.vector().add(shape(0, 2, 2));
        sync(server, late);
        assertEquals(2, late.vector().shapeCount());
    }

    @Test
    void anOpThatOverflowsTheClientLayerIsRefused() throws IOException {
        VectorLayer full = new VectorLayer(), client = new VectorLayer();
        // Two shapes of MAX_SHAPE_POINTS points each leave the client with MAX_POINTS points, as
        // the last assertion shows.
        full.add(shape(0, new float[2 * VectorLayer.MAX_SHAPE_POINTS]));
        full.add(shape(0, new float[2 * VectorLayer.MAX_SHAPE_POINTS]));
        client.readOps(pendingBytes(full));
        VectorLayer other = new VectorLayer();
        pendingBytes(other);
        for (int i = 0; i < 3; i++) other.add(shape(0, 1, 1));
        // The first two carry sequence numbers the client has passed; the third would overflow.
        IOException e = assertThrows(IOException.class, () -> client.readOps(pendingBytes(other)));
        assertEquals("vector layer overflow", e.getMessage());
        // After the refusal the client still holds exactly MAX_POINTS points.
        assertEquals(VectorLayer.MAX_POINTS, client.pointCount());
    }

    @Test
    void anOddPointListAndTheShapeAfterItArrive() throws IOException {
        ScreenBuffer server = new ScreenBuffer(1, 1), client = new ScreenBuffer(1, 1);
        VectorPen pen = new VectorPen();
        // Seven numbers make three whole points; the trailing 5 is dropped, and the rect after it
        // still arrives as the second shape.
        pen.polygon(server.vector(), new double[]{0, 0, 10, 0, 10, 10, 5});
        pen.rect(server.vector(), 20, 20, 5, 5, true);
        sync(server, client);
        assertEquals(2, client.vector().shapeCount());
        assertArrayEquals(new float[]{0, 0, 10, 0, 10, 10}, client.vector().shapes().get(0).pts());
    }

    @Test
    void coordinatesTravelIn16thsWithinTheirRange() throws IOException {
        ScreenBuffer server = new ScreenBuffer(1, 1), client = new ScreenBuffer(1, 1);
        // 10.03 rounds to the nearest sixteenth, 10, and 3.97 to 4. -5000 clamps to -1024 and 5000
        // to 3071.9375, which is 3072 - 1/16.
        server.vector().add(shape(0, 10.03f, 3.97f, -5000, 5000));
        sync(server, client);
        assertArrayEquals(new float[]{10f, 4f, -1024f, 3071.9375f}, client.vector().shapes().get(0).pts());
    }
}
