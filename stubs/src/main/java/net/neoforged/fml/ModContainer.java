// Stand-in for the game (NeoForge): a loaded mod.
package net.neoforged.fml;

public final class ModContainer {
}
