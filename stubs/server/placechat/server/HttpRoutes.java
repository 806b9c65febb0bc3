// Replacement server for the app's backend: plain HTTP routes (uploads, images, resize, coordinates, analytics, sticker zips).
package placechat.server;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.body.AsyncHttpRequestBody;
import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.koushikdutta.async.http.body.Part;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The HTTP side of the backend on the same port as socket.io:
 * POST /upload?...&token=T (multipart part "file") hands the bytes to the state, which announces them;
 * GET /files/... serves stored images (also the "B" big variant and Twitter's _normal/_bigger names);
 * GET /resize?size=N&url=U (or foto=U, foto_blur=U) serves the original of U;
 * GET /coords?_id&lat&lon&gmt updates a user's location; POST /analytics answers {};
 * GET /stickers/SET_N.zip and /stickers/SET/FILE serve generated sticker sets.
 */
public class HttpRoutes {

    public static final String[] STICKER_SET_FILES = {"icon_normal.png", "icon_selected.png", "prodicon.png",
            "prodscreen.png", "sticker_1.png", "sticker_2.png", "sticker_3.png", "sticker_4.png"};

    private final PlaceChatState state;
    private final List<Map<String, String>> analytics = new ArrayList<Map<String, String>>();

    public HttpRoutes(PlaceChatState state) {
        this.state = state;
    }

    public void register(AsyncHttpServer http) {
        http.get("/files/.+", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                serveFile(request.getPath(), response);
            }
        });
        http.get("/resize/?", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                // The size query parameter is never read, so every requested size gets the stored
                // original bytes unscaled.
                Multimap q = request.getQuery();
                String url = q.getString("url");
                if (url == null || url.length() == 0) {
                    url = q.getString("foto");
                }
                if (url == null || url.length() == 0) {
                    url = q.getString("foto_blur");
                }
                String base = state.getBaseUrl();
                if (url == null || !url.startsWith(base + "/")) {
                    notFound(response);
                    return;
                }
                String path = url.substring(base.length());
                int query = path.indexOf('?');
                serveFile(query >= 0 ? path.substring(0, query) : path, response);
            }
        });
        http.post("/upload/?", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                upload(request, response);
            }
        });
        http.get("/coords/?", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                // The gmt parameter is never read; only _id, lat and lon reach the state.
                Multimap q = request.getQuery();
                double lat;
                double lon;
                try {
                    lat = Double.parseDouble(q.getString("lat"));
                    lon = Double.parseDouble(q.getString("lon"));
                } catch (RuntimeException e) {
                    response.code(400);
                    response.send("application/json", "{\"bool\":false,\"info\":\"lat and lon must be numbers\"}");
                    return;
                }
                boolean known = state.updateLocation(q.getString("_id"), lat, lon);
                if (!known) {
                    response.code(404);
                }
                response.send("application/json", "{\"bool\":" + known + "}");
            }
        });
        http.post("/analytics/?", new HttpServerRequestCallback() {
            @Override
            public void onRequest(final AsyncHttpServerRequest request, final AsyncHttpServerResponse response) {
                whenBodyRead(request, new Runnable() {
                    @Override
                    public void run() {
                        Map<String, String> fields = new LinkedHashMap<String, String>();
                        Object body = request.getBody() == null ? null : request.getBody().get();
                        if (body instanceof Multimap) {
                            for (Map.Entry<String, List<String>> e : ((Multimap) body).entrySet()) {
                                fields.put(e.getKey(), e.getValue().isEmpty() ? "" : e.getValue().get(0));
                            }
                        }
                        synchronized (analytics) {
                            analytics.add(fields);
                        }
                        response.send("application/json", "{}");
                    }
                });
            }
        });
        http.get("/stickers/[^/]+\\.zip", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                // Only the text before the last underscore picks the set; the rest of the zip name
                // is ignored, so SET_1.zip and SET_9.zip give the same archive.
                String file = request.getPath().substring("/stickers/".length());
                int underscore = file.lastIndexOf('_');
                String set = underscore > 0 ? file.substring(0, underscore) : "";
                if (!isStickerSet(set)) {
                    notFound(response);
                    return;
                }
                sendBytes(response, stickerZip(set), "application/zip");
            }
        });
        http.get("/stickers/[^/]+/[^/]+", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                String[] parts = request.getPath().substring("/stickers/".length()).split("/");
                if (!isStickerSet(parts[0])) {
                    notFound(response);
                    return;
                }
                // Any file name within a known set is answered with a generated PNG, whether or
                // not it is listed in STICKER_SET_FILES.
                sendBytes(response, stickerPng(parts[0], parts[1]), "image/png");
            }
        });
    }

    /** What the analytics POSTs carried, oldest first. */
    public List<Map<String, String>> getAnalyticsEvents() {
        synchronized (analytics) {
            return new ArrayList<Map<String, String>>(analytics);
        }
    }

    private boolean isStickerSet(String set) {
        for (PlaceChatState.Product p : state.getProducts()) {
            if (p.id.equals(set) && p.type.endsWith("sticker")) {
                return true;
            }
        }
        return false;
    }

    private void serveFile(String path, AsyncHttpServerResponse response) {
        PlaceChatState.Blob blob = findFile(path);
        if (blob == null) {
            notFound(response);
            return;
        }
        sendBytes(response, blob.bytes, blob.contentType);
    }

    /** The path itself, else its "B" big variant's original, else the name without _normal/_bigger. */
    PlaceChatState.Blob findFile(String path) {
        PlaceChatState.Blob blob = state.getFile(path);
        int slash = path.lastIndexOf('/');
        String dir = path.substring(0, slash + 1);
        String name = path.substring(slash + 1);
        if (blob == null && name.startsWith("B")) {
            blob = state.getFile(dir + name.substring(1));
        }
        if (blob == null) {
            String plain = name.replace("_normal.", ".").replace("_bigger.", ".");
            if (!plain.equals(name)) {
                blob = state.getFile(dir + plain);
            }
        }
        return blob;
    }

    private void upload(final AsyncHttpServerRequest request, final AsyncHttpServerResponse response) {
        final String token = request.getQuery().getString("token");
        AsyncHttpRequestBody body = request.getBody();
        if (!(body instanceof MultipartFormDataBody)) {
            response.code(400);
            response.send("application/json", "{\"bool\":false,\"info\":\"multipart/form-data with a file part expected\"}");
            return;
        }
        final MultipartFormDataBody multipart = (MultipartFormDataBody) body;
        final ByteArrayOutputStream file = new ByteArrayOutputStream();
        multipart.setMultipartCallback(new MultipartFormDataBody.MultipartCallback() {
            @Override
            public void onPart(Part part) {
                if (part.isFile() && file.size() == 0) {
                    multipart.setDataCallback(new DataCallback() {
                        @Override
                        public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
                            byte[] bytes = bb.getAllByteArray();
                            file.write(bytes, 0, bytes.length);
                        }
                    });
                }
            }
        });
        whenBodyRead(request, new Runnable() {
            @Override
            public void run() {
                String url = state.completeUpload(token, file.toByteArray());
                if (url == null) {
                    response.code(file.size() == 0 ? 400 : 404);
                    response.send("application/json", "{\"bool\":false,\"info\":\"unknown upload or empty file\"}");
                } else {
                    response.send("application/json", "{\"bool\":true,\"url\":\"" + url + "\"}");
                }
            }
        });
    }

    /**
     * Runs after the request body has been read. Bodies that androidasync reads fully (forms, JSON, text)
     * are already complete when the route runs; multipart and unknown bodies end later, unless cut off.
     */
    static void whenBodyRead(AsyncHttpServerRequest request, final Runnable then) {
        AsyncHttpRequestBody body = request.getBody();
        if (body == null || body.readFullyOnRequest()) {
            then.run();
            return;
        }
        boolean chunked = "chunked".equalsIgnoreCase(request.getHeaders().get("Transfer-Encoding"));
        long length = -1;
        try {
            length = Long.parseLong(request.getHeaders().get("Content-Length"));
        } catch (RuntimeException ignored) {
        }
        if (!chunked && length <= 0) {
            then.run();
            return;
        }
        request.setEndCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex == null) {
                    then.run();
                } // a body cut off midway (the client went away) gets no answer: its parts may be missing
            }
        });
    }

    static void sendBytes(AsyncHttpServerResponse response, byte[] bytes, String contentType) {
        response.setContentType(contentType);
        response.sendStream(new ByteArrayInputStream(bytes), bytes.length);
    }

    static void notFound(AsyncHttpServerResponse response) {
        response.code(404);
        response.send("text/plain", "not found");
    }

    // ------------------------------------------------------------------ generated images and zips

    static String imageExtension(byte[] b) {
        if (b.length > 4 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return "png";
        }
        if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') {
            return "gif";
        }
        return "jpg";
    }

    static int categoryColor(String category) {
        if ("food".equals(category)) {
            return 0xef6c00;
        } else if ("parks_outdoors".equals(category)) {
            return 0x2e7d32;
        } else if ("building".equals(category)) {
            return 0x546e7a;
        } else if ("travel".equals(category)) {
            return 0x0277bd;
        } else if ("nightlife".equals(category)) {
            return 0x6a1b9a;
        } else if ("education".equals(category)) {
            return 0x283593;
        } else if ("arts_entertainment".equals(category)) {
            return 0xc62828;
        } else if ("shops".equals(category)) {
            return 0xad1457;
        } else if ("event".equals(category)) {
            return 0xf9a825;
        }
        return 0x757575;
    }

    static byte[] stickerPng(String set, String file) {
        // Sticker pictures are solid-colour squares generated on each request, with the colour
        // taken from the hash of "set/file", so the same set and file always give the same bytes.
        int h = (set + "/" + file).hashCode();
        return solidPng((h ^ (h >>> 12)) & 0xffffff, file.startsWith("prodscreen") ? 160 : 72);
    }

    /** A zip of one sticker set: its icons, shop pictures and a few stickers, generated in memory. */
    static byte[] stickerZip(String set) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bytes);
            for (String name : STICKER_SET_FILES) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(stickerPng(set, name));
                zip.closeEntry();
            }
            zip.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A square PNG of one colour (8-bit RGB), written by hand: signature, IHDR, IDAT, IEND. */
    static byte[] solidPng(int rgb, int size) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < size; y++) {
                raw.write(0);
                for (int x = 0; x < size; x++) {
                    raw.write((rgb >> 16) & 0xff);
                    raw.write((rgb >> 8) & 0xff);
                    raw.write(rgb & 0xff);
                }
            }
            ByteArrayOutputStream deflated = new ByteArrayOutputStream();
            DeflaterOutputStream z = new DeflaterOutputStream(deflated, new Deflater(Deflater.BEST_COMPRESSION));
            z.write(raw.toByteArray());
            z.close();

            ByteArrayOutputStream png = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(png);
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(ihdr);
            h.writeInt(size);
            h.writeInt(size);
            h.writeByte(8);
            h.writeByte(2);
            h.writeByte(0);
            h.writeByte(0);
            h.writeByte(0);
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", deflated.toByteArray());
            chunk(out, "IEND", new byte[0]);
            out.close();
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes("US-ASCII");
        out.writeInt(data.length);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }
}
