package com.example.myspellsaddon.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.example.myspellsaddon.HostSupport;
import com.example.myspellsaddon.MySpellsAddon;
import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.templates.ImpactSpellTemplate;
import host.GameHost;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Each registered mod type is fired at a zombie 4.5 blocks off, then both health bars are checked.
 */
class ModEntitiesTest {
    /**
     * The types that may leave a mob they are fired at unhurt: a tether node needs other nodes to
     * link to, the circle pellet runs in circles by its caster, the starfall opens into a ring of
     * bolts around the point it reaches, the wisp trail's links form behind it (striking the mob at
     * once leaves a single node), the molten core's gobs land at random spots, and the dice grenade
     * bounces straight back off the mob it strikes and blows up away from it.
     */
    private static final Set<String> HARMLESS_ALONE = Set.of("crafted_tether_node", "crafted_circle_bounce",
            "crafted_starfall", "crafted_wisp_trail_bolt", "crafted_molten_core_bolt", "dice_roll_grenade");

    @TempDir
    File dir;

    /**
     * Runs before any host is started, so the mod is loaded here to fill the registry. Sorting by
     * full id keeps the case order stable.
     */
    static Stream<ResourceLocation> modTypes() {
        GameHost.loadMod();
        return ForgeRegistries.ENTITY_TYPES.getKeys().stream()
                .filter(id -> id.m_135827_().equals(MySpellsAddon.MODID)).sorted((a, b) -> a.toString().compareTo(b.toString()));
    }

    @ParameterizedTest
    @MethodSource("modTypes")
    void eachTypeLaunchedAtAZombieTicksAndTheDamagingOnesHurtIt(ResourceLocation id) throws Exception {
        // The count is pinned, so adding or removing a mod entity type fails every case until this
        // number and HARMLESS_ALONE are updated.
        assertEquals(36, modTypes().count());
        GameHost host = HostSupport.start(dir);
        ServerPlayer caster = host.join("Caster", false);
        Mob zombie = HostSupport.spawn(host, "zombie", 0.5, 4.5);
        caster.lookAt(zombie.m_20191_().m_82399_());

        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
        Entity entity = type.m_20615_(host.overworld);
        assertSame(type, entity.m_6095_());
        // Every mod type is cast to Projectile; a registered type that is not one fails here with
        // a ClassCastException.
        Projectile projectile = (Projectile) entity;
        projectile.m_5602_(caster);
        configureOnDefaults(projectile);
        ImpactSpellTemplate.launch(host.overworld, caster, projectile);
        // 100 ticks is the whole budget for flight and impact.
        host.tick(100);

        // Types in HARMLESS_ALONE skip only the damage check; the caster check below applies to
        // every type.
        if (!HARMLESS_ALONE.contains(id.m_135815_())) {
            assertTrue(zombie.m_21223_() < zombie.m_21233_(), id + " hurts the zombie");
        }
        assertEquals(caster.m_21233_(), caster.m_21223_(), id + ": the caster is spared");
    }

    @Test
    void aStarfallSpawnedByItsTypeAloneEndsItsRiseWithoutError() {
        GameHost host = HostSupport.start(dir);
        ServerPlayer caster = host.join("Caster", false);
        Projectile starfall = (Projectile) ModEntities.CRAFTED_STARFALL.get().m_20615_(host.overworld);
        starfall.m_5602_(caster);
        starfall.m_6034_(0.5, 3, 3.5);
        host.overworld.m_7967_(starfall);

        host.tick(20);
        // Without configure it has no values, so it is expected to be removed within 20 ticks and
        // throw nothing.
        assertTrue(starfall.m_213877_(), "it splits into nothing, having no values");
    }

    /** Configures the projectile as a template would on its defaults, where it takes values. */
    private static void configureOnDefaults(Projectile projectile) throws Exception {
        // Only the first public method named configure is used, and the loop returns after it even
        // if its arity is neither 1 nor 2. The two-argument form gets 1 as its second value. Types
        // without configure stay as constructed.
        for (Method m : projectile.getClass().getMethods()) {
            if (!m.getName().equals("configure")) continue;
            if (m.getParameterCount() == 1) m.invoke(projectile, new ParamValues());
            else if (m.getParameterCount() == 2) m.invoke(projectile, new ParamValues(), 1);
            return;
        }
    }
}
