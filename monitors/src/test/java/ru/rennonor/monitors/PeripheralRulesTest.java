/*
 * Checks through a computer's Lua calls that a monitor refuses calls until it has a screen, and
 * that out-of-range arguments raise a LuaException with a fixed message. Each test first sets up a
 * monitor at origin with the GameTest helpers place or build, then drives it with call.
 */
package ru.rennonor.monitors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dan200.computercraft.api.lua.LuaException;

import net.minecraft.core.Direction;

import org.junit.jupiter.api.Test;

import ru.rennonor.monitors.monitor.MonitorContent;
import ru.rennonor.monitors.monitor.VectorLayer;

class PeripheralRulesTest extends GameTest {

    /**
     * Passes only if the call throws a LuaException with exactly this message; any other exception
     * type or wording fails the test.
     */
    private void refused(String message, String function, Object... args) {
        assertEquals(message, assertThrows(LuaException.class, () -> call(function, args)).getMessage());
    }

    @Test
    void aModuleWithoutItsScreenYetRefusesCalls() {
        // A block that is only placed and attached, without build, has no screen, so both a write
        // and a plain query are refused.
        place(MonitorContent.MONITOR.get(), origin);
        computer.attach(level, origin, Direction.EAST);
        refused("Monitor has no screen yet", "write", "x");
        refused("Monitor has no screen yet", "getSize");
    }

    @Test
    void argumentsOutOfRangeAreRefused() throws LuaException {
        build(MonitorContent.MONITOR.get(), 1, 1);
        // Zero, a negative value and 65536, one bit above the lowest sixteen, are each refused.
        for (int colour : new int[]{0, -1, 65536}) {
            refused("Colour out of range", "setTextColour", colour);
        }
        // The highest set bit names the colour.
        call("setBackgroundColor", 3);
        // 3 sets bits 0 and 1, so the colour read back is 2, its highest bit.
        assertArrayEquals(new Object[]{2}, call("getBackgroundColour"));
        // The text, foreground and background strings have lengths 2, 1 and 2, so the call is
        // refused.
        refused("Arguments must be the same length", "blit", "ab", "0", "00");
        refused("Group out of range", "setGroup", 256);
        refused("Group out of range", "clearGroup", -1);
        refused("Space out of range", "setVectorSpace", VectorLayer.MAX_SPACE + 1, 10);
        refused("Space out of range", "setVectorSpace", 10, -1);
        refused("Text longer than 256 characters", "drawText", 0, 0, "x".repeat(VectorLayer.MAX_TEXT + 1), 8, 0);
        // None of the refused calls above may leave a shape behind, so an oversized drawText adds
        // nothing.
        assertEquals(0, screen().buffer().vector().shapeCount());
    }
}
