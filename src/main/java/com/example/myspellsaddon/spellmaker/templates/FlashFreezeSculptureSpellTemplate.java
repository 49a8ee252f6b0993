/*
 * A combo spell that locks onto the nearest living entity in front of the caster, applies a freeze
 * effect and an optional m_20331_ flag, sets m_21557_ on mobs, and surrounds the target with
 * falling-block props. After freezeTicks, shatter removes the props, restores the flags it
 * changed, and, if both caster and target still pass m_6084_, deals shatter damage to the target
 * and shard damage to others nearby. The state that shatter must undo (the prop list, the immune
 * flag and the prior m_21525_ value) travels to it through the scheduled lambda, not through
 * fields.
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

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class FlashFreezeSculptureSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "flash_freeze_sculpture"; }
    @Override public TemplateCategory category() { return TemplateCategory.COMBO; }
    @Override public String displayName() { return "Flash-Freeze Sculpture"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:packed_ice", "Shell Block Visual"),
                ParamDef.particleParam("shatterParticle", "minecraft:item_snowball", "Shatter Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.mobEffectParam("freezeEffect", "myspellsaddon:frozen", "Freeze Effect"),
                ParamDef.floatParam("range", 14.0f, "Range to Lock a Target"),
                ParamDef.intParam("freezeTicks", 40, "How Long It Stays Encased"),
                ParamDef.floatParam("shatterDamage", 16.0f, "Damage to the Target on Shatter"),
                ParamDef.floatParam("shardRadius", 3.5f, "Shard Burst Radius"),
                ParamDef.floatParam("shardDamage", 7.0f, "Shard Burst Damage to Others"),
                ParamDef.boolParam("immuneWhileFrozen", true, "Target Takes No Damage While Encased"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        // Search centre is 2 blocks along m_20154_ from m_146892_, so the lock favours entities
        // ahead of the caster.
        Vec3 origin = caster.m_146892_().m_82549_(caster.m_20154_().m_82490_(2.0));
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, origin, v.getFloat("range", 14.0f), caster);
        if (target == null) return;

        MobEffect freeze = SpellMakerUtil.resolveMobEffect(
                v.getResourceLocation("freezeEffect", "myspellsaddon:frozen"));
        int freezeTicks = Math.max(1, v.getInt("freezeTicks", 40));
        boolean immune = v.getBoolean("immuneWhileFrozen", true);

        // The effect is applied only if the id resolves; duration is freezeTicks at amplifier 0.
        if (freeze != null) target.m_7292_(new MobEffectInstance(freeze, freezeTicks, 0, false, true));
        if (immune) target.m_20331_(true);
        // The prior m_21525_ value is captured before m_21557_(true) so shatter re-enables only
        // mobs that did not already have it set.
        boolean wasNoAi = target instanceof Mob m && m.m_21525_();
        if (target instanceof Mob mob) mob.m_21557_(true);

        // Spawn a frozen shell of real falling-block entities around the target
        Item visualItem = SpellMakerUtil.resolveItem(v.getResourceLocation("blockVisual", "minecraft:packed_ice"));
        Block block = Block.m_49814_(visualItem);
        // If the resolved item maps to Blocks.f_50016_, Blocks.f_50354_ is used instead so the
        // shell always has a visible block state.
        BlockState state = (block == Blocks.f_50016_ ? Blocks.f_50354_ : block).m_49966_();

        List<FallingBlockEntity> shell = new ArrayList<>();
        Vec3 base = target.m_20182_();
        // The shell has four side columns from y 0 up to ceil(m_20206_) inclusive, e.g. 1.8 rounds
        // to 2, giving 3 layers × 4 = 12 props.
        int height = (int) Math.ceil(target.m_20206_());
        for (int y = 0; y <= height; y++) {
            for (int[] off : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                BlockPos target2 = BlockPos.m_274561_(base.f_82479_ + off[0], base.f_82480_ + y, base.f_82481_ + off[1]);
                shell.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level, target2, state));
            }
        }

        // Shatter runs after freezeTicks, which has a floor of 1; everything it needs is captured
        // here.
        DelayedTaskScheduler.schedule(() -> shatter(level, caster, v, target, shell, immune, wasNoAi), freezeTicks);
    }

    private void shatter(ServerLevel level, LivingEntity caster, ParamValues v, LivingEntity target,
                         List<FallingBlockEntity> shell, boolean immune, boolean wasNoAi) {
        // Cleanup happens first and unconditionally so props and flags are reverted even when the
        // spell then aborts.
        shell.forEach(Entity::m_146870_);
        // m_20331_ is cleared only when the target still passes m_6084_.
        if (immune && target.m_6084_()) target.m_20331_(false);
        if (target instanceof Mob m && !wasNoAi) m.m_21557_(false);
        // Damage is skipped if either side fails m_6084_, after the cleanup above has run.
        if (!caster.m_6084_() || !target.m_6084_()) return;

        String school = v.getString("school", "irons_spellbooks:ice");
        float shardRadius = v.getFloat("shardRadius", 3.5f);

        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("shatterParticle", "minecraft:item_snowball"));
        Vec3 at = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
        // Particles burst at half the target's m_20206_ height with spread 0.3 × shardRadius, e.g.
        // 1.05 for radius 3.5.
        if (particle != null) level.m_8767_(particle, at.f_82479_, at.f_82480_, at.f_82481_, 30, shardRadius * 0.3, shardRadius * 0.3, shardRadius * 0.3, 0.1);

        SpellMakerUtil.applyDamage(level, caster, caster, target, v.getFloat("shatterDamage", 16.0f), school, v);
        for (LivingEntity t : SpellMakerUtil.gatherInRadius(level, target.m_20182_(), shardRadius, caster)) {
            // The frozen target already took shatterDamage above, so it is skipped to avoid a
            // second hit from the shards.
            if (t == target) continue;
            SpellMakerUtil.applyDamage(level, caster, caster, t, v.getFloat("shardDamage", 7.0f), school, v);
        }
    }
}
