package net.mcreator.u.client.cloth;

import org.joml.Vector3f;

/**
 * 服装面板的<b>静态定义</b>（只读）：
 * 锚点、挂绳轴、侧轴、几何范围（锚点局部系）、UV、静止下垂方向、长度分段、物理系数、
 * 风相位、碰撞盒名。
 */
public record ClothPanelDef(
		String name,           // 面名
		String part,           // 归属部件
		Vector3f pivot,        // 部件枢轴（部件系 ↔ 模型 geometry 变换原点）
		Vector3f srcFrom,      // 源形状 AABB（模型 geometry 系）
		Vector3f srcTo,
		int u, int v, float texW, float texH,     // 衣片 UV
		Vector3f from, Vector3f to,               // 几何 AABB（锚点局部系）
		int faces,             // 朝向位掩码：N=1,S=2,E=4,W=8,U=16,D=32
		int chainAxis,         // 下垂轴（0..2）
		boolean anchorAtMax,   // 锚端是否在 chainAxis=max 处（否则在 min 处）
		int lateralAxis,       // 侧轴（面宽方向）
		Vector3f restDir,      // 静止自由端方向
		int segments,          // 链节数
		float stiffRoot,       // 刚度 根端
		float stiffTip,        // 刚度 自由端
		float forceScale,      // 受力系数
		float windPhase,       // 风相位偏移
		String collider        // 碰撞盒名
) {
	/**
	 * Bit values for the faces mask.
	 */
	public static final int N = 1, S = 2, E = 4, W = 8, U = 16, D = 32;

	/** 厚度轴（法向轴），由 chain/lateral 推出。 */
	public int thicknessAxis() {
		// Needs chainAxis and lateralAxis to be distinct values in 0..2, which sum to 3. Example:
		// chain 1 and lateral 0 give thickness 2.
		return 3 - chainAxis - lateralAxis;
	}

	/** 锚边到自由端的链长（局部系）。 */
	public float chainLength() {
		// Full extent along chainAxis, the same whichever end is anchored.
		return to.get(chainAxis) - from.get(chainAxis);
	}

	/** 锚点（锚边中心，局部系）。 */
	public Vector3f anchorBB() {
		Vector3f c = new Vector3f(from).add(to).mul(0.5f);
		// Keeps the box centre on the other two axes and snaps the chain component to the anchored
		// face.
		c.setComponent(chainAxis, anchorAtMax ? to.get(chainAxis) : from.get(chainAxis));
		return c;
	}

	/** 模型 geometry 系点 → 部件系（相对枢轴，取负 x/y）。 */
	public Vector3f toPart(Vector3f bb) {
		// Example: pivot (0,24,0) and bb (2,20,1) give (-2,4,1).
		return new Vector3f(-(bb.x - pivot.x), -(bb.y - pivot.y), bb.z - pivot.z);
	}

	/** 模型 geometry 系方向 → 部件系（仅取负 x/y）。 */
	public static Vector3f dirToPart(Vector3f bb) {
		// Directions carry no position, so the pivot offset is not subtracted.
		return new Vector3f(-bb.x, -bb.y, bb.z);
	}

	/** 轴向单位向量。 */
	public static Vector3f axis(int a) {
		Vector3f v = new Vector3f();
		v.setComponent(a, 1);
		return v;
	}
}
