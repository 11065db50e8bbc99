package com.fendedex.dci;

import java.io.IOException;
import java.util.Map;

/**
 * Each instance of this class represents a communication session between a
 * client and a web DCI server.  A session can have multiple queue
 * operations associated with it.
 */
public class DCIWebSession {
    private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    protected final DCIWebSessionImpl impl_;

    /**
     * Wraps an existing implementation object as is; no login request is sent and the compression
     * setting is left untouched.
     */
    protected DCIWebSession(DCIWebSessionImpl impl) {
        impl_ = impl;
    }

    /**
     * Establish an HTTP session.
     *
     * @param protocolName 'http' or 'https'
     * @param host
     * @param port
     * @param javaLoginServletPath
     * @param username
     * @param password
     * @param sslProxyHost
     * @param sslProxyPort
     */
    public DCIWebSession(String protocolName,
        String host, int port, String javaLoginServletPath,
        String username, String password,
        String sslProxyHost, int sslProxyPort) throws Exception {
        impl_ = new DCIWebSessionImpl(protocolName,
            host, port, javaLoginServletPath, username, password,
            sslProxyHost, sslProxyPort);

        // A login request (GET with an empty body) is sent only when a servlet path is given; with
        // a null path the session is created without contacting the server here.
        if (javaLoginServletPath != null)
            impl_.send(javaLoginServletPath, "text/plain", new byte[0], 0, 0, "GET");

        // Automatic compression is enabled only when the system property is exactly "TRUE"; the
        // check is case-sensitive, so "true" or a missing property leaves it off.
        impl_.setAutoGZip("TRUE".equals(System.getProperty("DCI_COMPRESS_MESSAGES")));
    }

    /**
     * Establish an HTTP session using SSL Proxy with username, password
     *
     * @param protocolName 'http' or 'https'
     * @param host
     * @param port
     * @param javaLoginServletPath
     * @param username
     * @param password
     * @param sslProxyHost
     * @param sslProxyPort
     * @param sslProxyUserName
     * @param sslProxyPasswd
     */
    public DCIWebSession(String protocolName,
        String host, int port, String javaLoginServletPath,
        String username, String password,
        String sslProxyHost, int sslProxyPort, String sslProxyUserName, String sslProxyPasswd) throws Exception {
        impl_ = new DCIWebSessionImpl(protocolName,
            host, port, javaLoginServletPath, username, password,
            sslProxyHost, sslProxyPort, sslProxyUserName, sslProxyPasswd);

        // Same login step as the other constructor: a GET with an empty body, skipped when the
        // servlet path is null.
        if (javaLoginServletPath != null)
            impl_.send(javaLoginServletPath, "text/plain", new byte[0], 0, 0, "GET");

        // Compression defaults from the DCI_COMPRESS_MESSAGES system property, which must be
        // exactly "TRUE" to enable it.
        impl_.setAutoGZip("TRUE".equals(System.getProperty("DCI_COMPRESS_MESSAGES")));
    }

    /**
     * Sets whether debugging information is displayed on stderr.
     *
     * @param trace
     */
    public void setTrace(boolean trace) {
        // The flag is a field on the shared implementation, so it also controls whether the
        // generic failure branches below print stack traces.
        impl_.TRACE = trace;
    }

    /**********************************************************************
     * EXCEPTIONS
     **********************************************************************/
    /**
     * Signals that an invalid message was sent to the server.
     */
    public static class InvalidMessageException extends IOException {
        public InvalidMessageException(DCIWebSessionImpl.InvalidMessageException exp) {
            this(exp.getMessage());
        }
        public InvalidMessageException(String msg) {
            super(msg);
        }
    }

    /**
     * Signals that a DuplicateMessage has been submitted.
     */
    public static class DuplicateMessageException extends IOException {
        public DuplicateMessageException(DCIWebSessionImpl.DuplicateMessageException exp) {
            this(exp.getMessage());
        }
        public DuplicateMessageException(String msg) {
            super(msg);
        }
    }

    /**
     * Signals that an invalid checksum was received when getting a file.
     */
    public static class BadChecksumException extends IOException {
        public BadChecksumException(String msg) {
            super(msg);
        }
    }

