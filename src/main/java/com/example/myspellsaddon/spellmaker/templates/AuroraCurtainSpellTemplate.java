/*
 * Sweeps a vertical wall of particle strands forward from the caster, one step per game tick, for
 * sweepTicks ticks. cast clamps the duration and starts sweep at age 0. Each sweep call recomputes
 * the wall's position from the caster's current position and facing, draws every strand, and
 * damages and applies two effects to each entity touching a strand. It then schedules itself one
 * tick later with age + 1, and the chain stops early when the check on the caster fails.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Wide vertical curtain of shimmering light sweeping forward from the caster for up to
 * {@code sweepTicks}: a plane of {@code curtainWidth} blocks wide × {@code curtainHeight} tall,
 * starting {@code startDistance} blocks ahead and advancing {@code sweepSpeed} blocks/tick. Each
 * tick rebuilds the plane at its new position and applies {@code damage} plus Slowness +
 * Glowing (mark) to anything it passes through. All params plus bound-spell options.
 */
public class AuroraCurtainSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "aurora_curtain"; }
    @Override public TemplateCategory category() { return TemplateCategory.CHANNELING; }
    @Override public String displayName() { return "Aurora Curtain"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:end_rod", "Curtain Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.floatParam("curtainWidth", 10.0f, "Curtain Width"),
                ParamDef.floatParam("curtainHeight", 5.0f, "Curtain Height"),
                ParamDef.floatParam("startDistance", 2.0f, "Distance Ahead the Curtain Starts"),
                ParamDef.floatParam("sweepSpeed", 0.6f, "Forward Drift Per Tick (blocks)"),
                ParamDef.intParam("sweepTicks", 40, "How Long the Curtain Sweeps"),
                ParamDef.intParam("strands", 9, "Vertical Beam Strands Across the Width"),
                ParamDef.floatParam("contactThickness", 0.6f, "Contact Radius Around a Strand"),
                ParamDef.floatParam("damage", 1.5f, "Light Damage on Contact"),
                ParamDef.intParam("slowTicks", 40, "Slowness Duration Applied on Contact"),
                ParamDef.intParam("markTicks", 100, "Glowing (mark) Duration Applied on Contact"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        // Floored at 1 so at least one sweep step runs.
        int sweepTicks = Math.max(1, values.getInt("sweepTicks", 40));
        sweep(level, caster, values, 0, sweepTicks);
    }

    private void sweep(ServerLevel level, LivingEntity caster, ParamValues values, int age, int sweepTicks) {
        if (!caster.m_6084_() || age >= sweepTicks) return;

        float width = values.getFloat("curtainWidth", 10.0f);
        float height = values.getFloat("curtainHeight", 5.0f);
        float startDist = values.getFloat("startDistance", 2.0f);
        float speed = values.getFloat("sweepSpeed", 0.6f);
        // At least two strands, so the spacing divisor strands - 1 is never zero.
        int strands = Math.max(2, values.getInt("strands", 9));
        float contact = values.getFloat("contactThickness", 0.6f);
        float damage = values.getFloat("damage", 1.5f);
        int slowTicks = Math.max(1, values.getInt("slowTicks", 40));
        int markTicks = Math.max(1, values.getInt("markTicks", 100));
        String school = values.getString("school", "irons_spellbooks:ice");

        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:end_rod"));

        Vec3 look = caster.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        // When the flattened look is near zero length, a fixed +Z forward replaces it instead of
        // normalising it.
        flat = flat.m_82556_() < 1.0e-4 ? new Vec3(0, 0, 1) : flat.m_82541_();
        // Rotating the flat forward a quarter turn in the ground plane gives the across-width
        // axis; forward (0,0,1) gives (-1,0,0).
        Vec3 right = new Vec3(-flat.f_82481_, 0, flat.f_82479_);

        // Distance ahead grows linearly with age: with defaults it is 2 blocks at age 0 and 2 +
        // 0.6 × 39 = 25.4 at the last age. Position and facing are read anew each tick, so the
        // wall follows the caster as it moves or turns.
        Vec3 rowCentre = caster.m_20182_().m_82549_(flat.m_82490_(startDist + speed * age));
        for (int i = 0; i < strands; i++) {
            // Strands span from -width/2 to +width/2; width 10 with 9 strands places them 1.25
            // blocks apart.
            double off = (strands == 1) ? 0 : (width * i / (strands - 1)) - (width / 2f);
            Vec3 foot = rowCentre.m_82549_(right.m_82490_(off));
            Vec3 top = foot.m_82520_(0, height, 0);
            if (particle != null) {
                // Particle count scales with height, with a minimum of 6; the default height of 5
                // gives 15.
                SpellMakerUtil.spawnParticleLine(level, particle, foot, top, Math.max(6, (int) (height * 3)));
            }
            // No record of earlier hits is kept, so an entity touching several strands is handled
            // once per strand, and again on each tick it stays in contact.
            for (LivingEntity t : SpellMakerUtil.gatherAlongLine(level, foot, top, caster, contact)) {
                SpellMakerUtil.applyDamage(level, caster, caster, t, damage, school, values);
                // The two effects use amplifier 1 for slowTicks and amplifier 0 for markTicks, and
                // are applied again on every contact.
                t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, slowTicks, 1, false, true));
                t.m_7292_(new MobEffectInstance(MobEffects.f_19619_, markTicks, 0, false, true));
            }
        }
        // A one-tick delay with age + 1 keeps the wall's advance at exactly sweepSpeed blocks per
        // tick.
        DelayedTaskScheduler.schedule(() -> sweep(level, caster, values, age + 1, sweepTicks), 1);
    }
}
