/*
 * Fetches servlet responses over HTTP and interprets the pipe-separated status replies they carry.
 * openInputStream opens the connection, moves long query strings into a POST body, and retries
 * when the server or proxy asks for credentials that the download monitor can supply. The ReadHTTP
 * methods and ReadHTTPZippedBytes look in an optional httpCache first, fall back to
 * openInputStream, report progress to the monitor and store fresh results back in the cache.
 * ProcessError and GetReturnedVal split replies such as "SIT_RETCODE:n|message" with readToken,
 * and ProcessError records each code in the shared static lastError.
 */
package DbMAP.utils;

import DbMAP.sitapplet_main;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipInputStream;

public class sitHttpReader {

    private static final String HTTP_ERROR_MESSAGE = "HTTP error";
    /**
     * Code returned and stored in lastError when ProcessError gets an empty reply, so it can be
     * told apart from a code the server sent.
     */
    private static final int EMPTY_RESPONSE_CODE = -1000000;

    /**
     * Code from the most recent ProcessError call, shared by all callers as a static; 0 means the
     * reply carried no nonzero SIT_RETCODE.
     */
    private static int lastError = 0;

    /**
     * Adds HTTP Basic credentials as "user:password" in Base64, but only when both are non-null,
     * so callers can pass nulls when no login is known. It has to run before the connection is
     * read from.
     */
    public static void addUsernamePassword(URLConnection urlc, String uname, String pwd) {
        if ((uname != null) && (pwd != null)) {
            String encoded = Base64Encoder.encode((uname + ":" + pwd).getBytes());
            urlc.setRequestProperty("Authorization", "Basic " + encoded);
        }
    }

    /**
     * Same encoding as addUsernamePassword, but put in the Proxy-Authorization header for a proxy
     * that answers with a 407 challenge.
     */
    public static void addProxyUsernamePassword(URLConnection urlc, String uname, String pwd) {
        if ((uname != null) && (pwd != null)) {
            String encoded = Base64Encoder.encode((uname + ":" + pwd).getBytes());
            urlc.setRequestProperty("Proxy-Authorization", "Basic " + encoded);
        }
    }

    /**
     * Trims characters from the end until the string ends with "?", then drops that "?" as well,
     * so the part before the last "?" is returned; "a/b?x=1" gives "a/b". A URL without "?" trims
     * down to empty and is returned unchanged.
     */
    public static String cutUrlParams(String url) {
        String ret = url;
        while ((ret.length() > 0) && (!ret.endsWith("?"))) {
            ret = ret.substring(0, ret.length() - 1);
        }
        return ret.length() == 0 ? url : ret.substring( 0, ret.length() - 1);
    }

    /**
     * Percent-escapes only space, percent, plus and equals, and copies every other character; "a
     * b=1" becomes "a%20b%3D1".
     */
    private static String encodeSpecialChars(String par_val) {
        String ret = "";
        for (int i = 0; i < par_val.length(); i++) {
            if (par_val.charAt(i) == ' ') {
                ret = ret + "%20";
            } else if (par_val.charAt(i) == '%') {
                ret = ret + "%25";
            } else if (par_val.charAt(i) == '+') {
                ret = ret + "%2B";
            } else if (par_val.charAt(i) == '=') {
                ret = ret + "%3D";
            } else {
                ret = ret + par_val.charAt(i);
            }
        }
        return ret;
    }

