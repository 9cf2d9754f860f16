/*
 * Runnable that fills the owner's track-info fields from the AudioItem alone: title and
 * description come from it, while artist, album, year and shoutcast are cleared. It removes dialog
 * 3, hides the spinner and refreshes the layout first, then prepares the fields, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.cydevia.lagujudika;

final class ShowTrackInfoTask implements Runnable {
    private final Audio505309 owner;
    private final AudioItem track;

    ShowTrackInfoTask(Audio505309 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.hideRefreshSpinner();
        owner.refreshTrackInfoLayout();

        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.prepareTrackInfo();

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
