// Stand-in for the photo services that the app calls and that can't be reached here: Picasa Web
// Albums (user feeds, album feeds, album pages), Flickr's flickr.groups.pools.getPhotos, 500px's
// /v1/photos, and the photo files. A small working replacement: every answer is rendered from a
// folder of albums, laid out as
//   picasa/USER/ALBUM/photo.png   (an album holding a file "token" is private: only requests that
//                                  carry that token, as access_token or authkey, see it)
//   flickr/GROUP_ID/photo.png
//   500px/FEATURE/photo.png
// It is an HTTPS tunnelling proxy on loopback, set as the JVM's https.proxyHost/https.proxyPort, so
// the app's URLs stay as they are; its certificate is made by build/certificate.sh.
package standin;

import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;
import com.squareup.okhttp.mockwebserver.SocketPolicy;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okio.Buffer;

public class PhotoServices extends Dispatcher implements Closeable {
    static final String PICASA = "picasaweb.google.com";
    static final String PICASA_PHOTOS = "lh3.googleusercontent.com";
    static final String FLICKR_PHOTOS = "farm1.staticflickr.com";
    static final String PX_PHOTOS = "drscdn.500px.org";
    private static final String FEED_REL = "http://schemas.google.com/g/2005#feed";

    private final File mRoot;
    private final MockWebServer mServer = new MockWebServer();

    public PhotoServices(File root) {
        mRoot = root;
    }

