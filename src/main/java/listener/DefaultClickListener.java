/*
 * The click listener a PDF page gets when none is given: a tap on the page does nothing.
 */
package listener;

import android.view.View;

public class DefaultClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {

    }
}
