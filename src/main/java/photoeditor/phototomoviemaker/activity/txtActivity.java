/*
 * Turns a typed text into a bitmap kept in the static pendingBitmap, since setResult passes only
 * RESULT_OK and no intent; the starting screen reads the field once that result arrives. An empty
 * text gets a toast and the screen stays open.
 */
package photoeditor.phototomoviemaker.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import photoeditor.phototomoviemaker.R;

import unnamed.BaseActivity;

/**
 * The text screen: Done renders the typed text into pendingBitmap, white letters outlined in
 * black on a transparent bitmap just large enough for them, and returns RESULT_OK.
 */
public class txtActivity extends BaseActivity {

    /**
     * Nothing here clears it, so it holds the last rendered text until the next Done replaces it.
     */
    public static Bitmap pendingBitmap;

    private EditText textField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_txt);
        textField = (EditText) findViewById(R.id.etText);
        findViewById(R.id.btnTextDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = textField.getText().toString();
                // Only a zero-length text is refused; a text of spaces passes.
                if (text.isEmpty()) {
                    Toast.makeText(txtActivity.this, "Enter a text", Toast.LENGTH_SHORT).show();
                    return;
                }
                pendingBitmap = renderText(text);
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    private Bitmap renderText(String text) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(48);
        paint.setStrokeWidth(4);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // The stroke straddles the glyph edges, so a 4 px margin on every side keeps it inside the
        // bitmap.
        float margin = paint.getStrokeWidth();
        // Size is the advance plus 8 by the ascent-to-descent span plus 8, each rounded up: an
        // advance of 100.3 gives width 109.
        Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(paint.measureText(text) + 2 * margin),
                (int) Math.ceil(metrics.descent - metrics.ascent + 2 * margin), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // ascent is negative, so the glyph tops land at y = margin.
        float baseline = margin - metrics.ascent;
        // Stroke before fill: the white fill hides the stroke's inner half, leaving a black rim
        // outside the letters.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        canvas.drawText(text, margin, baseline, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawText(text, margin, baseline, paint);
        return bitmap;
    }
}
