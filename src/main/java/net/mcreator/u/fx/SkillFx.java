/*
 * Server-side entry points that turn a skill effect request into a SkillFxMessage and choose which
 * players receive it. The byte constants are the effect type codes the message carries, and the
 * client picks its particles and sounds by that code. play and playNear send to players within
 * VIEW_RADIUS of a point, onEntity and the five-argument play fill in the entity id or -1, and
 * stateTo and broadcastState send an entity's current position with a zero direction. The send
 * methods do nothing when given a client-side level, except stateTo, which has no level check.
 */
package net.mcreator.u.fx;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Beceri efektleri. SUNUCUDA çağır:
 *   SkillFx.play(world, SkillFx.IMPACT, pos, towardMob, power, entity.getId());
 * İstemci partikül + ses üstlenir. entityId efekti bir varlığa bağlar; -1 = bağlı değil.
 */
public final class SkillFx {
	/**
	 * Radius in blocks around the chosen centre point inside which players receive the packet;
	 * play and playNear both use it, while stateTo and broadcastState ignore it.
	 */
	public static final double VIEW_RADIUS = 96.0;
	/**
	 * The type codes travel as a single byte, so each value must be distinct within the range
	 * -128..127. They are not listed in numeric order, so check the whole table before adding one.
	 */
	public static final byte IMPACT = 1;    // vuruş
	public static final byte GROUND_IMPACT = 2;  // zemin darbesi
	public static final byte DUST_KICK = 3;      // dönüş tozu
	public static final byte WALL_SLAM = 4;      // duvar çarpması
	public static final byte DASH_TRAIL = 5;     // hızlı rüzgar izi
	public static final byte SLASH_HIT = 10;     // çarpışma patlaması
	public static final byte CHARGE_START = 11; // enerji toplanması başladı
	public static final byte CHARGE_END = 12;   // toplanma sonu patlaması
	public static final byte BLADE_DASH = 13;   // bıçak dash izi
	public static final byte WHIRL = 14;        // çoklu çarpma anı
	public static final byte PARRY = 15;        // parry flaşı
	public static final byte DEFLECT = 16;      // deflect kıvılcımı
	public static final byte CAMO = 17;         // kamuflaj giriş/çıkış
	public static final byte CAMO_BREACH = 28;  // kamuflajı kıran vuruş
	public static final byte BLADE_START = 20;  // bıçaklar belirir
	public static final byte BLADE_END = 21;    // bıçaklar yok olur
	public static final byte WIND_LAND = 22;    // zephyr havada son vuruş
	public static final byte ZEPHYR_STATE = 23; // zephyr durumu
	public static final byte GP_START = 24;
	public static final byte GP_MOUNT = 25;
	public static final byte GP_POUND = 26;     // yere çakılış dalgası
	public static final byte GP_END = 27;
	/**
	 * These obliterate codes fill 6 to 9 and 18 to 19, gaps between the earlier codes, so numeric
	 * order differs from declaration order.
	 */
	public static final byte OBIT_BLAST = 6;  // obliterate patlaması
	public static final byte OBIT_STUN = 7;   // obliterate sersemletmesi
	public static final byte OBIT_CHOP_START = 8;
	public static final byte OBIT_CHOP = 9;       // darbe başına sarsıntı
	public static final byte OBIT_DECAP = 18;
	public static final byte OBIT_SLASH = 19;     // kırmızı kesik
	public static final byte NYX_SPEED = 29;      // Nyx hız efekti
	public static final byte NYX_WALL = 32;       // Nyx duvarı
	public static final byte LEG_SWEEP = 30;      // Nyx: havada bacak savurması
	public static final byte SLIDE_TRAIL = 31;    // Nyx: yer boyunca kayma izi
	public static final byte VORTEX_CALM = 33;        // vortex sönümü
	public static final byte LIQUID_BURST = 34;      // sıvı form kabarması
	public static final byte LIQUID_CLOSE = 35;      // sıvı form kapanışı
	public static final byte LIQUID_JET = 36;        // sıvı jeti
	public static final byte LIQUID_SPRAY = 37;      // sıvı püskürtmesi
	public static final byte OBIT_WINDOW = 38;       // obliterate vuruş penceresi
	public static final byte FLAME_START = 40;  // alev düğümleri yerleşti
	public static final byte FLAME_SYNC = 41;   // düğüm konumları
	public static final byte FLAME_END = 42;    // düğümler söner
	public static final byte COMET_THROW = 43;  // comet fırlatıldı
	public static final byte COMET_START = 44;
	public static final byte COMET_CHARGE = 45; // toplanma nabzı
	public static final byte COMET_BOOM = 46;   // comet patlar
	public static final byte COMET_FIZZLE = 47; // comet söner
	public static final byte LANCE_HEAT = 48;
	public static final byte LANCE_FIRE = 49;
	public static final byte LANCE_FRONT = 50;
	public static final byte LANCE_MELT = 51;
	public static final byte LANCE_HIT = 52;
	public static final byte LANCE_END = 53;    // lance alevi söner
	public static final byte BACKDRAFT_START = 54;
	public static final byte BACKDRAFT_SYNC = 55;  // noktaların konumları
	public static final byte BACKDRAFT_END = 56;
	public static final byte FORM_IGNITE = 57;   // alev formu tutuşur
	public static final byte FORM_SYNC = 58;     // alev formu durumu
	public static final byte FORM_OFF = 59;      // alev formu söndü
	public static final byte FORM_CLEAR = 60;
	public static final byte FORM_VAPOR = 61;
	public static final byte FORM_PUNCH = 62;
	public static final byte FORM_SMOLDER = 63;
	public static final byte KINDLE_STOMP = 64;  // yere vuruş
	public static final byte WILD_DRAW = 65;
	public static final byte WILD_POINT = 66;
	public static final byte WILD_IGNITE = 67;
	public static final byte WILD_CANCEL = 68;   // toplar söner
	public static final byte WILD_BOOST = 69;
	public static final byte WILD_BURN = 70;
	public static final byte VORTEX_CHARGE = 71;
	public static final byte VORTEX_SYNC = 72;
	public static final byte VORTEX_LAUNCH = 73;
	public static final byte VORTEX_END = 74;
	public static final byte VORTEX_HIT = 75;
	public static final byte VORTEX_BREAK = 76;  // vortex yıkılır
	public static final byte VORTEX_FIZZLE = 77; // vortex söner
	public static final byte DOOM_CHARGE = 78;
	public static final byte DOOM_SYNC = 79;
	public static final byte DOOM_LAUNCH = 80;
	public static final byte DOOM_FLY = 81;
	public static final byte DOOM_END = 82;
	public static final byte DOOM_GRAB = 83;
	public static final byte DOOM_DROP = 84;
	public static final byte DOOM_CANCEL = 85;
	/**
	 * The sonic, bullet and echo codes run 91 to 108 while the ring codes declared after them take
	 * 86 to 90.
	 */
	public static final byte SONIC_BREATH = 91;
	public static final byte SONIC_CRY = 92;
	public static final byte SONIC_HIT = 93;
	public static final byte SONIC_END = 94;
	public static final byte SONIC_BLAST = 95;
	public static final byte BULLET_CHARGE = 96;
	public static final byte BULLET_FIRE = 97;
	public static final byte BULLET_END = 98;
	public static final byte BULLET_STOP = 99;
	public static final byte BULLET_HIT = 100;
	public static final byte ECHO_CHARGE = 101;
	public static final byte ECHO_FIRE = 102;
	public static final byte ECHO_BOUNCE = 103;
	public static final byte ECHO_END = 104;
	public static final byte ECHO_MARK = 105;
	public static final byte ECHO_STOP = 106;
	public static final byte ECHO_SET = 107;
	public static final byte ECHO_REVERB = 108;
	public static final byte RING_CAST = 86;
	public static final byte RING_SYNC = 87;
	public static final byte RING_ERUPT = 88;
	public static final byte RING_FIZZLE = 89; // ring söner
	public static final byte RING_HIT = 90;
	public static final byte PUNCH_START = 110;
	public static final byte PUNCH_IMPACT = 111;
	public static final byte PUNCH_CRATER = 112;
	public static final byte PUNCH_SLAM = 113;
	public static final byte PUNCH_DEBRIS = 114;
	public static final byte COLLAR_REACH = 115;
	public static final byte COLLAR_HOLD = 116;
	public static final byte COLLAR_DROP = 117;
	public static final byte COLLAR_GRIND = 118;
	public static final byte CLAP_START = 119;
	public static final byte CLAP_WAVE = 120;
	public static final byte CLAP_BREACH = 121;
	public static final byte DEADLINE_START = 122;
	public static final byte DEADLINE_JAB = 123;
	public static final byte DEADLINE_FINISH = 124;
	public static final byte NEWS_DASH = 125;
	public static final byte NEWS_HIT = 126;
	/**
	 * 127 is the largest value a byte holds, so codes declared after this point fall back into
	 * unused positive slots such as 109 or continue into negative numbers.
	 */
	public static final byte KONG_SLAM = 127;
	public static final byte KONG_FALL = 109;
	/**
	 * Negative codes start here because the positive byte range is exhausted; as a byte, -1 is a
	 * different value from the entityId of -1 that marks an unattached effect.
	 */
	public static final byte LIFT_CHARGE = -1;
	public static final byte LIFT_LAUNCH = -2;
	public static final byte PRESS_START = -3;
	public static final byte PRESS_HIT = -4;
	public static final byte PRESS_LAND = -5;
	public static final byte EXCL_START = -6;
	public static final byte EXCL_PIERCE = -7;
	public static final byte EXCL_FLICK = -8;
	public static final byte EXCL_END = -9;
	public static final byte LUMINEX_ANIM = -10;
	public static final byte SHARD_START = -20;
	public static final byte SHARD_STICK = -21;
	public static final byte SHARD_RECALL = -22;
	public static final byte SHARD_END = -23;
	public static final byte VOLLEY_CHARGE = -24;
	public static final byte VOLLEY_FIRE = -25;
	public static final byte VOLLEY_HIT = -26;
	public static final byte VOLLEY_TURN = -27;
	public static final byte SCATTER = -28;
	public static final byte ORB_START = -29;
	public static final byte ORB_STATE = -30;
	public static final byte ORB_BURST = -31;
	public static final byte ORB_MODE = -32;
	public static final byte RAIN = -33;
	public static final byte RAIN_FIRE = -34;
	public static final byte ZENITH_START = -35;
	public static final byte ZENITH_DROP = -36;
	public static final byte ZENITH_IMPACT = -37;
	public static final byte ZENITH_END = -38;
	public static final byte SWARM_START = -39;
	public static final byte SWARM_CRUSH = -40;
	public static final byte SWARM_STATE = -41;
	public static final byte SWARM_HIT = -42;
	public static final byte SWARM_FINALE = -43;
	public static final byte SWARM_END = -44;
	public static final byte BLADES_STATE = -45;
	public static final byte BLADES_SWING = -46;
	public static final byte BLADES_GUARD = -47;
	public static final byte BLADES_HIT = -48;
	public static final byte HORNET_START = -49;
	public static final byte HORNET_STATE = -50;
	public static final byte HORNET_HIT = -51;
	public static final byte HORNET_END = -52;
	public static final byte WEB_STATE = -53;
	public static final byte WEB_HIT = -54;
	public static final byte BOLT_CAST = -55;
	public static final byte BOLT_STRIKE = -56;
	public static final byte BOLT_END = -57;
	public static final byte SOL_STATE = -58;
	public static final byte SOL_MOVE = -59;
	public static final byte SOL_HIT = -60;
	public static final byte SOL_SLAM = -61;
	public static final byte SOL_DEBRIS = -62;
	public static final byte BOLT_ARC = -63;
	public static final byte BALL_STATE = -64;
	public static final byte BALL_END = -65;
	public static final byte BOLT_POSE = -66;
	public static final byte BOLT_CLAP = -67;
	public static final byte BOLT_CELL = -68;
	public static final byte BOLT_WATER = -69;
	/**
	 * The camera codes jump to -90..-95, leaving -70 to -89 free between them and the bolt codes.
	 */
	public static final byte CAM_GROW = -90;
	public static final byte CAM_STATE = -91;
	public static final byte CAM_POSE = -92;
	public static final byte CAM_SHOT = -93;
	public static final byte CAM_HIT = -94;
	public static final byte CAM_LINK = -95;

