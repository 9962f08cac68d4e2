package app.network

/**
 * Enum class @{link MessageType} list of possible actions sent to the server
 *
 **/
enum class MessageType(val value: String) {
    /**
     * value is sent under the "action" key by SocketService.send, so renaming it changes what the
     * server receives.
     */
    Fill("fill"),
    Swap("swap"),
    Draw("draw"),
    Play("play"),
    Ready("ready"),
    End("end"),
    React("react"),
    Pass("pass"),
    Bid("bid"),
    Take("take"),
    Join("join"),
    Next("next"),
    Announce("announce"),
    Call("call"),
    Dog("dog");
}
