/*
 * Holds the four settings a mail sender needs: SMTP server, sender address, login name and
 * password. Each field starts as an empty string, not null, and every setter stores its argument
 * unchecked.
 */
package com.sohu.hadoop.tool;

/**
 * 发送邮件的配置类
 * 
 */
public class MailConfigure {

	private String smtp = "";

	private String fromMail = "";

	private String username = "";

	private String password = "";

	public String getSmtp() {
		return smtp;
	}

	public void setSmtp(String smtp) {
		this.smtp = smtp;
	}

	public String getFromMail() {
		return fromMail;
	}

	public void setFromMail(String fromMail) {
		this.fromMail = fromMail;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
