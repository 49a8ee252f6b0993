/*
 * Integration tests for the spell-maker templates: every registered template cast on its defaults,
 * followed by focused checks of bound spells, entity form, hold-to-cast components, damage over
 * time, ground patches, the frozen effect, rifts, gravity inversion, sap puddles and dashes. Each
 * test gets a fresh host in a temporary folder, a player joined with the flag true, and a zombie
 * at x 0.5, z 3.5 that the player aims at. Many assertions read the zombie's m_21223_ against the
 * literal 20, so the damage numbers in them are worked from that starting value. A ProbeSpell
 * registered once in SpellRegistry records who cast it and at what level.
 */
package com.example.myspellsaddon.spellmaker;

import static org.junit.jupiter.api.Assertions.*;

import com.example.myspellsaddon.HostSupport;
import com.example.myspellsaddon.registry.ModEffects;
import com.example.myspellsaddon.spellmaker.templates.HybridSpellTemplate;
import host.GameHost;
import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class TemplatesTest {
    /**
     * Damaging templates whose default effect cannot reach a zombie standing 3 blocks ahead of a
     * still caster who aims at it.
     */
    static final Set<String> OUT_OF_REACH = Set.of(
            "arc_slash",                        // only the arc's edge, 4 blocks out, cuts
            "backstab_cone",                    // strikes behind the caster
            "constellation_phoenix",            // drawn 6.5 blocks ahead, flares from there
            "constellation_ram",                // drawn 5 blocks ahead, charges on away from the caster
            "expanding_ring",                   // rings grow out from the aimed point, the target stands inside
            "gravemind",                        // needs a death inside its field
            "gravity_web",                      // the web floats up above the caster
            "hypercube_slash",                  // the box's edges lie 5 blocks out
            "hyperplane_pulse",                 // rings of radius 6 around the caster
            "mobius_bloom",                     // ribbons around radius 4
            "rising_cage",                      // bars stand around the aimed point, the target inside
            "rising_slash",                     // only the sweep's edge cuts, past the target
            "scatter_butterfly_constellation",  // drawn 6 blocks ahead, shards fly on from there
            "standing_wave_barrier",            // a wall across the caster, not ahead
            "star_path",                        // drops its trail only while the caster moves
            "weaver_web",                       // needs two targets to stretch a line between
            // launched as the mod's projectiles:
            "bunny_hop",                        // its arc passes high over the zombie
            "mortar_cluster",                   // lobbed steeply up, comes down far off
            "scatter_bloom",                    // its pellets fan up and away
            "streaming_barrage",                // its bolts burst on the floor short of the zombie
            "the_toothpick",                    // its helix passes either side of the zombie
            "twelve_pounder",                   // the ball sails high over the zombie
            "wisp_trail");                      // stops on the zombie before its trail has a link

    /**
     * PROBE_ID serves both as the registry key and as the probe's own resource; PROBE is a single
     * static instance shared by every test, which is why its record is cleared before use.
     */
    static final ResourceLocation PROBE_ID = new ResourceLocation("myspellsaddon_test", "probe");
    static final ProbeSpell PROBE = new ProbeSpell();

    @TempDir
    File dir;
    GameHost host;
    ServerPlayer player;
    Mob zombie;

    /**
     * As a static MethodSource this runs before any BeforeEach, so it loads the mod itself to fill
     * SpellMakerTemplates.all(); the hybrid template is left out.
     */
    static Stream<String> templateIds() {
        GameHost.loadMod();
        return SpellMakerTemplates.all().stream().map(SpellMakerTemplate::id).filter(id -> !id.equals("hybrid"));
    }

    /**
     * A template counts as damaging when any FLOAT or INT parameter whose key ends in "damage",
     * ignoring case, has a default above 0; for example, key "baseDamage" with default "6"
     * qualifies, while "damage" with default "0" does not.
     */
    static boolean damaging(SpellMakerTemplate t) {
        return t.params().stream().anyMatch(p -> (p.type() == ParamType.FLOAT || p.type() == ParamType.INT)
                && p.key().toLowerCase().endsWith("damage") && Float.parseFloat(p.defaultValue()) > 0);
    }

    @BeforeEach
    void start() {
        host = HostSupport.start(dir);
        player = host.join("Caster", true);
        zombie = HostSupport.spawn(host, "zombie", 0.5, 3.5);
        // The player aims 0.2 above the zombie's m_20182_.
        player.lookAt(zombie.m_20182_().m_82520_(0, 0.2, 0));
    }

    private static SpellMakerTemplate template(String id) {
        return SpellMakerTemplates.get(id).orElseThrow();
    }

    @ParameterizedTest
    @MethodSource("templateIds")
    void everyTemplateCastsOnItsDefaultsAtAZombieAhead(String id) {
        SpellMakerTemplate template = template(id);
        template.cast(host.overworld, player, ParamValues.defaultsFor(template));
        host.tick(100);

        // Templates that are not damaging, or are listed in OUT_OF_REACH, only have to cast and
        // survive 100 ticks without throwing.
        if (damaging(template) && !OUT_OF_REACH.contains(id)) {
            assertTrue(zombie.m_21223_() < zombie.m_21233_(), id + " hurts the zombie");
        }
    }

    @Test
    void aBoundSpellNamingARegisteredSpellIsCastInsteadOfTheEffect() {
        // The lock and the containsKey check together mean the probe is registered at most once in
        // the JVM, whichever test reaches here first.
        synchronized (PROBE) {
            if (!SpellRegistry.REGISTRY.containsKey(PROBE_ID)) SpellRegistry.REGISTRY.register(PROBE_ID, PROBE);
        }
        // The static probe keeps earlier casts between tests, so its list is emptied before
        // counting.
        PROBE.casts.clear();
        ParamValues values = ParamValues.defaultsFor(template("beam"));
        values.setRaw("spellId", PROBE_ID.toString());
        values.setRaw("spellLevel", "3");

        template("beam").cast(host.overworld, player, values);
        host.tick(5);

        // Exactly one cast, by the player at level 3, and the zombie still at 20 shows the bound
        // spell replaced the beam.
        assertEquals(List.of(player), PROBE.casts);
        assertEquals(3, PROBE.level);
        assertEquals(20f, zombie.m_21223_(), "the beam itself does not fire");

        // With an unregistered id the probe is not called again, so its count stays at 1, and the
        // beam's own damage lands instead.
        values.setRaw("spellId", "myspellsaddon_test:no_such_spell");
        template("beam").cast(host.overworld, player, values);
        assertEquals(1, PROBE.casts.size());
        assertTrue(zombie.m_21223_() < 20f, "an unknown spell leaves the beam to fire");
    }

    @Test
    void theEntityFormLaunchesTheChosenEntityInstead() {
        // With useEntity true and entityVisual set to a pig, the only new entity right after the
        // cast must be an Animal. After 20 ticks it must report m_213877_, leaving the zombie at
        // 20 - 18 = 2.
        ParamValues values = ParamValues.defaultsFor(template("trap"));
        values.setRaw("useEntity", "true");
        values.setRaw("entityVisual", "minecraft:pig");

        template("trap").cast(host.overworld, player, values);
        List<Entity> launched = host.overworld.allEntities().stream()
                .filter(e -> e != player && e != zombie).toList();
        assertEquals(1, launched.size());
        assertInstanceOf(Animal.class, launched.get(0), "a pig, not a trap");

        host.tick(20);
        assertTrue(launched.get(0).m_213877_(), "it bursts on reaching the zombie");
        assertEquals(2f, zombie.m_21223_(), 1e-4, "for the trap's 18 damage");
    }

    @Test
    void aHoldToCastComponentPulsesWhileTheScrollIsHeld() {
        // A bare ParamValues with the single component frost_pulse_hold; craftAndGive must return
        // an id that isHoldSpellId recognises.
        ParamValues values = new ParamValues();
        HybridSpellTemplate.addComponent(values, "frost_pulse_hold");
        String spellId = ScrollCrafting.craftAndGive(player, "hybrid", values.asMap(), "", 1);
        assertTrue(ScrollCrafting.isHoldSpellId(spellId));

        // m_7203_ starts the hold: the first pulse takes 20 to 18.5 (1.5 per pulse), and 30 ticks
        // later three more pulses give 18.5 - 4.5 = 14. After m_5551_, another 30 ticks must leave
        // it at 14.
        SpellMakerTemplates.scrollItem().m_7203_(host.overworld, player, InteractionHand.MAIN_HAND);
        assertEquals(18.5f, zombie.m_21223_(), 1e-4, "the first pulse on use");
        host.tick(30);
        assertEquals(14f, zombie.m_21223_(), 1e-4, "a pulse every 10 ticks while held");

        SpellMakerTemplates.scrollItem().m_5551_(player.m_21205_(), host.overworld, player, 0);
        host.tick(30);
        assertEquals(14f, zombie.m_21223_(), 1e-4, "none once let go");
    }

    @Test
    void damageOverTimeDealsTheDamageInPulsesOverItsDuration() {
        // 12 damage over 40 ticks at an interval of 5 gives 40 / 5 = 8 pulses of 12 / 8 = 1.5:
        // 18.5 at once, four more in 20 ticks for 12.5, and 20 - 12 = 8 at the end.
        ParamValues values = ParamValues.defaultsFor(template("beam"));
        values.setRaw("damage", "12");
        values.setRaw("damageOverTime", "true");
        values.setRaw("dotDurationTicks", "40");
        values.setRaw("dotTickInterval", "5");

        template("beam").cast(host.overworld, player, values);
        assertEquals(18.5f, zombie.m_21223_(), 1e-4, "an eighth at once");
        host.tick(20);
        assertEquals(12.5f, zombie.m_21223_(), 1e-4, "an eighth every 5 ticks, the hurt cooldown aside");
        host.tick(40);
        assertEquals(8f, zombie.m_21223_(), 1e-4, "12 in all");
    }

    @Test
    void aGroundPatchGrowsOnTheFloorAndRevertsAfterItsHold() {
        ParamValues values = ParamValues.defaultsFor(template("molten_floor"));
        // The block under the zombie is read with m_20183_().m_7495_(); it must be f_50450_ after
        // 30 ticks and f_50069_ again after 180.
        BlockPos underZombie = zombie.m_20183_().m_7495_();

        template("molten_floor").cast(host.overworld, player, values);
        host.tick(30);
        assertSame(Blocks.f_50450_, host.overworld.m_8055_(underZombie).m_60734_());
        assertTrue(zombie.m_21223_() < 20f, "its pulses hurt what stands on it");

        host.tick(150);
        assertSame(Blocks.f_50069_, host.overworld.m_8055_(underZombie).m_60734_());
    }

    @Test
    void frozenHoldsItsTargetInPlaceUntilItRunsOut() {
        // The zombie is given a move order with m_21573_().m_26519_ toward z 20. While FROZEN its
        // position must not change over 40 ticks; 40 ticks later the effect must be gone and its z
        // more than 1 block further on.
        template("petrify").cast(host.overworld, player, ParamValues.defaultsFor(template("petrify")));
        assertTrue(zombie.m_21023_(ModEffects.FROZEN.get()));
        Vec3 at = zombie.m_20182_();
        zombie.m_21573_().m_26519_(0.5, 0, 20, 1.0);

        host.tick(40);
        assertEquals(at, zombie.m_20182_());
        host.tick(40);
        assertFalse(zombie.m_21023_(ModEffects.FROZEN.get()));
        assertTrue(zombie.m_20189_() > at.f_82481_ + 1, "it walks again");
    }

    @Test
    void aRiftWhoseCasterDiesWhileItFormsTakesItsPropsAway() {
        // The FallingBlockEntity check runs 3 ticks in, while the rift is still forming, and then
        // m_21153_(0) is called on the player; 100 ticks later none may remain.
        template("canyon_rift").cast(host.overworld, player, ParamValues.defaultsFor(template("canyon_rift")));
        host.tick(3);
        assertTrue(host.overworld.allEntities().stream().anyMatch(e -> e instanceof FallingBlockEntity));
        player.m_21153_(0);

        host.tick(100);
        assertFalse(host.overworld.allEntities().stream().anyMatch(e -> e instanceof FallingBlockEntity),
                "the props it had raised are gone");
    }

    @Test
    void gravityInversionHoldsItsTargetsAtTheLiftSpeedAndSlamsThemOnRelease() {
        // After 40 ticks the zombie's y must be below 12 and its m_21223_ must be 20 - 6 = 14.
        template("gravity_inversion").cast(host.overworld, player, ParamValues.defaultsFor(template("gravity_inversion")));
        host.tick(40);
        assertTrue(zombie.m_20186_() < 12, "it rises at the lift speed, not faster each tick");
        assertEquals(14f, zombie.m_21223_(), 1e-4, "and is slammed for 6 on release");
    }

    @Test
    void aSapPuddleSlowsWhatStandsInItOnlyWhileItLasts() {
        // The f_22279_ attribute value is read before the cast, must be lower 30 ticks in, and
        // must match the first reading within 1e-9 after 130 ticks.
        AttributeInstance speed = zombie.m_21051_(Attributes.f_22279_);
        double normal = speed.m_22135_();
        template("sap_geyser").cast(host.overworld, player, ParamValues.defaultsFor(template("sap_geyser")));
        host.tick(30);
        assertTrue(speed.m_22135_() < normal, "slowed in the puddle");

        host.tick(100);
        assertEquals(normal, speed.m_22135_(), 1e-9, "its speed back once the puddle is gone");
    }

    @Test
    void dashesWithNoTargetStopShortOfTheGroundAndOfWalls() {
        // For each dash the player is reset with m_6021_ to 0.5, 0, 0.5 and aimed down and ahead
        // toward y -2, and must end at y 0 or above. A three-block column at x 0, z 3 then stands
        // in the rush's path.
        zombie.m_146870_();
        for (String id : List.of("gap_closer", "blink_strike")) {
            player.m_6021_(0.5, 0, 0.5);
            player.lookAt(new Vec3(0.5, -2, 4));
            template(id).cast(host.overworld, player, ParamValues.defaultsFor(template(id)));
            assertTrue(player.m_20186_() >= 0, id + " leaves its caster on the ground, not in it");
        }
        player.m_6021_(0.5, 0, 0.5);
        for (int y = 0; y < 3; y++) host.overworld.m_7731_(new BlockPos(0, y, 3), Blocks.f_50069_.m_49966_(), 3);
        player.lookAt(new Vec3(0.5, 1.62, 10));
        template("whirlwind_rush").cast(host.overworld, player, ParamValues.defaultsFor(template("whirlwind_rush")));
        host.tick(10);
        assertTrue(player.m_20189_() < 3, "the rush stops at the wall");
    }

    /** A spell that records who cast it. */
    static final class ProbeSpell extends AbstractSpell {
        final List<LivingEntity> casts = new ArrayList<>();
        int level;

        @Override public ResourceLocation getSpellResource() { return PROBE_ID; }
        @Override public DefaultConfig getDefaultConfig() { return new DefaultConfig(); }
        @Override public CastType getCastType() { return CastType.INSTANT; }

        @Override
        public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource source, MagicData magic) {
            casts.add(entity);
            this.level = spellLevel;
        }
    }
}
