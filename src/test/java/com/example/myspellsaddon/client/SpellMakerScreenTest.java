/*
 * Drives the Spell Maker through a started game host as a player would: pressing its key,
 * scrolling rows into view, typing into boxes, clicking buttons and picker options, then crafting
 * and reading back the values stored on the scroll. A fixture template with every parameter kind
 * is put into SpellMakerTemplates by reflection before all tests and taken out after them, so its
 * editor rows exist. Each test gets a new host in its own temporary directory, and the helpers
 * open, reveal, press, pick and craft build on one another.
 */
package com.example.myspellsaddon.client;

import static org.junit.jupiter.api.Assertions.*;

import com.example.myspellsaddon.HostSupport;
import com.example.myspellsaddon.client.gui.SpellMakerScreen;
import com.example.myspellsaddon.spellmaker.ClientSpellIconCache;
import com.example.myspellsaddon.spellmaker.CraftedSpellData;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamType;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.ScrollCrafting;
import com.example.myspellsaddon.spellmaker.SpellIconUtil;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplates;
import com.example.myspellsaddon.spellmaker.templates.HybridSpellTemplate;
import host.GameHost;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.player.ClientSpellCastHelper;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.resources.model.HostBakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Spell Maker as a player uses it: its key, its buttons and boxes, its pickers, and Craft. */
class SpellMakerScreenTest {
    /**
     * Key mapping name given to pressKey; open and the load test press it to bring up the Spell
     * Maker.
     */
    static final String KEY = "key.myspellsaddon.open_spell_maker";
    /** In the Spell Maker's row labels, the fixture's parameters start with this. */
    static final String F = "UI Fixture: ";

    /**
     * No template of the mod has step, outcome or on-hit slots, or pattern rows: this one has
     * every kind of parameter, so each editor row and slot button appears.
     */
    static final SpellMakerTemplate FIXTURE = new SpellMakerTemplate() {
        @Override public String id() { return "ui_fixture"; }
        @Override public String displayName() { return "UI Fixture"; }
        // Left empty: these tests only craft and read values and never cast the fixture.
        @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {}
        @Override public List<ParamDef> params() {
            // The step1Angle, outcome1Effect and applyOnHitEffect entries are what bring up the
            // step, outcome and on-hit slot buttons that the second test adds and removes.
            return List.of(ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                    ParamDef.floatParam("power", 1f, "Power"), ParamDef.intParam("count", 3, "Count"),
                    ParamDef.boolParam("loud", false, "Loud"), ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                    ParamDef.itemParam("mainVisual", "minecraft:stone", "Visual"),
                    new ParamDef("entity", ParamType.ENTITY, "minecraft:zombie", "Entity"),
                    ParamDef.mobEffectParam("effect", "minecraft:slowness", "Effect"),
                    ParamDef.spellIdParam("spellId", "", "Bound Spell"),
                    new ParamDef("split", ParamType.PATTERN, "ring", "Split"),
                    new ParamDef("flight", ParamType.FLIGHT_PATTERN, "straight", "Flight"),
                    ParamDef.floatParam("step1Angle", 0f, "Step 1 Angle"),
                    ParamDef.mobEffectParam("outcome1Effect", "minecraft:poison", "Outcome 1 Effect"),
                    ParamDef.boolParam("applyOnHitEffect", false, "On Hit"));
        }
    };

    /**
     * Each test's host lives here, and Export writes under its config folder.
     */
    @TempDir
    File dir;
    GameHost host;
    ServerPlayer player;

    /**
     * GameHost.loadMod runs first; register(SpellMakerTemplate) is then reached by reflection and
     * invoked statically with a null receiver, so the fixture can be picked in every test of the
     * class.
     */
    @BeforeAll
    static void registerFixture() throws Exception {
        GameHost.loadMod();
        Method register = SpellMakerTemplates.class.getDeclaredMethod("register", SpellMakerTemplate.class);
        register.setAccessible(true);
        register.invoke(null, FIXTURE);
    }

    /**
     * Removes the fixture's entry, keyed by its id, from the static BY_ID map so it does not
     * outlive this class.
     */
    @AfterAll
    static void unregisterFixture() throws Exception {
        Field byId = SpellMakerTemplates.class.getDeclaredField("BY_ID");
        byId.setAccessible(true);
        ((Map<?, ?>) byId.get(null)).remove(FIXTURE.id());
    }

    @BeforeEach
    void start() {
        host = HostSupport.start(dir);
    }

