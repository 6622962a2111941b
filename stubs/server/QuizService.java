// Stand-in for the quiz's web service (a game's server is not rebuilt): JDK only, all in memory.
// It makes its own levels, a square of one colour on white for each, and computes every reply
// from what it was told. Run: java stubs/server/QuizService.java [port]; the tests start it too.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import javax.imageio.ImageIO;

public class QuizService {

    /**
     * Paired with COLOURS by index: the level built from COLOURS[i] gets COLOUR_NAMES[i] as its
     * correct answer, so both arrays must keep the same order and length.
     */
    private static final String[] COLOUR_NAMES = {"Red", "Green", "Blue", "Yellow", "Purple", "Orange", "Black", "Pink"};
    private static final Color[] COLOURS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW,
            new Color(128, 0, 128), Color.ORANGE, Color.BLACK, Color.PINK};

    /**
     * One map per level, filled once by the constructor in colour order; its entries are sent as
     * the level's JSON fields, so the keys are the reply's field names.
     */
    private final List<Map<String, Object>> levels = new ArrayList<>();
    /**
     * UserGUID to display name, kept in the order users were added; that order numbers new players
     * and breaks ties in the world ranking.
     */
    private final Map<String, String> usernames = new LinkedHashMap<>();
    /** UserGUID to its answers: ImageGUID to score. */
    private final Map<String, Map<String, Integer>> answers = new HashMap<>();
    private final Random random = new Random();

    public static void main(String[] args) throws IOException {
        // Listens on 18089 unless a port is given as the first argument; a non-numeric argument
        // makes parseInt throw.
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18089);
    }

    /** Serves a new, empty service on 127.0.0.1:port; stop it with stop(0). */
    public static HttpServer start(int port) throws IOException {
        QuizService service = new QuizService();
        // Bound to the loopback address only; a backlog of 0 lets the system choose its default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Every path reaches handle, which picks the operation from the path. No executor is set,
        // so requests run one at a time on the server's own thread and the plain maps are never
        // used by two requests at once.
        server.createContext("/", service::handle);
        server.start();
        return server;
    }

    /** Two levels of each Difficulty 0 to 3, each asking for the colour of its square. */
    private QuizService() throws IOException {
        // Eight colours give eight levels, and Difficulty is i / 2: Red and Green are 0, Blue and
        // Yellow 1, Purple and Orange 2, Black and Pink 3.
        for (int i = 0; i < COLOURS.length; i++) {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics graphics = image.getGraphics();
            graphics.setColor(Color.WHITE);
            graphics.fillRect(0, 0, 64, 64);
            graphics.setColor(COLOURS[i]);
            // The white background is painted first, then a 32 by 32 square of the level's colour
            // is centred in the 64 by 64 image.
            graphics.fillRect(16, 16, 32, 32);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);

            Map<String, Object> level = new LinkedHashMap<>();
            level.put("ImageGUID", UUID.randomUUID().toString());
            level.put("Question", "Which colour is this?");
            level.put("Difficulty", i / 2);
            level.put("CorrectAnswer", COLOUR_NAMES[i]);
            for (int fake = 1; fake <= 3; fake++) {
                // Fakes are the names 2, 4 and 6 places on, wrapping at 8, so they never equal the
                // correct answer; for Red (i = 0) they are Blue, Purple and Black.
                level.put("FakeAnswer" + fake, COLOUR_NAMES[(i + fake * 2) % COLOUR_NAMES.length]);
            }
            // The PNG travels as Base64 text inside the JSON reply.
            level.put("ImageBytes64", Base64.getEncoder().encodeToString(png.toByteArray()));
            level.put("TimeToDisplay", 5);
            levels.add(level);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        // The body is read as form data: pairs without '=' are dropped, an empty body gives an
        // empty form, and a repeated key keeps its last value.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        // The path without its leading slash names the operation, so /PERCEPT_USER_INSERT gives
        // PERCEPT_USER_INSERT.
        String reply = reply(exchange.getRequestURI().getPath().substring(1), form);
        byte[] bytes = (reply == null ? "{}" : reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // An unknown operation gets status 404 with the body {}; any known one gets 200 with the
        // JSON built by reply.
        exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String reply(String name, Map<String, String> form) {
        // Without a UserGUID the user is the empty string, which has answers only if some were
        // stored under it; the empty Map.of() is only read, never written.
        String user = form.getOrDefault("UserGUID", "");
        Map<String, Integer> answered = answers.getOrDefault(user, Map.of());
        Map<String, Object> reply = new LinkedHashMap<>();
        switch (name) {
            case "PERCEPT_USER_INSERT":
                String guid = UUID.randomUUID().toString();
                // Names are numbered by how many users exist, so the third user added is Player 3.
                usernames.put(guid, "Player " + (usernames.size() + 1));
                reply.put("UserGUID", guid);
                reply.put("Username", usernames.get(guid));
                break;
            case "PERCEPT_USER_SELECT_Menu":
                String[] modes = {"Easy", "Medium", "Hard", "Random"};
                // Difficulty 3 is Random, whose pool is every level, so the menu reports Easy 2,
                // Medium 2, Hard 2 and Random 8, each with how many of those the user has
                // answered.
                for (int difficulty = 0; difficulty < modes.length; difficulty++) {
                    List<Map<String, Object>> pool = levelsOf(difficulty);
                    reply.put(modes[difficulty], pool.size());
                    reply.put(modes[difficulty] + "Completed", pool.stream().filter(level -> answered.containsKey(level.get("ImageGUID"))).count());
                }
                break;
            case "PERCEPT_IMAGE_SELECT_ByDifficulty":
                // A missing or non-numeric Difficulty makes parseInt throw, and a value outside 0
                // to 3 gives an empty pool, so nextInt(0) below throws; neither is caught here or
                // in handle.
                List<Map<String, Object>> pool = levelsOf(Integer.parseInt(form.get("Difficulty")));
                List<Map<String, Object>> open = new ArrayList<>(pool);
                open.removeIf(level -> answered.containsKey(level.get("ImageGUID")));
                // Unanswered levels come first; once every level in the pool is answered, any of
                // them may come again.
                List<Map<String, Object>> from = open.isEmpty() ? pool : open;
                // The stored level map itself becomes the reply, so every field of the level, the
                // image included, is returned.
                reply = from.get(random.nextInt(from.size()));
                break;
            case "PERCEPT_USERANSWER_INSERT":
                // A second answer to the same image replaces its score instead of adding to it; a
                // missing Score makes parseInt throw after the user's map exists but before
                // anything is put in it.
                answers.computeIfAbsent(user, key -> new HashMap<>()).put(form.get("ImageGUID"), Integer.parseInt(form.get("Score")));
                reply.put("ImageGUID", form.get("ImageGUID"));
                break;
            case "PERCEPT_USER_SELECT_WorldRank":
                // Only users made by PERCEPT_USER_INSERT are ranked; answers stored under any
                // other UserGUID count nowhere.
                List<String> ranked = new ArrayList<>(usernames.keySet());
                // Highest total comes first; List.sort is stable, so equal totals keep the order
                // the users were added.
                ranked.sort((a, b) -> sum(b) - sum(a));
                StringBuilder content = new StringBuilder();
                for (int i = 0; i < ranked.size(); i++) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("Ranking", i + 1);
                    row.put("Username", usernames.get(ranked.get(i)));
                    row.put("Score", sum(ranked.get(i)));
                    content.append(i > 0 ? "," : "").append(json(row));
                }
                // This is returned directly because json writes only flat objects; the rows are
                // already JSON, e.g. {"content":[{"Ranking":1,"Username":"Player 1","Score":7}]}.
                return "{\"content\":[" + content + "]}";
            case "PERCEPT_USERANSWER_ResetScore":
                // Every answer of this user is cleared, but the name stays, so the user still
                // ranks with a score of 0.
                answers.remove(user);
                reply.put("UserGUID", user);
                break;
            default:
                return null;
        }
        return json(reply);
    }

    /** The levels of one Difficulty; 3, Random, takes them all. */
    private List<Map<String, Object>> levelsOf(int difficulty) {
        List<Map<String, Object>> pool = new ArrayList<>(levels);
        // Difficulty is stored boxed and equals boxes the int, so the values are compared; 1 gives
        // Blue and Yellow, and 3 keeps every level.
        pool.removeIf(level -> difficulty != 3 && !level.get("Difficulty").equals(difficulty));
        return pool;
    }

    private int sum(String user) {
        // The total sums the latest score for each image; a user with no answers totals 0.
        return answers.getOrDefault(user, Map.of()).values().stream().mapToInt(Integer::intValue).sum();
    }

    /** A flat JSON object: numbers as they are, anything else as a string. */
    private static String json(Map<String, Object> values) {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            // The first entry gets no comma because the builder then holds only the opening brace;
            // keys are written unescaped, numbers (including the Long counts from the menu) bare,
            // and other values quoted with only backslash and double quote escaped.
            json.append(json.length() > 1 ? "," : "").append('"').append(entry.getKey()).append("\":")
                    .append(value instanceof Number ? value : '"' + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + '"');
        }
        return json.append('}').toString();
    }
}
