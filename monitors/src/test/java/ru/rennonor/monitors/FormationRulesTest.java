/*
 * Checks how the server tiles placed monitor blocks into screens and how cassettes move when
 * screens merge. Each test places blocks through the GameTest helpers, ticks the server three
 * times so formation runs, and then reads module indices, screen sizes or feed ids from the server
 * block entities.
 */
package ru.rennonor.monitors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.mehvahdjukaar.vista.VistaMod;

import org.junit.jupiter.api.Test;

import ru.rennonor.monitors.monitor.MonitorBlockEntity;
import ru.rennonor.monitors.monitor.MonitorContent;

class FormationRulesTest extends GameTest {

    /**
     * The four numbers come back as one list, so one assertion compares a module's whole
     * placement: its column, its row and its screen's size.
     */
    private List<Integer> layout(BlockPos pos) {
        MonitorBlockEntity be = serverBe(pos);
        return List.of(be.xIndex(), be.yIndex(), be.screenWidth(), be.screenHeight());
    }

    @Test
    void aWallIsTiledGreedilyAtMost8By6BottomRowFirst() {
        // In a 10×7 wall the 8×6 block at the origin is filled first, so east(7).above(5) is its
        // top-right module (7,5). Columns 8 and 9 of rows 0 to 5 form a 2×6 screen, and row 6
        // splits into an 8×1 and a 2×1 screen, where east(9) is index 1.
        build(MonitorContent.MONITOR.get(), 10, 7);
        assertEquals(List.of(0, 0, 8, 6), layout(origin));
        assertEquals(List.of(7, 5, 8, 6), layout(origin.east(7).above(5)));
        assertEquals(List.of(0, 0, 2, 6), layout(origin.east(8)));
        assertEquals(List.of(0, 0, 8, 1), layout(origin.above(6)));
        assertEquals(List.of(1, 0, 2, 1), layout(origin.east(9).above(6)));
    }

    @Test
    void cassettesAreGatheredOntoTheOriginAndASecondOneIsDropped() {
        UUID first = UUID.randomUUID(), second = UUID.randomUUID();
        // The two single monitors are one block apart, so each forms its own screen and takes its
        // own cassette.
        place(MonitorContent.MONITOR.get(), origin.east(1));
        place(MonitorContent.MONITOR.get(), origin.east(3));
        tick(3);
        player.setItemInHand(InteractionHand.MAIN_HAND, cassette(first));
        player.use(origin.east(1), InteractionHand.MAIN_HAND);
        player.setItemInHand(InteractionHand.MAIN_HAND, cassette(second));
        player.use(origin.east(3), InteractionHand.MAIN_HAND);

        // Bridging the two keeps the origin's cassette and drops the other.
        place(MonitorContent.MONITOR.get(), origin.east(2));
        tick(3);
        assertEquals(first, serverBe(origin.east(1)).feedId());
        // Each dropped stack is mapped to its linked feed, so the list shows that only the second
        // cassette fell out.
        assertEquals(List.of(second), level.drops.stream().map(s -> s.get(VistaMod.LINKED_FEED_COMPONENT.get())).toList());

        // A new origin takes the cassette over, and its screen follows the feed.
        place(MonitorContent.MONITOR.get(), origin);
        tick(3);
        assertEquals(first, serverBe(origin).feedId());
        assertEquals(first, screen().feed());
        // The old origin now holds no feed, so the cassette moved to the new origin and was not
        // copied.
        assertEquals(null, serverBe(origin.east(1)).feedId());
    }
}
