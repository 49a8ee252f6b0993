// Host stub: the part Forge and the game play around a mod. It loads the mod (constructs its @Mod
// class, registers its @Mod.EventBusSubscriber classes on their buses, fires the registry and setup
// events), runs one integrated server with an overworld and one client, lets players join, ticks,
// and delivers messages. It holds no mod logic.
package host;

import com.mojang.authlib.GameProfile;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.registries.ItemRegistry;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.model.HostBakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

public final class GameHost {
    /** The package the host scans for the mod's classes. */
    public static final String MOD_PACKAGE = "com.example.myspellsaddon";

    private static Object modInstance;
    /** Each subscriber class the host registered, with its bus. */
    public static final Map<Class<?>, Mod.EventBusSubscriber.Bus> SUBSCRIBERS = new LinkedHashMap<>();

    public final File gameDir;
    public final MinecraftServer server;
    public final ServerLevel overworld;
    public final Minecraft client;

    private GameHost(File gameDir) {
        this.gameDir = gameDir;
        SimpleChannel.reset();
        this.server = new MinecraftServer(gameDir);
        this.overworld = server.m_129783_();
        this.client = new Minecraft(gameDir);
        this.client.f_91073_ = new ClientLevel(Level.f_46428_);
        // The client bakes a plain model for every item, then the mod may change the result.
        for (var id : ForgeRegistries.ITEMS.getKeys()) {
            client.bakedModels.put(new ModelResourceLocation(id, "inventory"), new HostBakedModel(id));
        }
        FMLJavaModLoadingContext.get().getModEventBus().post(new ModelEvent.ModifyBakingResult(client.bakedModels));
    }

    /** Loads the mod once per process, then starts a server and client on a game folder. */
    public static GameHost start(File gameDir) {
        loadMod();
        return new GameHost(gameDir);
    }

    public static synchronized Object modInstance() {
        return modInstance;
    }

    /** Forge's part of loading the mod; runs once per process. */
    public static synchronized void loadMod() {
        if (modInstance != null) return;
        ForgeRegistries.bootstrap();
        Objects.requireNonNull(ItemRegistry.SCROLL);
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        List<Class<?>> classes = modClasses();
        Class<?> modClass = classes.stream().filter(c -> c.isAnnotationPresent(Mod.class)).findFirst()
                .orElseThrow(() -> new IllegalStateException("no @Mod class under " + MOD_PACKAGE));
        try {
            modInstance = modClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("could not construct " + modClass.getName(), e);
        }
        for (Class<?> c : classes) {
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub == null) continue;
            // The host is a physical client, so client-only subscribers are registered too.
            (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(c);
            SUBSCRIBERS.put(c, sub.bus());
        }
        for (IForgeRegistry<?> registry : List.copyOf(ForgeRegistries.ALL)) modBus.post(new RegisterEvent(registry));
        // Both setup events fire here in turn on this thread. Forge hands them to mods in
        // parallel, so there any work that must run on the main thread goes through enqueueWork.
        modBus.post(new FMLCommonSetupEvent());
        modBus.post(new FMLClientSetupEvent());
        HostClientEvents.fire(modBus);
    }

