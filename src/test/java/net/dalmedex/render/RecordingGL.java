package net.dalmedex.render;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.media.opengl.GL;

import net.dalmedex.stubs.gl.StandInGL;
import net.dalmedex.stubs.gl.StandInGLContext;

/** The stand-in GL, made current, recording each call as "name arg arg ..."; muted names answer 0. */
public class RecordingGL {
	public final List<String> calls = new ArrayList<String>();
	public final Set<String> muted = new HashSet<String>();
	public final GL gl = (GL) Proxy.newProxyInstance(GL.class.getClassLoader(), new Class<?>[] { GL.class }, (p, m, a) -> {
		StringBuilder s = new StringBuilder(m.getName());
		for (Object o : a == null ? new Object[0] : a) s.append(' ').append(o instanceof Object[] ? Arrays.toString((Object[]) o) : o);
		calls.add(s.toString());
		if (muted.contains(m.getName())) return m.getReturnType() == int.class ? 0 : null;
		return m.invoke(StandInGL.get(), a);
	});

	public RecordingGL() {
		StandInGLContext.makeCurrentOnThisThread().setGL(gl);
	}

	/** The calls starting with prefix, prefix removed. */
	public List<String> find(String prefix) {
		return calls.stream().filter(c -> c.startsWith(prefix)).map(c -> c.substring(prefix.length()).trim())
				.collect(Collectors.toList());
	}

	public String last(String prefix) {
		List<String> l = find(prefix);
		return l.isEmpty() ? null : l.get(l.size() - 1);
	}
}
