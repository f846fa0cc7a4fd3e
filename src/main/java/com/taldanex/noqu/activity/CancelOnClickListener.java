package com.taldanex.noqu.activity;

import android.content.DialogInterface;

class CancelOnClickListener implements DialogInterface.OnClickListener {
    final ErrorDialogRunnable2 errorRunnable;

    CancelOnClickListener(ErrorDialogRunnable2 errorRunnable) {
        this.errorRunnable = errorRunnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
