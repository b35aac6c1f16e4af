/*
 * Makes a title white, bold and 20 in size; setTextSize with one argument takes scaled pixels.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import photoeditor.phototomoviemaker.R;

public class ToolbarStyler {

    public static void styleTitle(Context context, TextView title) {
        title.setTextColor(ContextCompat.getColor(context, R.color.white));
        title.setTextSize(20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
    }
}
