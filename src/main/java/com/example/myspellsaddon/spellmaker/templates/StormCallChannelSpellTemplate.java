/*
 * Calls a series of lightning strikes at random points around the caster. cast clamps the channel
 * length and starts channelTick, which reschedules itself every tick through DelayedTaskScheduler
 * and calls strike whenever the age is a multiple of tickInterval. Each strike spawns a lightning
 * bolt within radius of the caster's current position and, when damage is enabled, damages living
 * entities in a cube around that point. The chain stops once the caster stops being alive or
 * channelTicks is reached.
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

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class StormCallChannelSpellTemplate implements SpellMakerTemplate {

    private static final int MAX_CHANNEL_TICKS = 200;

    public String id() { return "storm_call_channel"; }
    public TemplateCategory category() { return TemplateCategory.CHANNELING; }
    public String displayName() { return "Storm Call Channel"; }

    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
                ParamDef.intParam("channelTicks", 100, "Total Channel Duration (ticks, capped at 200)"),
                ParamDef.intParam("tickInterval", 30, "Ticks Between Each Strike"),
                ParamDef.floatParam("radius", 8f, "Strike Scatter Radius Around the Caster"),
                ParamDef.boolParam("dealDamage", true, "Deal Damage"),
                ParamDef.floatParam("damage", 6f, "Damage Per Strike"),
                ParamDef.floatParam("strikeRadius", 3f, "Per-Strike Damage Radius")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // Clamped to 1 through 200, so a channelTicks of 500 still stops after 200 ticks.
        int channelTicks = Math.min(MAX_CHANNEL_TICKS, Math.max(1, values.getInt("channelTicks", 100)));
        channelTick(level, caster, values, 0, channelTicks);
    }

    private void channelTick(ServerLevel level, LivingEntity caster, ParamValues values, int age, int channelTicks) {
        if (!caster.m_6084_() || age >= channelTicks) return;
        // Floored at 1 so the modulo below never divides by zero; an interval of 1 strikes every
        // tick.
        int tickInterval = Math.max(1, values.getInt("tickInterval", 30));
        // Age 0 strikes at once: 100 channel ticks at interval 30 strike at ages 0, 30, 60 and 90,
        // four strikes in all.
        if (age % tickInterval == 0) strike(level, caster, values);
        DelayedTaskScheduler.schedule(() -> channelTick(level, caster, values, age + 1, channelTicks), 1);
    }

    private void strike(ServerLevel level, LivingEntity caster, ParamValues values) {
        float radius = values.getFloat("radius", 8f);
        boolean dealDamage = values.getBoolean("dealDamage", true);
        float damage = values.getFloat("damage", 6f);
        float strikeRadius = values.getFloat("strikeRadius", 3f);
        String school = values.getString("school", "irons_spellbooks:lightning");

        double angle = level.f_46441_.m_188501_() * Math.PI * 2;
        // Distance is uniform along the radius rather than over the area, so strikes land more
        // densely near the caster; the point keeps the caster's height.
        double dist = level.f_46441_.m_188501_() * radius;
        Vec3 strikePos = caster.m_20182_().m_82520_(Math.cos(angle) * dist, 0, Math.sin(angle) * dist);

        LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
        // Creation can give null, in which case this strike is skipped and the channel goes on.
        if (bolt == null) return;
        bolt.m_6027_(strikePos.f_82479_, strikePos.f_82480_, strikePos.f_82481_);
        bolt.m_20874_(!dealDamage);
        // The bolt is linked to the caster only when it is a server player; other casters leave it
        // unset.
        if (caster instanceof ServerPlayer sp) bolt.m_20879_(sp);
        level.m_7967_(bolt);

        if (dealDamage) {
            // A cube with half-width strikeRadius rather than a sphere, so strikeRadius 3 covers a
            // 6 by 6 by 6 box whose corners reach farther than 3 blocks.
            AABB area = new AABB(strikePos.f_82479_ - strikeRadius, strikePos.f_82480_ - strikeRadius, strikePos.f_82481_ - strikeRadius,
                    strikePos.f_82479_ + strikeRadius, strikePos.f_82480_ + strikeRadius, strikePos.f_82481_ + strikeRadius);
            for (LivingEntity target : level.m_6443_(LivingEntity.class, area,
                    e -> e != caster && e.m_6084_())) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
            }
        }
    }
}
