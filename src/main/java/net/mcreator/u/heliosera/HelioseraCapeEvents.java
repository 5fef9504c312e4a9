package net.mcreator.u.heliosera;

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
 * Server-side cape behaviour:
 *  • tracks wetness from water and rain, drying faster near heat and while burning;
 *  • burn accrual from lava, being on fire and nearby lava/fire/lit campfires, damped for a
 *    while after water contact unless in lava;
 *  • explosions tear the cape, more tears the closer the player is to the centre;
 *  • anvil repair with wool and tooltip lines for the cape's state.
 */
@EventBusSubscriber(modid = "u_")
public final class HelioseraCapeEvents {
   private HelioseraCapeEvents() {}

   // Burn rates in burn points per tick.
   private static final float LAVA_RATE = 12f;
   private static final float FIRE_RATE = 3.2f;
   private static final float HEAT_RATE = 1.1f;

   // Ticks after the last water contact during which non-lava burning is damped.
   private static final int WET_TICKS = 600;

   /**
    * Server-side only, removed once no cape is worn. Kept in memory, so fractional burn and heat
    * reset on restart.
    */
   private static final Map<UUID, float[]> STATE = new HashMap<>();
   // [0]=fractional burn, [1]=tick until which the cape counts as recently wet, [2]=heat, [3]=wetness 0..100

   public static ItemStack wornCape(Player player) {
      // Only the CAPE accessory slot counts; any other item there gives EMPTY.
      ItemStack s = player.getData(LuminexArmor.ACCESSORIES).get(AccessorySlotType.CAPE);
      return s.is(HelioseraGear.CAPE.get()) ? s : ItemStack.EMPTY;
   }

   public static int wetness(ItemStack stack) { return stack.getOrDefault(HelioseraGear.CAPE_WET.get(), 0); }

   /** Stores the wetness (0 = dry, 100 = soaked), rounded to steps of 10. */
   public static void setWetness(ItemStack stack, float wet) {
      // Rounds to steps of 10, e.g. 34 → 30 and 35 → 40. An unchanged value skips rewriting the
      // component every tick.
      int q = Math.round(wet / 10f) * 10;
      if (q == wetness(stack)) return;
      // A dry cape carries no component, which matches the default of 0.
      if (q <= 0) stack.remove(HelioseraGear.CAPE_WET.get());
      else stack.set(HelioseraGear.CAPE_WET.get(), q);
   }

   public static HelioseraCapeDamage damage(ItemStack stack) {
      return stack.getOrDefault(HelioseraGear.CAPE_DAMAGE.get(), HelioseraCapeDamage.NONE);
   }

   /** Radiative heat at an entity, 0..1, sampled over the blocks around it. */
   public static float heatNear(Level level, Entity e) {
      Vec3 c = e.position().add(0, 1, 0);
      BlockPos base = e.blockPosition();
      float best = 0f;
      // A 5×4×5 box from one block below to two above.
      for (BlockPos bp : BlockPos.betweenClosed(base.offset(-2, -1, -2), base.offset(2, 2, 2))) {
         BlockState st = level.getBlockState(bp);
         float k;
         if (st.is(Blocks.LAVA)) k = 1f;
         else if (st.is(BlockTags.FIRE) || CampfireBlock.isLitCampfire(st)) k = 0.8f;
         else continue;
         double d = Math.sqrt(bp.getCenter().distanceToSqr(c));
         // Full strength within 0.9 blocks of chest height and zero beyond 2.9, e.g. lava 1.9 away
         // gives 0.5.
         best = Math.max(best, k * (float) Math.max(0, 1.0 - (d - 0.9) / 2.0));
      }
      return Math.min(best, 1f);
   }

