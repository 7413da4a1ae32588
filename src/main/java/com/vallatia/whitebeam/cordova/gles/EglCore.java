package com.vallatia.whitebeam.cordova.gles;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.util.Log;
import android.view.Surface;

/**
 * Core EGL state (display, context, config).
 * <p>
 * The EGLContext must only be attached to one thread at a time.  This class is not thread-safe.
 */
public final class EglCore {

	private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
	private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
	private EGLConfig eglConfig = null;
	private int eglVersion = -1;

	private EglCore(byte i) {
		eglInit(EGL14.EGL_NO_CONTEXT);

		int[] value = new int[1];
		EGL14.eglQueryContext(eglDisplay, eglContext, EGL14.EGL_CONTEXT_CLIENT_VERSION, value, 0);
	}

	public EglCore() {
		this((byte)0);
	}

	// Initializes EGL display & context
	private void eglInit(EGLContext eglSharedContext) {
		// One initialization per instance; every eglInitialize needs a matching eglTerminate in
		// release().
		if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
			throw new RuntimeException("EGL already set up");
		}

		// Whatever is passed, the context is created unshared.
		eglSharedContext = EGL14.EGL_NO_CONTEXT;

		eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
			throw new RuntimeException("unable to get EGL14 display");
		}
		int[] version = new int[2];
		// version[0] receives the major and version[1] the minor EGL version.
		if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
			eglDisplay = null;
			throw new RuntimeException("unable to initialize EGL14");
		}

		// Create a GLES 2 context
		if (eglContext == EGL14.EGL_NO_CONTEXT) {
			EGLConfig config = getEGLConfig();
			if (config == null) {
				throw new RuntimeException("Unable to find a suitable EGLConfig");
			}

			// Requests an OpenGL ES 2 context; the attribute list ends at EGL_NONE.
			EGLContext context = EGL14.eglCreateContext(eglDisplay, config,
					eglSharedContext, new int[] {
							EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
							EGL14.EGL_NONE }, 0);

			// Throws on any EGL error, so config, context and version are stored only after a
			// successful creation.
			checkEglError("eglCreateContext");

			this.eglConfig = config;
			this.eglContext = context;
			this.eglVersion = 2;
		}

	}

	/**
	 * Asks for an RGBA 8888 config with ES 2 rendering and takes the first match. Returns null if
	 * the call fails, and also if it succeeds with no match, since configs[0] stays null.
	 */
	private EGLConfig getEGLConfig() {
		EGLConfig config = null;

			int renderableType = EGL14.EGL_OPENGL_ES2_BIT;

			// EGL stops reading at the first EGL_NONE, so the entries after it are ignored.
			int[] attribList = {
					EGL14.EGL_RED_SIZE, 8,
					EGL14.EGL_GREEN_SIZE, 8,
					EGL14.EGL_BLUE_SIZE, 8,
					EGL14.EGL_ALPHA_SIZE, 8,
					EGL14.EGL_RENDERABLE_TYPE, renderableType,
					EGL14.EGL_NONE, 0,
					EGL14.EGL_NONE
			};
			EGLConfig[] configs = new EGLConfig[1];
			int[] numConfigs = new int[1];
			if (!EGL14.eglChooseConfig(eglDisplay, attribList, 0, configs, 0, configs.length,
					numConfigs, 0)) {
				Log.w("Grafika", "unable to find RGB8888 / " +  2 + " EGLConfig");
				return config;
			}
			config = configs[0];


		return config;
	}

	/**
	 * Discards all resources held by this class, notably the EGL context.  This must be
	 * called from the thread where the context was created.
	 * <p>
	 * On completion, no context will be current.
	 */
	public void release() {
		if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
			// Android is unusual in that it uses a reference-counted EGLDisplay.  So for
			// every eglInitialize() we need an eglTerminate().
			EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
					EGL14.EGL_NO_CONTEXT);
			// The context is made non-current first, then destroyed; after that the thread is
			// released and the display terminated.
			EGL14.eglDestroyContext(eglDisplay, eglContext);
			EGL14.eglReleaseThread();
			EGL14.eglTerminate(eglDisplay);
		}

		// Reset on every call, so a second release() skips the EGL calls.
		eglDisplay = EGL14.EGL_NO_DISPLAY;
		eglContext = EGL14.EGL_NO_CONTEXT;
		eglConfig = null;
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
				// We're limited here -- finalizers don't run on the thread that holds
				// the EGL state, so if a surface or context is still current on another
				// thread we can't fully release it here.  Exceptions thrown from here
				// are quietly discarded.  Complain in the log file.
				Log.w("Grafika", "WARNING: EglCore was not explicitly released -- state may be leaked");
				release();
			}
		} finally {
			super.finalize();
		}
	}

	/**
	 * Destroys the specified surface.  Note the EGLSurface won't actually be destroyed if it's
	 * still current in a context.
	 */
	public void destroySurface(EGLSurface eglSurface) {
		EGL14.eglDestroySurface(eglDisplay, eglSurface);
	}

	/**
	 * Creates an EGL surface associated with a Surface.
	 */
	public EGLSurface createWindowSurface(Object surface) {
		// Only Surface or SurfaceTexture are accepted; anything else throws before EGL is touched.
		if (!(surface instanceof Surface) && !(surface instanceof SurfaceTexture)) {
			throw new RuntimeException("invalid surface: " + surface);
		}

		// Create a window surface, and attach it to the Surface we received.
		int[] surfaceAttribs = {
				EGL14.EGL_NONE
		};
		// Uses the same config as the context, so the surface can be made current with it.
		EGLSurface eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surface,
				surfaceAttribs, 0);
		checkEglError("eglCreateWindowSurface");
		if (eglSurface == null) {
			throw new RuntimeException("surface was null");
		}
		return eglSurface;
	}

	/**
	 * Makes our EGL context and surface current.
	 */
	public void makeCurrent(EGLSurface eglSurface) {
		// The same surface serves for both drawing and reading.
		if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
			throw new RuntimeException("eglMakeCurrent failed");
		}
	}

	/**
	 * Calls eglSwapBuffers.  Use this to "publish" the current frame.
	 *
	 * @return false on failure
	 */
	public boolean swapBuffers(EGLSurface eglSurface) {
		// Reports failure through the return value instead of throwing.
		return EGL14.eglSwapBuffers(eglDisplay, eglSurface);
	}


	/**
	 * Checks for EGL errors.
	 */
	private static void checkEglError(String msg) {
		int error;
		// eglGetError returns the last error of the calling thread and resets it to EGL_SUCCESS.
		if ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS) {
			throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
		}
	}
}