	/**
	 * Holds only static constants and methods, so the private constructor blocks instantiation.
	 */
	private SkillFx() {}

	/** Genel giriş — efekti pos çevresindeki oyunculara gönderir; entityId efekti bir varlığa bağlar. */
	public static void play(Level level, byte type, Vec3 pos, Vec3 dir, float power, int entityId) {
		// On a client-side level the call is silently dropped, so the effect appears only if this
		// runs on the server.
		if (level instanceof ServerLevel server) {
			// A null excluded player means nobody in range is skipped, the caller included. The
			// coordinates are narrowed to float, so far from the origin they round: near x =
			// 1,000,000 a float can only move in steps of 0.0625.
			PacketDistributor.sendToPlayersNear(server, null, pos.x, pos.y, pos.z, VIEW_RADIUS,
					new SkillFxMessage(type, entityId, (float) pos.x, (float) pos.y, (float) pos.z, (float) dir.x, (float) dir.y, (float) dir.z, power));
		}
	}

	/** Paketi near çevresindeki oyunculara gönderir; efekt yine pos konumunda oynar. */
	public static void playNear(Level level, Vec3 near, byte type, Vec3 pos, Vec3 dir, float power, int entityId) {
		// Same client-level guard as play; only the centre of the distance check differs.
		if (level instanceof ServerLevel server) {
			// Receivers are chosen around near while the message still carries pos. With near at
			// (0, 64, 0) and pos at (150, 64, 0), players within 96 blocks of near get the effect
			// even though it plays 150 blocks from them.
			PacketDistributor.sendToPlayersNear(server, null, near.x, near.y, near.z, VIEW_RADIUS,
					new SkillFxMessage(type, entityId, (float) pos.x, (float) pos.y, (float) pos.z, (float) dir.x, (float) dir.y, (float) dir.z, power));
		}
	}