    /**
     * Opens a response stream for url and throws on any failure except a credential challenge that
     * the monitor can answer. If dm is null, no credentials are sent and any 401 or 407 is
     * rethrown.
     */
    public static InputStream openInputStream(sitDownloadMonitor dm, String url) throws IOException {
        String limitedURL = "";
        String urlParams = "";
        // URLs longer than 512 characters are split: the parameters are sent as the POST body.
        if (url.length() > 512) {
            // StringTokenizer splits on "?", so the first token is the endpoint and the next
            // token, if there is one, becomes the POST body.
            StringTokenizer st = new StringTokenizer(url, "?");
            limitedURL = st.nextToken();
            if (st.hasMoreTokens()) {
                urlParams = st.nextToken();
            }
        } else {
            limitedURL = url;
        }

        InputStream result = null;
        boolean triedAuth = false;
        boolean triedProxyAuth = false;
        // Announces the download before the first attempt, so the monitor gets StartDownload even
        // if opening fails.
        if (dm != null) {
            dm.StartDownload(url);
        }
        boolean retry = true;
        Vector authInfo = null;
        Vector pAuthInfo = null;
        if (dm != null) {
            // The first argument selects server (false) or proxy (true) credentials. The initial
            // lookup passes true as the second argument, and retries after a challenge pass false.
            authInfo = dm.getUsernamePassword(false, true);
            pAuthInfo = dm.getUsernamePassword(true, true);
        }
        while (retry) {
            retry = false;
            // Each pass makes a new URLConnection, because a connection cannot be reconfigured
            // after it has been used.
            URL u = new URL(limitedURL);
            URLConnection urlc = u.openConnection();
            String uname = null;
            String pwd = null;
            String puname = null;
            String ppwd = null;
            // Credentials are used only when the vector holds exactly two entries, username then
            // password; otherwise none are sent.
            if ((authInfo != null) && (authInfo.size() == 2)) {
                uname = (String) authInfo.elementAt(0);
                pwd = (String) authInfo.elementAt(1);
            }
            if ((pAuthInfo != null) && (pAuthInfo.size() == 2)) {
                puname = (String) pAuthInfo.elementAt(0);
                ppwd = (String) pAuthInfo.elementAt(1);
            }
            addUsernamePassword(urlc, uname, pwd);
            addProxyUsernamePassword(urlc, puname, ppwd);
            // The body is written again on every pass because each pass has a fresh connection.
            // Writing through getOutputStream turns the request into a POST.
            if (urlParams.length() > 0) {
                urlc.setDoOutput(true);
                PrintWriter osw = new PrintWriter(urlc.getOutputStream());
                osw.print(urlParams);
                osw.close();
            }
            try {
                // getInputStream performs the request, and HTTP error statuses surface here as an
                // IOException.
                result = urlc.getInputStream();
            } catch (IOException exc) {
                // The status is found by searching the exception message for "401". A new set of
                // credentials from the monitor triggers another pass; getting none rethrows the
                // original exception.
                if (exc.getMessage().indexOf("401") >= 0) {
                    if (dm != null) {
                        authInfo = dm.getUsernamePassword(false, false);
                    } else {
                        authInfo = null;
                    }
                    if (authInfo == null) {
                        if (!triedAuth) {
                            triedAuth = true;
                            System.out.println("Authorization required");
                        }
                        throw exc;
                    } else {
                        retry = true;
                    }
                } else if (exc.getMessage().indexOf("407") >= 0) {
                    if (dm != null) {
                        pAuthInfo = dm.getUsernamePassword(true, false);
                    } else {
                        pAuthInfo = null;
                    }
                    if (pAuthInfo == null) {
                        if (!triedProxyAuth) {
                            triedProxyAuth = true;
                            System.out.println("PROXY Authorization required");
                        }
                        throw exc;
                    } else {
                        retry = true;
                    }
                } else {
                    throw exc;
                }
            }

        }
        // The loop only exits after getInputStream has returned without throwing.
        return result;
    }    
    
