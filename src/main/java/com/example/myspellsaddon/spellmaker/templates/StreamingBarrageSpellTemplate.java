package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBlockBoltProjectile;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * CHANNELING template. Fires a stream of crafted-block projectiles in the
 * caster's look direction while the caster is alive.
 *
 * <p>The channel is capped at {@value #MAX_CHANNEL_TICKS} ticks regardless of
 * {@code channelTicks}, and shots are emitted every {@code shotIntervalTicks}
 * ticks, not every tick.
 *
 * <p>Each shot spawns just ahead of the caster's eye, fires along the current
 * look vector with a small random spread ({@code spreadDegrees}), and is
 * discarded after {@code range} blocks of travel.
 */
public class StreamingBarrageSpellTemplate implements SpellMakerTemplate {

    /** Absolute hard cap on channel length, enforced here regardless of the param value. */
    private static final int MAX_CHANNEL_TICKS = 200;

    @Override public String id() { return "streaming_barrage"; }
    @Override public TemplateCategory category() { return TemplateCategory.CHANNELING; }
    @Override public String displayName() { return "Streaming Barrage"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("boltBlockVisual", "minecraft:iron_block", "Bolt Block Visual"),
                ParamDef.particleParam("trailParticle", "minecraft:crit", "Bolt Trail Particle"),
                ParamDef.particleParam("impactParticle", "minecraft:crit", "Impact Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.intParam("channelTicks", 60, "Total Channel Duration (ticks, capped at 200)"),
                ParamDef.intParam("shotIntervalTicks", 3, "Ticks Between Each Shot"),
                ParamDef.floatParam("shotSpeed", 2.5f, "Bolt Speed (blocks/tick)"),
                ParamDef.floatParam("range", 25f, "Bolt Max Range"),
                ParamDef.floatParam("spreadDegrees", 3f, "Random Aim Spread Per Shot"),
                ParamDef.floatParam("spawnOffset", 0.77f, "Blocks Ahead of the Caster's Eyes Each Shot Spawns (avoids spawning inside the caster's own head)"),
                ParamDef.floatParam("shotDamage", 3.0f, "Damage Per Shot"),
                ParamDef.floatParam("impactRadius", 1.0f, "Per-Shot Impact Radius"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        // Clamped to [1, MAX_CHANNEL_TICKS]. For example, 500 becomes 200, and 0 or a negative
        // value becomes 1.
        int channelTicks = Math.min(MAX_CHANNEL_TICKS, Math.max(1, values.getInt("channelTicks", 60)));
        // Age 0 fires the first shot at once, during the cast itself.
        streamTick(level, caster, values, 0, channelTicks);
    }

    private void streamTick(ServerLevel level, LivingEntity caster, ParamValues values, int age, int channelTicks) {
        // The channel ends when the caster check fails or the clamped duration is reached, and
        // nothing further is scheduled.
        if (!caster.m_6084_() || age >= channelTicks) return;

        int shotInterval = Math.max(1, values.getInt("shotIntervalTicks", 3));
        // For example, 60 ticks at interval 3 fire at ages 0, 3 … 57, which is 20 shots. The
        // interval is clamped to at least 1, so the modulo never divides by zero.
        if (age % shotInterval == 0) {
            fireShot(level, caster, values);
        }

        // The channel is driven only by this one-tick reschedule. Each call carries age forward by
        // one.
        DelayedTaskScheduler.schedule(() -> streamTick(level, caster, values, age + 1, channelTicks), 1);
    }

    private void fireShot(ServerLevel level, LivingEntity caster, ParamValues values) {
        // The look vector is read again for each shot, so the stream follows the caster's aim
        // while channelling.
        Vec3 look = caster.m_20154_();
        // Spawn the bolt a little ahead of the eye along the look vector
        // instead of inside the caster's own head.
        float spawnOffset = values.getFloat("spawnOffset", 0.77f);
        Vec3 origin = caster.m_146892_().m_82549_(look.m_82490_(spawnOffset));

        // Random spread so the stream fans out rather than overlapping every
        // shot on the exact look vector.
        float spreadDeg = values.getFloat("spreadDegrees", 3f);
        Vec3 dir = jitterDirection(look, spreadDeg, level.f_46441_);

        // The 0.05 floor means a zero or negative setting still launches a moving bolt.
        float speed = Math.max(0.05f, values.getFloat("shotSpeed", 2.5f));
        float range = values.getFloat("range", 25f);
        values.getString("school", "irons_spellbooks:fire");

        CraftedBlockBoltProjectile bolt = new CraftedBlockBoltProjectile(level, caster);
        bolt.configure(values, "boltBlockVisual", "minecraft:iron_block");
        bolt.setImpactStats(
                values.getFloat("shotDamage", 3.0f),
                values.getFloat("impactRadius", 1.0f),
                SpellMakerUtil.resolveParticle(values.getResourceLocation("impactParticle", "minecraft:crit")));
        bolt.m_20242_(true);
        bolt.setTrailParticle(SpellMakerUtil.resolveParticle(values.getResourceLocation("trailParticle", "minecraft:crit")));
        bolt.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        bolt.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, speed, 0.0f);
        level.m_7967_(bolt);

        // Discard the bolt once it has traveled `range` blocks from its origin,
        // checked once per tick via the scheduler.
        watchShotRange(level, caster, bolt, origin, range);
    }

    private void watchShotRange(ServerLevel level, LivingEntity caster, CraftedBlockBoltProjectile bolt, Vec3 origin, float range) {
        // Watching stops once the bolt is removed or the caster check fails. After a failed caster
        // check, this watcher no longer ends the bolt's flight.
        if (!caster.m_6084_() || bolt.m_213877_()) return;
        // Distance is measured in a straight line from the spawn point once per tick. A bolt can
        // pass range by up to one tick of travel, e.g. 2.5 blocks at the default speed.
        if (bolt.m_20182_().m_82554_(origin) >= range) {
            bolt.m_146870_();
            return;
        }
        DelayedTaskScheduler.schedule(() -> watchShotRange(level, caster, bolt, origin, range), 1);
    }

    /**
     * Returns {@code baseDir} rotated by a random angle up to {@code maxDeviationDegrees},
     * in a random azimuth around it, so each shot of the stream gets its own
     * slightly different line.
     */
    private Vec3 jitterDirection(Vec3 baseDir, float maxDeviationDegrees, RandomSource random) {
        // A zero or negative spread returns the look vector unchanged.
        if (maxDeviationDegrees <= 0f) return baseDir;
        // The deviation is drawn between 0 and the maximum, e.g. up to 3 degrees with the default.
        double angleRad = Math.toRadians(random.m_188501_() * maxDeviationDegrees);
        double azimuth = random.m_188501_() * Math.PI * 2.0;

        // The helper axis moves off straight up when the direction is nearly vertical. A helper
        // almost parallel to the direction would give a near-zero perpendicular.
        Vec3 arbitrary = Math.abs(baseDir.f_82480_) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 perp1 = baseDir.m_82537_(arbitrary).m_82541_();
        Vec3 perp2 = baseDir.m_82537_(perp1).m_82541_();

        // offset points around baseDir at the chosen azimuth. Weighting baseDir by cos and offset
        // by sin of the deviation tilts the result by that angle.
        Vec3 offset = perp1.m_82490_(Math.cos(azimuth)).m_82549_(perp2.m_82490_(Math.sin(azimuth)));
        return baseDir.m_82490_(Math.cos(angleRad)).m_82549_(offset.m_82490_(Math.sin(angleRad))).m_82541_();
    }
}
