package com.ixnetix.sara;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable
{

    final AudioplayerActivity activity;

    AudioplayerActivity$19(AudioplayerActivity activity)
    {
        this.activity = activity;
    }


    @Override
    public final void run()
    {
        // The dialog is dismissed before the toast, so it does not stay on screen after the
        // failure.
        activity.removeDialog(3);

        Toast.makeText(
                activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
};
