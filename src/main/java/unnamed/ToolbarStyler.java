package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import photoeditor.phototomoviemaker.R;

public class ToolbarStyler {

    public static void styleTitle(Context context, TextView title) {
        title.setTextColor(ContextColors.getColor(context, R.color.white));
        title.setTextSize(20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
    }
}
