/*
 * Checks that RenderStyleProperties carries a shading style through a properties file and back
 * into a host. Host records each call loadFile makes as text, so comparing the list checks both
 * the values applied and their order. initializeLoad clears the found flag, and
 * foundProperitesDuringLoad then tells whether a source was read, even an empty one.
 */
package net.dalmedex.utils;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.dalmedex.TestClient;
import net.dalmedex.render.renderstyles.RenderStyleShadingEnum;

public class RenderStylePropertiesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Records what loadFile applies; saves VERTEX_AO_SHADED, vertex AO solved, and one extra key. */
	public static class Host implements RenderStylePropertiesHost {
		ArrayList<String> calls = new ArrayList<String>();
		public RenderStyleShadingEnum getDefaultShadingStyle() { return RenderStyleShadingEnum.STANDARD; }
		public void setHasBeenSolved(boolean b, RenderStyleShadingEnum e) { calls.add(e + "=" + b); }
		public void setCurrentShadingRenderSyle(RenderStyleShadingEnum e) { calls.add("style " + e); }
		public void updateUIItemsAccordingToRenderStyleOptions() { calls.add("ui"); }
		public String getCurrentShadingRenderStyle() { return "VERTEX_AO_SHADED"; }
		public boolean hasBeenSolved(RenderStyleShadingEnum e) { return e == RenderStyleShadingEnum.VERTEX_AO_SHADED; }
		public void saveExtraProperties(Properties prop) { prop.put("extra", "7"); }
		public void loadExtraProperties(Properties prop) { calls.add("extra " + prop.getProperty("extra")); }
	}

	@BeforeClass
	public static void client() {
		TestClient.get();
	}

	@Test
	public void savedStyleLoadsBackIntoTheHost() {
		File f = RenderStyleProperties.saveFile(new Host(), tmp.getRoot().getPath());
		Host host = new Host();
		RenderStyleProperties.initializeLoad();
		RenderStyleProperties.loadFile(host, f, null);
		assertTrue(RenderStyleProperties.foundProperitesDuringLoad());
		// The solved flags come first (VERTEX_AO_SHADED true and TEXTURE_AO_SHADED false, as the
		// saving Host reported), then the saved style, the extra key, and the UI refresh last.
		assertEquals("[VERTEX_AO_SHADED=true, TEXTURE_AO_SHADED=false, style VERTEX_AO_SHADED, extra 7, ui]", host.calls.toString());
	}

	@Test
	public void missingFileIsNotFoundAndAnEmptyOneGivesTheDefaultStyle() {
		RenderStyleProperties.initializeLoad();
		assertFalse(RenderStyleProperties.foundProperitesDuringLoad());
		Host host = new Host();
		// A file that does not exist makes no host call at all, not even the default style or the
		// UI refresh.
		RenderStyleProperties.loadFile(host, new File(tmp.getRoot(), "missing"), null);
		assertFalse(RenderStyleProperties.foundProperitesDuringLoad());
		assertTrue(host.calls.isEmpty());

		// With a null file the stream is read instead; an empty one counts as found, sets no
		// solved flags and falls back to the host's default STANDARD.
		RenderStyleProperties.loadFile(host, null, new ByteArrayInputStream(new byte[0]));
		assertTrue(RenderStyleProperties.foundProperitesDuringLoad());
		assertEquals("[style STANDARD, extra null, ui]", host.calls.toString());
	}
}
