/*
 * Fires a straight bolt from a point and direction read from the caster, moving it one segment per
 * server tick through a travel call that schedules itself again. Each step works out its element
 * from its age, draws and checks the segment from traveled to traveled plus speed, then schedules
 * the next step one tick later with both values advanced. cast starts the loop at distance zero
 * and age zero with an empty UUID set. That set and the ParamValues are shared by every step of
 * one cast, so a target struck by an earlier segment is skipped by later ones.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Elemental Wheel — a bolt that cycles through the elements as it travels, changing both
 * its damage school and particle every {@code cyclePeriodTicks}. It advances {@code speed}
 * blocks each tick via a self-rescheduling delayed loop, damaging each entity it crosses
 * once, under the element it currently holds.
 */
public class ElementalWheelSpellTemplate implements SpellMakerTemplate {

    /** The element the bolt cycles through, in order. */
    private static final String[] SCHOOLS = {
            "irons_spellbooks:fire", "irons_spellbooks:ice", "irons_spellbooks:lightning",
            "irons_spellbooks:holy", "irons_spellbooks:ender", "irons_spellbooks:blood",
            "irons_spellbooks:evocation", "irons_spellbooks:nature", "irons_spellbooks:eldritch"
    };

    /** One particle per element, index-aligned with {@link #SCHOOLS}. */
    private static final String[] PARTICLES = {
            "minecraft:flame", "minecraft:snowflake", "minecraft:electric_spark",
            "minecraft:end_rod", "minecraft:portal", "minecraft:dust_color_transition",
            "minecraft:witch", "minecraft:spore_blossom_air", "minecraft:soul_fire_flame"
    };

    @Override
    public String id() {
        return "elemental_wheel";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.UNIQUE;
    }

    @Override
    public String displayName() {
        return "Elemental Wheel";
    }

    @Override
    public List<ParamDef> params() {
        // Template parameters come first and the shared spell-only set from SpellMakerUtil is
        // appended after them, which is why the fixed List.of is copied into an ArrayList.
        var params = new ArrayList<>(List.of(
                ParamDef.floatParam("damage", 8f, "Damage on Impact"),
                ParamDef.floatParam("range", 24f, "Bolt Range"),
                ParamDef.floatParam("speed", 1.2f, "Bolt Speed (blocks/tick)"),
                ParamDef.intParam("cyclePeriodTicks", 3, "Ticks Between Element Changes"),
                ParamDef.floatParam("boltThickness", 0.4f, "Bolt Collision Thickness"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the bound-spell override handles the cast, no bolt is fired at all.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 origin = caster.m_146892_();
        Vec3 dir = caster.m_20154_().m_82541_();
        // The empty hit set created here is the only one for this cast; every later step receives
        // the same instance.
        travel(level, caster, values, origin, dir, 0.0, 0, new HashSet<>());
    }

    private void travel(ServerLevel level, LivingEntity caster, ParamValues values,
                        Vec3 origin, Vec3 dir, double traveled, int age, Set<UUID> hit) {
        // The loop ends with nothing more scheduled once m_6084_ on the caster returns false;
        // range and step values are re-read from the shared values on every tick.
        if (!caster.m_6084_()) return;
        float range = values.getFloat("range", 24f);
        // The only other exit. Because next is clamped to range below, the last segment ends at
        // range and the step after it returns here.
        if (traveled >= range) return;

        // Speed is floored at 0.05 so the bolt always advances and the loop ends; period is
        // floored at 1 so the division below is defined.
        float speed = Math.max(0.05f, values.getFloat("speed", 1.2f));
        int period = Math.max(1, values.getInt("cyclePeriodTicks", 3));
        float thickness = values.getFloat("boltThickness", 0.4f);

        // Example: with period 3, ages 0 to 2 use index 0 and ages 3 to 5 use index 1, and age 27
        // wraps back to (27/3)%9 = 0, so the cycle repeats every 27 ticks.
        int elemIndex = (age / period) % SCHOOLS.length;
        String school = SCHOOLS[elemIndex];

        // With range 24 and speed 1.2 the bolt takes about 20 segments; min keeps the final
        // segment from overshooting range.
        double next = Math.min(range, traveled + speed);
        Vec3 from = origin.m_82549_(dir.m_82490_(traveled));
        Vec3 to = origin.m_82549_(dir.m_82490_(next));

        // PARTICLES is indexed with the same elemIndex as the school; if the particle does not
        // resolve, the line is skipped but damage still applies.
        ParticleOptions particle = SpellMakerUtil.resolveParticle(ResourceLocation.m_135820_(PARTICLES[elemIndex]));
        if (particle != null) {
            SpellMakerUtil.spawnParticleLine(level, particle, from, to, 4);
        }

        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, from, to, caster, thickness)) {
            // HashSet.add returns false for a UUID already present, so each entity is damaged only
            // on the first segment that crosses it, in that segment's element.
            if (hit.add(target.m_20148_())) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, values.getFloat("damage", 8f), school, values);
            }
        }

        // The next step starts at next, so consecutive segments join end to end, and it captures
        // the same hit set so the once-per-entity rule holds across ticks.
        DelayedTaskScheduler.schedule(() -> travel(level, caster, values, origin, dir, next, age + 1, hit), 1);
    }
}
