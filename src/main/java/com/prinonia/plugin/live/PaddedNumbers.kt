package com.prinonia.plugin.live

abstract class PaddedNumbers {
    companion object {
        /**
         * Applies zero padding to an integer value to the left making it a 10 digit number
         *
         *
         * Sample:
         * 0 => 000 0000 000
         *
         * @param number One integer value to be zero padded to the left
         * @return String with zero padded number
         */
        fun zeroPad(number: Int): String {
            val numberZeroPadding = "0000000000"
            val numberString = number.toString()
            // Left-fills to ten characters, e.g. 42 gives "0000000042". Int.MIN_VALUE is eleven
            // characters, which makes the start index negative and throws.
            return numberZeroPadding.replaceRange(numberZeroPadding.length - numberString.length, numberZeroPadding.length, numberString)
        }
    }
}