    /**
     * Signals that the login failed.
     */
    public static class LoginFailure extends IOException {
        public LoginFailure(DCIWebSessionImpl.LoginFailure exp) {
            this(exp.getMessage());
        }
        public LoginFailure(String msg) {
            super(msg);
        }
    }

    /**
     * Change a file status.
     *
     * @param destPath
     * @param fileSubmitterPartyType
     * @param fileSubmitterPartyValue
     * @param fileApplication
     * @param fileFolder
     * @param fileName
     * @param clientStatus
     */
    synchronized public void changeFileStatus(String destPath,
        String fileSubmitterPartyType,
        String fileSubmitterPartyValue,
        String fileApplication,
        String fileFolder,
        String fileName,
        String clientStatus)
        throws IOException {
        try {
            impl_.setRequestProperty("dciFileSubmitterPartyType", fileSubmitterPartyType);
            impl_.setRequestProperty("dciFileSubmitterPartyValue", fileSubmitterPartyValue);
            impl_.setRequestProperty("dciFileApplication", fileApplication);
            impl_.setRequestProperty("dciFileFolder", fileFolder);
            impl_.setRequestProperty("dciFileName", fileName);
            impl_.setRequestProperty("dciClientStatus", clientStatus);
            impl_.send(destPath, "text/plain", EMPTY_BYTE_ARRAY, 0, 0, null);
        }
        catch (DCIWebSessionImpl.LoginFailure exp) {
            throw new LoginFailure(exp);
        }
        catch (DCIWebSessionImpl.InvalidMessageException exp) {
            throw new InvalidMessageException(exp);
        }
        catch (IOException exp) {
            throw exp;
        }
        catch (Exception exp) {
            if (impl_.TRACE)
                exp.printStackTrace();
            // The wrapping message lists the call arguments but not the cause's text; the cause is
            // visible only when tracing is on.
            throw new IOException("DCIWebSession.changeFileStatus(" +
                destPath + "," +
                fileSubmitterPartyType + "," +
                fileSubmitterPartyValue + "," +
                fileApplication + "," +
                fileFolder + "," +
                fileName + "," +
                clientStatus + ")");
        }
    }

    /**
     * Get a file.
     * The returned content is checked against the Content-md5 response header.
     *
     * @param destPath
     * @param fileSubmitterPartyType
     * @param fileSubmitterPartyValue
     * @param fileApplication
     * @param fileFolder
     * @param fileName
     * @param fileContentEncoding
     */
    synchronized public byte[] getFile(String destPath,
        String fileSubmitterPartyType,
        String fileSubmitterPartyValue,
        String fileApplication,
        String fileFolder,
        String fileName,
        String fileContentEncoding)
        throws IOException {
        boolean oAutoGZIP = impl_.autoGZIP_;
        try {
            // Off for this call, so the body reaches the checksum as received.
            impl_.autoGZIP_ = false;
            // Requests gzip so the file can arrive compressed; the checksum below is taken over
            // these bytes as received.
            impl_.setRequestProperty("Accept-encoding", "gzip");
            impl_.setRequestProperty("dciFileSubmitterPartyType", fileSubmitterPartyType);
            impl_.setRequestProperty("dciFileSubmitterPartyValue", fileSubmitterPartyValue);
            impl_.setRequestProperty("dciFileApplication", fileApplication);
            impl_.setRequestProperty("dciFileFolder", fileFolder);
            impl_.setRequestProperty("dciFileName", fileName);
            byte[] r = impl_.send(destPath, "text/plain", EMPTY_BYTE_ARRAY, 0, 0, null);

            // The checksum is checked before any decompression, so it covers the bytes as sent on
            // the wire. A missing header counts as a mismatch.
            String oldChecksum = impl_.getResponseHeader("Content-md5");
            String newChecksum = impl_.computeChecksumMD5(r, 0, r.length);
            if (oldChecksum == null || !oldChecksum.equals(newChecksum))
                throw new BadChecksumException("Bad Checksum old='" + oldChecksum + "' new='" + newChecksum + "'");

            String contentEncoding = impl_.getResponseHeader("Content-encoding");
            // The body is decompressed only when the caller passed a null encoding; a non-null
            // value means the caller wants the bytes exactly as the server encoded them.
            if (null == fileContentEncoding && contentEncoding != null)
                r = impl_.uncompress(r, 0, r.length, contentEncoding);
            return r;
        }
        catch (DCIWebSessionImpl.LoginFailure exp) {
            throw new LoginFailure(exp);
        }
        catch (DCIWebSessionImpl.InvalidMessageException exp) {
            throw new InvalidMessageException(exp);
        }
        catch (IOException exp) {
            throw exp;
        }
        catch (Exception exp) {
            if (impl_.TRACE)
                exp.printStackTrace();
            throw new IOException("DCIWebSession.getFile(" +
                destPath + "," +
                fileSubmitterPartyType + "," +
                fileSubmitterPartyValue + "," +
                fileApplication + "," +
                fileFolder + ")");
        }
        finally {
            impl_.autoGZIP_ = oAutoGZIP;
        }
    }

