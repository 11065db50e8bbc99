/*
 * Runs one round through the session API against the server named on the command line. It puts a
 * CSV report, lists it and gets it back, then submits a payment message. It then retrieves the
 * oldest message of that message's queue, deletes it by the ID that retrieval gave, and logs out.
 */
import com.fendedex.dci.DCIWebSession;

/**
 * Uses the library against a running DCI web server, such as the stand-in:
 * host, port, user and password on the command line.
 */
public class DCIExample {
    public static void main(String[] args) throws Exception {
        DCIWebSession session = new DCIWebSession("http", args[0], Integer.parseInt(args[1]), "/dci/login", args[2], args[3], null, 0);
        byte[] report = "id,amount\n1,100\n".getBytes();
        session.putFile("/dci/file/put", "BIC", "BANK1", "reports", "in", "daily.csv", "text/csv", null, report, 0, report.length);
        System.out.print("Listed:\n" + new String(session.listFiles("/dci/file/list", null, null, "reports", "in", null, null,
            null, null, null, null, null)));
        System.out.print("Got back:\n" + new String(session.getFile("/dci/file/get", "BIC", "BANK1", "reports", "in", "daily.csv", null)));
        byte[] msg = "<payment amount=\"100\"/>".getBytes();
        System.out.println("Submitted: " + new String(session.submit("/dci/submit", msg, 0, msg.length, "mt103", "EX-" + System.currentTimeMillis(), true)));
        DCIWebSession.DCIRetrieveInfo info = new DCIWebSession.DCIRetrieveInfo();
        session.retrieve("/dci/retrieve", "default", "mt103.submit", null, info);
        System.out.println("Retrieved " + info.msgID_ + " for " + info.recipient_ + ": " + new String(info.msgBytes_));
        session.delete("/dci/delete", "default", "mt103.submit", info.msgID_);
        session.logout();
    }
}
