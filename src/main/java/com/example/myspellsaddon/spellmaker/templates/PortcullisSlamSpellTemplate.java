/*
 * Builds a horizontal bar of frozen falling-block props above a ground-snapped point ahead of the
 * caster, then animates it as a chain of one-step methods that reschedule themselves through
 * DelayedTaskScheduler. cast spawns the blocks, dropBar lowers them, swing slides them out and
 * back along the forward axis, and retract lifts and removes them. Every step gets the same blocks
 * list, base point and axis vectors, and moveBar relies on the list order matching the offsets
 * cast used. Damage lands once at the end of the drop and once at the end of each swing, along a
 * line across the bar.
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

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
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
 * "Portcullis Slam": hangs a bar of blocks above a point ahead of the caster, slams it down,
 * swings it back and forth a few times, then retracts it upward and despawns it.
 */
public class PortcullisSlamSpellTemplate implements SpellMakerTemplate {

	/**
	 * Upper bound on barLength after it is floored at 1; cast and moveBar both derive their block
	 * offsets from this clamped length.
	 */
	private static final int MAX_LENGTH = 10;
	/**
	 * Upper bound for swingCount; swing re-clamps it on every call, so the count is read afresh at
	 * each step.
	 */
	private static final int MAX_SWINGS = 5;

	@Override
	public String id() {
		return "portcullis_slam";
	}

	@Override
	public TemplateCategory category() {
		return TemplateCategory.SUMMON;
	}

	@Override
	public String displayName() {
		return "Portcullis Slam";
	}

	@Override
	public List<ParamDef> params() {
		List<ParamDef> list = new ArrayList<>(List.of(
			ParamDef.itemParam("blockVisual", "minecraft:iron_bars", "Bar Block Visual"),
			ParamDef.particleParam("particle", "minecraft:crit", "Slam Particle"),
			ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
			ParamDef.floatParam("startDistance", 3.0F, "Distance Ahead the Bar Hangs"),
			ParamDef.intParam("barLength", 6, "Bar Length (capped at " + MAX_LENGTH + ")"),
			ParamDef.floatParam("dropHeight", 5.0F, "Height the Bar Drops From"),
			ParamDef.intParam("dropTicks", 6, "Ticks the Slam Takes"),
			ParamDef.intParam("swingCount", 3, "Side-to-Side Swings (capped at " + MAX_SWINGS + ")"),
			ParamDef.floatParam("swingDistance", 2.5F, "How Far Each Swing Travels"),
			ParamDef.intParam("swingTicks", 8, "Ticks Per Swing"),
			ParamDef.intParam("retractTicks", 8, "Ticks to Retract at the End"),
			ParamDef.floatParam("collisionThickness", 1.1F, "Bar Contact Thickness"),
			ParamDef.floatParam("slamDamage", 10.0F, "Initial Slam Damage"),
			ParamDef.floatParam("swingDamage", 6.0F, "Damage Per Swing Pass"),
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
		// A bound-spell override ends the cast before any block is spawned.
		if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

		Vec3 look = caster.m_20154_();
		Vec3 forward = new Vec3(look.f_82479_, 0, look.f_82481_);
		// Looking almost straight up or down leaves almost no horizontal component, so forward
		// falls back to a fixed +Z axis instead of normalizing a near-zero vector.
		if (forward.m_82556_() < 0.0001) forward = new Vec3(0, 0, 1);
		forward = forward.m_82541_();
		// Turning (x, z) into (-z, x) gives a horizontal vector perpendicular to forward, and the
		// bar is laid out along it.
		Vec3 right = new Vec3(-forward.f_82481_, 0, forward.f_82479_);

		Vec3 base = caster.m_20182_().m_82549_(forward.m_82490_(values.getFloat("startDistance", 3.0F)));
		// Moves base onto the surface found by groundSnap, so the slam ends at ground level.
		base = groundSnap(level, caster, base);
		BlockState state = resolveState(values);
		int length = Math.min(MAX_LENGTH, Math.max(1, values.getInt("barLength", 6)));
		// Offsets run from -half to +half, so an even length spawns one extra block: barLength 6
		// gives half 3 and seven blocks, and barLength 5 gives half 2 and five blocks.
		int half = length / 2;
		float dropHeight = values.getFloat("dropHeight", 5.0F);

		Vec3 startCenter = base.m_82520_(0, dropHeight, 0);
		List<FallingBlockEntity> blocks = new ArrayList<>();
		for (int i = -half; i <= half; i++) {
			Vec3 pos = startCenter.m_82549_(right.m_82490_(i));
			blocks.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level,
				BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_), state));
		}