    /**
     * Reads the whole response for URL into a byte array, from the cache if it holds URL and
     * otherwise from the network. On failure the error is printed, and the bytes read so far
     * (possibly none) are returned without being cached.
     */
    public static byte[] ReadHTTPBytes(httpCache CCache, sitDownloadMonitor MONITOR, String URL) {
        byte[] buff = new byte[1024];
        byte[] ret;
        long received = 0;
        long lastReported = 0;
        boolean inCache = false;

        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream di = new DataOutputStream(bo);
        // From here inCache means "store the result afterwards". It stays true only when a cache
        // exists and the data came from the network, and any error clears it so a partial download
        // is never cached.
        inCache = CCache != null;
        try {
            InputStream in = null;
            if (CCache != null) {
                in = CCache.getCachedStream(URL);
            }
            if (in == null) {
                in = openInputStream(MONITOR, URL);
            } else {
                inCache = false;
            }

            int cycle = 1;
            // Each outer pass fills buff with up to 1024 bytes, looping over short reads. A read
            // of -1 ends the outer loop after the last partial block has been written.
            while (cycle != 0) {
                int cc = 0;
                int br = in.read(buff);
                while ((br >= 0) && (cc < 1024)) {
                    cc += br;
                    br = in.read(buff, cc, 1024 - cc);
                }
                if (br < 0) {
                    cycle = 0;
                }
                if (cc > 0) {
                    received += cc;
                    // Progress is reported at most once per 1024 new bytes; with full blocks the
                    // reports come at 1024, 2048 and so on.
                    if ((MONITOR != null) && ((received - lastReported) >= 1024)) {
                        MONITOR.ProgressDownload(URL, received);
                        lastReported = received;
                    }
                    di.write(buff, 0, cc);
                }
            }
            in.close();
        } catch (MalformedURLException e) {
            System.out.println("Request:" + URL);
            System.out.println("ReadHTTPBytes error->" + e.getMessage());
            e.printStackTrace();
            inCache = false;
        } catch (IOException e) {
            System.out.println("Request:" + URL);
            System.out.println("ReadHTTPBytes error->" + e.getMessage());
            e.printStackTrace();
            inCache = false;
        }
        // EndDownload is called even after an error, with the count actually received.
        if (MONITOR != null) {
            MONITOR.EndDownload(URL, received);
        }
        ret = bo.toByteArray();
        if (inCache) {
            CCache.addToCache(URL, ret);
        }
        return ret;
    }

    /**
     * Works like ReadHTTPBytes but keeps only the first line of the response, without its
     * terminator, decoded with the platform default charset. An empty reply, or an error before
     * that line is read, yields "".
     */
    public static String ReadHTTPString(httpCache CCache, sitDownloadMonitor MONITOR, String URL) {
        BufferedReader di = null;
        String ret = "";
        long received = 0, lastReported = 0;
        boolean inCache = false;

        inCache = CCache != null;
        try {
            InputStream in = null;
            if (CCache != null) {
                in = CCache.getCachedStream(URL);
            }
            if (in == null) {
                in = openInputStream(MONITOR, URL);
            } else {
                inCache = false;
            }
            di = new BufferedReader(new InputStreamReader(in));
            ret = di.readLine();
            if (ret == null) {
                ret = "";
            }
            // received counts the characters of that line, not bytes.
            received += ret.length();
            if ((MONITOR != null) && ((received - lastReported) >= 0)) {
                MONITOR.ProgressDownload(URL, received);
            }
            di.close();
        } catch (MalformedURLException e) {
            System.out.println("Request:" + URL);
            System.out.println("ReadHTTPString error->" + e.getMessage());
            e.printStackTrace();
            inCache = false;
        } catch (IOException e) {
            System.out.println("Request:" + URL);
            System.out.println("ReadHTTPString error->" + e.getMessage());
            e.printStackTrace();
            inCache = false;
        }
        if (MONITOR != null) {
            MONITOR.EndDownload(URL, received);
        }
        if (inCache) {
            CCache.addToCache(URL, ret.getBytes());
        }
        return ret;
    }

    /**
     * Returns field num of a '|' separated reply, counting from the field after the first two.
     * With "SIT_RETCODE:0|*|a|b", num 0 gives "a" and num 1 gives "b". A negative num, or too few
     * fields, gives "".
     */
    public static String GetReturnedVal(String src, int num) {
        String result = "";
        sitRetString line = new sitRetString();
        line.p = src;
        line.l = src.length();
        readToken(line);
        readToken(line);
        while (num >= 0) {
            result = readToken(line);
            num--;
        }
        return result;
    }

