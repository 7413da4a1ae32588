package com.vallatia.whitebeam.cordova.gles;

import android.annotation.SuppressLint;
import android.opengl.EGL14;
import android.opengl.EGLSurface;

/**
 *
 * Common base class for EGL surfaces.
 * <p>
 * There can be multiple surfaces associated with a single context.
 */
@SuppressLint("NewApi")
public class EglSurfaceBase {

	protected EglCore eglCore;
	private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
	private int cachedWidth = -1;
	private int cachedHeight = -1;

	/**
	 * Binds this surface to the given EglCore.
	 */
	protected EglSurfaceBase(EglCore eglCore) {
		this.eglCore = eglCore;
	}

	/**
	 * Creates a window surface.
	 * 
	 * @param surface
	 *            May be a Surface or SurfaceTexture.
	 */
	public final void createSurface(Object surface) {
		// One EGL surface per object; releaseSurface() must come before creating another.
		if (eglSurface != EGL14.EGL_NO_SURFACE) {
			throw new IllegalStateException("surface already created");
		}

		eglSurface = eglCore.createWindowSurface(surface);
	}

	/**
	 * Release the EGL surface.
	 */
	public final void releaseSurface() {
		// Afterwards createSurface() may be called again, and the cached size is back to its
		// initial -1 values.
		eglCore.destroySurface(eglSurface);
		eglSurface = EGL14.EGL_NO_SURFACE;
		cachedGeometry(-1, -1);
	}

	/**
	 * Stores the width and height of surface.
	 */
	private void cachedGeometry(int width, int height) {
		cachedHeight = height;
		cachedWidth = width;
	}


	/**
	 * Makes our EGL context and surface current.
	 */
	public final void makeCurrent() {
		eglCore.makeCurrent(eglSurface);
	}


	/**
	 * Calls eglSwapBuffers. Use this to "publish" the current frame.
	 * 
	 * @return false on failure
	 */
	public final boolean swapBuffers() {
		return eglCore.swapBuffers(eglSurface);
	}
}