    /**
     * List Files under a folder.
     *
     * @param destPath
     * @param fileSubmitterPartyType - optional (can be null)
     * @param fileSubmitterPartyValue - optional (can be null)
     * @param fileApplication - mandatory
     * @param fileFolder - mandatory
     * @param fileName - optional (can be null)
     * @param fileContentType - optional (can be null)
     * @param isFileMarkedAsRead - optional (can be null)
     * @param clientStatus - optional (can be null)
     * @param minCreateDateTimeExt - optional (can be null)
     * @param maxCreateDateTimeExt - optional (can be null)
     * @param minLastUpdateTimeExt - optional (can be null)
     */
    synchronized public byte[] listFiles(String destPath,
        String fileSubmitterPartyType,
        String fileSubmitterPartyValue,
        String fileApplication,
        String fileFolder,
        String fileName,
        String fileContentType,
        Boolean isFileMarkedAsRead,
        String clientStatus,
        String minCreateDateTimeExt,
        String maxCreateDateTimeExt,
        String minLastUpdateTimeExt)
        throws IOException {
        // The session-wide compression flag is saved so it can be forced on for this call and
        // restored in the finally block.
        boolean oAutoGZIP = impl_.autoGZIP_;
        try {
            // Forcing compression here is not visible to other calls on this session because every
            // public operation is synchronized on the same instance.
            impl_.autoGZIP_ = true;
            impl_.setRequestProperty("Accept-encoding", "gzip");
            // Optional filters are sent only when non-null; application and folder are always sent
            // as the listing requires them.
            if (fileSubmitterPartyType != null)
                impl_.setRequestProperty("dciFileSubmitterPartyType", fileSubmitterPartyType);
            if (fileSubmitterPartyValue != null)
                impl_.setRequestProperty("dciFileSubmitterPartyValue", fileSubmitterPartyValue);
            impl_.setRequestProperty("dciFileApplication", fileApplication);
            impl_.setRequestProperty("dciFileFolder", fileFolder);
            if (fileName != null)
                impl_.setRequestProperty("dciFileName", fileName);
            if (fileContentType != null)
                impl_.setRequestProperty("dciFileContentType", fileContentType);
            if (isFileMarkedAsRead != null)
                impl_.setRequestProperty("dciIsFileMarkedAsRead",
                    isFileMarkedAsRead.booleanValue() ? "Y" : "N");
            if (clientStatus != null)
                impl_.setRequestProperty("dciClientStatus", clientStatus);
            if (minCreateDateTimeExt != null)
                impl_.setRequestProperty("dciMinCreateDateTimeExt", minCreateDateTimeExt);
            if (maxCreateDateTimeExt != null)
                impl_.setRequestProperty("dciMaxCreateDateTimeExt", maxCreateDateTimeExt);
            if (minLastUpdateTimeExt != null)
                impl_.setRequestProperty("dciMinLastUpdateTimeExt", minLastUpdateTimeExt);

            return impl_.send(destPath, "text/plain", EMPTY_BYTE_ARRAY, 0, 0, null);
        }
        catch (DCIWebSessionImpl.LoginFailure exp) {
            throw new LoginFailure(exp);
        }
        catch (DCIWebSessionImpl.InvalidMessageException exp) {
            throw new InvalidMessageException(exp);
        }
        catch (IOException exp) {
            throw exp;
        }
        catch (Exception exp) {
            if (impl_.TRACE)
                exp.printStackTrace();
            throw new IOException("DCIWebSession.listFiles(" +
                destPath + "," +
                fileSubmitterPartyType + "," +
                fileSubmitterPartyValue + "," +
                fileApplication + "," +
                fileFolder + "," +
                fileContentType + "," +
                isFileMarkedAsRead + "," +
                clientStatus + "," +
                minCreateDateTimeExt + "," +
                maxCreateDateTimeExt + "," +
                minLastUpdateTimeExt + ")");
        }
        finally {
            // Restored on every exit path, including exceptions, so the setting chosen at
            // construction is kept for later calls.
            impl_.autoGZIP_ = oAutoGZIP;
        }
    }