    /**
     * Removes and returns the text up to the next '|' in line, and drops that '|' too so the next
     * call starts on the following field. Once the string is used up, every further call returns
     * "".
     */
    private static String readToken(sitRetString line) {
        String tok = "";
        boolean cycle = true;
        while (cycle) {
            if (line.l <= 0) {
                cycle = false;
            } else {
                if (line.p.substring(0, 1).equals("|")) {
                    cycle = false;
                } else {
                    if (line.l > 1) {
                        tok = tok + line.p.substring(0, 1);
                    } else {
                        tok = tok + line.p;
                    }
                    line.l--;
                    if (line.l > 0) {
                        line.p = line.p.substring(1);
                    } else {
                        line.p = "";
                    }
                }
            }
        }
        if (line.l > 0) {
            line.p = line.p.substring(1);
        }
        line.l--;
        return tok;
    }

    public static void ShowError(String msg) {
        System.out.println("ERROR:" + msg);
    }

    /**
     * Interprets a reply of the form "SIT_RETCODE:code|message". A nonzero code prints the message
     * through ShowError and is returned, and a first field without that prefix counts as 0. For
     * example, "SIT_RETCODE:-5|Table missing" returns -5 and prints "ERROR:Table missing".
     */
    public static int ProcessError(String str_err) {
        int ret = 0;
        String temp_str = "";
        sitRetString line = new sitRetString();
        line.p = str_err;
        line.l = str_err.length();
        if (line.l == 0) {
            ret = EMPTY_RESPONSE_CODE;
            ShowError(HTTP_ERROR_MESSAGE);
            lastError = ret;
            return ret;
        }
        temp_str = readToken(line);
        if (temp_str.startsWith("SIT_RETCODE:")) {
            // 12 is the length of "SIT_RETCODE:", so the rest of the first field is parsed as the
            // number.
            ret = Long.valueOf(temp_str.substring(12)).intValue();
        } else {
            ret = 0;
        }
        if (ret != 0) {
            temp_str = readToken(line);
            ShowError(temp_str);
        }
        lastError = ret;
        return ret;
    }

    /**
     * Byte form of ProcessError that scans the buffer directly instead of converting it to a
     * String. Each byte is taken as one char, so the code and message are read byte by byte up to
     * the separators.
     */
    public static int ProcessError(byte[] str_err) {
        int ret = 0;
        String temp_str = "";
        int actpos = 0, totl = str_err.length;
        if (totl == 0) {
            ret = EMPTY_RESPONSE_CODE;
            ShowError(HTTP_ERROR_MESSAGE);
            lastError = ret;
            return ret;
        }
        while ((totl > 0) && (((char) str_err[actpos]) != '|')) {
            temp_str = temp_str + ((char) str_err[actpos]);
            actpos++;
            totl--;
        }
        // Skips the separator so that the message field starts at actpos.
        if ((totl > 0) && (((char) str_err[actpos]) == '|')) {
            actpos++;
            totl--;
        }
        if (temp_str.startsWith("SIT_RETCODE:")) {
            ret = Long.valueOf(temp_str.substring(12)).intValue();
        } else {
            ret = 0;
        }
        if (ret != 0) {
            temp_str = "";
            while ((totl > 0) && (((char) str_err[actpos]) != '|')) {
                temp_str = temp_str + ((char) str_err[actpos]);
                actpos++;
                totl--;
            }
            ShowError(temp_str);
        }
        lastError = ret;
        return ret;
    }

    /**
     * Sends Query to the servlet's execute command, URL-encoded as the stmt parameter, and returns
     * ProcessError's code for the reply. MONITOR must be non-null, because its servlet URL builds
     * the request; it also serves as the download monitor.
     */
    public static int SIT_Execute(httpCache CCache, sitapplet_main MONITOR, String Query) {
        String RetCode = "";
        String Req = URLEncoder.encode(Query);
        RetCode = ReadHTTPString(CCache, MONITOR, MONITOR.getDefaultServletURL() + "execute&stmt=" + Req);
        return ProcessError(RetCode);
    }

