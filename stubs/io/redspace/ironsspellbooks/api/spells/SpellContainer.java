// Stand-in for Iron's Spells' SpellContainer (host stub): the NBT-backed ISpellContainer.
package io.redspace.ironsspellbooks.api.spells;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public class SpellContainer implements ISpellContainer {
    private final SpellData[] slots;
    private final boolean spellWheel;
    private final boolean mustEquip;

    public SpellContainer(int maxSpells, boolean spellWheel, boolean mustEquip) {
        this.slots = new SpellData[Math.max(0, maxSpells)];
        this.spellWheel = spellWheel;
        this.mustEquip = mustEquip;
    }

    @Override public int getMaxSpellCount() { return slots.length; }
    @Override public int getActiveSpellCount() { return (int) Arrays.stream(slots).filter(Objects::nonNull).count(); }
    @Override public boolean isEmpty() { return getActiveSpellCount() == 0; }
    @Override public SpellData[] getAllSpells() { return slots.clone(); }

    @Override
    public List<SpellData> getActiveSpells() {
        List<SpellData> list = new ArrayList<>();
        for (SpellData s : slots) if (s != null) list.add(s);
        return list;
    }

    @Override
    public SpellData getSpellAtIndex(int index) {
        return index >= 0 && index < slots.length && slots[index] != null ? slots[index] : SpellData.EMPTY;
    }

    @Override
    public boolean addSpellAtIndex(AbstractSpell spell, int level, int index, boolean locked, ItemStack stack) {
        if (index < 0 || index >= slots.length) return false;
        // Iron's Spells refuses an occupied slot or a spell the container already holds, but this
        // stub overwrites whatever the slot holds.
        slots[index] = new SpellData(spell, level, locked);
        if (stack != null) save(stack);
        return true;
    }

    @Override
    public boolean removeSpellAtIndex(int index, ItemStack stack) {
        if (index < 0 || index >= slots.length || slots[index] == null) return false;
        slots[index] = null;
        if (stack != null) save(stack);
        return true;
    }

    @Override
    public void save(ItemStack stack) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("maxSpells", slots.length);
        tag.m_128379_("spellWheel", spellWheel);
        tag.m_128379_("mustEquip", mustEquip);
        ListTag data = new ListTag();
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) continue;
            CompoundTag slot = new CompoundTag();
            slot.m_128359_("id", slots[i].getSpell().getSpellId());
            slot.m_128405_("level", slots[i].getLevel());
            slot.m_128405_("index", i);
            slot.m_128379_("locked", slots[i].isLocked());
            data.add(slot);
        }
        tag.m_128365_("data", data);
        stack.m_41784_().m_128365_(SPELL_SLOT_CONTAINER, tag);
    }

    static SpellContainer read(CompoundTag tag) {
        SpellContainer c = new SpellContainer(tag.m_128451_("maxSpells"), tag.m_128471_("spellWheel"), tag.m_128471_("mustEquip"));
        ListTag data = tag.m_128437_("data", 10);
        for (int i = 0; i < data.size(); i++) {
            CompoundTag slot = data.m_128728_(i);
            int index = slot.m_128451_("index");
            if (index >= 0 && index < c.slots.length) {
                c.slots[index] = new SpellData(SpellRegistry.getSpell(slot.m_128461_("id")), slot.m_128451_("level"), slot.m_128471_("locked"));
            }
        }
        return c;
    }
}
