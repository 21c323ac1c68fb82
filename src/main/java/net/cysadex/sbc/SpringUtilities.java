package net.cysadex.sbc;

import java.awt.Container;

import javax.swing.Spring;
import javax.swing.SpringLayout;

public class SpringUtilities {

	// lays out the first rows*cols children of a SpringLayout container as a grid:
	// each column as wide as its widest cell, each row as tall as its tallest,
	// from (initialX, initialY) with xPad/yPad between, and the container sized to fit
	public static void makeCompactGrid(Container parent, int rows, int cols,
			int initialX, int initialY, int xPad, int yPad) {
		SpringLayout layout = (SpringLayout) parent.getLayout();

		Spring left = Spring.constant(initialX);
		for (int c = 0; c < cols; c++) {
			Spring width = Spring.constant(0);
			for (int r = 0; r < rows; r++)
				width = Spring.max(width, layout.getConstraints(parent.getComponent(r * cols + c)).getWidth());
			for (int r = 0; r < rows; r++) {
				SpringLayout.Constraints cell = layout.getConstraints(parent.getComponent(r * cols + c));
				cell.setX(left);
				cell.setWidth(width);
			}
			left = Spring.sum(left, Spring.sum(width, Spring.constant(xPad)));
		}

		Spring top = Spring.constant(initialY);
		for (int r = 0; r < rows; r++) {
			Spring height = Spring.constant(0);
			for (int c = 0; c < cols; c++)
				height = Spring.max(height, layout.getConstraints(parent.getComponent(r * cols + c)).getHeight());
			for (int c = 0; c < cols; c++) {
				SpringLayout.Constraints cell = layout.getConstraints(parent.getComponent(r * cols + c));
				cell.setY(top);
				cell.setHeight(height);
			}
			top = Spring.sum(top, Spring.sum(height, Spring.constant(yPad)));
		}

		SpringLayout.Constraints whole = layout.getConstraints(parent);
		whole.setConstraint(SpringLayout.EAST, left);
		whole.setConstraint(SpringLayout.SOUTH, top);
	}
}
