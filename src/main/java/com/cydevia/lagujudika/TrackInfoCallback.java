/*
 * Listener that copies fetched TrackDetails into the owner and opens dialog 2. Title and
 * description always come from the AudioItem, and shoutcast is always cleared. Unlike
 * ShowTrackInfoTask, it refreshes the layout only after the fields are set and prepared.
 */
package com.cydevia.lagujudika;

final class TrackInfoCallback implements TrackInfoListener {
    private final Audio505309 owner;
    private final AudioItem track;

    TrackInfoCallback(Audio505309 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackInfo) {
        owner.removeDialog(3);
        owner.hideRefreshSpinner();

        owner.trackInfoTitle = track.title;
        // A null result clears artist, album and year, so values from an earlier track are not
        // left showing.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;

        // The fields must be set before the layout refresh reads them.
        owner.prepareTrackInfo();

        owner.showingTrackInfo = true;
        owner.refreshTrackInfoLayout();
        owner.showDialog(2);
    }
}
