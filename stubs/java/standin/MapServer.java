/*
 * Stand-in for the map server that the DbMAP applets load their data from: the map servlet (its
 * commands and replies as the client's parsers expect them), the info, edit and GPS pages, and a web
 * server for the sample page (in an .html file it writes its own address for ${server}). The data
 * lives in an in-memory H2 database filled at start from stubs/data/*.sql, each geometry held as WKT
 * text; the rasters are image files in stubs/data, placed by world files or by a table's rows.
 *
 * Start: java standin.MapServer [port [user password]]   (port 8080 by default; with a user and
 * password every servlet request without those Basic credentials is answered 401).
 */
package standin;

import DbMAP.utils.MemShape;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

public class MapServer {
    static final String HEADER = "SIT_RETCODE:0|*|";
    private static int databases = 0;

    private final HttpServer http;
    private final Connection db;
    private final File webapp;
    final File data;
    private final String credentials;
    private String storedSDA = null;
    /** Every request answered, as its path and parameters, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public MapServer(int port, File webapp, File data, String user, String password) throws IOException, SQLException {
        this.webapp = webapp;
        this.data = data;
        this.credentials = user == null ? null : "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
        synchronized (MapServer.class) {
            db = DriverManager.getConnection("jdbc:h2:mem:map" + (databases++));
        }
        File[] scripts = data.listFiles((dir, name) -> name.endsWith(".sql"));
        Arrays.sort(scripts);
        for (File script : scripts) {
            try (PreparedStatement st = db.prepareStatement("RUNSCRIPT FROM ?")) {
                st.setString(1, script.getPath());
                st.execute();
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() throws SQLException {
        http.stop(0);
        db.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        MapServer server = new MapServer(port, new File("src/main/webapp"), new File("stubs/data"),
                                         args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
        System.out.println("Map server on http://127.0.0.1:" + server.getPort() + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (credentials != null && path.equals("/servlet") && !credentials.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"map\"");
                send(ex, 401, "text/plain", "Authorization required".getBytes());
                return;
            }
            String query = ex.getRequestURI().getRawQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1");
            String all = (query == null ? "" : query) + (body.isEmpty() ? "" : (query == null ? "" : "&") + body);
            Map<String, String> p = new LinkedHashMap<>();
            String command = null;
            for (String item : all.split("&")) {
                if (item.isEmpty()) {
                    continue;
                }
                int eq = item.indexOf('=');
                String name = decode(eq < 0 ? item : item.substring(0, eq));
                String value = eq < 0 ? "" : decode(item.substring(eq + 1));
                command = command == null ? (eq < 0 ? name : value) : command;
                p.put(name, value);
            }
            requests.add(path + (all.isEmpty() ? "" : "?" + decode(all)));
            switch (path) {
                case "/servlet":
                    servlet(ex, command == null ? "" : command, p);
                    break;
                case "/info":
                    html(ex, p.get("LayerName"), rows(p.get("stmt") != null ? p.get("stmt")
                         : "SELECT * FROM " + p.get("TableName") + " WHERE " + p.get("IdentField") + " = ?", p.get("ElemId")));
                    break;
                case "/edit":
                    edit(ex, p);
                    break;
                case "/gps":
                    gps(ex);
                    break;
                default:
                    File f = new File(webapp, path);
                    if (f.isFile() && f.getCanonicalPath().startsWith(webapp.getCanonicalPath())) {
                        byte[] content = Files.readAllBytes(f.toPath());
                        if (f.getName().endsWith(".html")) {
                            content = new String(content, "ISO-8859-1").replace("${server}", "http://" + ex.getRequestHeaders().getFirst("Host")).getBytes("ISO-8859-1");
                        }
                        send(ex, 200, contentType(f.getName()), content);
                    } else {
                        send(ex, 404, "text/plain", ("Not found: " + path).getBytes());
                    }
            }
        } catch (SQLException e) {
            send(ex, 200, "text/plain", ("SIT_RETCODE:" + (e.getErrorCode() == 0 ? 1 : e.getErrorCode()) + "|" + e.getMessage().replace('\n', ' ') + "|").getBytes());
        } catch (Exception e) {
            System.out.println("map server: " + e);
            send(ex, 200, "text/plain", ("SIT_RETCODE:1|" + e + "|").getBytes());
        }
    }

    private void servlet(HttpExchange ex, String command, Map<String, String> p) throws Exception {
        switch (command) {
            case "version":
                text(ex, "20050321");
                break;
            case "select_extension":
                extension(ex, p);
                break;
            case "select_displist_ext":
                displist(ex, p);
                break;
            case "getrecords":
                getrecords(ex, p);
                break;
            case "select_tiff_area":
            case "select_dwg_area":
            case "select_jpg_union":
                raster(ex, command, p);
                break;
            case "execute":
                try (PreparedStatement st = db.prepareStatement(p.get("stmt"))) {
                    st.execute();
                }
                text(ex, "SIT_RETCODE:0|OK|");
                break;
            default:
                text(ex, "SIT_RETCODE:1|Unknown command " + command + "|");
        }
    }

    /** The envelope of the selected geometries: SIT_RETCODE:0|*|xmin|ymin|xmax|ymax, all 0 when none. */
    private void extension(HttpExchange ex, Map<String, String> p) throws Exception {
        double[] box = null;
        try (PreparedStatement st = db.prepareStatement("SELECT " + p.get("shapefield") + " FROM " + p.get("table") + where(p.get("wherecond")));
             ResultSet rs = st.executeQuery()) {
            while (rs.next()) {
                MemShape s = shape(rs.getString(1));
                if (s != null) {
                    box = box == null ? new double[] {s.xmin, s.ymin, s.xmax, s.ymax}
                        : new double[] {Math.min(box[0], s.xmin), Math.min(box[1], s.ymin), Math.max(box[2], s.xmax), Math.max(box[3], s.ymax)};
                }
            }
        }
        box = box == null ? new double[4] : box;
        text(ex, HEADER + box[0] + "|" + box[1] + "|" + box[2] + "|" + box[3]);
    }