    /**
     * Mark a file as read.
     *
     * @param destPath
     * @param fileSubmitterPartyType
     * @param fileSubmitterPartyValue
     * @param fileApplication
     * @param fileFolder
     * @param fileName
     */
    synchronized public void markFileAsRead(String destPath,
        String fileSubmitterPartyType,
        String fileSubmitterPartyValue,
        String fileApplication,
        String fileFolder,
        String fileName)
        throws IOException {
        try {
            impl_.setRequestProperty("dciFileSubmitterPartyType", fileSubmitterPartyType);
            impl_.setRequestProperty("dciFileSubmitterPartyValue", fileSubmitterPartyValue);
            impl_.setRequestProperty("dciFileApplication", fileApplication);
            impl_.setRequestProperty("dciFileFolder", fileFolder);
            impl_.setRequestProperty("dciFileName", fileName);
            impl_.send(destPath, "text/plain", EMPTY_BYTE_ARRAY, 0, 0, null);
        }
        catch (DCIWebSessionImpl.LoginFailure exp) {
            throw new LoginFailure(exp);
        }
        catch (DCIWebSessionImpl.InvalidMessageException exp) {
            throw new InvalidMessageException(exp);
        }
        catch (IOException exp) {
            throw exp;
        }
        catch (Exception exp) {
            if (impl_.TRACE)
                exp.printStackTrace();
            throw new IOException("DCIWebSession.markFileAsRead(" +
                destPath + "," +
                fileSubmitterPartyType + "," +
                fileSubmitterPartyValue + "," +
                fileApplication + "," +
                fileFolder + "," +
                fileName + ")");
        }
    }

    /**
     * Put a file.
     *
     * @param destPath
     * @param fileSubmitterPartyType
     * @param fileSubmitterPartyValue
     * @param fileApplication
     * @param fileFolder
     * @param fileName
     * @param fileContentType
     * @param fileContentEncoding - 'gzip' if file is already compressed, else 'none'
     * @param fileContents
     * @param offset
     * @param len
     */
    synchronized public void putFile(String destPath,
        String fileSubmitterPartyType,
        String fileSubmitterPartyValue,
        String fileApplication,
        String fileFolder,
        String fileName,
        String fileContentType,
        String fileContentEncoding,
        byte[] fileContents,
        int offset,
        int len)
        throws IOException {
        // Calls the putFile overload with fileFormatType set to the default empty string.
        putFile(destPath, fileSubmitterPartyType, fileSubmitterPartyValue, fileApplication, fileFolder,
                fileName, fileContentType, fileContentEncoding, fileContents, offset, len, "");
    }

