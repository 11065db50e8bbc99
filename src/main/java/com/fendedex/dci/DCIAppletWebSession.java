/*
 * Wraps a DCIWebSessionImpl in a client for posting messages to an applet endpoint, and converts
 * the impl's exceptions into the nested types declared here. The constructor builds the impl with
 * automatic gzip on and stores the default message class, applet URL and build label.
 * sendAndReceiveMessage fills in those defaults and calls submit, which sets dci* request headers,
 * sends the bytes and copies session properties from the response headers into a caller map.
 * Stuffed cookies are held in a field and pushed to the impl at the start of each submit. submit,
 * sendAndReceiveMessage, logout and setRequestProperties are synchronized on this object, so their
 * requests never overlap.
 */
package com.fendedex.dci;

import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.Map;

public class DCIAppletWebSession {

    /**
     * Checked counterpart of the impl's invalid-message error; like the other wrappers here, it
     * copies only the message, so the impl exception is not kept as the cause.
     */
    public static class InvalidMessageException extends IOException {

        public InvalidMessageException(DCIWebSessionImpl.InvalidMessageException ex) {
            this(ex.getMessage());
        }

        public InvalidMessageException(String msg) {
            super(msg);
        }
    }

    public static class DuplicateMessageException extends IOException {

        public DuplicateMessageException(DCIWebSessionImpl.DuplicateMessageException ex) {
            this(ex.getMessage());
        }

        public DuplicateMessageException(String msg) {
            super(msg);
        }
    }

    /**
     * Unchecked, unlike the IOException wrappers here, so a catch of IOException does not receive
     * it; DCIFileAppletWebSession.getFile throws it when a Content-md5 header disagrees with the
     * body.
     */
    public static class BadChecksumException extends IllegalStateException {

        public BadChecksumException(String msg) {
            super(msg);
        }
    }

    public static class LoginFailure extends IOException {

        public LoginFailure(DCIWebSessionImpl.LoginFailure ex) {
            this(ex.getMessage());
        }

        public LoginFailure(String msg) {
            super(msg);
        }
    }

    public static class HttpException extends IOException {

        /**
         * HTTP status code; the wrapping constructor copies it from the impl exception, while the
         * string constructors of subclasses fix it, e.g. 409 for ConflictException.
         */
        public final int code_;

        public HttpException(String msg, int code) {
            super(msg);
            code_ = code;
        }

        public HttpException(DCIWebSessionImpl.HttpException ex) {
            this(ex.getMessage(), ex.getCode());
        }
    }

    public static class ConflictException extends HttpException {

        public ConflictException(String msg) {
            super(msg, HttpURLConnection.HTTP_CONFLICT);
        }

        public ConflictException(DCIWebSessionImpl.ConflictException ex) {
            super(ex.getMessage(), ex.getCode());
        }
    }

    public static class MovedTemporarilyException extends HttpException {

        /**
         * Redirect target copied from the impl exception; null when the exception is built from a
         * message alone.
         */
        public final String location_;

        public MovedTemporarilyException(String msg) {
            super(msg, HttpURLConnection.HTTP_MOVED_TEMP);
            this.location_ = null;
        }

        public MovedTemporarilyException(DCIWebSessionImpl.MovedTemporarilyException ex) {
            super(ex.getMessage(), ex.getCode());
            this.location_ = ex.location_;
        }
    }

    /**
     * Marks a conflict whose message starts with the applet-version-mismatch prefix tested in
     * submit; its wrapping constructor goes through ConflictException, so code_ keeps the status
     * the impl reported.
     */
    public static class AppletVersionException extends ConflictException {

        public AppletVersionException(String msg) {
            super(msg);
        }

        public AppletVersionException(DCIWebSessionImpl.ConflictException ex) {
            super(ex);
        }
    }

    /**
     * Adds no methods; it is the type the constructor accepts and passes straight to the impl as
     * its basic-authorization supplier.
     */
    public static interface IBasicAuthorizationSupplier extends DCIWebSessionImpl.IBasicAuthorizationSupplier {
    }

    public static String toBasicAuthorization(String username, String password) {
        return DCIWebSessionImpl.toBasicAuthorization(username, password);
    }

    protected final String msgClass_;
    protected final String appletURL_;
    protected final String buildLabel_;
    protected final DCIWebSessionImpl impl_;

    public DCIAppletWebSession(String protocolName, String host, int port, String loginURL, String dfltMsgClass,
            String dfltAppletURL, String buildLabel, IBasicAuthorizationSupplier authSupplier) throws Exception {
        // Only protocol, host, port and login URL come from the caller; gzip starts enabled here
        // and setCompress can switch it later.
        impl_ = new DCIWebSessionImpl(protocolName, host, port, loginURL, null, null, null, Integer.MIN_VALUE);
        impl_.setAutoGZip(true);
        msgClass_ = dfltMsgClass;
        impl_.setBasicAuthorizationSupplier(authSupplier);
        appletURL_ = dfltAppletURL;
        buildLabel_ = buildLabel;
    }

    public void setTrace(boolean trace) {
        // Writes the impl's TRACE flag directly; submit and logout read it to decide whether to
        // print the stack trace of an unexpected exception before wrapping it.
        impl_.TRACE = trace;
    }

    public void setCompress(boolean compress) {
        impl_.setAutoGZip(compress);
    }

