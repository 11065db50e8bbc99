/*
 * Runs one HTTP or HTTPS client session against a single host. send builds a request over
 * HttpURLConnection with stored cookies, authorization and request properties, optionally gzips
 * the body, and reads back the whole response. Each call makes up to three attempts: the request,
 * an optional login GET to a separate login URL, and a retry. The status code and marker headers
 * or login-page text in the body decide whether to retry, return the bytes or throw a typed
 * IOException. Cookies persist across calls keyed by path, while request properties and response
 * headers last for one call. _readBytes, uncompress and _readHeader reuse the growable buf_
 * scratch array, and compress and gzip request bodies reuse byteArrayOutputStream_.
 */
package com.fendedex.dci;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.AccessControlException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

class DCIWebSessionImpl {

    /**
     * Shorthand for a lookup with a null fallback, so a property that is absent or cannot be read
     * yields null.
     */
    private static String getSystemProperty(String propName) { return getSystemProperty(propName,null); }
    /**
     * The fallback is returned only when System.getProperty throws, for example a
     * SecurityException under a security manager; an unset property still returns null, not dflt.
     */
    private static String getSystemProperty(String propName,String dflt) { 
        try { return System.getProperty(propName); } 
        catch (Exception ex) { 
            System.err.println("Failed System.getProperty("+propName+") "+ex.getMessage()); 
            return dflt; 
        }
    }

    /** If true, trace messages are written to the log stream. */
    public boolean TRACE = "TRUE".equals(getSystemProperty("DCIWEB_TRACING"));

    /**
     * When true, each instance locks on its own object so sessions can send in parallel; when
     * false, every instance shares one static lock.
     */
    public boolean ASYNCHRONIZE = "TRUE".equals(getSystemProperty("DCIWEB_ASYNC_MODE"));

    /**
     * Builds the Authorization header value from the ISO-8859-1 bytes of "username:password"
     * passed to BASE64Encoder, prefixed with "BASIC ". Every JVM must support ISO-8859-1, so the
     * catch is not expected to run.
     */
    public static String toBasicAuthorization(String username,String password) { 
        try {
            return "BASIC "+new BASE64Encoder().encode((username+":"+password).getBytes("ISO8859_1")); 
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException("UnsupportedEncoding: "+ex.getMessage()); // not thrown
        }
    }

    /**
     * Callback that _send asks for a fresh Authorization value each time it targets the login URL;
     * returning null makes that send fail with LoginFailure.
     */
    public static interface IBasicAuthorizationSupplier {
        public String getBasicAuthorization();
    }

    /**
     * Null by default, in which case authorization_ from the constructor is reused for every
     * request.
     */
    protected IBasicAuthorizationSupplier basicAuthorizationSupplier_ = null;
    public void setBasicAuthorizationSupplier(IBasicAuthorizationSupplier basicAuthorizationSupplier) { basicAuthorizationSupplier_ = basicAuthorizationSupplier; }

    private PrintStream logStream_ = null;
    /**
     * Falls back to System.err whenever no stream has been set, or after setLogStream(null).
     */
    private PrintStream getLogStream() { return logStream_ == null ? System.err : logStream_; }
    public void setLogStream(PrintStream logStream) { logStream_ = logStream; }

    /**
     * Carries the HTTP status that caused the failure so callers can branch on getCode().
     */
    public static class HttpException extends IOException { public final int code_; public int getCode() { return code_; } public HttpException(String msg,int code) { super(msg); code_=code; } }

    public static class LoginFailure extends IOException { public LoginFailure(String msg) { super(msg); } }

    public static class InvalidMessageException extends IOException { public InvalidMessageException(String msg) { super(msg); } }

    public static class DuplicateMessageException extends IOException { public DuplicateMessageException(String msg) { super(msg); } }

    /**
     * Thrown for a 409 whose body text starts with "Conflict: "; other 409 bodies become
     * DuplicateMessageException.
     */
    public static class ConflictException extends HttpException { public ConflictException(String msg) { super(msg,HttpURLConnection.HTTP_CONFLICT); } }

    /**
     * Unchecked, unlike the other exceptions here; uncompress throws it when given an unknown
     * encoding or an offset and length outside the array.
     */
    public static class BadChecksumException extends IllegalStateException { public BadChecksumException(String msg) { super(msg); } }

    /**
     * The Location header value is both the message and location_, so it may be null when the
     * server sent no Location.
     */
    public static class MovedTemporarilyException extends HttpException { 
        public final String location_;
        public MovedTemporarilyException(String msg) { super(msg,HttpURLConnection.HTTP_MOVED_TEMP);  location_=msg; }
    }

    /**
     * Shared by every instance, so without async mode all sends in the process run one at a time.
     */
    private static final Object lock__ = new Object();
    /**
     * Depends on ASYNCHRONIZE, which is declared and set earlier among the instance fields, so it
     * is already known here.
     */
    private final Object lock_ = ASYNCHRONIZE ? new Object() : lock__;

    /**
     * True when java.version is missing or starts with 1.0 to 1.3. The "1.4" default is used only
     * if the lookup throws, so a missing property gives null and takes the first branch.
     */
    public static boolean needsProxyErrorCodes__ = getSystemProperty("java.version","1.4") == null 
        || getSystemProperty("java.version","1.4").startsWith("1.0")
        || getSystemProperty("java.version","1.4").startsWith("1.1")
        || getSystemProperty("java.version","1.4").startsWith("1.2")
        || getSystemProperty("java.version","1.4").startsWith("1.3")
        ;

    /**
     * Synchronized on the class so two sessions created at once cannot both register the provider
     * and double-append the handler package.
     */
    private static synchronized void _maybeInstallJSSEProvider() throws Exception {
        if (needsProxyErrorCodes__) {
            String pkgs = getSystemProperty("java.protocol.handler.pkgs");
            // The handler-package check makes this idempotent: once the package is in
            // java.protocol.handler.pkgs, later calls do nothing.
            if (pkgs == null || pkgs.indexOf("com.sun.net.ssl.internal.www.protocol") < 0) {
                Security.addProvider( (Provider)Class.forName("com.sun.net.ssl.internal.ssl.Provider").newInstance() );
                System.setProperty("java.protocol.handler.pkgs", (pkgs==null?"":pkgs+"|") + "com.sun.net.ssl.internal.www.protocol");
            }
        }
    }

