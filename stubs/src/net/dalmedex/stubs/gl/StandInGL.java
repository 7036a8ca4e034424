// Stand-in for OpenGL: a javax.media.opengl.GL generated at run time with ByteBuddy,
// because no 64-bit JOGL 1.1.1 native libraries exist. It draws nothing. It hands out
// fresh ids (glGen*, glCreate*, glGet*Location*), reports success for compile, link and
// framebuffer checks, says every extension and function is available, answers glGet*v
// and glGetString with plausible values (texture level sizes answer 1, so that GLU's
// mipmap proxy check ends), and returns 0/false/null from everything else.
// Use it through StandInGLContext; StandInGL.get() is the one shared instance.
package net.dalmedex.stubs.gl;

import java.nio.Buffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import javax.media.opengl.GL;
import net.bytebuddy.ByteBuddy;
import net.bytebuddy.implementation.MethodDelegation;
import net.bytebuddy.implementation.bind.annotation.AllArguments;
import net.bytebuddy.implementation.bind.annotation.Origin;
import net.bytebuddy.implementation.bind.annotation.RuntimeType;
import net.bytebuddy.implementation.bind.annotation.StubValue;
import net.bytebuddy.matcher.ElementMatchers;

public final class StandInGL {

    public static final String EXTENSIONS = "GL_ARB_shader_objects GL_ARB_vertex_shader"
            + " GL_ARB_fragment_shader GL_ARB_shading_language_100 GL_EXT_framebuffer_object"
            + " GL_EXT_framebuffer_multisample GL_EXT_framebuffer_blit GL_ARB_texture_non_power_of_two"
            + " GL_ARB_texture_rectangle GL_EXT_texture_rectangle GL_ARB_multitexture"
            + " GL_ARB_vertex_buffer_object GL_ARB_pixel_buffer_object GL_SGIS_generate_mipmap"
            + " GL_EXT_abgr GL_EXT_bgra GL_ARB_texture_compression GL_EXT_texture_compression_s3tc"
            + " GL_EXT_texture_filter_anisotropic GL_ARB_multisample GL_ARB_draw_buffers";

    private static final GL INSTANCE = generate();

    private final AtomicInteger lastId = new AtomicInteger();

    private StandInGL() {
    }

    /** The one shared stand-in GL. */
    public static GL get() {
        return INSTANCE;
    }

    private static GL generate() {
        try {
            return new ByteBuddy()
                    .subclass(Object.class)
                    .name(StandInGL.class.getName() + "$Generated")
                    .implement(GL.class)
                    .method(ElementMatchers.isDeclaredBy(GL.class))
                    .intercept(MethodDelegation.withDefaultConfiguration()
                            .filter(ElementMatchers.named("intercept"))
                            .to(new StandInGL()))
                    .make()
                    .load(StandInGL.class.getClassLoader())
                    .getLoaded()
                    .asSubclass(GL.class)
                    .getDeclaredConstructor()
                    .newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot generate the stand-in GL", e);
        }
    }

    /**
     * Called by every method of the generated GL. The signature is Method.toString() of the
     * GL method; the stub value is the default of its return type (null for void).
     */
    @RuntimeType
    public Object intercept(@Origin String signature, @AllArguments Object[] args, @StubValue Object stub) {
        int paren = signature.indexOf('(');
        String name = signature.substring(signature.lastIndexOf('.', paren) + 1, paren);
        int dest = 0;
        while (dest < args.length && !(args[dest] instanceof Buffer
                || args[dest] != null && args[dest].getClass().isArray())) {
            dest++;
        }
        Object target = dest < args.length ? args[dest] : null;
        int key = dest > 0 && dest < args.length && args[dest - 1] instanceof Integer i ? i : 0;
        int offset = dest + 1 < args.length && args[dest + 1] instanceof Integer i ? i : 0;

        // Here glGetUniformLocation and glGetAttribLocation hand out a fresh id on every call.
        // OpenGL instead gives the same location for the same name in a linked program and -1 for
        // an unknown name.
        if (name.startsWith("glGen") || name.startsWith("glCreate")
                || name.startsWith("glGetUniformLocation") || name.startsWith("glGetAttribLocation")) {
            if (stub instanceof Integer) {
                return nextIds(name.equals("glGenLists") ? (Integer) args[0] : 1);
            }
            if (target != null && name.startsWith("glGen")) {
                double[] ids = new double[key];
                int first = nextIds(key);
                for (int i = 0; i < key; i++) {
                    ids[i] = first + i;
                }
                fill(target, offset, ids);
            }
            return null;
        }
        switch (name) {
            case "isExtensionAvailable", "isFunctionAvailable":
                return true;
            case "glCheckFramebufferStatusEXT":
                return GL.GL_FRAMEBUFFER_COMPLETE_EXT;
            case "glGetString":
                return string((Integer) args[0]);
            case "glGetIntegerv", "glGetFloatv", "glGetDoublev",
                    "glGetTexLevelParameteriv", "glGetTexLevelParameterfv":
                fill(target, offset, state(key));
                return null;
            case "glGetShaderiv", "glGetProgramiv", "glGetObjectParameterivARB":
                boolean ok = key == GL.GL_COMPILE_STATUS || key == GL.GL_LINK_STATUS
                        || key == GL.GL_VALIDATE_STATUS;
                fill(target, offset, new double[] {ok ? GL.GL_TRUE : 0});
                return null;
            default:
                // Here glIsEnabled and glIsTexture answer false even after glEnable, or after
                // glGenTextures plus glBindTexture, where OpenGL answers true.
                return stub;
        }
    }

