// Stand-in for the USB camera (a webcam-capture driver) and a launcher that plugs it in; see the class comment.
import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.WebcamDevice;
import com.github.sarxos.webcam.WebcamDriver;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

/**
 * Stand-in for the USB camera that webcam-capture opens (there is no V4L2 device here).
 *
 * <p>A webcam-capture driver with one device, "Stand-in Camera &lt;pid&gt;". Each frame is the image file
 * given with {@code --image FILE} (or {@code -Dcamera.standin.image=FILE}) scaled to the view
 * size, or without one a painted board: a 100 px grid labelled in pixels, a marker that moves
 * with the frame number, and the frame number and time. View sizes: 640x480, 1280x720,
 * 1920x1080 (more can be added as custom view sizes).
 *
 * <p>Launcher: sets this driver with {@code Webcam.setDriver}, then runs the server's main, or
 * the main of the class named first among the remaining arguments:
 * <pre>java -cp "target/classes:target/lib/*:stubs" stubs/camera/CameraLauncher.java [--image FILE] [MainClass [args]]</pre>
 */
public class CameraLauncher {
    public static void main(String[] args) throws Exception {
        List<String> rest = new ArrayList<>(Arrays.asList(args));
        String image = System.getProperty("camera.standin.image");
        if (rest.size() >= 2 && rest.get(0).equals("--image")) {
            image = rest.get(1);
            rest = rest.subList(2, rest.size());
        }
        Webcam.setDriver(driver(image));
        String mainClass = rest.isEmpty() ? "com.lanverio.driver.websocket.WebSocketServer" : rest.remove(0);
        Class.forName(mainClass).getMethod("main", String[].class).invoke(null, (Object) rest.toArray(new String[0]));
    }

    /** The driver, serving the image at {@code imagePath}, or the painted board when null. */
    public static WebcamDriver driver(String imagePath) throws IOException {
        BufferedImage source = null;
        if (imagePath != null && !imagePath.isBlank()) {
            source = ImageIO.read(new File(imagePath));
            if (source == null) {
                throw new IOException("Not an image: " + imagePath);
            }
        }
        Device device = new Device(source);
        return new WebcamDriver() {
            @Override
            public List<WebcamDevice> getDevices() {
                return List.of(device);
            }

            /** Its methods are synchronized; like the macOS NativeDriver, calls run on the caller's thread. */
            @Override
            public boolean isThreadSafe() {
                return true;
            }
        };
    }

    /** The one camera: frames at the view size set while it was closed. */
    static final class Device implements WebcamDevice {
        private static final Dimension[] SIZES = {
                new Dimension(640, 480), new Dimension(1280, 720), new Dimension(1920, 1080)};
        private final BufferedImage source;
        private final AtomicLong frames = new AtomicLong();
        private volatile Dimension size = SIZES[0];
        private volatile boolean open;
        private BufferedImage base;

        Device(BufferedImage source) {
            this.source = source;
        }

        @Override
        public String getName() {
            // The pid keeps webcam-capture's lock file (per name, in java.io.tmpdir) apart between runs.
            return "Stand-in Camera " + ProcessHandle.current().pid();
        }

        @Override
        public Dimension[] getResolutions() {
            // The list is fixed at three sizes, whereas a webcam-capture device backed by real
            // hardware reports the resolutions that the camera itself supports.
            return SIZES.clone();
        }

        @Override
        public Dimension getResolution() {
            return size;
        }

        @Override
        public void setResolution(Dimension size) {
            if (open) {
                throw new IllegalStateException("Cannot change the resolution of an open camera");
            }
            this.size = new Dimension(size);
        }

        @Override
        public synchronized void open() {
            base = new BufferedImage(size.width, size.height, BufferedImage.TYPE_3BYTE_BGR);
            Graphics2D g = base.createGraphics();
            if (source != null) {
                g.drawImage(source, 0, 0, size.width, size.height, null);
            } else {
                paintBoard(g, size.width, size.height);
            }
            g.dispose();
            open = true;
        }

        private static void paintBoard(Graphics2D g, int w, int h) {
            g.setColor(new Color(222, 196, 150));
            g.fillRect(0, 0, w, h);
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(10, h / 60)));
            for (int x = 0; x < w; x += 100) {
                g.setColor(new Color(120, 90, 50));
                g.drawLine(x, 0, x, h);
                g.drawString(String.valueOf(x), x + 3, 14);
            }
            for (int y = 0; y < h; y += 100) {
                g.drawLine(0, y, w, y);
                g.drawString(String.valueOf(y), 3, y + 14);
            }
        }

        /** A copy of the base frame; the painted board gets a moving marker and the frame number. */
        @Override
        public synchronized BufferedImage getImage() {
            if (!open) {
                return null;
            }
            long n = frames.incrementAndGet();
            int w = size.width;
            int h = size.height;
            // Unlike a real camera device, nothing is captured here: every frame is a new copy of
            // the base image that open() rendered once from the file or the board, and only the
            // painted board gets a per-frame overlay.
            BufferedImage frame = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
            Graphics2D g = frame.createGraphics();
            g.drawImage(base, 0, 0, null);
            if (source == null) {
                int r = h / 12;
                int cx = (int) (r + (n * 7) % (w - 2 * r));
                g.setColor(new Color(40, 90, 200));
                g.fillOval(cx - r, h / 2 - r, 2 * r, 2 * r);
                g.setStroke(new BasicStroke(3));
                g.setColor(Color.BLACK);
                g.drawRect(w / 4, h / 4, w / 2, h / 2);
                g.setColor(Color.WHITE);
                g.fillRect(w - 330, h - 60, 320, 50);
                g.setColor(Color.BLACK);
                g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 24));
                g.drawString(String.format("frame %d  %tT", n, System.currentTimeMillis()), w - 320, h - 27);
            }
            g.dispose();
            return frame;
        }

        @Override
        public synchronized void close() {
            open = false;
            base = null;
        }

        @Override
        public void dispose() {
            close();
        }

        @Override
        public boolean isOpen() {
            return open;
        }
    }
}
