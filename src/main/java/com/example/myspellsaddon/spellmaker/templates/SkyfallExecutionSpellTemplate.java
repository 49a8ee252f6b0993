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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * "Skyfall Execution" — throws a sword block forward; where it sticks (on a living target, a block,
 * or at the end of its range) nearby targets take damage and are pinned with Slowness III. After a
 * delay a giant sword built from frozen falling-block props descends from high above and slams down
 * at that point, dealing AoE damage.
 */
public class SkyfallExecutionSpellTemplate implements SpellMakerTemplate {

    private static final int MAX_DESCENT_TICKS = 40;

    /** (sideways offset, vertical offset) of each block of the giant sword: a long blade with a straight crossguard. */
    private static final int[][] SWORD_SHAPE = {
            {0, 0}, {0, 1}, {0, 2}, {0, 3}, {0, 4}, {0, 5},
            {-1, 6}, {0, 6}, {1, 6},
            {0, 7}, {0, 8}
    };

    @Override public String id() { return "skyfall_execution"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Skyfall Execution"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("boltSwordBlockVisual", "minecraft:iron_block", "Thrown Sword Block Visual"),
                ParamDef.itemParam("giantSwordBlockVisual", "minecraft:iron_block", "Giant Sword Block Visual"),
                ParamDef.particleParam("boltParticle", "minecraft:crit", "Thrown Sword Trail Particle"),
                ParamDef.particleParam("telegraphParticle", "minecraft:end_rod", "Descent Telegraph Particle"),
                ParamDef.particleParam("slamParticle", "minecraft:explosion", "Slam Impact Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("boltRange", 22f, "Thrown Sword Range"),
                ParamDef.floatParam("boltSpeed", 1.6f, "Thrown Sword Speed (blocks/tick)"),
                ParamDef.floatParam("boltDroop", 0.35f, "Downward Droop Over the Flight (purely visual — makes the throw read as motion even fired dead ahead)"),
                ParamDef.floatParam("collisionThickness", 0.6f, "Thrown Sword Collision Thickness"),
                ParamDef.floatParam("stickDamage", 5f, "Damage When the Sword Sticks"),
                ParamDef.intParam("pinTicks", 30, "Slowness Duration on the Pinned Target"),
                ParamDef.floatParam("dropHeight", 16f, "Height the Giant Sword Drops From"),
                ParamDef.intParam("descentTicks", 10, "Ticks the Giant Sword Takes to Fall (capped at 40)"),
                ParamDef.intParam("descentDelayTicks", 10, "Delay Between the Stick and the Giant Sword Appearing"),
                ParamDef.floatParam("slamRadius", 3.5f, "Slam AoE Radius"),
                ParamDef.floatParam("slamDamage", 24f, "Slam Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        Vec3 dir = caster.m_20154_();
        Vec3 origin = caster.m_146892_().m_82549_(dir.m_82490_(0.8));

        BlockState boltState = resolveBoltState(p);
        var bolt = SpellMakerUtil.spawnFrozenFallingBlockProp(level, BlockPos.m_274561_(origin.f_82479_, origin.f_82480_, origin.f_82481_), boltState);

        boltTravel(level, caster, p, bolt, origin, origin, dir, 0.0);
    }

    private void boltTravel(ServerLevel level, LivingEntity caster, ParamValues p,
                            FallingBlockEntity bolt,
                            Vec3 launchOrigin, Vec3 prevPos, Vec3 dir, double traveled) {
        if (!caster.m_6084_() || !bolt.m_6084_()) {
            if (bolt.m_6084_()) bolt.m_146870_();
            return;
        }

        float range = p.getFloat("boltRange", 22f);
        if (traveled >= range) {
            bolt.m_146870_();
            stick(level, caster, p, prevPos, dir);
            return;
        }

        float speed = Math.max(0.05f, p.getFloat("boltSpeed", 1.6f));
        float thickness = Math.max(0.1f, p.getFloat("collisionThickness", 0.6f));
        float droop = p.getFloat("boltDroop", 0.35f);
        var boltParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("boltParticle", "minecraft:crit"));

        double nextTraveled = Math.min(range, traveled + speed);
        // Droop grows with the square of the fraction of the range covered so far.
        double droopAmount = droop * (nextTraveled / Math.max(1.0, range)) * (nextTraveled / Math.max(1.0, range));
        Vec3 next = launchOrigin.m_82549_(dir.m_82490_(nextTraveled)).m_82492_(0, droopAmount, 0);
        bolt.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);

        if (boltParticle != null) SpellMakerUtil.spawnParticleLine(level, boltParticle, prevPos, next, 3);

        var hit = level.m_45547_(new ClipContext(prevPos, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        Vec3 end = hit.m_6662_() != HitResult.Type.MISS ? hit.m_82450_() : next;
        List<LivingEntity> candidates = SpellMakerUtil.gatherAlongLine(level, prevPos, end, caster, thickness);
        if (!candidates.isEmpty()) {
            bolt.m_146870_();
            stick(level, caster, p, end, dir);
            return;
        }

        if (hit.m_6662_() != HitResult.Type.MISS) {
            bolt.m_146870_();
            stick(level, caster, p, hit.m_82450_(), dir);
            return;
        }

        DelayedTaskScheduler.schedule(() -> boltTravel(level, caster, p, bolt, launchOrigin, next, dir, nextTraveled), 1);
    }

    private void stick(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 point, Vec3 throwDir) {
        if (!caster.m_6084_()) return;

        float stickDamage = p.getFloat("stickDamage", 5f);
        int pinTicks = Math.max(1, p.getInt("pinTicks", 30));
        String school = p.getString("school", "irons_spellbooks:evocation");

        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, point, 1.0, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, stickDamage, school, p);
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, pinTicks, 2, false, true));
        }

        int delay = Math.max(1, p.getInt("descentDelayTicks", 10));
        DelayedTaskScheduler.schedule(() -> telegraphDescent(level, caster, p, point, throwDir), delay);
    }

    private void telegraphDescent(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 point, Vec3 throwDir) {
        if (!caster.m_6084_()) return;

        float dropHeight = p.getFloat("dropHeight", 16f);
        var telegraphParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("telegraphParticle", "minecraft:end_rod"));
        if (telegraphParticle != null) {
            SpellMakerUtil.spawnParticleLine(level, telegraphParticle, point, point.m_82520_(0, dropHeight, 0), 14);
        }

        // The crossguard spans horizontally, perpendicular to the throw direction.
        Vec3 flat = new Vec3(throwDir.f_82479_, 0, throwDir.f_82481_);
        Vec3 right = flat.m_82556_() < 1e-4 ? new Vec3(1, 0, 0) : new Vec3(-flat.m_82541_().f_82481_, 0, flat.m_82541_().f_82479_);

        BlockState state = resolveState(p);
        List<FallingBlockEntity> props = new ArrayList<>();

        Vec3 tipStart = point.m_82520_(0, dropHeight, 0);
        for (int[] offset : SWORD_SHAPE) {
            Vec3 blockPos = tipStart.m_82549_(right.m_82490_(offset[0])).m_82520_(0, offset[1], 0);
            props.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level, BlockPos.m_274561_(blockPos.f_82479_, blockPos.f_82480_, blockPos.f_82481_), state));
        }

        int descentTicks = Math.min(MAX_DESCENT_TICKS, Math.max(1, p.getInt("descentTicks", 10)));
        descend(level, caster, p, props, tipStart, point, right, 0, descentTicks);
    }

    private void descend(ServerLevel level, LivingEntity caster, ParamValues p,
                         List<FallingBlockEntity> props,
                         Vec3 tipStart, Vec3 landing, Vec3 right, int age, int descentTicks) {
        if (!caster.m_6084_() || props.stream().noneMatch(Entity::m_6084_)) {
            props.forEach(Entity::m_146870_);
            return;
        }

        double t = Math.min(1.0, (double) age / descentTicks);
        Vec3 tipPos = tipStart.m_165921_(landing, t);

        for (int i = 0; i < SWORD_SHAPE.length; i++) {
            var prop = props.get(i);
            if (!prop.m_6084_()) continue;
            int[] offset = SWORD_SHAPE[i];
            Vec3 blockPos = tipPos.m_82549_(right.m_82490_(offset[0])).m_82520_(0, offset[1], 0);
            prop.m_6034_(blockPos.f_82479_, blockPos.f_82480_, blockPos.f_82481_);
        }

        var telegraphParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("telegraphParticle", "minecraft:end_rod"));
        if (telegraphParticle != null) {
            level.m_8767_(telegraphParticle, tipPos.f_82479_, tipPos.f_82480_, tipPos.f_82481_, 4, 0.15, 0.15, 0.15, 0.01);
        }

        if (age >= descentTicks) {
            props.forEach(Entity::m_146870_);
            slam(level, caster, p, landing);
            return;
        }

        DelayedTaskScheduler.schedule(() -> descend(level, caster, p, props, tipStart, landing, right, age + 1, descentTicks), 1);
    }

    private void slam(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 point) {
        var slamParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("slamParticle", "minecraft:explosion"));
        if (slamParticle != null) {
            level.m_8767_(slamParticle, point.f_82479_, point.f_82480_, point.f_82481_, 20, 0.5, 0.3, 0.5, 0.04);
        }
        float radius = p.getFloat("slamRadius", 3.5f);
        float damage = p.getFloat("slamDamage", 24f);
        String school = p.getString("school", "irons_spellbooks:evocation");
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, point, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, p);
        }
    }

    private static BlockState resolveState(ParamValues p) {
        Item item = SpellMakerUtil.resolveItem(p.getResourceLocation("giantSwordBlockVisual", "minecraft:iron_block"));
        Block block = Block.m_49814_(item);
        return (block == Blocks.f_50016_ ? Blocks.f_50075_ : block).m_49966_();
    }

    private static BlockState resolveBoltState(ParamValues p) {
        Item item = SpellMakerUtil.resolveItem(p.getResourceLocation("boltSwordBlockVisual", "minecraft:iron_block"));
        Block block = Block.m_49814_(item);
        return (block == Blocks.f_50016_ ? Blocks.f_50075_ : block).m_49966_();
    }
}
