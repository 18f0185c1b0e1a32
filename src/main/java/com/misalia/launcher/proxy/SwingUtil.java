/*
 * Places windows on screen and turns a two-dimensional array of components into GridBagLayout
 * constraints. In the grid, a null cell holds nothing but lets the component to its left widen
 * over it. In column 0, a null cell lets the component above grow down into it. The weights of
 * covered cells are added to the spanning component's own.
 */
package com.misalia.launcher.proxy;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;

import javax.swing.JPanel;

/**
 * Swing utility.
 */
class SwingUtil {
	static void setWindowAtCenter(Window window) {
		Dimension screenSize = window.getToolkit().getScreenSize();
		// The window must already be sized: a 400x300 window on a 1920x1080 screen is placed at
		// (760, 390).
		double marginWidth = (screenSize.getWidth() - window.getWidth()) / 2.0D;
		double marginHeight = (screenSize.getHeight() - window.getHeight()) / 2.0D;
		window.setLocation((int) marginWidth, (int) marginHeight);
	}

	static JPanel createAlignedFlexGridPanel(double[] weightX, Component[][] components) {
		JPanel panel = new JPanel(new GridBagLayout());
		setComponentsOnFlexGrid(panel, weightX, components);
		return panel;
	}

	static void setComponentsOnFlexGrid(Container container, double[] weightX,
		Component[][] components) {
		setComponentsOnFlexGrid(container, weightX, null, components);
	}

	/**
	 * Installs a fresh GridBagLayout and reuses one constraints object for all cells, since
	 * setConstraints stores a copy. Every cell fills its area, and weightx or weighty stays 0 when
	 * its array is null.
	 */
	static void setComponentsOnFlexGrid(Container container, double[] weightX, double[] weightY,
		Component[][] components) {
		GridBagLayout gridBag = new GridBagLayout();
		container.setLayout(gridBag);
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		for (int y = 0; y < components.length; y++) {
			Component[] row = components[y];
			for (int x = 0; x < row.length; x++) {
				Component field = row[x];
				if (field != null) {
					c.gridx = x;
					c.gridy = y;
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
	}

	private static int calculateGridWidth(Component[] row, int x) {
		int width = 1;
		for (int i = x + 1; i < row.length; i++) {
			Component component = row[i];
			if (component != null) {
				break;
			}
			width++;
		}
		return width;
	}

	/**
	 * weightX needs an entry for every column of the row. With {a, null, b} and {0.2, 0.3, 0.5}, a
	 * spans two columns and gets weight 0.5.
	 */
	private static double calculateWeightX(Component[] row, double[] weightX, int x) {
		double weight = weightX[x];
		for (int i = x + 1; i < row.length; i++) {
			Component component = row[i];
			if (component != null) {
				break;
			}
			weight += weightX[i];
		}
		return weight;
	}

	/**
	 * A column-0 cell grows through later rows whose first cell is null or that are empty; other
	 * columns never span rows.
	 */
	private static int calculateGridHeight(Component[][] components, int x, int y) {
		if (x > 0) {
			return 1;
		}
		int height = 1;
		for (int i = y + 1; i < components.length; i++) {
			Component[] row = components[i];
			Component component = x < row.length ? row[x] : null;
			if (component != null) {
				break;
			}
			height++;
		}
		return height;
	}

	/**
	 * Adds the weights of the spanned rows, so only in column 0, as calculateGridHeight does.
	 */
	private static double calculateWeightY(Component[][] components, double[] weighty, int x, int y) {
		double weight = weighty[y];
		if (x > 0) {
			return weight;
		}
		for (int i = y + 1; i < components.length; i++) {
			Component[] row = components[i];
			Component component = x < row.length ? row[x] : null;
			if (component != null) {
				break;
			}
			weight += weighty[i];
		}
		return weight;
	}
}