	/** Bağlı olmayan kısayol (entityId = -1). */
	public static void play(Level level, byte type, Vec3 pos, Vec3 dir, float power) {
		// -1 tells the receiving side that the effect is not attached to any entity.
		play(level, type, pos, dir, power, -1);
	}

	/** Bağlı kısayol — varlığın konumunda oynar ve efekti ona bağlar. */
	public static void onEntity(Entity entity, byte type, Vec3 dir, float power) {
		// Uses the entity's position(), its feet position, as the effect origin and its network id
		// as the attachment, so the receiving client can locate the entity by that id.
		play(entity.level(), type, entity.position(), dir, power, entity.getId());
	}

	/** TEK OYUNCUYA varlığın güncel durumunu gönderir. */
	public static void stateTo( ServerPlayer to, Entity entity, byte type, float power) {
		// Goes straight to one player with no distance or level check, and the direction is always
		// zero. Call it only with a server-side player, since sendToPlayer targets that player's
		// connection.
		PacketDistributor.sendToPlayer(to,
				new SkillFxMessage(type, entity.getId(), (float) entity.getX(), (float) entity.getY(), (float) entity.getZ(), 0F, 0F, 0F, power));
	}

	/** Varlığın durumunu boyuttaki tüm oyunculara gönderir (görüş mesafesi dışındakiler dahil). */
	public static void broadcastState(Entity entity, byte type, float power) {
		// Client-side entities are skipped, as in play.
		if (entity.level() instanceof ServerLevel server) {
			// Every player in the entity's dimension receives it whatever their distance, unlike
			// play, which is limited to VIEW_RADIUS.
			PacketDistributor.sendToPlayersInDimension(server,
					new SkillFxMessage(type, entity.getId(), (float) entity.getX(), (float) entity.getY(), (float) entity.getZ(), 0F, 0F, 0F, power));
		}
	}
}
