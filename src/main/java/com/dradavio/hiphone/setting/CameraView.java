package com.dradavio.hiphone.setting;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dradavio.hiphone.func.Common;

import java.io.IOException;

/**
 * The camera preview of SettingCamera. The camera is opened and previews while the surface
 * exists; SettingCamera takes the picture through mCamera, which is null when no camera could be
 * opened.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {
	public Camera mCamera;
	Common common = new Common();

	// constructors, for new CameraView(context) and for XML inflation
	public CameraView(Context context) {
		super(context);
		init();
	}

	public CameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CameraView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@SuppressWarnings("deprecation")
	private void init() {
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		// needed for the camera preview before Android 3.0, ignored since
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera = Camera.open();
		} catch (RuntimeException e) {
			// the camera is in use by another app or not allowed
			common.log("CameraView.java:surfaceCreated() ::: open " + e.getMessage());
			mCamera = null;
		}
		if (mCamera == null) {
			return;
		}
		try {
			// SettingCamera is fixed in portrait, the sensor is mounted landscape
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (IOException e) {
			common.log("CameraView.java:surfaceCreated() ::: preview " + e.getMessage());
			mCamera.release();
			mCamera = null;
		}
	}

	// the surface was resized: the preview is restarted on it
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera == null) {
			return;
		}
		try {
			mCamera.stopPreview();
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (IOException e) {
			common.log("CameraView.java:surfaceChanged() ::: preview " + e.getMessage());
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}
}
