/*
 * Tracks wear on the worn Redolant cape on the server: each player tick updates a per-player float
 * array in STATE, then snaps wetness into the stack's CAPE_WET component and moves whole burn
 * points into its CAPE_DAMAGE component. Explosions add packed tears to that same component, the
 * anvil handler offers a copy with the component removed, and the tooltip reads both components.
 * The array is seeded from the stack's stored wetness the first time a worn cape is seen and is
 * discarded on any tick without one. wornCape, wetness, setWetness and damage are the shared
 * accessors that every handler goes through.
 */
package net.mcreator.u.redolant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.u.luminex.armor.LuminexArmor;
import net.mcreator.u.luminex.armor.accessory.AccessorySlotType;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AnvilUpdateEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Server-side wear on the Redolant cape: wetness from water and rain, burn from fire, lava and
 * nearby heat, tears from explosions, and repair with wool in an anvil.
 */
@EventBusSubscriber(modid = "u_")
public final class CapeWearEvents
{
    private CapeWearEvents()
    {
    }

    /**
     * Burn added per tick to the fractional accumulator: in lava a cape reaches MAX_BURN 800 in
     * about 67 ticks (800 / 12), and while on fire in 250 ticks (800 / 3.2).
     */
    private static final float LAVA_RATE = 12f;
    private static final float FIRE_RATE = 3.2f;
    private static final float HEAT_RATE = 1.1f;
    /** Ticks after the last contact with water or rain during which burning is slowed. */
    private static final int WET_TICKS = 30 * 20;

    /** uuid -> [burn sim, wet-until tick, heat, wet 0-100] (wet float: rates move slower than 1). */
    private static final Map<UUID, float[]> STATE = new HashMap<>();

    /**
     * Callers test isEmpty on the result, since anything else in the CAPE accessory slot, or an
     * empty slot, comes back as ItemStack.EMPTY.
     */
    public static ItemStack wornCape(Player player)
    {
        ItemStack worn = player.getData(LuminexArmor.ACCESSORIES).get(AccessorySlotType.CAPE);
        return worn.is(RedolantGear.CAPE.get()) ? worn : ItemStack.EMPTY;
    }

    /** Stored wetness, 0-100 in steps of 10. */
    public static int wetness(ItemStack stack)
    {
        return stack.getOrDefault(RedolantGear.CAPE_WET.get(), 0);
    }

    /**
     * Rounds to the nearest 10, so 34.9 stores 30 and 35 stores 40. Returning early when the
     * snapped value is unchanged keeps the per-tick call from rewriting the component, and a
     * result of zero or below removes it, so wetness() falls back to 0.
     */
    public static void setWetness(ItemStack stack, float wet)
    {
        int snapped = Math.round(wet / 10f) * 10;
        if (snapped == wetness(stack))
        {
            return;
        }
        if (snapped <= 0)
        {
            stack.remove(RedolantGear.CAPE_WET.get());
        }
        else
        {
            stack.set(RedolantGear.CAPE_WET.get(), snapped);
        }
    }

    /**
     * Returns CapeDamage.NONE when the stack has no damage component, so callers never receive
     * null.
     */
    public static CapeDamage damage(ItemStack stack)
    {
        return stack.getOrDefault(RedolantGear.CAPE_DAMAGE.get(), CapeDamage.NONE);
    }

