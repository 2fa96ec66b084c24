package com.solnovo.arcapture

import java.util.Locale
import kotlin.math.abs

class TapSketch {

    class Point(val x: Float, val y: Float, val z: Float)

    class Placement(val epoch: Int, val result: ChainPlacement.Result) {
        val frame: Frame get() = result.frame
        fun line(): String = result.line()
    }

    class Registration(
        val epoch: Int,
        val result: PolygonRegistration.Result,
        val outlierName: String?,
    ) {
        val frame: Frame get() = result.frame
        fun line(): String = result.line(outlierName)
    }

    // Planar rigid transform: rotate by theta, then translate by (tx, ty).
    class Frame(theta: Float, val tx: Float, val ty: Float) {
        val theta: Float = normaliseAngle(theta)

        val thetaDeg: Float get() = Math.toDegrees(theta.toDouble()).toFloat()

        /**
         * cos and sin are computed once from the normalised theta. This is possible because every
         * field is immutable.
         */
        private val cos = Math.cos(this.theta.toDouble()).toFloat()
        private val sin = Math.sin(this.theta.toDouble()).toFloat()

        /**
         * Exact zero test. line() relies on it to leave out an anchor move that did nothing.
         */
        val isIdentity: Boolean get() = theta == 0f && tx == 0f && ty == 0f

        fun apply(p: Point): Point = Point(
            cos * p.x - sin * p.y + tx,
            sin * p.x + cos * p.y + ty,
            p.z,
        )

        /**
         * Inverse translation is -R(-theta)·t, so the inverse maps apply(p) back to p. Example:
         * Frame(90°, 1, 0) inverts to about (-90°, 0, 1), which sends (1, 0) back to (0, 0).
         */
        fun inverse(): Frame = Frame(
            -theta,
            -(cos * tx + sin * ty),
            sin * tx - cos * ty,
        )

        /**
         * Applies this frame first, then next. Example: a translation (1, 0) followed by a 90°
         * rotation gives theta 90° and t about (0, 1). Swapping the order gives a different frame.
         */
        fun then(next: Frame): Frame = Frame(
            theta + next.theta,
            next.cos * tx - next.sin * ty + next.tx,
            next.sin * tx + next.cos * ty + next.ty,
        )

        /**
         * The angle gap goes through normaliseAngle, the same as theta. The degree tolerance is
         * converted to radians. Each translation axis is checked on its own, not as a Euclidean
         * distance.
         */
        fun differsFrom(other: Frame, metres: Float, degrees: Float): Boolean =
            abs(normaliseAngle(theta - other.theta)) > Math.toRadians(degrees.toDouble()) ||
                abs(tx - other.tx) > metres ||
                abs(ty - other.ty) > metres

        /**
         * Exact float equality with no tolerance. Use differsFrom when small drift should count as
         * equal.
         */
        fun sameAs(other: Frame): Boolean =
            theta == other.theta && tx == other.tx && ty == other.ty

        /**
         * Locale.US keeps '.' as the decimal separator on every device.
         */
        override fun toString(): String =
            "theta %.1f deg t (%.2f, %.2f)".format(Locale.US, thetaDeg, tx, ty)

        companion object {
            val IDENTITY = Frame(0f, 0f, 0f)
        }
    }

    class EpochWitness(
        val epoch: Int,
        val n: Int,
        val maxMovedM: Float,
        val rigidResidualM: Float,
        val decision: Decision,
        val move: Frame?,
        val frame: Frame,
        val bridge: Boolean = false,
        val registered: Boolean = false,
        val registration: Registration? = null,
        val placed: Boolean = false,
        val placement: Placement? = null,
    ) {
        val thetaDeg: Float get() = frame.thetaDeg
        val tx: Float get() = frame.tx
        val ty: Float get() = frame.ty

        fun line(): String = buildString {
            append("epoch $epoch n=$n")
            append(" moved %.2f m".format(Locale.US, maxMovedM))
            // A NaN residual is left out of the line rather than printed.
            if (!rigidResidualM.isNaN()) {
                append(" rigid residual %.2f m".format(Locale.US, rigidResidualM))
            }
            append(" -> ${decision.name} $frame")
            if (move != null && !move.isIdentity) append(", anchors $move")
            if (bridge) append(" [bridge]")
            // The flag and the registration are separate. A set flag with a null registration
            // prints an empty bracket body.
            if (registered) append(" [registered to the polygon: ${registration?.line() ?: ""}]")
            if (placed) append(" [placed by the polygon: ${placement?.line() ?: ""}]")
        }
    }

