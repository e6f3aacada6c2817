/*
 * Sends one HTML email through JavaMail over SMTP, or SMTPS when ssl is set; any failure is
 * printed and rethrown as MException.
 */
package mlib;

import java.util.Date;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MMail {
	public static void send(String smtphost, int port, String acctname, String username, String password,
			boolean ssl,
			String to, String[] ccs, String from, String subj, String body) throws MException {
		try {
			// getDefaultInstance gives a Session built from the system properties and shared
			// across the JVM.
			Session session = Session.getDefaultInstance(System.getProperties(), null);
			
			MimeMessage message = new MimeMessage(session);

			// Quote account name with space
			from = acctname == null ? 
				from :
				"\"" + acctname + "\" <" + from + ">";

			// With an account name the sender becomes "Name" <address>; without one the bare
			// address is used.
			message.setFrom(new InternetAddress(from));

			message.setRecipients(Message.RecipientType.TO,
					InternetAddress.parse(to, false));
			
			if(ccs != null) {
				// Each cc entry is parsed on its own and may hold a comma separated list of
				// addresses.
				for(String cc : ccs)
					message.addRecipients(Message.RecipientType.CC,
						InternetAddress.parse(cc, false));
			}

			message.setSubject(subj);
			message.setContent(body, "text/html");
			message.setSentDate(new Date());

			String type = ssl ? "smtps" : "smtp";
			Transport tr = session.getTransport(type);
			
			// Port 0 means 25, for SMTPS as well.
			port = port == 0 ? (port = 25) : port; 
			
			tr.connect(smtphost, port, username, password);
			try {
				message.saveChanges();

				// Send the email
				tr.sendMessage(message, message.getAllRecipients());
			} finally {
				// Closing in finally releases the connection even when sending fails.
				tr.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new MException(e);
		}
	}
}
