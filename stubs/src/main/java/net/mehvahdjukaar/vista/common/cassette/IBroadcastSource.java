// Stand-in for Vista: what a feed broadcasts.
package net.mehvahdjukaar.vista.common.cassette;

public interface IBroadcastSource {
    Object getBroadcastVideo();
}