    /** The displist records: the shape, then one value per further item of fields; zipped or raw. */
    private void displist(HttpExchange ex, Map<String, String> p) throws Exception {
        double scale = p.containsKey("scale") ? Double.parseDouble(p.get("scale")) : 0;
        boolean box = p.containsKey("x1");
        double x1 = box ? Double.parseDouble(p.get("x1")) : 0;
        double y1 = box ? Double.parseDouble(p.get("y1")) : 0;
        double x2 = box ? Double.parseDouble(p.get("x2")) : 0;
        double y2 = box ? Double.parseDouble(p.get("y2")) : 0;
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        try (PreparedStatement st = db.prepareStatement("SELECT " + p.get("fields") + " FROM " + p.get("table") + where(p.get("where")))) {
            if (p.containsKey("bindvalue")) {
                st.setString(1, p.get("bindvalue"));
            }
            try (ResultSet rs = st.executeQuery()) {
                int columns = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    MemShape s = shape(rs.getString(1));
                    if (s == null || box && (s.xmax < x1 || s.xmin > x2 || s.ymax < y1 || s.ymin > y2)) {
                        continue;
                    }
                    for (int i = 2; i <= columns; i++) {
                        s.AddFieldValue(rs.getString(i) == null ? "" : rs.getString(i));
                    }
                    records.write(s.GetData(scale, scale > 0 ? Double.parseDouble(p.get("baseX")) : 0, scale > 0 ? Double.parseDouble(p.get("baseY")) : 0));
                }
            }
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(HEADER.getBytes());
        if ("Y".equals(p.get("zipped"))) {
            ZipOutputStream zip = new ZipOutputStream(reply);
            zip.putNextEntry(new ZipEntry("displist"));
            records.writeTo(zip);
            zip.finish();
        } else {
            records.writeTo(reply);
        }
        send(ex, 200, "application/octet-stream", reply.toByteArray());
    }

