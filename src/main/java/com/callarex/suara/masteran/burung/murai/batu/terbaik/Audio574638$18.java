package com.callarex.suara.masteran.burung.murai.batu.terbaik;

final class Audio574638$18 implements Runnable
{
    final AudioItem item;
    final Audio574638 audio;
    
    Audio574638$18(final Audio574638 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    /**
     * Shows track info with only the title and description, which covers the case where no tags
     * are available. Dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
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
        audio.showDialog(2);
    }
}
