/*
 * Adds to Gallery only the (Context, AttributeSet) constructor, which inflating it from layout XML
 * requires.
 */
package photoeditor.phototomoviemaker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/** A horizontally scrolling list whose item taps reach its OnItemClickListener. */
public class HorizontalListView extends Gallery {

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
