/*
 * Integration tests that start a GameHost in a temporary folder, join a caster and spawn a zombie,
 * then cast spell-maker templates and tick the host to check the projectiles each template puts
 * into the overworld. Every cast goes through one helper: it looks up a template by id, fills in
 * the template's default parameter values, applies any raw overrides and casts as the caster.
 * Projectiles are counted by distinct entity id across ticks, so a shot that spawns and is gone
 * before the end still counts once. Hits are judged by comparing m_21223_ against m_21233_ on the
 * zombie and on the caster.
 */
package com.example.myspellsaddon.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.example.myspellsaddon.HostSupport;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplates;
import host.GameHost;
import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Each template that fires one of the mod's newer projectiles, cast on its defaults at a zombie. */
class TemplateProjectilesTest {
    /**
     * JUnit hands each test a fresh temporary directory, and start passes it to HostSupport.start,
     * so no world state carries from one test to the next.
     */
    @TempDir
    File dir;
    GameHost host;
    ServerPlayer caster;
    Mob zombie;

    @BeforeEach
    void start() {
        host = HostSupport.start(dir);
        caster = host.join("Caster", false);
        // The zombie stands at x 0.5, z 6.5; this first aim at it is replaced by a test's own
        // lookAt wherever the test needs a different target.
        zombie = HostSupport.spawn(host, "zombie", 0.5, 6.5);
        caster.lookAt(zombie.m_20191_().m_82399_());
    }

    /**
     * Overrides are applied after the defaults with setRaw, so a key in changes replaces that
     * default and Map.of() casts on the defaults alone; orElseThrow fails the test at once if the
     * id is not registered.
     */
    private void cast(String id, Map<String, String> changes) {
        SpellMakerTemplate template = SpellMakerTemplates.get(id).orElseThrow();
        ParamValues values = ParamValues.defaultsFor(template);
        changes.forEach(values::setRaw);
        template.cast(host.overworld, caster, values);
    }

    /** Ticks, collecting the ids of every entity of {@code type} seen after each tick. */
    private <T extends Entity> Set<Integer> tickSeeing(Class<T> type, int ticks) {
        Set<Integer> seen = new HashSet<>();
        // The loop runs ticks + 1 times: pass 0 scans before any tick, so entities added by the
        // cast itself are counted, then each later pass ticks once and scans. For example, ticks
        // 60 gives 60 ticks and 61 scans. The set keeps each id once however many scans see it.
        for (int i = 0; i <= ticks; i++) {
            if (i > 0) host.tick();
            for (Entity e : host.overworld.allEntities()) if (type.isInstance(e)) seen.add(e.m_19879_());
        }
        return seen;
    }

    private boolean zombieHurt() {
        // True once m_21223_ has dropped below m_21233_; a zombie struck and then restored to
        // m_21233_ reads as unhurt.
        return zombie.m_21223_() < zombie.m_21233_();
    }

    /**
     * Each row is a template id, the number of distinct CraftedImpactProjectile ids expected
     * within 60 ticks, and whether the zombie must be hurt; rows marked false are checked only for
     * their shot count and for sparing the caster.
     */
    @ParameterizedTest
    @CsvSource({"impact,1,true", "drop_shot,1,true", "pillar_drop,8,true", "twin_shot,2,true", "lob_shot,1,false",
            "cascade_fan,12,false", "cross_volley,5,false", "fractal_fan,9,false", "halo_converge,8,false",
            "lattice_volley,12,false", "nova_burst,16,false", "orbit_ring_shot,10,false", "scatter_bloom,12,false",
            "spiral_spray,12,false", "wave_volley,11,false", "zigzag_volley,10,false"})
    void impactTemplatesFireTheirShotsAndTheAimedOnesHitTheMark(String id, int shots, boolean aimed) {
        // Aiming at the ground under the zombie: the drop templates come down on the block aimed at.
        caster.lookAt(zombie.m_20182_());
        cast(id, Map.of());
        assertEquals(shots, tickSeeing(CraftedImpactProjectile.class, 60).size(), id);
        if (aimed) assertTrue(zombieHurt(), id + " hits where the caster aims");
        // Exact equality, so any damage the caster takes from its own shots fails the row.
        assertEquals(caster.m_21233_(), caster.m_21223_(), id + " spares its caster");
    }

    @Test
    void clusterSplitBombsBurstIntoTheirSecondaries() {
        // With fanCount 1 and splitPattern cross, three distinct CraftedSplitSubProjectile ids are
        // expected within 40 ticks, and the zombie must also be hurt.
        cast("cluster_split", Map.of("fanCount", "1", "splitPattern", "cross"));
        assertEquals(3, tickSeeing(CraftedSplitSubProjectile.class, 40).size());
        assertTrue(zombieHurt());
    }

