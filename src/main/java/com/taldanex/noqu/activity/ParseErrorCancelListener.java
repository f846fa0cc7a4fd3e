package com.taldanex.noqu.activity;

import android.content.DialogInterface;

class ParseErrorCancelListener implements DialogInterface.OnClickListener {
    final ParseErrorDialogRunnable errorRunnable;

    ParseErrorCancelListener(ParseErrorDialogRunnable errorRunnable) {
        this.errorRunnable = errorRunnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
