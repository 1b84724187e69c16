package com.ixnetix.sara;

final class AudioplayerActivity$17 implements TrackInfoListener
{

    final AudioItem item;
    final AudioplayerActivity activity;

    AudioplayerActivity$17(AudioplayerActivity activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }


    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        // The dialog with id 3 is dismissed before the track info is shown.
        activity.removeDialog(3);
        AudioplayerActivity.access$5300(activity);

        activity.trackTitle = item.title;
        // A null trackInfo still shows the info dialog, with the title and path only.
        if (null != trackInfo)
        {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackGenre = trackInfo.genre;
        }
        else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }

        // The comment is cleared even when track info exists.
        activity.trackComment = "";
        activity.trackPath = item.path;

        AudioplayerActivity.access$5100(activity);

        activity.showingTrackInfo = true;

        AudioplayerActivity.access$5500(activity);

        // The track fields are set before dialog 2 is shown.
        activity.showDialog(2);
    }
};