    /**
     * Reads a response that may carry a zipped payload after a 16-byte status header, and returns
     * the header plus the unzipped payload. When ClientStream is given, the same bytes are copied
     * to it as they arrive, so a piped reader can consume them during the download.
     */
    public static byte[] ReadHTTPZippedBytes(httpCache CCache, sitDownloadMonitor MONITOR, String URL, PipedOutputStream ClientStream) {
        byte[] buff = new byte[1024];
        byte[] ret;
        byte[] tmp = new byte[16];
        long received = 0;
        long lastReported = 0;
        boolean inCache = false;

        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream di = new DataOutputStream(bo);
        inCache = CCache != null;
        try {
            boolean mayBeZipped = true;
            InputStream in = null;
            if (CCache != null) {
                in = CCache.getCachedStream(URL);
            }
            if (in == null) {
                in = openInputStream(MONITOR, URL);
            } else {
                inCache = false;
                // The cache stores the bytes after unzipping, so cached data is never treated as
                // zipped again.
                mayBeZipped = false;
            }
            int cc = 0;
            // Up to 16 header bytes are read in full before deciding how to read the rest; a
            // shorter reply just ends early.
            int br = in.read(tmp);
            while ((br >= 0) && (cc < 16)) {
                cc += br;
                br = in.read(tmp, cc, 16 - cc);
            }
            di.write(tmp, 0, cc);
            if (ClientStream != null) {
                ClientStream.write(tmp, 0, cc);
            }
            InputStream payload = in;
            // A successful fresh response carries its payload as a zip entry after the 16-byte header
            if (((new String(tmp)).equalsIgnoreCase("SIT_RETCODE:0|*|")) && mayBeZipped) {
                // Only the first zip entry is read, and reads end at that entry's end.
                payload = new ZipInputStream(in);
                ((ZipInputStream) payload).getNextEntry();
            }
            int cycle = 1;
            while (cycle != 0) {
                cc = 0;
                br = payload.read(buff);
                while ((br >= 0) && (cc < 1024)) {
                    cc += br;
                    br = payload.read(buff, cc, 1024 - cc);
                }
                if (br < 0) {
                    cycle = 0;
                }
                if (cc > 0) {
                    // Progress counts payload bytes after unzipping and leaves out the header.
                    received += cc;
                    if ((MONITOR != null) && ((received - lastReported) >= 1024)) {
                        MONITOR.ProgressDownload(URL, received);
                        lastReported = received;
                    }
                    di.write(buff, 0, cc);
                    if (ClientStream != null) {
                        ClientStream.write(buff, 0, cc);
                    }
                }
            }
            // Closing the ZipInputStream also closes the connection stream beneath it.
            payload.close();
        } catch (MalformedURLException e) {
            System.out.println("Request:" + URL);
            System.out.println("ReadHTTPBytes error->" + e.getMessage());
            e.printStackTrace();
            inCache = false;
        } catch (IOException e) {
            System.out.println("Request:" + URL);
            System.out.println("ReadHTTPBytes error->" + e.getMessage());
            e.printStackTrace();
            inCache = false;
        }
        if (MONITOR != null) {
            MONITOR.EndDownload(URL, received);
        }
        ret = bo.toByteArray();
        if (inCache) {
            CCache.addToCache(URL, ret);
        }
        return ret;
    }

    /**
     * Asks the servlet at DefaultServletURL for its version string, which is accepted only if it
     * is exactly 8 characters long. Anything else, including the empty result of a failed request,
     * returns null. quiet suppresses the console trace and the message box.
     */
    public static String servletVersion(String DefaultServletURL, httpCache CCache, sitDownloadMonitor MONITOR, boolean quiet) {
        String post_req;
        if (!quiet) {
            System.out.println(DefaultServletURL + "version");
        }
        post_req = ReadHTTPString(CCache, MONITOR, DefaultServletURL + "version");
        if (!quiet) {
            System.out.println("DbMAP ASJ servlets - Version:" + post_req);
        }
        if (post_req.length() != 8) {
            if (!quiet) {
                // The MsgBox and the Frame created as its owner are both disposed right after
                // construction.
                MsgBox mb = new MsgBox(new Frame(""), "Invalid Servlet URL!!", false, false, "ERROR");
                mb.dispose();
                mb.getOwner().dispose();
            }
            System.out.println("ERROR: Invalid Servlet URL!!");
            return null;
        }
        return post_req;
    }
}