    /**
     * Sets player, which craft reads, and fails at once unless the key leaves a SpellMakerScreen
     * in f_91080_.
     */
    void open(String playerName) {
        player = host.join(playerName, true);
        host.pressKey(KEY);
        assertInstanceOf(SpellMakerScreen.class, host.client.f_91080_);
    }

    /** Scrolls the Spell Maker's rows from the top until the widget (the index-th so labelled) is in view. */
    AbstractWidget reveal(String label, int index) {
        // Scrolling by 100 brings the list to its top; each scroll(-1) then moves one step,
        // stopping once the widget's f_93624_ is set or after 60 steps. The widget is returned
        // either way, and get(index) throws if fewer widgets carry the label.
        host.scroll(100);
        for (int i = 0; i < 60 && !host.widgets(label).get(index).f_93624_; i++) host.scroll(-1);
        return host.widgets(label).get(index);
    }

    AbstractWidget reveal(String label) {
        return reveal(label, 0);
    }

    void press(String label) {
        // The label is the failure message, so a row that could not be clicked is named.
        assertTrue(host.click(reveal(label)), label);
    }

    /** Opens a picker with the button, searches it and clicks the option. */
    void pick(String button, String search, String option) {
        press(button);
        host.type("Search", search);
        assertTrue(host.click(option), option);
        // Choosing an option must return to the Spell Maker rather than leave the picker open.
        assertInstanceOf(SpellMakerScreen.class, host.client.f_91080_);
    }

    ItemStack craft() {
        // Craft must close the screen; one tick passes before the main-hand item is taken as the
        // crafted scroll.
        assertTrue(host.click("Craft"));
        assertNull(host.client.f_91080_);
        host.tick();
        return player.m_21205_();
    }

    @Test
    void theKeyOpensTheSpellMakerWhereComponentsNameSchoolAndLevelGoOntoTheCraftedScroll() {
        open("Alex");
        pick("+ Add Effect", "beam", "Beam");
        pick("+ Add Effect", "beam", "Beam");
        // Two Beams get ids beam#0 and beam#1; the press hits the first matching Remove button, so
        // beam#0 goes and beam#1 keeps its number, as asserted below.
        press("- Remove: Beam");
        host.type("Name", "Sunlance");
        // Each press steps the value on: School fire becomes ice, and Level 1 then 2 ends at 3,
        // which the scroll's spell level shows.
        press("School: fire");
        press("Level: 1");
        press("Level: 2");

        ItemStack scroll = craft();
        ParamValues values = CraftedSpellData.readValues(scroll);
        assertEquals(List.of("beam#1"), HybridSpellTemplate.activeComponentIds(values));
        assertEquals("irons_spellbooks:ice", values.getString("school", ""));
        assertEquals("Sunlance", scroll.m_41786_().getString());
        assertEquals(3, ISpellContainer.get(scroll).getSpellAtIndex(0).getLevel());
    }

