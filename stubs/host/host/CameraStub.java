package host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * The phone's camera, the host's part: Robolectric's ShadowCamera, whose takePicture hands the
 * callbacks empty data, with something in front of the lens: the JPEG callback gets a picture, a
 * 640x480 JPEG made with Bitmap.compress. The start and the tests name it in
 * {@code @Config(shadows = CameraStub.class)}.
 */
@Implements(Camera.class)
public class CameraStub extends ShadowCamera {
	@RealObject
	Camera camera;

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		super.takePicture(shutter, raw, null);
		if (jpeg != null)
			jpeg.onPictureTaken(picture(), camera);
	}

	// a light page with a dark band, as a passport photo page might look
	public static byte[] picture() {
		Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.rgb(230, 225, 210));
		for (int y = 300; y < 360; y++)
			for (int x = 40; x < 600; x++)
				b.setPixel(x, y, Color.rgb(40, 40, 90));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
