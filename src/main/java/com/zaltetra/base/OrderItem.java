/*
 * Holder for one order row, filled through the constructor. Its getters are named differently from
 * the fields; for example, getDdate returns date.
 */
package com.zaltetra.base;

public class OrderItem {
	
	String id, orderCode, topic, date, projectStatus, payStatus;
	int adminChatValue;
	
	/**
	 * Argument order matters: adminChatValue comes sixth, between projectStatus and payStatus.
	 */
	public OrderItem(String id, String orderCode, String topic, String date,
			String projectStatus, int adminChatValue, String payStatus) {
		super();
		this.id = id;
		this.orderCode = orderCode;
		this.topic = topic;
		this.date = date;
		this.projectStatus = projectStatus;
		this.adminChatValue = adminChatValue;
		this.payStatus = payStatus;
	}
	
	public String getId() {
		return id;
	}

	public int getAdmin_chat_value() {
		return adminChatValue;
	}

	public String getDdate() {
		return date;
	}

	public String getOrder_code() {
		return orderCode;
	}

	public String getProject_status() {
		return projectStatus;
	}

	public String getPay_status() {
		return payStatus;
	}

	public String getTopic() {
		return topic;
	}
	
}
