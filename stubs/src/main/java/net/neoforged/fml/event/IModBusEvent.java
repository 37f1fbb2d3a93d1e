// Stand-in for the game (NeoForge): marks events that belong on a mod's own bus.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