    /**
     * Shared zero-length result used for empty bodies and as the initial scratch buffer, so no
     * empty array is allocated per call.
     */
    private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    /**
     * Extra request headers for the next send only; _send applies them on the request and retry
     * attempts and clears the map when it finishes.
     */
    protected final TreeMap reqPropertiesMap_ = new TreeMap();
    /**
     * Response headers of the most recent attempt, keyed by names normalized in
     * _getResponseHeaders, so lookups must use that case, such as "Dciforcelogin".
     */
    protected final TreeMap rspHeadersMap_ = new TreeMap();
    /**
     * Maps a cookie path to a TreeMap of cookie name to value. The reversed comparator iterates
     * "/app/x" before "/app" before "/".
     */
    protected final TreeMap cookieMap_ = new TreeMap(new Comparator() {
        public boolean equals(Object o) { return o == this; }
        public int compare(Object x,Object y) { // order is reverse of String.compareTo, so longer paths come before their prefixes
            return ((String)y).compareTo((String)x);
        }
    });

    /**
     * Scratch builder for the Cookie header; it is emptied before and after use so no text leaks
     * into the next request.
     */
    protected final StringBuffer sb_ = new StringBuffer();
    /**
     * MIN_VALUE marks "no status yet"; it is reset at the start of each send and read back by
     * getResponseCode.
     */
    protected int rspCode_ = Integer.MIN_VALUE;

    /**
     * Grows to the largest size needed so far and is never shrunk, except by logout, which resets
     * it to empty.
     */
    protected byte[] buf_ = EMPTY_BYTE_ARRAY;
    /**
     * Reused for compressed output and reset after each use, so a leftover compressed body never
     * reaches the next caller.
     */
    protected ByteArrayOutputStream byteArrayOutputStream_ = new ByteArrayOutputStream();

    protected String protocol_;
    protected String host_;
    protected int port_;
    /**
     * Null when no proxy is configured; the proxy steps in _send run only when this is non-null
     * and the port is positive.
     */
    protected String sslProxyHost_;
    protected int sslProxyPort_;
    protected String sslProxyUserId_ = null;
    protected String sslProxyPasswd_ = null;
    /**
     * Full Authorization header value, or null to send none; the supplier may overwrite it on
     * login requests.
     */
    protected String authorization_;
    protected String loginURL_;
    /**
     * The login attempt always uses these fixed values instead of the caller's method and content
     * type.
     */
    protected final String loginContentType_ = "text/plain";
    protected final String loginRequestMethod_ = "GET";

    /**
     * Created lazily by computeChecksumMD5 and dropped by logout.
     */
    protected MessageDigest md5_ = null;
    protected HttpURLConnection httpURLConnection_ = null;
    /**
     * Governs both gzip of request bodies in _writeRequestOutput and gunzip of gzip-encoded
     * responses in _readBytes.
     */
    protected boolean autoGZIP_ = false;

    /**
     * Returns the previous setting so a caller can restore it afterwards.
     */
    public boolean setAutoGZip(boolean autoGZIP) {
        boolean old = autoGZIP_;
        autoGZIP_ = autoGZIP;
        return old;
    }

    public void clearCookies() {
        if (TRACE) 
            getLogStream().println("## DCIWeb.clearCookies()");
        cookieMap_.clear();
    }

    /**
     * Raw cookie text placed at the front of every Cookie header until replaced; it is not cleared
     * by clearCookies or logout.
     */
    private String stuffedCookies_ = null;
    public void setStuffedCookies(String cookies) { stuffedCookies_= cookies; }

    /**
     * Decodes up to count bytes of a response body as ISO-8859-1 text, first gunzipping when the
     * response is gzip-encoded. Integer.MAX_VALUE means the whole body; a smaller count such as
     * 1000 lets callers peek at the start of a large compressed body without inflating all of it.
     */
    protected String _readHeader(byte[] bytes,int count) throws IOException {
        String enc=httpURLConnection_.getContentEncoding();
        // Trusts the Content-Encoding only when the body also starts with the gzip magic bytes, so
        // a mislabeled plain body is still read as text.
        boolean isGZip = ("gzip".equals(enc) || "x-gzip".equals(enc)) &&  bytes.length > 2 && bytes[0]==31 && (bytes[1]&255)==139;
        if (!isGZip) 
            return new String(bytes,0,Math.min(count,bytes.length),"8859_1");

        // Whole-body case: delegates to uncompress, which sizes its buffer from the input length.
        if (count==Integer.MAX_VALUE) 
            return new String(uncompress(bytes,0,bytes.length,"gzip"),"8859_1");

        // Partial case: inflates in chunks of at most 1024 bytes and stops once count characters
        // are collected. For count 1000 the first read asks for at most 1000 bytes, so the result
        // never exceeds count; since ISO-8859-1 maps one byte to one char, chars equal bytes.
        ByteArrayInputStream bais=new ByteArrayInputStream(bytes);
        StringBuffer sb=new StringBuffer();
        GZIPInputStream zIn=null; try { 
            if (buf_.length < 1024) buf_=new byte[1024];
            zIn=new GZIPInputStream(bais);
            for (int n=0; sb.length()<count && (n=zIn.read(buf_,0,Math.min(buf_.length,count-sb.length()))) >=0; ) {
                sb.append(new String(buf_,0,n,"8859_1"));
            }
            return sb.toString();
        } finally { 
            if (zIn!=null) try { zIn.close(); } catch (Exception ex) { ex.printStackTrace(getLogStream()); }
            if (bais!=null) try { bais.close(); } catch (Exception ex) { ex.printStackTrace(getLogStream()); }
        } 
    }

