/*
 * StickerView implements it, drawing its border and delete control only while in edit.
 */
package unnamed;

/** A view over the photo that can be put in or out of edit mode. */
public interface EditableOverlayView {
    void setInEdit(boolean inEdit);
}
