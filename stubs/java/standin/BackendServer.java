/*
 * Stand-in for the web services that the app names (update check, expiry, download log, open
 * record, feedback, join activity, city list, map and apk files), which cannot be reached here.
 * The app reaches it through the JVM's proxy setting (useAsProxy), so no host name in the code
 * changes. It answers by path, from the files of its folder:
 *   apk/PACKAGE_VERSION.apk, map/PACKAGE_VERSION.zip  apps and maps, PACKAGE as the app sends it
 *                                                     (synoria_th_chinese); NAME.txt beside one
 *                                                     is its description
 *   prices.txt                                        price list, a line "pName,price,extendParam"
 *   any other file                                    served as it is, with Range (unless told to
 *                                                     send whole files, as some servers do)
 * and keeps what it is sent in received/ACTION.txt, a line a request.
 * Start: java -cp target/classes:ANDROID_ALL_JAR standin.BackendServer FOLDER [PORT]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer
{
    private static final long DAY_MS = 24L * 3600 * 1000;
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final File mFolder;
    private final HttpServer mServer;
    /** Expiry per device and option, as first heard (at most expireDays from then): it never moves later. */
    private final Map<String, Long> mExpires = new HashMap<String, Long>();
    /** Entry per device in the activity. */
    private final Map<String, JSONObject> mAttendees = new HashMap<String, JSONObject>();
    /** Files go out at this many bytes a second, as over a slow network; 0 for no limit. */
    private volatile int mRate = 0;
    private volatile boolean mIgnoreRanges = false;

    public BackendServer(File folder, int port) throws IOException
    {
        mFolder = folder;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        }));
        mServer.start();
    }

    public static void main(String[] args) throws IOException
    {
        BackendServer server = new BackendServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("backend stand-in on 127.0.0.1:" + server.getPort());
    }

    public int getPort()
    {
        return mServer.getAddress().getPort();
    }

    /** Points every plain HTTP connection of this JVM at this server. */
    public void useAsProxy()
    {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
    }

    public void setRate(int bytesPerSecond)
    {
        mRate = bytesPerSecond;
    }

    public void ignoreRanges(boolean ignore)
    {
        mIgnoreRanges = ignore;
    }

    public void stop()
    {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String path = exchange.getRequestURI().getPath();
            if (exchange.getRequestMethod().equals("POST"))
            {
                String action = path.substring(path.lastIndexOf('/') + 1);
                String answer = answer(action, exchange.getRequestHeaders().getFirst("Host"),
                        exchange.getRequestBody().readAllBytes());
                send(exchange, answer == null ? 404 : 200, answer == null ? "" : answer);
            }
            else
                serveFile(exchange, path);
        }
        catch (Exception e)
        {
            send(exchange, 500, String.valueOf(e));
        }
        finally
        {
            exchange.close();
        }
    }

    private String answer(String action, String host, byte[] body) throws Exception
    {
        if (action.equals("appdownload!uploadFile"))
        {
            keep(action, new String(body, StandardCharsets.UTF_8).replace("\n", "|"));
            return "success";
        }
        Object sent = new ObjectInputStream(new ByteArrayInputStream(body)).readObject();
        JSONObject request = sent instanceof String ? new JSONObject((String) sent) : fieldsOf(sent);
        keep(action, request.toString());
        switch (action)
        {
            case "appdownload!getDownloadUrl":
                return updateInfo(request, host).toString();
            case "appexpire!CheckOptionExpired":
                return expires(request).toString();
            case "appexpire!PurchaseOption": // no payment can be checked here
                return new JSONObject().put("eType", 0).toString();
            case "appdownload!recordOpenOperation":
            case "feedback":
                return new JSONObject().put("itype", "success").toString();
            case "worldActivity!attendActivity":
                return new JSONObject().put("itype", attend(request) ? "success" : "exist").toString();
            case "worldActivity!isAttend":
                return attendance(request.optString("deviceid")).toString();
            default:
                return null;
        }
    }

    /** type 1 with the app when a newer one is held, else 2 with a newer map, else 0. */
    private JSONObject updateInfo(JSONObject request, String host) throws IOException, JSONException
    {
        String pkg = request.getString("packageName");
        int apkVersion = request.getInt("apkVersion");
        int mapVersion = request.getInt("mapDataVersion");
        int newerApk = newest("apk", pkg, ".apk", apkVersion);
        int newerMap = newest("map", pkg, ".zip", mapVersion);
        JSONObject answer = new JSONObject();
        String file = "";
        if (newerApk > apkVersion)
        {
            file = "apk/" + pkg + "_" + newerApk + ".apk";
            answer.put("type", "1").put("version", String.valueOf(newerApk));
        }
        else if (newerMap > mapVersion)
        {
            file = "map/" + pkg + "_" + newerMap + ".zip";
            answer.put("type", "2").put("version", String.valueOf(newerMap));
        }
        else
            answer.put("type", "0").put("version", String.valueOf(mapVersion));
        File description = new File(mFolder, file + ".txt");
        answer.put("url", file.isEmpty() ? "" : "http://" + host + "/" + file);
        answer.put("description", description.isFile() ? read(description) : "");
        answer.put("serverTime", String.valueOf(System.currentTimeMillis()));
        answer.put("interval", "60");
        return answer;
    }

    /** The highest VERSION above than of folder/PACKAGE_VERSION.ext, or than when there is none. */
    private int newest(String folder, String pkg, String ext, int than)
    {
        String[] names = new File(mFolder, folder).list();
        int newest = than;
        for (int i = 0; names != null && i < names.length; i++)
        {
            String name = names[i];
            if (name.startsWith(pkg + "_") && name.endsWith(ext))
            {
                try
                {
                    newest = Math.max(newest, Integer.parseInt(
                            name.substring(pkg.length() + 1, name.length() - ext.length())));
                }
                catch (NumberFormatException e)
                {
                }
            }
        }
        return newest;
    }

    private synchronized JSONObject expires(JSONObject request) throws IOException, JSONException
    {
        String device = request.getString("deviceID");
        JSONArray asked = request.getJSONArray("expires");
        JSONArray data = new JSONArray();
        for (int i = 0; i < asked.length(); i++)
        {
            JSONObject option = asked.getJSONObject(i);
            int type = option.getInt("optionType");
            Long kept = mExpires.get(device + "/" + type);
            if (kept == null)
            {
                long local = option.getLong("expiresUTC");
                long latest = System.currentTimeMillis() + option.getInt("expireDays") * DAY_MS;
                kept = local != 0 ? Math.min(local, latest) : latest;
                mExpires.put(device + "/" + type, kept);
            }
            data.put(new JSONObject().put("optionType", type).put("expiretime", kept));
        }
        JSONArray prices = new JSONArray();
        File priceList = new File(mFolder, "prices.txt");
        if (priceList.isFile())
        {
            for (String line : read(priceList).split("\n"))
            {
                String[] p = line.trim().split(",");
                if (p.length == 3)
                    prices.put(new JSONObject().put("pName", p[0]).put("price", p[1]).put("extendParam", p[2]));
            }
        }
        return new JSONObject().put("eType", 1).put("data", data).put("priceData", prices);
    }

    private synchronized boolean attend(JSONObject entry)
    {
        String device = entry.optString("deviceid");
        if (mAttendees.containsKey(device))
            return false;
        mAttendees.put(device, entry);
        return true;
    }

    private synchronized JSONObject attendance(String device) throws JSONException
    {
        JSONObject entry = mAttendees.get(device);
        if (entry == null)
            return new JSONObject().put("itype", "notattend");
        return new JSONObject(entry.toString()).put("itype", "alreadyattend");
    }

    private void serveFile(HttpExchange exchange, String path) throws IOException
    {
        File file = new File(mFolder, path);
        if (!file.getCanonicalPath().startsWith(mFolder.getCanonicalPath() + File.separator) || !file.isFile())
        {
            send(exchange, 404, "");
            return;
        }
        long length = file.length();
        long start = 0, end = length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Only a single range of the form bytes=START- or bytes=START-END matches, so a suffix
        // range such as bytes=-500 sends the whole file with 200, while HTTP servers that honour
        // ranges answer it with 206 and the last 500 bytes.
        Matcher m = range == null || mIgnoreRanges ? null : RANGE.matcher(range);
        if (m != null && m.matches())
        {
            start = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty())
                end = Math.min(end, Long.parseLong(m.group(2)));
            if (start >= length)
            {
                send(exchange, 416, "");
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        exchange.sendResponseHeaders(m != null && m.matches() ? 206 : 200, end - start + 1);
        RandomAccessFile in = new RandomAccessFile(file, "r");
        OutputStream out = exchange.getResponseBody();
        byte[] buffer = new byte[8192];
        in.seek(start);
        for (long left = end - start + 1; left > 0; )
        {
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
            out.write(buffer, 0, n);
            left -= n;
            if (mRate > 0)
            {
                out.flush();
                sleep(n * 1000L / mRate);
            }
        }
        in.close();
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException
    {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** The fields of a value object the app sent, by name. */
    private static JSONObject fieldsOf(Object vo) throws IllegalAccessException, JSONException
    {
        JSONObject json = new JSONObject();
        for (Field f : vo.getClass().getDeclaredFields())
        {
            if (!Modifier.isStatic(f.getModifiers()))
            {
                f.setAccessible(true);
                json.put(f.getName(), f.get(vo));
            }
        }
        return json;
    }

    private synchronized void keep(String action, String line) throws IOException
    {
        File folder = new File(mFolder, "received");
        folder.mkdirs();
        FileWriter writer = new FileWriter(new File(folder, action + ".txt"), StandardCharsets.UTF_8, true);
        writer.write(line + "\n");
        writer.close();
    }

    private static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
        }
    }

    private static String read(File file) throws IOException
    {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