    /**
     * Put a file.
     *
     * @param destPath
     * @param fileSubmitterPartyType
     * @param fileSubmitterPartyValue
     * @param fileApplication
     * @param fileFolder
     * @param fileName
     * @param fileContentType
     * @param fileContentEncoding - 'gzip' if file is already compressed, else 'none'
     * @param fileContents
     * @param offset
     * @param len
     * @param fileFormatType - file message format type
     */
    synchronized public void putFile(String destPath,
        String fileSubmitterPartyType,
        String fileSubmitterPartyValue,
        String fileApplication,
        String fileFolder,
        String fileName,
        String fileContentType,
        String fileContentEncoding,
        byte[] fileContents,
        int offset,
        int len,
        String fileFormatType)
        throws IOException {
        boolean oAutoGZIP = impl_.autoGZIP_;
        try {
            // Off for this call, so the body is not compressed a second time after its MD5.
            impl_.autoGZIP_ = false;
            impl_.setRequestProperty("dciFileSubmitterPartyType", fileSubmitterPartyType);
            impl_.setRequestProperty("dciFileSubmitterPartyValue", fileSubmitterPartyValue);
            impl_.setRequestProperty("dciFileApplication", fileApplication);
            impl_.setRequestProperty("dciFileFolder", fileFolder);
            impl_.setRequestProperty("dciFileName", fileName);
            // Content that is already gzip or compress encoded is sent as is; anything else,
            // including null or "none", is gzip-compressed here.
            if ("gzip".equals(fileContentEncoding) ||
                "x-gzip".equals(fileContentEncoding) ||
                "compress".equals(fileContentEncoding) ||
                "x-compress".equals(fileContentEncoding)) {
                // already compressed
            } else {
                // Compression produces a new array, so offset and length must be reset to cover
                // all of it. For example, offset 10 and len 100 become offset 0 and len equal to
                // the compressed array's length.
                fileContents = impl_.compress(fileContents, offset, len, "gzip");
                offset = 0;
                len = fileContents.length;
                // The header must describe what is actually sent, which is now gzip regardless of
                // what the caller passed.
                fileContentEncoding = "gzip";
            }
            impl_.setRequestProperty("Content-encoding", fileContentEncoding);
            impl_.setRequestProperty("Accept-encoding", fileContentEncoding);
            // The length and MD5 are both taken from the bytes after compression, so they match
            // the request body rather than the caller's original data.
            impl_.setRequestProperty("Content-length", "" + len);
            impl_.setRequestProperty("Content-md5",
                impl_.computeChecksumMD5(fileContents, offset, len));
            // Set last, after the content headers, and sent even when the format type is empty.
            impl_.setRequestProperty("Format-type", fileFormatType);
            impl_.send(destPath, fileContentType, fileContents, offset, len, null);
        }
        catch (DCIWebSessionImpl.LoginFailure exp) {
            throw new LoginFailure(exp);
        }
        catch (DCIWebSessionImpl.InvalidMessageException exp) {
            throw new InvalidMessageException(exp);
        }
        catch (IOException exp) {
            throw exp;
        }
        catch (Exception exp) {
            if (impl_.TRACE)
                exp.printStackTrace();
            throw new IOException("DCIWebSession.putFile(" +
                destPath + "," +
                fileSubmitterPartyType + "," +
                fileSubmitterPartyValue + "," +
                fileApplication + "," +
                fileFolder + "," +
                fileName + "," +
                fileContentType + "," +
                fileContentEncoding + "," +
                "fileContents," +
                offset + "," +
                len +
                ") Exception: " +
                exp.getMessage());
        }
        finally {
            impl_.autoGZIP_ = oAutoGZIP;
        }
    }

    /**
     * Used to send a DCI message that results in a DCI message being returned.
     *
     * @param destPath
     * @param msgBytes
     * @param msgOffset
     * @param msgLen
     */
    synchronized public byte[] send(String destPath,
        byte[] msgBytes,
        int msgOffset,
        int msgLen)
        throws IOException {
        // Compression is forced on for the request and the previous setting is restored in the
        // finally block.
        boolean oAutoGZIP = impl_.autoGZIP_;
        try {
            impl_.autoGZIP_ = true;
            impl_.setRequestProperty("Accept-encoding", "gzip");
            return impl_.send(destPath,
                "text/plain",
                msgBytes,
                msgOffset,
                msgLen,
                null);
        }
        catch (DCIWebSessionImpl.LoginFailure exp) {
            throw new LoginFailure(exp);
        }
        catch (IOException exp) {
            throw exp;
        }
        catch (Exception exp) {
            if (impl_.TRACE)
                exp.printStackTrace();
            throw new IOException("DCIWebSession.send(" +
                destPath + "," +
                msgBytes + "," +
                msgOffset + "," +
                msgLen +
                ") Exception: " +
                exp.getMessage());
        }
        finally {
            impl_.autoGZIP_ = oAutoGZIP;
        }
    }

