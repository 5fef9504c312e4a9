// Stand-in for FML's mod loading (not served here): the host's loader, written for this project.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.world.entity.player.Player;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.network.registration.PayloadRegistration;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The stand-in loader. {@link #load} builds the mod bus, constructs the {@code @Mod} class and registers every
 * {@code @EventBusSubscriber} class found beside it (client ones too: the host is a client with its integrated
 * server), each {@code @SubscribeEvent} method on the bus of its event type: an {@link IModBusEvent} on the mod
 * bus, any other event on {@link NeoForge#EVENT_BUS}. The host then calls, in this order, {@link #setup()},
 * {@link #setupClient()}, {@link #addLayers} (once it has built the entity renderers), {@link #buildCreativeTabs()},
 * and {@link #startServer}/{@link #stopServer} for each server it runs. Each setup step runs once; loading the
 * same class again returns the same loader (the mod's registers and subscribers are static).
 */
public final class ModLoader {
    private static final String SUBSCRIBER_DESCRIPTOR = "L" + EventBusSubscriber.class.getName().replace('.', '/') + ";";
    /** Registries whose entries others' constructors need come first; other registries follow in attach order. */
    private static final List<String> REGISTRY_ORDER = List.of(
            "neoforge:attachment_types", "neoforge:fluid_type", "minecraft:data_component_type", "minecraft:sound_event",
            "minecraft:fluid", "minecraft:mob_effect", "minecraft:attribute", "minecraft:armor_material", "minecraft:block",
            "minecraft:entity_type", "minecraft:item", "minecraft:potion", "minecraft:particle_type",
            "minecraft:block_entity_type", "minecraft:menu", "minecraft:recipe_type", "minecraft:recipe_serializer",
            "minecraft:feature", "minecraft:creative_mode_tab", "neoforge:global_loot_modifier_serializers");
    private static final Map<Class<?>, ModLoader> LOADED = new HashMap<>();

    private final String modId;
    private final IEventBus modBus;
    private final ModContainer container;
    private final Object mod;
    private final List<Class<?>> subscribers;
    private final Map<Class<?>, Event> posted = new LinkedHashMap<>();
    private final Map<ResourceLocation, List<ResourceLocation>> registryEntries = new LinkedHashMap<>();
    private final Map<ResourceKey<CreativeModeTab>, List<ItemStack>> tabContents = new LinkedHashMap<>();
    private boolean setupDone;
    private boolean clientSetupDone;
    private boolean layersAdded;
    private boolean tabsBuilt;

    private ModLoader(Class<?> modClass) {
        Mod annotation = modClass.getAnnotation(Mod.class);
        if (annotation == null)
            throw new IllegalArgumentException(modClass.getName() + " is not annotated with @Mod");
        this.modId = annotation.value();
        this.modBus = BusBuilder.builder().markerType(IModBusEvent.class).checkTypesOnDispatch().build();
        this.container = new ModContainer(modId, modBus);
        this.mod = construct(modClass);
        this.subscribers = findSubscribers(modClass, modId);
        for (Class<?> subscriber : subscribers)
            registerSubscriber(subscriber);
    }

    /** Loads the mod once: builds its bus, constructs it and registers its subscribers. */
    public static synchronized ModLoader load(Class<?> modClass) {
        ModLoader loader = LOADED.get(modClass);
        if (loader == null) {
            loader = new ModLoader(modClass);
            LOADED.put(modClass, loader);
        }
        return loader;
    }

    /** Common setup: RegisterEvent per registry, entity attributes, capabilities, FMLCommonSetupEvent, payloads. */
    public synchronized void setup() {
        if (setupDone)
            return;
        setupDone = true;
        // Only the listed registries and those with a DeferredRegister attached get a
        // RegisterEvent here, where NeoForge posts one for every registry, so a listener for any
        // other registry is never called.
        for (ResourceKey<? extends Registry<?>> key : registryKeys()) {
            RegisterEvent event = modBus.post(new RegisterEvent(key));
            if (!event.getRegistered().isEmpty())
                registryEntries.put(key.location(), List.copyOf(event.getRegistered().keySet()));
        }
        post(new EntityAttributeCreationEvent());
        RegisterCapabilitiesEvent capabilities = new RegisterCapabilitiesEvent();
        // NeoForge's own providers first: every plain bucket is a fluid-handler item.
        for (net.minecraft.world.item.Item item : BuiltInRegistries.ITEM)
            if (item.getClass() == net.minecraft.world.item.BucketItem.class)
                capabilities.registerItem(net.neoforged.neoforge.capabilities.Capabilities.FluidHandler.ITEM,
                        (stack, context) -> new net.neoforged.neoforge.fluids.capability.wrappers.FluidBucketWrapper(stack), item);
        post(capabilities);
        post(new FMLCommonSetupEvent());
        post(new RegisterPayloadHandlersEvent());
    }

    /** Client setup: the client registration events and FMLClientSetupEvent; what they collect stays in the events. */
    public synchronized void setupClient() {
        if (clientSetupDone)
            return;
        clientSetupDone = true;
        post(new RegisterKeyMappingsEvent());
        post(new RegisterClientExtensionsEvent());
        post(new RegisterColorHandlersEvent.Item());
        post(new RegisterGuiLayersEvent());
        post(new RegisterMenuScreensEvent());
        post(new FMLClientSetupEvent());
        post(new RegisterShadersEvent(Minecraft.getInstance().getResourceManager()));
        post(new ModelEvent.RegisterAdditional());
        post(new RegisterParticleProvidersEvent());
        post(new EntityRenderersEvent.RegisterLayerDefinitions());
        post(new EntityRenderersEvent.RegisterRenderers());
        post(new RegisterClientReloadListenersEvent());
    }

    /**
     * Posts AddLayers with the renderers the host built from {@link EntityRenderersEvent.RegisterRenderers} (and its
     * own), and the player renderer of each skin model.
     */
    public synchronized void addLayers(Map<EntityType<?>, EntityRenderer<?>> renderers,
            Map<PlayerSkin.Model, EntityRenderer<? extends Player>> skins, EntityRendererProvider.Context context) {
        if (layersAdded)
            return;
        layersAdded = true;
        post(new EntityRenderersEvent.AddLayers(renderers, skins, context));
    }

    /**
     * Builds each tab of the creative tab registry, then posts BuildCreativeModeTabContentsEvent for it with the tab's
     * own items; the search tab comes last, with every other tab's search entries.
     */
    public synchronized void buildCreativeTabs() {
        if (tabsBuilt)
            return;
        tabsBuilt = true;
        CreativeModeTab.ItemDisplayParameters parameters = new CreativeModeTab.ItemDisplayParameters(true,
                RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
        ResourceKey<CreativeModeTab> search = CreativeModeTabs.SEARCH; // the game's tabs are registered by now
        List<Map.Entry<ResourceKey<CreativeModeTab>, CreativeModeTab>> tabs = new ArrayList<>(BuiltInRegistries.CREATIVE_MODE_TAB.entrySet());
        tabs.sort(Comparator.comparing(e -> e.getKey() == search));
        List<ItemStack> searched = new ArrayList<>();
        for (Map.Entry<ResourceKey<CreativeModeTab>, CreativeModeTab> e : tabs) {
            e.getValue().buildContents(parameters);
            BuildCreativeModeTabContentsEvent event = modBus.post(new BuildCreativeModeTabContentsEvent(e.getValue(),
                    e.getKey(), e.getKey() == search ? searched : e.getValue().getDisplayItems()));
            posted.put(BuildCreativeModeTabContentsEvent.class, event);
            tabContents.put(e.getKey(), event.getParentEntries());
            for (ItemStack s : event.getSearchEntries())
                if (searched.stream().noneMatch(t -> ItemStack.isSameItemSameComponents(s, t)))
                    searched.add(s);
        }
    }

    /** The server start: commands, then ServerStartingEvent and ServerStartedEvent. */
    public void startServer(MinecraftServer server) {
        ServerLifecycleHooks.setCurrentServer(server);
        post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        post(new ServerStartingEvent(server));
        post(new ServerStartedEvent(server));
    }

    public void stopServer(MinecraftServer server) {
        post(new ServerStoppingEvent(server));
        post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
    }

    public String modId() {
        return modId;
    }

    public Object mod() {
        return mod;
    }

    public IEventBus modBus() {
        return modBus;
    }

    public ModContainer container() {
        return container;
    }

    /** The @EventBusSubscriber classes registered, by name. */
    public List<Class<?>> subscriberClasses() {
        return subscribers;
    }

    /** Registry id to the ids registered in it by the mod's RegisterEvent listeners, in registration order. */
    public Map<ResourceLocation, List<ResourceLocation>> registryEntries() {
        return Collections.unmodifiableMap(registryEntries);
    }

    /** The payload types registered at RegisterPayloadHandlersEvent (type, codec, handler, directions, version). */
    public Collection<PayloadRegistration<?>> payloads() {
        return NetworkRegistry.all();
    }

    /** Each creative tab's shown entries after BuildCreativeModeTabContentsEvent. */
    public Map<ResourceKey<CreativeModeTab>, List<ItemStack>> tabContents() {
        return Collections.unmodifiableMap(tabContents);
    }

    /** The last event of this class that the loader posted (registration events hold what was registered), or null. */
    @SuppressWarnings("unchecked")
    public <E extends Event> E posted(Class<E> type) {
        return (E) posted.get(type);
    }

    private <E extends Event> E post(E event) {
        E result = (event instanceof IModBusEvent ? modBus : NeoForge.EVENT_BUS).post(event);
        posted.put(event.getClass(), result);
        return result;
    }

    private static List<ResourceKey<? extends Registry<?>>> registryKeys() {
        List<ResourceKey<? extends Registry<?>>> keys = new ArrayList<>();
        for (String id : REGISTRY_ORDER)
            keys.add(ResourceKey.createRegistryKey(ResourceLocation.parse(id)));
        for (ResourceKey<? extends Registry<?>> key : DeferredRegister.attachedRegistryKeys())
            if (!keys.contains(key))
                keys.add(key);
        return keys;
    }

    private Object construct(Class<?> modClass) {
        Constructor<?>[] constructors = modClass.getConstructors();
        if (constructors.length != 1)
            throw new IllegalArgumentException(modClass.getName() + " must have exactly one public constructor");
        Constructor<?> constructor = constructors[0];
        Class<?>[] types = constructor.getParameterTypes();
        Object[] args = new Object[types.length];
        // FML's mod container also fills a parameter of type FMLModContainer, but here such a
        // constructor is rejected.
        for (int i = 0; i < types.length; i++) {
            if (types[i] == IEventBus.class)
                args[i] = modBus;
            else if (types[i] == ModContainer.class)
                args[i] = container;
            else if (types[i] == Dist.class)
                args[i] = Dist.CLIENT;
            else
                throw new IllegalArgumentException("Mod constructor parameter " + types[i].getName() + " is not IEventBus, ModContainer or Dist");
        }
        try {
            return constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Constructing mod " + modId + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct mod " + modId, e);
        }
    }

    /** Each static @SubscribeEvent method goes to the bus of its event type. */
    private void registerSubscriber(Class<?> subscriber) {
        List<Method> methods = new ArrayList<>();
        for (Method m : subscriber.getDeclaredMethods())
            if (m.isAnnotationPresent(SubscribeEvent.class))
                methods.add(m);
        methods.sort(Comparator.comparing(Method::getName).thenComparing(Method::toGenericString));
        for (Method m : methods) {
            if (!Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1)
                throw new IllegalArgumentException("@SubscribeEvent method " + m + " of an @EventBusSubscriber class must be static with one parameter");
            boolean modEvent = IModBusEvent.class.isAssignableFrom(m.getParameterTypes()[0]);
            (modEvent ? modBus : NeoForge.EVENT_BUS).register(m);
        }
    }

    private static List<Class<?>> findSubscribers(Class<?> modClass, String modId) {
        // Only classes in the mod class's package and its subpackages are scanned, where FML finds
        // @EventBusSubscriber classes anywhere in the mod file through its annotation scan data.
        String packagePath = modClass.getPackageName().replace('.', '/') + "/";
        List<String> names = new ArrayList<>();
        try {
            Path root = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isDirectory(root)) {
                Path dir = root.resolve(packagePath);
                try (Stream<Path> files = Files.walk(dir)) {
                    for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class")).sorted()::iterator)
                        if (mentionsSubscriber(Files.readAllBytes(file)))
                            names.add(className(root.relativize(file).toString().replace('\\', '/')));
                }
            } else {
                try (JarFile jar = new JarFile(root.toFile())) {
                    for (JarEntry entry : Collections.list(jar.entries())) {
                        String name = entry.getName();
                        if (name.startsWith(packagePath) && name.endsWith(".class"))
                            try (InputStream in = jar.getInputStream(entry)) {
                                if (mentionsSubscriber(in.readAllBytes()))
                                    names.add(className(name));
                            }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot read the classes of " + modClass.getName(), e);
        }
        Collections.sort(names);
        List<Class<?>> result = new ArrayList<>();
        for (String name : names) {
            Class<?> type;
            try {
                type = Class.forName(name, false, modClass.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Cannot load " + name, e);
            }
            EventBusSubscriber annotation = type.getAnnotation(EventBusSubscriber.class);
            if (annotation != null && (annotation.modid().isEmpty() || annotation.modid().equals(modId)))
                result.add(type);
        }
        return Collections.unmodifiableList(result);
    }

    private static boolean mentionsSubscriber(byte[] classFile) {
        // A class is kept as a candidate when its raw bytes contain the annotation's descriptor
        // text, and the annotation itself is checked only after the class is loaded; FML reads the
        // annotation from scan data and does not load classes that lack it.
        return new String(classFile, StandardCharsets.ISO_8859_1).contains(SUBSCRIBER_DESCRIPTOR);
    }

    private static String className(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.');
    }
}
