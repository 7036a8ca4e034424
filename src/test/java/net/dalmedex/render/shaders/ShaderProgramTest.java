/*
 * Loads the DOF blur shader files into the DEBUG_UVS and DEBUG_NORMALS slots through
 * ShaderProgram.initProgram on RecordingGL. It checks the registry lookups, the caching of uniform
 * locations and how compile or link failures are reported. Failures are forced by muting the GL
 * status queries so that they answer 0.
 */
package net.dalmedex.render.shaders;

import static net.dalmedex.render.shaders.ShaderProgram.ShaderProgramEnum.*;
import static org.junit.Assert.*;

import net.dalmedex.TestClient;
import net.dalmedex.render.RecordingGL;

import org.junit.BeforeClass;
import org.junit.Test;

public class ShaderProgramTest {
	static final String FRAG = "resources/shaders/dof_lite_blur.frag", VERT = "resources/shaders/dof_lite_blur.vert";

	@BeforeClass
	public static void setUpClient() {
		TestClient.get();
	}

	@Test
	public void initProgramLoadsLinksAndCachesUniforms() {
		RecordingGL r = new RecordingGL();
		// The enum only names the registry slot; any shader files can be loaded into it.
		ShaderProgram.initProgram(r.gl, true, DEBUG_UVS, FRAG, VERT);
		ShaderProgram p = ShaderProgram.getProgram(DEBUG_UVS);
		assertTrue(p.isUsuable());
		assertEquals(p.getProgramId(), ShaderProgram.getProgramId(DEBUG_UVS));
		assertTrue(r.find("glShaderSource").get(0).contains("uniform float animateEffectPercent")); // the file went to GL
		// Room for two uniform slots must exist before any location is requested.
		p.initUniforms(2);
		int loc = p.getUniformLocation(r.gl, 1, "uvScale");
		assertEquals(loc, p.getUniformLocation(r.gl, 1, "uvScale"));
		// The second lookup of slot 1 is answered from the cache, so GL is asked only once.
		assertEquals(1, r.find("glGetUniformLocation").size());
		assertNotEquals(loc, p.getUniformLocation(r.gl, 0, "image0"));
	}

	@Test
	public void failuresLeaveTheProgramUnusable() {
		RecordingGL r = new RecordingGL();
		r.muted.add("glGetProgramiv"); // link fails: a real id, but unusable
		ShaderProgram.initProgram(r.gl, true, DEBUG_NORMALS, FRAG, VERT);
		assertTrue(ShaderProgram.getProgramId(DEBUG_NORMALS) > 0);
		assertFalse(ShaderProgram.getProgram(DEBUG_NORMALS).isUsuable());
		r.muted.add("glGetShaderiv"); // fragment compile fails: no program, no vertex shader
		// Reinitializing the same slot replaces the earlier program id with -1.
		ShaderProgram.initProgram(r.gl, true, DEBUG_NORMALS, FRAG, VERT);
		assertEquals(-1, ShaderProgram.getProgramId(DEBUG_NORMALS));
		// Two shaders come from the first init; the second init creates only the fragment shader.
		assertEquals(3, r.find("glCreateShader").size()); // the vertex shader was never made
	}
}
