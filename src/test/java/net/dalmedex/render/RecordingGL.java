/*
 * Builds a single GL proxy with ByteBuddy and routes every method declared by GL to whichever
 * RecordingGL was constructed last. On construction, each instance becomes that target and
 * installs the proxy in the thread's current StandInGLContext. Each call is then logged as text
 * and forwarded to StandInGL.get(), unless its name is muted. Tests read the log back through find
 * and last.
 */
package net.dalmedex.render;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.media.opengl.GL;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import net.bytebuddy.matcher.ElementMatchers;
import net.dalmedex.stubs.gl.StandInGL;
import net.dalmedex.stubs.gl.StandInGLContext;

/** The stand-in GL, made current, logging each call as "name arg arg ..."; muted calls answer 0. */
public class RecordingGL {
	/**
	 * Only the latest recorder receives intercepted calls; creating a new one takes the shared
	 * proxy away from earlier instances.
	 */
	static RecordingGL current;
	static final GL GL_;
	static {
		try {
			// The proxy class is generated and instantiated once, when this class is initialized,
			// and withoutMethodCache keeps ByteBuddy from caching the Method objects.
			GL_ = new ByteBuddy().subclass(Object.class).implement(GL.class).method(ElementMatchers.isDeclaredBy(GL.class))
					.intercept(InvocationHandlerAdapter.of((p, m, a) -> current.call(m, a)).withoutMethodCache()).make()
					.load(GL.class.getClassLoader()).getLoaded().asSubclass(GL.class).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			// A reflection failure surfaces as a failure to initialize this class.
			throw new IllegalStateException(e);
		}
	}
	public final List<String> calls = new ArrayList<String>();
	public final Set<String> muted = new HashSet<String>();
	/**
	 * Every instance exposes the same proxy object.
	 */
	public final GL gl = GL_;

	public RecordingGL() {
		current = this;
		StandInGLContext.makeCurrentOnThisThread().setGL(gl);
	}

	Object call(java.lang.reflect.Method m, Object[] a) throws Exception {
		StringBuilder s = new StringBuilder(m.getName());
		// Methods without parameters arrive with a null argument array.
		a = a == null ? new Object[0] : a;
		// Object arrays are expanded so their contents appear in the log; primitive arrays print
		// through their default toString.
		for (Object o : a) s.append(' ').append(o instanceof Object[] ? Arrays.toString((Object[]) o) : o);
		calls.add(s.toString());
		// Unmuted calls go to the delegate and return its result.
		if (!muted.contains(m.getName())) return m.invoke(StandInGL.get(), a);
		// Muted calls write 0 at each IntBuffer's current position without moving that position.
		for (Object o : a) if (o instanceof IntBuffer b) b.put(b.position(), 0);
		// Muted int methods answer 0, and other return types get null.
		return m.getReturnType() == int.class ? 0 : null;
	}

	/** The calls starting with prefix, prefix removed. */
	public List<String> find(String prefix) {
		// Prefixes match the raw text, so "glTexImage2D" also matches any longer name that starts
		// with it. The remainder is trimmed of the separating space.
		return calls.stream().filter(c -> c.startsWith(prefix)).map(c -> c.substring(prefix.length()).trim()).collect(Collectors.toList());
	}

	public String last(String prefix) {
		List<String> l = find(prefix);
		// null means no call matched.
		return l.isEmpty() ? null : l.get(l.size() - 1);
	}
}
