/*
 * Runs the mod end to end on the host. Each test starts a fresh server and client on its own
 * temporary game folder. It then either sends CraftSpellPacket messages as the client or calls
 * ScrollCrafting.craftAndGive directly, and checks the resulting scroll stacks, the client caches
 * and the saved registry. A sent message only takes effect when host.tick delivers the queue, so
 * every send is followed by a tick before anything is asserted. Inventory slots are read by index,
 * so the tests rely on crafted scrolls landing in slots 0 and 1 of a fresh player's inventory.
 */
package com.example.myspellsaddon.spellmaker;

import static org.junit.jupiter.api.Assertions.*;

import com.example.myspellsaddon.HostSupport;
import com.example.myspellsaddon.network.CraftSpellPacket;
import com.example.myspellsaddon.network.ModNetwork;
import com.example.myspellsaddon.spellmaker.templates.HybridSpellTemplate;
import host.GameHost;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CraftingTest {
    /**
     * JUnit gives each test a new empty folder, so config files and saved world data never carry
     * over between tests. The starter test starts a second host on this same folder to load what
     * the first one saved.
     */
    @TempDir
    File dir;
    GameHost host;

    @BeforeEach
    void start() {
        // GameHost.loadMod returns early once a mod instance exists, so the mod's registrations
        // and event subscribers are made once and shared by every test. The server, client and
        // message channel are built anew for each test.
        host = HostSupport.start(dir);
    }

    /**
     * Reads the spell id at index 0 of the stack's spell container, the slot every assertion here
     * expects a crafted scroll to fill.
     */
    static String spellId(ItemStack stack) {
        return ISpellContainer.get(stack).getSpellAtIndex(0).getSpell().getSpellId();
    }

    /**
     * The smallest parameter set the tests craft the hybrid template from: only the school key.
     */
    static ParamValues school(String school) {
        return new ParamValues(Map.of("school", school));
    }

    @Test
    void craftMessagesHandOutPoolScrollsWhoseNameAndIconReachTheClient() {
        ServerPlayer player = host.join("Alex", true);
        // The tests pass -1 as the fourth argument to ask for a new scroll, and 0 to rewrite the
        // held one, as the edit tests do.
        ModNetwork.CHANNEL.sendToServer(new CraftSpellPacket("hybrid", school("irons_spellbooks:ice"), "Frostbite", -1, 2, "", "minecraft:apple"));
        ModNetwork.CHANNEL.sendToServer(new CraftSpellPacket("hybrid", school("irons_spellbooks:ice"), "", -1, 1, "", ""));
        // Both messages wait in the channel queue until this tick delivers them in order. That
        // order is why the first gets the plain pool id and the second the _v1 variant.
        host.tick();

        ItemStack first = player.m_150109_().m_8020_(0), second = player.m_150109_().m_8020_(1);
        assertEquals("myspellsaddon:hybrid_template_ice", spellId(first));
        assertEquals("myspellsaddon:hybrid_template_ice_v1", spellId(second));
        assertEquals("Frostbite", first.m_41786_().getString());
        assertEquals("irons_spellbooks:ice", CraftedSpellData.readValues(first).getString("school", ""));
        // The custom name and icon are expected in client-side caches keyed by the spell id. They
        // arrive through the message pass that ends the tick.
        assertEquals("Frostbite", ClientSpellNameCache.get("myspellsaddon:hybrid_template_ice"));
        assertEquals("minecraft:apple", ClientSpellIconCache.get("myspellsaddon:hybrid_template_ice"));
        assertEquals("Frostbite", SpellRegistry.getSpell("myspellsaddon:hybrid_template_ice").getDisplayName(player).getString());
        assertEquals("irons_spellbooks:ice", GlobalSpellRegistry.findParams(host.overworld, "myspellsaddon:hybrid_template_ice", "hybrid")
                .orElseThrow().getString("school", ""));
        // The icon item's texture is expected under the mod's spell_icons path, named after the
        // spell id's path.
        assertNotNull(host.client.m_91097_().m_118506_(new ResourceLocation("myspellsaddon", "textures/gui/spell_icons/hybrid_template_ice.png")),
                "the apple's texture becomes the spell's slot texture");
    }

    @Test
    void aFullPoolCraftsNothingAndANonOperatorNothingAtAll() {
        ServerPlayer op = host.join("Alex", true);
        // Fifty holy crafts are expected to fill that school's pool, each returning a stack.
        for (int i = 0; i < 50; i++) {
            assertNotNull(ScrollCrafting.craftAndGive(op, "hybrid", Map.of("school", "irons_spellbooks:holy"), "", 1));
        }
        // The 51st craft for the same school returns null, and so does a template name that does
        // not exist.
        assertNull(ScrollCrafting.craftAndGive(op, "hybrid", Map.of("school", "irons_spellbooks:holy"), "", 1));
        assertNull(ScrollCrafting.craftAndGive(op, "no_such_template", Map.of(), "", 1));

        ServerPlayer guest = host.join("Guest", false);
        // GameHost.join gives this guest permission level 0. The school is fire rather than holy,
        // so a full pool cannot be why no scroll arrives; only the missing operator rights can.
        ModNetwork.CHANNEL.sendToServer(new CraftSpellPacket("hybrid", school("irons_spellbooks:fire"), "", -1, 1, "", ""));
        host.tick();
        assertEquals(0, guest.m_150109_().m_18947_(SpellMakerTemplates.scrollItem()));
    }

    @Test
    void anEditMessageRewritesTheHeldScrollInPlace() {
        ServerPlayer player = host.join("Alex", true);
        ScrollCrafting.craftAndGive(player, "hybrid", Map.of("school", "irons_spellbooks:fire"), "Old", 1);
        ItemStack held = player.m_21205_();

        ParamValues edited = school("irons_spellbooks:fire");
        edited.setRaw("note", "edited");
        ModNetwork.CHANNEL.sendToServer(new CraftSpellPacket("hybrid", edited, "New", 0, 1, "", ""));
        host.tick();

        // The check is identity, not equality: the edit must change this very stack object rather
        // than swap in a new one. The count of 1 below confirms that no second scroll was added.
        assertSame(held, player.m_21205_());
        assertEquals("myspellsaddon:hybrid_template_fire", spellId(held));
        assertEquals("New", held.m_41786_().getString());
        assertEquals("edited", CraftedSpellData.readValues(held).getString("note", ""));
        assertEquals(1, player.m_150109_().m_18947_(SpellMakerTemplates.scrollItem()));
    }

    @Test
    void theScrollCastsEachArmedComponentWithItsOwnValuesAndDelay() {
        ServerPlayer player = host.join("Alex", true);
        var zombie = HostSupport.spawn(host, "zombie", 0.5, 4.5);
        player.lookAt(zombie.m_20191_().m_82399_());
        ParamValues values = school("irons_spellbooks:fire");
        // addComponent returns the new component's key prefix. Each component's settings are
        // stored as flat entries named prefix + "__" + setting, so the two beams keep separate
        // damage and delay values.
        String now = HybridSpellTemplate.addComponent(values, "beam");
        String later = HybridSpellTemplate.addComponent(values, "beam");
        values.setRaw(now + "__damage", "3");
        values.setRaw(later + "__damage", "5");
        values.setRaw(later + "__delayTicks", "15");
        ScrollCrafting.craftAndGive(player, "hybrid", values.asMap(), "", 1);

        // The cast happens here, with no tick. The undelayed beam's 3 damage takes the zombie from
        // 20 to 17 health at once, while the second beam waits for its 15-tick delay.
        SpellMakerTemplates.scrollItem().m_7203_(host.overworld, player, net.minecraft.world.InteractionHand.MAIN_HAND);
        assertEquals(17f, zombie.m_21223_(), 1e-4);
        // After 14 ticks the delayed beam has still not fired. The 15th tick applies its 5 damage,
        // taking the zombie from 17 to 12.
        host.tick(14);
        assertEquals(17f, zombie.m_21223_(), 1e-4);
        host.tick();
        assertEquals(12f, zombie.m_21223_(), 1e-4);
    }

    @Test
    void anEditThatChangesTheHoldStateMovesTheScrollToTheOtherPool() {
        ServerPlayer player = host.join("Alex", true);
        ParamValues values = school("irons_spellbooks:fire");
        HybridSpellTemplate.addComponent(values, "beam");
        ScrollCrafting.craftAndGive(player, "hybrid", values.asMap(), "", 1);
        ItemStack held = player.m_21205_();

        // The same values gain a hold component, so the edit is expected to move the held stack's
        // spell id into the hold pool (hold_fire) rather than the plain fire pool.
        HybridSpellTemplate.addComponent(values, "frost_pulse_hold");
        ModNetwork.CHANNEL.sendToServer(new CraftSpellPacket("hybrid", values, "", 0, 1, "", ""));
        host.tick();
        assertEquals("myspellsaddon:hybrid_template_hold_fire", spellId(held));
    }

    @Test
    void starterSpellsAreGivenOncePerPlayerEvenAfterTheWorldIsSavedAndLoaded() throws Exception {
        // JSON files in this folder are starter spells, expected in slot 0 on the player's first
        // join.
        File starter = new File(dir, "config/cc spells lib/starter");
        starter.mkdirs();
        Files.writeString(new File(starter, "frost.json").toPath(),
                "{\"template\":\"hybrid\",\"customName\":\"Starter\",\"params\":{\"school\":\"irons_spellbooks:ice\"}}");

        ServerPlayer first = host.join("Alex", true);
        assertEquals("Starter", first.m_150109_().m_8020_(0).m_41786_().getString());
        // stop saves the world and player data. The second host on the same folder therefore knows
        // Alex already received the starter, and the count of 1 shows it is not handed out again.
        host.stop();

        GameHost again = HostSupport.start(dir);
        ServerPlayer second = again.join("Alex", true);
        assertEquals("Starter", second.m_150109_().m_8020_(0).m_41786_().getString());
        assertEquals(1, second.m_150109_().m_18947_(SpellMakerTemplates.scrollItem()));
    }

    @Test
    void loginSendsTheStoredNamesAndReStampsLockedScrollsWithoutTheCreativeMark() throws Exception {
        // The registry entry is saved before anyone joins, so its name and icon can only reach the
        // client through the login sync.
        GlobalSpellRegistry.save(host.overworld, "myspellsaddon:hybrid_template_blood_v7", "hybrid", new ParamValues(), "Synced", "minecraft:torch");
        ServerPlayer player = host.join("Alex", true);
        assertEquals("Synced", ClientSpellNameCache.get("myspellsaddon:hybrid_template_blood_v7"));
        assertEquals("minecraft:torch", ClientSpellIconCache.get("myspellsaddon:hybrid_template_blood_v7"));

        ModNetwork.CHANNEL.sendToServer(new CraftSpellPacket("hybrid", school("irons_spellbooks:fire"), "Sunlance", -1, 1, "", ""));
        host.tick();
        // setCreative only flips the creative flag on the server player and on its client player.
        // The second craft, Moonlance, is therefore made in creative mode.
        host.setCreative(player, true);
        ModNetwork.CHANNEL.sendToServer(new CraftSpellPacket("hybrid", school("irons_spellbooks:fire"), "Moonlance", -1, 1, "", ""));
        host.tick();
        host.leave(player);

        // Locked definitions are written while the player is away, with the two scrolls' names but
        // the ender school. On the next login the survival-made scroll in slot 0 is expected to be
        // re-stamped, while the creative-made one in slot 1 keeps fire.
        File locked = new File(dir, "config/cc spells lib/locked");
        locked.mkdirs();
        for (String name : new String[] {"Sunlance", "Moonlance"}) {
            Files.writeString(new File(locked, name + ".json").toPath(),
                    "{\"template\":\"hybrid\",\"customName\":\"" + name + "\",\"params\":{\"school\":\"irons_spellbooks:ender\"}}");
        }
        player = host.join("Alex", true);
        assertEquals("irons_spellbooks:ender", CraftedSpellData.readValues(player.m_150109_().m_8020_(0)).getString("school", ""));
        assertEquals("irons_spellbooks:fire", CraftedSpellData.readValues(player.m_150109_().m_8020_(1)).getString("school", ""),
                "the scroll crafted in creative mode is left alone");
    }
}
