/*
 * Serializable so it can travel in an Intent extra; it holds only a file path.
 */
package unnamed;

import java.io.Serializable;

/** The photo that a caller hands to the edit screen as the "imagedataobject" extra. */
public class ImageData implements Serializable {
    public String imagePath;
}
