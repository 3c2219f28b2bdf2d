package com.callarex.suara.masteran.burung.murai.batu.terbaik;

final class TrackTagsListener
{
    final AudioItem item;
    final Audio574638 audio;
    
    TrackTagsListener(final Audio574638 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    /**
     * Replaces the progress dialog with the track info dialog. Fields are reset first so values
     * from an earlier track cannot leak through, and they are filled before the view is updated
     * and shown.
     */
    public final void onTagsLoaded(final TrackMetadata tags) {
        audio.removeDialog(Audio574638.DIALOG_GETTING_TRACK_INFO);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        // When tags are null, empty strings are used so the view never receives null tag fields.
        if (tags != null) {
            audio.trackInfoArtist = tags.artist;
            audio.trackInfoAlbum = tags.album;
            audio.trackInfoYear = tags.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoView();
        audio.showingTrackInfo = true;
        audio.showTrackInfoView();
        audio.showDialog(Audio574638.DIALOG_TRACK_INFO);
    }
}
