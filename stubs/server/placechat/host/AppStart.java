// The app's start under Robolectric (its host here): starts the replacement server, launches the launcher
// activity through the manifest's intent with the real application class, runs the device for a while, and
// prints the screen (activity, visible texts) and writes a PNG of it. Run: see README ("Start the app").
package placechat.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import placechat.server.PlaceChatServer;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        long seconds = Long.parseLong(System.getProperty("placechat.seconds", "10"));
        PlaceChatServer server = new PlaceChatServer();
        server.start();
        PlaceChatServer.configureTwitter4j();
        DeviceHost host = new DeviceHost();
        host.launch();
        host.run(seconds * 1000);
        Activity top = host.top();
        System.out.println("ON SCREEN: " + (top == null ? "nothing" : top.getClass().getName()));
        if (top == null) return;
        View root = top.getWindow().getDecorView();
        for (String text : visibleTexts(root, new ArrayList<String>())) System.out.println("  TEXT: " + text);
        com.pritelio.placechat.release.services.OnlineService online =
                host.service(com.pritelio.placechat.release.services.OnlineService.class);
        System.out.println("SERVER: " + server.getBaseUrl() + ", app connected: " + (online != null && online.getConnect())
                + ", users registered: " + server.getState().getUsers().size());
        File png = new File(System.getProperty("placechat.png", "target/placechat-screen.png"));
        writePng(root, png);
        System.out.println("SCREEN PNG: " + png.getAbsolutePath());
    }

    static List<String> visibleTexts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) visibleTexts(g.getChildAt(i), out);
        }
        return out;
    }

    static void writePng(View root, File png) throws Exception {
        int w = 480, h = 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
