/*
 * Loads an XML template file into five id-keyed lookup maps: condition lists, field lists, SQL
 * templates, transactions and procedure templates. The constructor calls reload, which opens the
 * file and walks the DOM, dispatching each sql-template and procedure-template section under the
 * root to an init method. That method builds each object through the get* helpers and stores it
 * under its id. Every object built here is given this config through setTemplateConfig, and
 * element attributes reach the objects mostly as Properties passed to their init methods.
 */
package com.dalverix.taurus.xdao;

import com.dalverix.commons.io.FileUtil;
import com.dalverix.commons.io.StreamUtil;
import com.dalverix.commons.lang.ClassUtil;
import com.dalverix.commons.lang.StringUtil;
import com.dalverix.taurus.xdao.tpl.Condition;
import com.dalverix.taurus.xdao.tpl.ConditionList;
import com.dalverix.taurus.xdao.tpl.Field;
import com.dalverix.taurus.xdao.tpl.FieldList;
import com.dalverix.taurus.xdao.tpl.OutParameter;
import com.dalverix.taurus.xdao.tpl.ProcedureTemplate;
import com.dalverix.taurus.xdao.tpl.SqlTemplate;
import com.dalverix.taurus.xdao.tpl.StatementTemplate;
import com.dalverix.taurus.xdao.tpl.TransactionTemplate;
import com.dalverix.taurus.xdao.tpl.XdaoTemplateException;

