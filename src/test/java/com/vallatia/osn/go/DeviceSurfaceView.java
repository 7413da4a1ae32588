package com.vallatia.osn.go;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The device's part for a SurfaceView that Robolectric leaves out: its holder has a valid surface
 * (an image reader's, in legacy and native graphics alike) and a frame of the view's size
 * (AppDriver reports it created once the view shows). Registered in robolectric.properties.
 */
@Implements(SurfaceView.class)
public class DeviceSurfaceView extends ShadowSurfaceView {
	@RealObject
	private SurfaceView view;
	private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
		private ImageReader frames;

		@Override
		public Surface getSurface() {
			if (frames == null) {
				frames = ImageReader.newInstance(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), PixelFormat.RGBA_8888, 2);
			}
			return frames.getSurface();
		}

		@Override
		public Rect getSurfaceFrame() {
			return new Rect(0, 0, view.getWidth(), view.getHeight());
		}
	};

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Override
	public FakeSurfaceHolder getFakeSurfaceHolder() {
		return holder;
	}
}
