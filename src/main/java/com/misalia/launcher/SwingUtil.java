package com.misalia.launcher;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;

import javax.swing.JPanel;

class SwingUtil {
  static void setWindowAtCenter(Window window) {
    Dimension screenSize = window.getToolkit().getScreenSize();
    // Centers the window on the default screen size. A window larger than the screen gets a
    // negative margin.
    double marginWidth = (screenSize.getWidth() - window.getWidth()) / 2.0;
    double marginHeight = (screenSize.getHeight() - window.getHeight()) / 2.0;
    window.setLocation((int) marginWidth, (int) marginHeight);
  }

  static JPanel createAlignedFlexGridPanel(double[] weightX, Component[][] components) {
    JPanel panel = new JPanel(new GridBagLayout());
    setComponentsOnFlexGrid(panel, weightX, components);
    return panel;
  }

  /**
   * Sets components on a flex grid.
   * {@code weightX} is for each column. {@code components[i].length} must be less than or equal to {@code weightX.length}.
   * When {@code components[i][j]} is null, the component to its left spans that cell.
   * 
   * @param weightX
   * @param components
   */
  static void setComponentsOnFlexGrid(Container container, double[] weightX,
      Component[][] components) {
    setComponentsOnFlexGrid(container, weightX, null, components);
  }

  /**
   * Sets components on a flex grid.
   * {@code weightX} is for each column. {@code components[i].length} must be less than or equal to {@code weightX.length}.
   * When {@code components[i][j]} is null, the component to its left spans that cell.
   * 
   * @param weightX
   * @param components
   */
  static void setComponentsOnFlexGrid(Container container, double[] weightX, double[] weightY,
      Component[][] components) {
    // Any layout the container already has is replaced.
    GridBagLayout gridBag = new GridBagLayout();
    container.setLayout(gridBag);
    // zero-based grid coordinates
    GridBagConstraints c = new GridBagConstraints();
    // components fill their cells.
    c.fill = GridBagConstraints.BOTH;
    for (int y = 0; y < components.length; y++) {
      Component[] row = components[y];
      for (int x = 0; x < row.length; x++) {
        Component field = row[x];
        // Null cells are placeholders covered by a span from the left or from above.
        if (field == null) continue;
        c.gridx = x;
        c.gridy = y;
        // For example, row {a, null, b} gives a width 2 and weight weightX[0] + weightX[1].
        c.gridwidth = calculateGridWidth(row, x);
        if (weightX != null) {
          c.weightx = calculateWeightX(row, weightX, x);
        }
        c.gridheight = calculateGridHeight(components, x, y);
        if (weightY != null) {
          c.weighty = calculateWeightY(components, weightY, x, y);
        }
        gridBag.setConstraints(field, c);
        container.add(field);
      }
    }
  }

  private static int calculateGridWidth(Component[] row, int x) {
    int width = 1;
    for (int i = x + 1; i < row.length; i++) {
      Component component = row[i];
      if (component != null) break;
      width++;
    }
    return width;
  }

  private static double calculateWeightX(Component[] row, double[] weightX, int x) {
    double weight = weightX[x];
    for (int i = x + 1; i < row.length; i++) {
      Component component = row[i];
      if (component != null) break;
      weight += weightX[i];
    }
    return weight;
  }

  private static int calculateGridHeight(Component[][] components, int x, int y) {
    // Only column 0 spans downward. Rows {a, b} and {null, c} give a height 2.
    if (x > 0) return 1;

    int height = 1;
    for (int i = y + 1; i < components.length; i++) {
      Component[] row = components[i];
      // A row too short to reach column x counts as null there.
      Component component = x < row.length ? row[x] : null;
      if (component != null) break;
      height++;
    }
    return height;
  }

  private static double calculateWeightY(Component[][] components, double[] weighty,
      int x, int y) {
    // weighty needs an entry for every row that a span covers.
    double weight = weighty[y];
    if (x > 0) return weight; // rows are spanned only in column 0.
    for (int i = y + 1; i < components.length; i++) {
      Component[] row = components[i];
      Component component = x < row.length ? row[x] : null;
      if (component != null) break;
      weight += weighty[i];
    }
    return weight;
  }
}
