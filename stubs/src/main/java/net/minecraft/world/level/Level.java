// Stand-in for Minecraft's Level (not served here): only what this mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * A world: block states by position (air where unset), block entities, entities by id, time and weather.
 * Sounds, particles and level events make no output; they are only counted.
 */
public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");
    private static final int MAX_UPDATE_DEPTH = 512;

    public final RandomSource random = RandomSource.create();
    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final RegistryAccess registryAccess;
    private final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final GameRules gameRules = new GameRules();
    private final WorldBorder worldBorder = new WorldBorder();
    private final ChunkSource chunkSource = new ChunkSource();
    private final Holder<Biome> biome = Holder.direct(new Biome(true, 0.8F));
    private DamageSources damageSources;
    protected long gameTime;
    protected long dayTime;
    protected float rainLevel;
    protected float thunderLevel;
    private int soundCount;
    private int particleCount;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide, RegistryAccess registryAccess) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        this.registryAccess = registryAccess;
        this.dimensionType = dimension == NETHER ? DimensionType.NETHER
                : dimension == END ? DimensionType.END : DimensionType.OVERWORLD;
    }

    private static ResourceKey<Level> key(String id) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(id));
    }

    // ---- identity ----

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public DimensionType dimensionType() {
        return dimensionType;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    @Override
    public int getHeight() {
        return dimensionType.height();
    }

    @Override
    public int getMinBuildHeight() {
        return dimensionType.minY();
    }

    @Override
    public MinecraftServer getServer() {
        // Always null in this stub, as on a client level; a server-side level in Minecraft returns
        // its server.
        return null;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public ChunkSource getChunkSource() {
        return chunkSource;
    }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess);
        return damageSources;
    }

    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && pos.getX() >= -30000000 && pos.getZ() >= -30000000
                && pos.getX() < 30000000 && pos.getZ() < 30000000;
    }

    /** Anyone may change any block here (there is no spawn protection). */
    public boolean mayInteract(Player player, BlockPos pos) {
        return true;
    }

    @Override
    public void close() {
    }

    // ---- time and weather ----

    @Override
    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long time) {
        this.gameTime = time;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long time) {
        this.dayTime = time;
    }

    /** The sun's angle as a fraction of a day, 0 at noon (Minecraft's curve). */
    public float getTimeOfDay(float partialTick) {
        // Uses dayTime even in a dimension with fixed time, where Minecraft's dimension type gives
        // its fixed time.
        double d = (dayTime / 24000.0 - 0.25) - Math.floor(dayTime / 24000.0 - 0.25);
        double e = 0.5 - Math.cos(d * Math.PI) / 2.0;
        return (float) (d * 2.0 + e) / 3.0F;
    }

    public boolean isDay() {
        if (dimensionType.hasFixedTime()) return false;
        // Worked out on each call rather than from a sky darkness cached each tick, and the rain
        // and thunder dimming are subtracted, where Minecraft multiplies the two factors.
        double rain = 1.0 - rainLevel * 5.0F / 16.0 - thunderLevel * 5.0F / 16.0;
        double sun = 0.5 + 2.0 * Math.max(-0.25, Math.min(0.25, Math.cos(getTimeOfDay(1.0F) * (Math.PI * 2))));
        return (int) ((1.0 - sun * rain) * 11.0) < 4;
    }

    public float getRainLevel(float partialTick) {
        // The partial tick is ignored here and in getThunderLevel, where Minecraft blends the
        // previous and current tick's values.
        return rainLevel;
    }

    public void setRainLevel(float level) {
        this.rainLevel = Math.max(0.0F, Math.min(1.0F, level));
    }

    public float getThunderLevel(float partialTick) {
        return thunderLevel * rainLevel;
    }

    public void setThunderLevel(float level) {
        this.thunderLevel = Math.max(0.0F, Math.min(1.0F, level));
    }

    public boolean isRaining() {
        return getRainLevel(1.0F) > 0.2;
    }

    public boolean isThundering() {
        return dimensionType.hasSkyLight() && !dimensionType.hasCeiling() && getThunderLevel(1.0F) > 0.9;
    }

    public boolean isRainingAt(BlockPos pos) {
        // There is no MOTION_BLOCKING heightmap check here, so under glass, which lets sky light
        // through, this reports rain where Minecraft does not.
        if (!isRaining() || !canSeeSky(pos)) return false;
        return getBiome(pos).value().getPrecipitationAt(pos) == Biome.Precipitation.RAIN;
    }

    /** True when every block above lets sky light straight down (air, glass-like, plants, ...). */
    public boolean canSeeSky(BlockPos pos) {
        if (!dimensionType.hasSkyLight()) return false;
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            BlockPos p = e.getKey();
            if (p.getX() == pos.getX() && p.getZ() == pos.getZ() && p.getY() > pos.getY()
                    && !e.getValue().propagatesSkylightDown(this, p))
                return false;
        }
        return true;
    }

    // ---- biome ----

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        // The same biome for every position, where Minecraft looks up the biome stored at that
        // position.
        return biome;
    }

    // ---- blocks ----

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState s = blocks.get(pos);
        return s != null ? s : Blocks.AIR.defaultBlockState();
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, MAX_UPDATE_DEPTH);
    }

    /**
     * Sets the state: the old block hears onRemove, the new one onPlace (server side), block entities are
     * made or dropped to match, and unless UPDATE_KNOWN_SHAPE is set the six neighbours re-shape
     * themselves (updateShape), up to a recursion limit.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        if (state.isAir()) blocks.remove(pos);
        else blocks.put(pos, state);
        boolean moving = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        if (!isClientSide) old.onRemove(this, pos, state, moving);
        else if (old.hasBlockEntity() && !old.is(state.getBlock())) removeBlockEntity(pos);
        if (getBlockState(pos) != state) return true;
        if (state.hasBlockEntity()) {
            BlockEntity be = blockEntities.get(pos);
            if (be == null || !be.getType().isValid(state)) {
                if (be != null) removeBlockEntity(pos);
                BlockEntity made = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
                if (made != null) setBlockEntity(made);
            } else {
                be.setBlockState(state);
            }
        } else if (blockEntities.containsKey(pos)) {
            removeBlockEntity(pos);
        }
        if (!isClientSide) state.onPlace(this, pos, old, moving);
        if ((flags & Block.UPDATE_CLIENTS) != 0 && (!isClientSide || (flags & Block.UPDATE_INVISIBLE) == 0))
            sendBlockUpdated(pos, old, state, flags);
        // Neighbours get no neighborChanged call here, whatever the flags, only updateShape, where
        // Minecraft's UPDATE_NEIGHBORS also notifies them.
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            int nflags = flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS);
            for (Direction d : Direction.values()) {
                BlockPos np = pos.relative(d);
                BlockState n = getBlockState(np);
                BlockState updated = n.updateShape(d.getOpposite(), state, this, np, pos);
                if (updated == n) continue;
                if (updated.isAir() && !n.isAir()) {
                    if ((flags & Block.UPDATE_SUPPRESS_DROPS) == 0) destroyBlock(np, true, null, recursionLeft - 1);
                    else setBlock(np, updated, nflags, recursionLeft - 1);
                } else {
                    setBlock(np, updated, nflags, recursionLeft - 1);
                }
            }
        }
        return true;
    }

    /** Tells clients that a block changed; the level keeps no clients, so subclasses forward it. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        FluidState fluid = getFluidState(pos);
        return setBlock(pos, fluid.createLegacyBlock(), Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity) {
        return destroyBlock(pos, dropBlock, entity, MAX_UPDATE_DEPTH);
    }

    /** Breaks the block (drops when asked), leaving its fluid behind. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        FluidState fluid = getFluidState(pos);
        if (!(state.getBlock() instanceof BaseFireBlock)) levelEvent(2001, pos, Block.getId(state));
        if (dropBlock) {
            BlockEntity be = state.hasBlockEntity() ? getBlockEntity(pos) : null;
            Block.dropResources(state, this, pos, be, entity, ItemStack.EMPTY);
        }
        boolean done = setBlock(pos, fluid.createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
        if (done) gameEvent(GameEvent.BLOCK_DESTROY, pos, GameEvent.Context.of(entity, state));
        return done;
    }

    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
    }

    /**
     * Scheduled ticks are dropped here and in the block overload, so nothing relying on them is
     * ever ticked; Minecraft queues them for the delay.
     */
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
    }

    public void scheduleTick(BlockPos pos, Block block, int delay) {
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            BlockState s = blocks.get(new BlockPos(x, y, z));
            if (s != null && type.isOpaque().test(s)) return y + 1;
        }
        return getMinBuildHeight();
    }

    @Override
    public boolean noCollision(Entity entity, AABB box) {
        // Only block collision shapes count here, whereas Minecraft's check also stops at
        // colliding entities and the world border.
        CollisionContext ctx = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            BlockPos p = e.getKey();
            if (p.getX() + 1 <= box.minX || p.getX() >= box.maxX || p.getY() + 1 <= box.minY || p.getY() >= box.maxY
                    || p.getZ() + 1 <= box.minZ || p.getZ() >= box.maxZ)
                continue;
            for (AABB b : e.getValue().getCollisionShape(this, p, ctx).toAabbs())
                if (b.move(p).intersects(box)) return false;
        }
        return true;
    }

    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        // A fresh chunk object on each call, where Minecraft returns the loaded chunk itself.
        return new LevelChunk(this, new ChunkPos(chunkX, chunkZ));
    }

    /** Whether a 16-cube section holds any non-air block (used by LevelChunkSection). */
    public boolean hasNonAirIn(int chunkX, int sectionY, int chunkZ) {
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet())
            if (inSection(e.getKey(), chunkX, sectionY, chunkZ) && !e.getValue().isAir()) return true;
        return false;
    }

    /** Whether a state in a 16-cube section matches (air counts unless every block is set). */
    public boolean anyStateIn(int chunkX, int sectionY, int chunkZ, Predicate<BlockState> predicate) {
        int set = 0;
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            if (!inSection(e.getKey(), chunkX, sectionY, chunkZ)) continue;
            set++;
            if (predicate.test(e.getValue())) return true;
        }
        return set < 4096 && predicate.test(Blocks.AIR.defaultBlockState());
    }

    private static boolean inSection(BlockPos p, int chunkX, int sectionY, int chunkZ) {
        return p.getX() >> 4 == chunkX && p.getY() >> 4 == sectionY && p.getZ() >> 4 == chunkZ;
    }

    // ---- block entities ----

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.get(pos);
        return be == null || be.isRemoved() ? null : be;
    }

    public void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity()) return;
        be.setLevel(this);
        be.clearRemoved();
        BlockEntity old = blockEntities.put(pos, be);
        if (old != null && old != be) old.setRemoved();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.setRemoved();
    }

    public List<BlockEntity> getBlockEntities() {
        return new ArrayList<>(blockEntities.values());
    }

    /** Runs the ticker of every block entity whose block gives one for this side. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tickBlockEntities() {
        for (BlockEntity be : getBlockEntities()) {
            if (be.isRemoved()) continue;
            BlockState state = getBlockState(be.getBlockPos());
            if (!(state.getBlock() instanceof EntityBlock eb)) continue;
            BlockEntityTicker ticker = eb.getTicker(this, state, be.getType());
            if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
        }
    }

    // ---- entities ----

    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved()) return false;
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity)).isCanceled()) return false;
        // Keyed by numeric id, so an entity whose id is already present replaces the old one;
        // Minecraft refuses an entity whose UUID is already present.
        entities.put(entity.getId(), entity);
        return true;
    }

    public Entity getEntity(int id) {
        Entity e = entities.get(id);
        if (e != null && e.isRemoved()) {
            entities.remove(id);
            return null;
        }
        return e;
    }

    /** The living (not removed) entities, in the order they were added. */
    public List<Entity> getAllEntities() {
        List<Entity> out = new ArrayList<>();
        for (Iterator<Entity> it = entities.values().iterator(); it.hasNext();) {
            Entity e = it.next();
            if (e.isRemoved()) it.remove();
            else out.add(e);
        }
        return out;
    }

    @Override
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getAllEntities())
            if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        return out;
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (!type.isInstance(e) || !e.getBoundingBox().intersects(box)) continue;
            T t = type.cast(e);
            if (filter.test(t)) out.add(t);
        }
        return out;
    }

    @Override
    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof Player p) out.add(p);
        return out;
    }

    // ---- effects: no output, only counted ----

    public int getSoundCount() {
        return soundCount;
    }

    public int getParticleCount() {
        return particleCount;
    }

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
        soundCount++;
    }

    public void playSound(Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source,
            float volume, float pitch) {
        playSound(except, x, y, z, sound.value(), source, volume, pitch);
    }

    @Override
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source) {
        playSound(except, pos, sound, source, 1.0F, 1.0F);
    }

    public void playSound(Player except, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, entity.getX(), entity.getY(), entity.getZ(), sound, source, volume, pitch);
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
            float pitch, boolean distanceDelay) {
        // Counted on either side here, while Minecraft's level plays local sounds and particles
        // only on a client level and drops them on a server one.
        soundCount++;
    }

    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch,
            boolean distanceDelay) {
        playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch, distanceDelay);
    }

    public void playLocalSound(Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playLocalSound(entity.getX(), entity.getY(), entity.getZ(), sound, source, volume, pitch, false);
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        particleCount++;
    }

    public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy,
            double dz) {
        addParticle(particle, x, y, z, dx, dy, dz);
    }

    public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy,
            double dz) {
        addParticle(particle, x, y, z, dx, dy, dz);
    }

    /** An entity event (hurt flash, death, ...) for clients to show; the level keeps no clients. */
    public void broadcastEntityEvent(Entity entity, byte event) {
    }

    @Override
    public void levelEvent(Player except, int type, BlockPos pos, int data) {
    }

    /**
     * Game events reach no listener here, so vibration sensors never hear them.
     */
    public void gameEvent(Holder<GameEvent> event, Vec3 pos, GameEvent.Context context) {
    }

    public void gameEvent(Holder<GameEvent> event, BlockPos pos, GameEvent.Context context) {
        gameEvent(event, Vec3.atCenterOf(pos), context);
    }

    public void gameEvent(Entity entity, Holder<GameEvent> event, Vec3 pos) {
        gameEvent(event, pos, GameEvent.Context.of(entity));
    }

    public void gameEvent(Entity entity, Holder<GameEvent> event, BlockPos pos) {
        gameEvent(event, pos, GameEvent.Context.of(entity));
    }

    // ---- explosions ----

    public Explosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return explode(source, x, y, z, radius, false, interaction);
    }

    /** Runs an explosion now: finds the blocks and entities it reaches, posts Detonate, then applies it. */
    public Explosion explode(Entity source, double x, double y, double z, float radius, boolean fire,
            ExplosionInteraction interaction) {
        // Here NONE keeps blocks, TNT decays, BLOCK destroys, and MOB and TRIGGER destroy only
        // with mobGriefing on; Minecraft takes decay for BLOCK, MOB and TNT from drop-decay game
        // rules (on for BLOCK and MOB, off for TNT by default) and gives TRIGGER_BLOCK for
        // TRIGGER.
        Explosion.BlockInteraction blocks = switch (interaction) {
            case NONE -> Explosion.BlockInteraction.KEEP;
            case TNT -> Explosion.BlockInteraction.DESTROY_WITH_DECAY;
            default -> gameRules.getBoolean(GameRules.RULE_MOBGRIEFING) || interaction == ExplosionInteraction.BLOCK
                    ? Explosion.BlockInteraction.DESTROY : Explosion.BlockInteraction.KEEP;
        };
        Explosion explosion = new Explosion(this, source, x, y, z, radius, fire, blocks);
        // ExplosionEvent.Start is not posted here, so nothing can cancel the explosion before it
        // runs, as NeoForge's Level.explode allows.
        explosion.explode();
        explosion.finalizeExplosion();
        return explosion;
    }

    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT,
        TRIGGER
    }
}
