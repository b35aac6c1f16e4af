/*
 * Maps an effect number to a colour matrix and sets it on an ImageView as its colour filter; each
 * public method fixes one number and delegates to apply. A row of null means no filter at all.
 * setColorFilter replaces whatever filter the view had, so effects never stack: every call starts
 * again from the unfiltered photo.
 */
package unnamed;

import android.graphics.ColorMatrixColorFilter;
import android.widget.ImageView;

/** The colour effects of the effect list: effect 0 is the original photo, the others a 4x5 ColorMatrix each. */
public class EffectFilters {

    /**
     * Each row is a ColorMatrix of four rows of five: new R, G, B, A = a*R + b*G + c*B + d*A + e,
     * with e on the 0-255 scale and results clamped to it. For rgb(100, 100, 50), grey gives
     * .299*100 + .587*100 + .114*50 = 94.3, and negative gives 255 - 100 = 155 and 255 - 50 = 205.
     */
    private static final float[][] EFFECTS = {
            null, // 0: original
            {.299f, .587f, .114f, 0, 0, .299f, .587f, .114f, 0, 0, .299f, .587f, .114f, 0, 0, 0, 0, 0, 1, 0}, // 1: grey
            {.393f, .769f, .189f, 0, 0, .349f, .686f, .168f, 0, 0, .272f, .534f, .131f, 0, 0, 0, 0, 0, 1, 0}, // 2: sepia
            {-1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0}, // 3: negative
            {1.2f, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, .8f, 0, 0, 0, 0, 0, 1, 0}, // 4: warm
            {.8f, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1.2f, 0, 0, 0, 0, 0, 1, 0}, // 5: cool
            {.9f, .5f, .1f, 0, 0, .3f, .8f, .1f, 0, 0, .2f, .3f, .5f, 0, 0, 0, 0, 0, 1, 0}, // 6: vintage
            {1, 0, 0, 0, 40, 0, 1, 0, 0, 40, 0, 0, 1, 0, 40, 0, 0, 0, 1, 0}, // 7: bright
            {.6f, 0, 0, 0, 0, 0, .6f, 0, 0, 0, 0, 0, .6f, 0, 0, 0, 0, 0, 1, 0}, // 8: dark
            {1.5f, 0, 0, 0, -64, 0, 1.5f, 0, 0, -64, 0, 0, 1.5f, 0, -64, 0, 0, 0, 1, 0}, // 9: strong contrast
            {.6f, 0, 0, 0, 51, 0, .6f, 0, 0, 51, 0, 0, .6f, 0, 51, 0, 0, 0, 1, 0}, // 10: faded
            {1, 0, 0, 0, 60, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0}, // 11: red tint
            {1, 0, 0, 0, 0, 0, 1, 0, 0, 60, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0}, // 12: green tint
            {1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 60, 0, 0, 0, 1, 0}, // 13: blue tint
            {0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0}, // 14: swapped channels
            {.45f, .88f, .17f, 0, -64, .45f, .88f, .17f, 0, -64, .45f, .88f, .17f, 0, -64, 0, 0, 0, 1, 0}, // 15: hard black and white
            {1.438f, -.062f, -.062f, 0, -8, -.122f, 1.378f, -.122f, 0, 13, -.016f, -.016f, 1.483f, 0, -5, 0, 0, 0, 1, 0}, // 16: polaroid
            {1, 0, .2f, 0, 0, 0, .8f, 0, 0, 0, .2f, 0, 1, 0, 0, 0, 0, 0, 1, 0}, // 17: purple
            {1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, .5f, 0, 0, 0, 0, 0, 1, 0}, // 18: yellow
    };

    private static void apply(ImageView view, int effect) {
        // Clearing the filter, rather than setting an identity matrix, removes any earlier effect
        // entirely.
        if (EFFECTS[effect] == null) {
            view.clearColorFilter();
        } else {
            view.setColorFilter(new ColorMatrixColorFilter(EFFECTS[effect]));
        }
    }

    /**
     * The number in each wrapper is its row in EFFECTS; a new effect needs both a row and a
     * wrapper, and a number past the table's end throws ArrayIndexOutOfBoundsException.
     */
    public static void applyEffect0(ImageView view) {
        apply(view, 0);
    }

    public static void applyEffect1(ImageView view) {
        apply(view, 1);
    }

    public static void applyEffect2(ImageView view) {
        apply(view, 2);
    }

    public static void applyEffect3(ImageView view) {
        apply(view, 3);
    }

    public static void applyEffect4(ImageView view) {
        apply(view, 4);
    }

    public static void applyEffect5(ImageView view) {
        apply(view, 5);
    }

    public static void applyEffect6(ImageView view) {
        apply(view, 6);
    }

    public static void applyEffect7(ImageView view) {
        apply(view, 7);
    }

    public static void applyEffect8(ImageView view) {
        apply(view, 8);
    }

    public static void applyEffect9(ImageView view) {
        apply(view, 9);
    }

    public static void applyEffect10(ImageView view) {
        apply(view, 10);
    }

    public static void applyEffect11(ImageView view) {
        apply(view, 11);
    }

    public static void applyEffect12(ImageView view) {
        apply(view, 12);
    }

    public static void applyEffect13(ImageView view) {
        apply(view, 13);
    }

    public static void applyEffect14(ImageView view) {
        apply(view, 14);
    }

    public static void applyEffect15(ImageView view) {
        apply(view, 15);
    }

    public static void applyEffect16(ImageView view) {
        apply(view, 16);
    }

    public static void applyEffect17(ImageView view) {
        apply(view, 17);
    }

    public static void applyEffect18(ImageView view) {
        apply(view, 18);
    }
}
