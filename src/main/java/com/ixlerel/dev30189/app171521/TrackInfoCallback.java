/*
 * Receives results from TrackInfo.readAsync; null means the track has no tags, not a failure.
 */
package com.ixlerel.dev30189.app171521;

/**
 * Told on the UI thread what TrackInfo read for a track; null when the track carries no tags.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
