/*
 * Stand-in for the layout grid of the maker's UI framework, which is not available: the spacing
 * a graph's parts are aligned to.
 */
package soffico.ui.framework.impl;

public class Grid {

    private int width = 1;
    private int height = 1;

    public void setGrid(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
