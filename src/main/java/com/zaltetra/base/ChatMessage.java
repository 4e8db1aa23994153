/*
 * Holds one chat message. At construction it parses the "yyyy-MM-dd HH:mm:ss" timestamp text
 * twice: into a java.util.Date and into a Joda DateTime.
 */
package com.zaltetra.base;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ChatMessage {
	String chatId; 
	int  admin;
	String sender;
	String message ;
	String attachment ;
	String dateText ;
	String senderRole;
	String status ;
	
	/**
	 * Starts as the construction time and keeps that value if the parse in the constructor fails.
	 */
	Date sentDate = new Date();
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	DateTimeFormatter jodaFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

	DateTime dateTime;
	
	public DateTime getDateTime() {
		return dateTime;
	} 
	
	public ChatMessage(String chatId, int admin, String sender, String message, String attachment, 
			String dateText, String senderRole, String status) {
		super();
		this.chatId = chatId;
		this.admin = admin;
		this.sender = sender;
		this.message = message;
		this.attachment = attachment;
		this.dateText = dateText;
		this.senderRole = senderRole;
		this.status = status;
		
		try {
			// A ParseException is only printed, so sentDate stays at its initial value.
			sentDate = dateFormat.parse(dateText);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// This parse is not guarded. Malformed text makes Joda throw IllegalArgumentException, so
		// the constructor fails even though the first parse's error was caught.
		dateTime = jodaFormatter.parseDateTime(dateText);
	}

	public String getMessage() {
		return message;
	}

	public int getAdmin() {
		return admin;
	}

	public String getAttachment() {
		return attachment;
	}
	
	
	
	
	

}