    class LinkAsk(
        val fromEpoch: Int,
        val breakEpoch: Int = fromEpoch + 1,
        val blindIds: Set<Int> = emptySet(),
        val chip: Label = Label.CORNER,
        val sinceNs: Long? = null,
    )

    inner class Item(
        val label: Label,
        val first: Tap,
        val second: Tap,
    ) {
        val p1: Point get() = first.point
        val p2: Point get() = second.point
        val extentM: Float get() = planDistance(p1, p2)

        /**
         * Taps from different epochs count as split only when frames are not continuous between
         * those epochs.
         */
        val splitAcrossEpochs: Boolean
            get() = first.epoch != second.epoch &&
                !frames.continuousBetween(first.epoch, second.epoch)

        /**
         * Uses raw rather than point, unlike extentM.
         */
        val asTappedWidthM: Float get() = planDistance(first.raw, second.raw)
    }

    class Island(
        val number: Int,
        val u: Float,
        val v: Float,
        val widthM: Float,
        val depthM: Float,
        val angleDeg: Float,
        val tier: Tier,
        val depthMeasured: Boolean,
        val shape: BlockShape = BlockShape.RECTANGLE,
        val tappedAngleDeg: Float = angleDeg,
    )

    enum class BlockShape(val display: String, val json: String) {
        RECTANGLE("Block", "rectangle"),
        TRIANGLE("Corner unit", "triangle"),
    }

    enum class Decision {
        UNMOVED,
        APPLIED,
        REJECTED,
        HELD,
        TOO_FEW,
    }

    class ItemHit(val label: Label, val number: Int) {
        val display: String get() = "${label.display} $number"
        val json: String get() = "${label.json} $number"
    }

    enum class Label(val display: String, val plural: String, val json: String) {
        CORNER("Corner", "Corners", "corner"),
        WALL("Wall", "Walls", "wall"),
        DOOR("Door", "Doors", "door"),
        OPENING("Opening", "Openings", "opening"),
        WINDOW("Window", "Windows", "window"),
        CLOSET_DOOR("Closet door", "Closet doors", "closet_door"),
        WALL_END("Wall end", "Wall ends", "wall_end"),
        STAIRS("Stairs", "Stairs", "stairs"),
        CABINET("Cabinet", "Cabinets", "cabinet"),
        PEAK("Ceiling", "Ceilings", "peak"),
        CORNER_UNIT("Corner unit", "Corner units", "corner_unit"),
        OPEN_SPAN("Open span", "Open spans", "open_span"),
        WET("Wet line", "Wet lines", "wet");

        /**
         * CORNER_UNIT and OPEN_SPAN also count as corners.
         */
        val isCorner: Boolean get() = this == CORNER || this == CORNER_UNIT || this == OPEN_SPAN
        val isCornerUnit: Boolean get() = this == CORNER_UNIT
        val isOpenSpan: Boolean get() = this == OPEN_SPAN
        val isWall: Boolean get() = this == WALL
        val isOpening: Boolean get() = this == DOOR || this == OPENING || this == WINDOW || this == CLOSET_DOOR
        val isWallEnd: Boolean get() = this == WALL_END
        val isWet: Boolean get() = this == WET
        val isStairs: Boolean get() = this == STAIRS
        val isCabinet: Boolean get() = this == CABINET
        val isPeak: Boolean get() = this == PEAK
    }

    private class OnEdge(
        val edge: Int,
        val fromM: Float,
        val widthM: Float,
        val distM: Float,
        val t1: Float,
        val t2: Float,
        val edgeLenM: Float = Float.NaN,
    )

    private class OnWall(val on: OnEdge, val movedM: Float, val trimmedM: Float)
}
