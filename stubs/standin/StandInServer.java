// Stand-in for the servers the app calls, on 127.0.0.1 (the JDK's com.sun.net.httpserver), storing
// into a folder:
// - the live engine: POST <endpoint>/presigned-urls answers presigned PUT URLs back to this server
//   for the requested fileNo and the batchAhead after it; PUT on such a URL stores the chunk or log
//   bytes; POST <endpoint>/stop-live-engine and <endpoint>/reassembly are recorded, reassembly
//   joining the session's stored chunks in fileNo order;
// - the upload service: a multipart POST stores the file part and answers {"prinoniaId": <new id>}.
// Every reply is derived from the request. refuse() makes matching requests fail with a status.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonNull;
import kotlinx.serialization.json.JsonObject;

public final class StandInServer implements AutoCloseable {
    private static final String OBJECTS = "/objects/";
    private static final Pattern FILENAME = Pattern.compile("filename=(\"([^\"]*)\"|[^;\\r\\n]*)");
    private static final Pattern NAME = Pattern.compile("(?:^|[;\\s])name=(\"([^\"]*)\"|[^;\\r\\n]*)");

    /** One request as it arrived, with the status it was answered with. body is the text of a non-binary body, else null. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final String authorization;
        public final String body;
        public final long size;
        public final int status;

        Request(String method, String path, String query, String authorization, String body, long size, int status) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.authorization = authorization;
            this.body = body;
            this.size = size;
            this.status = status;
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + " -> " + status + (body == null ? " (" + size + " bytes)" : " " + body);
        }
    }

    /** A file the upload service stored. */
    public static final class Upload {
        public final String prinoniaId;
        public final String fileName;
        public final File file;
        public final String authorization;

        Upload(String prinoniaId, String fileName, File file, String authorization) {
            this.prinoniaId = prinoniaId;
            this.fileName = fileName;
            this.file = file;
            this.authorization = authorization;
        }

        @Override
        public String toString() {
            return prinoniaId + ": " + fileName + " (" + file.length() + " bytes)";
        }
    }

    private static final class Answer {
        final int status;
        final String body;

        Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private final File folder;
    private final HttpServer server;
    private final ExecutorService executor;
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final List<Upload> uploads = new CopyOnWriteArrayList<>();
    private final Map<String, int[]> refusals = new ConcurrentHashMap<>();
    private static final long EXPIRES_IN_SECONDS = 3600;

    private StandInServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts a server on a free port of 127.0.0.1 that stores into folder. */
    public static StandInServer start(File folder) throws IOException {
        folder.mkdirs();
        StandInServer standIn = new StandInServer(folder);
        standIn.server.start();
        return standIn;
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** A live engine endpoint on this server (any path prefix works). */
    public String liveEngineEndpoint() {
        return baseUrl() + "/live";
    }

    /** An upload URL on this server (any path that is not a live engine route works). */
    public String uploadUrl() {
        return baseUrl() + "/upload";
    }

    /** Answers status to requests whose path ends with match, or whose uploaded file is named match; times < 0 means always. */
    public void refuse(String match, int status, int times) {
        refusals.put(match, new int[] {status, times});
    }

    public void refuse(String match, int status) {
        refuse(match, status, -1);
    }

    private String presignedChunkUrl(String prinoniaId, String fileNo) {
        return presignedUrl(prinoniaId + "/chunk-" + fileNo + ".ogg");
    }

    private String presignedLogUrl(String prinoniaId) {
        return presignedUrl(prinoniaId + "/log.gzip");
    }

    /** A start-live answer (StartLiveRequestResponse) for prinoniaId: its log URL and chunk URLs for count fileNos from firstFileNo. */
    public String startLiveResponse(String prinoniaId, String firstFileNo, int count) {
        Map<String, JsonElement> response = new LinkedHashMap<>();
        response.put("prinoniaId", JsonElementKt.JsonPrimitive(prinoniaId));
        response.put("logPresigned", JsonElementKt.JsonPrimitive(presignedLogUrl(prinoniaId)));
        response.put("data", presignedUrls(prinoniaId, firstFileNo, count));
        response.put("mobileLiveAllowance", JsonNull.INSTANCE);
        return new JsonObject(response).toString();
    }

    /** Every request so far, in order of answer. */
    public List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** The requests whose path ends with pathSuffix, e.g. "/stop-live-engine", "/reassembly", "/presigned-urls". */
    public List<Request> requests(String pathSuffix) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests) {
            if (request.path.endsWith(pathSuffix)) {
                found.add(request);
            }
        }
        return found;
    }