    /**
     * Used to submit a DCI message.
     *
     * @param destPath
     * @param msgBytes
     * @param msgOffset
     * @param msgLen
     * @param msgClass
     * @param msgID
     * @param isExceptionWhenDuplicateMsgID - duplicates are allowed when false
     */
    synchronized public byte[] submit(String destPath,
        byte[] msgBytes,
        int msgOffset,
        int msgLen,
        String acronym,         // not used
        String msgClass,        // [mt305,mt495,etc]
        String msgID)
        throws IOException {
        // Delegates with duplicate detection on, so a repeated message id leads to
        // DuplicateMessageException. The acronym argument is dropped.
        return submit(destPath, msgBytes, msgOffset, msgLen, msgClass, msgID, true);
    }

    synchronized public byte[] submit(String destPath,
        byte[] msgBytes,
        int msgOffset,
        int msgLen,
        String msgClass,
        String msgID, boolean isExceptionWhenDuplicateMsgID)
        throws IOException {
        boolean oAutoGZIP = impl_.autoGZIP_;
        try {
            impl_.autoGZIP_ = true;
            impl_.setRequestProperty("Accept-encoding", "gzip");
            // When no class is given, the message class header defaults to mt511.
            impl_.setRequestProperty("dciMessageClass", msgClass == null ? "mt511" : msgClass);
            impl_.setRequestProperty("dciMessageID", msgID);
            // The duplicates header is sent only when duplicates are allowed; without it the
            // server's default applies.
            if (!isExceptionWhenDuplicateMsgID)
                impl_.setRequestProperty("dciAllowDuplicates", "true");

            return impl_.send(destPath,
                "application/" + (msgClass == null ? "mt511" : msgClass),
                msgBytes,
                msgOffset,
                msgLen,
                null);
        }
        catch (DCIWebSessionImpl.LoginFailure exp) {
            throw new LoginFailure(exp);
        }
        catch (DCIWebSessionImpl.DuplicateMessageException exp) {
            throw new DuplicateMessageException(exp);
        }
        catch (IOException exp) {
            throw exp;
        }
        catch (Exception exp) {
            if (impl_.TRACE)
                exp.printStackTrace();
            throw new IOException("DCIWebSession.submit(" +
                destPath + "," +
                msgBytes + "," +
                msgOffset + "," +
                msgLen + "," +
                msgClass +
                ") Exception: " +
                exp.getMessage());
        }
        finally {
            // Restores the caller's compression setting even when the submit fails.
            impl_.autoGZIP_ = oAutoGZIP;
        }
    }

    /**
     * Mutable holder filled in by retrieve; fields stay null until a retrieve call succeeds.
     */
    public static class DCIRetrieveInfo {
        /**
         * Message bytes.
         */
        public byte[] msgBytes_ = null;

        /**
         * Provided via the dciRecipient response header.
         */
        public String recipient_ = null;

        /**
         * Message id provided via the dciMessageID response header.
         */
        public String msgID_ = null;
    }

    /**
     * Used to retrieve messages from your queue.
     * acronym, svcName and output must not be null; deleteMsgID
     * can be an empty string or null.
     *
     * @param destPath
     * @param acronym - [default,acronymID,etc]
     * @param svcName - [mt305.submit,mt495.create,etc]
     * @param deleteMsgID - if not null or empty, this id will be deleted
     * @param output - output value assigned to this instance.
     */
    synchronized public void retrieve(String destPath, String acronym, String svcName, String deleteMsgID, DCIRetrieveInfo output) throws IOException {
        // Arguments are checked before any request state is touched, so an invalid call leaves the
        // session unchanged.
        if ((impl_ == null) || (acronym == null) || (svcName == null))
            throw new IOException("Invalid arguments");
        else if (output == null)
            throw new IOException("Invalid arguments");

        boolean oAutoGZIP = impl_.autoGZIP_;
        try {
            impl_.autoGZIP_ = true;
            impl_.setRequestProperty("Accept-encoding", "gzip");
            impl_.setRequestProperty("dciQueueName", acronym);
            impl_.setRequestProperty("dciServiceName", svcName);
            // An empty id is treated the same as null, so no delete header is sent and nothing is
            // deleted.
            if ((deleteMsgID != null) && !"".equals(deleteMsgID))
                impl_.setRequestProperty("dciDeleteMessageID", deleteMsgID);
            // The body is replaced before the headers are read; if send throws, the output fields
            // keep their earlier values.
            output.msgBytes_ = impl_.send(destPath,
                "application/xml",
                EMPTY_BYTE_ARRAY,
                0,
                0,
                null);
            // Response headers are read only after send returns, because they belong to the
            // response just received.
            output.recipient_ = impl_.getResponseHeader("dciRecipient");
            output.msgID_ = impl_.getResponseHeader("dciMessageID");
        }
        catch (DCIWebSessionImpl.LoginFailure exp) {
            throw new LoginFailure(exp);
        }
        catch (IOException exp) {
            throw exp;
        }
        catch (Exception exp) {
            if (impl_.TRACE)
                exp.printStackTrace();
            throw new IOException("DCIWebSession.retrieve(" +
                destPath + "," +
                acronym + "," +
                svcName + "," +
                deleteMsgID +
                ") Exception: " +
                exp.getMessage());
        }
        finally {
            // Restores the compression flag that was forced on for this retrieve.
            impl_.autoGZIP_ = oAutoGZIP;
        }
    }

