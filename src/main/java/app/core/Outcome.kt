package app.core

/** A step's result: code 0 is success, and [bytes] carries what a read returned. */
class Outcome(val code: Int, val message: String, val bytes: ByteArray? = null) {
    val success get() = code == 0
}
