/*
 * Stand-in for the Chess Tactics puzzle server (www.puzzle-sync.example/remote/chesstactics/),
 * which cannot be had. JDK only; it keeps a small store of its own tactics in memory and answers
 * CloudSync's four requests as the app reads them:
 *   fetchtactics.php         form fields maxLines, fetchFirstTime, nice, loadFresh + lastMaxId + lastTimestamp,
 *                            currentTier + switchTier + usedTiers + lastMaxId
 *                            -> {"tactics":[...],"tier","tierTopId"}
 *   rating_update.php        JSON {"list":[{"FEN","ratingChange","solvedInSeconds"}],"userRating","id"}
 *                            applies each rating change to the tactic with that FEN -> OK
 *   updatetactic.php         form fields FEN, cloudID, flags, rating, altMoves, tacticLine, updateFEN, oppMove,
 *                            status, ratingChange, fromUser: stored on the tactic -> OK
 *   fetch_fresh_ratings.php  form field lastUpdate (millis) -> {"freshRatings":[{"_id","rating"}]} of the
 *                            tactics re-rated since then
 * Start: java stubs/java/syncserver/SyncServer.java PORT   (listens on 127.0.0.1)
 * Tests: SyncServer.start(port) ... stop(); the app reaches it through the "serverUrl" preference.
 */
package syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SyncServer {

    // one tactic of the store, in the puzzle format of the app (FEN after the opponent's move oppMove)
    static class Tactic {
        final String id;
        final String tier;
        String fen;
        String oppMove;
        String tacticLine;
        String altMoves;
        String variations;
        String flags;
        String status = "checked";
        final String isMate;
        final int numberOfCaptures;
        final int materialDiff;
        int rating;
        int nrCorrect;
        int nrWrong;
        int avgSolveTime;
        int solveTimes;
        final long timestamp = System.currentTimeMillis() / 1000;
        long ratedAt; // millis of the last rating change, 0 if never re-rated

        Tactic(String id, String tier, String fen, String oppMove, String tacticLine, String altMoves,
               String variations, String flags, boolean mate, int captures, int materialDiff, int rating,
               int avgSolveTime) {
            this.id = id;
            this.tier = tier;
            this.fen = fen;
            this.oppMove = oppMove;
            this.tacticLine = tacticLine;
            this.altMoves = altMoves;
            this.variations = variations;
            this.flags = flags;
            this.isMate = mate ? "1" : "0";
            this.numberOfCaptures = captures;
            this.materialDiff = materialDiff;
            this.rating = rating;
            this.avgSolveTime = avgSolveTime;
        }

        Map<String, Object> toJson() {
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("_id", id);
            o.put("FEN", fen);
            o.put("oppMove", oppMove);
            o.put("tacticLine", tacticLine);
            o.put("mainLine", tacticLine);
            o.put("altMoves", altMoves);
            o.put("variations", variations);
            o.put("numberOfMoves", Integer.toString((tacticLine.split(" ").length + 1) / 2));
            o.put("numberOfCaptures", Integer.toString(numberOfCaptures));
            o.put("status", status);
            o.put("flags", flags);
            o.put("isMate", isMate);
            o.put("materialDiff", Integer.toString(materialDiff));
            o.put("timestamp", Long.toString(timestamp));
            o.put("avgSolveTimeBlitz", avgSolveTime);
            o.put("rating", rating);
            o.put("ratingMod", rating);
            o.put("nrCorrect", nrCorrect);
            o.put("nrWrong", nrWrong);
            o.put("timesPlayed", Integer.toString(nrCorrect + nrWrong));
            o.put("timesSuccess", Integer.toString(nrCorrect));
            return o;
        }
    }

    private final List<Tactic> tactics = new ArrayList<>();
    private final HttpServer server;

    // the store: tiers are batches by id ("1": 70001-70003, "2": 70004-70005); each solution checked with stockfish 15.1
    private SyncServer(HttpServer server) {
        this.server = server;
        // back rank: 29...Rc2 leaves the eighth rank, 30.Re8#
        tactics.add(new Tactic("70001", "1", "6k1/p4ppp/8/8/8/8/P1r2PPP/4R1K1 w - - 4 30", "c8c2",
                "e1e8", "", "", "", true, 0, 0, 900, 15));
        // knight fork: 17...Qd5 allows 18.Nf6+ Kh8 19.Nxd5; 18.Qb3 is met by 18...Qxe4
        tactics.add(new Tactic("70002", "1", "r4rk1/pp3p1p/2p1b1p1/3q4/4N3/2P5/PPQ2PPP/R4RK1 w - - 3 18", "d7d5",
                "e4f6 g8h8 f6d5", "", "18__c2b3 d5e4", "", false, 1, 6, 1300, 40));
        // discovered attack: 16...Ne7 blocks the queen's guard of f6, 17.Nf6+ Kg7 18.Rxd8
        tactics.add(new Tactic("70003", "1", "3q1rk1/ppp1np1p/6p1/3N4/8/8/PPP2PPP/2BR1RK1 w - - 6 17", "c6e7",
                "d5f6 g8g7 d1d8", "", "", "", false, 1, 4, 1500, 45));
        // smothered mate: 25.Nf7+ Kg8 26.Nh6+ Kh8 27.Qg8+ Rxg8 28.Nf7#; 25.Qxf7 also wins
        tactics.add(new Tactic("70004", "2", "4r2k/pp4pp/2p5/q5N1/2Q5/8/PP4PP/5RK1 w - - 1 25", "d8a5",
                "g5f7 h8g8 f7h6 g8h8 c4g8 e8g8 h6f7", "25_c4f7", "", "nice", true, 1, 0, 1700, 50));
        // pawn breakthrough: 41.b6 axb6 42.c6 bxc6 43.a6 queens; 41.c6 fails to 41...bxc6
        tactics.add(new Tactic("70005", "2", "8/ppp3kp/8/PPP5/8/8/7P/7K w - - 1 41", "g8g7",
                "b5b6 a7b6 c5c6 b7c6 a5a6", "", "41__c5c6 b7c6", "", false, 2, 6, 1900, 60));
    }

    public static void main(String[] args) throws IOException {
        SyncServer s = start(Integer.parseInt(args[0]));
        System.out.println("Puzzle server stand-in on http://127.0.0.1:" + s.port());
    }

    public static SyncServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final SyncServer s = new SyncServer(http);
        http.createContext("/remote/chesstactics/", s::handle);
        http.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized int rating(String id) {
        return find(id, null).rating;
    }

    public synchronized String flags(String id) {
        return find(id, null).flags;
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = ex.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        String answer;
        int code = 200;
        synchronized (this) {
            switch (name) {
                case "fetchtactics.php":
                    answer = fetchTactics(form(body));
                    break;
                case "rating_update.php":
                    answer = ratingUpdate(body);
                    break;
                case "updatetactic.php":
                    answer = updateTactic(form(body));
                    break;
                case "fetch_fresh_ratings.php":
                    answer = freshRatings(form(body));
                    break;
                default:
                    answer = "not found";
                    code = 404;
            }
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    // a page of tactics: the first time the start of the first tier, on a tier switch the start of the next
    // unused tier, otherwise the tier the app is in after the last id it has; fresh loads and nice ones
    // take all tiers (fresh: the tactics after lastMaxId or added since lastTimestamp)
    private String fetchTactics(Map<String, String> f) {
        long maxLines = parseLong(f.get("maxLines"), 1000);
        long lastMaxId = parseLong(f.get("lastMaxId"), 0);
        String tier;
        List<Tactic> page = new ArrayList<>();
        if (f.containsKey("fetchFirstTime")) {
            tier = tiers().get(0);
            lastMaxId = 0;
        } else if (f.containsKey("loadFresh") || f.containsKey("nice")) {
            tier = null;
        } else if (f.containsKey("switchTier") || isEmpty(f.get("currentTier"))) {
            tier = nextTier(f.get("currentTier"), f.get("usedTiers"));
            lastMaxId = 0;
        } else {
            tier = f.get("currentTier");
        }
        long since = parseLong(f.get("lastTimestamp"), Long.MAX_VALUE);
        for (Tactic t : tactics) {
            if (page.size() >= maxLines) {
                break;
            }
            if (tier != null && !t.tier.equals(tier)) {
                continue;
            }
            if (f.containsKey("nice") && !t.flags.contains("nice")) {
                continue;
            }
            if (t.flags.contains("BAD") || t.flags.contains("BUG")) {
                continue;
            }
            if (Long.parseLong(t.id) > lastMaxId || t.timestamp > since) {
                page.add(t);
            }
        }
        if (tier == null) {
            tier = page.isEmpty() ? "" : page.get(page.size() - 1).tier;
        }
        List<Object> list = new ArrayList<>();
        String topId = "";
        for (Tactic t : tactics) {
            if (t.tier.equals(tier)) {
                topId = t.id;
            }
        }
        for (Tactic t : page) {
            list.add(t.toJson());
        }
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("tactics", list);
        o.put("tier", tier);
        o.put("tierTopId", topId);
        return Json.write(o);
    }

    private List<String> tiers() {
        List<String> names = new ArrayList<>();
        for (Tactic t : tactics) {
            if (!names.contains(t.tier)) {
                names.add(t.tier);
            }
        }
        return names;
    }

    // the first tier not used yet after the current one; when all are used, round again
    private String nextTier(String current, String used) {
        List<String> names = tiers();
        List<String> usedList = new ArrayList<>();
        for (String u : nullToEmpty(used).split(",")) {
            usedList.add(u.trim());
        }
        for (String n : names) {
            if (!usedList.contains(n) && !n.equals(current)) {
                return n;
            }
        }
        int i = names.indexOf(current);
        return names.get((i + 1) % names.size());
    }

    @SuppressWarnings("unchecked")
    private String ratingUpdate(String body) {
        Map<String, Object> o = (Map<String, Object>) Json.parse(body);
        long now = System.currentTimeMillis();
        for (Object item : (List<Object>) o.get("list")) {
            Map<String, Object> play = (Map<String, Object>) item;
            Tactic t = find(null, (String) play.get("FEN"));
            if (t == null) {
                continue;
            }
            if (play.containsKey("ratingChange")) {
                int change = ((Number) play.get("ratingChange")).intValue();
                // the tactic loses rating when it is solved, gains when it is failed
                if (change <= 0) {
                    t.nrCorrect++;
                } else {
                    t.nrWrong++;
                }
                if (change != 0) {
                    t.rating += change;
                    t.ratedAt = now;
                }
            }
            if (play.containsKey("solvedInSeconds")) {
                int seconds = ((Number) play.get("solvedInSeconds")).intValue();
                t.avgSolveTime = (t.avgSolveTime * t.solveTimes + seconds) / (t.solveTimes + 1);
                t.solveTimes++;
            }
        }
        return "OK";
    }

    // a user's update only flags the tactic; the others may also correct its rating and its moves
    private String updateTactic(Map<String, String> f) {
        Tactic t = find(f.get("cloudID"), f.get("FEN"));
        if (t == null) {
            return "UNKNOWN TACTIC";
        }
        boolean fromUser = f.containsKey("fromUser");
        if (f.containsKey("flags")) {
            t.flags = f.get("flags");
        }
        if (!fromUser) {
            if (f.containsKey("altMoves")) {
                t.altMoves = f.get("altMoves");
            }
            if (f.containsKey("tacticLine")) {
                t.tacticLine = f.get("tacticLine");
            }
            if (f.containsKey("oppMove")) {
                t.oppMove = f.get("oppMove");
            }
            if (f.containsKey("updateFEN")) {
                t.fen = f.get("updateFEN");
            }
            if (f.containsKey("status")) {
                t.status = f.get("status");
            }
            long rating = parseLong(f.get("rating"), 0);
            if (f.containsKey("ratingChange")) {
                rating = t.rating + parseLong(f.get("ratingChange"), 0);
            }
            if (rating > 0 && rating != t.rating) {
                t.rating = (int) rating;
                t.ratedAt = System.currentTimeMillis();
            }
        }
        return "OK";
    }

    private String freshRatings(Map<String, String> f) {
        long lastUpdate = parseLong(f.get("lastUpdate"), 0);
        List<Object> list = new ArrayList<>();
        for (Tactic t : tactics) {
            if (t.ratedAt > lastUpdate) {
                Map<String, Object> o = new LinkedHashMap<>();
                o.put("_id", t.id);
                o.put("rating", Integer.toString(t.rating));
                list.add(o);
            }
        }
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("freshRatings", list);
        return Json.write(o);
    }

    private Tactic find(String id, String fen) {
        for (Tactic t : tactics) {
            if (t.id.equals(id) || t.fen.equals(fen)) {
                return t;
            }
        }
        return null;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> f = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                f.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return f;
    }

    private static long parseLong(String s, long otherwise) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return otherwise;
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    // the little JSON the requests and answers need: objects, arrays, strings, numbers, true/false/null
    static class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            return new Json(text).value();
        }

        private Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> o = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') {
                    i++;
                    return o;
                }
                do {
                    skip();
                    String key = (String) value();
                    skip();
                    i++; // ':'
                    o.put(key, value());
                    skip();
                } while (s.charAt(i++) == ',');
                return o;
            }
            if (c == '[') {
                List<Object> a = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') {
                    i++;
                    return a;
                }
                do {
                    a.add(value());
                    skip();
                } while (s.charAt(i++) == ',');
                return a;
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                i++;
                while ((c = s.charAt(i++)) != '"') {
                    if (c == '\\') {
                        c = s.charAt(i++);
                        switch (c) {
                            case 'n': sb.append('\n'); break;
                            case 't': sb.append('\t'); break;
                            case 'r': sb.append('\r'); break;
                            case 'b': sb.append('\b'); break;
                            case 'f': sb.append('\f'); break;
                            case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                            default: sb.append(c);
                        }
                    } else {
                        sb.append(c);
                    }
                }
                return sb.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String word = s.substring(start, i);
            switch (word) {
                case "true": return Boolean.TRUE;
                case "false": return Boolean.FALSE;
                case "null": return null;
                default:
                    return word.matches("-?\\d+") ? (Object) Long.parseLong(word) : (Object) Double.parseDouble(word);
            }
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        @SuppressWarnings("unchecked")
        static String write(Object v) {
            if (v instanceof Map) {
                StringBuilder sb = new StringBuilder("{");
                for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                    if (sb.length() > 1) {
                        sb.append(',');
                    }
                    sb.append(write(e.getKey())).append(':').append(write(e.getValue()));
                }
                return sb.append('}').toString();
            }
            if (v instanceof List) {
                StringBuilder sb = new StringBuilder("[");
                for (Object o : (List<Object>) v) {
                    if (sb.length() > 1) {
                        sb.append(',');
                    }
                    sb.append(write(o));
                }
                return sb.append(']').toString();
            }
            if (v instanceof String) {
                StringBuilder sb = new StringBuilder("\"");
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        sb.append('\\').append(c);
                    } else if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                }
                return sb.append('"').toString();
            }
            return String.valueOf(v);
        }
    }
}
