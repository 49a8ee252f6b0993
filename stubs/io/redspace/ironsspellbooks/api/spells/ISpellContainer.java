// Stand-in for Iron's Spells' ISpellContainer (host stub): spell slots kept in an item stack's NBT.
package io.redspace.ironsspellbooks.api.spells;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public interface ISpellContainer {
    String SPELL_SLOT_CONTAINER = "ISB_Spells";

    int getMaxSpellCount();

    int getActiveSpellCount();

    boolean isEmpty();

    /** Every slot by index; an empty slot is null. */
    SpellData[] getAllSpells();

    List<SpellData> getActiveSpells();

    /** The spell in a slot, or SpellData.EMPTY. */
    SpellData getSpellAtIndex(int index);

    boolean addSpellAtIndex(AbstractSpell spell, int level, int index, boolean locked, ItemStack stack);

    boolean removeSpellAtIndex(int index, ItemStack stack);

    /** Writes this container into the stack's NBT. */
    void save(ItemStack stack);

    static ISpellContainer create(int maxSpells, boolean addsToSpellWheel, boolean mustEquip) {
        return new SpellContainer(maxSpells, addsToSpellWheel, mustEquip);
    }

    static boolean isSpellContainer(ItemStack stack) {
        return stack != null && stack.m_41782_() && stack.m_41783_().m_128441_(SPELL_SLOT_CONTAINER);
    }

    /** The stack's container; an empty one-slot container when it has none. */
    static ISpellContainer get(ItemStack stack) {
        return isSpellContainer(stack) ? SpellContainer.read(stack.m_41783_().m_128469_(SPELL_SLOT_CONTAINER))
                : new SpellContainer(1, false, false);
    }

    /** Makes the stack a one-slot scroll container holding the spell. */
    static void createScrollContainer(AbstractSpell spell, int level, ItemStack stack) {
        ISpellContainer container = create(1, false, false);
        container.addSpellAtIndex(spell, level, 0, true, stack);
        container.save(stack);
    }
}