    /**
     * Used to delete a message from your queue.
     *
     * @param destPath
     * @param acronym - [default,acronymID,etc]
     * @param svcName - [mt305.submit,mt495.create,etc]
     * @param deleteMsgID - must not be null or empty.
     */
    synchronized public void delete(String destPath,
        String acronym,
        String svcName,
        String deleteMsgID)
        throws IOException {
        try {
            impl_.setRequestProperty("dciQueueName", acronym);
            impl_.setRequestProperty("dciServiceName", svcName);
            // Sent without any check here, so a null or empty id is passed to the implementation
            // unchanged.
            impl_.setRequestProperty("dciDeleteMessageID", deleteMsgID);
            impl_.send(destPath,
                "text/plain",
                EMPTY_BYTE_ARRAY,
                0,
                0,
                null);
        }
        catch (DCIWebSessionImpl.LoginFailure exp) {
            throw new LoginFailure(exp);
        }
        catch (IOException exp) {
            throw exp;
        }
        catch (Exception exp) {
            if (impl_.TRACE)
                exp.printStackTrace();
            throw new IOException("DCIWebSession.delete(" +
                destPath + "," +
                acronym + "," +
                svcName + "," +
                deleteMsgID +
                ") Exception: " +
                exp.getMessage());
        }
    }

    /**
     * Used to 'echo' a message.
     *
     * @param destPath
     * @param contentType
     * @param contentEncoding
     * @param msgBytes
     * @param msgOffset
     * @param msgLen
     * @param requestProperties - sets request properties.
     * @param responseHeaders - gets response headers.
     */
    synchronized public byte[] echo(String destPath,
        String contentType,
        String contentEncoding,
        byte[] msgBytes,
        int msgOffset,
        int msgLen,
        Map requestProperties,
        Map responseHeaders)
        throws IOException {
        try {
            // Caller-supplied properties are applied before the content is prepared, so later
            // header settings in this method are not overridden by them.
            if (requestProperties != null)
                impl_.setRequestProperties(requestProperties);
            // The map is cleared first so it holds only this response's headers afterward, even if
            // earlier contents were present.
            if (responseHeaders != null)
                responseHeaders.clear();
            // Uses the same rule as putFile: content that is not already gzip or compress encoded
            // is gzip-compressed before sending.
            if ("gzip".equals(contentEncoding) ||
                "x-gzip".equals(contentEncoding) ||
                "compress".equals(contentEncoding) ||
                "x-compress".equals(contentEncoding)) {
                // already compressed
            } else {
                // Offset and length are reset because the compressed bytes are in a new array that
                // starts at 0.
                msgBytes = impl_.compress(msgBytes, msgOffset, msgLen, "gzip");
                msgOffset = 0;
                msgLen = msgBytes.length;
            }

            byte[] r = impl_.send(destPath,
                contentType,
                msgBytes,
                msgOffset,
                msgLen,
                "GET");

            if ("gzip".equals(contentEncoding) ||
                "x-gzip".equals(contentEncoding) ||
                "compress".equals(contentEncoding) ||
                "x-compress".equals(contentEncoding))
                ;
            else
                r = impl_.uncompress(r, 0, r.length, "gzip");
            // Headers are copied only after a successful send; if send throws, the map stays
            // cleared.
            if (responseHeaders != null)
                impl_.getResponseHeaders(responseHeaders);
            return r;
        }
        catch (DCIWebSessionImpl.LoginFailure exp) {
            throw new LoginFailure(exp);
        }
        catch (IOException exp) {
            throw exp;
        }
        catch (Exception exp) {
            if (impl_.TRACE)
                exp.printStackTrace();
            throw new IOException("DCIWebSession.echo(" +
                destPath + "," +
                contentType +
                ") Exception: " +
                exp.getMessage());
        }
    }

