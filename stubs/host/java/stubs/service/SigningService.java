// Stands in for the signing service the app talks to: a localhost HTTP server holding signing and login requests.
package stubs.service;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Serves GET /api/mobile-sign/{id}, …/document, …/status and POST …/signature, and the same under
 * /api/mobile-auth/{id} (no document). Plain HTTP errors carry an empty body.
 */
public final class SigningService {

    private static final Gson GSON = new Gson();
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static final String RETURN_BASE = "https://service.example/return/";

    /** One signing or login request as the service keeps it. */
    private static final class Req {
        final boolean auth;
        final String token;
        final Instant expiresAt;
        final Map<String, Object> view;
        final byte[] signed;
        final String sha256;
        volatile byte[] document;
        volatile String status = "PENDING";

        Req(boolean auth, String token, Instant expiresAt, Map<String, Object> view, byte[] signed, String sha256) {
            this.auth = auth; this.token = token; this.expiresAt = expiresAt; this.view = view;
            this.signed = signed; this.sha256 = sha256; this.document = signed;
        }

        String status() {
            return status.equals("PENDING") && Instant.now().isAfter(expiresAt) ? "EXPIRED" : status;
        }
    }

    private final Map<String, Req> requests = new ConcurrentHashMap<>();
    private HttpServer server;

    /** Starts on 127.0.0.1 at the given port (0: any free one). */
    public SigningService start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        server.start();
        return this;
    }

    public SigningService start() throws IOException {
        return start(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds a PENDING signing request for the document; an expiresAt in the past makes it expired. */
    public void addSigningRequest(String id, String token, byte[] document, String fileName, String title,
                                  Instant expiresAt, String orgName, String orgBin, String userFullName, String userIinMasked) {
        String sha256 = HexFormat.of().formatHex(sha256(document));
        String mime = URLConnection.guessContentTypeFromName(fileName);
        Map<String, Object> view = map("id", id, "expiresAt", expiresAt.toString(), "nonce", UUID.randomUUID().toString(),
                "document", map("id", "doc-" + id, "title", title, "versionId", "ver-" + id, "fileName", fileName,
                        "versionNumber", 1, "fileSha256", sha256, "fileSize", document.length,
                        "mimeType", mime == null ? "application/octet-stream" : mime),
                "organization", map("id", "org-" + id, "name", orgName, "bin", orgBin),
                "user", map("id", "user-" + id, "fullName", userFullName, "iinMasked", userIinMasked),
                "documentDownloadPath", "/api/mobile-sign/" + id + "/document");
        requests.put(id, new Req(false, token, expiresAt, view, document.clone(), sha256));
    }

    /** Adds a PENDING login request whose CMS must carry the challenge. */
    public void addAuthRequest(String id, String token, String challenge, String accountType, Instant expiresAt) {
        Map<String, Object> view = map("id", id, "expiresAt", expiresAt.toString(),
                "accountType", accountType, "challenge", challenge);
        requests.put(id, new Req(true, token, expiresAt, view, challenge.getBytes(StandardCharsets.UTF_8), null));
    }

    /** Serves other bytes for the document while the announced hash stays. */
    public void changeDocument(String id, byte[] bytes) {
        requests.get(id).document = bytes.clone();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String[] p = ex.getRequestURI().getPath().split("/");
            Req r = p.length == 4 || p.length == 5 ? requests.get(p[3]) : null;
            if (r == null || !p[2].equals(r.auth ? "mobile-auth" : "mobile-sign")) {
                send(ex, 404, null);
            } else if (!("Bearer " + r.token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                send(ex, 401, null);
            } else {
                String route = ex.getRequestMethod() + " " + (p.length == 5 ? p[4] : "");
                switch (route) {
                    case "GET " -> {
                        Map<String, Object> view = new LinkedHashMap<>(r.view);
                        view.put("status", r.status());
                        send(ex, 200, view);
                    }
                    case "GET status" -> send(ex, 200, map("status", r.status()));
                    case "GET document" -> {
                        if (r.auth) { send(ex, 404, null); return; }
                        ex.sendResponseHeaders(200, r.document.length);
                        ex.getResponseBody().write(r.document);
                    }
                    case "POST signature" -> submit(ex, r, GSON.fromJson(
                            new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), Map.class));
                    default -> send(ex, 404, null);
                }
            }
        } catch (RuntimeException e) {
            send(ex, 400, map("error", "Некорректный запрос"));
        } finally {
            ex.close();
        }
    }

    /** Checks expiry, a repeat, the expected hash and the CMS, then records the outcome. */
    private void submit(HttpExchange ex, Req r, Map<?, ?> body) throws IOException {
        synchronized (r) {
            if (r.status().equals("EXPIRED")) { send(ex, 410, null); return; }
            if (!r.status.equals("PENDING")) { send(ex, 409, null); return; }
            if (!r.auth && !r.sha256.equalsIgnoreCase(String.valueOf(body.get("expectedSha256")))) {
                send(ex, 409, map("error", "Хэш документа не совпадает с запросом"));
                return;
            }
            boolean valid = verify(String.valueOf(body.get("cms")), r.signed, r.auth);
            if (r.auth && !valid) { send(ex, 400, map("error", "Подпись входа не прошла проверку")); return; }
            r.status = r.auth ? "AUTHENTICATED" : "SIGNED";
            String id = (String) r.view.get("id");
            send(ex, 200, map("id", id, "status", r.status, "signatureId", UUID.randomUUID().toString(),
                    "cryptoStatus", valid ? "VALID" : "INVALID", "returnUrl", RETURN_BASE + id));
        }
    }

    /** True when every signer verifies against its certificate in the CMS; attached content must equal content. */
    private static boolean verify(String cmsBase64, byte[] content, boolean attached) {
        try {
            byte[] der = Base64.getMimeDecoder().decode(cmsBase64);
            CMSSignedData cms = attached ? new CMSSignedData(der) : new CMSSignedData(new CMSProcessableByteArray(content), der);
            if (attached && (cms.getSignedContent() == null
                    || !Arrays.equals((byte[]) cms.getSignedContent().getContent(), content))) return false;
            Collection<SignerInformation> signers = cms.getSignerInfos().getSigners();
            for (SignerInformation signer : signers) {
                Collection<?> certs = cms.getCertificates().getMatches(signer.getSID());
                if (certs.isEmpty() || !signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC)
                        .build((X509CertificateHolder) certs.iterator().next()))) return false;
            }
            return !signers.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    private static void send(HttpExchange ex, int code, Object json) throws IOException {
        byte[] out = json == null ? new byte[0] : GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
