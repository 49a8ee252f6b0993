/*
 * Links a victim to a protector for a number of ticks, so that part of each hit the victim takes
 * is moved onto the protector. link stores the entry under the victim's m_20148_ key. onServerTick
 * counts the entries down and drops them at zero. onLivingHurt looks up the victim, reduces the
 * event amount and deals the removed share to the protector.
 */
package com.example.myspellsaddon.entity.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GuardianLinkTracker {

    private GuardianLinkTracker() {}

    /**
     * ticksRemaining is a one-element array so the countdown can change in place while the record
     * stays in the map.
     */
    private record LinkEntry(UUID protectorId, float redirectPercent, int[] ticksRemaining) {}

    private static final Map<UUID, LinkEntry> ACTIVE = new HashMap<>();

    public static void link(LivingEntity victim, LivingEntity protector, float redirectPercent, int durationTicks) {
        // A victim holds one link at a time. Linking again replaces the old protector, percent and
        // timer.
        ACTIVE.put(victim.m_20148_(), new LinkEntry(protector.m_20148_(), redirectPercent, new int[]{Math.max(1, durationTicks)}));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) return;
        ACTIVE.entrySet().removeIf(entry -> {
            entry.getValue().ticksRemaining()[0]--;
            return entry.getValue().ticksRemaining()[0] <= 0;
        });
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        LinkEntry entry = ACTIVE.get(victim.m_20148_());
        if (entry == null) return;
        Level level = victim.m_9236_();
        if (level.f_46443_) return;

        // The protector is looked up by id in the victim's level. If no living entity is found
        // there, the hit is left whole.
        Entity protectorEntity = ((ServerLevel) level).m_8791_(entry.protectorId());
        if (!(protectorEntity instanceof LivingEntity protector)) { return; }
        if (!protector.m_6084_() || protector == victim) return;

        float incoming = event.getAmount();
        // With redirectPercent 0.25, an 8-point hit moves 2 points to the protector and leaves 6
        // for the victim. A result of 0 or less leaves the event unchanged.
        float moved = incoming * entry.redirectPercent();
        if (moved <= 0) return;

        // Reduce the incoming event amount (victim takes the remaining damage)
        event.setAmount(incoming - moved);

        // Apply the redirected portion to the protector
        protector.m_6469_(level.m_269111_().m_269104_(victim, victim), moved);
    }
}
