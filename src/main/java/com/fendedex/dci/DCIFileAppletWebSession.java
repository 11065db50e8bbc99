/*
 * Adds file operations to the applet session: fetching a file, its history, a filtered listing and
 * a read-flag update. Each operation sets dci* file headers on the shared impl, posts an empty
 * text/plain body to the given path and returns the response bytes. getFile also checks the body
 * against a Content-md5 response header when one is present. Each of the four converts only login
 * failures and invalid-message errors to the parent's wrapper types, passes other IOExceptions
 * through, and turns any other exception into an IOException whose message lists the arguments.
 */
package com.fendedex.dci;

import java.io.IOException;

public class DCIFileAppletWebSession extends DCIAppletWebSession {

    /**
     * Shared zero-length body: every request here carries its parameters in headers only, so each
     * send uses offset 0 and length 0.
     */
    private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    public static class InvalidLoginException extends IllegalStateException {

        public InvalidLoginException(String msg) {
            super(msg);
        }
    }

    public DCIFileAppletWebSession(String protocolName, String host, int port, String loginURL, String dfltMsgClass,
            String dfltAppletURL, String buildLabel, DCIAppletWebSession.IBasicAuthorizationSupplier authSupplier)
            throws Exception {

        // All connection setup, including gzip and the authorization supplier, is done by the
        // parent constructor.
        super(protocolName, host, port, loginURL, dfltMsgClass, dfltAppletURL, buildLabel, authSupplier);
    }

    public synchronized byte[] getFileHistory(
            String destPath,
            String fileSubmitterPartyType,
            String fileSubmitterPartyValue,
            String fileApplication,
            String fileFolder,
            String fileName) throws IOException {

        // Submitter party type and value are optional and sent only when non-null, whereas
        // application, folder and name are always passed to the impl.
        try {

            // Set the generic properties
            if (fileSubmitterPartyType != null)
                impl_.setRequestProperty("dciFileSubmitterPartyType", fileSubmitterPartyType);
            if (fileSubmitterPartyValue != null)
                impl_.setRequestProperty("dciFileSubmitterPartyValue", fileSubmitterPartyValue);
            impl_.setRequestProperty("dciFileApplication", fileApplication);
            impl_.setRequestProperty("dciFileFolder", fileFolder);
            impl_.setRequestProperty("dciFileName", fileName);

            // post/send/write the message bytes to the HTTP stream
            return impl_.send(destPath, "text/plain", EMPTY_BYTE_ARRAY, 0, 0, null);

        } catch (DCIWebSessionImpl.LoginFailure ex) {
            // Only these two impl exceptions are converted here; unlike the parent's submit,
            // conflicts and redirects get no wrapper of their own and fall to the later clauses.
            throw new LoginFailure(ex);
        } catch (DCIWebSessionImpl.InvalidMessageException ex) {
            throw new InvalidMessageException(ex);
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            if (impl_.TRACE) ex.printStackTrace();
            // The message lists the arguments but not the original exception's text, which shows
            // only in the stack trace printed when TRACE is on.
            throw new IOException("DCIWebSession.getFileHistory(" + destPath + "," + fileSubmitterPartyType + ","
                    + fileSubmitterPartyValue + "," + fileApplication + "," + fileFolder + "," + fileName + ")");
        }
    }

    public synchronized byte[] getFile(
            String destPath,
            String fileSubmitterPartyType,
            String fileSubmitterPartyValue,
            String fileApplication,
            String fileFolder,
            String fileName,
            String fileContentEncoding
    ) throws IOException {

        // All five identifying headers are set unconditionally here, unlike getFileHistory and
        // listFiles, which skip null submitter values.
        try {

            // Set the generic properties
            impl_.setRequestProperty("dciFileSubmitterPartyType", fileSubmitterPartyType);
            impl_.setRequestProperty("dciFileSubmitterPartyValue", fileSubmitterPartyValue);
            impl_.setRequestProperty("dciFileApplication", fileApplication);
            impl_.setRequestProperty("dciFileFolder", fileFolder);
            impl_.setRequestProperty("dciFileName", fileName);

            // post/send/write the message bytes to the HTTP stream
            final byte[] r = impl_.send(destPath, "text/plain", EMPTY_BYTE_ARRAY, 0, 0, null);

            // the checksum is read, computed and compared when the server supplies one
            final String md5 = impl_.getResponseHeader("Content-md5");
            // The header must equal the exact string computeChecksumMD5 returns for the whole
            // body; any other spelling counts as a mismatch, and with no header the body is
            // returned unchecked.
            if (md5 != null && !md5.equals(impl_.computeChecksumMD5(r, 0, r.length)))
                throw new BadChecksumException("Content-md5 mismatch for file " + fileName);

            return r;

        } catch (DCIWebSessionImpl.LoginFailure ex) {
            throw new LoginFailure(ex);
        } catch (DCIWebSessionImpl.InvalidMessageException ex) {
            throw new InvalidMessageException(ex);
        } catch (IOException ex) {
            // BadChecksumException is unchecked, so the IOException clause cannot take it; the
            // next clause rethrows it before the generic clause, which would otherwise turn it
            // into a plain IOException.
            throw ex;
        } catch (BadChecksumException ex) {
            throw ex;
        } catch (Exception ex) {
            if (impl_.TRACE) ex.printStackTrace();
            throw new IOException("DCIWebSession.getFile(" + destPath + "," + fileSubmitterPartyType + ","
                    + fileSubmitterPartyValue + "," + fileApplication + "," + fileFolder + ")");
        }
    }

