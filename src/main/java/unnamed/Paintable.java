package unnamed;

/**
 * Holds only constants; implementing it adds no methods.
 */
public interface Paintable
{
    /**
     * Sound i is resource SOUNDS[i] of Persistent.resourcePaths: sound 0 is the key click
     * ("/ui_select.amr"), sound 1 the menu music ("/menu.mid").
     */
    public final static int[] SOUNDS = { 54, 53 };
}