    /**
     * Reads the whole response or error body into a new array of exact length. It gunzips on the
     * fly only when the response is gzip-encoded and autoGZIP_ is on; otherwise gzip bytes are
     * returned as they are.
     */
    protected byte[] _readBytes() throws IOException {
        String enc=httpURLConnection_.getContentEncoding();
        boolean isGZip = "gzip".equals(enc) || "x-gzip".equals(enc);
        final boolean autoGZIP = isGZip && autoGZIP_;
        if (TRACE) 
            getLogStream().println("## DCIWebSessionImpl._readBytes: encoding gzip'ed: "+isGZip+" and autoGZIP_: "+autoGZIP_);

        // A known Content-Length sets the first buffer size, and zero returns at once without
        // opening any stream; -1 (unknown) keeps the default of 256 or 4096.
        int hdrContentLength = httpURLConnection_.getContentLength();
        int bufSize = autoGZIP ? 256 : 4096;
        if (hdrContentLength>=0) {
            bufSize = hdrContentLength;
            if (bufSize == 0) return EMPTY_BYTE_ARRAY;
        } 
        // Compressed input is assumed to expand about twentyfold, so a 300-byte gzip body starts
        // with room for 6000 bytes.
        if (autoGZIP) bufSize *= 20;

        int i=0; 
        // Rounds up to the next power of two, capped at 2^31 by the loop limit: 6000 becomes 8192
        // and 3000 becomes 4096.
        for (i=0; i<31 && (1<<i) < bufSize; ++i) ;
        bufSize=1<<i;

        if (bufSize > buf_.length) { buf_=new byte[bufSize]; } // allow growth but not reduction

        // Read the complete response (or error) stream before returning.
        InputStream in=(!needsProxyErrorCodes__ && rspCode_!=HttpURLConnection.HTTP_OK) ? 
            httpURLConnection_.getErrorStream() : httpURLConnection_.getInputStream();

        if (in==null && !needsProxyErrorCodes__) httpURLConnection_.getInputStream();
        // rawIn keeps the original stream so it is closed too, even if wrapping it in the buffered
        // or gzip stream throws.
        InputStream zIn = null, rawIn=in, bIn=null; try {
            in=bIn = new BufferedInputStream(in);
            if (autoGZIP) // Handle gzip & default encoding differently 
                zIn=in=new GZIPInputStream(bIn);

            int n=0;
            int sz;
            // Before the next read, a full buffer doubles, so buf_.length-sz is never zero and the
            // loop ends only at end of stream, when read returns -1.
            for (sz=0; (n=in.read(buf_,sz,buf_.length-sz))>=0; sz+=n) {
                if (sz+n == buf_.length) { // double & copy loop etc
                    byte[] o=buf_; System.arraycopy(o,0,buf_=new byte[o.length*2],0,o.length);
                }
            }
            if (n>0) sz+=n;
            {
                // Copies out the filled part so callers own their array and later reuse of buf_
                // cannot change it.
                byte[] r=new byte[sz]; System.arraycopy(buf_,0,r,0,r.length); // trim resultant to actual data size
                return r;
            }
        } finally { 
            if (zIn!=null) try { zIn.close(); } catch (Exception ex) { ex.printStackTrace(getLogStream()); }
            if (bIn!=null) try { bIn.close(); } catch (Exception ex) { ex.printStackTrace(getLogStream()); }
            if (rawIn!=null) try { rawIn.close(); } catch (Exception ex) { ex.printStackTrace(getLogStream()); } 
        } 
    }

    /**
     * Every header goes through here so tracing can log it; Authorization and Proxy-Authorization
     * values are masked as "****" in the log.
     */
    protected void _setRequestProperty(String name,String val) { 
        if (TRACE) 
            getLogStream().println("## INPUT: DCIWebSessionImpl._setRequestProperty("+name+","+(("Authorization".equals(name) || "Proxy-Authorization".equals(name)) ? "****" : val)+")");
        httpURLConnection_.setRequestProperty(name,val); 
    }

    /**
     * Writes the request body. Headers are all set before getOutputStream, because
     * HttpURLConnection refuses request properties once the connection is open.
     */
    protected void _writeRequestOutput(byte[] reqBytes,int reqOffset,int reqLen) throws IOException {
        // An empty body still gets an explicit zero Content-length; a negative length sends
        // neither header nor body.
        if (reqLen==0) 
            _setRequestProperty("Content-length","0");

        if (reqLen<=0) 
            return;

        // Compresses into memory first so the real compressed size can be sent as Content-length
        // before the body is written.
        if (autoGZIP_) {
            byteArrayOutputStream_.reset();
            _setRequestProperty("Content-encoding","gzip");
            _setRequestProperty("Accept-encoding","gzip");
            _setRequestProperty("User-agent","DCIWeb/1_1_9");
            // finish writes the gzip trailer; without it byteArrayOutputStream_ would hold an
            // incomplete stream and a wrong length.
            GZIPOutputStream zOut=new GZIPOutputStream(byteArrayOutputStream_);
            try { 
                zOut.write(reqBytes,reqOffset,reqLen); 
                zOut.finish(); zOut.flush(); 
                // The length sent is the compressed byte count, not reqLen.
                _setRequestProperty("Content-length",""+byteArrayOutputStream_.size()); 

                OutputStream out=httpURLConnection_.getOutputStream(); 
                byteArrayOutputStream_.writeTo(out); 
                out.flush();
                out.close();
                byteArrayOutputStream_.reset();
            } finally { zOut.close(); }
        } else {
            _setRequestProperty("Content-length",""+reqLen); 
            OutputStream out=httpURLConnection_.getOutputStream(); 
            out.write(reqBytes,reqOffset,reqLen);
            out.flush();
            out.close();
        }
    }

    /**
     * Builds one Cookie header: stuffed cookies first, then name=value pairs for each stored path
     * that prefixes url, joined by ";". With paths "/a/b" and "/a" and url "/a/b/c", the "/a/b"
     * cookies come first, then "/a".
     */
    protected void _setRequestCookies(String url) {
        if (cookieMap_.size()==0 && stuffedCookies_==null) 
            return;
        sb_.setLength(0); 

        if (stuffedCookies_!=null) {
            if (TRACE) getLogStream().println("## _setRequestCookies("+url+"): stuffing cookies: "+stuffedCookies_); 
            sb_.append(stuffedCookies_);
        }

        // A cookie name stored under two matching paths is sent twice, once per path.
        for (Iterator itPath=cookieMap_.entrySet().iterator(); itPath.hasNext(); ) { 
            Map.Entry ePath=(Map.Entry)itPath.next();
            // Matching is a plain string prefix test on the request path, so path "/a" also
            // matches "/ab".
            if (! url.startsWith((String)ePath.getKey())) 
                continue;
            TreeMap cookies=(TreeMap)ePath.getValue();
            for (Iterator itCookie=cookies.entrySet().iterator(); itCookie.hasNext(); ) { 
                Map.Entry e=(Map.Entry)itCookie.next();
                if (sb_.length()>0) sb_.append(";");
                sb_.append(e.getKey()).append("=").append(e.getValue());
            }
        }

        // No header is set when nothing matched and no stuffed cookies exist.
        if (sb_.length()>0) 
            _setRequestProperty("Cookie",sb_.substring(0));
        sb_.setLength(0); 
    }


