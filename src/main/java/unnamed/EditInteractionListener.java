/*
 * A callback whose only method, clearEditState, takes nothing and returns nothing.
 */
package unnamed;

public interface EditInteractionListener {
    void clearEditState();
}
