/*
 * Backs the effect list with one ImageView per drawable id. selectItem records which position gets
 * the coloured background, and getView paints it when the list next asks for that item's view.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import photoeditor.phototomoviemaker.R;

/** The effect list's thumbnails, one drawable id each; the selected one sits on a coloured background. */
public class EffectThumbAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<Integer> thumbs;
    /**
     * -1 matches no position, so nothing is highlighted until selectItem is called.
     */
    private int selectedPosition = -1;

    public EffectThumbAdapter(Context context, ArrayList<Integer> thumbs) {
        this.context = context;
        this.thumbs = thumbs;
    }

    public void selectItem(int position) {
        // Only stores the position; the highlight shows once the list redraws its items, for
        // instance after notifyDataSetChanged.
        selectedPosition = position;
    }

    @Override
    public int getCount() {
        return thumbs.size();
    }

    @Override
    public Object getItem(int position) {
        return thumbs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are assumed to be ImageViews made here; each one is fully reset below, so
        // reuse carries over no old image or highlight.
        ImageView thumb = convertView != null ? (ImageView) convertView : new ImageView(context);
        thumb.setImageResource(thumbs.get(position));
        thumb.setPadding(6, 6, 6, 6);
        thumb.setBackgroundColor(position == selectedPosition
                ? ContextCompat.getColor(context, R.color.buttonbackground) : Color.TRANSPARENT);
        return thumb;
    }
}
