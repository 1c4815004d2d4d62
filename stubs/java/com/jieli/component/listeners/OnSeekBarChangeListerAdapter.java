// Stand-in for OnSeekBarChangeListerAdapter of the Jieli component library
// (com.jieli.component), which no registry serves. Progress changes go to onProgressChangeByUser.
package com.jieli.component.listeners;

import android.widget.SeekBar;

public abstract class OnSeekBarChangeListerAdapter implements SeekBar.OnSeekBarChangeListener {

    public abstract void onProgressChangeByUser(SeekBar seekBar, int progress, boolean fromUser);

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        onProgressChangeByUser(seekBar, progress, fromUser);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
