// Stand-in for the retired Microsoft Translator service that the real client
// com.memetix:microsoft-translator-java-api calls; it answers only those calls, on loopback:
// - https :443 /v2/OAuth2-13: a token for a non-empty client id and secret;
// - http :80 /V2/Ajax.svc/Detect, Translate and Speak, each with a token it issued, else 401.
// Detect goes by the text's script; Translate uses glossary.tsv (a plain stand-in for machine
// translation); Speak names a sound URL, the sound itself being the device's part.
// Run by start.sh: java TranslatorStandIn.java <folder with glossary.tsv and keystore.p12>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.Character.UnicodeScript;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class TranslatorStandIn {
    static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    static final Map<String, String> ZH_EN = new HashMap<>(), EN_ZH = new HashMap<>();
    static final Map<UnicodeScript, String> SCRIPTS = Map.of(UnicodeScript.HAN, "zh-CHS",
            UnicodeScript.LATIN, "en", UnicodeScript.CYRILLIC, "ru", UnicodeScript.HANGUL, "ko",
            UnicodeScript.ARABIC, "ar", UnicodeScript.GREEK, "el", UnicodeScript.HEBREW, "he",
            UnicodeScript.THAI, "th", UnicodeScript.DEVANAGARI, "hi");
    static final Pattern WORD = Pattern.compile("[A-Za-z']+");
    static int longestChinese = 1;

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args.length > 0 ? args[0] : ".");
        for (String line : Files.readAllLines(dir.resolve("glossary.tsv"))) {
            String[] pair = line.split("\t");
            ZH_EN.put(pair[0], pair[1]);
            EN_ZH.putIfAbsent(pair[1].toLowerCase(Locale.ROOT), pair[0]);
            longestChinese = Math.max(longestChinese, pair[0].length());
        }
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("keystore.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/v2/OAuth2-13", TranslatorStandIn::token);
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        http.createContext("/V2/Ajax.svc/", TranslatorStandIn::api);
        https.start();
        http.start();
    }

    static void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = params(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
        // Any non-empty id and secret pass here, while the real service checks them against
        // registered credentials.
        if (form.getOrDefault("client_id", "").isEmpty() || form.getOrDefault("client_secret", "").isEmpty()) {
            reply(exchange, 400, "{\"error\":\"invalid_client\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        // Issued tokens are never removed, so each stays valid for the whole run despite the
        // 600-second expiry it reports; the real service rejects expired tokens.
        TOKENS.add(token);
        reply(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\",\"expires_in\":\"600\"}");
    }

    static void api(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !TOKENS.contains(authorization.replaceFirst("^Bearer ", ""))) {
            reply(exchange, 401, json("no valid token"));
            return;
        }
        Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
        String text = query.getOrDefault("text", "");
        String path = exchange.getRequestURI().getPath();
        switch (path.substring(path.lastIndexOf('/') + 1)) {
            case "Detect":
                reply(exchange, 200, json(detect(text)));
                break;
            case "Translate":
                reply(exchange, 200, json(translate(text, query.get("from"), query.get("to"))));
                break;
            case "Speak":
                reply(exchange, 200, json("http://api.microsofttranslator.com/speech/" + query.get("language")
                        + "?text=" + URLEncoder.encode(text, UTF_8)));
                break;
            default:
                reply(exchange, 404, json("unknown call"));
        }
    }

    /** The language of the text's most used script; Japanese when it holds kana; "" without letters. */
    static String detect(String text) {
        Map<UnicodeScript, Integer> counts = new HashMap<>();
        text.codePoints().filter(Character::isLetter).forEach(c -> counts.merge(UnicodeScript.of(c), 1, Integer::sum));
        if (counts.containsKey(UnicodeScript.HIRAGANA) || counts.containsKey(UnicodeScript.KATAKANA)) {
            return "ja";
        }
        // Every Latin-script text is reported as en here, while the real Detect tells apart
        // languages sharing a script, such as French and English.
        return counts.entrySet().stream().max(Map.Entry.comparingByValue())
                .map(e -> SCRIPTS.getOrDefault(e.getKey(), "")).orElse("");
    }

    /** Glossary translation between zh-CHS and en; words it lacks, and other pairs, stay as they are. */
    static String translate(String text, String from, String to) {
        if ("en".equals(from) && "zh-CHS".equals(to)) {
            String chinese = WORD.matcher(text).replaceAll(m ->
                    Matcher.quoteReplacement(EN_ZH.getOrDefault(m.group().toLowerCase(Locale.ROOT), m.group())));
            return chinese.replaceAll("(?<=\\p{IsHan})\\s+(?=\\p{IsHan})", "");
        }
        // Every pair other than zh-CHS and en comes back unchanged, where the real service
        // translates between its other languages.
        if (!"zh-CHS".equals(from) || !"en".equals(to)) {
            return text;
        }
        StringBuilder english = new StringBuilder();
        boolean lastTranslated = false;
        for (int start = 0, end; start < text.length(); start = end) {
            end = Math.min(text.length(), start + longestChinese);
            while (end > start + 1 && !ZH_EN.containsKey(text.substring(start, end))) {
                end--;
            }
            String piece = ZH_EN.get(text.substring(start, end));
            boolean translated = piece != null;
            piece = translated ? piece : text.substring(start, end);
            if ((translated || lastTranslated) && english.length() > 0
                    && latin(english.charAt(english.length() - 1)) && latin(piece.charAt(0))) {
                english.append(' ');
            }
            english.append(piece);
            lastTranslated = translated;
        }
        return english.toString();
    }

    static boolean latin(char c) {
        return c < 128 && Character.isLetterOrDigit(c);
    }

    static Map<String, String> params(String raw) {
        Map<String, String> params = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return params;
    }

    static String json(String text) {
        StringBuilder json = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            json.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return json.append('"').toString();
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