    /**
     * Used to 'do get' a message
     *
     * @param destPath
     * @param contentType
     * @param msgBytes
     * @param msgOffset
     * @param msgLen
     * @param requestProperties - sets request properties.
     * @param responseHeaders - gets response headers.
     */
    synchronized public byte[] doGet(String destPath,
        String contentType,
        byte[] msgBytes,
        int msgOffset,
        int msgLen,
        Map requestProperties,
        Map responseHeaders)
        throws IOException {
        try {
            if (requestProperties != null)
                impl_.setRequestProperties(requestProperties);
            // Cleared before sending so a failed call leaves an empty map rather than stale
            // headers.
            if (responseHeaders != null)
                responseHeaders.clear();

            // The body is sent exactly as given, with no compression step and no decompression of
            // the reply.
            byte[] r = impl_.send(destPath,
                contentType,
                msgBytes,
                msgOffset,
                msgLen,
                "GET");

            if (responseHeaders != null)
                impl_.getResponseHeaders(responseHeaders);
            return r;
        }
        catch (DCIWebSessionImpl.LoginFailure exp) {
            throw new LoginFailure(exp);
        }
        catch (IOException exp) {
            throw exp;
        }
        catch (Exception exp) {
            if (impl_.TRACE)
                exp.printStackTrace();
            throw new IOException("DCIWebSession.doGet(" +
                destPath + "," +
                contentType +
                ") Exception: " +
                exp.getMessage());
        }
    }

    /**
     * Used to 'do post' a message
     *
     * @param destPath
     * @param contentType
     * @param msgBytes
     * @param msgOffset
     * @param msgLen
     * @param requestProperties - sets request properties.
     * @param responseHeaders - gets response headers.
     */
    synchronized public byte[] doPost(String destPath,
        String contentType,
        byte[] msgBytes,
        int msgOffset,
        int msgLen,
        Map requestProperties,
        Map responseHeaders)
        throws IOException {
        try {
            if (requestProperties != null)
                impl_.setRequestProperties(requestProperties);
            // Cleared before sending so the map never mixes headers from an earlier call.
            if (responseHeaders != null)
                responseHeaders.clear();

            // Same as doGet except the method is POST; the content is sent and returned without
            // any compression handling.
            byte[] r = impl_.send(destPath,
                contentType,
                msgBytes,
                msgOffset,
                msgLen,
                "POST");

            if (responseHeaders != null)
                impl_.getResponseHeaders(responseHeaders);
            return r;
        }
        catch (DCIWebSessionImpl.LoginFailure exp) {
            throw new LoginFailure(exp);
        }
        catch (IOException exp) {
            throw exp;
        }
        catch (Exception exp) {
            if (impl_.TRACE)
                exp.printStackTrace();
            throw new IOException("DCIWebSession.doPost(" +
                destPath + "," +
                contentType +
                ") Exception: " +
                exp.getMessage());
        }
    }

    /**
     * Used to logout and clean up state held in this session.
     */
    synchronized public void logout() throws IOException {
        try {
            // Only non-IO exceptions are wrapped; IOExceptions from logout are passed through
            // unchanged.
            impl_.logout();
        }
        catch (IOException exp) {
            throw exp;
        }
        catch (Exception exp) {
            if (impl_.TRACE)
                exp.printStackTrace();
            throw new IOException("DCIWebSession.logout() Exception: " +
                exp.getMessage());
        }
    }
}
