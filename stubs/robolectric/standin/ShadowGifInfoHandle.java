/*
 * Stand-in for android-gif-drawable's native GIF decoder (GifInfoHandle): decodes the frames with
 * javax.imageio and hands them to GifDrawable as ARGB pixels.
 */
package standin;

import android.graphics.Bitmap;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.w3c.dom.Node;

@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
public class ShadowGifInfoHandle {
    static final class Gif {
        int width, height, current;
        final List<int[]> frames = new ArrayList<>();
        final List<Integer> delays = new ArrayList<>();
    }

    static final Map<Long, Gif> GIFS = new ConcurrentHashMap<>();
    static final AtomicLong NEXT = new AtomicLong(1);

    /**
     * The decoder's answer to data that is no GIF (giflib's "not a GIF file"): GifImageView then
     * shows the resource as an ordinary drawable.
     */
    static IOException notGif() {
        try {
            Constructor<?> constructor = Class.forName("pl.droidsonroids.gif.GifIOException", true,
                    ShadowGifInfoHandle.class.getClassLoader()).getDeclaredConstructor(int.class, String.class);
            constructor.setAccessible(true);
            return (IOException) constructor.newInstance(103, "not a GIF");
        } catch (ReflectiveOperationException e) {
            return new IOException("not a GIF", e);
        }
    }

    static long decode(byte[] data) throws IOException {
        if (data.length < 3 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
            throw notGif();
        }
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(in, false);
            Gif gif = new Gif();
            Node screen = child(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
            gif.width = Integer.parseInt(attr(screen, "logicalScreenWidth"));
            gif.height = Integer.parseInt(attr(screen, "logicalScreenHeight"));
            BufferedImage canvas = new BufferedImage(gif.width, gif.height, BufferedImage.TYPE_INT_ARGB);
            // Each frame is drawn over the previous ones on one canvas, and the disposal method in
            // the frame's metadata is not applied, unlike the library's native decoder.
            for (int i = 0, n = reader.getNumImages(true); i < n; i++) {
                Node root = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                Node descriptor = child(root, "ImageDescriptor");
                Node control = child(root, "GraphicControlExtension");
                Graphics2D g = canvas.createGraphics();
                g.drawImage(reader.read(i), Integer.parseInt(attr(descriptor, "imageLeftPosition")),
                        Integer.parseInt(attr(descriptor, "imageTopPosition")), null);
                g.dispose();
                gif.frames.add(canvas.getRGB(0, 0, gif.width, gif.height, null, 0, gif.width));
                gif.delays.add(control == null ? 100 : Math.max(20, Integer.parseInt(attr(control, "delayTime")) * 10));
            }
            long handle = NEXT.getAndIncrement();
            GIFS.put(handle, gif);
            return handle;
        } catch (Exception e) {
            // Malformed data that passes the header check gives a RuntimeException here, where the
            // library reports a GifIOException.
            throw new RuntimeException("GIF decode failed", e);
        }
    }

    static Node child(Node node, String name) {
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeName().equals(name)) {
                return c;
            }
        }
        return null;
    }

    static String attr(Node node, String name) {
        return node.getAttributes().getNamedItem(name).getNodeValue();
    }

    static void draw(Gif gif, int index, Bitmap bitmap) {
        gif.current = index;
        bitmap.setPixels(gif.frames.get(index), 0, gif.width, 0, 0, gif.width, gif.height);
    }

    @Implementation protected static long openFile(String path) throws Exception { return decode(Files.readAllBytes(new File(path).toPath())); }
    @Implementation protected static long openByteArray(byte[] bytes) throws IOException { return decode(bytes); }
    /**
     * This always fails as not a GIF, where the library would decode from the file descriptor.
     */
    @Implementation protected static long openNativeFileDescriptor(int fd, long offset) throws IOException { throw notGif(); }
    @Implementation protected static long openStream(InputStream stream) throws Exception { return decode(stream.readAllBytes()); }
    @Implementation protected static int getWidth(long handle) { return GIFS.get(handle).width; }
    @Implementation protected static int getHeight(long handle) { return GIFS.get(handle).height; }
    @Implementation protected static int getNumberOfFrames(long handle) { return GIFS.get(handle).frames.size(); }
    @Implementation protected static int getFrameDuration(long handle, int index) { return GIFS.get(handle).delays.get(index); }
    @Implementation protected static int getDuration(long handle) { return GIFS.get(handle).delays.stream().mapToInt(Integer::intValue).sum(); }
    /**
     * These answers are fixed: no GIF counts as opaque, the loop count is 0, no error is reported
     * and the animation never completes, whereas the library takes these from the file and from
     * playback.
     */
    @Implementation protected static boolean isOpaque(long handle) { return false; }
    @Implementation protected static int getLoopCount(long handle) { return 0; }
    @Implementation protected static int getNativeErrorCode(long handle) { return 0; }
    @Implementation protected static int getCurrentFrameIndex(long handle) { return GIFS.get(handle).current; }
    @Implementation protected static boolean isAnimationCompleted(long handle) { return false; }
    @Implementation protected static boolean reset(long handle) { GIFS.get(handle).current = 0; return true; }
    @Implementation protected static void free(long handle) { GIFS.remove(handle); }
    @Implementation protected static void seekToFrame(long handle, int index, Bitmap bitmap) { draw(GIFS.get(handle), index, bitmap); }

    @Implementation
    protected static long renderFrame(long handle, Bitmap bitmap) {
        Gif gif = GIFS.get(handle);
        int index = (gif.current + 1) % gif.frames.size();
        draw(gif, index, bitmap);
        return gif.delays.get(index);
    }
}
