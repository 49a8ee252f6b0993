/*
 * Launches a slow, gravity-free pot projectile and runs a per-tick lifecycle for it through
 * DelayedTaskScheduler that fires lasers, splits the pot or expires it. A split removes the pot
 * and spawns two children rotated to either side of its direction, and the stage number passed
 * down makes only stages 0 and 1 split. Each pot carries its own age counter starting at 0, so
 * lifetime, split timer and laser cooldown restart for every child.
 */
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

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * "Potted Cascade": fires a crafted flower-pot block drifting slowly forward. After a delay it
 * splits into 2 pots peeling off at a spread angle; after a further delay, each of those splits
 * once more into 2 of its own, for 4 pots total in the final stage (no deeper splits). Every pot
 * fires its own homing laser pulses on its own cooldown, and fizzles out after a set lifetime.
 */
public class PottedCascadeSpellTemplate implements SpellMakerTemplate {

	/**
	 * Cap on maxLifeTicks, which counts from each pot's own spawn, not from the cast.
	 */
	private static final int MAX_LIFE_TICKS = 400;
	/**
	 * Cap on both split intervals after they are floored at 1.
	 */
	private static final int MAX_SPLIT_TICKS = 200;

	@Override
	public String id() {
		return "potted_cascade";
	}

	@Override
	public TemplateCategory category() {
		return TemplateCategory.UNIQUE;
	}

	@Override
	public String displayName() {
		return "Potted Cascade";
	}

	@Override
	public List<ParamDef> params() {
		List<ParamDef> list = new ArrayList<>(List.of(
			ParamDef.itemParam("blockVisual", "minecraft:flower_pot", "Pot Block Visual"),
			ParamDef.particleParam("trailParticle", "minecraft:happy_villager", "Pot Trail Particle"),
			ParamDef.particleParam("laserParticle", "minecraft:end_rod", "Laser Particle"),
			ParamDef.particleParam("burstParticle", "minecraft:crit", "Direct-Hit Burst Particle"),
			ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
			ParamDef.floatParam("moveSpeed", 0.12F, "Drift Speed (blocks/tick, deliberately slow)"),
			ParamDef.intParam("firstSplitTicks", 40, "Ticks Before the First Split Into Two (capped at " + MAX_SPLIT_TICKS + ")"),
			ParamDef.intParam("secondSplitTicks", 40, "Ticks After the First Split Before Each Half Splits Again (capped at " + MAX_SPLIT_TICKS + ")"),
			ParamDef.floatParam("spreadAngleDegrees", 25.0F, "Angle Each Half Peels Off At When Splitting"),
			ParamDef.intParam("maxLifeTicks", 240, "Max Lifetime Per Pot Before It Fizzles (capped at " + MAX_LIFE_TICKS + ")"),
			ParamDef.intParam("laserIntervalTicks", 20, "Ticks Between Each Pot's Own Laser Pulse"),
			ParamDef.floatParam("laserSearchRadius", 14.0F, "Radius Each Pulse Searches for a Target"),
			ParamDef.floatParam("laserDamage", 5.0F, "Damage Per Laser Pulse"),
			ParamDef.floatParam("laserThickness", 0.4F, "Laser Beam Thickness"),
			ParamDef.floatParam("directHitDamage", 6.0F, "Damage on Direct Contact (also detonates that pot)"),
			ParamDef.floatParam("directHitRadius", 1.5F, "Direct-Hit Burst Radius"),
			// DoT toggle, off by default.
			ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
			ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
			ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
		));
		list.addAll(SpellMakerUtil.spellOnlyParams());
		return list;
	}

	@Override
	public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
		if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

