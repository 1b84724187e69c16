package com.ixnetix.sara;

final class AudioplayerActivity$18 implements Runnable
{

    final AudioItem item;
    final AudioplayerActivity activity;

    AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }


    @Override
    public final void run()
    {
        // This runs the same flow as $17 with no metadata, so the dialog shows only the title and
        // path.
        activity.removeDialog(3);

        AudioplayerActivity.access$5300(activity);

        // Here access$5500 runs before the fields are filled, while $17 calls it after setting
        // them.
        AudioplayerActivity.access$5500(activity);

        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackPath = item.path;

        AudioplayerActivity.access$5100(activity);

        activity.showingTrackInfo = true;

        activity.showDialog(2);
    }
};