    /**
     * The raster of the box x1,y1-x2,y2, width pixels wide and as high as the box's proportions
     * make it: the image file named by filename, placed by its world file, or the files that the
     * rows of uniontable name (filenamefield), each over its geometry's envelope (shapefield).
     * PNG with a transparent background; JPEG on white for select_jpg_union.
     */
    private void raster(HttpExchange ex, String command, Map<String, String> p) throws Exception {
        double x1 = Double.parseDouble(p.get("x1"));
        double y1 = Double.parseDouble(p.get("y1"));
        double x2 = Double.parseDouble(p.get("x2"));
        double y2 = Double.parseDouble(p.get("y2"));
        int width = Integer.parseInt(p.get("width"));
        int height = (int) Math.round(width * (y2 - y1) / (x2 - x1));
        boolean jpeg = command.equals("select_jpg_union");
        BufferedImage out = new BufferedImage(width, height, jpeg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        if (jpeg) {
            g.setColor(Color.white);
            g.fillRect(0, 0, width, height);
        }
        g.setTransform(new AffineTransform(width / (x2 - x1), 0, 0, -height / (y2 - y1), -x1 * width / (x2 - x1), y2 * height / (y2 - y1)));
        if (p.containsKey("filename")) {
            BufferedImage img = image(p.get("filename"));
            String name = p.get("filename");
            String ext = name.substring(name.lastIndexOf('.') + 1);
            List<String> world = Files.readAllLines(new File(data, name.substring(0, name.length() - ext.length())
                + ext.charAt(0) + ext.charAt(ext.length() - 1) + "w").toPath());
            double a = Double.parseDouble(world.get(0).trim());
            double e = Double.parseDouble(world.get(3).trim());
            double left = Double.parseDouble(world.get(4).trim()) - a / 2;
            double top = Double.parseDouble(world.get(5).trim()) - e / 2;
            place(g, img, left, top + e * img.getHeight(), left + a * img.getWidth(), top);
        } else {
            try (PreparedStatement st = db.prepareStatement("SELECT " + p.get("filenamefield") + ", " + p.get("shapefield")
                                                             + " FROM " + p.get("uniontable") + where(p.get("wherecond")));
                 ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    MemShape extent = shape(rs.getString(2));
                    place(g, image(rs.getString(1)), extent.xmin, extent.ymin, extent.xmax, extent.ymax);
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, jpeg ? "jpeg" : "png", bytes);
        send(ex, 200, jpeg ? "image/jpeg" : "image/png", bytes.toByteArray());
    }

    private BufferedImage image(String name) throws IOException {
        BufferedImage img = ImageIO.read(new File(data, name));
        if (img == null) {
            throw new IOException("Not an image: " + name);
        }
        return img;
    }

    /** Draws img over the map box xmin,ymin-xmax,ymax, with g in map units. */
    private static void place(Graphics2D g, BufferedImage img, double xmin, double ymin, double xmax, double ymax) {
        g.drawImage(img, new AffineTransform((xmax - xmin) / img.getWidth(), 0, 0, -(ymax - ymin) / img.getHeight(), xmin, ymax), null);
    }

    /** The rows of stmt for each id0, id1, ...: the column count, the column names, then the values, one a line. */
    private void getrecords(HttpExchange ex, Map<String, String> p) throws Exception {
        StringBuilder header = null;
        StringBuilder values = new StringBuilder();
        for (int i = 0; p.containsKey("id" + i); i++) {
            List<String[]> rows = rows(p.get("stmt"), p.get("id" + i));
            if (header == null) {
                header = new StringBuilder().append(rows.get(0).length).append('\n');
                for (String name : rows.get(0)) {
                    header.append(name).append('\n');
                }
            }
            for (String[] row : rows.subList(1, rows.size())) {
                for (String value : row) {
                    values.append(value).append('\n');
                }
            }
        }
        text(ex, (header == null ? "0\n" : header.toString()) + values);
    }

    /** The edit page: inserts (I), updates (U) or deletes (D) a row, then shows it. */
    private void edit(HttpExchange ex, Map<String, String> p) throws Exception {
        String sda = p.get("SDAString");
        if ("Y".equals(p.get("storeSDAString"))) {
            storedSDA = sda;
            text(ex, "OK");
            return;
        }
        if ("*STORED*".equals(sda)) {
            sda = storedSDA;
        }
        String table = p.get("TableName");
        String id = p.get("ElemId");
        String editing = p.get("EDITING");
        if ("I".equals(editing)) {
            try (PreparedStatement st = db.prepareStatement("INSERT INTO " + table + " (" + p.get("GeometryField") + ") VALUES (?)",
                                                            PreparedStatement.RETURN_GENERATED_KEYS)) {
                st.setString(1, wkt(sda));
                st.executeUpdate();
                ResultSet keys = st.getGeneratedKeys();
                keys.next();
                id = keys.getString(1);
                p.put("IdentField", keys.getMetaData().getColumnLabel(1));
            }
        } else if ("U".equals(editing) && sda != null) {
            update("UPDATE " + table + " SET " + p.get("GeometryField") + " = ? WHERE " + p.get("IdentField") + " = ?", wkt(sda), id);
        } else if ("D".equals(editing)) {
            update("DELETE FROM " + table + " WHERE " + p.get("IdentField") + " = ?", id);
        }
        html(ex, "EDITING=" + editing + " " + table + " " + id,
             rows("SELECT * FROM " + table + " WHERE " + p.get("IdentField") + " = ?", id));
    }

    /** The GPS page: name|x|y for every marker of the GPS table, on one line. */
    private void gps(HttpExchange ex) throws Exception {
        List<String> items = new ArrayList<>();
        List<String[]> rows = rows("SELECT NAME, X, Y FROM GPS ORDER BY NAME");
        for (String[] row : rows.subList(1, rows.size())) {
            items.addAll(Arrays.asList(row));
        }
        text(ex, String.join("|", items));
    }

    /** The column names, then the values of each row, of sql run with the given values bound. */
    public List<String[]> rows(String sql, String... values) throws SQLException {
        List<String[]> rows = new ArrayList<>();
        try (PreparedStatement st = db.prepareStatement(sql)) {
            for (int i = 0; i < values.length && i < st.getParameterMetaData().getParameterCount(); i++) {
                st.setString(i + 1, values[i]);
            }
            try (ResultSet rs = st.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                String[] names = new String[md.getColumnCount()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = md.getColumnLabel(i + 1);
                }
                rows.add(names);
                while (rs.next()) {
                    String[] row = new String[names.length];
                    for (int i = 0; i < names.length; i++) {
                        row[i] = rs.getString(i + 1) == null ? "" : rs.getString(i + 1);
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    private void update(String sql, String... values) throws SQLException {
        try (PreparedStatement st = db.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                st.setString(i + 1, values[i]);
            }
            st.executeUpdate();
        }
    }

    private static String where(String where) {
        return where == null || where.isEmpty() || where.equals("*") ? "" : " WHERE " + where;
    }

    /** A WKT geometry as a displist shape: points, lines (a subpart each) or polygon rings (a subpart each). */
    static MemShape shape(String wkt) {
        if (wkt == null) {
            return null;
        }
        String kind = wkt.trim().toUpperCase();
        int type = kind.contains("POLYGON") ? MemShape.MEM_SHAPE_TYPE_POLYGON
            : kind.contains("LINESTRING") ? MemShape.MEM_SHAPE_TYPE_ARC : MemShape.MEM_SHAPE_TYPE_POINT;
        MemShape s = new MemShape(type, 0);
        List<Integer> starts = new ArrayList<>();
        Matcher m = Pattern.compile("\\(([^()]*)\\)").matcher(wkt);
        while (m.find()) {
            starts.add(s.NumOfPoints);
            for (String point : m.group(1).split(",")) {
                String[] xy = point.trim().split("\\s+");
                s.AddPoint(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]));
            }
        }
        if (s.NumOfPoints == 0) {
            return null;
        }
        if (type != MemShape.MEM_SHAPE_TYPE_POINT) {
            s.NumOfSubParts = starts.size();
            s.SubPartOffset = starts.stream().mapToInt(Integer::intValue).toArray();
        }
        s.xmin = s.xmax = s.GetX(0);
        s.ymin = s.ymax = s.GetY(0);
        for (int i = 1; i < s.NumOfPoints; i++) {
            s.xmin = Math.min(s.xmin, s.GetX(i));
            s.xmax = Math.max(s.xmax, s.GetX(i));
            s.ymin = Math.min(s.ymin, s.GetY(i));
            s.ymax = Math.max(s.ymax, s.GetY(i));
        }
        return s;
    }

    /**
     * The geometry of MemShape.GetSDAString as WKT. After the box, the geometry kind and "2": a
     * point (1) x y; a line (3) the subpart count, the point count, each subpart's point count,
     * then x y pairs; a polygon (5) the ring count, the point count, each ring's point count, then
     * x y pairs; other points (8) the count, then x y pairs.
     */
    static String wkt(String sda) {
        String[] item = sda.split("\\|");
        double[] v = new double[item.length];
        for (int i = 0; i < item.length; i++) {
            v[i] = Double.parseDouble(item[i].substring(1));
        }
        int kind = (int) v[4];
        if (kind == 1) {
            return "POINT (" + v[6] + " " + v[7] + ")";
        }
        int parts = kind == 8 ? 1 : (int) v[6];
        int points = (int) v[kind == 8 ? 6 : 7];
        int xy = kind == 8 ? 7 : 8 + parts;
        int[] starts = new int[parts + 1];
        for (int k = 1; k < parts; k++) {
            starts[k] = starts[k - 1] + (int) v[7 + k];
        }
        starts[parts] = points;
        StringBuilder w = new StringBuilder(kind == 3 ? "MULTILINESTRING (" : kind == 5 ? "POLYGON (" : "MULTIPOINT (");
        for (int k = 0; k < parts; k++) {
            w.append(k > 0 ? ", (" : "(");
            for (int i = starts[k]; i < starts[k + 1]; i++) {
                w.append(i > starts[k] ? ", " : "").append(v[xy + 2 * i]).append(' ').append(v[xy + 2 * i + 1]);
            }
            w.append(')');
        }
        return w.append(')').toString();
    }

    private static void html(HttpExchange ex, String title, List<String[]> rows) throws IOException {
        StringBuilder page = new StringBuilder("<html><body><h3>" + title + "</h3><table border=\"1\">\n");
        for (int r = 1; r < rows.size(); r++) {
            for (int c = 0; c < rows.get(0).length; c++) {
                page.append("<tr><th>").append(rows.get(0)[c]).append("</th><td>").append(rows.get(r)[c]).append("</td></tr>\n");
            }
        }
        send(ex, 200, "text/html", page.append("</table></body></html>\n").toString().getBytes());
    }

    private static void text(HttpExchange ex, String text) throws IOException {
        send(ex, 200, "text/plain", text.getBytes());
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, Charset.defaultCharset());
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        return ext.equals("html") ? "text/html" : ext.equals("xml") ? "text/xml" : ext.equals("png") ? "image/png"
            : ext.equals("gif") ? "image/gif" : ext.equals("jpg") ? "image/jpeg" : ext.equals("properties") ? "text/plain"
            : "application/octet-stream";
    }
}
