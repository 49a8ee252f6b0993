package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Runtime node of SCATTER_TETHERS. Scattered, it plants where it first hits something (or where
 * it is after {@link #MAX_FLIGHT_TICKS}) and lasts {@code nodeLifetimeTicks} from then. Every
 * {@code linkCheckIntervalTicks} a planted node links to other planted nodes of the same owner
 * within {@code linkRange}, while both have fewer than {@code maxLinksPerNode} links; a link
 * breaks when either end is gone or they drift out of range. Each link is a beam of the beam
 * particle that deals {@code beamTickDamage} to a living entity crossing it (within
 * {@code beamHitboxWidth}), at most once per {@code beamHitCooldownTicks} each. A node with
 * {@code hubLinkThreshold} links or more is a hub when {@code hubBonusEnabled}: every
 * {@code hubPulseIntervalTicks} it pulses {@code hubPulseDamage} over {@code hubPulseRadius}.
 */
public class CraftedTetherNode extends CraftedVisualProjectile {

    private static final int MAX_FLIGHT_TICKS = 100;

    private Item visualItem;
    private ParticleOptions beamParticle;
    private String school = "irons_spellbooks:lightning";
    private int lifetimeTicks = 300;
    private float linkRange = 6f;
    private int linkCheckIntervalTicks = 10;
    private int maxLinks = 4;
    private float beamWidth = 0.3f;
    private float beamDamage = 2f;
    private int beamCooldownTicks = 15;
    private boolean hubEnabled = true;
    private int hubThreshold = 3;
    private float hubDamage = 4f;
    private float hubRadius = 2f;
    private int hubIntervalTicks = 40;

    private boolean planted = false;
    private Vec3 pos;
    private int flightTicks = 0;
    private int plantedTicks = 0;
    /**
     * Links are added to both ends together, but each end prunes its own list when it ticks.
     */
    private final List<CraftedTetherNode> links = new ArrayList<>();
    /**
     * Planted tick of each entity's last beam hit from beams this node runs. Each node keeps its
     * own map.
     */
    private final Map<UUID, Integer> lastHit = new HashMap<>();

    public CraftedTetherNode(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedTetherNode(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_TETHER_NODE.get(), shooter, level);
    }

    /** Reads the node's values; intervals and lifetime are at least 1 tick, link counts at least 1. */
    public void configure(ParamValues v) {
        this.visualItem = SpellMakerUtil.resolveItem(v.getResourceLocation("nodeVisual", "minecraft:end_crystal"));
        SpellMakerUtil.applyVisual(this, visualItem, v.getFloat("nodeVisualScale", 1f));
        this.beamParticle = SpellMakerUtil.resolveParticle(v.getResourceLocation("beamParticle", "minecraft:electric_spark"), visualItem);
        this.school = v.getString("school", "irons_spellbooks:lightning");
        this.lifetimeTicks = Math.max(1, v.getInt("nodeLifetimeTicks", 300));
        this.linkRange = v.getFloat("linkRange", 6f);
        this.linkCheckIntervalTicks = Math.max(1, v.getInt("linkCheckIntervalTicks", 10));
        this.maxLinks = Math.max(1, v.getInt("maxLinksPerNode", 4));
        this.beamWidth = v.getFloat("beamHitboxWidth", 0.3f);
        this.beamDamage = v.getFloat("beamTickDamage", 2f);
        // A cooldown of 0 lets a beam strike the same entity every tick.
        this.beamCooldownTicks = Math.max(0, v.getInt("beamHitCooldownTicks", 15));
        this.hubEnabled = v.getBoolean("hubBonusEnabled", true);
        this.hubThreshold = Math.max(1, v.getInt("hubLinkThreshold", 3));
        this.hubDamage = v.getFloat("hubPulseDamage", 4f);
        this.hubRadius = v.getFloat("hubPulseRadius", 2f);
        this.hubIntervalTicks = Math.max(1, v.getInt("hubPulseIntervalTicks", 40));
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42452_;
    }

    public boolean isPlanted() {
        return planted;
    }

    /** The nodes this one is linked to now. */
    public List<CraftedTetherNode> links() {
        // A copy, so callers cannot change the node's links.
        return List.copyOf(links);
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (!m_9236_().f_46443_ && !planted) plant();
    }

    private void plant() {
        planted = true;
        pos = anchor();
    }

    @Override
    public void m_8119_() {
        if (!planted) {
            super.m_8119_();
            // Flight ticks are counted only on the server. A node still airborne after
            // MAX_FLIGHT_TICKS plants where it is.
            if (!m_9236_().f_46443_ && !m_213877_() && !planted && ++flightTicks >= MAX_FLIGHT_TICKS) plant();
            return;
        }
        m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        if (m_9236_().f_46443_) return;
        ServerLevel level = (ServerLevel) m_9236_();
        plantedTicks++;
        // Lifetime counts from planting. With 300, the node is removed on its 300th planted tick,
        // before any beam or pulse that tick.
        if (plantedTicks >= lifetimeTicks) {
            m_146870_();
            return;
        }
        LivingEntity owner = m_19749_() instanceof LivingEntity le ? le : null;
        // Dropping removed or out-of-range nodes before linkUp frees slots for new links in the
        // same tick.
        links.removeIf(n -> n.m_213877_() || n.pos.m_82554_(pos) > linkRange);
        // With an interval of 10, linking is tried on planted ticks 10, 20, 30 and so on.
        if (plantedTicks % linkCheckIntervalTicks == 0) linkUp(level);

        Vec3 from = beamEnd();
        for (CraftedTetherNode other : links) {
            // Each beam is run by the end with the lower id, so it strikes once per tick.
            if (other.m_19879_() < m_19879_()) continue;
            Vec3 to = other.beamEnd();
            if (beamParticle != null && plantedTicks % 2 == 0) SpellMakerUtil.spawnParticleLine(level, beamParticle, from, to, 6);
            for (LivingEntity t : SpellMakerUtil.gatherAlongLine(level, from, to, owner, beamWidth)) {
                Integer last = lastHit.get(t.m_20148_());
                // With a cooldown of 15, an entity struck on tick t is next struck no sooner than
                // tick t + 15.
                if (last != null && plantedTicks - last < beamCooldownTicks) continue;
                lastHit.put(t.m_20148_(), plantedTicks);
                // Beam and hub damage are always applied without damage over time.
                SpellMakerUtil.applyDamage(level, this, owner, t, beamDamage, school, false, 0, 1);
            }
        }

        // The link count is taken after this tick's pruning and linking.
        if (hubEnabled && links.size() >= hubThreshold && plantedTicks % hubIntervalTicks == 0) {
            if (beamParticle != null) {
                level.m_8767_(beamParticle, pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_, 16,
                        hubRadius * 0.3, 0.2, hubRadius * 0.3, 0.05);
            }
            for (LivingEntity t : SpellMakerUtil.gatherInRadius(level, pos, hubRadius, owner)) {
                SpellMakerUtil.applyDamage(level, this, owner, t, hubDamage, school, false, 0, 1);
            }
        }
    }

    private void linkUp(ServerLevel level) {
        if (links.size() >= maxLinks) return;
        AABB box = new AABB(pos.f_82479_ - linkRange, pos.f_82480_ - linkRange, pos.f_82481_ - linkRange,
                pos.f_82479_ + linkRange, pos.f_82480_ + linkRange, pos.f_82481_ + linkRange);
        // The box only narrows the search. The exact distance check drops nodes in its corners.
        // Owners are compared by identity, so two ownerless nodes count as the same owner.
        List<CraftedTetherNode> near = level.m_6443_(CraftedTetherNode.class, box,
                n -> n != this && n.planted && n.m_19749_() == m_19749_() && !links.contains(n)
                        && n.pos.m_82554_(pos) <= linkRange);
        // Nearest nodes are linked first, compared by squared distance.
        near.sort((a, b) -> Double.compare(a.pos.m_82557_(pos), b.pos.m_82557_(pos)));
        for (CraftedTetherNode other : near) {
            if (links.size() >= maxLinks) break;
            // A full partner is skipped rather than ending the loop, so a farther node with free
            // slots can still link.
            if (other.links.size() >= other.maxLinks) continue;
            links.add(other);
            other.links.add(this);
        }
    }

    private Vec3 beamEnd() {
        // Beams and the hub pulse sit half a block above the anchor.
        return pos.m_82520_(0, 0.5, 0);
    }
}