    @Test
    void eachParameterRowAndSlotButtonEditsItsValue() {
        open("Alex");
        pick("+ Add Effect", "fixture", "UI Fixture");
        host.type(reveal(F + "Power"), "2.5");
        host.type(reveal(F + "Count"), "7");
        // Single presses cycle each value: Loud OFF to true, fire to ice, Split ring to cone and
        // Flight straight to arc, the next names in SplitPatterns.ALL and TrajectoryPatterns.ALL.
        press(F + "Loud: OFF");
        press(F + "School: fire");
        press(F + "Split: ring");
        press(F + "Flight: straight");
        pick(F + "Visual: stone", "snow", "minecraft:snowball");
        // The model and Cast Sound rows are not fixture params, yet their picks are stored as
        // mainVisualModel and castSound.
        pick(F + "Visual Model: Item Icon", "spear", "Crystal Spear");
        pick(F + "Entity: zombie", "witch", "minecraft:witch");
        pick(F + "Effect: slowness", "wither", "minecraft:wither");
        pick(F + "Cast Sound (optional): (none)", "chime", "minecraft:block.amethyst_block.chime");
        // The particle picker sits in a collapsed Particles section that this press opens.
        press("\u25b8 Particles (1)");
        pick(F + "Particle: crit", "flame", "minecraft:flame");
        // Bind OH below overwrites this typed id with the off-hand scroll's spell id.
        host.type(reveal(F + "Bound Spell"), "irons_spellbooks:none");
        ItemStack offhand = new ItemStack(SpellMakerTemplates.scrollItem());
        ISpellContainer.createScrollContainer(SpellRegistry.getSpell("myspellsaddon:hybrid_template_ice"), 1, offhand);
        player.m_21008_(InteractionHand.OFF_HAND, offhand);
        press("Bind OH");
        assertEquals("myspellsaddon:hybrid_template_ice", ((EditBox) reveal(F + "Bound Spell")).m_94155_());

        // Particle, outcome and on-hit slots are each added then removed, but the extra step
        // stays, so extraStepCount should be 1 and the other extra counts 0.
        press("+ Add Particle (UI Fixture)");
        reveal("\u25be Particles (2)");
        press("- Remove Particle (UI Fixture)");
        press("+ Add Step (UI Fixture)");
        reveal(F + "Step 2 Angle");
        press("+ Add Outcome (UI Fixture)");
        reveal(F + "Outcome 2 Effect: poison");
        press("- Remove Outcome (UI Fixture)");
        press("+ Add Effect On Hit (UI Fixture)");
        reveal(F + "On-Hit Effect 2: slowness");
        press("- Remove Effect On Hit (UI Fixture)");
        assertTrue(host.widgets(F + "Outcome 2").isEmpty() && host.widgets(F + "On-Hit Effect 2").isEmpty());

        ParamValues values = CraftedSpellData.readValues(craft());
        Map<String, String> expected = Map.ofEntries(Map.entry("power", "2.5"), Map.entry("count", "7"),
                Map.entry("loud", "true"), Map.entry("school", "irons_spellbooks:ice"), Map.entry("split", "cone"),
                Map.entry("flight", "arc"), Map.entry("mainVisual", "minecraft:snowball"),
                Map.entry("mainVisualModel", "myspellsaddon:spear"), Map.entry("entity", "minecraft:witch"),
                Map.entry("effect", "minecraft:wither"), Map.entry("castSound", "minecraft:block.amethyst_block.chime"),
                Map.entry("particle", "minecraft:flame"), Map.entry("spellId", "myspellsaddon:hybrid_template_ice"),
                Map.entry("extraParticleCount", "0"), Map.entry("extraStepCount", "1"),
                Map.entry("extraOutcomeCount", "0"), Map.entry("extraOnHitEffectCount", "0"));
        // A null default makes a missing key fail, with the key as message, instead of matching a
        // default value.
        expected.forEach((key, value) -> assertEquals(value, values.getString("ui_fixture#0__" + key, null), key));
    }

    @Test
    void animationsLookAndIconAreCraftedAndACastOnTheClientPlaysTheStackWithItsBar() {
        open("Dancer");
        // The first entry, Raise Hand with Stop At 30, is re-picked as Charge Arms through its own
        // button; Throw (One Hand) and Stop follow, and Touch Self is added then removed.
        press("+ Add Animation");
        host.click("Raise Hand");
        host.type(reveal("Stop At (ticks, 0 = play out)"), "30");
        press("Animation: Raise Hand");
        host.click("Charge Arms");
        press("+ Add Animation");
        host.click("Throw (One Hand)");
        press("+ Add Animation");
        host.click("Stop");
        press("+ Add Animation");
        host.click("Touch Self");
        press("- Remove: Touch Self @0t");
        // Indexes 1 and 2 are the second and third Delay boxes, putting Throw at 10 ticks and Stop
        // at 20.
        host.type(reveal("Delay (ticks)", 1), "10");
        host.type(reveal("Delay (ticks)", 2), "20");
        host.type("Name", "Dance");
        // Morph and icon are each picked, cleared and picked again, so only apple and blaze_rod
        // should remain.
        pick("Morph Scroll: Default", "snow", "minecraft:snowball");
        press("Clear Morph");
        pick("Morph Scroll: Default", "apple", "minecraft:apple");
        pick("Change Icon: Default", "arrow", "minecraft:arrow");
        press("Clear Icon");
        pick("Change Icon: Default", "blaze", "minecraft:blaze_rod");
        ItemStack scroll = craft();

        String spellId = ISpellContainer.get(scroll).getSpellAtIndex(0).getSpell().getSpellId();
        assertEquals("minecraft:apple", SpellIconUtil.getIconItem(scroll));
        assertEquals("minecraft:blaze_rod", ClientSpellIconCache.get(spellId));
        assertEquals(new HostBakedModel(new ResourceLocation("minecraft", "apple")),
                host.client.m_91291_().m_174264_(scroll, host.client.f_91073_, host.client.f_91074_, 0));

        // On cast, Charge Arms plays at once and the cast bar is labelled with the spell name.
        scroll.m_41720_().m_7203_(host.overworld, player, InteractionHand.MAIN_HAND);
        assertEquals("irons_spellbooks:charge_arms", String.valueOf(ClientSpellCastHelper.PLAYING.get(player.m_20148_())));
        assertTrue(CastProgressTracker.isActive());
        assertEquals("Dance", CastProgressTracker.label());
        host.render();
        // After 10 ticks the Throw entry plays and the bar reads 1/3; after 20 the Stop entry
        // leaves nothing playing; after 30 the bar is gone.
        host.tick(10);
        assertEquals("irons_spellbooks:one_handed_projectile_release", String.valueOf(ClientSpellCastHelper.PLAYING.get(player.m_20148_())));
        assertEquals(1f / 3, CastProgressTracker.progress(), 1e-6);
        host.tick(10);
        assertNull(ClientSpellCastHelper.PLAYING.get(player.m_20148_()));
        host.tick(10);
        assertFalse(CastProgressTracker.isActive());
    }

