package com.torvevio.warda.al.jazairia.app.zrikaphone;

/**
 * How tracks are played; the app streams them (or plays their downloaded copies).
 */
enum PlayerType {
    STREAM
}
