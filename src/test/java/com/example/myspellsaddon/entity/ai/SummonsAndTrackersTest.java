/*
 * Casts the summon template and arms the death-spirit and pentagram-mark trackers against zombies
 * in a fresh host, then ticks the world and checks health, targets and entity counts. Each test
 * gets its own host and a caster joined with the flag set to true. One test installs a
 * join-cancelling listener on the global Forge bus, which outlives the test, so it is registered
 * once and switched on only for that test.
 */
package com.example.myspellsaddon.entity.ai;

import static org.junit.jupiter.api.Assertions.*;

import com.example.myspellsaddon.HostSupport;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplates;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import host.GameHost;
import java.io.File;
import java.util.List;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SummonsAndTrackersTest {
    @TempDir
    File dir;
    GameHost host;
    ServerPlayer player;

    @BeforeEach
    void start() {
        host = HostSupport.start(dir);
        player = host.join("Caster", true);
    }

    /**
     * Collects every Animal in the overworld; the zombies spawned here are not Animals, so this
     * counts only summoned or plain pigs.
     */
    private List<Animal> pigs() {
        return host.overworld.allEntities().stream().filter(e -> e instanceof Animal).map(e -> (Animal) e).toList();
    }

    /**
     * Fails unless the cast leaves exactly one Animal in the world, so any leftover or duplicate
     * summon is caught at the point of casting.
     */
    private Animal summonPig(ParamValues values) {
        SpellMakerTemplate summon = SpellMakerTemplates.get("summon").orElseThrow();
        summon.cast(host.overworld, player, values);
        assertEquals(1, pigs().size());
        return pigs().get(0);
    }

    @Test
    void aSummonedMobAttacksWhatItsCasterHits() {
        Mob zombie = HostSupport.spawn(host, "zombie", 0.5, 8.5);
        ParamValues values = ParamValues.defaultsFor(SpellMakerTemplates.get("summon").orElseThrow());
        // With aggroMobs off, the pig must have no target after 5 ticks, so any target it gains
        // later comes only from the caster's hit.
        values.setRaw("aggroMobs", "false");
        Animal pig = summonPig(values);
        host.tick(5);
        assertNull(pig.m_5448_());

        SpellMakerUtil.applyDamage(host.overworld, player, player, zombie, 1f, "irons_spellbooks:fire", false, 0, 0);
        host.tick(60);

        assertSame(zombie, pig.m_5448_());
        // Health starts at 20; the caster's 1 damage leaves 19, and one 4-damage bite from the pig
        // brings it to at most 15.
        assertTrue(zombie.m_21223_() <= 19f - 4f, "the pig's 4-damage melee landed");
    }

    /** While set, a listener of this test refuses every animal's join, as a spawn-control mod might. */
    private static volatile boolean refuseAnimals;
    /**
     * The listener cannot be taken off the shared event bus, so this flag, checked under the class
     * lock, keeps repeated runs from stacking copies of it.
     */
    private static boolean refuserRegistered;

    @Test
    void aSummonJoinsEvenWhenAnotherListenerCancelsTheJoin() {
        synchronized (SummonsAndTrackersTest.class) {
            if (!refuserRegistered) {
                MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, EntityJoinLevelEvent.class,
                        e -> { if (refuseAnimals && e.getEntity() instanceof Animal) e.setCanceled(true); });
                refuserRegistered = true;
            }
        }
        // The summon must still produce its single pig while refusals are on, yet a plain pig
        // added directly right after is refused, showing the bypass covers only the summon's own
        // join.
        refuseAnimals = true;
        try {
            summonPig(ParamValues.defaultsFor(SpellMakerTemplates.get("summon").orElseThrow()));
            Animal plain = (Animal) ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("minecraft", "pig"))
                    .m_20615_(host.overworld);
            assertFalse(host.overworld.m_7967_(plain), "outside the window the cancel holds");
        } finally {
            // Cleared in finally so a failing assertion cannot leave later tests' animals refused.
            refuseAnimals = false;
        }
    }

    @Test
    void aSummonVanishesWhenItsTimeIsUp() {
        ParamValues values = ParamValues.defaultsFor(SpellMakerTemplates.get("summon").orElseThrow());
        // 0 minutes and 1 second: the pig is still there after 15 ticks and gone by tick 25, so it
        // vanishes between those two checks.
        values.setRaw("durationMinutes", "0");
        values.setRaw("durationSeconds", "1");
        summonPig(values);

        host.tick(15);
        assertEquals(1, pigs().size());
        host.tick(10);
        assertEquals(0, pigs().size());
    }

    @Test
    void gravemindSendsASpiritFromADeathInItsFieldToTheNearestLiving() {
        Mob dying = HostSupport.spawn(host, "zombie", 0.5, 4.5);
        Mob next = HostSupport.spawn(host, "zombie", 6.5, 4.5);
        // The death happens at the armed point, and the other zombie stands 6 blocks away along x.
        GravemindTracker.arm(player, new Vec3(0.5, 0, 4.5), 3, 100, 7f, 0.8f, 0.5f, "irons_spellbooks:ender");

        dying.m_6469_(host.overworld.m_269111_().m_269341_(), 100f);
        assertEquals(20f, next.m_21223_());
        host.tick(20);
        // 20 minus the 7f passed to arm gives 13: the spirit arrives within 20 ticks and deals
        // exactly that amount.
        assertEquals(13f, next.m_21223_(), 1e-4);
    }

    @Test
    void aPentagramMarkSpreadsThenDetonatesOnItsFuse() {
        Mob marked = HostSupport.spawn(host, "zombie", 0.5, 6.5);
        Mob near = HostSupport.spawn(host, "zombie", 2.5, 6.5);
        PentagramMarkTracker.mark(marked, player, 6f, 3f, "irons_spellbooks:blood", ParticleTypes.f_123797_,
                20, 4f, 5, 1, 0, false, 0, 0);

        // By tick 6 the mark has passed to the zombie 2 blocks away; by tick 20 the original mark
        // is gone, and both zombies sit at 14, that is 20 minus the 6f given to mark.
        host.tick(6);
        assertTrue(PentagramMarkTracker.isMarked(near), "spread within its radius");
        host.tick(14);
        assertFalse(PentagramMarkTracker.isMarked(marked));
        assertEquals(14f, marked.m_21223_(), 1e-4);
        assertEquals(14f, near.m_21223_(), 1e-4, "caught in the first blast");
        assertTrue(player.m_21223_() == player.m_21233_(), "the owner is spared");
    }
}
