/*
 * Holds one bug report in public string fields and sends it by mail. submitBug builds an HTML body
 * from those fields plus the system properties from Toolbox, then sends it with Apache Commons
 * Email to a fixed recipient.
 */
package com.solritia.commons.bug;

import com.solritia.commons.Commons;
import com.solritia.commons.Toolbox;

import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;

/**
 * Class which represents a bug report.
 */
@Deprecated
public class Bug {
	public String log;
	public String stepsToReproduce;
	public String summary;
	public String title;
	public String additionalNotes;
	public String priority;
	public String emailAddress;

	/**
	 * Every field starts as "None", so any field the caller leaves unset shows as "None" in the
	 * mail rather than as null.
	 */
	public Bug(){
		log = "None";
		stepsToReproduce = "None";
		summary = "None";
		title = "None";
		additionalNotes = "None";
		priority = "None";
		emailAddress = "None";
	}
	
	/**
	 * Submit Bug report to server to be sent via email
	 * 
	 * @throws EmailException
	 */
	public void submitBug() throws EmailException{
		Email email = new HtmlEmail();
		email.addTo("bugs@bugreports.example");
		// Host and port come from system properties when these are set. Integer.getInteger falls
		// back to 25 when the port property is missing or not a number.
		email.setHostName(System.getProperty("bugreports.mail.host", "mail.bugreports.example"));
		email.setSmtpPort(Integer.getInteger("bugreports.mail.port", 25));
		email.setAuthentication("bugreporter", "");
		
		email.setFrom("bugs@bugreports.example");
		// The subject is the pack name from Commons in square brackets, followed by the report
		// title.
		email.setSubject("[" + Commons.getPack() + "]: " + title);
		// The sections are separated with HTML tags because HtmlEmail sends the body as HTML.
		StringBuilder sb = new StringBuilder();
		
		sb.append("Title: ");
		sb.append(title);
		sb.append("<p>");
		sb.append("Summary:");
		sb.append("<br>");
		sb.append(summary);
		sb.append("<p>");
		sb.append("Steps to Reproduce:");
		sb.append("<br>");
		sb.append(stepsToReproduce);
		sb.append("<p>");
		sb.append("Additional notes:");
		sb.append("<br>");
		sb.append(additionalNotes);
		sb.append("<p>");
		sb.append("Priority");
		sb.append("<br>");
		sb.append(priority);
		sb.append("<p>");
		sb.append("System Properties:");
		sb.append("<br>");
		sb.append(Toolbox.getSystemProperties());
		sb.append("<p>");
		sb.append("Submiter's Email:");
		sb.append("<br>");
		sb.append(emailAddress);
		sb.append("<p>");
		sb.append("Log:");
		sb.append("<br>");
		sb.append(log);
		
		email.setMsg(sb.toString());
		
		// send() throws EmailException when sending fails, and it propagates to the caller.
		email.send();
	}
}