    /** Strongest heat from lava, fire or lit campfires around the entity's torso, 0-1. */
    public static float heatNear(Level level, Entity entity)
    {
        // The box runs from -2 to 2 on x and z and from -1 to 2 on y, 100 positions in all. Heat
        // stays at full strength up to 0.9 blocks from the torso and falls linearly to zero at 2.9
        // blocks, so fire at 1.9 gives 0.8 * 0.5 = 0.4.
        Vec3 center = entity.position().add(0, 1.0, 0);
        BlockPos base = entity.blockPosition();
        float best = 0f;
        for (BlockPos bp : BlockPos.betweenClosed(base.offset(-2, -1, -2), base.offset(2, 2, 2)))
        {
            BlockState state = level.getBlockState(bp);
            float strength;
            if (state.is(Blocks.LAVA))
            {
                strength = 1f; // immersion is handled by LAVA_RATE; nearby gets roasted, too
            }
            else if (state.is(BlockTags.FIRE) || CampfireBlock.isLitCampfire(state))
            {
                strength = 0.8f;
            }
            else
            {
                continue;
            }
            double dist = Math.sqrt(bp.getCenter().distanceToSqr(center));
            best = Math.max(best, strength * (float) Math.max(0, 1 - (dist - 0.9) / 2.0));
        }
        // The falloff factor exceeds 1 closer than 0.9: lava at 0.5 gives 1.2, which this clamps
        // back to 1.
        return Math.min(best, 1f);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event)
    {
        if (!(event.getEntity() instanceof ServerPlayer player))
        {
            return;
        }
        ItemStack cape = wornCape(player);
        if (cape.isEmpty())
        {
            // No cape worn: drop the tracked state.
            STATE.remove(player.getUUID());
            return;
        }
        // Seeding slot 3 with the stored wetness lets the fine-grained value resume from the
        // component rather than restarting at zero.
        float[] state = STATE.computeIfAbsent(player.getUUID(),
                uuid -> new float[]{0f, 0f, 0f, wetness(cape)});
        int now = player.getServer().getTickCount(); // the server's count: a new player entity restarts its own

        // --- Wetness ---
        if (player.isInWaterRainOrBubble())
        {
            state[1] = now + WET_TICKS;
        }
        // Heat is sampled only every 10 ticks and cached in slot 2 for drying and burning on the
        // ticks between, so it reads 0 until the first multiple of 10.
        if (now % 10 == 0)
        {
            state[2] = heatNear(player.level(), player);
        }
        // Water fills wetness from 0 to 100 in 20 ticks and rain in about 143. Dry air removes
        // 0.11 per tick (about 909 ticks from full), heat 1 makes that 1.21, and burning adds a
        // further 1.65.
        if (player.isInWater())
        {
            state[3] = Math.min(100f, state[3] + 5f);
        }
        else if (player.isInWaterRainOrBubble())
        {
            state[3] = Math.min(100f, state[3] + 0.7f);
        }
        else
        {
            // Dries out, faster near heat and much faster while burning or in lava.
            state[3] = Math.max(0f, state[3] - 0.11f * (1f + 10f * state[2]
                    + (player.isOnFire() || player.isInLava() ? 15f : 0f)));
        }
        // Called every tick, but the stack only changes when the value crosses a rounding boundary
        // of 10.
        setWetness(cape, state[3]);

        // --- Burn ---
        float rate = 0f;
        // Lava takes precedence over fire, so the two rates never add up.
        if (player.isInLava())
        {
            rate = LAVA_RATE;
        }
        else if (player.isOnFire())
        {
            rate = FIRE_RATE;
        }
        // Nearby heat counts quadratically: little at the edges, a lot up close.
        rate += HEAT_RATE * state[2] * state[2];
        // Returning here keeps any fractional burn already in slot 0 for later heat.
        if (rate <= 0)
        {
            return;
        }
        // The wet window set from slot 1 is separate from the wetness level. After a swim, a
        // burning player gains 3.2 * 0.25 = 0.8 per tick.
        if (now < state[1] && !player.isInLava())
        {
            rate *= 0.25f; // recently wet and not in lava: burn at a quarter of the rate
        }
        state[0] += rate;
        // Whole points move to the component only in batches of at least 8, which limits writes.
        // At 3.2 per tick, three ticks give 9.6, so 9 are moved and 0.6 remains.
        if (state[0] < 8)
        {
            return;
        }
        CapeDamage d = damage(cape);
        // Once burn reaches 800 it stays there, and the accumulator is still drained of its whole
        // points.
        int burn = Math.min(CapeDamage.MAX_BURN, d.burn() + (int) state[0]);
        state[0] -= (int) state[0];
        if (burn != d.burn())
        {
            cape.set(RedolantGear.CAPE_DAMAGE.get(), new CapeDamage(burn, d.tears()));
        }
    }

