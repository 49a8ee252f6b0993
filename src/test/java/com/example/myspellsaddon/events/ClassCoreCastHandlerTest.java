/*
 * Casts a 15-mana test spell through slot 0 of a class core and checks what each resource setting
 * charges, when a cast is refused and how the cooldown gates recasts. Setup goes through the mod's
 * network packets as a client would: create the core, bind the spell to slot 0, then set that
 * slot's resource, amount, cooldown, item and pool values. Each packet is followed by a tick so
 * the server applies it before the next cast. Casting uses the spellbook's selection manager, and
 * its boolean result plus the spell's cast counter show whether the spell really ran.
 */
package com.example.myspellsaddon.events;

import static org.junit.jupiter.api.Assertions.*;

import com.example.myspellsaddon.HostSupport;
import com.example.myspellsaddon.item.ClassCoreItem;
import com.example.myspellsaddon.item.ClassCoreResource;
import com.example.myspellsaddon.network.BindClassCoreSpellPacket;
import com.example.myspellsaddon.network.CreateClassCoreItemPacket;
import com.example.myspellsaddon.network.ModNetwork;
import com.example.myspellsaddon.network.SetClassCoreConfigPacket;
import host.GameHost;
import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.magic.SpellSelectionManager;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import java.io.File;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClassCoreCastHandlerTest {
    /** A spell with a mana cost of 15 that counts its casts. */
    static class CostlySpell extends AbstractSpell {
        int casts;

        CostlySpell() {
            baseManaCost = 15;
        }

        @Override public ResourceLocation getSpellResource() { return new ResourceLocation("test", "costly"); }
        @Override public DefaultConfig getDefaultConfig() { return new DefaultConfig().setSchoolResource(SchoolRegistry.FIRE_RESOURCE); }
        @Override public CastType getCastType() { return CastType.INSTANT; }

        @Override
        public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource source, MagicData magic) {
            casts++;
        }
    }

    static final CostlySpell SPELL = new CostlySpell();

    @TempDir
    File dir;
    GameHost host;
    ServerPlayer player;
    ItemStack core;

    @BeforeAll
    static void registerSpell() {
        GameHost.loadMod();
        // The spell registry persists across test classes, so the spell is added only when its key
        // is absent.
        if (!SpellRegistry.REGISTRY.containsKey(SPELL.getSpellResource())) SpellRegistry.REGISTRY.register(SPELL.getSpellResource(), SPELL);
    }

    @BeforeEach
    void coreWithTheSpellInSlotZero() {
        host = HostSupport.start(dir);
        player = host.join("Mage", true);
        // Creates a class core with the argument 3; after the tick it must be the item the player
        // holds, and later tests read its slot-0 pool from it.
        ModNetwork.CHANNEL.sendToServer(new CreateClassCoreItemPacket(3));
        host.tick();
        core = player.m_21205_();
        assertTrue(core.m_41720_() instanceof ClassCoreItem, "the class core is made and held");
        ModNetwork.CHANNEL.sendToServer(new BindClassCoreSpellPacket(0, "test:costly", 1));
        host.tick();
        // SPELL is static and shared by every test, so its counter is reset after setup and counts
        // only the test's own casts.
        SPELL.casts = 0;
    }

    /**
     * Every setting targets slot 0, the slot the spell is bound to.
     */
    private void configure(ClassCoreResource resource, float amount, int cooldown, String item, int itemAmount, float poolCost, float poolMax) {
        ModNetwork.CHANNEL.sendToServer(new SetClassCoreConfigPacket(0, resource, amount, cooldown, item, itemAmount, poolCost, poolMax));
        host.tick();
    }

    private boolean cast() {
        return new SpellSelectionManager(player).castSelected(0);
    }

    @Test
    void eachResourceIsChargedByTheSlotsAmount() {
        // Health 4 takes 20 to 16, and hunger 3 takes 20 to 17.
        configure(ClassCoreResource.HEALTH, 4, 0, "", 1, 0, 0);
        assertTrue(cast());
        assertEquals(16f, player.m_21223_(), 1e-4);

        configure(ClassCoreResource.HUNGER, 3, 0, "", 1, 0, 0);
        assertTrue(cast());
        assertEquals(17, player.m_36324_().m_38702_());

        var apple = ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft", "apple"));
        player.m_150109_().m_36054_(new ItemStack(apple, 5));
        // Item mode takes 2 of the 5 apples, leaving 3.
        configure(ClassCoreResource.ITEM, 0, 0, "minecraft:apple", 2, 0, 0);
        assertTrue(cast());
        assertEquals(3, player.m_150109_().m_18947_(apple));

        // A pool capped at 50 starts full, so a cost of 30 leaves 20.
        configure(ClassCoreResource.CUSTOM_POOL, 0, 0, "", 1, 30, 50);
        assertTrue(cast());
        assertEquals(20f, ClassCoreItem.getPoolCurrentForSlot(core, 0), 1e-4);

        MagicData magic = MagicData.getPlayerMagicData(player);
        // Mana 7 takes 100 to 93; -1 charges the spell's own 15, taking 93 to 78. All six casts
        // ran.
        configure(ClassCoreResource.MANA, 7, 0, "", 1, 0, 0);
        assertTrue(cast());
        assertEquals(93f, magic.getMana(), 1e-4);
        configure(ClassCoreResource.MANA, -1, 0, "", 1, 0, 0);
        assertTrue(cast());
        assertEquals(78f, magic.getMana(), 1e-4, "-1 charges the spell's own mana cost");
        assertEquals(6, SPELL.casts);
    }

    @Test
    void aCastThatCannotBePaidIsCancelledAndChargesNothing() {
        // 25 health cannot be paid from 20, so the cast fails and health is untouched.
        configure(ClassCoreResource.HEALTH, 25, 0, "", 1, 0, 0);
        assertFalse(cast());
        assertEquals(20f, player.m_21223_(), 1e-4);

        // There are no apples in the inventory here, so the item charge fails.
        configure(ClassCoreResource.ITEM, 0, 0, "minecraft:apple", 1, 0, 0);
        assertFalse(cast());

        // A pool capped at 20 holds 20, less than the cost of 30, so nothing is drawn.
        configure(ClassCoreResource.CUSTOM_POOL, 0, 0, "", 1, 30, 20);
        assertFalse(cast());
        assertEquals(20f, ClassCoreItem.getPoolCurrentForSlot(core, 0), 1e-4);

        MagicData magic = MagicData.getPlayerMagicData(player);
        magic.setMana(10);
        configure(ClassCoreResource.MANA, -1, 0, "", 1, 0, 0);
        assertFalse(cast(), "the spell costs 15 mana and the caster has 10");
        assertEquals(10f, magic.getMana(), 1e-4);
        // A count of zero proves that no refused cast reached onCast.
        assertEquals(0, SPELL.casts);
    }

    @Test
    void theCooldownBlocksASecondCastUntilItRunsOut() {
        // The 20-tick cooldown blocks the immediate second cast, but another cast succeeds after
        // 20 ticks. Cooldown-only charges no mana, so mana stays at 100.
        configure(ClassCoreResource.COOLDOWN_ONLY, 0, 20, "", 1, 0, 0);
        assertTrue(cast());
        assertFalse(cast());
        host.tick(20);
        assertTrue(cast());
        assertEquals(2, SPELL.casts);
        assertEquals(100f, MagicData.getPlayerMagicData(player).getMana(), 1e-4);
    }
}
