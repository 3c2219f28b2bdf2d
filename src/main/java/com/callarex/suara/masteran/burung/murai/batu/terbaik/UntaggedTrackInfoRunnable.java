package com.callarex.suara.masteran.burung.murai.batu.terbaik;

final class UntaggedTrackInfoRunnable implements Runnable
{
    final AudioItem item;
    final Audio574638 audio;
    
    UntaggedTrackInfoRunnable(final Audio574638 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    /**
     * Shows track info with only the title and description, which covers the case where no tags
     * are available. The progress dialog is removed before the track info dialog is shown.
     */
    @Override
    public final void run() {
        audio.removeDialog(Audio574638.DIALOG_GETTING_TRACK_INFO);
        audio.resetTrackInfo();
        audio.showTrackInfoView();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoView();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio574638.DIALOG_TRACK_INFO);
    }
}
