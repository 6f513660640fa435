/*
 * Checks the gallery under Robolectric. One test compares the grid's span count and the adapter's
 * items with CallModel.getData(). The other swaps in two image addresses, one served by a local
 * HttpServer and one on a port with no listener, then reads the pixels Glide leaves in each cell.
 * Both wait through NetworkSpeedActivityTest.idleUntil.
 */
package tai.mengzhu.circle.activty;

import static org.junit.Assert.assertEquals;
import static tai.mengzhu.circle.activty.NetworkSpeedActivityTest.idleUntil;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.Request;
import com.moni.dihua.jiqi.R;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tai.mengzhu.circle.adapter.Tab2xcAdapter;
import tai.mengzhu.circle.entity.CallModel;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    @Test
    public void listsTheTenGivenImagesInTwoColumns() {
        RecyclerView list = Robolectric.buildActivity(GalleryActivity.class).setup().get().findViewById(R.id.list);

        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        List<CallModel> items = ((Tab2xcAdapter) list.getAdapter()).getData();
        // The loop then checks each item's image field in order against the source list.
        assertEquals(10, items.size());
        for (int i = 0; i < 10; i++) {
            assertEquals(CallModel.getData().get(i).img, items.get(i).img);
        }
    }

    @Test
    public void servedImageReplacesThePlaceholderAndAnUnreachableOneKeepsIt() throws Exception {
        RecyclerView list = Robolectric.buildActivity(GalleryActivity.class).setup().get().findViewById(R.id.list);
        // An image of the cell's own size, which Glide shows as it is, with no transformation to draw.
        BufferedImage red = new BufferedImage(list.getChildAt(0).getWidth(), list.getChildAt(0).getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics graphics = red.getGraphics();
        graphics.setColor(java.awt.Color.RED);
        graphics.fillRect(0, 0, red.getWidth(), red.getHeight());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(red, "png", png);
        // Port 0 lets the system choose a free port, which getAddress() reads back when the first
        // URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/red.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        int closedPort;
        // Binding port 0 and closing the socket at once yields a port that was just free and now
        // has nothing listening, so that load is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }

        ((Tab2xcAdapter) list.getAdapter()).setList(Arrays.asList(
                new CallModel("http://127.0.0.1:" + server.getAddress().getPort() + "/red.png"),
                new CallModel("http://127.0.0.1:" + closedPort + "/none.png")));
        // Glide keeps each cell's request in a view tag. Both requests must have finished, not
        // merely started, before pixels are read and before the server is stopped.
        idleUntil(() -> list.getChildCount() == 2 && !request(list, 0).isRunning() && !request(list, 1).isRunning());
        server.stop(0);

        assertEquals(Color.RED, centreColour(list, 0));
        // The unreachable cell is expected to keep the launcher icon, so its centre is compared
        // with that icon's pixel at (24, 24).
        int placeholder = ((BitmapDrawable) list.getContext().getDrawable(R.mipmap.ic_launcher)).getBitmap().getPixel(24, 24);
        assertEquals(placeholder, centreColour(list, 1));
    }

    private static Request request(RecyclerView list, int position) {
        // Glide's custom view target stores its request on the cell view under this tag id.
        return (Request) list.getChildAt(position).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
    }

    private static int centreColour(RecyclerView list, int position) {
        // Each cell's root view is cast straight to an ImageView holding a BitmapDrawable. For a
        // 300×300 bitmap, this reads pixel (150, 150).
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) list.getChildAt(position)).getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }
}