    public void setLogStream(PrintStream logStream) {
        impl_.setLogStream(logStream);
    }

    /**
     * Public and unsynchronized; a value set here reaches the impl only at the start of the next
     * submit, and null leaves the impl's cookies untouched.
     */
    public String cookies_ = null;

    public void setStuffedCookies(String cookies) {
        this.cookies_ = cookies;
    }

    public synchronized byte[] submit(String destPath,
            byte[] msgBytes, int msgOffset, int msgLen, String msgClass, String msgID,
            boolean isExceptionWhenDuplicateMsgID, Map inMap, Map outMap) throws IOException {

        // Prefix joined to each name listed in the dciSessionProps response header to form the
        // header that holds that property's value.
        final String pfxProp = "dciSessionProp_";

        try {
            // After the cookies, a null message class falls back to mt511, and the same value
            // picks the content type in the send below, e.g. class x gives application/x.
            if (cookies_ != null) impl_.setStuffedCookies(cookies_);
            // Set the generic properties
            impl_.setRequestProperty("dciMessageClass", msgClass == null ? "mt511"
                    : msgClass);
            impl_.setRequestProperty("dciMessageID", msgID);
            impl_.setRequestProperty("dciAppletVersion", buildLabel_);

            // Set the application specific session (input) properties
            if (inMap != null && !inMap.isEmpty()) {
                // Each key and value is cast to String, so a non-String entry raises
                // ClassCastException, which the final catch turns into an IOException.
                for (Iterator it = inMap.entrySet().iterator(); it.hasNext();) {
                    Map.Entry e = (Map.Entry) it.next();
                    impl_.setRequestProperty((String) e.getKey(), (String) e.getValue());
                }
            }
            // turn off duplicate check if the caller asks for
            if (!isExceptionWhenDuplicateMsgID)
                impl_.setRequestProperty("dciAllowDuplicates", "true");
            // send the message
            try {
                return impl_.send(destPath, "application/" + (msgClass == null ? "mt511" : msgClass), msgBytes, msgOffset, msgLen, null);
            } finally {
                // get the application specific session (output) properties
                final String strProps = impl_.getResponseHeader("dciSessionProps");
                // Because this runs in finally, output properties are collected even when send
                // throws, as long as the response carried dciSessionProps and outMap is non-null.
                if (outMap != null && strProps != null) {
                    int s = 0, e = -1;
                    outMap.put("dciSessionProps", strProps);
                    // Only names followed by a semicolon are read: for "a;b;" the map gets
                    // dciSessionProp_a and dciSessionProp_b, while for "a;b" the trailing b is
                    // skipped.
                    while ((e = strProps.indexOf(";", s)) >= 0) {
                        final String key = pfxProp + strProps.substring(s, e);
                        final String val = impl_.getResponseHeader(key);
                        outMap.put(key, val);
                        s = e + 1;
                    }
                }
            }

        } catch (DCIWebSessionImpl.MovedTemporarilyException ex) {
            throw new MovedTemporarilyException(ex);
        } catch (DCIWebSessionImpl.InvalidMessageException ex) {
            throw new InvalidMessageException(ex);
        } catch (DCIWebSessionImpl.DuplicateMessageException ex) {
            throw new DuplicateMessageException(ex);
        } catch (DCIWebSessionImpl.LoginFailure ex) {
            throw new LoginFailure(ex);
        } catch (DCIWebSessionImpl.ConflictException ex) {
            // Catch clauses are tried in order, so this runs before the HttpException clause; a
            // message with the applet-version-mismatch prefix becomes AppletVersionException, any
            // other conflict a plain ConflictException.
            if (ex.getMessage().startsWith("Conflict: Applet Version Mismatch:"))
                throw new AppletVersionException(ex);
            else throw new ConflictException(ex);
        } catch (DCIWebSessionImpl.HttpException ex) {
            throw new HttpException(ex);
        } catch (IOException ex) {
            // IOExceptions not matched above pass through unchanged; any other exception becomes
            // an IOException carrying the arguments and the original message.
            throw ex;
        } catch (Exception ex) {
            if (impl_.TRACE) ex.printStackTrace();
            throw new IOException("DCIAppletWebSession.submit(" + destPath + "," + msgBytes + "," + msgOffset + ","
                    + msgLen + "," + msgClass + ") Exception: " + ex.getMessage());
        }
    }

    public synchronized byte[] sendAndReceiveMessage(byte[] msgBytes, boolean allowDuplicates, String messageId,
            Map inMap, Map outMap) throws IOException {
        // Sends the whole array to the stored applet URL with the stored message class, inverting
        // allowDuplicates into the duplicate-exception flag; a null msgBytes fails on length
        // before any header is set.
        return submit(appletURL_, msgBytes, 0, msgBytes.length, msgClass_, messageId, !allowDuplicates, inMap, outMap);
    }

    public synchronized void logout() throws IOException {
        try {
            // Same tail handling as submit: IOExceptions are rethrown as they are, and other
            // exceptions are wrapped with their message.
            impl_.logout();
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            if (impl_.TRACE) ex.printStackTrace();
            throw new IOException("DCIAppletWebSession.logout() Exception: " + ex.getMessage());
        }
    }

    public synchronized void setRequestProperties(Map map) {
        impl_.setRequestProperties(map);
    }
}
