/*
 * Stand-in for the graph of the maker's UI framework, a renderer that is not available: its
 * plainest working form, a row of labelled boxes joined by lines, one box per node in the order
 * the nodes are added.
 */
package soffico.ui.framework.impl;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

public class Graph {

    private final List<String> labels = new ArrayList<String>();

    private final List<Rectangle2D> boxes = new ArrayList<Rectangle2D>();

    public void addNode(String label) {
        labels.add(label);
    }

    /**
     * Places the nodes one after the other on the grid, each a box sized to its label as the
     * graphics' font measures it, with a grid cell of space around it.
     */
    public void layout(Graphics2D graphics, Grid grid) {
        FontMetrics metrics = graphics.getFontMetrics();
        boxes.clear();
        double height = onGrid(metrics.getHeight() + 2 * grid.getHeight(), grid.getHeight());
        double x = grid.getWidth();
        for (String label : labels) {
            double width = onGrid(metrics.stringWidth(label) + 2 * grid.getWidth(), grid.getWidth());
            boxes.add(new Rectangle2D.Double(x, grid.getHeight(), width, height));
            x += width + 3 * grid.getWidth();
        }
    }

    private static double onGrid(int length, int cell) {
        return Math.ceil((double) length / cell) * cell;
    }

    /**
     * @return the area the laid out boxes cover
     */
    public Rectangle2D getBounds(Graphics2D graphics) {
        Rectangle2D bounds = boxes.isEmpty() ? new Rectangle2D.Double() : (Rectangle2D) boxes.get(0).clone();
        for (Rectangle2D box : boxes) {
            bounds.add(box);
        }
        return bounds;
    }

    /**
     * Draws each box with its label in the graphics' color and font, and a line from each box to
     * the next.
     */
    public void draw(Graphics2D graphics) {
        FontMetrics metrics = graphics.getFontMetrics();
        for (int i = 0; i < boxes.size(); i++) {
            Rectangle2D box = boxes.get(i);
            graphics.draw(box);
            graphics.drawString(labels.get(i), (float) (box.getCenterX() - metrics.stringWidth(labels.get(i)) / 2.0),
                    (float) (box.getCenterY() + (metrics.getAscent() - metrics.getDescent()) / 2.0));
            if (i > 0) {
                Rectangle2D previous = boxes.get(i - 1);
                graphics.draw(new Line2D.Double(previous.getMaxX(), previous.getCenterY(), box.getX(), box.getCenterY()));
            }
        }
    }
}
