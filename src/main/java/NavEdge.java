// A key binding of a UI node: the key (or key group) that activates the node.
final class NavEdge {
    /**
     * State only: all four ints start at 0.
     */
    int enabled;
    int phase;
    int boundNode;
    int boundKey;
}
