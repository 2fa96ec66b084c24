// Stand-in for ARCore's Pose (com.google.ar.core), written for this app's build: a rigid transform
// (translation, then a unit quaternion rotation) with the members the app calls, doing the real
// quaternion maths.
package com.google.ar.core

import kotlin.math.sqrt

class Pose(translation: FloatArray, rotation: FloatArray) {
    private val t = translation.copyOf(3)
    private val q = rotation.copyOf(4).also { r ->
        val n = sqrt(r[0] * r[0] + r[1] * r[1] + r[2] * r[2] + r[3] * r[3])
        for (i in 0..3) r[i] /= n
    }

    fun tx(): Float = t[0]
    fun ty(): Float = t[1]
    fun tz(): Float = t[2]
    fun qx(): Float = q[0]
    fun qy(): Float = q[1]
    fun qz(): Float = q[2]
    fun qw(): Float = q[3]

    val translation: FloatArray get() = t.copyOf()
    val xAxis: FloatArray get() = rotate(1f, 0f, 0f)
    val yAxis: FloatArray get() = rotate(0f, 1f, 0f)
    val zAxis: FloatArray get() = rotate(0f, 0f, 1f)

    /** This pose applied after [rhs]: a point p maps to this(rhs(p)). */
    fun compose(rhs: Pose): Pose {
        val (x1, y1, z1, w1) = q.toList()
        val (x2, y2, z2, w2) = rhs.q.toList()
        val r = rotate(rhs.t[0], rhs.t[1], rhs.t[2])
        return Pose(
            floatArrayOf(t[0] + r[0], t[1] + r[1], t[2] + r[2]),
            floatArrayOf(
                w1 * x2 + x1 * w2 + y1 * z2 - z1 * y2,
                w1 * y2 - x1 * z2 + y1 * w2 + z1 * x2,
                w1 * z2 + x1 * y2 - y1 * x2 + z1 * w2,
                w1 * w2 - x1 * x2 - y1 * y2 - z1 * z2,
            ),
        )
    }

    fun inverse(): Pose {
        val conj = Pose(floatArrayOf(0f, 0f, 0f), floatArrayOf(-q[0], -q[1], -q[2], q[3]))
        val r = conj.rotate(t[0], t[1], t[2])
        return Pose(floatArrayOf(-r[0], -r[1], -r[2]), conj.q)
    }

    /** The 4x4 matrix, column-major, into [dest] from [offset]; translation at offset 12..14. */
    fun toMatrix(dest: FloatArray, offset: Int) {
        val x = xAxis; val y = yAxis; val z = zAxis
        for (i in 0..2) {
            dest[offset + i] = x[i]; dest[offset + 4 + i] = y[i]; dest[offset + 8 + i] = z[i]
            dest[offset + 12 + i] = t[i]
        }
        dest[offset + 3] = 0f; dest[offset + 7] = 0f; dest[offset + 11] = 0f; dest[offset + 15] = 1f
    }

    /** v rotated by q: v + 2w(u x v) + 2u x (u x v), u the vector part. */
    private fun rotate(vx: Float, vy: Float, vz: Float): FloatArray {
        val (ux, uy, uz, w) = q.toList()
        val cx = uy * vz - uz * vy; val cy = uz * vx - ux * vz; val cz = ux * vy - uy * vx
        return floatArrayOf(
            vx + 2 * (w * cx + uy * cz - uz * cy),
            vy + 2 * (w * cy + uz * cx - ux * cz),
            vz + 2 * (w * cz + ux * cy - uy * cx),
        )
    }

    companion object {
        @JvmStatic fun makeTranslation(x: Float, y: Float, z: Float): Pose =
            Pose(floatArrayOf(x, y, z), floatArrayOf(0f, 0f, 0f, 1f))
    }
}
