/*
 * Loads GLSL fragment and vertex source from classpath resources, compiles both and links them
 * into an OpenGL program. Programs are kept in a static map keyed by ShaderProgramEnum ordinal:
 * initProgram builds and registers one, and the static getters look it up. Compile or link
 * failures are written to the log4j logger with the info log and file names, leaving isUsuable
 * false. Uniform locations are cached per caller-chosen slot once initUniforms has sized the
 * cache.
 */
package net.dalmedex.render.shaders;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;

import javax.media.opengl.GL;

import org.apache.log4j.Logger;

public class ShaderProgram {
	
	private static Logger logger = Logger.getLogger(ShaderProgram.class);
	
	public static enum ShaderProgramEnum {
		POST_PROCESS_FILTER,
		POST_PROCESS_DOF_LITE_BLUR,
		POST_PROCESS_DOF_COPY,
		POST_PROCESS_DOF_OCCL,
		POST_PROCESS_DOF_DISOCCLUSION,
		DEBUG_UVS,
		DEBUG_NORMALS
	}
	
	
	/**
	 * Stays -1 until linking starts, so it remains -1 when tryToLoad was false or either shader
	 * failed to compile.
	 */
	private int programId = -1;
	
	String fragFile;
	String vertFile;
	
	private boolean shaderUsabilityStatus = false;
	
	ShaderProgramEnum progEnum;
	
	/**
	 * A second initProgram for the same enum value replaces the earlier entry.
	 */
	private static HashMap<Integer, ShaderProgram> programs = new HashMap<Integer, ShaderProgram>();
	
	
	public static void initProgram(GL gl, boolean tryToLoad, ShaderProgramEnum progEnum, String fragFile, String vertFile) {
		ShaderProgram program = new ShaderProgram(gl, progEnum, fragFile, vertFile, tryToLoad);
		programs.put(progEnum.ordinal(), program);
	}

	/**
	 * Returns -1 both when nothing is registered for progEnum and when the registered program
	 * never reached glCreateProgram.
	 */
	public static int getProgramId(ShaderProgramEnum progEnum) {
		int id = -1;
		
		ShaderProgram program = programs.get(progEnum.ordinal());
		if (program != null) 
			id = program.getProgramId();
		return id;
	}
	
	public static ShaderProgram getProgram(ShaderProgramEnum progEnum) {
		return programs.get(progEnum.ordinal());
	}
	
	

	public ShaderProgram(GL gl, ShaderProgramEnum progEnum, String frag, String vert, boolean tryToLoad) {

		this.progEnum = progEnum;
		fragFile = frag;
		vertFile = vert;

		// With tryToLoad false, loadCompileLink must be called later with a current GL context
		// before the program is usable.
		if (tryToLoad)
			loadCompileLink(gl);
		

	}
	
	public boolean isUsuable() {
		return shaderUsabilityStatus;
	}

	public int getProgramId() {
		return programId;
	}
	
	
	
	private int[] uniformLocations = null;
	private String[] uniformNames = null;
	
	/**
	 * Only the first call allocates; later calls are ignored whatever size they pass. A slot value
	 * of -1 means not yet looked up.
	 */
	public void initUniforms(int size) {
		if (uniformLocations == null) {
			uniformLocations = new int[size];
			uniformNames = new String[size];
			
			for (int i = 0; i < size; i++) {
				uniformLocations[i] = -1;
				uniformNames[i] = null;
			}
			
		}
	}
	
	/**
	 * initUniforms must have run with a size above internalIndex. The name is only used while the
	 * slot holds -1; since GL also returns -1 for an unknown name, such a slot is queried again on
	 * every call.
	 */
	public int getUniformLocation(GL gl, int internalIndex, String name) {
		
		if (this.uniformLocations[internalIndex] == -1)
			this.uniformLocations[internalIndex] = gl.glGetUniformLocation(programId, name);

		return this.uniformLocations[internalIndex];
	}
	
	
	

