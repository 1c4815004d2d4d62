// Stand-in for OnViewClickListener of the Jieli dialog library (com.jieli.jl_dialog), which no
// registry serves.
package com.jieli.jl_dialog.interfaces;

import android.support.v4.app.DialogFragment;
import android.view.View;

public interface OnViewClickListener {
    void onClick(View v, DialogFragment dialogFragment);
}
