/*
 * Sends report text either by SMTP mail or by writing it to a temp file and running an external
 * command. Table configurations become an HTML body through TableTransform, and the single-table
 * and array overloads all lead into the two String-body senders. The SMTP sender opens and closes
 * one connection per message and only prints failures. The command sender reports success as a
 * boolean.
 */
package com.sohu.hadoop.tool.Mail;

import com.sohu.hadoop.tool.MailConfigure;
import com.sohu.hadoop.tool.TableToMailConfigure;
import com.sohu.hadoop.tool.TableTransform;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class SendMail {

	//通过SMTP发送HTML邮件
	public static void sendMail(String [] mailTo, String subject,
			String body, MailConfigure mConf) {
		
        Properties prop = new Properties();
        prop.put("mail.smtp.host", mConf.getSmtp());
        prop.put("mail.smtp.auth", "true");

        try {
            // getDefaultInstance returns one session shared across the JVM and keeps the
            // properties of its first call, so the host is also passed directly to connect below.
            Session mailSession =  Session.getDefaultInstance(prop);
            MimeMessage message = new MimeMessage(mailSession);                 
            // Every address is parsed before anything is sent; one malformed entry throws, lands
            // in the catch, and no mail goes out.
            InternetAddress[] address = new InternetAddress[mailTo.length];
            for(int i=0;i<mailTo.length;i++){
            	address[i] = new InternetAddress(mailTo[i]);               
            }
            message.setFrom(new InternetAddress(mConf.getFromMail()));
            message.addRecipients(Message.RecipientType.TO, address);                                  
            message.setSubject(subject);
            message.setContent(body, "text/html;charset=UTF-8");
            // Updates the MIME headers from the content set above, before the message is handed to
            // the transport.
            message.saveChanges();                                                 	            
        	Transport transport = mailSession.getTransport("smtp");
            try {
                transport.connect(mConf.getSmtp(), mConf.getUsername(), mConf.getPassword());
                transport.sendMessage(message, message.getAllRecipients());
            } finally {
                // Runs even when connect or send throws, so the connection is released on every
                // path.
                transport.close();
            }
        } catch (Exception e) {
            // Address, connection and login failures end here and are only printed; the caller
            // gets no result to check.
            e.printStackTrace();
        }
        
	}

	public static void sendMail(String [] mailTo, String subject,
			MailConfigure mConf,TableToMailConfigure [] tbmConfs) {
		sendMail(mailTo, subject,getMailBodyFromTable(tbmConfs), mConf);
	}
	
	public static void sendMail(String [] mailTo, String subject,
			MailConfigure mConf,TableToMailConfigure tbmConf) {
		// Wraps the single configuration in a one-element array so the array overload builds the
		// body.
		TableToMailConfigure [] m ={tbmConf};
		sendMail(mailTo, subject, mConf,m);
	}
		
	public static boolean sendMail(String MDS_Name,TableToMailConfigure [] tbmConfs){
		// The command path also uses the HTML body from getMailBodyFromTable, not
		// getMDSBodyFromTable.
		return sendMail(MDS_Name,getMailBodyFromTable(tbmConfs));
	}
		
	public static boolean sendMail(String MDS_Name,TableToMailConfigure tbmConf){
		TableToMailConfigure [] m ={tbmConf};
		return sendMail(MDS_Name,m);
	}
	
	//使用mds发送邮件：正文以GBK写入临时文件，再交给sogou-mds-syncfile命令
	public static boolean sendMail(String MDS_Name,String body) {
		// Returns true only when the external command exits with 0. The temp file is named by the
		// current time in ms and is deleted after the command, whatever its exit.
		File tempFile = new File(String.valueOf(System.currentTimeMillis()));
		try{
			
			FileOutputStream os = new FileOutputStream(tempFile, false);
			try {
				os.write(body.getBytes("gbk"));
			} finally {
				os.close();
			}
			// Runtime.exec(String) splits the command at whitespace, so MDS_Name must be a single
			// token for the arguments to line up.
			Process p = Runtime.getRuntime().exec("sogou-mds-syncfile -m "+MDS_Name+" -l "+tempFile.getAbsolutePath());
			// waitFor blocks until the command exits; any nonzero code counts as failure.
			if(p.waitFor()!=0){
				return false;
			}
			return true;	
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			tempFile.delete();
		}
		// Reached only when writing the file or running the command threw.
		return false;
	}
	
	/**
	 * Builds a full HTML page whose meta tag declares GBK. Each table's HTML is appended in order,
	 * with <br> between tables. For two tables: head, table 1, <br>, table 2, then </body></html>.
	 * An empty array yields the page with an empty body.
	 */
	public static String getMailBodyFromTable(TableToMailConfigure [] tbmConfs){
		String body="<html><head>"
		+ "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=GBK\">"
		+ "<style type=\"text/css\">"
		+ ".ta td {padding-left:10px;padding-right:10px;}"
		+ "</style>"
		+ "<title>OP信息服务平台数据统计报告</title></head><body>"; 		
		for(int i=0;i<tbmConfs.length;i++){
			if(i>0)
				body+="<br>";
			body+=TableTransform.getHTMLFromTable(tbmConfs[i]);
		}
		body+="</body></html>";
		return body;
	}

	/**
	 * Joins each table's output with <br> but adds no page wrapper; an empty array gives "".
	 */
	public static String getMDSBodyFromTable(TableToMailConfigure [] tbmConfs){
		String body="";		
		for(int i=0;i<tbmConfs.length;i++){
			if(i>0)
				body+="<br>";
			body+=TableTransform.getMDSDataFromTable(tbmConfs[i]);
		}
		
		return body;
	}
}
