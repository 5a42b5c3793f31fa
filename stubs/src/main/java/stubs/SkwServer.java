/*
 * Answers XML service requests over HTTP on the loopback address, keeping records in an in-memory
 * H2 database and session ids in a set that lives as long as the process. A client must call the
 * login service first and then pass the returned id as the mgeSession query parameter, because
 * every other service is rejected unless that id is in the set. Known service names are sent to
 * save, find or loadRecords, which build SQL through select and prepare, and rows turns each
 * result set into XML. A failure anywhere becomes status 0 with a statusMessage, and the response
 * is still sent with HTTP 200.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A stand-in for the SKW server (the ERP's XML service API), which these machines lack. It serves
 * only the services the library calls (login, crud.save, crud.find and
 * CRUDServiceProvider.loadRecords) on 127.0.0.1, keeping the records in an in-memory H2 database.
 */
public class SkwServer {

	private final Connection db;
	private final Set<String> sessions = new HashSet<String>();

	private SkwServer() throws SQLException {
		this.db = DriverManager.getConnection("jdbc:h2:mem:");
	}

	public static HttpServer start(int port) throws Exception {
		SkwServer skw = new SkwServer();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", skw::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8180);
		System.out.println("SKW stand-in listening on " + server.getAddress());
		Thread.currentThread().join();
	}