    /** The chunks stored for a live session, in fileNo order. */
    public List<File> chunks(String prinoniaId) {
        File[] files = new File(folder, "live/" + prinoniaId).listFiles((dir, name) -> name.startsWith("chunk-"));
        if (files == null) {
            return new ArrayList<>();
        }
        Arrays.sort(files, Comparator.comparing(File::getName, Comparator.comparing(StandInServer::fileNoOf)));
        return new ArrayList<>(Arrays.asList(files));
    }

    /** The gzipped log stored for a live session, or null. */
    public File log(String prinoniaId) {
        File file = new File(folder, "live/" + prinoniaId + "/log.gzip");
        return file.exists() ? file : null;
    }

    /** The file a reassembly request joined for a live session, or null. */
    public File reassembled(String prinoniaId) {
        File file = new File(folder, "live/" + prinoniaId + "/reassembled.ogg");
        return file.exists() ? file : null;
    }

    /** The files the upload service stored. */
    public List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        boolean multipart = contentType != null && contentType.startsWith("multipart/form-data");
        boolean binary = method.equals("PUT") || multipart;
        Answer answer;
        try {
            answer = route(method, path, query, authorization, contentType, multipart, body);
        } catch (RuntimeException e) {
            answer = new Answer(400, error(e.toString()));
        }
        requests.add(new Request(method, path, query, authorization,
                binary ? null : new String(body, StandardCharsets.UTF_8), body.length, answer.status));
        byte[] bytes = answer.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Answer route(String method, String path, String query, String authorization, String contentType, boolean multipart, byte[] body) throws IOException {
        if (path.contains("..")) {
            return new Answer(400, error("bad path " + path));
        }
        Answer refused = refusal(path);
        if (refused != null) {
            return refused;
        }
        if (method.equals("PUT") && path.startsWith(OBJECTS)) {
            return storeObject(path.substring(OBJECTS.length()), query, body);
        }
        if (!method.equals("POST")) {
            return new Answer(405, error(method + " " + path + " is not served"));
        }
        if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() == "Bearer ".length()) {
            return new Answer(401, error("no bearer token for " + path));
        }
        if (path.endsWith("/presigned-urls")) {
            return presign(json(body));
        } else if (path.endsWith("/stop-live-engine")) {
            return stop(json(body));
        } else if (path.endsWith("/reassembly")) {
            return reassemble(json(body));
        } else if (multipart) {
            return upload(contentType, body, authorization);
        }
        return new Answer(404, error("POST " + path + " is not served"));
    }

    private Answer refusal(String match) {
        for (Map.Entry<String, int[]> refusal : refusals.entrySet()) {
            if (match.endsWith(refusal.getKey())) {
                int[] statusAndTimes = refusal.getValue();
                synchronized (statusAndTimes) {
                    if (statusAndTimes[1] == 0) {
                        continue;
                    }
                    if (statusAndTimes[1] > 0) {
                        statusAndTimes[1]--;
                    }
                }
                return new Answer(statusAndTimes[0], error("refused " + match + " with " + statusAndTimes[0]));
            }
        }
        return null;
    }

    private Answer storeObject(String key, String query, byte[] body) throws IOException {
        String expires = queryParameter(query, "expires");
        if (expires == null) {
            return new Answer(403, error("no expires in the URL of " + key));
        }
        long now = System.currentTimeMillis() / 1000;
        if (Long.parseLong(expires) < now) {
            return new Answer(403, error("URL of " + key + " expired at " + expires + ", now is " + now));
        }
        File file = new File(folder, "live/" + key);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
        return new Answer(200, "");
    }

    private Answer presign(JsonObject request) {
        String prinoniaId = string(request, "prinoniaId");
        String fileNo = string(request, "fileNo");
        String batchAhead = string(request, "batchAhead");
        if (prinoniaId == null || fileNo == null || batchAhead == null) {
            return new Answer(400, error("prinoniaId, fileNo and batchAhead are required: " + request));
        }
        Map<String, JsonElement> response = new LinkedHashMap<>();
        response.put("data", presignedUrls(prinoniaId, fileNo, Integer.parseInt(batchAhead) + 1));
        return new Answer(200, new JsonObject(response).toString());
    }

    private Answer stop(JsonObject request) {
        String prinoniaId = string(request, "prinoniaId");
        if (prinoniaId == null) {
            return new Answer(400, error("prinoniaId is required: " + request));
        }
        Map<String, JsonElement> response = new LinkedHashMap<>(request);
        response.put("chunksStored", JsonElementKt.JsonPrimitive(chunks(prinoniaId).size()));
        return new Answer(200, new JsonObject(response).toString());
    }

    private Answer reassemble(JsonObject request) throws IOException {
        String prinoniaId = string(request, "prinoniaId");
        if (prinoniaId == null) {
            return new Answer(400, error("prinoniaId is required: " + request));
        }
        List<File> chunks = chunks(prinoniaId);
        File joined = new File(folder, "live/" + prinoniaId + "/reassembled.ogg");
        joined.getParentFile().mkdirs();
        try (OutputStream out = Files.newOutputStream(joined.toPath())) {
            for (File chunk : chunks) {
                Files.copy(chunk.toPath(), out);
            }
        }
        Map<String, JsonElement> response = new LinkedHashMap<>();
        response.put("prinoniaId", JsonElementKt.JsonPrimitive(prinoniaId));
        response.put("chunks", JsonElementKt.JsonPrimitive(chunks.size()));
        response.put("bytes", JsonElementKt.JsonPrimitive(joined.length()));
        return new Answer(200, new JsonObject(response).toString());
    }

    private Answer upload(String contentType, byte[] body, String authorization) throws IOException {
        Matcher boundaryMatcher = Pattern.compile("boundary=(\"([^\"]*)\"|[^;\\s]*)").matcher(contentType);
        if (!boundaryMatcher.find()) {
            return new Answer(400, error("no boundary in " + contentType));
        }
        String boundary = boundaryMatcher.group(2) != null ? boundaryMatcher.group(2) : boundaryMatcher.group(1);
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new LinkedHashMap<>();
        String fileName = null;
        byte[] content = null;
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
                break;
            }
            partStart += 2; // CRLF after the delimiter
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            int next = indexOf(body, delimiter, partStart);
            if (headersEnd < 0 || next < 0) {
                return new Answer(400, error("malformed multipart body"));
            }
            String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
            byte[] partContent = Arrays.copyOfRange(body, headersEnd + 4, next - 2); // CRLF before the delimiter
            Matcher name = NAME.matcher(headers);
            Matcher file = FILENAME.matcher(headers);
            if (file.find()) {
                fileName = file.group(2) != null ? file.group(2) : file.group(1).trim();
                content = partContent;
            } else if (name.find()) {
                fields.put(name.group(2) != null ? name.group(2) : name.group(1).trim(), new String(partContent, StandardCharsets.UTF_8));
            }
            start = next;
        }
        if (fileName == null || fileName.isEmpty() || fileName.contains("/")) {
            return new Answer(400, error("no file part with a file name; fields: " + fields));
        }
        Answer refused = refusal(fileName);
        if (refused != null) {
            return refused;
        }
        String prinoniaId = UUID.randomUUID().toString();
        File stored = new File(folder, "uploads/" + prinoniaId + "/" + fileName);
        stored.getParentFile().mkdirs();
        Files.write(stored.toPath(), content);
        uploads.add(new Upload(prinoniaId, fileName, stored, authorization));
        Map<String, JsonElement> response = new LinkedHashMap<>();
        response.put("prinoniaId", JsonElementKt.JsonPrimitive(prinoniaId));
        return new Answer(200, new JsonObject(response).toString());
    }

    private String presignedUrl(String key) {
        long expires = System.currentTimeMillis() / 1000 + EXPIRES_IN_SECONDS;
        return baseUrl() + OBJECTS + key + "?expires=" + expires;
    }

    /** URLs for count fileNos from firstFileNo, each zero-padded to firstFileNo's width. */
    private JsonArray presignedUrls(String prinoniaId, String firstFileNo, int count) {
        long first = Long.parseLong(firstFileNo);
        List<JsonElement> data = new ArrayList<>();
        for (long n = first; n < first + count; n++) {
            String fileNo = String.format("%0" + firstFileNo.length() + "d", n);
            Map<String, JsonElement> url = new LinkedHashMap<>();
            url.put("presignedUrl", JsonElementKt.JsonPrimitive(presignedChunkUrl(prinoniaId, fileNo)));
            url.put("fileNo", JsonElementKt.JsonPrimitive(fileNo));
            url.put("expiresIn", JsonElementKt.JsonPrimitive(EXPIRES_IN_SECONDS));
            data.add(new JsonObject(url));
        }
        return new JsonArray(data);
    }

    private static long fileNoOf(String chunkName) {
        return Long.parseLong(chunkName.substring("chunk-".length(), chunkName.lastIndexOf('.')));
    }

    private static JsonObject json(byte[] body) {
        return JsonElementKt.getJsonObject(Json.Default.parseToJsonElement(new String(body, StandardCharsets.UTF_8)));
    }

    private static String string(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element == null || element instanceof JsonNull ? null : JsonElementKt.getJsonPrimitive(element).getContent();
    }

    private static String error(String message) {
        Map<String, JsonElement> response = new LinkedHashMap<>();
        response.put("error", JsonElementKt.JsonPrimitive(message));
        return new JsonObject(response).toString();
    }

    private static String queryParameter(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
