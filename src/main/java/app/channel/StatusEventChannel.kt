package app.channel

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel

/** The status stream beside the method channel `sdhzotz/game_graphics`. */
class StatusEventChannel(messenger: BinaryMessenger) {
    private val channel = EventChannel(messenger, "sdhzotz/game_graphics/status")

    fun setStreamHandler(handler: EventChannel.StreamHandler?) = channel.setStreamHandler(handler)
}
