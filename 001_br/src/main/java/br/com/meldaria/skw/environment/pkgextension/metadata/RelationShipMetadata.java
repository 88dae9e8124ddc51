/*
 * Holds one relationship between two entities: its type, an optional condition and expression,
 * three S/N permission flags, and a map from local field names to target field names. The fields
 * come either from an XML relation element or from a database row plus a second query for its
 * field pairs. buildElement writes them back in the XML shape that the Element loader reads.
 * Neither loader clears fields first, so loading twice into one instance merges both sets of
 * pairs.
 */
package br.com.meldaria.skw.environment.pkgextension.metadata;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class RelationShipMetadata {

	private String fromEntity;
	
	private String toEntity;
	
	private String type;
	
	private String condition;
	
	private String expression;
	
	private boolean insertFlag;
	
	private boolean updateFlag;
	
	private boolean removeFlag;
	
	private Map<String, String> fields = new HashMap<>();
	
	/**
	 * Each flag is true only when its attribute is exactly "S"; "N", any other value or a missing
	 * attribute gives false. The fields child is required. Each field needs both localName and
	 * targetName, and a repeated localName overwrites the earlier target.
	 */
	public void load(Element source) throws Exception {
		
		fromEntity = XMLUtils.getAttributeAsString(source, "fromEntity");
		toEntity = XMLUtils.getAttributeAsString(source, "toEntity");
		type = XMLUtils.getAttributeAsString(source, "type");
		condition = XMLUtils.getContentChildAsString(source, "condition");
		expression = XMLUtils.getContentChildAsString(source, "expression");
		
		insertFlag = ("S".equals(XMLUtils.getAttributeAsString(source, "insert")));
		updateFlag = ("S".equals(XMLUtils.getAttributeAsString(source, "update")));
		removeFlag = ("S".equals(XMLUtils.getAttributeAsString(source, "remove")));
		
		Element fieldsElement = XMLUtils.getRequiredChild(source, "fields");
		List<Element> fieldsElem = fieldsElement.getChildren("field");
		for (Element fieldSource: fieldsElem) {
			fields.put(
				XMLUtils.getRequiredAttributeAsString(fieldSource,"localName"),
				XMLUtils.getRequiredAttributeAsString(fieldSource,"targetName")
			);
		}
	}
	
	/**
	 * Reads the relationship columns from the current row without advancing resultSet. It then
	 * asks qm for the field pairs using the row's NUINSTORIG and NUINSTDEST numbers, and closes
	 * that second result set after reading it.
	 */
	public void load(QueryManager qm, ResultSet resultSet) throws Exception {
		
		fromEntity = resultSet.getString("FROMINSTANCE");
		toEntity = resultSet.getString("TOINSTANCE");
		type = resultSet.getString("TIPLIGACAO");
		condition = resultSet.getString("CONDICAO");
		expression = resultSet.getString("EXPRESSAO");
		
		insertFlag = ("S".equals(resultSet.getString("INSERIR")));
		updateFlag = ("S".equals(resultSet.getString("ALTERAR")));
		removeFlag = ("S".equals(resultSet.getString("EXCLUIR")));
		
		ResultSet rsFields = qm.getRelationshipFields(resultSet.getBigDecimal("NUINSTORIG"),
			resultSet.getBigDecimal("NUINSTDEST"));
		while (rsFields.next()) {
			fields.put(rsFields.getString("LOCALNAME"), rsFields.getString("TARGETNAME"));
		}
		rsFields.close();
	}

	/**
	 * Condition and expression become CDATA children only when they are non-empty. The three flags
	 * are always written as S or N. Field elements follow the HashMap iteration order.
	 */
	public Element buildElement() throws Exception {
		Element result = new Element("relation");
		XMLUtils.setAttibuteIfNotEmpty(result, "fromEntity", fromEntity);
		XMLUtils.setAttibuteIfNotEmpty(result, "toEntity", toEntity);
		XMLUtils.setAttibuteIfNotEmpty(result, "type", type);
		
		if (StringUtils.getEmptyAsNull(condition) != null) {
			XMLUtils.addCDATAContentElement(result, "condition", condition);
		}
		
		if (StringUtils.getEmptyAsNull(expression) != null) {
			XMLUtils.addCDATAContentElement(result, "expression", expression);
		}
		
		XMLUtils.setAttibuteValue(result, "insert", insertFlag ? "S": "N");
		XMLUtils.setAttibuteValue(result, "update", updateFlag ? "S": "N");
		XMLUtils.setAttibuteValue(result, "remove", removeFlag ? "S": "N");
		
		Element fieldsElem = new Element("fields");
		for (String key: fields.keySet()) {
			Element fieldElem  = new Element("field");
			XMLUtils.setAttibuteValue(fieldElem, "localName", key);
			XMLUtils.setAttibuteValue(fieldElem, "targetName", fields.get(key));
			fieldsElem.addContent(fieldElem);
		}
		result.addContent(fieldsElem);
		
		return result;
	}
	
	/**
	 * Joins both entity names with a dot. For example, fromEntity "Pedido" and toEntity "Item"
	 * give "Pedido.Item", and a null toEntity gives "Pedido.null".
	 */
	public String getKey() {
		return fromEntity + "." + toEntity;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public boolean isInsertFlag() {
		return insertFlag;
	}

	public void setInsertFlag(boolean insertFlag) {
		this.insertFlag = insertFlag;
	}

	public boolean isUpdateFlag() {
		return updateFlag;
	}

	public void setUpdateFlag(boolean updateFlag) {
		this.updateFlag = updateFlag;
	}

	public boolean isRemoveFlag() {
		return removeFlag;
	}

	public void setRemoveFlag(boolean removeFlag) {
		this.removeFlag = removeFlag;
	}

	public Map<String, String> getFields() {
		return fields;
	}

	/**
	 * Replaces the map reference itself. Later loads then add pairs into the map the caller passed
	 * in.
	 */
	public void setFields(Map<String, String> fields) {
		this.fields = fields;
	}

	public String getFromEntity() {
		return fromEntity;
	}

	public void setFromEntity(String fromEntity) {
		this.fromEntity = fromEntity;
	}

	public String getToEntity() {
		return toEntity;
	}

	public void setToEntity(String toEntity) {
		this.toEntity = toEntity;
	}
	
}
