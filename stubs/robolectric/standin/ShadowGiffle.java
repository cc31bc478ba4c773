/*
 * Stand-in for the gifflen native encoder behind thirdpart.Giffle: writes a real animated GIF with
 * javax.imageio. Init(file, width, height, colours, quality, delayMs) opens it and returns 0,
 * AddFrame takes width x height ARGB pixels, Close finishes the file. After a failed Init the other
 * two do nothing.
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.welvatia.photoeditor.thirdpart.Giffle", isInAndroidSdk = false)
public class ShadowGiffle {
    private ImageWriter mWriter;
    private ImageOutputStream mOut;
    private int mWidth, mHeight, mDelayMs;

    @Implementation
    protected static void __staticInitializer__() {
    }

    /**
     * Colours and quality are ignored; ImageIO's GIF writer picks each frame's palette itself.
     */
    @Implementation
    protected int Init(String outfile, int width, int height, int colours, int quality, int delayMs) {
        try {
            mWidth = width;
            mHeight = height;
            mDelayMs = delayMs;
            mOut = ImageIO.createImageOutputStream(new File(outfile));
            mWriter = ImageIO.getImageWritersByFormatName("gif").next();
            mWriter.setOutput(mOut);
            mWriter.prepareWriteSequence(null);
            return 0;
        } catch (IOException | RuntimeException e) {
            mOut = null;
            return -1;
        }
    }

    @Implementation
    protected int AddFrame(int[] pixels) {
        if (mOut == null) {
            return -1;
        }
        try {
            BufferedImage frame = new BufferedImage(mWidth, mHeight, BufferedImage.TYPE_INT_RGB);
            frame.setRGB(0, 0, mWidth, mHeight, pixels, 0, mWidth);
            IIOMetadata metadata = mWriter.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frame), null);
            String format = metadata.getNativeMetadataFormatName();
            IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
            IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
            control.setAttribute("delayTime", String.valueOf(mDelayMs / 10));
            control.setAttribute("disposalMethod", "none");
            metadata.setFromTree(format, root);
            mWriter.writeToSequence(new IIOImage(frame, null, metadata), null);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected void Close() {
        if (mOut == null) {
            return;
        }
        try {
            mWriter.endWriteSequence();
            mOut.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
