// Stand-in for Minecraft's Inventory (host stub): 36 main slots, 4 armor, 1 off hand.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    /** items */
    public final List<ItemStack> f_35974_ = Arrays.asList(filled(36));
    /** armor */
    public final List<ItemStack> f_35975_ = Arrays.asList(filled(4));
    /** offhand */
    public final List<ItemStack> f_35976_ = Arrays.asList(filled(1));
    /** selected */
    public int f_35977_;

    private static ItemStack[] filled(int n) {
        ItemStack[] a = new ItemStack[n];
        Arrays.fill(a, ItemStack.f_41583_);
        return a;
    }

    /** getContainerSize */
    public int m_6643_() { return f_35974_.size() + f_35975_.size() + f_35976_.size(); }

    /** getItem */
    public ItemStack m_8020_(int slot) {
        if (slot < 36) return f_35974_.get(slot);
        if (slot < 40) return f_35975_.get(slot - 36);
        return f_35976_.get(slot - 40);
    }

    /** getSelected */
    public ItemStack m_36056_() { return f_35974_.get(f_35977_); }

    /** add: merges into a matching stack or takes the first empty main slot; false when full. */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        for (ItemStack s : f_35974_) {
            // Merges only a whole stack, while the game's add also tops stacks up partly.
            if (!s.m_41619_() && ItemStack.m_150942_(s, stack) && s.m_41613_() + stack.m_41613_() <= s.m_41741_()) {
                s.m_41769_(stack.m_41613_());
                stack.m_41764_(0);
                return true;
            }
        }
        for (int i = 0; i < f_35974_.size(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                f_35974_.set(i, stack.m_41777_());
                stack.m_41764_(0);
                return true;
            }
        }
        return false;
    }

    /** countItem */
    public int m_18947_(Item item) {
        int n = 0;
        for (int i = 0; i < m_6643_(); i++) if (m_8020_(i).m_41720_() == item) n += m_8020_(i).m_41613_();
        return n;
    }

    /** Host: every slot that holds something, as the game's player data keeps it. */
    public ListTag save() {
        ListTag list = new ListTag();
        for (int i = 0; i < m_6643_(); i++) {
            if (m_8020_(i).m_41619_()) continue;
            CompoundTag slot = m_8020_(i).save(new CompoundTag());
            // Armor goes in slots 36-39 and the off hand in 40, while the game saves them at 100+
            // and 150.
            slot.m_128405_("Slot", i);
            list.add(slot);
        }
        return list;
    }

    /** Host: puts the stacks of {@link #save} back in their slots. */
    public void load(ListTag list) {
        for (Tag t : list) {
            CompoundTag slot = (CompoundTag) t;
            int i = slot.m_128451_("Slot");
            if (i < 36) f_35974_.set(i, ItemStack.load(slot));
            else if (i < 40) f_35975_.set(i - 36, ItemStack.load(slot));
            else f_35976_.set(i - 40, ItemStack.load(slot));
        }
    }
}
