/*
 * Defines a hold-to-cast template whose cast fires a volley of gravity-free bolts. Each bolt takes
 * its own random direction inside a cone around where the caster is looking. cast may hand the
 * whole cast to a bound-spell override; otherwise it calls fireBolt once per bolt. fireBolt reads
 * its tuning from the ParamValues, aims with jitterDirection using the level's random source,
 * configures a CraftedBlockBoltProjectile and adds it to the level. Nothing is stored on the
 * template, so every call to cast stands alone.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBlockBoltProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import io.redspace.ironsspellbooks.api.spells.CastType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * A continuous-cast spray: while held, each pulse fires a volley of small bolts in a random cone
 * around the caster's look direction, spawned just ahead of the caster's eyes.
 */
public class RicochetSprayHoldSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "ricochet_spray_hold"; }
    @Override public TemplateCategory category() { return TemplateCategory.HOLD_TO_CAST; }
    @Override public String displayName() { return "Ricochet Spray (Hold to Cast)"; }
    @Override public CastType castType() { return CastType.CONTINUOUS; }
    /**
     * A hold is capped at 200 ticks, which is ten seconds at the standard 20 ticks per second.
     */
    @Override public int maxHoldTicks() { return 200; }

    @Override
    public List<ParamDef> params() {
        // The list is wrapped in an ArrayList because List.of is immutable and the shared
        // spell-only params are appended next. The keys here must match the names read in cast and
        // fireBolt, whose fallbacks repeat these defaults.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("boltVisual", "minecraft:iron_nugget", "Bolt Visual"),
                ParamDef.particleParam("trailParticle", "minecraft:crit", "Bolt Trail Particle"),
                ParamDef.particleParam("impactParticle", "minecraft:crit", "Impact Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.intParam("boltCount", 3, "Bolts Per Pulse (fired roughly every 10 ticks while held)"),
                ParamDef.floatParam("spreadDegrees", 15f, "Spray Spread (degrees)"),
                ParamDef.floatParam("boltSpeed", 2.0f, "Bolt Speed (blocks/tick)"),
                ParamDef.floatParam("range", 20f, "Bolt Max Range"),
                ParamDef.floatParam("spawnOffset", 0.6f, "Blocks Ahead of the Caster's Eyes Each Bolt Spawns"),
                ParamDef.floatParam("damagePerBolt", 2f, "Damage Per Bolt"),
                ParamDef.floatParam("impactRadius", 0.8f, "Per-Bolt Impact Radius")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the bound-spell override handles the cast, no bolts from this template are fired.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // Clamped so that zero or a negative count still fires one bolt; for example, -2 becomes
        // 1.
        int boltCount = Math.max(1, values.getInt("boltCount", 3));
        for (int i = 0; i < boltCount; i++) fireBolt(level, caster, values);
    }

    /**
     * Every bolt re-reads the look vector and origin, so the bolts of one volley share a start
     * point and base aim and differ only by their jitter.
     */
    private void fireBolt(ServerLevel level, LivingEntity caster, ParamValues values) {
        Vec3 look = caster.m_20154_();
        float spawnOffset = values.getFloat("spawnOffset", 0.6f);
        // The origin is the eye position plus the look vector scaled by spawnOffset; with the
        // default 0.6 and a look along +x, the bolt starts 0.6 blocks ahead of the eyes in x.
        Vec3 origin = caster.m_146892_().m_82549_(look.m_82490_(spawnOffset));
        // Free-aim spread, centered on the caster's actual look direction.
        float spreadDeg = values.getFloat("spreadDegrees", 15f);
        Vec3 dir = jitterDirection(look, spreadDeg, level.f_46441_);

        // Floored at 0.05 so a zero or negative speed still sends the bolt forward; for example, 0
        // becomes 0.05.
        float speed = Math.max(0.05f, values.getFloat("boltSpeed", 2.0f));
        CraftedBlockBoltProjectile bolt = new CraftedBlockBoltProjectile(level, caster);
        bolt.configure(values, "boltVisual", "minecraft:iron_nugget");
        bolt.setImpactStats(
                values.getFloat("damagePerBolt", 2f),
                values.getFloat("impactRadius", 0.8f),
                SpellMakerUtil.resolveParticle(values.getResourceLocation("impactParticle", "minecraft:crit")));
        // No gravity, so bolts fly straight along their spray direction.
        bolt.m_20242_(true);
        bolt.setTrailParticle(SpellMakerUtil.resolveParticle(
                values.getResourceLocation("trailParticle", "minecraft:crit")));
        bolt.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        // The last argument is the shoot call's inaccuracy. Passing zero means jitterDirection
        // alone decides the scatter.
        bolt.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, speed, 0.0f);
        // The bolt joins the level only after its stats, position and motion are all set.
        level.m_7967_(bolt);
    }

    /** Tilts {@code baseDir} by a uniformly-sampled random angle up to {@code maxDeviationDegrees}
     *  in a random direction around it — a simple cone-spray model. */
    private Vec3 jitterDirection(Vec3 baseDir, float maxDeviationDegrees, RandomSource random) {
        // A zero or negative spread returns the look vector unchanged, so every bolt flies on the
        // same line.
        if (maxDeviationDegrees <= 0) return baseDir;
        // The tilt is uniform in angle between 0 and the maximum, so with 15 degrees and a draw of
        // 0.5 the bolt tilts 7.5 degrees. Because the sampling is uniform in angle rather than
        // area, bolts gather toward the cone's centre.
        double angleRad = Math.toRadians(random.m_188501_() * maxDeviationDegrees);
        double azimuth = random.m_188501_() * Math.PI * 2.0;

        // The helper axis must not be near-parallel to baseDir, because their cross product would
        // then be near zero and unstable to normalise. When the look is almost straight up or down
        // (|y| at least 0.99), the x axis is used instead.
        Vec3 arbitrary = Math.abs(baseDir.f_82480_) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 perp1 = baseDir.m_82537_(arbitrary).m_82541_();
        // perp1 and perp2 are unit vectors at right angles to baseDir and to each other, and
        // together they span the plane the tilt swings in.
        Vec3 perp2 = baseDir.m_82537_(perp1).m_82541_();

        // offset is a unit vector in that plane pointing at the chosen azimuth.
        Vec3 offset = perp1.m_82490_(Math.cos(azimuth)).m_82549_(perp2.m_82490_(Math.sin(azimuth)));
        // The result is cos(angle)·base + sin(angle)·offset, then normalised. An angle of 0 gives
        // baseDir back, and the tilt from baseDir equals angleRad when baseDir is a unit vector.
        return baseDir.m_82490_(Math.cos(angleRad)).m_82549_(offset.m_82490_(Math.sin(angleRad))).m_82541_();
    }
}
