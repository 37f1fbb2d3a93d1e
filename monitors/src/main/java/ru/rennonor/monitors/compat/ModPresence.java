package ru.rennonor.monitors.compat;

import net.neoforged.fml.ModList;

/** Which optional mods are loaded; read once, when the mod is constructed. */
public final class ModPresence {

    public static final boolean CC = ModList.get().isLoaded("computercraft");
    public static final boolean VISTA = ModList.get().isLoaded("vista");

    private ModPresence() {
    }
}
