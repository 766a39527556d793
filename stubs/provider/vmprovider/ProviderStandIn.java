/*
 * Stand-in for the voicemail provider, which this project cannot reach. It serves, from real state:
 * the JSON-RPC messaging service (/WebServices/AndroidMessaging.ashx?rpc) and the audio download
 * (/WebServices/StreamAudio.aspx) over HTTPS on 127.0.0.1:443, and the provider's IMAP server on
 * 127.0.0.1:993 (IMAPS) and 127.0.0.1:143 (IMAP, offering STARTTLS), handed on to GreenMail. Users
 * and their first voicemails come from a plain data file (stubs/provider-data.json); deliver() adds
 * a voicemail and puts a mail in the user's IMAP inbox. One certificate, from the keystore that the
 * system properties greenmail.tls.keystore.file and greenmail.tls.keystore.password name, serves
 * both.
 *
 * Alone: java ... vmprovider.ProviderStandIn [data file]
 */
package vmprovider;

import com.icegreen.greenmail.store.FolderException;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProviderStandIn {

    /** The provider's date format: seven fraction digits and a numeric zone. */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSSZ";

    private static ProviderStandIn running;

    private final File dataFile;
    private final HttpServer https;
    private final GreenMail imap;
    private final ServerSocket imapFront;
    private final List<Socket> imapClients = new ArrayList<Socket>();
    /** Whether IMAP on 143 offers STARTTLS, as the provider's does; reset() sets it again. */
    public volatile boolean offerStartTls;
    private final List<User> users = new ArrayList<User>();
    private final Map<String, User> sessions = new HashMap<String, User>();
    private int lastUID;

    /** A mailbox: a username, or a telephone number and extension, with its voicemails. */
    public static class User {
        public String username;
        public String telephoneNumber;
        public String extension;
        public String password;
        public final List<Voicemail> voicemails = new ArrayList<Voicemail>();
        public final List<String> pushRegistrationIds = new ArrayList<String>();
        int lastSequence;
    }

    public static class Voicemail {
        public String uid;
        public int sequence;
        public String receivedAt;
        public String fromTN;
        public String fromName;
        public String body;
        public int status;
        public File audio;
    }

    /** A JSON-RPC error; the app reads its message. */
    private static class RpcError extends Exception {
        private static final long serialVersionUID = 1L;

        RpcError(String message) {
            super(message);
        }
    }

    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : "stubs/provider-data.json"));
        System.out.println("Provider stand-in running: HTTPS 127.0.0.1:443, IMAPS 127.0.0.1:993, IMAP 127.0.0.1:143 (STARTTLS).");
        Thread.currentThread().join();
    }

    /** Starts the stand-in once with the data file; later calls return the running one. */
    public static synchronized ProviderStandIn start(File dataFile) throws Exception {
        if (running == null) {
            running = new ProviderStandIn(dataFile);
        }
        return running;
    }

    private ProviderStandIn(File dataFile) throws Exception {
        this.dataFile = dataFile;
        // GreenMail's plain IMAP takes a free port, behind the front on 143 that offers STARTTLS.
        ServerSetup[] imapSetups = new ServerSetup[] {
                new ServerSetup(993, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS),
                new ServerSetup(143, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort() };
        for (ServerSetup setup : imapSetups) {
            // The first start loads many classes, which takes longer inside the test host.
            setup.setServerStartupTimeout(30000);
        }
        imap = new GreenMail(imapSetups);
        imap.start();

        char[] password = System.getProperty("greenmail.tls.keystore.password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(System.getProperty("greenmail.tls.keystore.file"));
        try {
            keyStore.load(in, password);
        } finally {
            in.close();
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keys.getKeyManagers(), null, null);
        imapFront = new ServerSocket(143, 50, InetAddress.getByName("127.0.0.1"));
        Thread front = new Thread(() -> acceptImap(tls, imap.getImap().getPort()), "IMAP 143");
        front.setDaemon(true);
        front.start();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/WebServices/AndroidMessaging.ashx", this::handleRpc);
        server.createContext("/WebServices/StreamAudio.aspx", this::handleAudio);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        https = server;
        reset();
    }

    /** Stops both servers; the next start() starts a new stand-in. */
    public static synchronized void stop() {
        if (running != null) {
            running.https.stop(0);
            running.imap.stop();
            try {
                running.imapFront.close();
            } catch (IOException ex) {
                // Already closed.
            }
            running.dropImapConnections();
            running = null;
        }
    }

    /** Back to the data file: its users and voicemails, no sessions, empty IMAP inboxes. */
    public synchronized void reset() throws IOException, JSONException, FolderException {
        users.clear();
        sessions.clear();
        offerStartTls = true;
        // IMAP users are kept (a client may still have their inbox open): only their mail goes.
        imap.purgeEmailFromAllMailboxes();
        JSONArray data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getJSONArray("users");
        for (int x = 0; x < data.length(); x++) {
            JSONObject item = data.getJSONObject(x);
            User user = new User();
            user.username = item.optString("username", "");
            user.telephoneNumber = item.optString("telephoneNumber", "");
            user.extension = item.optString("extension", "");
            user.password = item.getString("password");
            JSONArray voicemails = item.getJSONArray("voicemails");
            for (int y = 0; y < voicemails.length(); y++) {
                JSONObject vm = voicemails.getJSONObject(y);
                Voicemail voicemail = new Voicemail();
                voicemail.uid = vm.getString("uid");
                voicemail.sequence = ++user.lastSequence;
                voicemail.receivedAt = vm.getString("receivedAt");
                voicemail.fromTN = vm.getString("fromTN");
                voicemail.fromName = vm.getString("fromName");
                voicemail.body = vm.getString("body");
                voicemail.status = vm.getInt("status");
                voicemail.audio = vm.has("audio") ? new File(dataFile.getParentFile(), vm.getString("audio")) : null;
                user.voicemails.add(voicemail);
            }
            users.add(user);
            GreenMailUser imapUser = imap.getUserManager().getUser(user.username);
            if (imapUser != null) {
                imapUser.setPassword(user.password);
            } else if (user.username.length() > 0) {
                String email = user.username.contains("@") ? user.username : user.username + "@vmprovider.example";
                imap.setUser(email, user.username, user.password);
            }
        }
    }

    /** The user with this username, or with this "telephone number:extension". */
    public synchronized User user(String login) {
        for (User user : users) {
            if (login.equals(user.username) || login.equals(user.telephoneNumber + ":" + user.extension)) {
                return user;
            }
        }
        throw new IllegalArgumentException("No user " + login);
    }

    /** Every session key ends, as the provider's do after a while. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    /**
     * A new voicemail for the user (see user()); audio is a file beside the data file, or null.
     * A user with a username also gets a mail in the IMAP inbox.
     */
    public synchronized Voicemail deliver(String login, String fromTN, String fromName, String body, String audio) throws Exception {
        User user = user(login);
        Voicemail voicemail = new Voicemail();
        voicemail.uid = "new-" + (++lastUID);
        voicemail.sequence = ++user.lastSequence;
        // SimpleDateFormat writes milliseconds, which are the first three of the seven digits.
        voicemail.receivedAt = new SimpleDateFormat(DATE_FORMAT.replace("SSSSSSS", "SSS'0000'")).format(new Date());
        voicemail.fromTN = fromTN;
        voicemail.fromName = fromName;
        voicemail.body = body;
        voicemail.audio = audio == null ? null : new File(dataFile.getParentFile(), audio);
        user.voicemails.add(voicemail);
        if (user.username.length() > 0) {
            MimeMessage mail = new MimeMessage(GreenMailUtil.getSession(ServerSetup.SMTP));
            mail.setFrom("voicemail@vmprovider.example");
            mail.setSubject("Voicemail from " + fromName + " " + fromTN);
            mail.setText(body);
            imap.getUserManager().getUser(user.username).deliver(mail);
        }
        return voicemail;
    }

    /** Ends every IMAP connection on 143, as a dropped network does. */
    public void dropImapConnections() {
        synchronized (imapClients) {
            for (Socket client : imapClients) {
                close(client);
            }
        }
    }

    /** How many IMAP connections on 143 are still open. */
    public int openImapConnections() {
        int open = 0;
        synchronized (imapClients) {
            for (Socket client : imapClients) {
                open += client.isClosed() ? 0 : 1;
            }
        }
        return open;
    }

    private void acceptImap(SSLContext tls, int greenMailPort) {
        while (!imapFront.isClosed()) {
            try {
                Socket client = imapFront.accept();
                synchronized (imapClients) {
                    imapClients.add(client);
                }
                new Thread(() -> serveImap(client, tls, greenMailPort), "IMAP 143 client").start();
            } catch (IOException ex) {
                // The front was closed by stop().
            }
        }
    }

    /**
     * Greets the client and answers CAPABILITY and STARTTLS; from STARTTLS, or from any other
     * command, the connection is handed on to GreenMail's plain IMAP.
     */
    private void serveImap(Socket client, SSLContext tls, int greenMailPort) {
        try {
            OutputStream out = client.getOutputStream();
            out.write("* OK IMAP4rev1 ready\r\n".getBytes(StandardCharsets.US_ASCII));
            String line;
            while ((line = readLine(client.getInputStream())) != null) {
                String[] words = line.split(" ");
                String command = words.length > 1 ? words[1].toUpperCase() : "";
                if (command.equals("CAPABILITY")) {
                    out.write(("* CAPABILITY IMAP4rev1 IDLE" + (offerStartTls ? " STARTTLS" : "") + "\r\n"
                            + words[0] + " OK CAPABILITY completed\r\n").getBytes(StandardCharsets.US_ASCII));
                } else if (command.equals("STARTTLS") && offerStartTls) {
                    out.write((words[0] + " OK Begin TLS negotiation now\r\n").getBytes(StandardCharsets.US_ASCII));
                    SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(client, null, true);
                    secure.startHandshake();
                    handOn(secure, greenMailPort, "");
                    return;
                } else {
                    handOn(client, greenMailPort, line + "\r\n");
                    return;
                }
            }
        } catch (IOException ex) {
            // The client went away.
        }
        close(client);
    }

    /** Connects the client to GreenMail, which has already greeted it through this front. */
    private static void handOn(Socket client, int greenMailPort, String firstLine) throws IOException {
        Socket greenMail = new Socket("127.0.0.1", greenMailPort);
        readLine(greenMail.getInputStream());
        greenMail.getOutputStream().write(firstLine.getBytes(StandardCharsets.US_ASCII));
        new Thread(() -> copy(client, greenMail), "IMAP 143 up").start();
        copy(greenMail, client);
    }

    /** Copies from one socket to the other until either ends, then closes both. */
    private static void copy(Socket from, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
                out.flush();
            }
        } catch (IOException ex) {
            // One side went away.
        }
        close(from);
        close(to);
    }

    /** One CRLF-ended line, read a byte at a time so nothing after it is taken; null at the end. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int next;
        while ((next = in.read()) != '\n') {
            if (next < 0) {
                return null;
            }
            line.append((char) next);
        }
        return line.toString().trim();
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ex) {
            // Already closed.
        }
    }

    private synchronized Object call(String method, JSONArray params) throws RpcError, JSONException {
        if (method.equals("createSession")) {
            User user = null;
            for (User candidate : users) {
                if (candidate.username.length() > 0 && candidate.username.equals(params.getString(0))) {
                    user = candidate;
                }
            }
            return newSession(user, params.getString(1));
        } else if (method.equals("CreateSessionFromTN")) {
            String telephoneNumber = params.getString(0);
            boolean tenantKnown = false;
            User user = null;
            for (User candidate : users) {
                if (candidate.telephoneNumber.length() > 0 && candidate.telephoneNumber.equals(telephoneNumber)) {
                    tenantKnown = true;
                    if (candidate.extension.equals(params.getString(1))) {
                        user = candidate;
                    }
                }
            }
            if (!tenantKnown) {
                throw new RpcError("The tenant for " + telephoneNumber + " was not able to be determined");
            }
            return newSession(user, params.getString(2));
        } else if (method.equals("testSession")) {
            session(params.getString(0));
            return Boolean.TRUE;
        } else if (method.equals("getMessage")) {
            return toJSON(voicemail(session(params.getString(1)), params.getString(0)));
        } else if (method.equals("getMessagesSince")) {
            User user = session(params.getString(1));
            int after = 0;
            for (Voicemail voicemail : user.voicemails) {
                if (voicemail.uid.equals(params.getString(0))) {
                    after = voicemail.sequence;
                }
            }
            JSONArray result = new JSONArray();
            for (Voicemail voicemail : user.voicemails) {
                if (voicemail.sequence > after) {
                    result.put(toJSON(voicemail));
                }
            }
            return result;
        } else if (method.equals("expungeDeletedMessages")) {
            List<Voicemail> voicemails = session(params.getString(0)).voicemails;
            for (Voicemail voicemail : new ArrayList<Voicemail>(voicemails)) {
                if (voicemail.status == 4) {
                    voicemails.remove(voicemail);
                }
            }
            return Boolean.TRUE;
        } else if (method.equals("setMessageStatus")) {
            voicemail(session(params.getString(2)), params.getString(0)).status = params.getInt(1);
            return Boolean.TRUE;
        } else if (method.equals("registerForPushNotifications")) {
            session(params.getString(1)).pushRegistrationIds.add(params.getString(0));
            return Boolean.TRUE;
        }
        throw new RpcError("Unknown method " + method);
    }

    private String newSession(User user, String password) throws RpcError {
        if (user == null || !user.password.equals(password)) {
            throw new RpcError("Login failed");
        }
        String key = UUID.randomUUID().toString();
        sessions.put(key, user);
        return key;
    }

    private User session(String key) throws RpcError {
        User user = sessions.get(key);
        if (user == null) {
            throw new RpcError("Session Key " + key + " is no longer valid");
        }
        return user;
    }

    private static Voicemail voicemail(User user, String uid) throws RpcError {
        for (Voicemail voicemail : user.voicemails) {
            if (voicemail.uid.equals(uid)) {
                return voicemail;
            }
        }
        throw new RpcError("No message with the UID " + uid);
    }

    private static JSONObject toJSON(Voicemail voicemail) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("audioAvailable", voicemail.audio != null);
        json.put("messageBody", voicemail.body);
        json.put("messageUID", voicemail.uid);
        json.put("receivedAt", voicemail.receivedAt);
        json.put("receivedFromName", voicemail.fromName);
        json.put("receivedFromTN", voicemail.fromTN);
        json.put("sequenceNumber", voicemail.sequence);
        json.put("status", voicemail.status);
        return json;
    }

    private void handleRpc(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer.put("id", request.opt("id"));
            try {
                answer.put("result", call(request.getString("method"), request.getJSONArray("params")));
                answer.put("error", JSONObject.NULL);
            } catch (RpcError ex) {
                answer.put("result", JSONObject.NULL);
                answer.put("error", new JSONObject().put("name", "JSONRPCError").put("message", ex.getMessage()));
            }
        } catch (JSONException ex) {
            send(exchange, 400, "text/plain", ("Bad request: " + ex.getMessage()).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void handleAudio(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        File audio;
        synchronized (this) {
            User user = sessions.get(query.get("sessionKey"));
            if (user == null) {
                send(exchange, 403, "text/plain", "Unknown session".getBytes(StandardCharsets.UTF_8));
                return;
            }
            try {
                audio = voicemail(user, String.valueOf(query.get("messageUID"))).audio;
            } catch (RpcError ex) {
                audio = null;
            }
        }
        if (audio == null) {
            send(exchange, 404, "text/plain", "No audio for this message".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "audio/mpeg", Files.readAllBytes(audio.toPath()));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