    @Test
    void loadTakesTheHeldScrollIntoTheScreenAndCraftRewritesIt() {
        player = host.join("Alex", true);
        // Gives the player a finished hybrid scroll with one Beam, ice school, name Old and level
        // 3, to be loaded for editing.
        ScrollCrafting.craftAndGive(player, "hybrid", Map.of("activeComponents", "beam#0", "school", "irons_spellbooks:ice"), "Old", 3);
        ItemStack held = player.m_21205_();
        host.pressKey(KEY);
        press("Load Main Hand Scroll (edit)");
        assertEquals("Old", ((EditBox) host.widget("Name")).m_94155_());
        assertTrue(host.labels().containsAll(List.of("School: ice", "Level: 3", "- Remove: Beam")), host.labels()::toString);
        host.type("Name", "New");
        press("- Remove: Beam");

        // Craft must rewrite the held stack itself, and the player must still own exactly one
        // scroll.
        assertSame(held, craft());
        assertEquals("New", held.m_41786_().getString());
        assertEquals(List.of(), HybridSpellTemplate.activeComponentIds(CraftedSpellData.readValues(held)));
        assertEquals(1, player.m_150109_().m_18947_(SpellMakerTemplates.scrollItem()));
    }

    @Test
    void exportWritesAFileThatImportListsLoadsAndDeletesOnASecondClick() throws Exception {
        open("Alex");
        pick("+ Add Effect", "beam", "Beam");
        host.type("Name", "Sun: Lance!");
        press("Export .json");
        File library = new File(dir, "config/cc spells lib");
        // The file name keeps Sun Lance but drops the colon and exclamation mark; the full name is
        // restored on load below.
        assertTrue(new File(library, "Sun Lance.json").isFile());
        Files.writeString(new File(library, "Other.json").toPath(), "{\"template\":\"beam\",\"params\":{}}");

        press("- Remove: Beam");
        press("Import .json");
        // Clicking Other leaves the import screen up, checked by its title; clicking Sun Lance
        // brings back its full name and Beam row.
        assertTrue(host.click("Other"));
        assertEquals("Import Spell .json", host.client.f_91080_.m_96636_().getString());
        assertTrue(host.click("Sun Lance"));
        assertEquals("Sun: Lance!", ((EditBox) host.widget("Name")).m_94155_());
        reveal("- Remove: Beam");

        press("Import .json");
        int row = host.widget("Sun Lance").m_252907_();
        // The Delete button is the one whose m_252907_ matches the Sun Lance entry's.
        assertTrue(host.click(host.widgets("Delete").stream().filter(w -> w.m_252907_() == row).findFirst().orElseThrow()));
        assertTrue(host.labels().contains("Sure?"));
        assertTrue(new File(library, "Sun Lance.json").isFile());
        // The first click only shows Sure? and keeps the file; this second click deletes it.
        assertTrue(host.click("Sure?"));
        assertFalse(new File(library, "Sun Lance.json").exists());
        // Only Other and its Delete button remain, after Cancel and Open Folder Location.
        assertEquals(List.of("Cancel", "Open Folder Location", "Other", "Delete"), host.labels());
        assertTrue(host.click("Cancel"));
        assertInstanceOf(SpellMakerScreen.class, host.client.f_91080_);
    }
}
