// Stand-in for Vista's library Moonlight: a pair of ints.
package net.mehvahdjukaar.moonlight.api.util.math;

public record Vec2i(int x, int y) {
}