		// Starts the chain at tick 0; every later step is driven by the scheduler, so cast returns
		// right away.
		dropBar(level, caster, values, blocks, base, forward, right, length, dropHeight, 0);
	}

	private void dropBar(ServerLevel level, LivingEntity caster, ParamValues values,
						 List<FallingBlockEntity> blocks, Vec3 base, Vec3 forward, Vec3 right,
						 int length, float dropHeight, int tick) {
		// Each animated step checks the caster first and removes all props if the check fails, so
		// the bar does not outlive its caster.
		if (!caster.m_6084_()) {
			blocks.forEach(Entity::m_146870_);
			return;
		}
		int dropTicks = Math.max(1, values.getInt("dropTicks", 6));
		// Linear drop: with dropHeight 5 and dropTicks 6, tick 3 gives progress 0.5 and y = base +
		// 2.5. dropTicks is floored at 1, so the division never uses zero.
		double progress = Math.min(1.0, tick / (double) dropTicks);
		double y = base.f_82480_ + dropHeight * (1.0 - progress);
		moveBar(blocks, base, right, length, y);

		// The bar reaches base height at tick == dropTicks, so that call both places it and deals
		// the slam damage, then waits 4 before the first outward swing.
		if (tick >= dropTicks) {
			float thickness = Math.max(0.1F, values.getFloat("collisionThickness", 1.1F));
			float contactDamage = values.getFloat("slamDamage", 10.0F);
			dealLineDamage(level, caster, values, base.m_82546_(right.m_82490_(length / 2.0)),
				base.m_82549_(right.m_82490_(length / 2.0)), thickness, contactDamage);
			DelayedTaskScheduler.schedule(() -> swing(level, caster, values, blocks, base, forward, right, length, 0, 0, true), 4);
		} else {
			DelayedTaskScheduler.schedule(() -> dropBar(level, caster, values, blocks, base, forward, right, length, dropHeight, tick + 1), 1);
		}
	}

	private void swing(ServerLevel level, LivingEntity caster, ParamValues values,
					   List<FallingBlockEntity> blocks, Vec3 base, Vec3 forward, Vec3 right,
					   int length, int tick, int swingIndex, boolean heading) {
		if (!caster.m_6084_()) {
			blocks.forEach(Entity::m_146870_);
			return;
		}
		// swingIndex counts completed passes; once it reaches the clamped count, that call goes
		// straight into retract.
		int totalSwings = Math.min(MAX_SWINGS, Math.max(1, values.getInt("swingCount", 3)));
		if (swingIndex >= totalSwings) {
			retract(level, caster, values, blocks, base, right, length, 0);
			return;
		}
		int swingTicks = Math.max(1, values.getInt("swingTicks", 8));
		double progress = Math.min(1.0, tick / (double) swingTicks);
		// heading true moves the bar from base out to swingDistance and false brings it back, so
		// with swingCount 3 the passes go out, back, out.
		double offset = values.getFloat("swingDistance", 2.5F) * (heading ? progress : (1.0 - progress));
		Vec3 center = base.m_82549_(forward.m_82490_(offset));
		// Swings keep the bar at base height and only slide it along forward.
		moveBar(blocks, center, right, length, base.f_82480_);

		// Damage is dealt only at the end of each pass, at its final center, then heading flips
		// and the next pass starts after a delay of 3.
		if (tick >= swingTicks) {
			float thickness = Math.max(0.1F, values.getFloat("collisionThickness", 1.1F));
			float contactDamage = values.getFloat("swingDamage", 6.0F);
			dealLineDamage(level, caster, values, center.m_82546_(right.m_82490_(length / 2.0)),
				center.m_82549_(right.m_82490_(length / 2.0)), thickness, contactDamage);
			DelayedTaskScheduler.schedule(() -> swing(level, caster, values, blocks, base, forward, right, length, 0, swingIndex + 1, !heading), 3);
		} else {
			DelayedTaskScheduler.schedule(() -> swing(level, caster, values, blocks, base, forward, right, length, tick + 1, swingIndex, heading), 1);
		}
	}

	private void retract(ServerLevel level, LivingEntity caster, ParamValues values,
						  List<FallingBlockEntity> blocks, Vec3 base, Vec3 right, int length, int tick) {
		int retractTicks = Math.max(1, values.getInt("retractTicks", 8));
		// Reaching the end tick, or a failing caster check, removes every block and ends the
		// chain.
		if (tick >= retractTicks || !caster.m_6084_()) {
			blocks.forEach(Entity::m_146870_);
			return;
		}
		double progress = tick / (double) retractTicks;
		// Rises a fixed 6 blocks over retractTicks: with 8 ticks, tick 4 gives base + 3, the last
		// move is at tick 7 (5.25 up), and tick 8 removes the bar.
		double y = base.f_82480_ + 6.0 * progress;
		moveBar(blocks, base, right, length, y);
		DelayedTaskScheduler.schedule(() -> retract(level, caster, values, blocks, base, right, length, tick + 1), 1);
	}

	private void moveBar(List<FallingBlockEntity> blocks, Vec3 center, Vec3 right, int length, double y) {
		int i = 0;
		// Walks the same -length/2..length/2 offsets as cast, pairing list index i with offset k;
		// the size check stops early if the list is shorter.
		for (int k = -length / 2; k <= length / 2 && i < blocks.size(); k++, i++) {
			FallingBlockEntity block = blocks.get(i);
			// Blocks that fail the check are skipped without shifting the pairing, so the
			// remaining blocks keep their slots.
			if (!block.m_6084_()) continue;
			Vec3 pos = center.m_82549_(right.m_82490_(k));
			// Only x and z come from the offset; y is the value passed in, which is how dropBar
			// and retract raise and lower the whole bar.
			block.m_6034_(pos.f_82479_, y, pos.f_82481_);
		}
	}

	private void dealLineDamage(ServerLevel level, LivingEntity caster, ParamValues values,
								Vec3 from, Vec3 to, float thickness, float damage) {
		String school = values.getString("school", "irons_spellbooks:evocation");
		ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:crit"));
		// A particle id that resolves to null skips the visual but not the damage.
		if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, from, to, 8);
		// The set ensures that a target returned more than once by gatherAlongLine takes this hit
		// only once per call.
		Set<LivingEntity> hit = new HashSet<>();
		for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, from, to, caster, thickness)) {
			if (hit.add(target)) SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
		}
	}

	private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 point) {
		// Casts a ray against block colliders, ignoring fluids, from 2 above the point to 8 below
		// it.
		HitResult hit = level.m_45547_(new ClipContext(point.m_82520_(0, 2, 0), point.m_82520_(0, -8, 0),
			ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
		// On a miss the unsnapped point is kept, so over a drop deeper than 8 blocks the bar ends
		// in mid-air.
		return hit.m_6662_() != HitResult.Type.MISS ? hit.m_82450_() : point;
	}

	private static BlockState resolveState(ParamValues values) {
		Item item = SpellMakerUtil.resolveItem(values.getResourceLocation("blockVisual", "minecraft:iron_bars"));
		// An item that maps to Blocks.f_50016_ is swapped for Blocks.f_50183_, so the bar always
		// gets a state from a different block.
		Block block = Block.m_49814_(item);
		if (block == Blocks.f_50016_) block = Blocks.f_50183_;
		return block.m_49966_();
	}
}
