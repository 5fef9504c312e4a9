// Stand-in for Minecraft's ItemStack (not served here): only what this mod calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/** An item, a count, a damage value and a map of data components (starting from the item's defaults). */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    /**
     * Minecraft sends the item as a registry holder and carries damage inside the component patch;
     * this stub writes item and component type ids as strings and damage as its own varint, so its
     * bytes do not match the game's.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ItemStack decode(RegistryFriendlyByteBuf buf) {
            int count = buf.readVarInt();
            if (count <= 0) return EMPTY;
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(buf.readUtf()));
            ItemStack stack = new ItemStack(item, count);
            stack.damage = buf.readVarInt();
            int n = buf.readVarInt();
            for (int i = 0; i < n; i++) {
                DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.parse(buf.readUtf()));
                boolean present = buf.readBoolean();
                if (present) readComponent(buf, stack, type);
                else stack.components.remove(type);
            }
            return stack;
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, ItemStack stack) {
            if (stack.isEmpty()) {
                buf.writeVarInt(0);
                return;
            }
            buf.writeVarInt(stack.count);
            buf.writeUtf(BuiltInRegistries.ITEM.getKey(stack.item).toString());
            buf.writeVarInt(stack.damage);
            Map<DataComponentType<?>, Object> patch = stack.patch();
            int n = 0;
            for (DataComponentType<?> type : patch.keySet()) if (networked(type)) n++;
            buf.writeVarInt(n);
            for (Map.Entry<DataComponentType<?>, Object> e : patch.entrySet()) {
                if (!networked(e.getKey())) continue;
                buf.writeUtf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey()).toString());
                buf.writeBoolean(e.getValue() != null);
                if (e.getValue() != null) writeComponent(buf, e.getKey(), e.getValue());
            }
        }
    };

    private final Item item;
    private int count;
    private int damage;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        this.components = this.item == null ? new LinkedHashMap<>() : new LinkedHashMap<>(this.item.components());
    }

    private ItemStack(Item item, int count, int damage, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.damage = damage;
        this.components = new LinkedHashMap<>(components);
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return !isEmpty() && BuiltInRegistries.ITEM.wrapAsHolder(item).is(tag);
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int n) {
        setCount(count + n);
    }

    public void shrink(int n) {
        grow(-n);
    }

    /** Uses n items unless the entity has infinite materials. */
    public void consume(int n, LivingEntity entity) {
        if (entity == null || !(entity instanceof Player p && p.hasInfiniteMaterials())) shrink(n);
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged());
    }

    public int getMaxStackSize() {
        return isEmpty() ? 64 : item.getDefaultMaxStackSize();
    }

    public ItemStack split(int n) {
        int taken = Math.min(n, getCount());
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, damage, components);
    }

    /** A copy of this stack, which is then emptied. */
    public ItemStack copyAndClear() {
        if (isEmpty()) return EMPTY;
        ItemStack c = copy();
        setCount(0);
        return c;
    }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack c = copy();
        c.setCount(n);
        return c;
    }

    // ---- damage ----

    public int getMaxDamage() {
        return isEmpty() ? 0 : item.getMaxDamage();
    }

    public int getDamageValue() {
        return damage;
    }

    public void setDamageValue(int damage) {
        // Only values below 0 are clamped here; Minecraft also caps the value at the stack's max
        // damage.
        this.damage = Math.max(0, damage);
    }

    public boolean isDamageableItem() {
        return getMaxDamage() > 0;
    }

    public boolean isDamaged() {
        return isDamageableItem() && damage > 0;
    }

    /** Adds damage; at max damage the stack is used up (creative players take none). */
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        // Unlike Minecraft, the full amount is always added, with no enchantment lowering it, on
        // either side, and a broken stack just shrinks without notifying the entity.
        if (!isDamageableItem() || amount <= 0) return;
        if (entity instanceof Player p && p.hasInfiniteMaterials()) return;
        setDamageValue(damage + amount);
        if (damage >= getMaxDamage()) {
            shrink(1);
            setDamageValue(0);
        }
    }

    // ---- components ----

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return components.get(type) != null;
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (value == null) return remove((DataComponentType<? extends T>) type);
        return (T) components.put(type, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return (T) components.remove(type);
    }

    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> fn) {
        return set(type, fn.apply(getOrDefault(type, fallback)));
    }

    /** Components that differ from the item's defaults (null value = removed). */
    private Map<DataComponentType<?>, Object> patch() {
        Map<DataComponentType<?>, Object> out = new LinkedHashMap<>();
        for (Map.Entry<DataComponentType<?>, Object> e : components.entrySet())
            if (!Objects.equals(item.components().get(e.getKey()), e.getValue())) out.put(e.getKey(), e.getValue());
        for (DataComponentType<?> t : item.components().keySet())
            if (!components.containsKey(t)) out.put(t, null);
        return out;
    }

    // ---- use ----

    public int getUseDuration(LivingEntity entity) {
        return getItem().getUseDuration(this, entity);
    }

    public void onUseTick(Level level, LivingEntity entity, int remaining) {
        getItem().onUseTick(level, entity, this, remaining);
    }

    public void releaseUsing(Level level, LivingEntity entity, int remaining) {
        getItem().releaseUsing(this, level, entity, remaining);
    }

    public ItemStack finishUsingItem(Level level, LivingEntity entity) {
        return getItem().finishUsingItem(this, level, entity);
    }

    /** Hands each attribute modifier of the item that applies in the slot to the consumer. */
    public void forEachModifier(EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> consumer) {
        if (isEmpty()) return;
        // Only the item's default modifiers are read; Minecraft reads the stack's own attribute
        // modifiers component and adds enchantment modifiers, so per-stack changes have no effect
        // here.
        for (ItemAttributeModifiers.Entry e : item.getDefaultAttributeModifiers().modifiers())
            if (e.slot().test(slot)) consumer.accept(e.attribute(), e.modifier());
    }

    // ---- names ----

    public Component getHoverName() {
        return getItem().getName(this);
    }

    /** The tooltip: the name, the item's own lines, then what ItemTooltipEvent listeners add. */
    public List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        lines.add(getHoverName());
        // Before posting the event Minecraft also adds lines such as enchantments, attribute
        // modifiers and, for advanced tooltips, durability and the item id; this stub adds none of
        // them.
        if (!isEmpty())
            item.appendHoverText(this, context, lines, flag);
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(this, player, lines, flag));
        return lines;
    }

    public String getDescriptionId() {
        return getItem().getDescriptionId(this);
    }

    public boolean hasFoil() {
        return !isEmpty() && item.isFoil(this);
    }

    // ---- comparison ----

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
        return a.item == b.item && a.damage == b.damage && a.components.equals(b.components);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    // ---- saving ----

    public Tag save(HolderLookup.Provider registries) {
        return save(registries, new CompoundTag());
    }

    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag tag = (CompoundTag) prefix;
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        // Damage is saved under its own "damage" key and read back from it by parseOptional, while
        // Minecraft stores it as the damage component inside "components".
        if (damage != 0) tag.putInt("damage", damage);
        CompoundTag comps = new CompoundTag();
        for (Map.Entry<DataComponentType<?>, Object> e : patch().entrySet()) {
            String key = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey()).toString();
            if (e.getValue() == null) comps.put("!" + key, new CompoundTag());
            else {
                Tag t = encodeComponent(e.getKey(), e.getValue());
                if (t != null) comps.put(key, t);
            }
        }
        if (!comps.isEmpty()) tag.put("components", comps);
        return tag;
    }

    public Tag saveOptional(HolderLookup.Provider registries) {
        return isEmpty() ? new CompoundTag() : save(registries, new CompoundTag());
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        if (tag.isEmpty() || !tag.contains("id")) return EMPTY;
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(tag.getString("id")));
        if (item == null || item == Items.AIR) return EMPTY;
        ItemStack stack = new ItemStack(item, tag.contains("count") ? tag.getInt("count") : 1);
        stack.damage = tag.getInt("damage");
        CompoundTag comps = tag.getCompound("components");
        for (String key : comps.getAllKeys()) {
            boolean removed = key.startsWith("!");
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE
                    .get(ResourceLocation.parse(removed ? key.substring(1) : key));
            if (type == null) continue;
            if (removed) stack.components.remove(type);
            else decodeComponent(stack, type, comps.get(key));
        }
        return stack;
    }

    private static <T> Tag encodeComponent(DataComponentType<T> type, Object value) {
        Codec<T> codec = type.codec();
        if (codec == null) return null;
        @SuppressWarnings("unchecked")
        T v = (T) value;
        return codec.encodeStart(NbtOps.INSTANCE, v).result().orElse(null);
    }

    private static <T> void decodeComponent(ItemStack stack, DataComponentType<T> type, Tag tag) {
        Codec<T> codec = type.codec();
        if (codec != null) codec.parse(NbtOps.INSTANCE, tag).result().ifPresent(v -> stack.components.put(type, v));
    }

    /** A component goes over the network by its stream codec, or else as NBT by its persistent codec. */
    private static boolean networked(DataComponentType<?> type) {
        return type.streamCodec() != null || type.codec() != null;
    }

    private static <T> void writeComponent(RegistryFriendlyByteBuf buf, DataComponentType<T> type, Object value) {
        @SuppressWarnings("unchecked")
        T v = (T) value;
        if (type.streamCodec() != null) {
            type.streamCodec().encode(buf, v);
        } else {
            CompoundTag wrap = new CompoundTag();
            Tag t = encodeComponent(type, v);
            if (t != null) wrap.put("v", t);
            buf.writeNbt(wrap);
        }
    }

    private static <T> void readComponent(RegistryFriendlyByteBuf buf, ItemStack stack, DataComponentType<T> type) {
        if (type.streamCodec() != null) {
            stack.components.put(type, type.streamCodec().decode(buf));
        } else {
            CompoundTag wrap = buf.readNbt();
            if (wrap != null && wrap.contains("v")) decodeComponent(stack, type, wrap.get("v"));
        }
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
