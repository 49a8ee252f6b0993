// Stand-in for Iron's Spells' spell selection (host stub): casting the selected spell of a spell
// container held in a hand or worn in a Curios slot.
package io.redspace.ironsspellbooks.api.magic;

import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SpellData;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;
import top.theillusivec4.curios.api.CuriosApi;

public final class SpellSelectionManager {
    private final Player player;

    public SpellSelectionManager(Player player) {
        this.player = player;
    }

    /** Spell containers in reach: main hand, off hand, then worn curios. */
    public List<ItemStack> containers() {
        List<ItemStack> found = new ArrayList<>();
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.m_21120_(hand);
            if (ISpellContainer.isSpellContainer(stack)) found.add(stack);
        }
        CuriosApi.getCuriosInventory(player).resolve().ifPresent(h -> {
            IItemHandlerModifiable worn = h.getEquippedCurios();
            for (int i = 0; i < worn.getSlots(); i++) {
                if (ISpellContainer.isSpellContainer(worn.getStackInSlot(i))) found.add(worn.getStackInSlot(i));
            }
        });
        return found;
    }

    /** Casts the spell in slot {@code index} of the first container in reach; false when none casts. */
    public boolean castSelected(int index) {
        for (ItemStack stack : containers()) {
            SpellData data = ISpellContainer.get(stack).getSpellAtIndex(index);
            if (data.getSpell() == SpellRegistry.none()) continue;
            return data.getSpell().attemptInitiateCast(player.m_9236_(), player, data.getLevel(), CastSource.SPELLBOOK);
        }
        return false;
    }
}