    @Test
    void fracturePointShotsFractureGenerationByGeneration() {
        cast("fracture_point", Map.of());
        // One shot, two shards of it, two of each shard: maxGenerations 3.
        assertEquals(7, tickSeeing(CraftedFracturePointProjectile.class, 60).size());
    }

    @Test
    void circleBouncePelletCirclesThenExplodesClearOfItsCaster() {
        cast("circle_bounce", Map.of());
        // The pellet is looked up before any tick, so the cast must add it to the world straight
        // away; orElseThrow fails the test otherwise.
        CraftedCircleBouncePellet pellet = (CraftedCircleBouncePellet) host.overworld.allEntities().stream()
                .filter(e -> e instanceof CraftedCircleBouncePellet).findFirst().orElseThrow();
        Vec3 before = pellet.m_20184_();
        host.tick(2);
        Vec3 after = pellet.m_20184_();
        // Heading is taken as atan2 of the f_82481_ and f_82479_ components of m_20184_, before
        // and after two ticks; the difference must be 30 degrees within 1, that is 15 per tick.
        double turned = Math.toDegrees(Math.atan2(after.f_82481_, after.f_82479_) - Math.atan2(before.f_82481_, before.f_82479_));
        assertEquals(30, Math.abs(turned), 1, "spinDegreesPerTick 15");
        // After 202 ticks in all, the pellet must report m_213877_ and the caster must still be at
        // m_21233_.
        host.tick(200);
        assertTrue(pellet.m_213877_());
        assertEquals(caster.m_21233_(), caster.m_21223_());
    }

    @Test
    void hiveSettlesRisesAndSendsHomingBoltsAtTheZombie() {
        cast("hive", Map.of());
        CraftedHiveProjectile hive = (CraftedHiveProjectile) host.overworld.allEntities().stream()
                .filter(e -> e instanceof CraftedHiveProjectile).findFirst().orElseThrow();
        int ticks = 0;
        while (!hive.isSettled() && ticks++ < 100) host.tick();
        // Height is recorded at settling; tickSeeing then runs 40 ticks, and the hive must end
        // more than 1 block higher, below the 0.05 × 40 = 2 blocks of its rise speed.
        double y = hive.m_20186_();
        assertFalse(tickSeeing(CraftedHomingProjectile.class, 40).isEmpty());
        assertTrue(hive.m_20186_() > y + 1, "riseSpeed 0.05 for 40 ticks");
        assertTrue(zombieHurt());
    }

    @Test
    void laserPodLandsAndShootsTheNearestTarget() {
        // A 200-tick interval lets only one shot fire in the 30 ticks, so the zombie's m_21223_
        // can be pinned to m_21233_ minus 15 within 1e-4.
        cast("laser", Map.of("shotIntervalTicks", "200"));
        host.tick(30);
        assertEquals(zombie.m_21233_() - 15, zombie.m_21223_(), 1e-4, "one shot of 15");
    }

    @Test
    void pelletArcReleasesTwoArcPelletsThatBowOutSideways() {
        // Aiming along +z at x 0.5 makes a pellet's sideways offset simply its distance from x
        // 0.5; m_146870_ is called on the zombie before the cast.
        caster.lookAt(new Vec3(0.5, 1.62, 30));
        zombie.m_146870_();
        cast("pellet_arc", Map.of("spawnDistance", "3"));
        double widest = 0;
        Set<Integer> seen = new HashSet<>();
        // Scanning starts after the first tick here; three distinct pellet ids must be seen and
        // the largest offset must be 1.5 within 0.1.
        for (int i = 0; i < 12; i++) {
            host.tick();
            for (Entity e : host.overworld.allEntities()) {
                if (!(e instanceof CraftedPelletProjectile)) continue;
                seen.add(e.m_19879_());
                widest = Math.max(widest, Math.abs(e.m_20185_() - 0.5));
            }
        }
        assertEquals(3, seen.size());
        assertEquals(1.5, widest, 0.1, "arcAmplitude 1.5");
    }