    /** Starts the proxy on a free loopback port and points the JVM's HTTPS traffic at it. */
    public PhotoServices start() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keyStore"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        mServer.useHttps(new Tls12(tls.getSocketFactory()), true);
        mServer.setProtocolNegotiationEnabled(false);
        mServer.setDispatcher(this);
        mServer.start(InetAddress.getLoopbackAddress(), 0);
        System.setProperty("https.proxyHost", mServer.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(mServer.getPort()));
        return this;
    }

    @Override
    public void close() throws IOException {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        mServer.shutdown();
    }

    @Override
    public MockResponse peek() {
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if ("CONNECT".equals(request.getMethod()))
            return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
        String host = request.getHeader("Host").replaceFirst(":443$", "");
        String[] target = request.getPath().split("\\?", 2);
        String path = target[0];
        Map<String, String> query = query(target.length > 1 ? target[1] : "");
        try {
            switch (host) {
            case PICASA:
                return picasa(path, query);
            case "api.flickr.com":
                // Every request to this host gets the group pool reply, whatever its path or
                // method parameter says, whereas Flickr's REST endpoint picks the call by the
                // method parameter; only group_id is read here.
                return flickr(query.get("group_id"));
            case "api.500px.com":
                return fiveHundredPx(query.get("feature"));
            case PICASA_PHOTOS:
                // /USER/ALBUM[/SIZE]/FILE
                String[] p = path.substring(1).split("/");
                // Any size segment between the album and the file name is skipped and the stored
                // file is sent as it is, while Google's image host scales the picture to what a
                // size option such as s160-c asks for.
                return photo(new File(mRoot, "picasa/" + p[0] + "/" + p[1]), p[p.length - 1]);
            case FLICKR_PHOTOS:
                // /GROUP_ID/NAME_SECRET_SIZE.jpg
                String[] f = path.substring(1).split("/");
                // Only the part before the last two underscores picks the file, so for
                // aurora_1a2b_z.jpg the photo aurora.png or aurora.jpg is sent, and any secret
                // gets it; Flickr's own photo host needs the photo's real secret.
                return photo(new File(mRoot, "flickr/" + decode(f[0])), f[1].replaceFirst("_[^_]*_[^_]*$", ""));
            case PX_PHOTOS:
                // /photo/FEATURE/NAME/SIZE.jpg
                String[] x = path.substring(1).split("/");
                // The last segment, the size, is not read, so both listed sizes give the same
                // stored file, where 500px's image host serves each size scaled.
                return photo(new File(mRoot, "500px/" + x[1]), x[2]);
            default:
                return notFound();
            }
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500).setBody(e.toString());
        }
    }

    private MockResponse picasa(String path, Map<String, String> query) throws IOException {
        String token = query.containsKey("access_token") ? query.get("access_token") : query.get("authkey");
        if (path.startsWith("/data/feed/api/user/")) {
            String[] p = path.substring("/data/feed/api/user/".length()).split("/");
            File user = new File(mRoot, "picasa/" + p[0]);
            if (p.length == 1)
                return user.isDirectory() ? xml(userFeed(user, token)) : notFound();
            File album = new File(user, p.length > 2 ? p[2] : "");
            return !album.isDirectory() ? notFound() : !opens(album, token) ? forbidden() : xml(albumFeed(album));
        }
        if (path.equals("/m/viewAlbum")) {
            File album = albumById(query.get("uname"), query.get("aid"));
            if (album == null)
                return notFound();
            return opens(album, token) ? html("<html><head><title>" + album.getName() + "</title></head></html>") : forbidden();
        }
        String[] p = path.substring(1).split("/");
        File album = new File(mRoot, "picasa/" + p[0] + "/" + (p.length > 1 ? p[1] : ""));
        if (p.length != 2 || !album.isDirectory())
            return notFound();
        return opens(album, token) ? html(albumPage(album)) : forbidden();
    }

    private String userFeed(File user, String token) {
        StringBuilder feed = feedStart(user.getName(), "https://" + PICASA_PHOTOS + "/" + user.getName() + "/s64-c/profile.png");
        for (File album : list(user)) {
            if (!album.isDirectory() || !opens(album, token))
                continue;
            List<File> photos = photos(album);
            feed.append("<entry><title>").append(album.getName()).append("</title>")
                    .append("<summary>").append(description(album)).append("</summary>")
                    .append("<media:group><media:content url=\"")
                    .append(photos.isEmpty() ? "" : photoUrl(album, "s160-c", photos.get(0))).append("\"/></media:group>")
                    .append(link(album)).append("<gphoto:numphotos>").append(photos.size()).append("</gphoto:numphotos></entry>");
        }
        return feed.append("</feed>").toString();
    }

    private String albumFeed(File album) {
        List<File> photos = photos(album);
        StringBuilder feed = feedStart(album.getParentFile().getName(), photos.isEmpty() ? "" : photoUrl(album, "s160-c", photos.get(0)));
        feed.append("<title>").append(album.getName()).append("</title><subtitle>").append(description(album)).append("</subtitle>")
                .append(link(album)).append("<gphoto:numphotos>").append(photos.size()).append("</gphoto:numphotos>");
        for (File photo : photos)
            feed.append("<entry><title>").append(photo.getName()).append("</title><summary>").append(caption(photo))
                    .append("</summary><content type=\"image/png\" src=\"").append(photoUrl(album, null, photo)).append("\"/></entry>");
        return feed.append("</feed>").toString();
    }

    private String albumPage(File album) {
        String user = album.getParentFile().getName();
        List<File> photos = photos(album);
        StringBuilder page = new StringBuilder("<html><head><title>").append(album.getName()).append(" - ").append(user)
                .append("</title><meta name=\"title\" content=\"").append(album.getName())
                .append("\"><meta name=\"description\" content=\"").append(description(album))
                .append("\"><link rel=\"image_src\" href=\"").append(photos.isEmpty() ? "" : photoUrl(album, "s144-c", photos.get(0)))
                .append("\"></head><body><div class=\"lhcl_feedview\">");
        for (File photo : photos)
            page.append("<a href=\"#\"><img src=\"").append(photoUrl(album, "s144", photo)).append("\"></a><a href=\"#\">")
                    .append(caption(photo)).append("</a>");
        return page.append("</div></body></html>").toString();
    }

    private MockResponse flickr(String group) {
        File dir = new File(mRoot, "flickr/" + group);
        if (group == null || !dir.isDirectory())
            return notFound();
        // The reply is one page marked 1 with no pages, perpage or total attributes, which
        // Flickr's own reply carries, and it lists every photo of the group whatever page or
        // per_page the request names.
        StringBuilder rsp = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><rsp stat=\"ok\"><photos page=\"1\">");
        for (File photo : photos(dir))
            rsp.append("<photo id=\"").append(caption(photo)).append("\" secret=\"").append(Integer.toHexString(photo.getName().hashCode()))
                    .append("\" server=\"").append(group).append("\" farm=\"1\" title=\"").append(caption(photo)).append("\"/>");
        return xml(rsp.append("</photos></rsp>").toString());
    }

    private MockResponse fiveHundredPx(String feature) {
        File dir = new File(mRoot, "500px/" + feature);
        if (feature == null || !dir.isDirectory())
            return notFound();
        StringBuilder json = new StringBuilder("{\"feature\":\"").append(feature).append("\",\"photos\":[");
        for (File photo : photos(dir)) {
            String base = "https://" + PX_PHOTOS + "/photo/" + feature + "/" + caption(photo) + "/";
            // Each photo lists the same two sizes, 1080.jpg and 20.jpg, whatever image_size the
            // request asks for, while 500px answers with the sizes requested.
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"name\":\"").append(caption(photo))
                    .append("\",\"image_url\":[\"").append(base).append("1080.jpg\",\"").append(base).append("20.jpg\"]}");
        }
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(json.append("]}").toString());
    }

    private MockResponse photo(File dir, String name) throws IOException {
        for (File photo : photos(dir)) {
            if (photo.getName().equals(name) || caption(photo).equals(name))
                return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(Files.readAllBytes(photo.toPath())));
        }
        return notFound();
    }

    /** The album ids of the m/viewAlbum page: a number made from the album's name. */
    public static String albumId(File album) {
        return String.valueOf(album.getName().hashCode() & 0x7fffffff);
    }

    private File albumById(String user, String id) {
        for (File album : list(new File(mRoot, "picasa/" + user))) {
            if (album.isDirectory() && albumId(album).equals(id))
                return album;
        }
        return null;
    }

    private static boolean opens(File album, String token) {
        File tokenFile = new File(album, "token");
        try {
            return !tokenFile.exists() || new String(Files.readAllBytes(tokenFile.toPath()), StandardCharsets.UTF_8).trim().equals(token);
        } catch (IOException e) {
            return false;
        }
    }

    private static StringBuilder feedStart(String author, String icon) {
        return new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\" ")
                .append("xmlns:gphoto=\"http://schemas.google.com/photos/2007\" xmlns:media=\"http://search.yahoo.com/mrss/\">")
                .append("<author><name>").append(author).append("</name></author><icon>").append(icon).append("</icon>");
    }

    private static String link(File album) {
        return "<link rel=\"" + FEED_REL + "\" href=\"https://" + PICASA + "/data/feed/api/user/"
                + album.getParentFile().getName() + "/album/" + album.getName() + "\"/>";
    }

    private static String photoUrl(File album, String size, File photo) {
        return "https://" + PICASA_PHOTOS + "/" + album.getParentFile().getName() + "/" + album.getName() + "/"
                + (size == null ? "" : size + "/") + photo.getName();
    }

    private static String description(File album) {
        return album.getName() + " by " + album.getParentFile().getName();
    }

    /** A photo's caption, title and id: its file name without the extension. */
    private static String caption(File photo) {
        return photo.getName().replaceFirst("\\.[^.]*$", "");
    }

    private static List<File> photos(File dir) {
        List<File> photos = new ArrayList<File>();
        for (File f : list(dir)) {
            if (f.isFile() && f.getName().matches(".*\\.(png|jpg)"))
                photos.add(f);
        }
        return photos;
    }

    private static List<File> list(File dir) {
        File[] files = dir.listFiles();
        if (files == null)
            return new ArrayList<File>();
        Arrays.sort(files);
        return Arrays.asList(files);
    }

    private static Map<String, String> query(String query) {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2)
                params.put(decode(kv[0]), decode(kv[1]));
        }
        return params;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static MockResponse xml(String body) {
        return new MockResponse().setHeader("Content-Type", "application/atom+xml; charset=utf-8").setBody(body);
    }

    private static MockResponse html(String body) {
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(body);
    }

    private static MockResponse notFound() {
        return new MockResponse().setResponseCode(404).setBody("Not found");
    }

    private static MockResponse forbidden() {
        return new MockResponse().setResponseCode(403).setBody("Forbidden");
    }

    /** MockWebServer 2.7.5 can't speak TLS 1.3, so its sockets offer TLS 1.2 only. */
    private static final class Tls12 extends SSLSocketFactory {
        private final SSLSocketFactory mDelegate;

        Tls12(SSLSocketFactory delegate) {
            mDelegate = delegate;
        }

        private static Socket v12(Socket socket) {
            ((SSLSocket) socket).setEnabledProtocols(new String[] { "TLSv1.2" });
            return socket;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return mDelegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return mDelegate.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return v12(mDelegate.createSocket(s, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return v12(mDelegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return v12(mDelegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return v12(mDelegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return v12(mDelegate.createSocket(address, port, localAddress, localPort));
        }
    }
}
