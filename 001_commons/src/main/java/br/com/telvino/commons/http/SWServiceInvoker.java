/*
 * Sends XML service requests by HTTP POST and parses each reply with JDOM. call turns a module and
 * a service name into a URL under url, adds the stored session once there is one, wraps the body
 * in a serviceRequest envelope and throws when the reply's root has status "0". doLogin alone
 * fills jsessionID, so it must run before calls that need a session.
 */
package br.com.telvino.commons.http;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

/**
 * Posts XML service requests to the SKW server and returns its replies. A reply with status "0"
 * is thrown as an Exception holding its statusMessage.
 */
public class SWServiceInvoker {

	private final String url;
	private final String user;
	private final String password;
	/**
	 * Null until doLogin succeeds; from then on every call sends it as the mgeSession query
	 * parameter.
	 */
	private String jsessionID;

	public SWServiceInvoker(String url, String user, String password) {
		super();
		this.url = url;
		this.user = user;
		this.password = password;
	}

	public Document call(String serviceName, String module, String body) throws Exception {
		String path = module + "/service.sbr?serviceName=" + serviceName;
		if(this.jsessionID != null) {
			path += "&mgeSession=" + this.jsessionID;
		}
		HttpURLConnection conn = (HttpURLConnection) URI.create(this.url).resolve(path).toURL().openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		// body goes in unescaped, so callers must pass ready-made XML.
		String request = "<serviceRequest serviceName=\"" + serviceName + "\"><requestBody>" + body + "</requestBody></serviceRequest>";
		try (OutputStream out = conn.getOutputStream()) {
			out.write(request.getBytes(StandardCharsets.UTF_8));
		}
		Document responseDoc = new SAXBuilder().build(conn.getInputStream());
		Element serviceResponse = responseDoc.getRootElement();
		// Only the exact value "0" fails; any other status, or none, returns the document.
		if("0".equals(serviceResponse.getAttributeValue("status"))) {
			throw new Exception(serviceResponse.getChildText("statusMessage"));
		}
		return responseDoc;
	}

	public void doLogin() throws Exception {
		XMLOutputter xmlOut = new XMLOutputter();
		// Escaping keeps characters such as & or < in the credentials from breaking the XML.
		Document responseDoc = call("MobileLoginSP.login", "mge", "<NOMUSU>" + xmlOut.escapeElementEntities(this.user)
				+ "</NOMUSU><INTERNO>" + xmlOut.escapeElementEntities(this.password) + "</INTERNO>");
		this.jsessionID = responseDoc.getRootElement().getChild("responseBody").getChildText("jsessionid");
	}

	public String getJSessionID() {
		return this.jsessionID;
	}
}