    private static List<Class<?>> modClasses() {
        List<Class<?>> found = new ArrayList<>();
        String dir = MOD_PACKAGE.replace('.', '/');
        try {
            for (URL url : Collections.list(GameHost.class.getClassLoader().getResources(dir))) {
                if (!"file".equals(url.getProtocol())) continue;
                Path root = Paths.get(url.toURI());
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path p : (Iterable<Path>) files::iterator) {
                        String rel = root.relativize(p).toString().replace(File.separatorChar, '/');
                        if (!rel.endsWith(".class")) continue;
                        String name = MOD_PACKAGE + "." + rel.substring(0, rel.length() - 6).replace('/', '.');
                        found.add(Class.forName(name, false, GameHost.class.getClassLoader()));
                    }
                }
            }
        } catch (IOException | URISyntaxException | ClassNotFoundException e) {
            throw new IllegalStateException("could not scan the mod's classes", e);
        }
        found.sort(Comparator.comparing(Class::getName));
        return found;
    }

    /**
     * A player joins: a server player in the overworld at the origin, with the inventory and game
     * mode the world kept of them if it has seen them before; its client connects with a local
     * player that shares its inventory, and PlayerLoggedInEvent fires.
     */
    public ServerPlayer join(String name, boolean operator) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), name);
        ServerPlayer player = new ServerPlayer(server, overworld, profile, operator ? 4 : 0);
        server.loadPlayer(player);
        // Even a returning player is put here, at the centre of block 0,0. The game puts a player
        // at their saved position, or at the world spawn for a new one.
        player.m_6034_(0.5, 0, 0.5);
        overworld.m_7967_(player);
        server.getPlayerList().add(player);
        LocalPlayer local = new LocalPlayer(client.f_91073_, profile, player.m_150109_(), player.m_7500_());
        local.m_6034_(0.5, 0, 0.5);
        client.f_91074_ = local;
        SimpleChannel.connect(player, true);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        SimpleChannel.deliverAll();
        return player;
    }

    /** The player leaves: their client disconnects, and the server saves their data and drops them. */
    public void leave(ServerPlayer player) {
        SimpleChannel.connect(player, false);
        server.savePlayer(player);
        server.getPlayerList().remove(player);
        player.m_146870_();
        if (isClientPlayer(player)) {
            client.f_91074_ = null;
            client.f_91080_ = null;
        }
    }

    /** The /gamemode command: the player is put in creative mode or in survival; their client is told. */
    public void setCreative(ServerPlayer player, boolean creative) {
        player.creative = creative;
        if (isClientPlayer(player)) client.f_91074_.creative = creative;
    }

    /** Whether the host's one client plays as this player. */
    private boolean isClientPlayer(ServerPlayer player) {
        return client.f_91074_ != null && client.f_91074_.m_20148_().equals(player.m_20148_());
    }

    /**
     * One game tick: messages for the server, the server tick (START, levels, held casts, END),
     * then the client tick (START, END) and messages for the client.
     */
    public void tick() {
        SimpleChannel.deliverAll();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        server.tick();
        for (ServerPlayer p : server.getPlayerList()) MagicData.getPlayerMagicData(p).tickCasting(p);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        client.f_91073_.setGameTime(overworld.m_46467_());
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (client.f_91074_ != null) syncLocalPlayer();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        SimpleChannel.deliverAll();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) tick();
    }

    /** The local player follows its server player's position and look, as the game syncs them. */
    private void syncLocalPlayer() {
        for (ServerPlayer p : server.getPlayerList()) {
            if (!isClientPlayer(p)) continue;
            client.f_91074_.m_7678_(p.m_20185_(), p.m_20186_(), p.m_20189_(), p.m_146908_(), p.m_146909_());
        }
    }

    /** Saves the world's and the players' data and disconnects everyone; a new host on the same folder loads it. */
    public void stop() {
        server.save();
        for (ServerPlayer p : server.getPlayerList()) SimpleChannel.connect(p, false);
        SimpleChannel.reset();
        client.f_91074_ = null;
    }

    // ---- What the player does on the client ----

    private static final int KEY_A = 65;
    private static final int KEY_BACKSPACE = 259;
    private static final int MOD_CONTROL = 2;

    /**
     * The player presses the key of the key mapping named {@code name} (its translation key), then
     * one tick passes. In game the mapping counts the press, which mods take on the client tick;
     * with a screen open the screen gets the key instead.
     */
    public void pressKey(String name) {
        KeyMapping key = HostClientEvents.KEY_MAPPINGS.stream().filter(k -> k.m_90860_().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no key mapping " + name));
        if (client.f_91080_ != null) client.f_91080_.m_7933_(key.defaultKey(), 0, 0);
        else key.click();
        tick();
    }

    /** The open screen's widgets labelled {@code label}, else those whose label starts with it, in order. */
    public List<AbstractWidget> widgets(String label) {
        Screen screen = Objects.requireNonNull(client.f_91080_, "no screen is open");
        List<AbstractWidget> all = new ArrayList<>();
        screen.m_6702_().forEach(l -> { if (l instanceof AbstractWidget w) all.add(w); });
        List<AbstractWidget> exact = all.stream().filter(w -> w.m_6035_().getString().equals(label)).toList();
        return !exact.isEmpty() ? exact : all.stream().filter(w -> w.m_6035_().getString().startsWith(label)).toList();
    }

    /** The first of {@link #widgets}. */
    public AbstractWidget widget(String label) {
        List<AbstractWidget> found = widgets(label);
        if (found.isEmpty()) throw new IllegalArgumentException("no widget '" + label + "' on " + client.f_91080_.m_96636_().getString());
        return found.get(0);
    }

    /** The labels of the open screen's widgets, in order. */
    public List<String> labels() {
        return widgets("").stream().map(w -> w.m_6035_().getString()).toList();
    }

    public boolean click(String label) {
        return click(widget(label));
    }

    /** The player left-clicks the middle of the widget, which must be in view; false when the click does nothing. */
    public boolean click(AbstractWidget w) {
        if (!w.f_93624_) throw new IllegalStateException("'" + w.m_6035_().getString() + "' is not in view");
        return client.f_91080_.m_6375_(w.m_252754_() + w.m_5711_() / 2.0, w.m_252907_() + w.m_93694_() / 2.0, 0);
    }

    public void type(String label, String text) {
        type(widget(label), text);
    }

    /** The player clicks the text box, selects all (Ctrl+A), erases it and types {@code text}. */
    public void type(AbstractWidget box, String text) {
        if (!click(box)) throw new IllegalStateException("the box '" + box.m_6035_().getString() + "' takes no click");
        Screen screen = client.f_91080_;
        screen.m_7933_(KEY_A, 0, MOD_CONTROL);
        screen.m_7933_(KEY_BACKSPACE, 0, 0);
        for (char c : text.toCharArray()) screen.m_5534_(c, 0);
    }

    /** The player turns the mouse wheel over the middle of the open screen; positive notches scroll up. */
    public boolean scroll(double notches) {
        Screen screen = client.f_91080_;
        return screen.m_6050_(screen.f_96543_ / 2.0, screen.f_96544_ / 2.0, notches);
    }

    /** One frame: the in-game GUI (its event fires after the game's overlays), then the open screen. */
    public void render() {
        GuiGraphics graphics = new GuiGraphics();
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(client.m_91268_(), graphics, 0f));
        if (client.f_91080_ != null) client.f_91080_.m_88315_(graphics, 0, 0, 0f);
    }
}
