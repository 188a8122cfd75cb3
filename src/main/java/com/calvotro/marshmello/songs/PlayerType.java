package com.calvotro.marshmello.songs;

/**
 * How the player plays tracks.
 */
enum PlayerType {
    STREAM
}