	public void loadCompileLink(GL gl) {

		// One buffer serves all three status queries; only element 0 is read, and rewinding before
		// each query makes GL write from the start.
		IntBuffer buff = IntBuffer.allocate(32);

		// fragment shader
		String shaderString = loadShader(fragFile);
		int fragmentIndex = gl.glCreateShader(GL.GL_FRAGMENT_SHADER);
		gl.glShaderSource(fragmentIndex, 1, new String[] { shaderString }, (IntBuffer) null);
		gl.glCompileShader(fragmentIndex);

		buff.rewind();
		gl.glGetShaderiv(fragmentIndex, GL.GL_COMPILE_STATUS, buff);
		buff.rewind();
		int result = buff.get(0);
		
		// The vertex shader is only compiled after the fragment shader succeeds, so each failure
		// logs one info log and stops the chain.
		if (result == GL.GL_TRUE) {

			// vertex shader
			String shaderVertString = loadShader(vertFile);
			int vertIndex = gl.glCreateShader(GL.GL_VERTEX_SHADER);
			gl.glShaderSource(vertIndex, 1, new String[] { shaderVertString }, (IntBuffer) null);
			gl.glCompileShader(vertIndex);

			buff.rewind();
			gl.glGetShaderiv(vertIndex, GL.GL_COMPILE_STATUS, buff);
			buff.rewind();
			result = buff.get(0);

			if (result == GL.GL_TRUE) {

				// build the program
				programId = gl.glCreateProgram();
				gl.glAttachShader(programId, vertIndex);
				gl.glAttachShader(programId, fragmentIndex);
				gl.glLinkProgram(programId);

				buff.rewind();
				gl.glGetProgramiv(programId, GL.GL_LINK_STATUS, buff);
				buff.rewind();
				result = buff.get(0);
			
				if (result == GL.GL_TRUE) {
					shaderUsabilityStatus = true;
				}
				else {
					outputShaderOrProgramLog(gl, programId, ShaderTypeEnum.NONE, LogTypeEnum.PROGRAM);
					
				}
			} else {
				outputShaderOrProgramLog(gl, vertIndex, ShaderTypeEnum.VERTEX, LogTypeEnum.SHADER);
			}
		} else {
			outputShaderOrProgramLog(gl, fragmentIndex, ShaderTypeEnum.FRAGMENT, LogTypeEnum.SHADER);
		}		
	}

	private static enum ShaderTypeEnum {NONE, VERTEX, FRAGMENT};
	private static enum LogTypeEnum {SHADER,PROGRAM};


	
	/**
	 * GL writes the real log length into ibuff and the text into a 64 KiB byte buffer; each byte
	 * is turned into a char on its own.
	 */
	private void outputShaderOrProgramLog(GL gl, int index, ShaderTypeEnum whichShader, LogTypeEnum whichLog) {

		int size = 65536;

		IntBuffer ibuff = IntBuffer.allocate(1);
		ByteBuffer bbuff = ByteBuffer.allocate(size);

		if (whichLog == LogTypeEnum.SHADER)
			gl.glGetShaderInfoLog(index, size, ibuff, bbuff);
		else if (whichLog == LogTypeEnum.PROGRAM)
			gl.glGetProgramInfoLog(index, size, ibuff, bbuff);

		bbuff.rewind();
		StringBuffer sb = new StringBuffer();

		if (whichLog == LogTypeEnum.SHADER)
			sb.append("Shader log\n");
		else if (whichLog == LogTypeEnum.PROGRAM)
			sb.append("Program log\n");

		// && binds tighter than ||, so program logs name both files while shader logs name only
		// the shader that failed.
		if (whichLog == LogTypeEnum.PROGRAM || whichLog == LogTypeEnum.SHADER && whichShader == ShaderTypeEnum.VERTEX)
			sb.append(vertFile + "\n");
	
		if (whichLog == LogTypeEnum.PROGRAM || whichLog == LogTypeEnum.SHADER && whichShader == ShaderTypeEnum.FRAGMENT)
			sb.append(fragFile + "\n");
	
		// ibuff is fresh, so this relative get reads the length GL stored at position 0.
		int len = ibuff.get();
		for (int i = 0; i < len; i++) {
			sb.append((char) bbuff.get());
		}
		
		logger.error(sb.toString());
	}	
	
	/**
	 * Rebuilds the text line by line with "\n" endings; if no reader is obtained, or reading fails
	 * at the start, an empty string is returned.
	 */
	private static String loadShader(String path) {

		StringBuilder fsrc = new StringBuilder();
		BufferedReader reader = loadTextFile(path);
		if (reader != null) {
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					fsrc.append(line + "\n");
				}
				reader.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		return fsrc.toString();
	}

	private static BufferedReader loadTextFile(String path) {
		ClassLoader cl = ShaderProgram.class.getClassLoader();
		InputStreamReader input = null;

		try {
			// The path is resolved through the class loader, so it is taken relative to the
			// classpath root.
			input = new InputStreamReader(cl.getResource(path).openStream());
		}
		catch (IOException e) {
			logger.error("Problem loading text resource file.");
			e.printStackTrace();
		}

		BufferedReader br = null;
		if (input != null) br = new BufferedReader(input);

		return br;
	}

}
