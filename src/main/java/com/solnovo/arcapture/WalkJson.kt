package com.solnovo.arcapture

import java.util.Locale

/**
 * walk.json: where the phone was, at every recorded frame, alongside the
 * camera image it was recorded with.
 */
object WalkJson {
	const val FORMAT = "arcapture-walk/1"

	/** One recorded frame: its file, time, tracking epoch and the camera pose. */
	class Frame(
		val file: String, val tS: Float, val epoch: Int, val paused: Boolean,
		val x: Float, val y: Float, val z: Float,
		val qx: Float, val qy: Float, val qz: Float, val qw: Float,
		val sharpness: Float
	)

	/** Image size and camera intrinsics. */
	class Image(
		val width: Int, val height: Int,
		val fx: Float, val fy: Float, val cx: Float, val cy: Float,
		val rotationDeg: Int
	)

	fun build(source: String, image: Image, frames: List<Frame>): String {
		val sb = StringBuilder()
		sb.append("{\n  \"format\": \"$FORMAT\",\n  \"source\": \"${escape(source)}\",\n")
		sb.append("  \"image\": {\"width\": ${image.width}, \"height\": ${image.height}, ")
		/**
		 * num uses Locale.US, so a locale with a decimal comma cannot turn 1.5 into 1,5 and break
		 * the JSON. Non-finite values are written as null.
		 */
		sb.append("\"fx\": ${num(image.fx, 2)}, \"fy\": ${num(image.fy, 2)}, ")
		sb.append("\"cx\": ${num(image.cx, 2)}, \"cy\": ${num(image.cy, 2)}, ")
		sb.append("\"rotation_deg\": ${image.rotationDeg}},\n")
		sb.append("  \"frames\": [\n")
		frames.forEachIndexed { i, f ->
			sb.append("    {\"file\": \"${escape(f.file)}\", \"t_s\": ${num(f.tS, 2)}, ")
			sb.append("\"epoch\": ${f.epoch}, \"paused\": ${f.paused},\n")
			// Position goes to 4 places, quaternion to 6, time to 2 and sharpness to 1.
			sb.append("     \"x\": ${num(f.x, 4)}, \"y\": ${num(f.y, 4)}, \"z\": ${num(f.z, 4)}, ")
			sb.append("\"qx\": ${num(f.qx, 6)}, \"qy\": ${num(f.qy, 6)}, \"qz\": ${num(f.qz, 6)}, ")
			sb.append("\"qw\": ${num(f.qw, 6)}, \"sharpness\": ${num(f.sharpness, 1)}}")
			// A comma goes between frames but not after the last, so an empty list still gives a
			// valid empty array.
			if (i < frames.size - 1) sb.append(",")
			sb.append("\n")
		}
		sb.append("  ]\n}\n")
		return sb.toString()
	}

	/** [v] with [decimals] places, or null when it is not finite. */
	private fun num(v: Float, decimals: Int): String =
		if (v.isNaN() || v.isInfinite()) "null"
		else "%.${decimals}f".format(Locale.US, v)

	/**
	 * Backslashes are doubled first so the backslashes added before quotes are not doubled again.
	 */
	private fun escape(s: String): String = s.replace("\\", "\\\\").replace("\"", "\\\"")
}
