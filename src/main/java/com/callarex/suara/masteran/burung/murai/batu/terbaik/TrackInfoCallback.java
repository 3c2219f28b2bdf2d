/*
 * Forwards stream results for one item to its Audio574638 owner: metadata goes to
 * onTrackInfoLoaded.
 */
package com.callarex.suara.masteran.burung.murai.batu.terbaik;

final class TrackInfoCallback implements StreamCallback
{
    final AudioItem item;
    final Audio574638 audio;
    
    TrackInfoCallback(final Audio574638 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
        audio.onTrackInfoLoaded(item, trackMetadata);
    }
    
    @Override
    public final void onLoadResult(final String text, final int code) {
        // The text is kept only for codes -3 and -1 and ignored otherwise.
        if (code == -3 || code == -1) {
            audio.lastLoadedHtml = text;
        }
    }
}
