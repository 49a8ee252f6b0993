/*
 * Fires three straight prong beams from beside the caster toward one point ahead, damaging living
 * entities near each one at once, then schedules an area burst at that point. cast computes a
 * shared horizontal frame (forward, right, convergePoint) that both the prong loop and the delayed
 * burst closure use.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.BranchingParticleUtil;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * "Poseidon's Trident Judgment": three prong beams run from beside the caster toward one focal
 * point ahead, damaging everything along each; after a delay the focal point bursts, damaging
 * an area around it.
 */
public class PoseidonTridentJudgmentSpellTemplate implements SpellMakerTemplate {

	@Override
	public String id() {
		return "poseidon_trident_judgment";
	}

	@Override
	public TemplateCategory category() {
		return TemplateCategory.LASER;
	}

	@Override
	public String displayName() {
		return "Poseidon's Trident Judgment";
	}

	@Override
	public List<ParamDef> params() {
		List<ParamDef> list = new ArrayList<>(List.of(
			ParamDef.particleParam("prongParticle", "minecraft:electric_spark", "Prong Torrent Particle"),
			ParamDef.particleParam("convergeParticle", "minecraft:splash", "Convergence Particle"),
			ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
			ParamDef.floatParam("prongSpacing", 3.0F, "Prong Spacing"),
			ParamDef.floatParam("prongRange", 14.0F, "Prong Range"),
			ParamDef.floatParam("prongDamage", 7.0F, "Per-Prong Damage"),
			ParamDef.intParam("convergeDelayTicks", 5, "Convergence Delay"),
			ParamDef.floatParam("convergeRadius", 4.5F, "Convergence Radius"),
			ParamDef.floatParam("convergeDamage", 25.0F, "Convergence Damage")
		));
		list.addAll(SpellMakerUtil.spellOnlyParams());
		return list;
	}

	@Override
	public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
		// A bound-spell override skips both the prongs and the burst.
		if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

		ParticleOptions prong = SpellMakerUtil.resolveParticle(values.getResourceLocation("prongParticle", "minecraft:electric_spark"));
		ParticleOptions converge = SpellMakerUtil.resolveParticle(values.getResourceLocation("convergeParticle", "minecraft:splash"));

		// Prongs and burst are centered 1.2 above the caster's position, and the hit boxes span 2
		// above and 2 below that height.
		Vec3 base = caster.m_20182_().m_82520_(0, 1.2, 0);
		Vec3 look = caster.m_20154_();
		Vec3 forward = new Vec3(look.f_82479_, 0, look.f_82481_).m_82541_();
		Vec3 right = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
		double spacing = values.getFloat("prongSpacing", 3.0F);
		double length = values.getFloat("prongRange", 14.0F);
		// convergePoint lies prongRange blocks ahead along the flattened look axis, at the same
		// height as base.
		Vec3 convergePoint = base.m_82520_(forward.f_82479_ * length, 0, forward.f_82481_ * length);

		// index -1, 0 and 1 give the three prongs; the middle one has no lateral offset.
		for (int index = -1; index <= 1; index++) {
			double lateral = index * spacing;
			Vec3 start = base.m_82520_(right.f_82479_ * lateral, 0, right.f_82481_ * lateral);
			// Ends pull in to 15% of the start offset, so the prongs converge: with spacing 3, the
			// outer prongs start 3 to the side and end 0.45 to the side.
			Vec3 end = convergePoint.m_82520_(right.f_82479_ * lateral * 0.15, 0, right.f_82481_ * lateral * 0.15);
			if (prong != null) {
				BranchingParticleUtil.drawPath(level, prong, progress -> start.m_165921_(end, progress), 28);
			}
			// The query box is the axis-aligned rectangle spanning both ends, padded by 1.2, so a
			// diagonal prong covers area beside its drawn path, and an entity inside several boxes
			// takes damage from each prong.
			List<LivingEntity> hit = level.m_6443_(LivingEntity.class,
				new AABB(Math.min(start.f_82479_, end.f_82479_) - 1.2, base.f_82480_ - 2, Math.min(start.f_82481_, end.f_82481_) - 1.2,
					Math.max(start.f_82479_, end.f_82479_) + 1.2, base.f_82480_ + 2, Math.max(start.f_82481_, end.f_82481_) + 1.2),
				entity -> entity != caster && entity.m_6084_());
			for (LivingEntity target : hit) {
				SpellMakerUtil.applyDamage(level, caster, caster, target, values.getFloat("prongDamage", 7.0F),
					values.getString("school", "irons_spellbooks:ice"), false, 0, 0);
			}
		}

		// The closure captures convergePoint, so the burst lands where the cast aimed even if the
		// caster has moved. A failing caster check cancels it, and the delay is convergeDelayTicks
		// floored at 1.
		DelayedTaskScheduler.schedule(() -> {
			if (!caster.m_6084_()) return;
			if (converge != null) {
				level.m_8767_(converge, convergePoint.f_82479_, convergePoint.f_82480_ + 0.5, convergePoint.f_82481_, 160, 2.5, 1.5, 2.5, 0.1);
			}
			// Burst damage comes from damageArea whether or not the convergence particle resolved.
			BranchingParticleUtil.damageArea(level, caster, convergePoint,
				values.getFloat("convergeRadius", 4.5F), values.getFloat("convergeDamage", 25.0F),
				values.getString("school", "irons_spellbooks:ice"));
		}, Math.max(1, values.getInt("convergeDelayTicks", 5)));
	}
}