    /**
     * Explosions tear the worn cape: the closer the player was to the centre, the more and the
     * larger the tears.
     */
    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event)
    {
        if (event.getLevel().isClientSide())
        {
            return;
        }
        Vec3 center = event.getExplosion().center();
        for (Entity entity : event.getAffectedEntities())
        {
            if (entity instanceof ServerPlayer player)
            {
                ItemStack cape = wornCape(player);
                if (cape.isEmpty())
                {
                    continue;
                }
                double dist = Math.sqrt(player.distanceToSqr(center));
                RandomSource random = player.getRandom();
                // Under 3 blocks away a player gets 2 or 3 tears, under 6 gets 1 or 2, and farther
                // away gets 0 or 1.
                int count = dist < 3 ? 2 + random.nextInt(2)
                        : dist < 6 ? 1 + random.nextInt(2) : random.nextInt(2);
                if (count == 0)
                {
                    continue;
                }
                CapeDamage d = damage(cape);
                List<Integer> tears = new ArrayList<>(d.tears());
                for (int i = 0; i < count; i++)
                {
                    // Dropping index 0 before each add keeps the list at MAX_TEARS at most, with
                    // the newest tears at the end.
                    if (tears.size() >= CapeDamage.MAX_TEARS)
                    {
                        tears.remove(0); // the oldest rip gives way
                    }
                    int x = random.nextInt(16);
                    int y = 7 + random.nextInt(17); // 7-23
                    // Radius is 1-3 within 3 blocks and 1-2 otherwise, packed into bits 16 and up
                    // beside x and y.
                    int rad = 1 + random.nextInt(dist < 3 ? 3 : 2);
                    tears.add(x | y << 8 | rad << 16);
                }
                // Burn is carried over unchanged, and the record receives an unmodifiable copy of
                // the list.
                cape.set(RedolantGear.CAPE_DAMAGE.get(), new CapeDamage(d.burn(), List.copyOf(tears)));
            }
        }
    }

    /** Wool in an anvil clears all burn and tears for one level and one wool. */
    @SubscribeEvent
    public static void onAnvil(AnvilUpdateEvent event)
    {
        ItemStack left = event.getLeft();
        ItemStack right = event.getRight();
        if (!left.is(RedolantGear.CAPE.get()) || !right.is(ItemTags.WOOL))
        {
            return;
        }
        // An undamaged cape gets no output, so the anvil offers nothing for it.
        CapeDamage d = damage(left);
        if (d.isNone())
        {
            return;
        }
        // The copy keeps every other component, wetness included, and only the damage component is
        // removed. Applying it costs one level and one wool.
        ItemStack out = left.copy();
        out.remove(RedolantGear.CAPE_DAMAGE.get());
        event.setOutput(out);
        event.setCost(1L);
        event.setMaterialCost(1);
    }

    /**
     * The wet line appears even on an undamaged cape, while the burn, tear and repair lines need
     * damage. Burn shows as burn / 8 percent, so 800 reads 100% and 412 reads 52%.
     */
    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event)
    {
        ItemStack s = event.getItemStack();
        if (!s.is(RedolantGear.CAPE.get()))
        {
            return;
        }
        CapeDamage d = damage(s);
        if (wetness(s) > 0)
        {
            event.getToolTip().add(Component
                    .translatableWithFallback("tooltip.u_.cape_wet", "Wet")
                    .withStyle(ChatFormatting.AQUA));
        }
        if (d.isNone())
        {
            return;
        }
        if (d.burn() > 0)
        {
            event.getToolTip().add(Component
                    .translatableWithFallback("tooltip.u_.cape_burned", "Burned: %s%%",
                            Math.round(d.burn() / 8f))
                    .withStyle(ChatFormatting.GOLD));
        }
        if (!d.tears().isEmpty())
        {
            event.getToolTip().add(Component
                    .translatableWithFallback("tooltip.u_.cape_torn", "Tears: %s", d.tears().size())
                    .withStyle(ChatFormatting.GOLD));
        }
        event.getToolTip().add(Component
                .translatableWithFallback("tooltip.u_.cape_repair",
                        "Repair with wool in an anvil")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