    /**
     * Copies the caller's extra headers onto the connection in key order; _send skips this on the
     * login attempt.
     */
    protected void _setRequestProperties() {
        if (reqPropertiesMap_.size()==0) 
            return;
        for (Iterator it=reqPropertiesMap_.entrySet().iterator(); it.hasNext(); ) { 
            Map.Entry e=(Map.Entry)it.next();
            _setRequestProperty((String)e.getKey(),(String)e.getValue());
        }
    }

    /**
     * Walks every response header once. Set-Cookie values go into cookieMap_ and all others into
     * rspHeadersMap_, so Set-Cookie never shows up as a response header. Any failure is swallowed
     * and leaves whatever was read so far.
     */
    protected void _getResponseHeaders()  {
        try {
            // Index 0 holds the status line, whose key is null, so the walk starts at 1 and stops
            // at the first null key.
            for (int fldNum=1; true; ++fldNum) {
                String key=httpURLConnection_.getHeaderFieldKey(fldNum); if (key==null) break;
                String val=httpURLConnection_.getHeaderField(fldNum);

                if (TRACE) 
                    getLogStream().println("## OUTPUT: DCIWebSessionImpl._getResponseHeaders() "+key+"="+val);

                if (key.equalsIgnoreCase("Set-Cookie")) {
                    // Only cookies shaped "name=value; ... path=..." are kept. "SID=abc;
                    // path=/app; secure" stores SID=abc under "/app", while a cookie lacking a ";"
                    // after its value or a path attribute is skipped.
                    int pEquals=val.indexOf("="); if (pEquals<0) continue;
                    int pEndVal=val.indexOf(";",pEquals+1); if (pEndVal<0) continue;
                    int pPath=val.indexOf("path=",pEndVal); if (pPath<0) continue; // we need a path
                    int pEndPath=val.indexOf(";",pPath+5);
                    String cookieName=val.substring(0,pEquals).trim();
                    String cookieVal=val.substring(pEquals+1,pEndVal).trim();
                    String cookiePath=val.substring(pPath+5,pEndPath<0?val.length():pEndPath).trim();
                    // A later cookie with the same name and path replaces the earlier value.
                    TreeMap map=(TreeMap)cookieMap_.get(cookiePath); 
                    if (map==null) cookieMap_.put(cookiePath,map=new TreeMap());
                    if (TRACE) 
                        getLogStream().println("## DCIWeb.setCookie("+cookiePath+":"+cookieName+"="+cookieVal+")"); 
                    map.put(cookieName,cookieVal);
                } else {
                    { // normalize the case of the header name after the first dash
                        // Lower-cases everything from the first dash on, so "Content-Type" becomes
                        // "Content-type". A name without a dash, such as "Location" or
                        // "dciErrorCode", keeps its case.
                        int dash=key.indexOf("-");
                        if (dash>0) { 
                            key=key.substring(0,dash)+key.substring(dash).toLowerCase();
                        }
                    }
                    rspHeadersMap_.put(key,val);
                }
            }
        } catch (Exception ex) {
            if (TRACE) ex.printStackTrace(getLogStream());
        }
    }
    /**
     * Used only in messages, so any failure is turned into descriptive text instead of being
     * thrown.
     */
    protected String _getResponseMessage() {
        try {
            return httpURLConnection_.getResponseMessage(); 
        } catch (Throwable t) { return "_getResponseMessage.failed("+t.getMessage()+")"; }
    }
    /**
     * Changes JVM-wide system properties, and on old runtimes security providers, so it affects
     * every connection in the process, not just this session.
     */
    protected void _prepareProxyTunneling() {
        // On runtimes older than 1.4, registers the legacy JSSE provider and handler package
        // first, as _maybeInstallJSSEProvider does. A loading failure is logged and rethrown as
        // IllegalStateException.
        String pkgs = getSystemProperty("java.protocol.handler.pkgs");
        if (needsProxyErrorCodes__ && (pkgs == null || pkgs.indexOf("com.sun.net.ssl.internal.www.protocol") < 0)) {
            if (TRACE) getLogStream().println("## add security provider com.sun.net.ssl.internal.ssl.Provider"); 
            try {
                Security.addProvider( (Provider)Class.forName("com.sun.net.ssl.internal.ssl.Provider").newInstance() );
                System.setProperty("java.protocol.handler.pkgs", (pkgs==null?"":pkgs+"|") + "com.sun.net.ssl.internal.www.protocol");
            } catch (ClassNotFoundException ex) {
                getLogStream().println(ex.getMessage());
                ex.printStackTrace(getLogStream());
                throw new IllegalStateException("_addSecurityProvider() Error: " + ex.getMessage()); 
            } 
            catch (IllegalAccessException ex) {
                getLogStream().println(ex.getMessage());
                ex.printStackTrace(getLogStream());
                throw new IllegalStateException("__addSecurityProvider() Error: " + ex.getMessage()); 
            }
            catch (InstantiationException ex) {
                getLogStream().println(ex.getMessage());
                ex.printStackTrace(getLogStream());
                throw new IllegalStateException("__addSecurityProvider() Error: " + ex.getMessage()); 
            }
        }
        if (TRACE) getLogStream().println("## add https.proxyHost/https.proxyPort to system property");
        // Sets the HTTPS proxy for every HTTPS connection in the process; this assumes
        // sslProxyHost_ is non-null, which _send checks before calling.
        System.setProperty("https.proxyHost", sslProxyHost_);
        System.setProperty("https.proxyPort", String.valueOf(sslProxyPort_));
    }
    /**
     * Resolves proxy credentials and attaches them. System properties PROXY_USERID and
     * PROXY_PASSWD replace the stored pair only when both are set.
     */
    protected void _setProxyAuthDataIfNeeded() {
        String proxyUserId = getSystemProperty("PROXY_USERID");
        String proxyPasswd = getSystemProperty("PROXY_PASSWD");
        if ((proxyUserId != null) && (proxyPasswd != null)) {
            if (TRACE) getLogStream().println("## proxyUserId != null && proxyPasswd != null");
            sslProxyUserId_ = proxyUserId; 
            sslProxyPasswd_ = proxyPasswd; 
        }
        // Both halves are needed: the header covers plain requests, and the Authenticator covers
        // the proxy's CONNECT challenge.
        if ((sslProxyUserId_ != null) && (sslProxyPasswd_ != null)) {
            _setRequestProperty("Proxy-Authorization", toBasicAuthorization(sslProxyUserId_, sslProxyPasswd_)); 
            // The JDK sends no request property with CONNECT; it asks the default Authenticator.
            Authenticator.setDefault(new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    // The anonymous Authenticator reads the fields when asked, so later changes
                    // are seen, and it answers only proxy challenges, returning null for server
                    // ones. setDefault replaces the handler for the whole JVM.
                    return getRequestorType() != RequestorType.PROXY ? null
                        : new PasswordAuthentication(sslProxyUserId_, sslProxyPasswd_.toCharArray());
                }
            });
            if (TRACE) getLogStream().println("## PROXY_USERID: "+sslProxyUserId_); 
            if (TRACE) getLogStream().println("## PROXY_PASSWD: "+(sslProxyPasswd_==null?"null":"****"));
        } else if ((sslProxyUserId_ == null && sslProxyPasswd_ != null) ||   
                   (sslProxyUserId_ != null && sslProxyPasswd_ == null)){ 
            // Exactly one of user and password being set is only logged, not thrown; the request
            // goes on without proxy credentials.
            getLogStream().println("## Invalid proxy user name or password, please check your setting."); 
            if (TRACE) getLogStream().println("## PROXY_USERID: "+sslProxyUserId_); 
            if (TRACE) getLogStream().println("## PROXY_PASSWD: "+(sslProxyPasswd_==null?"null":"****"));
        }
    }
    /**
     * Decodes with the platform default charset for tracing only. A negative len means "to the end
     * of the array" and a null array gives null.
     */
    private String _toString(byte[] b,int start,int len) { 
        if (b==null) return null; if (len<0) len=b.length-start;
        return new String(b,start,len);
    }

    /**
     * Kept as a separate method so a subclass can supply its own connection.
     */
    protected HttpURLConnection openConnection(URL url) throws IOException {
        return (HttpURLConnection)url.openConnection();
    }
    /**
     * Some runtimes throw FileNotFoundException for a 404 instead of returning it, so that
     * exception is mapped back to 404.
     */
    protected int _getResponseCode() throws IOException {
        try {
            return httpURLConnection_.getResponseCode(); 
        } catch (FileNotFoundException ex) {
            return HttpURLConnection.HTTP_NOT_FOUND;
        }
    }
    /**
     * Validates the protocol and stores the connection settings shared by both constructors; an
     * https session may install the legacy JSSE provider here.
     */
    private void _assignData(String protocol,String host,int port,String loginURL,String username,String password,String sslProxyHost,int sslProxyPort) throws Exception {
        if (!"http".equals(protocol) && !"https".equals(protocol)) 
            throw new IllegalArgumentException("DCIWebSessionImpl.new() Protocol["+protocol+"] expected one of https, http");
        if ("https".equals(protocol))
            _maybeInstallJSSEProvider();
        protocol_=protocol;
        host_=host;
        port_=port;
        // A port without a host means a local proxy, and a host without a port means 443. With
        // neither, the host stays null and the port is MIN_VALUE, which turns all proxy steps off.
        sslProxyHost_=(sslProxyHost==null?(sslProxyPort> 0?"localhost":null):sslProxyHost);
        sslProxyPort_=sslProxyPort >0? sslProxyPort : (sslProxyHost!=null?443:Integer.MIN_VALUE);
        // Only a complete username and password pair produces an Authorization value; otherwise
        // none is sent unless the supplier provides one.
        authorization_=username==null || password==null ? null : toBasicAuthorization(username,password);
        loginURL_= loginURL;
    }


    DCIWebSessionImpl(String protocol,String host,int port,String loginURL,String username,String password,String sslProxyHost,int sslProxyPort) throws Exception {
        _assignData(protocol,host,port,loginURL,username,password,sslProxyHost,sslProxyPort);
    }

    /**
     * Same as the shorter constructor, but stores explicit proxy credentials; PROXY_USERID and
     * PROXY_PASSWD can still replace them at send time.
     */
    DCIWebSessionImpl(String protocol,String host,int port,String loginURL,String username,String password,String sslProxyHost,int sslProxyPort,String sslProxyUserName,String sslProxyPasswd) throws Exception {
        _assignData(protocol,host,port,loginURL,username,password,sslProxyHost,sslProxyPort);
        sslProxyUserId_ = sslProxyUserName; 
        sslProxyPasswd_ = sslProxyPasswd; 
        if (TRACE) getLogStream().println("## DCIWebSessionImpl.ctor>> sslProxyUserId_="+ sslProxyUserId_);
        if (TRACE) getLogStream().println("## DCIWebSessionImpl.ctor>> sslProxyPasswd_="+ (sslProxyPasswd_==null?"null":"****"));
    }

    /**
     * Status of the last attempt of the last send, possibly replaced by a dciErrorCode header;
     * MIN_VALUE while a send is starting or if no code could be read.
     */
    int getResponseCode() { return rspCode_; }
    /**
     * Queued for the next send only, then cleared when that send finishes, whether it succeeds or
     * throws.
     */
    void setRequestProperty(String name,String value) { reqPropertiesMap_.put(name,value); }
    void setRequestProperties(Map requestProperties) { reqPropertiesMap_.putAll(requestProperties);}
    /**
     * The name must match the normalized case, for example "Content-type".
     */
    String getResponseHeader(String name) { return (String)rspHeadersMap_.get(name); }
    void getResponseHeaders(Map rspHeaders) { rspHeaders.putAll(rspHeadersMap_);  }

    /**
     * Returns the base64 text of the MD5 digest of the given bytes. The reset in the finally block
     * leaves the shared digest empty even if update throws, so the next call starts fresh.
     */
    String computeChecksumMD5(byte[] bytes,int offset,int len) {
        try {
            if (md5_==null) md5_=MessageDigest.getInstance("MD5");
            try { 
                md5_.update(bytes,offset,len); 
                return new BASE64Encoder().encode(md5_.digest());
            } finally { md5_.reset(); }
        } catch (NoSuchAlgorithmException ex) {  
            ex.printStackTrace(getLogStream());
            throw new IllegalStateException("DCIWebSEssionImpl.computeChecksumMD5() "+ex.getMessage());
        }
    }

    /**
     * Inflates a gzip stream, or for "compress"/"x-compress" the first ZIP entry, and returns
     * exactly the inflated bytes. A zero or negative length returns an empty array without
     * touching the input.
     */
    byte[] uncompress(byte[] bytes,int offset,int len,String encoding) throws IOException { 
        if (len<=0) {
            if (TRACE) getLogStream().println("## DCIWeb.uncompress(bytes[],"+offset+","+len+","+encoding+") => bytes[0]");
            return EMPTY_BYTE_ARRAY; 
        }

        if (len<0) len=bytes.length-offset;
        // Unknown encodings or an offset and length beyond the array are rejected with
        // BadChecksumException.
        if (!("gzip".equals(encoding) || "x-gzip".equals(encoding) || "compress".equals(encoding) || "x-compress".equals(encoding)) || offset<0 || bytes.length<(offset+len)) 
            throw new BadChecksumException("DCIWebSessionImpl.uncompress(bytes["+bytes.length+"],"+offset+","+len+","+encoding+") Bad Args");

        InputStream in=new ByteArrayInputStream(bytes,offset,len);
        // Any encoding ending in "gzip" uses GZIP; otherwise the input is read as a ZIP archive
        // positioned at its first entry.
        if (encoding.endsWith("gzip")) { in=new GZIPInputStream(in); } else { ZipInputStream zIn=new ZipInputStream(in); zIn.getNextEntry(); in=zIn; }

        // Same sizing as _readBytes: assume twentyfold expansion and round up to a power of two,
        // so len 100 gives 2000 and then 2048.
        int bufSize=len*20;
        int i=0; 
        for (i=0; i<31 && (1<<i) < bufSize; ++i) ;
        bufSize=1<<i;
        if (bufSize > buf_.length) buf_=new byte[bufSize]; // allow growth but not reduction
        int n=0;
        int sz;
        try {
            // Doubles buf_ whenever it fills, so there is always room for the next read; output of
            // any size is accepted.
            for (sz=0; (n=in.read(buf_,sz,buf_.length-sz)) >=0; sz+=n) {
                if ((sz+n) == buf_.length) { // double & copy loop etc
                    byte[] o=buf_; System.arraycopy(o,0,buf_=new byte[o.length*2],0,o.length);
                }
            }
        } finally { in.close(); }
        {
            if (n > 0) sz+=n;
            // The returned array is a trimmed copy, since buf_ stays in use as shared scratch
            // space.
            byte[] r=new byte[sz]; System.arraycopy(buf_,0,r,0,r.length);
            if (TRACE) getLogStream().println("## DCIWeb.uncompress(bytes["+(bytes==null?-1:bytes.length)+"],"+offset+","+len+","+encoding+") => bytes["+r.length+"]");
            return r; 
        }
    }

    /**
     * Inverse of uncompress: gzip data for gzip encodings, or a ZIP archive with a single entry
     * for compress encodings. It uses the same argument checks but throws
     * IllegalArgumentException.
     */
    byte[] compress(byte[] bytes,int offset,int len,String encoding) throws IOException { 
        if (len<=0) {
            if (TRACE) getLogStream().println("## DCIWeb.compress(bytes[],"+offset+","+len+","+encoding+") => bytes[0]");
            return EMPTY_BYTE_ARRAY; 
        }

        if (len<0) len=bytes.length-offset;
        if (!("gzip".equals(encoding) || "x-gzip".equals(encoding) || "compress".equals(encoding) || "x-compress".equals(encoding)) || offset<0 || bytes.length<(offset+len)) 
            throw new IllegalArgumentException("DCIWebSessionImpl.compress(bytes["+bytes.length+"],"+offset+","+len+","+encoding+") Bad Args");

        byteArrayOutputStream_.reset();
        DeflaterOutputStream zOut=encoding.endsWith("gzip") ? new GZIPOutputStream(byteArrayOutputStream_) : new ZipOutputStream(byteArrayOutputStream_);
        // The entry name is fixed; uncompress reads only the first entry and ignores its name.
        if (encoding.endsWith("compress")) ((ZipOutputStream)zOut).putNextEntry(new ZipEntry("output"));
        try {
            zOut.write(bytes,offset,len);
            zOut.finish();
            zOut.flush();
        } finally { zOut.close(); }
        // Copied out before reset, so the caller's array does not share the reused stream's
        // storage.
        byte[] r=byteArrayOutputStream_.toByteArray();
        byteArrayOutputStream_.reset();
        if (TRACE) getLogStream().println("## DCIWeb.compress(bytes["+(bytes==null?-1:bytes.length)+"],"+offset+","+len+","+encoding+") => bytes["+r.length+"]");
        return r;
    }

    /**
     * Clears session state in memory only; no request is sent. Protocol, host, proxy settings,
     * authorization and stuffed cookies are kept.
     */
    void logout() throws IOException {
        cookieMap_.clear(); 
        reqPropertiesMap_.clear(); 
        rspHeadersMap_.clear(); 
        sb_.setLength(0); 
        buf_=EMPTY_BYTE_ARRAY; 
        md5_=null;
        httpURLConnection_=null;
        autoGZIP_=false;
    }

    /**
     * Serializes whole send cycles on lock_, which is per instance in async mode and shared by all
     * instances otherwise.
     */
    byte[] send(String url,String contentType,byte[] reqBytes,int reqOffset,int reqLen,String requestMethod) throws IOException {
        synchronized (lock_) { return _send(url,contentType,reqBytes,reqOffset,reqLen,requestMethod); }
    }

    /**
     * Performs one send with up to three attempts and returns the response body of the first
     * accepted 200. Every other outcome throws. Request properties are cleared on every exit.
     */
    private byte[] _send(String url,String contentType,byte[] reqBytes,int reqOffset,int reqLen,String requestMethod) throws IOException { 
        httpURLConnection_=null; rspCode_=Integer.MIN_VALUE; 
        // Normalizes bad arguments instead of throwing: a null body becomes empty and a negative
        // offset becomes 0.
        if (reqOffset<0) reqOffset=0; if (reqBytes==null) { reqBytes=EMPTY_BYTE_ARRAY; reqLen=0; reqOffset=0; } // sanity checking
        if (reqOffset>reqBytes.length) reqOffset=reqBytes.length;
        // A negative or overlong length is cut to what is left: offset 5 with length 100 on 50
        // bytes sends 45 bytes.
        if (reqLen<0 || (reqOffset+reqLen>reqBytes.length)) reqLen=reqBytes.length-reqOffset;

        // Any charset parameter other than one ending in iso-8859-1 is rejected, since the request
        // declares that charset in Accept-charset and Content-charset.
        if (contentType.indexOf("charset") > 0 && !contentType.endsWith("iso-8859-1"))
            throw new IllegalArgumentException("Illegal Content-type("+contentType+") - only charset=iso-8859-1");


        try {
            // Attempt 0 sends the request, attempt 1 logs in, attempt 2 resends. Each continue in
            // the switch moves to the next attempt.
            for (int attempt=0; attempt<3; ++attempt) {
                String useLabel=attempt==0?"SEND":attempt==1?"LOGIN":"RETRY";
                // Attempt 1 is skipped entirely when there is no login URL or the request itself
                // targets it, so a continue from attempt 0 goes straight to the retry.
                if (attempt!=1 || (loginURL_!=null && !loginURL_.equals(url))) { // the login attempt needs a separate login url
                    String useURL=attempt==1?loginURL_:url;
                    String useMethod=attempt==1?loginRequestMethod_:requestMethod;
                    String useContentType=attempt==1?loginContentType_:contentType; 
                    int useLen=attempt==1?0:reqLen; // no body for the login request

                    // Runs whenever the target is the login URL, including a caller sending to it
                    // directly on attempt 0.
                    if (useURL.equals(loginURL_) && basicAuthorizationSupplier_!=null) { 
                        authorization_ = basicAuthorizationSupplier_.getBasicAuthorization();
                        if (authorization_ == null) { throw new LoginFailure("DCIWebSessionImpl failed getBasicAuthorization"); }
                    }

                    // Cleared per attempt so marker headers from a previous attempt cannot affect
                    // this one.
                    rspHeadersMap_.clear(); // only enable/valid for current request/rsp
                    httpURLConnection_=openConnection(new URL( protocol_,host_,port_,useURL));
                    try {
                        // Proxy system properties and credentials are set again for each attempt,
                        // as long as both proxy host and port are configured.
                        if (sslProxyHost_ != null && sslProxyPort_ > 0 ) _prepareProxyTunneling();

                        // Output is enabled even for GET, so _writeRequestOutput can write a body
                        // whenever one is given.
                        httpURLConnection_.setDoOutput(true);
                        httpURLConnection_.setDoInput(true);
                        httpURLConnection_.setAllowUserInteraction(true);

                        if (useMethod != null) httpURLConnection_.setRequestMethod(useMethod);
                        if (authorization_ != null) _setRequestProperty("Authorization", authorization_);
                        _setRequestProperty("Accept-charset","iso-8859-1");
                        _setRequestProperty("Content-charset","iso-8859-1");
                        _setRequestProperty("Content-type",useContentType);

                        // Keep-Alive is requested unless the disable property is "true", in any
                        // case.
                        if ("true".equalsIgnoreCase(getSystemProperty("com.fendedex.ctm.disableKeepAlive"))) getLogStream().println("DCIWeb: Not setting Connection to Keep-Alive");else _setRequestProperty("Connection","Keep-Alive");

                        if (sslProxyHost_ != null && sslProxyPort_ > 0 ) _setProxyAuthDataIfNeeded();

                        // Tells the server to report errors through a dciErrorCode header on a
                        // 200, for runtimes whose HttpURLConnection cannot read error bodies.
                        if (needsProxyErrorCodes__) _setRequestProperty("dciNeedsProxyErrorCode","true");

                        // Cookies are chosen by the caller's url on every attempt, even the login
                        // GET.
                        _setRequestCookies(url);

                        if (attempt!=1) _setRequestProperties(); // only enable/valid for current request/rsp

                        if (TRACE) getLogStream().println(
                            "## "+useLabel+": DCIWebSessionImpl.send("
                            +"url="+protocol_+"://"+host_+":"+port_+useURL+","
                            +"contentType="+useContentType+","
                            +"params="+reqPropertiesMap_+","
                            +"bytes["+useLen+"]=\""+_toString(reqBytes,reqOffset,useLen)+"\")");

                        // Optional connect/read timeouts from system properties
                        {
                            int conn_timeout = 0;
                            int read_timeout = 0;

                            String timeout = getSystemProperty("com.fendedex.ctm.dciweb.connectTimeout", "0");
                            // A non-numeric value throws NumberFormatException and fails the send;
                            // zero or a negative value keeps the connection defaults.
                            conn_timeout = Integer.parseInt(timeout == null ? "0" : timeout);

                            timeout = getSystemProperty("com.fendedex.ctm.dciweb.readTimeout", "0");
                            read_timeout = Integer.parseInt(timeout == null ? "0" : timeout);

                            if (conn_timeout > 0) {
                                if (TRACE) {
                                    getLogStream().println("Setting connect timeout to " + conn_timeout + " milliseconds.");
                                }
                                httpURLConnection_.setConnectTimeout(conn_timeout);
                            }

                            if (read_timeout > 0) {
                                if (TRACE) {
                                    getLogStream().println("Setting read timeout to " + read_timeout + " milliseconds.");
                                }
                                httpURLConnection_.setReadTimeout(read_timeout);
                            }
                        }

                        // Must precede connect, since it sets Content-length and related headers
                        // that cannot change once the connection is open.
                        _writeRequestOutput(reqBytes,reqOffset,useLen);
                        httpURLConnection_.connect();
                        try {
                            rspCode_ = _getResponseCode();
                        } catch (AccessControlException ex) {
                            System.err.println("## Caught AccessControlException: "+ex.getMessage());
                            // On the first two attempts this moves on to the next attempt. On the
                            // last one the code is MIN_VALUE and falls to the default case below.
                            rspCode_ = Integer.MIN_VALUE;
                            if (attempt < 2) continue;
                        }
                        _getResponseHeaders();
                        // On old runtimes a 200 carrying dciErrorCode is treated as that code, so
                        // the switch below handles it as a real error.
                        if (needsProxyErrorCodes__ && rspCode_==HttpURLConnection.HTTP_OK && rspHeadersMap_.get("dciErrorCode")!=null) { rspCode_=Integer.parseInt((String)rspHeadersMap_.get("dciErrorCode")); } // proxy requires separate error code


                        byte[] rspBytes=EMPTY_BYTE_ARRAY;

                        try {
                            // A failed body read fails a 200. On any other status it is swallowed,
                            // and the status code alone decides the outcome with an empty body.
                            rspBytes = _readBytes();
                        } catch (Throwable ex) { 
                            if (TRACE) ex.printStackTrace(getLogStream()); 
                            if (rspCode_==HttpURLConnection.HTTP_OK) throw ex;
                        }

                        if (TRACE) getLogStream().println(
                            "## OUTPUT: DCIWeb.send =>\n"
                            +"## OUTPUT: DCIWeb.send \tcode="+rspCode_+"\n"
                            +"## OUTPUT: DCIWeb.send \thdrs="+rspHeadersMap_+"\n"
                            +"## OUTPUT: DCIWeb.send \tmsg="+_getResponseMessage()+"\n"
                            +"## OUTPUT: DCIWeb.send \tbytes["+rspBytes.length+"]=\""+_toString(rspBytes,0,-1)+"\"\n"
                            +"## OUTPUT: DCIWeb.send \tattempt="+attempt
                        );

                        switch (rspCode_) {
                        // A first redirect clears cookies and tries again through login; on any
                        // later attempt the Location is thrown to the caller.
                        case HttpURLConnection.HTTP_MOVED_TEMP:
                            if (attempt==0) {
                                cookieMap_.clear();
                                getLogStream().println("##  DCIWeb.send Detected MOVED_TEMP("+getResponseHeader("Location")+"), reconnecting..");
                                continue;
                            } else {
                                throw new MovedTemporarilyException(getResponseHeader("Location"));
                            }
                        // The full body is decoded so its text can become the exception message.
                        case HttpURLConnection.HTTP_CONFLICT:
                            {
                                String msg=_readHeader(rspBytes,Integer.MAX_VALUE);
                                if (msg.startsWith("Conflict: "))
                                    throw new ConflictException(msg);
                                throw new DuplicateMessageException(msg);
                            }
                        // On attempt 0, a force-login header or a bad-request HTML page is treated
                        // as an expired session and retried. Any other 400, or one on a later
                        // attempt, becomes InvalidMessageException.
                        case HttpURLConnection.HTTP_BAD_REQUEST: 
                            if (attempt==0 ) {
                                if (rspHeadersMap_.get("Dciforcelogin")!=null) {
                                    if (TRACE) getLogStream().println("## DCIWeb.send: Detected Dciforcelogin header, clearing cookies..");
                                    cookieMap_.clear(); 
                                    getLogStream().println("##  DCIWeb.send Detected Dciforcelogin header, reconnecting..");
                                    continue; 
                                }
                                String respStr=_readHeader(rspBytes,1000);
                                if (respStr.indexOf("HTML><HEAD><TITLE>Bad request")>0) {
                                    if (TRACE) getLogStream().println("## DCIWeb.send: Detected bad request page, clearing cookies..");
                                    cookieMap_.clear(); 
                                    getLogStream().println("## DCIWeb.send Detected login page, reconnecting..");
                                    continue;
                                }
                            }
                            throw new InvalidMessageException(_readHeader(rspBytes,Integer.MAX_VALUE));
                        // The request and login attempts may both get 401 and move on; only a 401
                        // on the retry becomes LoginFailure.
                        case HttpURLConnection.HTTP_UNAUTHORIZED: 
                            if (attempt<2) 
                                continue;
                            throw new LoginFailure(_readHeader(rspBytes,Integer.MAX_VALUE));
                        // A 200 can still mean the session expired: a force-login header or a
                        // known login page in the first 1000 characters clears cookies. It retries
                        // only from attempt 0 on a non-login URL, and otherwise throws
                        // LoginFailure.
                        case HttpURLConnection.HTTP_OK: 
                            if (rspHeadersMap_.get("Dciforcelogin")!=null) {
                                if (TRACE) getLogStream().println("## DCIWeb.send: Detected Dciforcelogin header, clearing cookies..");
                                cookieMap_.clear(); 
                                if (attempt==0 && !useURL.equals(loginURL_)) { 
                                    getLogStream().println("## DCIWeb.send: Detected Dciforcelogin header,  reconnecting. hdr=Dciforcelogin");
                                    continue; 
                                }
                                throw new LoginFailure("Dciforcelogin");
                            }
                            // Only the first 1000 characters are inspected, so a marker deeper in
                            // the body is not detected.
                            if (rspBytes!=null && rspBytes.length>0) {
                                String respStr=_readHeader(rspBytes,1000);
                                String pattern=null;
                                // a login page returned instead of the response
                                if (((pattern="title>Welcome to fendedex.NET")!=null && respStr.indexOf(pattern)>0)
                                    || ((pattern="<include \"omhead.html\">")!=null && respStr.indexOf(pattern)>=0)
                                    || ((pattern="<TITLE>ClearTrust Basic Authentication Form</TITLE>")!=null && respStr.indexOf(pattern)>=0)
                                   ) {
                                    if (TRACE) getLogStream().println("## DCIWeb.send: Detected login page, clearing cookies.. pattern="+pattern);
                                    cookieMap_.clear(); 
                                    if (attempt==0 && !useURL.equals(loginURL_)) {
                                        getLogStream().println("## DCIWeb.send: Detected login page, reconnecting..");
                                        continue;
                                    } 
                                    throw new LoginFailure(respStr);
                                } else {
                                    if (TRACE) getLogStream().println("## DCIWeb.send: Did NOT detect login page, NOP."); 
                                    if (TRACE) getLogStream().println("## DCIWeb.send: got prefix "+new String(rspBytes));
                                }
                            }
                            // A successful login is not the caller's answer, so control moves to
                            // the retry, which resends the original request.
                            if (attempt==1) 
                                continue;
                            break;
                        case HttpURLConnection.HTTP_PROXY_AUTH:
                            // Only the first 407 is retried. A later one falls through to the
                            // failure below.
                            if (attempt == 0) {
                                cookieMap_.clear(); 
                                getLogStream().println("## DCIWeb.send: get 407, clear cookies, reconnecting");
                                continue;
                            } 
                        // Anything unhandled, including MIN_VALUE after an AccessControlException
                        // on the last attempt, becomes an HttpException carrying the code.
                        default:
                            throw new HttpException("DCIWeb.send failed("+rspCode_+") "+_getResponseMessage(),rspCode_);
                        }
                        return rspBytes;
                    } finally { 
                        try { 
                            // Each attempt's connection is closed here, whether the attempt
                            // returned, continued or threw.
                            httpURLConnection_.disconnect();
                            httpURLConnection_=null; 
                        } catch (Throwable ex) { if (TRACE) ex.printStackTrace(getLogStream()); } 
                    }
                }
            }
        } finally { reqPropertiesMap_.clear(); }
        throw new IllegalStateException("DCIWebSessionImpl.send() - Should never get here");
    }
}
