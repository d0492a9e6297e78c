package bridge

/** Takes the messages that the page sends through `native.process(json)`. */
interface JsBridge {
    /** Returns whether the message was accepted. */
    fun process(json: String): Boolean
}
