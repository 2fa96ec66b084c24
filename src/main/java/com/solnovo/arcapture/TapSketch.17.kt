package com.solnovo.arcapture

class TapSketch {

    class Point(val x: Float, val y: Float, val z: Float)

    enum class Tier(val json: String, val depthM: Float) {
        BASE("base", 0.61f),
        WALL("wall", 0.305f),
        FULL("full", 0.61f),
        TUB("tub", 0.76f),
        SHOWER("shower", 0.91f),
        FRIDGE("fridge", 0.76f),
        RANGE("range", 0.66f);

        /**
         * Only the label changes: WALL shows as "upper" but is still written as "wall".
         */
        val display: String get() = when (this) {
            WALL -> "upper"
            else -> json
        }

        val word: String get() = when (this) {
            TUB -> "Tub"
            SHOWER -> "Shower"
            FRIDGE -> "Fridge"
            RANGE -> "Range"
            else -> "Cabinet"
        }

        /**
         * Must stay in step with the loops in next() and with word, which calls every non-fixture
         * "Cabinet".
         */
        val isFixture: Boolean get() = this == TUB || this == SHOWER || this == FRIDGE || this == RANGE

        /** Cycles cabinets among cabinets and fixtures among fixtures. */
        fun next(): Tier = when (this) {
            WALL -> FULL
            TUB -> SHOWER
            SHOWER -> FRIDGE
            FRIDGE -> RANGE
            RANGE -> TUB
            BASE -> WALL
            FULL -> BASE
        }
    }

    class TypedCeiling(val shape: CeilingFit.Shape, val lowM: Float, val peakM: Float)

    internal class Vertex(
        val x: Float,
        val y: Float,
        val tapped: Boolean,
        val cap: Boolean = false,
        val key: String = "",
        val taps: List<Tap> = emptyList()
    )

    private class WallCrossing(val u: Float, val v: Float, val edge: Int)

    class WallEnd(val tap: Tap) {
        val p: Point get() = tap.point
    }

    class WallEndPoints(val p: Point, val q: Point, val key: String = "")

    /**
     * Inner class, so it keeps a reference to its TapSketch and needs an instance to be built.
     */
    inner class WetLine(val first: Tap, val second: Tap) {
        val p1: Point get() = first.point
        val p2: Point get() = second.point

        var heightTypedM: Float? = null
        var reading: Float? = null   // meter value of the last measurement, if any
        var material: Moisture.Material = Moisture.Material.DRYWALL

        /** The typed height when set, else the tap level. */
        val heightM: Float get() = heightTypedM ?: heightReadM

        /** Tap level: meters above the floor, the higher of the two ends. */
        val heightReadM: Float get() {
            val a = first.aboveFloorM; val b = second.aboveFloorM
            // maxOf returns NaN if either side is NaN, so an end with no floor level is skipped
            // and the other end is used. When both ends are NaN, the result is NaN.
            return when { a.isNaN() -> b; b.isNaN() -> a; else -> maxOf(a, b) }
        }
    }

    class WidthCorrection(
        val label: Label,
        val number: Int,
        val metres: Float,
        val firstTapId: Int
    )

    class WitnessReport(
        val epochs: List<EpochWitness>,
        val changed: Boolean,
        val bridgeEpoch: Int = -1,
        val registeredEpochs: List<Int> = emptyList(),
        val placedEpochs: List<Int> = emptyList(),
        val reseatedEpochs: List<Int> = emptyList(),
        val reseatSeed: Frame? = null,
        val sightedEpochs: List<Int> = emptyList(),
        val undecidedEpochs: List<Int> = emptyList(),
        val splitEpochs: List<Int> = emptyList(),
        val doubtSinceNs: Long = 0L
    ) {
        /**
         * True once at least one epoch is listed.
         */
        val registered: Boolean get() = registeredEpochs.isNotEmpty()
        val placed: Boolean get() = placedEpochs.isNotEmpty()
        val reseated: Boolean get() = reseatedEpochs.isNotEmpty()
        val split: Boolean get() = splitEpochs.isNotEmpty()

        fun lines(): List<String> = epochs.map { it.line() }
        override fun toString(): String = "bridge $bridgeEpoch; " + lines().joinToString("; ") +
                (if (registered) "; registered $registeredEpochs" else "") +
                (if (placed) "; placed $placedEpochs" else "") +
                (if (undecidedEpochs.isNotEmpty()) "; undecided $undecidedEpochs" else "") +
                (if (split) "; split $splitEpochs" else "")
    }
}
