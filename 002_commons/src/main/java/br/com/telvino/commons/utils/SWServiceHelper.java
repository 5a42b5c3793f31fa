/*
 * Builds an XML request with JDOM through a series of setter-style calls, sends it as text through
 * the invoker to a remote service, and reshapes the reply. The caller first calls setEntity or
 * setDataSet to give the document its root, then adds criteria, fields or reference fetches. Next
 * it calls callCrudFind, callLoadRecords or callCrudSave. The request document and entity element
 * live across calls, so everything added accumulates. On the response side, prepareResponseForList
 * or prepareResponseForObject fills one shared "entidades" element, renaming fields through
 * PresentationField, and getResponse returns it. Service failures come back as "erro" elements
 * rather than exceptions.
 */
package br.com.telvino.commons.utils;

import br.com.telvino.commons.http.SWServiceInvoker;
import br.com.telvino.commons.http.SchemeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class SWServiceHelper {

	/**
	 * Built once per helper from SchemeReference settings; it also holds the session id that
	 * getSKWSession reads.
	 */
	private final SWServiceInvoker serviceInvoker = new SWServiceInvoker(SchemeReference.SKW_URL, SchemeReference.SKW_USERNAME, SchemeReference.SKW_RAWPASSWORD);
	private Document doc;
	private Element entity;
	private Element fields;
	/**
	 * Set by prepareResponseForList so that its per-record calls to prepareResponseForObject do
	 * not add a second header and metadata; it is never reset.
	 */
	private boolean isList = false;
	
	private Element dataSet;
	private Element dataSetCriteria;
	
	// Prepare Response
	private Element responseEntidades = null;
	/**
	 * Every entry here is appended to each record that prepareResponseForObject handles after the
	 * entry was added.
	 */
	private Map<String, String> responseObjMap = new HashMap<String, String>(); 

	public SWServiceHelper() {
		super();
		// The document starts with no root; only one of setEntity or setDataSet may attach one,
		// and only once, because a JDOM document holds a single root element.
		this.doc = new Document();
		this.entity = new Element("entity");
		this.fields = new Element("fields");
	}

	public void setEntity(String entityName) {
		setEntity(entityName, false);
	}
	
	public void setEntity(String entityName, boolean getPresentations) {
		this.entity.setAttribute("name", entityName);
		// The attribute is written only when the flag is true, so false leaves it absent rather
		// than "false".
		if(getPresentations) {
			this.entity.setAttribute("getPresentations", Boolean.toString(getPresentations));
		}
		this.doc.addContent(this.entity);
	}
	
	public void setEntityOrderBy (String orderByExpression) {
		this.entity.setAttribute("orderby", orderByExpression);
	}
		
	/**
	 * Requires a document with no root yet; every later dataSet method writes into the element
	 * created here.
	 */
	public void setDataSet (String entityName, String orderByExpression) {
		dataSet = new Element("dataSet");
		dataSet.setAttribute("rootEntity", entityName);
		dataSet.setAttribute("orderByExpression", orderByExpression);
		dataSet.setAttribute("includePresentationFields", "S");
		dataSet.setAttribute("parallelLoader", "true");
		this.doc.addContent(dataSet);
	}
	
	/**
	 * Needs setDataSet first. The first key in the map's iteration order gets an empty path. For
	 * example, iterating {A:"X,Y", B:"Z"} gives an entity with path "" and a fieldset list "X,Y",
	 * then an entity with path "B" and a field named "Z". A null value throws at the contains
	 * check.
	 */
	public void dataSetEntities (Map<String, String> mapEntities) {
		int i = 0;
		for (String entityName: mapEntities.keySet()) {
			Element entity = new Element("entity");
			String path = entityName;
			if(i == 0) {
				path = "";
			}
			entity.setAttribute("path", path);
			if(mapEntities.get(entityName).contains(",")) {
				Element fieldset = new Element("fieldset");
				fieldset.setAttribute("list", mapEntities.get(entityName));
				entity.addContent(fieldset);
			}else {
				Element field = new Element("field");
				field.setAttribute("name", mapEntities.get(entityName));
				entity.addContent(field);
			}
			this.dataSet.addContent(entity);
			i++;
		}
	}
	
	/**
	 * Must run after setDataSet and before dataSetExpression or dataSetParameter; calling it again
	 * starts a new criteria that receives later expressions and parameters.
	 */
	public void dataSetCriteria () {
		this.dataSetCriteria = new Element("criteria");
		this.dataSet.addContent(this.dataSetCriteria);
	}
	
	public void dataSetExpression (String expression) {
		Element expressionElem = new Element("expression");
		expressionElem.setText(expression);
		this.dataSetCriteria.addContent(expressionElem);
	}
	
	/**
	 * Parameters are appended in call order after any expression, so their order must match the
	 * placeholders in the expression.
	 */
	public void dataSetParameter (String type, String parameter) {
		Element parameterElem = new Element("parameter");
		parameterElem.setAttribute("type", type);
		parameterElem.setText(parameter);
		this.dataSetCriteria.addContent(parameterElem);
	}
	
	public void setCriterio(String nome, String valor) {
		Element criterio = new Element("criterio");
		criterio.setAttribute("nome", nome);
		criterio.setAttribute("valor", valor);
		this.entity.addContent(criterio);
	}
	
	public void setLiteralCriteria(String expression) {
		Element literalCriteria = new Element("literalCriteria");
		this.entity.addContent(literalCriteria);
		Element expressionElem = new Element("expression");
		expressionElem.setText(expression);
		literalCriteria.addContent(expressionElem);
	}
	
	public void findField(String fieldName) {
		Element field = new Element("field");
		field.setAttribute("name", fieldName);
		this.fields.addContent(field);
		// The fields element is attached to the entity only on the first call, so every later
		// field lands in that same element.
		if(this.fields.getParent() == null) {
			this.entity.addContent(this.fields);
		}
	}
	
	public void findFields(String[] fieldsToFind) {
		for (String fieldName: fieldsToFind) {
			this.findField(fieldName);
		}
	}
	
	/**
	 * Each call adds a separate referenceFetch holding its own list of fields.
	 */
	public void referenceFetch(String referenceInst, String[] fieldsToFind) {
		Element referenceFetch = new Element("referenceFetch");
		referenceFetch.setAttribute("name", referenceInst);
		this.entity.addContent(referenceFetch);
		
		for (String fieldName: fieldsToFind) {
			Element field = new Element("field");
			field.setAttribute("name", fieldName);
			referenceFetch.addContent(field);
		}
		
	}
	
	/**
	 * On any failure this returns one "erro" element holding the message, in place of the records.
	 */
	public List<Element> callCrudFind() {
		List<Element> listEntidades = new ArrayList<Element>();
		try {
			Document responseDoc = this.serviceInvoker.call("crud.find", "mge", docToString(this.doc));
			Element serviceResponse = responseDoc.getRootElement();
			Element responseBody = serviceResponse.getChild("responseBody");
			// Detaching lets the element outlive the response document; a missing responseBody or
			// entidades throws NullPointerException, which the catch turns into an "erro" element.
			Element entidades = responseBody.getChild("entidades").detach();
			listEntidades = entidades.getChildren("entidade");
		} catch (Exception e) {
			e.printStackTrace();
			listEntidades.add(responseError(e.getMessage()));
		}
		return listEntidades;
	}	
	
	/**
	 * Values are matched by position: with metadata fields [A, B], an entity's first child becomes
	 * <A> and its second <B>. On any failure, such as an entity with fewer children, the records
	 * built so far are returned followed by an "erro" element holding the message.
	 */
	public List<Element> callLoadRecords() {
		List<Element> listEntidades = new LinkedList<Element>();
		try {
			Document responseDoc = this.serviceInvoker.call("CRUDServiceProvider.loadRecords", "mge", docToString(this.doc));
			Element serviceResponse = responseDoc.getRootElement();
			Element responseBody = serviceResponse.getChild("responseBody");
			Element entities = responseBody.getChild("entities");
			Element metadata = entities.getChild("metadata");
			Element fields = metadata.getChild("fields");
			// Names are collected in metadata order because record values are matched to them by
			// position below.
			List<Element> listFields = fields.getChildren("field");
			List<String> fieldsName = new LinkedList<String>();
			for(Element field: listFields) {
				fieldsName.add(field.getAttributeValue("name"));
			}
			List<Element> listEntity = entities.getChildren("entity");
			for (Element entity: listEntity) {
				Element entidade = new Element("entidade");
				// Takes all children whatever their names; extra children beyond the number of
				// metadata fields are ignored.
				List<Element> fieldsValue = entity.getChildren();
				int fieldCounter = 0;
				for (String fieldName: fieldsName) {
					Element field = new Element(fieldName);
					field.setText(fieldsValue.get(fieldCounter).getText());
					entidade.addContent(field);
				    fieldCounter ++;
				}
				listEntidades.add(entidade);
			}
			// Returns from inside the try, so the return after the catch is reached only on
			// failure.
			return listEntidades;
		} catch (Exception e) {
			e.printStackTrace();
			listEntidades.add(responseError(e.getMessage()));
		}
		return listEntidades;
	}	
	
	public String docToString(Document doc) {
		// Pretty-printed, with the XML declaration left out.
		XMLOutputter xmlOut = new XMLOutputter(Format.getPrettyFormat().setOmitDeclaration(true));
		return xmlOut.outputString(doc);
	}
	
	public void prepareResponseForList(List<PresentationField> presentationFields, List<Element> listEntidades) {
		// The total is the list size, but it is written only if no "entidades" element exists yet.
		prepareResponseInfo(listEntidades.size());
		setMetadata (presentationFields);
		// Set before the loop so each prepareResponseForObject call skips prepareResponseInfo and
		// setMetadata.
		this.isList = true;
		for (Element entidade: listEntidades) {
			prepareResponseForObject(presentationFields, entidade);
		}
	}
	
	public void prepareResponseForObject(List<PresentationField> presentationFields, Element entidade) {
		if(!this.isList) {
			prepareResponseInfo(1);
			setMetadata (presentationFields);
		}
		// getChildren returns JDOM's live list, so the extra fields added below are also appended
		// to the caller's entidade.
		List<Element> listFields = entidade.getChildren();
		
		for (String fieldName : this.responseObjMap.keySet()) {
			Element outerObjElem = new Element(fieldName);
			outerObjElem.setText(this.responseObjMap.get(fieldName));
			listFields.add(outerObjElem);
		}
		
		Element responseEntidade = new Element("entidade");
		// The output order follows the record's children, not presentationFields. Children with no
		// matching raw name are dropped. For example, presentationFields [(A, a), (B, b)] and
		// children <B>1</B><C>2</C> give <entidade><b>1</b></entidade>.
		for (Element field: listFields) {
			for (PresentationField currentField: presentationFields) {
				if(field.getName().equals(currentField.getRawFieldName())) {
					Element newField = new Element(currentField.getPresentationFieldName());
					newField.setText(field.getText());
					responseEntidade.addContent(newField);	
				}
			}
		}
		this.responseEntidades.addContent(responseEntidade);
	}
	
	/**
	 * A repeated name replaces the earlier value for records prepared after this call.
	 */
	public void addResponseObj(String fieldName, String fieldValue) {
		this.responseObjMap.put(fieldName, fieldValue);
	}
	
	private void prepareResponseInfo(int numEntities) {
		if(this.responseEntidades == null) {
			this.responseEntidades = new Element("entidades");
			responseEntidades.setAttribute("total", String.valueOf(numEntities));
		}
	}
	
	
	/**
	 * Without any prepare call, this returns an empty "entidades" element with total "0".
	 */
	public Element getResponse() {
		if(this.responseEntidades == null) {
			this.responseEntidades = new Element("entidades");
			responseEntidades.setAttribute("total", "0");
		}
		return this.responseEntidades;
	}
	
	/**
	 * Called after prepareResponseInfo, which guarantees responseEntidades is non-null; visible is
	 * written as "true" or "false".
	 */
	private void setMetadata (List<PresentationField> presentationFields) {
		Element metadata = new Element ("metadata");
		for (PresentationField currentField: presentationFields) {
			Element newField = new Element ("field");
			newField.setAttribute("fieldName", currentField.getPresentationFieldName());
			newField.setAttribute("label", currentField.getFieldLabel());
			newField.setAttribute("visible", Boolean.toString(currentField.isVisible()));
			metadata.addContent(newField);
		}
		this.responseEntidades.addContent(metadata);
	}
	
	/**
	 * On failure this prints the stack trace and returns a responseBody holding only an "erro"
	 * element with the message, instead of throwing.
	 */
	public Element callModuleService(String serviceName, String module, Document requestDoc) {
		Element responseBody = new Element("responseBody");
		try {
			Document responseDoc = this.serviceInvoker.call(serviceName, module, docToString(requestDoc));
			Element serviceResponse = responseDoc.getRootElement();
			// A reply without responseBody throws NullPointerException here, leaving the fresh
			// responseBody to carry the "erro" element.
			responseBody = serviceResponse.getChild("responseBody").detach();
		} catch (Exception e) {
			e.printStackTrace();
			responseBody.addContent(responseError(e.getMessage()));
		}
		return responseBody;
	}
	
	public Element responseError (String msg) {
		Element erro = new Element("erro");
		erro.setText(msg);
		return erro;
	}
	
	/**
	 * Campos are appended to the shared entity, so a second call resends earlier fields. setEntity
	 * must have added the entity to the document first.
	 * On failure the responseBody holds only an "erro" element with the message.
	 */
	public Element callCrudSave(List<Campo> listCampos) {
		// Requires setEntity to have run first; each Campo becomes a campo element with a nome
		// attribute and its value as text.
		for(Campo campo: listCampos) {
		Element campoElem = new Element("campo");
		campoElem.setAttribute("nome", campo.getNome());
		campoElem.setText(campo.getValor());
		this.entity.addContent(campoElem);
		}
		Element responseBody = new Element("responseBody");
		try {
			Document responseDoc = this.serviceInvoker.call("crud.save", "mge", docToString(this.doc));
			Element serviceResponse = responseDoc.getRootElement();
			responseBody = serviceResponse.getChild("responseBody").detach();
		} catch (Exception e) {
			e.printStackTrace();
			responseBody.addContent(responseError(e.getMessage()));
		}
		return responseBody;
	}
	
	/**
	 * Errors are printed and swallowed, so the caller learns of a failed login only through an
	 * empty or null session id.
	 */
	public void doLogin() {
		try {
			this.serviceInvoker.doLogin();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Logs in once when the id is null or empty and returns whatever id exists afterward, which
	 * may still be empty or null.
	 */
	public String getSKWSession() {
		String sessionid = this.serviceInvoker.getJSessionID();
		if("".equals(sessionid) || sessionid == null) {
			this.doLogin();
			sessionid = this.serviceInvoker.getJSessionID();
		}
		return sessionid;
	}
	
	/**
	 * Maps one raw record field to its output element name, label and visibility for the response
	 * and its metadata.
	 */
	public static class PresentationField{
		private String rawFieldName;
		private String presentationFieldName;
		private String fieldLabel;
		private boolean visible;
		
		public PresentationField(String rawFieldName, String presentationFieldName, String fieldLabel, boolean visible) {
			super();
			this.rawFieldName = rawFieldName;
			this.presentationFieldName = presentationFieldName;
			this.fieldLabel = fieldLabel;
			this.visible = visible;
		}
		
		/**
		 * Visibility defaults to true.
		 */
		public PresentationField(String rawFieldName, String presentationFieldName, String fieldLabel) {
			this(rawFieldName, presentationFieldName, fieldLabel, true);
		}

		/**
		 * The output name is the same as the raw name.
		 */
		public PresentationField(String rawFieldName, String fieldLabel, boolean visible) {
			this(rawFieldName, rawFieldName, fieldLabel, visible);
		}
		
		public PresentationField(String rawFieldName, String fieldLabel) {
			this(rawFieldName, rawFieldName, fieldLabel);
		}
		
		public String getRawFieldName() {
			return rawFieldName;
		}

		public String getPresentationFieldName() {
			return presentationFieldName;
		}

		public String getFieldLabel() {
			return fieldLabel;
		}
		
		public boolean isVisible() {
			return visible;
		}
	}
	
	/**
	 * A name and value pair that callCrudSave writes as a campo element.
	 */
	public static class Campo {
		private String nome;
		private String valor;
		public Campo(String nome, String valor) {
			super();
			this.nome = nome;
			this.valor = valor;
		}
		public String getNome() {
			return nome;
		}
		public String getValor() {
			return valor;
		}
	}
	
}
