// Stand-in for the game (NeoForge): finds mods by their mods.toml, constructs them and posts the registration events.
package net.neoforged.fml;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.registries.Registries;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public final class ModLoader {
    private static final Map<String, List<Method>> RETURN_INJECTORS = new HashMap<>();
    private static boolean loaded;

    /** Loads, once per run, every mod found on the class path, with the named other mods present (the client dist). */
    public static synchronized void load(String... otherMods) throws Exception {
        if (loaded) return;
        loaded = true;
        ModList.get().mods.addAll(List.of("minecraft", "neoforge"));
        ModList.get().mods.addAll(Arrays.asList(otherMods));
        ClassLoader cl = ModLoader.class.getClassLoader();
        List<IEventBus> buses = new ArrayList<>();
        for (URL url : Collections.list(cl.getResources("META-INF/neoforge.mods.toml"))) {
            URI uri = url.toURI();
            Path toml = "jar".equals(uri.getScheme())
                    ? FileSystems.newFileSystem(uri, Map.of()).getPath("/META-INF/neoforge.mods.toml") : Path.of(uri);
            String text = Files.readString(toml);
            String modId = first(text, "modId");
            ModList.get().mods.add(modId);
            for (Matcher m = Pattern.compile("config\\s*=\\s*\"([^\"]+)\"").matcher(text); m.find(); ) {
                applyMixins(cl, m.group(1));
            }
            IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
            buses.add(modBus);
            List<Class<?>> classes = new ArrayList<>();
            Path root = toml.getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    String name = root.relativize(p).toString().replace('\\', '/');
                    if (name.endsWith(".class") && !name.endsWith("-info.class")) {
                        classes.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, cl));
                    }
                }
            }
            for (Class<?> c : classes) {
                if (c.isAnnotationPresent(Mod.class)) {
                    // Only a public constructor taking exactly (IEventBus, ModContainer) is
                    // accepted, and getConstructor throws otherwise; NeoForge also accepts other
                    // parameter lists, such as one with a Dist.
                    c.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, new ModContainer());
                }
            }
            for (Class<?> c : classes) {
                EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
                // Only subscribers listing Dist.CLIENT are registered, so this always acts as the
                // client side; NeoForge checks the dist it actually runs on.
                if (sub != null && Arrays.asList(sub.value()).contains(Dist.CLIENT)) {
                    (sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(c);
                }
            }
        }
        // Only these six registration events are posted, each to every mod bus in discovery order
        // before the next; NeoForge posts many more lifecycle events.
        List<Event> events = List.of(new RegisterEvent(Registries.BLOCK), new RegisterEvent(Registries.ITEM),
                new RegisterEvent(Registries.BLOCK_ENTITY_TYPE), new RegisterPayloadHandlersEvent(),
                new RegisterCapabilitiesEvent(), new EntityRenderersEvent.RegisterRenderers());
        for (Event e : events) {
            for (IEventBus bus : buses) bus.post(e);
        }
    }

    private static String first(String text, String key) {
        Matcher m = Pattern.compile(key + "\\s*=\\s*\"([^\"]+)\"").matcher(text);
        return m.find() ? m.group(1) : null;
    }

    /** Mixin's part, reduced to what the stand-in needs: static injectors at RETURN. */
    private static void applyMixins(ClassLoader cl, String config) throws Exception {
        JsonObject json;
        try (var in = cl.getResourceAsStream(config)) {
            json = new JsonParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String pkg = json.get("package").getAsString();
        for (String list : List.of("mixins", "client", "server")) {
            if (!json.has(list)) continue;
            for (JsonElement e : json.getAsJsonArray(list)) {
                String name = pkg + "." + e.getAsString();
                ClassNode node = new ClassNode();
                try (var in = cl.getResourceAsStream(name.replace('.', '/') + ".class")) {
                    new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
                }
                Class<?> mixin = Class.forName(name, false, cl);
                for (AnnotationNode a : node.invisibleAnnotations) {
                    if (!a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")) continue;
                    @SuppressWarnings("unchecked")
                    List<Type> targets = (List<Type>) a.values.get(a.values.indexOf("value") + 1);
                    for (Type target : targets) {
                        for (Method m : mixin.getDeclaredMethods()) {
                            Inject inject = m.getAnnotation(Inject.class);
                            if (inject == null) continue;
                            m.setAccessible(true);
                            for (String method : inject.method()) {
                                // Every @Inject method is keyed by target class and the method
                                // string as written, whatever its injection point, and runs only
                                // through atReturn; real Mixin weaves the handler into the
                                // target's bytecode at the point its At names.
                                RETURN_INJECTORS.computeIfAbsent(target.getClassName() + "#" + method, k -> new ArrayList<>()).add(m);
                            }
                        }
                    }
                }
            }
        }
    }

    /** Called by a stand-in's method as it returns, as the woven code would be. */
    public static <R> R atReturn(Class<?> target, String method, R value, Object... args) {
        for (Method m : RETURN_INJECTORS.getOrDefault(target.getName() + "#" + method, List.of())) {
            CallbackInfoReturnable<R> cir = new CallbackInfoReturnable<>(method, false, value);
            Object[] all = Arrays.copyOf(args, args.length + 1);
            all[args.length] = cir;
            try {
                m.invoke(null, all);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            value = cir.getReturnValue();
        }
        return value;
    }
}
