/*
 * Runs each helper operation once and prints every result as indented XML. It saves two CIDADE and
 * three PARCEIRO rows, each with its own logged-in helper. It then finds the PARCEIRO rows of city
 * 10 with the city name joined, loads PARCEIRO from code 2 through a data set, and runs crud.find
 * through callModuleService. Last it reshapes the found rows, so the saves must come first.
 */
package example;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

import br.com.telvino.commons.utils.SWServiceHelper;
import br.com.telvino.commons.utils.SWServiceHelper.Campo;
import br.com.telvino.commons.utils.SWServiceHelper.PresentationField;

/**
 * A caller of the library against a running SKW server (or the stand-in in stubs/), pointed at
 * it by -Dskw.url. Each request uses a fresh helper.
 */
public class Example {

	private static void print(String title, List<Element> elements) {
		System.out.println("== " + title);
		for (Element element : elements) {
			System.out.println(new XMLOutputter(Format.getPrettyFormat()).outputString(element));
		}
	}

	public static void main(String[] args) {
		System.out.println("== session " + new SWServiceHelper().getSKWSession());

		// Each row is an entity name followed by name/value pairs, read two at a time from index
		// 1.
		String[][] records = {
			{"CIDADE", "CODCID", "10", "NOMECID", "Santos"},
			{"CIDADE", "CODCID", "20", "NOMECID", "Campinas"},
			{"PARCEIRO", "CODPARC", "1", "NOMEPARC", "Ana", "CODCID", "10"},
			{"PARCEIRO", "CODPARC", "2", "NOMEPARC", "Bruno", "CODCID", "20"},
			{"PARCEIRO", "CODPARC", "3", "NOMEPARC", "Carla", "CODCID", "10"}};
		for (String[] record : records) {
			SWServiceHelper helper = new SWServiceHelper();
			helper.doLogin();
			helper.setEntity(record[0]);
			List<Campo> campos = new ArrayList<Campo>();
			for (int i = 1; i < record.length; i += 2) {
				campos.add(new Campo(record[i], record[i + 1]));
			}
			print("saved " + record[0], List.of(helper.callCrudSave(campos)));
		}

		SWServiceHelper finder = new SWServiceHelper();
		finder.doLogin();
		finder.setEntity("PARCEIRO");
		finder.findFields(new String[] {"CODPARC", "NOMEPARC"});
		// Against SkwServer this gives Ana and Carla, ordered Carla then Ana, each with
		// CIDADE_NOMECID Santos joined through the shared CODCID column.
		finder.setCriterio("CODCID", "10");
		finder.setEntityOrderBy("NOMEPARC DESC");
		finder.referenceFetch("CIDADE", new String[] {"NOMECID"});
		List<Element> found = finder.callCrudFind();
		print("found PARCEIRO of CODCID 10", found);

		SWServiceHelper loader = new SWServiceHelper();
		loader.doLogin();
		loader.setDataSet("PARCEIRO", "NOMEPARC");
		Map<String, String> entities = new LinkedHashMap<String, String>();
		entities.put("PARCEIRO", "CODPARC,NOMEPARC");
		entities.put("CIDADE", "NOMECID");
		loader.dataSetEntities(entities);
		loader.dataSetCriteria();
		// CAST is needed because SkwServer stores codes as text; codes 2 and 3 keep Bruno and
		// Carla, in NOMEPARC order.
		loader.dataSetExpression("CAST(PARCEIRO.CODPARC AS INT) >= ?");
		loader.dataSetParameter("I", "2");
		print("loaded PARCEIRO from CODPARC 2", loader.callLoadRecords());

		SWServiceHelper caller = new SWServiceHelper();
		caller.doLogin();
		Document request = new Document(new Element("entity").setAttribute("name", "CIDADE"));
		print("crud.find on CIDADE by callModuleService", List.of(caller.callModuleService("crud.find", "mge", request)));

		// presenter is not logged in and is handed found; it renames the fields and adds ORIGEM as
		// a column with visible false.
		SWServiceHelper presenter = new SWServiceHelper();
		presenter.addResponseObj("ORIGEM", "exemplo");
		presenter.prepareResponseForList(List.of(new PresentationField("NOMEPARC", "nome", "Nome"),
				new PresentationField("CIDADE_NOMECID", "cidade", "Cidade"), new PresentationField("ORIGEM", "Origem", false)), found);
		print("found PARCEIRO reshaped", List.of(presenter.getResponse()));
	}
}
