package com.vallatia.whitebeam.cordova.gles;

import android.view.Surface;

/**
 *
 * EGL window surface.
 * <p>
 * It's good practice to explicitly release() the surface, preferably from a "finally" block.
 */
public class WindowSurface extends EglSurfaceBase {
	private Surface surface;
	private boolean releaseOnDestroy;

	/**
	 * Associates an EGL surface with the native window surface.
	 * <p>
	 * The Surface itself is not released when release() is called.
	 */
	public WindowSurface(EglCore eglCore, Surface surface) {
		super(eglCore);
		// Created before the field is set, so if creation throws, no Surface is held.
		createSurface(surface);
		this.surface = surface;
		// Always false here, so release() never releases the Surface and the caller keeps
		// ownership of it.
		releaseOnDestroy = false;
	}

	/**
	 * Releases any resources associated with the EGL surface (and, if configured
	 * to do so, with the Surface as well).
	 * <p>
	 * Does not require that the surface's EGL context be current.
	 */
	public final void release() {
		releaseSurface();
		if (surface != null) {
			if (releaseOnDestroy) {
				surface.release();
			}
			// Cleared so that a second release() skips the Surface handling;
			// releaseSurface() still runs again.
			surface = null;
		}
	}
}
