/*
 * Integration tests that drive SWServiceHelper over HTTP against SkwServer. One server, and so one
 * in-memory database, serves the whole class. Rows saved in one test therefore stay for later
 * ones, and each test uses its own table names. Failed calls come back as erro elements rather
 * than exceptions.
 */
package br.com.telvino.commons.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jdom2.Document;
import org.jdom2.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import br.com.telvino.commons.utils.SWServiceHelper.Campo;
import br.com.telvino.commons.utils.SWServiceHelper.PresentationField;
import stubs.SkwServer;

/**
 * Runs the helper against the SKW stand-in, started once before the first helper reads skw.url.
 */
public class SWServiceHelperTest {

	private static HttpServer server;

	@BeforeClass
	public static void startStandIn() throws Exception {
		// Port 0 lets the system pick a free port, which is read back to build skw.url.
		server = SkwServer.start(0);
		System.setProperty("skw.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	@AfterClass
	public static void stopStandIn() {
		server.stop(0);
	}

	private static SWServiceHelper login() {
		SWServiceHelper helper = new SWServiceHelper();
		helper.doLogin();
		return helper;
	}

	/**
	 * nomesValores alternates names and values, so save("CLIENTE", "CODIGO", "1", "NOME", "Ana")
	 * sends Campo(CODIGO, 1) and Campo(NOME, Ana); an odd count throws
	 * ArrayIndexOutOfBoundsException. Each call logs in anew.
	 */
	private static Element save(String entity, String... nomesValores) {
		SWServiceHelper helper = login();
		helper.setEntity(entity);
		List<Campo> campos = new ArrayList<Campo>();
		for (int i = 0; i < nomesValores.length; i += 2) {
			campos.add(new Campo(nomesValores[i], nomesValores[i + 1]));
		}
		return helper.callCrudSave(campos);
	}

	/**
	 * The values are joined with spaces, so an expected "3 1" also fixes the record order.
	 */
	private static String texts(List<Element> entidades, String fieldName) {
		return entidades.stream().map(entidade -> entidade.getChildText(fieldName)).collect(Collectors.joining(" "));
	}

	@Test
	public void loginKeepsTheSession() {
		SWServiceHelper helper = new SWServiceHelper();
		// This helper was never logged in, yet it gets a session, and asking twice gives the same
		// one; another helper's login gives a new id.
		String session = helper.getSKWSession();
		assertFalse(session.isEmpty());
		assertEquals(session, helper.getSKWSession());
		assertNotEquals(session, login().getSKWSession());
	}

	@Test
	public void saveInsertsThenUpdatesByCriterio() {
		// With no criterio the save inserts, and the reply echoes the stored row under
		// entidades/entidade.
		assertEquals("Ana", save("CLIENTE", "CODIGO", "1", "NOME", "Ana").getChild("entidades").getChild("entidade").getChildText("NOME"));
		save("CLIENTE", "CODIGO", "2", "NOME", "Bia");
		SWServiceHelper helper = login();
		helper.setEntity("CLIENTE");
		// The criterio makes the save update the rows where CODIGO is 2; total 1 shows that only
		// Bia's row changed, to Bea.
		helper.setCriterio("CODIGO", "2");
		Element entidades = helper.callCrudSave(List.of(new Campo("NOME", "Bea"))).getChild("entidades");
		assertEquals("1", entidades.getAttributeValue("total"));
		assertEquals("2 Bea", texts(entidades.getChildren(), "CODIGO") + " " + texts(entidades.getChildren(), "NOME"));
	}

	@Test
	public void findGivesTheAskedFieldsOfMatchingRecordsInOrder() {
		save("PEDIDO", "NUMERO", "1", "CODCLI", "7", "VALOR", "10");
		save("PEDIDO", "NUMERO", "2", "CODCLI", "7", "VALOR", "30");
		save("PEDIDO", "NUMERO", "3", "CODCLI", "7", "VALOR", "20");
		save("PEDIDO", "NUMERO", "4", "CODCLI", "8", "VALOR", "50");
		save("CLIPED", "CODCLI", "7", "NOMECLI", "Ana");
		SWServiceHelper helper = login();
		helper.setEntity("PEDIDO");
		helper.findFields(new String[] {"NUMERO", "VALOR"});
		helper.setCriterio("CODCLI", "7");
		// CODCLI 7 gives orders 1, 2 and 3, valued 10, 30 and 20; the literal drops 30, and
		// descending VALOR leaves 3 then 1.
		helper.setLiteralCriteria("PEDIDO.VALOR <> '30'");
		helper.setEntityOrderBy("PEDIDO.VALOR DESC");
		// CLIPED shares CODCLI with PEDIDO, and SkwServer joins on that column; its field comes
		// back as CLIPED_NOMECLI, after the asked fields.
		helper.referenceFetch("CLIPED", new String[] {"NOMECLI"});
		List<Element> found = helper.callCrudFind();
		assertEquals("3 1", texts(found, "NUMERO"));
		assertEquals("NUMERO VALOR CLIPED_NOMECLI", found.get(0).getChildren().stream().map(Element::getName).collect(Collectors.joining(" ")));
		assertEquals("Ana", found.get(1).getChildText("CLIPED_NOMECLI"));
	}

	@Test
	public void loadRecordsThroughADataSet() {
		save("PRODUTO", "CODPROD", "1", "DESCR", "Uva", "PRECO", "5");
		save("PRODUTO", "CODPROD", "2", "DESCR", "Pera", "PRECO", "9");
		save("PRODUTO", "CODPROD", "3", "DESCR", "Kiwi", "PRECO", "2");
		SWServiceHelper helper = login();
		helper.setDataSet("PRODUTO", "DESCR");
		Map<String, String> entities = new LinkedHashMap<String, String>();
		entities.put("PRODUTO", "CODPROD,DESCR");
		helper.dataSetEntities(entities);
		helper.dataSetCriteria();
		// CAST is needed because SkwServer keeps every column as VARCHAR; the "I" parameter is
		// sent as a number. Prices 5, 9 and 2 compared with 3 keep Uva and Pera, and ordering by
		// DESCR puts Pera first.
		helper.dataSetExpression("CAST(PRECO AS INT) > ?");
		helper.dataSetParameter("I", "3");
		// SkwServer sends data-set rows by position (f0, f1), so the named DESCR and CODPROD
		// children show that the helper renames them from the metadata.
		List<Element> records = helper.callLoadRecords();
		assertEquals("Pera Uva", texts(records, "DESCR"));
		assertEquals("2 1", texts(records, "CODPROD"));
	}

	@Test
	public void callModuleServiceGivesTheResponseBody() {
		save("GRUPO", "CODGRUPO", "9");
		Document request = new Document(new Element("entity").setAttribute("name", "GRUPO"));
		Element responseBody = login().callModuleService("crud.find", "mge", request);
		assertEquals("9", responseBody.getChild("entidades").getChild("entidade").getChildText("CODGRUPO"));
	}

	@Test
	public void prepareResponseForListReshapesFoundRecords() {
		save("VENDEDOR", "CODVEND", "1", "APELIDO", "Ze");
		SWServiceHelper helper = login();
		helper.setEntity("VENDEDOR");
		List<Element> records = helper.callCrudFind();
		helper.addResponseObj("EMPRESA", "Telvino");
		// APELIDO is renamed to nome, and EMPRESA, filled from addResponseObj, keeps its own name
		// with visible false in the metadata; each entidade holds only these two fields, without
		// CODVEND.
		helper.prepareResponseForList(List.of(new PresentationField("APELIDO", "nome", "Nome"), new PresentationField("EMPRESA", "Empresa", false)), records);
		Element response = helper.getResponse();
		assertEquals("1", response.getAttributeValue("total"));
		assertEquals("nome EMPRESA", response.getChild("metadata").getChildren().stream().map(field -> field.getAttributeValue("fieldName")).collect(Collectors.joining(" ")));
		assertEquals("false", response.getChild("metadata").getChildren().get(1).getAttributeValue("visible"));
		assertEquals("Ze Telvino", texts(response.getChildren("entidade"), "nome") + " " + texts(response.getChildren("entidade"), "EMPRESA"));
		assertEquals(2, response.getChild("entidade").getChildren().size());
	}

	@Test
	public void failedCallsGiveTheError() {
		// Without a login SkwServer answers each call with status 0, and the helper turns that
		// message into an erro element.
		SWServiceHelper withoutLogin = new SWServiceHelper();
		withoutLogin.setEntity("CLIENTE");
		List<Element> found = withoutLogin.callCrudFind();
		assertEquals("1 erro No valid session", found.size() + " " + found.get(0).getName() + " " + found.get(0).getText());
		assertEquals("No valid session", withoutLogin.callCrudSave(List.of(new Campo("NOME", "Eva"))).getChildText("erro"));
		Element responseBody = login().callModuleService("Servico.inexistente", "mge", new Document(new Element("vazio")));
		assertEquals("Unknown service: Servico.inexistente", responseBody.getChildText("erro"));
		SWServiceHelper helper = login();
		// INEXISTENTE was never saved, so its SELECT fails on the server and the error ends the
		// returned list.
		helper.setDataSet("INEXISTENTE", "CODIGO");
		List<Element> records = helper.callLoadRecords();
		assertEquals("erro", records.get(records.size() - 1).getName());
	}
}
