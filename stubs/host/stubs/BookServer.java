package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the book server that DownloadService talks to, which can't be had here. It serves
 * the files of one folder on this machine's loopback address; a book's id is its file name
 * without the extension.
 * - /mobile/learn/bookMessage.do?id=ID answers {"result":"1","book":{name, path, fileSize, author,
 *   cover}} (cover only when an image of the same name lies beside the book), or {"result":"0"}.
 * - /mobile/download/download.do?id=ID streams the book, from the offset of a "Range: bytes=N-"
 *   header when there is one (206).
 * - /cover/NAME serves the cover image named in bookMessage.do.
 * Run: java stubs.BookServer FOLDER [PORT]; the app reaches it through t_sys_config.server.
 */
public class BookServer {
    private static final String[] IMAGES = {".png", ".jpg", ".jpeg"};
    private final File folder;
    private final HttpServer server;

    public BookServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/mobile/learn/bookMessage.do", this::bookMessage);
        server.createContext("/mobile/download/download.do", this::download);
        server.createContext("/cover/", exchange -> {
            File image = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
            send(exchange, image.isFile() ? 200 : 404, image.isFile() ? image : null, 0);
        });
        server.start();
    }

    /** host:port, the value for the app's "server" setting */
    public String address() {
        return "localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private File book(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String param : query == null ? new String[0] : query.split("&")) {
            if (param.startsWith("id=")) {
                String id = URLDecoder.decode(param.substring(3), StandardCharsets.UTF_8);
                File[] files = folder.listFiles((dir, name) -> name.startsWith(id + ".") && image(name) == null);
                return files != null && files.length == 1 && files[0].isFile() ? files[0] : null;
            }
        }
        return null;
    }

    private static String image(String name) {
        for (String ext : IMAGES) {
            if (name.toLowerCase().endsWith(ext))
                return ext;
        }
        return null;
    }

    private void bookMessage(HttpExchange exchange) throws IOException {
        File book = book(exchange);
        String json = "{\"result\":\"0\"}";
        if (book != null) {
            String name = book.getName().substring(0, book.getName().lastIndexOf('.'));
            String cover = "";
            for (String ext : IMAGES) {
                if (new File(folder, name + ext).isFile())
                    cover = ",\"cover\":\"/cover/" + quote(name + ext) + "\"";
            }
            json = "{\"result\":\"1\",\"book\":{\"name\":\"" + quote(name) + "\",\"path\":\"" + quote(book.getName())
                    + "\",\"fileSize\":" + book.length() + ",\"author\":\"\"" + cover + "}}";
        }
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String quote(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private void download(HttpExchange exchange) throws IOException {
        File book = book(exchange);
        String range = exchange.getRequestHeaders().getFirst("Range");
        long from = 0;
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            from = Long.parseLong(range.substring(6, range.length() - 1));
        }
        send(exchange, book == null ? 404 : from > 0 ? 206 : 200, book, from);
    }

    private static void send(HttpExchange exchange, int code, File file, long from) throws IOException {
        if (file == null) {
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
            return;
        }
        if (code == 206) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (file.length() - 1) + "/" + file.length());
        }
        exchange.sendResponseHeaders(code, file.length() - from);
        try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
            in.skip(from);
            in.transferTo(out);
        }
    }

    public static void main(String[] args) throws IOException {
        BookServer bookServer = new BookServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("book server for " + args[0] + " at " + bookServer.address());
    }
}
