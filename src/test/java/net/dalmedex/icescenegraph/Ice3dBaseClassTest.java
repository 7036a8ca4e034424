/*
 * Checks how checkColorForGrid picks the grid grey from the background settings held in static
 * fields of BackgroundsDialog, for solid, gradient, image and hemisphere backgrounds. Those
 * statics are shared by the whole run, so save copies them once and restore puts them back after
 * every test; the colours are copied by value because the tests change them in place with set.
 */
package net.dalmedex.icescenegraph;

import static net.dalmedex.ui.backgrounds.BackgroundsDialog.*;
import static org.junit.Assert.assertEquals;

import javax.vecmath.Color3f;

import net.dalmedex.TestClient;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class Ice3dBaseClassTest {
	static BackgroundPaintType paint;
	static BackgroundMappingType mapping;
	static Color3f[] colors;

	@BeforeClass
	public static void save() {
		TestClient.get();
		paint = BACKGROUND_PAINT_TYPE;
		mapping = BACKGROUND_MAPPING_TYPE;
		colors = new Color3f[] { new Color3f(SOLID_COLOR), new Color3f(GRADIENT_COLOR_1), new Color3f(GRADIENT_COLOR_2) };
	}

	@After
	public void restore() {
		BACKGROUND_PAINT_TYPE = paint;
		BACKGROUND_MAPPING_TYPE = mapping;
		SOLID_COLOR.set(colors[0]);
		GRADIENT_COLOR_1.set(colors[1]);
		GRADIENT_COLOR_2.set(colors[2]);
	}

	/** Grid grey chosen for the background: 0.3 (dim) or 0.9 (bright). */
	static float grid() {
		// The choice is read back from the x component of the client's gridColor.
		Ice3dBaseClass.checkColorForGrid();
		return TestClient.get().gridColor.x;
	}

	@Test
	public void backgroundBrightnessPicksGrid() {
		BACKGROUND_PAINT_TYPE = BackgroundPaintType.SOLID_COLOR;
		// A bright 0.8 grey background gets the dim 0.3 grid.
		SOLID_COLOR.set(0.8f, 0.8f, 0.8f);
		assertEquals(0.3f, grid(), 0);
		// A dark green background gets the bright 0.9 grid.
		SOLID_COLOR.set(0.2f, 0.5f, 0.1f);
		assertEquals(0.9f, grid(), 0);
	}

	@Test
	public void gradientImageAndHemisphere() {
		BACKGROUND_PAINT_TYPE = BackgroundPaintType.GRADIENT;
		BACKGROUND_MAPPING_TYPE = BackgroundMappingType.WINDOW;
		GRADIENT_COLOR_1.set(1, 1, 1);
		GRADIENT_COLOR_2.set(0.1f, 0.1f, 0.1f); // the darker colour decides
		assertEquals(0.9f, grid(), 0);
		BACKGROUND_PAINT_TYPE = BackgroundPaintType.IMAGE; // default solid (200,200,200)
		assertEquals(0.3f, grid(), 0);
		BACKGROUND_MAPPING_TYPE = BackgroundMappingType.HEMISPHERICAL; // client's (40,60,120)
		assertEquals(0.9f, grid(), 0);
	}
}
