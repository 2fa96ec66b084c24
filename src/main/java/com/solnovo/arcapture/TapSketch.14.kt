package com.solnovo.arcapture

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class TapSketch {

    enum class Candidate(val json: String) { COPY("copy"), SEED("seed"), ANCHORS("anchors") }

    /** A label and its number, e.g. for display or for JSON. */
    class ItemHit(val label: Label, val number: Int) {
        val display: String get() = "${label.display} $number"
        val json: String get() = "${label.json} $number"
    }

    class Peak(
        val tap: Tap,
    ) {
        val heightM get() = tap.aboveFloorM
    }

    class Point(val x: Float, val y: Float, val z: Float)
    class Outline(
        val uv: FloatArray,
        val xy: FloatArray,
        val wallLengthsM: FloatArray,
        val reversed: Boolean,
        val vertexTapped: BooleanArray,
        /** Radians; [toU]/[toV] and [toPlanX]/[toPlanY] rotate by its negative. */
        val theta: Float = 0f,
        val squared: Boolean = false,
        val correctedEdges: BooleanArray = BooleanArray(uv.size / 2),
        val phoneLengthsM: FloatArray = wallLengthsM,
        val vertexKeys: Array<String> = Array(uv.size / 2) { "" },
        /** NaN where there is no axis to measure edges against. */
        val axisDeg: Float = Float.NaN,
        val heldEdges: BooleanArray = BooleanArray(uv.size / 2),
        /** Uniform scale about the anchor (scaleX, scaleY), followed by a shift. */
        val scale: Float = 1f,
        val scaleX: Float = 0f,
        val scaleY: Float = 0f,
        val shiftX: Float = 0f,
        val shiftY: Float = 0f,
        val sharedEdges: BooleanArray = BooleanArray(uv.size / 2),
    ) {
        val builtOff: Boolean get() = sharedEdges.any { it }
        // Scale 1 with no shift is the identity, whatever the anchor.
        val placed: Boolean get() = scale != 1f || shiftX != 0f || shiftY != 0f
        fun uvEdgeShared(k: Int): Boolean = sharedEdges[xyEdgeOfUv(k)]

        /** Identity while the outline is not placed. */
        fun room(p: Point): Point =
            if (!placed) p else Point(roomX(p.x), roomY(p.y), p.z)
        // For scale 2, anchor 1, shift 0.5 and x=3: 1 + 2·(3-1) + 0.5 = 5.5.
        fun roomX(x: Float): Float = if (!placed) x else scaleX + scale * (x - scaleX) + shiftX
        fun roomY(y: Float): Float = if (!placed) y else scaleY + scale * (y - scaleY) + shiftY

        /** Moves the run's midpoint into room space, keeping its length and direction. */
        fun roomRun(p1: Point, p2: Point): Pair<Point, Point> {
            if (!placed) return p1 to p2
            // Only x and y of the midpoint are mapped; each end keeps its own z.
            val mid = room(Point((p1.x + p2.x) / 2f, (p1.y + p2.y) / 2f, 0f))
            val hx = (p2.x - p1.x) / 2f
            val hy = (p2.y - p1.y) / 2f
            return Point(mid.x - hx, mid.y - hy, p1.z) to Point(mid.x + hx, mid.y + hy, p2.z)
        }
        val vertexCount: Int get() = uv.size / 2

        /** uv-order reads map through [reversed] onto the xy-order arrays. */
        fun uvVertexTapped(k: Int): Boolean =
            vertexTapped[if (reversed) vertexCount - 1 - k else k]

        val hasCorrections: Boolean get() = correctedEdges.any { it }

        // Reversed uv edge k joins xy vertices n-1-k and n-2-k, so it is xy edge n-2-k. The double
        // modulo keeps the result in 0..n-1, because Kotlin's % keeps the dividend's sign. For n=4
        // and k=3: -1 % 4 = -1, then +4 and % 4 give 3.
        fun xyEdgeOfUv(k: Int): Int =
            if (reversed) ((vertexCount - 2 - k) % vertexCount + vertexCount) % vertexCount else k
        fun uvVertexOfXy(j: Int): Int = if (reversed) vertexCount - 1 - j else j

        /** -1 where no vertex has this key. */
        fun uvVertexOfKey(key: String): Int =
            vertexKeys.indexOf(key).takeIf { it >= 0 }?.let { uvVertexOfXy(it) } ?: -1
        fun uvWallLengthM(k: Int): Float = wallLengthsM[xyEdgeOfUv(k)]
        fun uvPhoneLengthM(k: Int): Float = phoneLengthsM[xyEdgeOfUv(k)]
        fun uvEdgeCorrected(k: Int): Boolean = correctedEdges[xyEdgeOfUv(k)]
        /** Held and not corrected. */
        fun uvEdgeHeld(k: Int): Boolean {
            val j = xyEdgeOfUv(k)
            // uvPhoneReadHeld below ignores corrections; this one does not.
            return heldEdges[j] && !correctedEdges[j]
        }

        fun uvPhoneReadHeld(k: Int): Boolean = heldEdges[xyEdgeOfUv(k)]
        val anyHeld: Boolean get() =
            heldEdges.indices.any { heldEdges[it] && !correctedEdges[it] }

        /** Degrees the edge sits off the nearest multiple of 90° from [axisDeg];
         *  0 when there is no axis or the edge has no length. */
        fun uvEdgeOffAxisDeg(k: Int): Float {
            val ax = axisDeg
            if (ax.isNaN()) return 0f
            val j = xyEdgeOfUv(k)
            val n = vertexCount
            // Edge j runs from vertex j to vertex j+1, and the last edge wraps to vertex 0.
            val dx = xy[((j + 1) % n) * 2] - xy[j * 2]
            val dy = xy[((j + 1) % n) * 2 + 1] - xy[j * 2 + 1]
            // A near-zero edge has no direction to measure.
            if (abs(dx) < 1e-6f && abs(dy) < 1e-6f) return 0f
            val ang = Math.toDegrees(atan2(dy.toDouble(), dx.toDouble())) - ax
            // Distance to the nearest multiple of 90°, always 0..45. For an edge at 100° with axis
            // 0: rint(100/90)=1, so the result is 10.
            return abs(ang - Math.rint(ang / 90.0) * 90.0).toFloat()
        }
        // Edges more than 16° off the axis count as slanted.
        fun uvEdgeSlanted(k: Int): Boolean = uvEdgeOffAxisDeg(k) > 16f

        fun toU(x: Float, y: Float): Float = c * x - s * y
        fun toV(x: Float, y: Float): Float = -(s * x + c * y)
        fun toPlanX(u: Float, v: Float): Float = c * u - s * v
        fun toPlanY(u: Float, v: Float): Float = -s * u - c * v
        // Declared after the functions that use them, which is fine because they are read only at
        // call time. toPlanX/toPlanY invert toU/toV exactly, including the sign flip on v.
        private val c = cos(-theta)
        private val s = sin(-theta)
    }

    class PlacedCabinet(
        val cabinet: Cabinet,
        val number: Int,
        val edge: Int,
        val fromM: Float,
        val widthM: Float,
        val note: String?,
        val a: Point,
        val b: Point,
        val inX: Float,
        val inY: Float,
        val corrected: Boolean = false,
        val phoneWidthM: Float = widthM,
    ) {
        val tier: Tier get() = cabinet.tier
        val depthM: Float get() = cabinet.depthM
    }

    class PlacedOpening(
        val opening: Item,
        val number: Int,
        val edge: Int,
        val fromM: Float,
        val widthM: Float,
        val sillM: Float,
        val headM: Float,
        val note: String?,
        val caveat: String? = null,
        val corrected: Boolean = false,
        val phoneWidthM: Float = widthM,
        val firstAtFrom: Boolean = true,
        val style: DoorStyle? = null,
        val styleSet: Boolean = false,
    ) {
        /** True where no style is set. */
        val hingeAtFrom: Boolean get() = style?.let { it.hingeSecond != firstAtFrom } ?: true
        fun styled(style: DoorStyle?, set: Boolean) =
            PlacedOpening(opening, number, edge, fromM, widthM, sillM, headM, note, caveat, corrected, phoneWidthM, firstAtFrom, style, set)
    }

    class PlacedWet(val line: WetLine, val number: Int, val edge: Int, val fromM: Float, val toM: Float, val heightM: Float) {
        val lengthM get() = toM - fromM
    }

    class Placement(val epoch: Int, val result: ChainPlacement.Result) {
        val frame: Frame get() = result.frame
        fun line(): String = result.line()
    }

    private class Reading(
        val candidate: Candidate,
        val frame: Frame,
        val through: Point,
        val askedM: Float,
        val corner: Int, val missM: Float,
        val near: Int, val nearM: Float,
        val item: ItemHit?, val itemM: Float,
        val onItem: Boolean,
        val couldTake: Boolean,
        val nearNamed: Boolean,
        val itemNamed: Boolean,
    ) {
        val landedM: Float get() = minOf(nearM, itemM)
        /**
         * On a tie the near corner wins, because the comparison is strict.
         */
        val landedOnItem: Boolean get() = item != null && itemM < nearM
    }
}
