/*
 * Stand-in for the camera device: Robolectric's camera hands takePicture's callbacks no bytes; this
 * one gives the JPEG callback a real JPEG of the picture size (a plain scene drawn here).
 */
package standin;

import android.hardware.Camera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {
    @RealObject
    private Camera mCamera;

    /**
     * Calls the callbacks at once on the caller's thread, unlike Android's Camera, which delivers
     * them later through its event handler. The JPEG holds a drawn scene, not a capture.
     */
    @Override
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        if (raw != null) {
            raw.onPictureTaken(null, mCamera);
        }
        if (jpeg != null) {
            Camera.Size size = mCamera.getParameters().getPictureSize();
            BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(0x4FC3F7));
            g.fillRect(0, 0, size.width, size.height);
            g.setColor(new Color(0xFF7043));
            g.fillOval(size.width / 4, size.height / 4, size.width / 2, size.height / 2);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "jpg", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            jpeg.onPictureTaken(out.toByteArray(), mCamera);
        }
    }
}