   @SubscribeEvent
   public static void onPlayerTick(PlayerTickEvent.Post event) {
      if (!(event.getEntity() instanceof ServerPlayer player)) return;
      ItemStack cape = wornCape(player);
      if (cape.isEmpty()) { STATE.remove(player.getUUID()); return; }

      // Seeded from the stored wetness. A wet-until tick of 0 means not recently wet.
      float[] st = STATE.computeIfAbsent(player.getUUID(), u -> new float[]{0f, 0f, 0f, wetness(cape)});
      int now = player.getServer().getTickCount();
      if (player.isInWaterRainOrBubble()) st[1] = now + WET_TICKS;     // contact extends the wet window
      // Heat is resampled every 10 ticks and stays 0 until the first multiple of 10.
      if (now % 10 == 0) st[2] = heatNear(player.level(), player);
      // Soaks in water or rain; otherwise dries, faster near heat and much faster while burning.
      if (player.isInWater()) st[3] = Math.min(100f, st[3] + 5f);     // soaks fast in water
      else if (player.isInWaterRainOrBubble()) st[3] = Math.min(100f, st[3] + 0.7f); // rain/bubbles soak slowly
      else st[3] = Math.max(0f, st[3] - 0.11f * (1f + 10f * st[2] + (player.isOnFire() || player.isInLava() ? 15f : 0f)));
      setWetness(cape, st[3]);

      float rate = 0f;
      if (player.isInLava()) rate += LAVA_RATE;
      else if (player.isOnFire()) rate += FIRE_RATE;
      // Squared, so heat 0.5 adds only 0.275 per tick.
      rate += HEAT_RATE * st[2] * st[2];
      if (rate <= 0f) return;
      // While the wet window is open, non-lava burning is damped.
      if (now < st[1] && !player.isInLava()) rate *= 0.25f;
      st[0] += rate;
      // Writes only after 8 whole points build up, e.g. fire alone at 3.2 per tick writes every
      // third tick.
      if (st[0] < 8f) return;
      HelioseraCapeDamage d = damage(cape);
      // Points beyond MAX_BURN are discarded, not kept for later.
      int burn = Math.min(HelioseraCapeDamage.MAX_BURN, d.burn() + (int) st[0]);
      // Keeps only the fraction.
      st[0] -= (int) st[0];
      if (burn == d.burn()) return;
      cape.set(HelioseraGear.CAPE_DAMAGE.get(), new HelioseraCapeDamage(burn, d.tears()));
   }

   @SubscribeEvent
   public static void onExplosion(ExplosionEvent.Detonate event) {
      if (event.getLevel().isClientSide()) return;
      Vec3 center = event.getExplosion().center();
      for (Entity e : event.getAffectedEntities()) {
         if (!(e instanceof ServerPlayer player)) continue;
         ItemStack cape = wornCape(player);
         if (cape.isEmpty()) continue;
         double dist = Math.sqrt(player.distanceToSqr(center));
         RandomSource r = player.getRandom();
         // Closer than 3 blocks gives 2–3 tears, closer than 6 gives 1–2, otherwise 0–1.
         int n = dist < 3 ? 2 + r.nextInt(2) : dist < 6 ? 1 + r.nextInt(2) : r.nextInt(2);
         if (n == 0) continue;
         HelioseraCapeDamage d = damage(cape);
         List<Integer> tears = new ArrayList<>(d.tears());
         for (int i = 0; i < n; i++) {
            if (tears.size() >= HelioseraCapeDamage.MAX_TEARS) tears.remove(0);
            // x 0..15, y 7..23 and radius 1..3 each fit the 8-bit fields of the packed int.
            int x = r.nextInt(16);
            int y = 7 + r.nextInt(17);
            int rad = 1 + r.nextInt(dist < 3 ? 3 : 2);
            tears.add(x | (y << 8) | (rad << 16));
         }
         cape.set(HelioseraGear.CAPE_DAMAGE.get(), new HelioseraCapeDamage(d.burn(), List.copyOf(tears)));
      }
   }

   /**
    * Anvil repair: a damaged cape combined with wool loses all its burn and tears.
    */
   @SubscribeEvent
   public static void onAnvil(AnvilUpdateEvent event) {
      ItemStack left = event.getLeft();
      ItemStack right = event.getRight();
      if (!left.is(HelioseraGear.CAPE.get()) || !right.is(ItemTags.WOOL)) return;
      HelioseraCapeDamage d = damage(left);
      // Only burn and tears are cleared; wetness survives the repair. Costs one level and one
      // wool.
      if (d.isNone()) return;
      ItemStack out = left.copy();
      out.remove(HelioseraGear.CAPE_DAMAGE.get());
      event.setOutput(out);
      event.setCost(1);
      event.setMaterialCost(1);
   }

   @SubscribeEvent
   public static void onTooltip(ItemTooltipEvent event) {
      ItemStack s = event.getItemStack();
      if (!s.is(HelioseraGear.CAPE.get())) return;
      HelioseraCapeDamage d = damage(s);
      // The wet line is added before the undamaged return, so it shows on undamaged capes too.
      if (wetness(s) > 0)
         event.getToolTip().add(Component.translatableWithFallback("tooltip.u_.heliosera_cape_wet", "Wet")
                 .withStyle(ChatFormatting.AQUA));
      if (d.isNone()) return;
      if (d.burn() > 0)
         event.getToolTip().add(Component.translatableWithFallback("tooltip.u_.heliosera_cape_burned",
                 "Burned: %s%%", Math.round(d.burn() / 8f)).withStyle(ChatFormatting.GOLD));
      if (!d.tears().isEmpty())
         event.getToolTip().add(Component.translatableWithFallback("tooltip.u_.heliosera_cape_torn",
                 "Tears: %s", d.tears().size()).withStyle(ChatFormatting.GOLD));
      event.getToolTip().add(Component.translatableWithFallback("tooltip.u_.heliosera_cape_repair",
              "Repair with wool in an anvil").withStyle(ChatFormatting.DARK_GRAY));
   }
}