    private int nextIds(int count) {
        return lastId.getAndAdd(Math.max(count, 1)) + 1;
    }

    private static String string(int name) {
        return switch (name) {
            case GL.GL_VENDOR -> "stand-in";
            case GL.GL_RENDERER -> "stand-in renderer";
            case GL.GL_VERSION -> "2.1 stand-in";
            case GL.GL_SHADING_LANGUAGE_VERSION -> "1.20 stand-in";
            case GL.GL_EXTENSIONS -> EXTENSIONS;
            default -> "";
        };
    }

    private static double[] state(int name) {
        return switch (name) {
            // Matrix queries always answer the identity here, whatever glLoadMatrix, glTranslate
            // or glMultMatrix did, while OpenGL returns the current matrix.
            case GL.GL_MODELVIEW_MATRIX, GL.GL_PROJECTION_MATRIX, GL.GL_TEXTURE_MATRIX,
                    GL.GL_TRANSPOSE_MODELVIEW_MATRIX, GL.GL_TRANSPOSE_PROJECTION_MATRIX,
                    GL.GL_TRANSPOSE_TEXTURE_MATRIX ->
                new double[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
            // The viewport always reads 0, 0, 800, 600 here, while OpenGL returns what glViewport
            // last set.
            case GL.GL_VIEWPORT, GL.GL_SCISSOR_BOX -> new double[] {0, 0, 800, 600};
            case GL.GL_MAX_VIEWPORT_DIMS -> new double[] {4096, 4096};
            case GL.GL_MAX_TEXTURE_SIZE, GL.GL_MAX_CUBE_MAP_TEXTURE_SIZE,
                    GL.GL_MAX_RENDERBUFFER_SIZE_EXT, GL.GL_MAX_RECTANGLE_TEXTURE_SIZE_ARB -> new double[] {4096};
            case GL.GL_MAX_3D_TEXTURE_SIZE -> new double[] {512};
            case GL.GL_MAX_ELEMENTS_VERTICES, GL.GL_MAX_ELEMENTS_INDICES -> new double[] {65536};
            case GL.GL_MAX_VERTEX_UNIFORM_COMPONENTS, GL.GL_MAX_FRAGMENT_UNIFORM_COMPONENTS -> new double[] {1024};
            case GL.GL_MAX_MODELVIEW_STACK_DEPTH, GL.GL_MAX_VARYING_FLOATS -> new double[] {32};
            case GL.GL_MAX_TEXTURE_IMAGE_UNITS, GL.GL_MAX_VERTEX_ATTRIBS, GL.GL_MAX_ATTRIB_STACK_DEPTH,
                    GL.GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT -> new double[] {16};
            case GL.GL_MAX_TEXTURE_UNITS, GL.GL_MAX_TEXTURE_COORDS, GL.GL_MAX_LIGHTS,
                    GL.GL_RED_BITS, GL.GL_GREEN_BITS, GL.GL_BLUE_BITS, GL.GL_ALPHA_BITS,
                    GL.GL_STENCIL_BITS -> new double[] {8};
            case GL.GL_MAX_CLIP_PLANES -> new double[] {6};
            case GL.GL_MAX_SAMPLES_EXT, GL.GL_MAX_COLOR_ATTACHMENTS_EXT, GL.GL_MAX_DRAW_BUFFERS,
                    GL.GL_MAX_PROJECTION_STACK_DEPTH, GL.GL_MAX_TEXTURE_STACK_DEPTH, GL.GL_SAMPLES,
                    GL.GL_PACK_ALIGNMENT, GL.GL_UNPACK_ALIGNMENT -> new double[] {4};
            case GL.GL_DEPTH_BITS -> new double[] {24};
            case GL.GL_DOUBLEBUFFER, GL.GL_SAMPLE_BUFFERS,
                    GL.GL_TEXTURE_WIDTH, GL.GL_TEXTURE_HEIGHT, GL.GL_TEXTURE_DEPTH -> new double[] {1};
            // Any other query answers 0 here, for example GL_TEXTURE_BINDING_2D after
            // glBindTexture, where OpenGL reports the bound texture name.
            default -> new double[] {0};
        };
    }

    /** Writes values into an int[], float[], double[] (from offset) or a buffer (from its position). */
    private static void fill(Object dest, int offset, double[] values) {
        for (int i = 0; i < values.length; i++) {
            if (dest instanceof int[] a && offset + i < a.length) {
                a[offset + i] = (int) values[i];
            } else if (dest instanceof float[] a && offset + i < a.length) {
                a[offset + i] = (float) values[i];
            } else if (dest instanceof double[] a && offset + i < a.length) {
                a[offset + i] = values[i];
            } else if (dest instanceof IntBuffer b && i < b.remaining()) {
                b.put(b.position() + i, (int) values[i]);
            } else if (dest instanceof FloatBuffer b && i < b.remaining()) {
                b.put(b.position() + i, (float) values[i]);
            } else if (dest instanceof DoubleBuffer b && i < b.remaining()) {
                b.put(b.position() + i, values[i]);
            }
        }
    }
}