    @Test
    void scatteredTethersLinkUpAndTheirBeamsHurtWhatCrossesThem() {
        // The zombie is moved out to z 30 with m_6034_ before the nodes are cast, and moved onto
        // the beam only once the nodes are in place.
        zombie.m_6034_(0.5, 0, 30);
        // Two casts, aimed at x -1.5 and x 2.5 three blocks ahead, each with spread 0 and
        // nodeCount 2, give four nodes in all; every node must be planted and linked to the other
        // three.
        for (double x : new double[]{-1.5, 2.5}) {
            caster.lookAt(new Vec3(x, 0, 3));
            cast("scatter_tethers", Map.of("scatterSpreadDegrees", "0", "nodeCount", "2"));
        }
        host.tick(30);
        List<CraftedTetherNode> nodes = host.overworld.allEntities().stream()
                .filter(e -> e instanceof CraftedTetherNode).map(e -> (CraftedTetherNode) e).toList();
        assertEquals(4, nodes.size());
        assertTrue(nodes.stream().allMatch(n -> n.isPlanted() && n.links().size() == 3));
        // Midpoint = (node 0 + node 3) × 0.5, which puts the zombie on the line between the first
        // and last node in allEntities order, where the assertion expects a beam.
        Vec3 mid = nodes.get(0).m_20182_().m_82549_(nodes.get(3).m_20182_()).m_82490_(0.5);
        zombie.m_6034_(mid.f_82479_, 0, mid.f_82481_);
        host.tick(2);
        assertTrue(zombieHurt(), "standing across the beam");
    }

    @Test
    void trapArmsOnTheGroundAndGoesOffWhenSomethingComesNear() {
        caster.lookAt(new Vec3(0.5, 0, 3));
        // A speed of 0.5 toward the ground three blocks ahead; after 40 ticks the single trap must
        // be armed, with the zombie at z 6.5 still unhurt.
        cast("trap", Map.of("projectileSpeed", "0.5"));
        host.tick(40);
        CraftedTrapProjectile trap = (CraftedTrapProjectile) host.overworld.allEntities().stream()
                .filter(e -> e instanceof CraftedTrapProjectile).findFirst().orElseThrow();
        assertTrue(trap.isArmed());
        assertFalse(zombieHurt(), "out of its trigger range");
        // The zombie is set one block along x from the trap, at y 0; a single tick later the trap
        // must report m_213877_ and the zombie must be hurt.
        zombie.m_6034_(trap.m_20185_() + 1, 0, trap.m_20189_());
        host.tick();
        assertTrue(trap.m_213877_());
        assertTrue(zombieHurt());
    }

    @Test
    void shotsWhoseTimersRunPastTheFlightCapStillGoOff() {
        // The bolt is built and placed directly instead of cast: spore_bolt defaults with
        // homingLifetimeTicks raised to 250, set at 0.5, 1, 5.5 one block short of the zombie,
        // then added with m_7967_.
        CraftedHomingProjectile bolt = new CraftedHomingProjectile(host.overworld, caster);
        ParamValues values = ParamValues.defaultsFor(SpellMakerTemplates.get("spore_bolt").orElseThrow());
        values.setRaw("homingLifetimeTicks", "250");
        bolt.configure(values);
        bolt.m_6034_(0.5, 1, 5.5);
        host.overworld.m_7967_(bolt);
        host.tick(250);
        assertTrue(zombieHurt(), "a still bolt beside the zombie explodes when its lifetime runs out");

        // Aiming at y 100 sends the shot into open sky; 255 ticks covers the 250-tick generation
        // delay, and 3 distinct ids means the shot plus its first two shards.
        caster.lookAt(new Vec3(0.5, 100, 0.5));
        cast("fracture_point", Map.of("delayBetweenGenerationsTicks", "250"));
        assertEquals(3, tickSeeing(CraftedFracturePointProjectile.class, 255).size(), "a shot in the open sky fractures");

        // With spawnDistance 1 and a 250-tick arc, two pellets must still exist after 210 ticks.
        cast("pellet_arc", Map.of("spawnDistance", "1", "arcDurationTicks", "250"));
        host.tick(210);
        assertEquals(2, host.overworld.allEntities().stream().filter(e -> e instanceof CraftedPelletProjectile).count(),
                "its arc pellets fly until they meet its line again");
    }

    @Test
    void sporeBoltSendsHomingSporesAtEachNearbyTarget() {
        // A second zombie at x 6.5, z 6.5, six blocks to the side of the first; both must be hurt
        // within 60 ticks of a single cast.
        Mob other = HostSupport.spawn(host, "zombie", 6.5, 6.5);
        cast("spore_bolt", Map.of());
        host.tick(60);
        assertTrue(zombieHurt());
        assertTrue(other.m_21223_() < other.m_21233_(), "a spore homes on the second zombie");
    }
}