		Vec3 origin = caster.m_146892_();
		Vec3 dir = caster.m_20154_();
		// The root pot is stage 0.
		spawnPot(level, caster, values, origin, dir, 0);
	}

	private void spawnPot(ServerLevel level, LivingEntity caster, ParamValues values,
						   Vec3 origin, Vec3 dir, int stage) {
		// Speed is floored at 0.02, so a zero or negative setting still moves the pot.
		float speed = Math.max(0.02F, values.getFloat("moveSpeed", 0.12F));
		CraftedBlockBoltProjectile pot = new CraftedBlockBoltProjectile(level, caster);
		pot.configure(values, "blockVisual", "minecraft:flower_pot");
		pot.setImpactStats(values.getFloat("directHitDamage", 6.0F),
			values.getFloat("directHitRadius", 1.5F),
			SpellMakerUtil.resolveParticle(values.getResourceLocation("burstParticle", "minecraft:crit")));
		pot.m_20242_(true); // no gravity -- the pot drifts slowly, straight
		pot.setTrailParticle(SpellMakerUtil.resolveParticle(values.getResourceLocation("trailParticle", "minecraft:happy_villager")), 3);
		pot.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
		pot.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, speed, 0.0F);
		level.m_7967_(pot);
		// Starts the lifecycle at age 0 on the same tick the pot is added to the level.
		potLifecycle(level, caster, values, pot, dir, stage, 0);
	}

	private void potLifecycle(ServerLevel level, LivingEntity caster, ParamValues values,
							   CraftedBlockBoltProjectile pot, Vec3 dir, int stage, int age) {
		// The chain ends without rescheduling when the caster check fails or m_213877_ is true for
		// the pot.
		if (!caster.m_6084_() || pot.m_213877_()) return;

		int maxLife = Math.min(MAX_LIFE_TICKS, Math.max(1, values.getInt("maxLifeTicks", 240)));
		// Expiry is checked before splitting, so a pot whose maxLifeTicks is at most its split
		// interval fizzles first: maxLife 30 with firstSplitTicks 40 never splits.
		if (age >= maxLife) {
			pot.m_146870_();
			return;
		}

		if (stage < 2) {
			int splitInterval = Math.min(MAX_SPLIT_TICKS, Math.max(1, values.getInt(stage == 0 ? "firstSplitTicks" : "secondSplitTicks", 40)));
			// Because age restarts for each pot, the first match is age == splitInterval: with the
			// defaults the root splits at 40, and each child splits 40 ticks after its own spawn.
			// Stage 2 pots skip this block, giving 1, then 2, then 4 pots.
			if (age > 0 && age % splitInterval == 0) {
				Vec3 here = pot.m_20182_();
				// The parent is removed before its children spawn at its last position, and the
				// early return means it fires no laser on the split tick.
				pot.m_146870_();
				spreadAndSplit(level, caster, values, here, dir, stage + 1);
				return;
			}
		}

		int laserInterval = Math.max(1, values.getInt("laserIntervalTicks", 20));
		// Age 0 also matches, so every pot, children included, fires once on the tick it spawns
		// and then every laserInterval ticks.
		if (age % laserInterval == 0) {
			fireHomingLaser(level, caster, values, pot.m_20182_());
		}

		DelayedTaskScheduler.schedule(() -> potLifecycle(level, caster, values, pot, dir, stage, age + 1), 1);
	}

	private void spreadAndSplit(ServerLevel level, LivingEntity caster, ParamValues values,
								 Vec3 at, Vec3 baseDir, int stageForChildren) {
		float spreadDegrees = values.getFloat("spreadAngleDegrees", 25.0F);
		double angleRad = Math.toRadians(spreadDegrees);
		// Children rotate from their parent's own direction, so with 25 degrees the stage-1 pots
		// head at +25 and -25 and the four stage-2 pots at +50, 0, 0 and -50 from the original
		// aim; the two at 0 start from different points.
		Vec3 left = rotateYaw(baseDir, angleRad);
		Vec3 right = rotateYaw(baseDir, -angleRad);
		spawnPot(level, caster, values, at, left, stageForChildren);
		spawnPot(level, caster, values, at, right, stageForChildren);
	}

	private void fireHomingLaser(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 from) {
		float searchRadius = values.getFloat("laserSearchRadius", 14.0F);
		// With no target in range, this pulse draws no particles and deals no damage.
		LivingEntity target = SpellMakerUtil.findNearestLiving(level, from, searchRadius, caster);
		if (target == null) return;

		// The beam aims at the target's position raised by half the value of target.m_20206_(),
		// not at its base.
		Vec3 to = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
		float thickness = Math.max(0.1F, values.getFloat("laserThickness", 0.4F));
		ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("laserParticle", "minecraft:end_rod"));
		if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, from, to, 10);

		String school = values.getString("school", "irons_spellbooks:nature");
		float damage = values.getFloat("laserDamage", 5.0F);
		// Every entity gathered along the line is damaged, not only the chosen target, so others
		// standing between the pot and the target are hit too.
		for (LivingEntity hit : SpellMakerUtil.gatherAlongLine(level, from, to, caster, thickness)) {
			SpellMakerUtil.applyDamage(level, caster, caster, hit, damage, school, values);
		}
	}

	private static Vec3 rotateYaw(Vec3 v, double angleRad) {
		double cos = Math.cos(angleRad);
		double sin = Math.sin(angleRad);
		// Rotates x and z by angleRad around the vertical axis and keeps y, so the vector's length
		// and vertical component are unchanged.
		return new Vec3(v.f_82479_ * cos - v.f_82481_ * sin, v.f_82480_, v.f_82479_ * sin + v.f_82481_ * cos);
	}
}
