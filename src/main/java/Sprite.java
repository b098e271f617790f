// A node of the menu and dialog UI tree: position, size, focus state, children and per-node values.
final class Sprite {
    int[] attrs;
    int childCount;
    int[] children;
    int extra;
    int flagCount;
    int[] flagValues;
    boolean free;
    int group;
    int height;
    int id;
    int kind;
    String label;
    int mode;
    String name;
    int parent;
    int priority;
    int[] props;
    int renderFlags;
    int spare;
    int state;
    int statusFlags;
    int timer = -1;
    int type;
    int valueCount;
    int[] values;
    int width;
    int x;
    int y;
}