    public synchronized byte[] listFiles(
            String destPath,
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
            String minLastUpdateTimeExt) throws IOException {

        // Only application and folder are always sent; every other argument is an optional filter
        // that adds its header only when non-null.
        try {
            if (fileSubmitterPartyType != null)
                impl_.setRequestProperty("dciFileSubmitterPartyType", fileSubmitterPartyType);
            if (fileSubmitterPartyValue != null)
                impl_.setRequestProperty("dciFileSubmitterPartyValue", fileSubmitterPartyValue);
            impl_.setRequestProperty("dciFileApplication", fileApplication);
            impl_.setRequestProperty("dciFileFolder", fileFolder);

            if (fileName != null) impl_.setRequestProperty("dciFileName", fileName);
            if (fileContentType != null)
                impl_.setRequestProperty("dciFileContentType", fileContentType);
            // The Boolean has three states: TRUE sends Y, FALSE sends N, and null sends no
            // dciIsFileMarkedAsRead header at all.
            if (isFileMarkedAsRead != null)
                impl_.setRequestProperty("dciIsFileMarkedAsRead",
                        isFileMarkedAsRead.booleanValue() ? "Y" : "N");
            if (clientStatus != null)
                impl_.setRequestProperty("dciClientStatus", clientStatus);
            // Date-time bounds are forwarded as the caller's strings without parsing or checking
            // their order, so a minimum later than the maximum reaches the server as given.
            if (minCreateDateTimeExt != null)
                impl_.setRequestProperty("dciMinCreateDateTimeExt", minCreateDateTimeExt);
            if (maxCreateDateTimeExt != null)
                impl_.setRequestProperty("dciMaxCreateDateTimeExt", maxCreateDateTimeExt);
            if (minLastUpdateTimeExt != null)
                impl_.setRequestProperty("dciMinLastUpdateTimeExt", minLastUpdateTimeExt);

            // Response bytes are returned as received; unlike getFile, no checksum header is
            // consulted.
            return impl_.send(destPath, "text/plain", EMPTY_BYTE_ARRAY, 0, 0, null);

        } catch (DCIWebSessionImpl.LoginFailure ex) {
            throw new LoginFailure(ex);
        } catch (DCIWebSessionImpl.InvalidMessageException ex) {
            throw new InvalidMessageException(ex);
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            if (impl_.TRACE) ex.printStackTrace();
            throw new IOException("DCIWebSession.listFiles(" + destPath + "," + fileSubmitterPartyType + ","
                    + fileSubmitterPartyValue + "," + fileApplication + "," + fileFolder + "," + fileContentType + ","
                    + isFileMarkedAsRead + "," + clientStatus + "," + minCreateDateTimeExt + "," + maxCreateDateTimeExt
                    + "," + minLastUpdateTimeExt + ")");
        }
    }

    public synchronized byte[] markFileAsRead(
            String destPath,
            String fileSubmitterPartyType,
            String fileSubmitterPartyValue,
            String fileApplication,
            String fileFolder,
            String fileName,
            String fileReadFlagUpdate) throws IOException {

        // Every header, including the read-flag update value, is set unconditionally, and the flag
        // string is forwarded without any check.
        try {

            // Set the generic properties
            impl_.setRequestProperty("dciFileSubmitterPartyType", fileSubmitterPartyType);
            impl_.setRequestProperty("dciFileSubmitterPartyValue", fileSubmitterPartyValue);
            impl_.setRequestProperty("dciFileApplication", fileApplication);
            impl_.setRequestProperty("dciFileFolder", fileFolder);
            impl_.setRequestProperty("dciFileName", fileName);
            impl_.setRequestProperty("dciFileReadFlagUpdate", fileReadFlagUpdate);

            // post/send/write the message bytes to the HTTP stream
            return impl_.send(destPath, "text/plain", EMPTY_BYTE_ARRAY, 0, 0, null);

        } catch (DCIWebSessionImpl.LoginFailure ex) {
            throw new LoginFailure(ex);
        } catch (DCIWebSessionImpl.InvalidMessageException ex) {
            throw new InvalidMessageException(ex);
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            if (impl_.TRACE) ex.printStackTrace();
            // As in the other operations, only the arguments appear in the message; the original
            // exception text is not carried over.
            throw new IOException("DCIWebSession.markFileAsRead(" + destPath + "," + fileSubmitterPartyType + ","
                    + fileSubmitterPartyValue + "," + fileApplication + "," + fileFolder + "," + fileName + ")");
        }
    }
}