	private void handle(HttpExchange exchange) throws IOException {
		Element response = new Element("serviceResponse").setAttribute("status", "1");
		try {
			Element request = new SAXBuilder().build(exchange.getRequestBody()).getRootElement();
			String serviceName = request.getAttributeValue("serviceName");
			response.setAttribute("serviceName", serviceName);
			Element body = request.getChild("requestBody");
			String session = null;
			for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
				if(pair.startsWith("mgeSession=")) {
					session = pair.substring("mgeSession=".length());
				}
			}
			Element result;
			if(!exchange.getRequestURI().getPath().endsWith("/service.sbr")) {
				throw new Exception("Not found: " + exchange.getRequestURI().getPath());
			} else if("MobileLoginSP.login".equals(serviceName)) {
				String id = UUID.randomUUID().toString().replace("-", "");
				this.sessions.add(id);
				result = new Element("jsessionid").setText(id);
			} else if(!this.sessions.contains(session)) {
				throw new Exception("No valid session");
			} else if("crud.save".equals(serviceName)) {
				result = save(body.getChild("entity"));
			} else if("crud.find".equals(serviceName)) {
				result = find(body.getChild("entity"));
			} else if("CRUDServiceProvider.loadRecords".equals(serviceName)) {
				result = loadRecords(body.getChild("dataSet"));
			} else {
				throw new Exception("Unknown service: " + serviceName);
			}
			response.addContent(new Element("responseBody").addContent(result));
		} catch (Exception e) {
			response.setAttribute("status", "0").addContent(new Element("statusMessage").setText(String.valueOf(e.getMessage())));
		}
		byte[] bytes = new XMLOutputter().outputString(new Document(response)).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Inserts one row, or updates the rows matching each criterio, creating table and columns on first use. */
	private Element save(Element entity) throws SQLException {
		String table = entity.getAttributeValue("name");
		Statement statement = this.db.createStatement();
		statement.execute("CREATE TABLE IF NOT EXISTS " + table + " ()");
		List<String> columns = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		for (Element campo : entity.getChildren("campo")) {
			columns.add(campo.getAttributeValue("nome"));
			values.add(campo.getText());
			statement.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + campo.getAttributeValue("nome") + " VARCHAR");
		}
		String sql = "INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES (" + "?, ".repeat(columns.size() - 1) + "?)";
		List<Element> criterios = entity.getChildren("criterio");
		if(!criterios.isEmpty()) {
			sql = "UPDATE " + table + " SET " + String.join(" = ?, ", columns) + " = ? WHERE TRUE";
			for (Element criterio : criterios) {
				sql += " AND " + criterio.getAttributeValue("nome") + " = ?";
				values.add(criterio.getAttributeValue("valor"));
			}
		}
		return rows(prepare("SELECT * FROM FINAL TABLE (" + sql + ")", values).executeQuery(), "entidades", "entidade", true);
	}

	private Element find(Element entity) throws SQLException {
		String table = entity.getAttributeValue("name");
		List<String> where = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		for (Element criterio : entity.getChildren("criterio")) {
			where.add(table + "." + criterio.getAttributeValue("nome") + " = ?");
			values.add(criterio.getAttributeValue("valor"));
		}
		for (Element literal : entity.getChildren("literalCriteria")) {
			where.add("(" + literal.getChildText("expression") + ")");
		}
		Map<String, List<String>> joins = new LinkedHashMap<String, List<String>>();
		for (Element reference : entity.getChildren("referenceFetch")) {
			joins.put(reference.getAttributeValue("name"), fieldNames(reference));
		}
		return rows(select(table, fieldNames(entity.getChild("fields")), joins, where, values, entity.getAttributeValue("orderby")), "entidades", "entidade", true);
	}

	private Element loadRecords(Element dataSet) throws SQLException {
		List<String> fields = new ArrayList<String>();
		Map<String, List<String>> joins = new LinkedHashMap<String, List<String>>();
		for (Element entity : dataSet.getChildren("entity")) {
			if("".equals(entity.getAttributeValue("path"))) {
				fields = fieldNames(entity);
			} else {
				joins.put(entity.getAttributeValue("path"), fieldNames(entity));
			}
		}
		List<String> where = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		for (Element criteria : dataSet.getChildren("criteria")) {
			for (Element expression : criteria.getChildren("expression")) {
				where.add("(" + expression.getText() + ")");
			}
			for (Element parameter : criteria.getChildren("parameter")) {
				values.add("I".equals(parameter.getAttributeValue("type")) ? Long.valueOf(parameter.getTextTrim()) : parameter.getText());
			}
		}
		ResultSet rs = select(dataSet.getAttributeValue("rootEntity"), fields, joins, where, values, dataSet.getAttributeValue("orderByExpression"));
		Element entities = rows(rs, "entities", "entity", false);
		Element metadataFields = new Element("fields");
		for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
			metadataFields.addContent(new Element("field").setAttribute("name", rs.getMetaData().getColumnLabel(i)));
		}
		return entities.addContent(0, new Element("metadata").addContent(metadataFields));
	}

	/** Names from the element's field children and fieldset lists. */
	private static List<String> fieldNames(Element parent) {
		List<String> names = new ArrayList<String>();
		if(parent != null) {
			for (Element field : parent.getChildren("field")) {
				names.add(field.getAttributeValue("name"));
			}
			for (Element fieldset : parent.getChildren("fieldset")) {
				names.addAll(Arrays.asList(fieldset.getAttributeValue("list").trim().split("\\s*,\\s*")));
			}
		}
		return names;
	}

	/** Each joined table R is left-joined on the columns it shares with the table; its fields come back as R_FIELD. */
	private ResultSet select(String table, List<String> fields, Map<String, List<String>> joins, List<String> where, List<Object> values, String orderBy) throws SQLException {
		List<String> columns = new ArrayList<String>();
		for (String field : fields) {
			columns.add(table + "." + field);
		}
		if(columns.isEmpty()) {
			columns.add(table + ".*");
		}
		String from = table;
		for (String reference : joins.keySet()) {
			for (String field : joins.get(reference)) {
				columns.add(reference + "." + field + " AS " + reference + "_" + field);
			}
			from += " LEFT JOIN " + reference + " ON TRUE";
			ResultSet shared = prepare("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = ? AND COLUMN_NAME IN "
					+ "(SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = ?)", List.of(table.toUpperCase(), reference.toUpperCase())).executeQuery();
			while (shared.next()) {
				from += " AND " + table + "." + shared.getString(1) + " = " + reference + "." + shared.getString(1);
			}
		}
		String sql = "SELECT " + String.join(", ", columns) + " FROM " + from + " WHERE TRUE";
		for (String condition : where) {
			sql += " AND " + condition;
		}
		if(orderBy != null && !orderBy.isEmpty()) {
			sql += " ORDER BY " + orderBy;
		}
		return prepare(sql, values).executeQuery();
	}

	private PreparedStatement prepare(String sql, List<?> values) throws SQLException {
		PreparedStatement statement = this.db.prepareStatement(sql);
		for (int i = 0; i < values.size(); i++) {
			statement.setObject(i + 1, values.get(i));
		}
		return statement;
	}

	/** One row element a record, its values named by column label or by position (f0, f1, ...). */
	private static Element rows(ResultSet rs, String name, String rowName, boolean byLabel) throws SQLException {
		Element parent = new Element(name);
		ResultSetMetaData metadata = rs.getMetaData();
		int total = 0;
		for (; rs.next(); total++) {
			Element row = new Element(rowName);
			for (int i = 1; i <= metadata.getColumnCount(); i++) {
				row.addContent(new Element(byLabel ? metadata.getColumnLabel(i) : "f" + (i - 1)).setText(rs.getString(i)));
			}
			parent.addContent(row);
		}
		return parent.setAttribute("total", String.valueOf(total));
	}
}
