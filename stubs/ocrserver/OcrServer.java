/*
 * STAND-IN for the OCR engine server, which cannot be had here. It recognises no images: it keeps
 * each uploaded document in a temporary folder under a new file id (fid) and reads it as UTF-8
 * text whose pages are separated by a form feed (\f). It answers the engine's REST calls that this
 * library makes: POST /ocr, POST /delete/{fid} and POST /status. It holds no licence, so /status
 * always reports Expired "True".
 */
package ocrserver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.simple.JSONObject;

public class OcrServer extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private final Path folder;
    private final AtomicInteger running = new AtomicInteger();
    private final Server server;

    /** A server on the given port; 0 takes a free one, which start() returns. */
    public OcrServer(int port) throws IOException {
        folder = Files.createTempDirectory("ocr-stand-in");
        server = new Server(port);
        ServletContextHandler context = new ServletContextHandler();
        ServletHolder holder = new ServletHolder(this);
        holder.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        context.addServlet(holder, "/*");
        server.setHandler(context);
    }

    public static void main(String[] args) throws Exception {
        OcrServer ocrServer = new OcrServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("OCR stand-in server on port " + ocrServer.start());
        ocrServer.server.join();
    }

    public int start() throws Exception {
        server.start();
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception {
        server.stop();
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String path = request.getPathInfo() == null ? "" : request.getPathInfo();
        String apiKey = request.getParameter("api_key");
        if (apiKey == null || apiKey.isEmpty()) {
            answer(response, 401, fail("api_key is required"));
        } else if (path.equals("/ocr")) {
            running.incrementAndGet();
            try {
                analyze(request, response);
            } finally {
                running.decrementAndGet();
            }
        } else if (path.startsWith("/delete/")) {
            String fid = path.substring("/delete/".length());
            JSONObject json = new JSONObject();
            Path document = document(fid);
            boolean deleted = document != null && Files.deleteIfExists(document);
            json.put("status", deleted ? "success" : "fail");
            json.put("result", fid + (deleted ? " deleted" : " not found"));
            answer(response, 200, json);
        } else if (path.equals("/status")) {
            JSONObject result = new JSONObject();
            result.put("Engine", "OCR stand-in");
            result.put("Version", "1.0");
            result.put("Expired", "True");
            result.put("Running", running.get());
            try (Stream<Path> held = Files.list(folder)) {
                result.put("Pending", held.count());
            }
            JSONObject json = new JSONObject();
            json.put("result", result);
            answer(response, 200, json);
        } else {
            answer(response, 404, fail("unknown path " + path));
        }
    }

    private void analyze(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        long begin = System.nanoTime();
        String fid;
        if ("upload".equals(request.getParameter("type"))) {
            Part image = request.getPart("image");
            if (image == null) {
                answer(response, 400, fail("image is required"));
                return;
            }
            fid = "fid-" + UUID.randomUUID();
            try (InputStream in = image.getInputStream()) {
                Files.copy(in, folder.resolve(fid), StandardCopyOption.REPLACE_EXISTING);
            }
        } else {
            fid = request.getParameter("fid");
        }
        Path document = document(fid);
        if (document == null || !Files.exists(document)) {
            answer(response, 404, fail("fid " + fid + " not found"));
            return;
        }
        String[] pages = new String(Files.readAllBytes(document), StandardCharsets.UTF_8).split("\f");
        String pageParam = request.getParameter("page_index");
        int pageIndex = pageParam == null ? 0 : Integer.parseInt(pageParam);
        if (pageIndex < 0 || pageIndex >= pages.length) {
            answer(response, 400, fail("page_index " + pageIndex + " is outside the document's " + pages.length + " pages"));
            return;
        }
        JSONObject result = new JSONObject();
        result.put("fid", fid);
        if (!"false".equalsIgnoreCase(request.getParameter("textout"))) {
            result.put("full_text", pages[pageIndex]);
        }
        result.put("total_pages", pages.length);
        result.put("page_index", pageIndex);
        result.put("dur", Math.round((System.nanoTime() - begin) / 1e6) / 1000.0);
        JSONObject json = new JSONObject();
        json.put("result", result);
        answer(response, 200, json);
    }

    /** The stored document of fid, or null for an id that names no document of this folder. */
    private Path document(String fid) {
        return fid != null && fid.matches("fid-[0-9a-f-]+") ? folder.resolve(fid) : null;
    }

    private static JSONObject fail(String reason) {
        JSONObject json = new JSONObject();
        json.put("status", "fail");
        json.put("result", reason);
        return json;
    }

    private static void answer(HttpServletResponse response, int status, JSONObject json) throws IOException {
        response.setStatus(status);
        response.setContentType("application/json;charset=UTF-8");
        response.getOutputStream().write(json.toJSONString().getBytes(StandardCharsets.UTF_8));
    }
}
