/*
 * Carries a single location string from a finished load to PlayerActivity.playLoaded, which passes
 * it to AudioService.
 */
package com.ixlerel.dev30189.app171521;

/**
 * What AudioItemLoader hands back for an item that can be played: the location to give the player
 * (a local path, or the URL of a stream).
 */
public class LoadResult {
    public final String location;

    LoadResult(String location) {
        this.location = location;
    }
}