import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class TemplateConfig implements Serializable {

  private static final long serialVersionUID = 813097135134308665L;
  
  /**
   * Fully qualified template class names, instantiated by reflection in getSqlTemplate; each needs
   * a constructor taking the id String.
   */
  private static final String CLASS_SQL_TEMPLATE = "com.dalverix.taurus.xdao.tpl.DefaultSqlTemplate";
  private static final String CLASS_INSERT_TEMPLATE = "com.dalverix.taurus.xdao.tpl.InsertSqlTemplate";
  private static final String CLASS_DELETE_TEMPLATE = "com.dalverix.taurus.xdao.tpl.DeleteSqlTemplate";
  private static final String CLASS_UPDATE_TEMPLATE = "com.dalverix.taurus.xdao.tpl.UpdateSqlTemplate";
  private static final String CLASS_SELECT_TEMPLATE = "com.dalverix.taurus.xdao.tpl.SelectSqlTemplate";
  
  private static final String TAG_SQL_TEMPLATE = "sql-template";
  private static final String TAG_PROCEDURE_TEMPLATE = "procedure-template";
  private static final String TAG_CONDITIONS = "conditions";
  private static final String TAG_CONDITION = "condition";
  private static final String TAG_FIELDS = "fields";
  private static final String TAG_FIELD = "field";
  private static final String TAG_TEMPLATE = "template";
  private static final String TAG_STATEMENT = "statement";
  private static final String TAG_TRANSACTION = "transaction";
  private static final String TAG_OUT_PARAMETER = "out-parameter";
  private static final String TAG_PARAMETER = "parameter";
  
  /**
   * Maps a template's type attribute to a class name; types not listed fall back to the default
   * class.
   */
  private static final Map templateClassMap = new HashMap();
  
  static {
    templateClassMap.put("select", CLASS_SELECT_TEMPLATE);
    templateClassMap.put("insert", CLASS_INSERT_TEMPLATE);
    templateClassMap.put("delete", CLASS_DELETE_TEMPLATE);
    templateClassMap.put("update", CLASS_UPDATE_TEMPLATE);
  }
  
  /**
   * Path handed to FileUtil.openInputStream on each reload.
   */
  private String templateFile = null;
  
  /**
   * Keyed by the id attribute; a later element with the same id replaces an earlier one. Only
   * top-level items under sql-template are stored here; those nested in a template or transaction
   * are reached through their parent.
   */
  private Map conditions = new HashMap();
  private Map fields = new HashMap();
  private Map sqlTemplates = new HashMap();
  private Map transactions = new HashMap();
  private Map procedureTemplates = new HashMap();
  
  /**
   * Parsing happens during construction, so a missing or malformed file makes the constructor
   * throw XdaoRuntimeException.
   */
  public TemplateConfig(String templateFile) {
    this.templateFile = templateFile;
    reload();
  }
  
  public ConditionList getConditionList(String id) {
    return (ConditionList) conditions.get(id);
  }
  
  public FieldList getFieldList(String id) {
    return (FieldList) fields.get(id);
  }
  
  public SqlTemplate getSqlTemplate(String id) {
    return (SqlTemplate) sqlTemplates.get(id);
  }
  
  public ProcedureTemplate getProcedure(String id) {
    return (ProcedureTemplate) procedureTemplates.get(id);
  }
  
  public TransactionTemplate getTransaction(String id) {
    return (TransactionTemplate) transactions.get(id);
  }
  
  /**
   * The maps are not cleared first: entries are replaced by id, and ids no longer in the file keep
   * their old objects. Any failure is rethrown as XdaoRuntimeException carrying only the message.
   */
  public void reload() {
    InputStream is = null;
    try {
      is = FileUtil.openInputStream(templateFile);
      load(is);
    } catch (Exception e) {
      throw new XdaoRuntimeException(e.getMessage());
    } finally {
      StreamUtil.close(is);
    }
  }
  
  private void load(InputStream is) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // keep external entities and DTDs from being resolved
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    factory.setExpandEntityReferences(false);
    DocumentBuilder builder = factory.newDocumentBuilder();
    Document document = builder.parse(is);
    Element root = document.getDocumentElement();
    NodeList nodeList = root.getChildNodes();
    int len = nodeList.getLength();
    // Only element names are matched; whitespace text and comment nodes report names such as
    // "#text" and are passed over.
    for (int i = 0; i < len; i++) {
      Node node = nodeList.item(i);
      String name = node.getNodeName();
      if (TAG_SQL_TEMPLATE.equals(name)) {
        initSqlTemplate(node);
      } else if (TAG_PROCEDURE_TEMPLATE.equals(name)) {
        initProcedureTemplate(node);
      }
    }
  }
  
  /**
   * Registers the four kinds of top-level child in their maps; any other child is ignored.
   */
  private void initSqlTemplate(Node parent) {
    NodeList nodeList = parent.getChildNodes();
    int len = nodeList.getLength();
    for (int i = 0; i < len; i++) {
      Node node = nodeList.item(i);
      String name = node.getNodeName();
      
      if (TAG_CONDITIONS.equals(name)) {
        ConditionList conditionList = getConditions(node);
        conditions.put(conditionList.getId(), conditionList);
      } else if (TAG_FIELDS.equals(name)) {
        FieldList fieldList = getFields(node);
        fields.put(fieldList.getId(), fieldList);
      } else if (TAG_TEMPLATE.equals(name)) {
        SqlTemplate template = getSqlTemplate(node);
        sqlTemplates.put(template.getId(), template);
      } else if (TAG_TRANSACTION.equals(name)) {
        TransactionTemplate transaction = getTransactionTemplate(node);
        transactions.put(transaction.getId(), transaction);
      }
    }
  }
  
  /**
   * Only template children count; each becomes a ProcedureTemplate stored by its id.
   */
  private void initProcedureTemplate(Node node) {
    NodeList nodeList = node.getChildNodes();
    int len = nodeList.getLength();
    for (int i = 0; i < len; i++) {
      Node subNode = nodeList.item(i);
      String name = subNode.getNodeName();
      if (TAG_TEMPLATE.equals(name)) {
        ProcedureTemplate template = getProcedureTemplate(subNode);
        procedureTemplates.put(template.getId(), template);
      }
    }
  }
  
  /**
   * Statements and out-parameters are added in document order, which is the order the template
   * receives them.
   */
  private ProcedureTemplate getProcedureTemplate(Node node) {
    Properties prop = getProperties(node);
    
    String id = prop.getProperty("id");
    ProcedureTemplate template = new ProcedureTemplate(id);
    template.setTemplateConfig(this);
    
    Node subNode;
    StatementTemplate statement;
    OutParameter outParam;
    
    NodeList nodeList = node.getChildNodes();
    int len = nodeList.getLength();
    for (int i = 0; i < len; i++) {
      subNode = nodeList.item(i);
      String name = subNode.getNodeName();
      if (TAG_STATEMENT.equals(name)) {
        statement = getStatementTemplate(subNode);
        template.addStatement(statement);
      } else if (TAG_OUT_PARAMETER.equals(name)) {
        outParam = getOutParameter(subNode);
        template.addOutParameter(outParam);
      }
    }
    
    return template;
  }
  
  /**
   * Unlike the other builders, this one rejects a missing or empty id with XdaoTemplateException.
   */
  private OutParameter getOutParameter(Node node) {
    String id = getAttribute(node, "id");
    if (StringUtil.isEmpty(id)) {
      throw new XdaoTemplateException("The id attribute of tag <out-parameter> must be specified!");
    }
    OutParameter outParam = new OutParameter(id);
    NodeList nodeList = node.getChildNodes();
    int len = nodeList.getLength();
    for (int i = 0; i < len; i++) {
      Node subNode = nodeList.item(i);
      if (TAG_PARAMETER.equals(subNode.getNodeName())) {
        Properties prop = getProperties(subNode);
        // Only the exact string "true" sets the flag; a missing attribute, "TRUE" or "yes" all
        // give false.
        boolean in = "true".equals(prop.getProperty("in"));
        outParam.add(prop.getProperty("name"), prop.getProperty("type"), in);
      }
    }
    return outParam;
  }
  
  /**
   * List-level attributes are applied only when present and non-empty; an ignoreEmpty of anything
   * but "true" sets the flag false.
   */
  private ConditionList getConditions(Node node) {
    String id = getAttribute(node, "id");
    ConditionList conditionList = new ConditionList(id);
    conditionList.setTemplateConfig(this);
    
    String logic = getAttribute(node, "logic");
    if (!StringUtil.isEmpty(logic)) conditionList.setLogic(logic);
    
    String ignoreEmpty = getAttribute(node, "ignoreEmpty");
    if (!StringUtil.isEmpty(ignoreEmpty)) {
      conditionList.setIgnoreEmpty("true".equals(ignoreEmpty));
    }
    
    Condition condition;
    Node subNode;
    NodeList nodeList = node.getChildNodes();
    int len = nodeList.getLength();
    for (int i = 0; i < len; i++) {
      subNode = nodeList.item(i);
      String name = subNode.getNodeName();
      if (TAG_CONDITION.equals(name)) {
        condition = new Condition(getElementValue(subNode));
        Properties prop = getProperties(subNode);
        condition.init(prop);
        // The list's setting is copied after init so it fills in only for conditions without their
        // own ignoreEmpty attribute; e.g. under a list with ignoreEmpty="true", a bare condition
        // gets true while one with ignoreEmpty="false" keeps what init set.
        if (prop.getProperty("ignoreEmpty") == null) {
          condition.setIgnoreEmpty(conditionList.isIgnoreEmpty());
        }
        conditionList.add(condition);
      }
    }
    
    return conditionList;
  }
  
  private FieldList getFields(Node node) {
    String id = getAttribute(node, "id");
    FieldList fieldList = new FieldList(id);
    fieldList.setTemplateConfig(this);
    
    Field field;
    Node subNode;
    NodeList nodeList = node.getChildNodes();
    int len = nodeList.getLength();
    for (int i = 0; i < len; i++) {
      subNode = nodeList.item(i);
      String name = subNode.getNodeName();
      if (TAG_FIELD.equals(name)) {
        field = new Field();
        field.init(getProperties(subNode));
        fieldList.add(field);
      }
    }
    
    return fieldList;
  }
  
  private SqlTemplate getSqlTemplate(Node node) {
    Properties prop = getProperties(node);
    
    String id = prop.getProperty("id");
    String type = prop.getProperty("type");
    
    // A missing type gives a null key, which a HashMap lookup accepts and answers with null, so
    // such templates also use the default class.
    String className = (String) templateClassMap.get(type);
    if (className == null) className = CLASS_SQL_TEMPLATE;
    
    // The chosen class is built through its one-String constructor with the id, and init then
    // receives every attribute of the element.
    SqlTemplate sqlTemplate = (SqlTemplate) ClassUtil.newInstance(
        className, new Class[] { String.class }, new String[] { id });
    
    sqlTemplate.setTemplateConfig(this);
    sqlTemplate.init(prop);
    
    Node subNode;
    StatementTemplate statement;
    ConditionList conditionList;
    FieldList fieldList;
    
    NodeList nodeList = node.getChildNodes();
    int len = nodeList.getLength();
    for (int i = 0; i < len; i++) {
      subNode = nodeList.item(i);
      String name = subNode.getNodeName();
      
      // Children are added in document order; conditions and fields declared here belong to this
      // template only and are not registered globally.
      if (TAG_STATEMENT.equals(name)) {
        statement = getStatementTemplate(subNode);
        sqlTemplate.addStatement(statement);
      }
      if (TAG_CONDITIONS.equals(name)) {
        conditionList = getConditions(subNode);
        sqlTemplate.addConditionList(conditionList);
      } else if (TAG_FIELDS.equals(name)) {
        fieldList = getFields(subNode);
        sqlTemplate.addFieldList(fieldList);
      }
    }
    
    return sqlTemplate;
  }
  
  private StatementTemplate getStatementTemplate(Node node) {
    // The statement text is the element's trimmed text content, so indentation and line breaks
    // around it in the XML are dropped.
    StatementTemplate statement = new StatementTemplate(getElementValue(node));
    statement.setTemplateConfig(this);
    
    Properties prop = getProperties(node);
    statement.setId(prop.getProperty("id"));
    statement.setHandler(prop.getProperty("handler"));
    
    // An empty resultClass is treated as absent; a non-empty one that cannot be loaded stops
    // parsing with XdaoTemplateException naming the statement.
    if (prop.containsKey("resultClass")) {
      String resultClass = prop.getProperty("resultClass");
      if (!StringUtil.isEmpty(resultClass)) {
        Class clazz = ClassUtil.getClass(resultClass);
        if (clazz == null) {
          throw new XdaoTemplateException("Fail to load resultClass "
              + resultClass + " for '" + statement.getId() + "' statement.");
        }
        statement.setResultClass(clazz);
      }
    }
    
    return statement;
  }
  
  /**
   * Each nested template is built like a top-level one but added only to the transaction, not to
   * sqlTemplates.
   */
  private TransactionTemplate getTransactionTemplate(Node node) {
    TransactionTemplate transaction = new TransactionTemplate(getAttribute(node, "id"));
    transaction.setTemplateConfig(this);
    
    Node subNode;
    SqlTemplate template;
    NodeList nodeList = node.getChildNodes();
    int len = nodeList.getLength();
    
    for (int i = 0; i < len; i++) {
      subNode = nodeList.item(i);
      if (TAG_TEMPLATE.equals(subNode.getNodeName())) {
        template = getSqlTemplate(subNode);
        transaction.addTemplate(template);
      }
    }
    
    return transaction;
  }
  
  /**
   * Copies every attribute of the node; nodes without attributes, such as text nodes, give an
   * empty Properties.
   */
  private Properties getProperties(Node node) {
    Properties prop = new Properties();
    
    Node attrNode;
    NamedNodeMap attrs = node.getAttributes();
    
    if (attrs != null) {
      for (int i = 0; i < attrs.getLength(); i++) {
        attrNode = attrs.item(i);
        prop.setProperty(attrNode.getNodeName(), attrNode.getNodeValue());
      }
    }
    
    return prop;
  }
  
  /**
   * Returns null when the attribute is absent or the node has no attribute map.
   */
  private String getAttribute(Node node, String attrName) {
    Node attr;
    NamedNodeMap attrs = node.getAttributes();
    if (attrs != null) {
      attr = attrs.getNamedItem(attrName);
      if (attr != null) return attr.getNodeValue();
    }
    return null;
  }
  
  /**
   * Returns null for no children or for a single child whose value is null, such as a nested
   * element; a lone text or CDATA child comes back trimmed, e.g. "\n  select 1\n" becomes "select
   * 1".
   */
  private String getElementValue(Node node) {
    NodeList children = node.getChildNodes();
    int childrenSize = children.getLength();
    if (childrenSize == 0) return null;
    if (childrenSize == 1) {
      String value = children.item(0).getNodeValue();
      if (value != null) return value.trim();
      return null;
    }
    // Several children, e.g. a text node, a CDATA section and another text node, are joined and
    // then trimmed as one string. Comments and nested elements are left out.
    StringBuffer sb = new StringBuffer(32 * childrenSize);
    for (int i = 0; i < childrenSize; i++) {
      if (children.item(i) instanceof Text) sb.append(children.item(i).getNodeValue());
    }
    return sb.toString().trim();
  }
  
}
