package net.mcreator.u.luminex.armor.accessory;

import java.util.Arrays;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.INBTSerializable;

/**
 * The accessory slots backing the {@code ACCESSORIES} player attachment, one per
 * {@link AccessorySlotType}. Tracks the last-synced contents so the server can
 * broadcast only on change, and serialises each non-empty slot under its id.
 */
public class AccessoryInventory implements INBTSerializable<CompoundTag> {
	/**
	 * Slot count follows the enum. NonNullList rejects null, so vacant slots hold ItemStack.EMPTY.
	 */
	private final NonNullList<ItemStack> stacks = NonNullList.withSize(AccessorySlotType.values().length, ItemStack.EMPTY);
	/**
	 * Holds copies, so in-place changes to a live stack, such as split, still count as a
	 * difference.
	 */
	private final ItemStack[] lastSynced = new ItemStack[AccessorySlotType.values().length];
	/**
	 * Starts true so the first tick after creation or loading sends the full set.
	 */
	private boolean forceSync = true;

	public AccessoryInventory() {
		Arrays.fill(lastSynced, ItemStack.EMPTY);
	}

	public int size() {
		return stacks.size();
	}

	public ItemStack get(int index) {
		return stacks.get(index);
	}

	public ItemStack get(AccessorySlotType slot) {
		return stacks.get(slot.index);
	}

	public void set(int index, ItemStack stack) {
		// Any empty stack is stored as EMPTY.
		stacks.set(index, stack.isEmpty() ? ItemStack.EMPTY : stack);
	}

	public void set(AccessorySlotType slot, ItemStack stack) {
		set(slot.index, stack);
	}

	public void copyFrom(AccessoryInventory other) {
		for (int i = 0; i < size(); i++)
			set(i, other.get(i).copy());
		// Forces a sync even if the copied contents equal the last synced ones.
		forceSync = true;
	}

	/** True when nothing is equipped - such players are skipped by the periodic resync. */
	public boolean isAllEmpty() {
		for (ItemStack stack : stacks) {
			if (!stack.isEmpty())
				return false;
		}
		return true;
	}

	/** True whenever something changed, or a (re)sync has been requested. */
	public boolean needsSync() {
		if (forceSync)
			return true;
		for (int i = 0; i < size(); i++) {
			if (!ItemStack.matches(stacks.get(i), lastSynced[i]))
				return true;
		}
		return false;
	}

	public void markSynced() {
		for (int i = 0; i < size(); i++)
			lastSynced[i] = stacks.get(i).copy();
		forceSync = false;
	}

	/** Forces the next sync check to report dirty - used on login, dimension change and respawn. */
	public void forceResync() {
		forceSync = true;
	}

	@Override
	public CompoundTag serializeNBT(HolderLookup.Provider provider) {
		CompoundTag tag = new CompoundTag();
		for (AccessorySlotType slot : AccessorySlotType.values()) {
			ItemStack stack = get(slot);
			if (!stack.isEmpty())
				tag.put(slot.id, stack.save(provider));
		}
		return tag;
	}

	@Override
	public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
		for (AccessorySlotType slot : AccessorySlotType.values()) {
			set(slot, tag.contains(slot.id) ? ItemStack.parseOptional(provider, tag.getCompound(slot.id)) : ItemStack.EMPTY);
		}
		forceSync = true;
	}
}
