package com.ixnetix.sara;

final class AudioplayerActivity$16 implements MediaLoader.Callback
{

    final AudioItem item;
    final AudioplayerActivity activity;

    AudioplayerActivity$16(AudioplayerActivity activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }


    @Override
    public final void onLoaded(final MediaInfo mediaInfo)
    {
        AudioplayerActivity.access$3300(activity, item, mediaInfo);
    }

    @Override
    public final void onError(final String message, final int code)
    {
        switch (code)
        {
            // Only error codes -3 and -1 keep the message; every other code is ignored.
            case -3:
            case -1:
                activity.errorMessage = message;
                break;
        }
    }
};
