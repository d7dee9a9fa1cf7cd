/*
 * Stand-in for the graph of the maker's UI framework, which is not available: a graph that lays
 * itself out on a grid and draws itself. The framework's concrete graphs are not part of this
 * program; an emitter that renders one supplies its own subclass.
 */
package soffico.ui.framework.impl;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public abstract class Graph {

    /**
     * Places the graph's parts on the grid, measuring text with the graphics' font.
     */
    public abstract void layout(Graphics2D graphics, Grid grid);

    /**
     * @return the area the laid out graph covers
     */
    public abstract Rectangle2D getBounds(Graphics2D graphics);

    public abstract void draw(Graphics2D graphics);
}
