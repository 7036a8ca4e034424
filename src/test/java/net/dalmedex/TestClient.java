package net.dalmedex;

import java.lang.reflect.Field;

import net.dalmedex.example.ExampleClient;
import net.dalmedex.icescenegraph.Ice3d;
import net.dalmedex.icescenegraph.cameras.Camera;

/**
 * Joins the library as the viewer does: one example client, set as Ice3d.ice3dClient before any
 * other class of the library is used, shared by every test of the run.
 */
public class TestClient {

	public static synchronized ExampleClient get() {
		if (Ice3d.ice3dClient == null) {
			ExampleClient client = new ExampleClient();
			Ice3d.ice3dClient = client;
			client.camera = new Camera();
		}
		return (ExampleClient) Ice3d.ice3dClient;
	}

	/** The value of o's own field named so, private or not. */
	public static Object field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
