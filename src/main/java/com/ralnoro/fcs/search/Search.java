package com.ralnoro.fcs.search;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.ralnoro.framework.webapp.holders.RequestHolder;
import com.ralnoro.svcs.attachments.client.AttachmentServiceInterface;
import com.ralnoro.svcs.comments.client.CommentServiceInterface;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.log4j.Logger;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.impl.BinaryRequestWriter;
import org.apache.solr.client.solrj.impl.CloudSolrServer;
import org.apache.solr.client.solrj.impl.LBHttpSolrServer;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.SolrPingResponse;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.util.NamedList;
import org.codehaus.jackson.map.ObjectMapper;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * The class that provides services such as adding the configured
 * document types, querying, bulk loading, deleting and
 * updating.
 * <p>
 */
public final class Search {
  
  // The name of the field in the index that holds the associated
  // groups IDs (concatenated together) that are allowed to access
  // a particular item (document).
  public static final String INDEX_SECURITY_FIELD_NAME = "__groups";
  
  // The name of the field in the index that holds the unique ID
  // of a particular document.
  public static final String INDEX_ID_FIELD_NAME = "__id";
  
  // The name of the field in the index that tells what the type
  // of document an item is; there is a set of any number of
  // possible values for this, and can also be thought of as
  // what data source the item originally came from.
  public static final String INDEX_TYPE_FIELD_NAME = "__type";

  // Named constants for use as key values in the map returned by
  // some of the public methods in this class.
  public static final String NUMBER_OF_ITEMS_RECEIVED_KEY     = "number of items received";
  public static final String NUMBER_OF_ITEMS_INDEXED_KEY      = "number of items indexed";
  public static final String NUMBER_OF_ITEMS_NOT_INDEXED_KEY  = "number of items not indexed";
  public static final int    SHOW_MORE_LIMIT_DEFAULT          = 5;
  public static final String FIELD_NAME_PADDING_DEFAULT       = "150";
  // Fields that are always requested in the fl parameter, ahead of the ones in flSet.
  public static final String INITIAL_FIELD_LIST = "__id,__type,__string_subType,__string_status,__string_priority,__string_category,__string_subCategory,createDate,score,";

  private static final Logger LOGGER = Logger.getLogger(Search.class);
  
  /**
   * Filled from accepted_extension entries of every loaded config.
   */
  public static List<String> ALLOWED_EXTENSIONS = new ArrayList<String>();
  
  // This will be included in the tracking records that get
  // created in the SearchMetadata index, to tell apart the
  // entries of different JVM's.
  private static String hostnameAndIpAddress = "unknown";
  
  private static SolrServer solrServer = null;
  private static SolrServer solrServerSearchMetadata = null;
  // httpClient is the low level network connection object.
  private static HttpClient httpClient = null;
  private static String collection = null;
  private static String httpProtocol = null;
  private static List<String> zookeeperLiveNodes = null;
  private static ZKConnector zkConnector = null;
  private static String solrAdminURL = "" ;
  /**
   * The index field names that are requested in the fl parameter of a query,
   * in addition to INITIAL_FIELD_LIST.
   */
  private static TreeSet<String> flSet = new TreeSet<String>();
  /**
   * Names referenced by facets, titles, meta fields and {placeholders}, before mapping to typed
   * index names.
   */
  private static TreeSet<String> flSetPreTranslation = new TreeSet<String>();
  
  // Maps each configured field name to the typed index field names (e.g. __date_name) it is stored under
  private static Map<String, TreeSet<String>> flSetDataTypes = new HashMap<String, TreeSet<String>>();
  
  static {
    try {
      // Computed once per class load. On failure the value stays "unknown" and the exception is
      // only logged.
      hostnameAndIpAddress = InetAddress.getLocalHost().toString();
    } catch (UnknownHostException e) {
      LOGGER.info( e , e);
    } 
  }
  
  // Created by the constructor and populated with various keys and
  // values from the search configuration.
  private final Map<String, Object> config;
  
  // Each entry in the outer Map is keyed by the name of a type
  // discriminator field, and will have as its value an inner Map.
  // The inner Map be both (a) keyed by a particular type discriminator
  // field value, and then, for that key, (b) point to a document type name.
  private final Map<String, Map<String,String>> typeDiscriminatorMap;

  // This is a map keyed by document type name and, for a particular
  // document type name, points to an instance of an Indexer class.
  // This is needed by the business logic that takes an array of items
  // (the entire array or a subset of the array) and, determines which
  // items go with type x, y, etc. and then invokes the index() method
  // on the proper Indexer for that particular document type name.
  private final Map<String,Indexer> documentTypeNameToIndexerMap;

  private final String configuredFacetJsonString;
  private final String configuredDisplayLayoutJsonString;
  
  // Passed to each Indexer when it is initialized
  private final AttachmentServiceInterface attachmentService;
  private final CommentServiceInterface commentService;
  
  private static boolean firstSearchActionPerformed = false;
  
  /**
   * Full constructor, takes an instance of a search configuration class
   * together with the attachment and comment services that are handed
   * to the configured Indexers.
   * @param scImpl
   * @param attachmentService
   * @param commentService
   * @throws Exception if there is an error during initial processing of
   *   the array of configuration XML strings that are to be used to
   *   configure this Search object.
   */
  public Search(SearchConfig scImpl, AttachmentServiceInterface attachmentService, CommentServiceInterface commentService) throws Exception {
	  this.attachmentService = attachmentService;
	  this.commentService = commentService;
    List<String> configStrings = scImpl.getConfigXmlAsString();

    // A null or empty config list is fatal, because nothing can be searched.
    if ((configStrings == null) || (configStrings.size() == 0)) {
      throw new Exception("No search configuration(s) were found.");
    }

    config = new LinkedHashMap<String, Object>();
    typeDiscriminatorMap = new HashMap<String,Map<String,String>>();
    documentTypeNameToIndexerMap = new HashMap<String,Indexer>();

    Map<String, String> searchEngineMap = new LinkedHashMap<String, String>();
    searchEngineMap.put("type", scImpl.getSearchEngineType());
    searchEngineMap.put("url", scImpl.getSearchEngineUrl());
    // An empty collection name counts as missing and falls back to the default. collection is
    // static, so the latest constructed instance sets it for all.
    if(scImpl.getSearchCollection() != null && scImpl.getSearchCollection().compareTo("") != 0) {
    	searchEngineMap.put("collection", scImpl.getSearchCollection());
        collection = scImpl.getSearchCollection();
    } else {
		searchEngineMap.put("collection", "EntCaseMgmtCollection");
    	collection = "EntCaseMgmtCollection";
    }
    
    if(scImpl.getSearchGetProtocol() != null && scImpl.getSearchGetProtocol().compareTo("") != 0) {
    	searchEngineMap.put("httpProtocol", scImpl.getSearchGetProtocol());
        httpProtocol = scImpl.getSearchGetProtocol();
    } else {
		searchEngineMap.put("httpProtocol", "http");
		httpProtocol = "http";
    }
    
    // Every config string is loaded before search_engine is put, so search_engine ends up after
    // the parsed keys in this LinkedHashMap.
    for(String configString: configStrings) {
        loadConfig(configString);
    }
    config.put("search_engine", searchEngineMap);

    // Both fragments are built once here. Later config changes would not reach query responses.
    configuredDisplayLayoutJsonString = getConfiguredDisplayLayoutFields();
    configuredFacetJsonString = getFacetConfiguration();
    
    // This runs before firstSearchActionPerformed is set, so it normally yields null. It matters
    // only when another instance has already performed a search action, because the servers are
    // static and shared.
    solrServer = getSolrServer(scImpl.getSearchEngineUrl(), getSearchCollection());
    solrServerSearchMetadata = getSolrServerSearchMetadata();
    if(scImpl.getSearchEngineUrl().contains("/")) {
	  solrAdminURL = scImpl.getSearchEngineUrl().replaceAll("solr\\/.*","solr");
    } else if (( zookeeperLiveNodes != null ) && ( zookeeperLiveNodes.size( ) != 0 )) {
		// For a ZooKeeper address the first live node, if any, supplies the admin URL, using the
		// same trimming.
		solrAdminURL = zookeeperLiveNodes.get(0).replaceAll("solr\\/.*","solr");
	} else {
		solrAdminURL = "not_set"; // Avoids null pointer exception for URL.
	}
    	  
    searchEngineMap.put("solrAdminURL", solrAdminURL);
    // Re-put after solrAdminURL is added. The map is the same object already stored above.
    config.put("search_engine", searchEngineMap);
  }

  /**
   * Helper method that retrieves a particular child property value from an Element and if that
   * value is not null, puts it in the Map.
   * @param map - This method will add a new child property in this Map, if the property (childPropertyName)
   *   has a non-null value in the Element element.
   * @param element - The source element.
   * @param childPropertyName - Which child property of element we want.
   * @param defaultValue - The default value when the childPropertyName is missing.
   */
  private static void putInMapIfPresent(Map map, Element element, String childPropertyName, String defaultValue) {
    String propertyValue = element.getChildText(childPropertyName);
    if (propertyValue != null) {
      map.put(childPropertyName, propertyValue);
    } else {
      // A null default leaves the key absent, which later code uses as "not configured".
      if (defaultValue != null) {
        map.put(childPropertyName, defaultValue);
      }
    }
  }
  
  /**
   * Helper method that retrieves a particular child property value from an Element and if that
   * value is not null, puts it in the Map.
   * @param map - This method will add a new child property in this Map, if the property (childPropertyName)
   *   has a non-null value in the Element element.
   * @param element - The source element.
   * @param childPropertyName - Which child property of element we want.
   */
  private static void putInMapIfPresent(Map map, Element element, String childPropertyName) {
    putInMapIfPresent(map, element, childPropertyName, null);
  }

  /**
   * Helper method that takes a FetchAndIndexTask object and builds a SolrInputDocument,
   * which caller will most likely add to the (other) SearchMetadata index.
   * @param fit
   * @return
   */
  private static SolrInputDocument buildTrackingEntrySolrInputDoc(FetchAndIndexTask fit) {
    SolrInputDocument solrDoc = new SolrInputDocument();
    // hostnameAndIpAddress is the InetAddress string (name/address) computed once per JVM. It
    // stays "unknown" if the lookup failed, in which case every such JVM would share the same ids.
    solrDoc.setField("host", hostnameAndIpAddress);
    solrDoc.setField("doc_type_name", fit.getDocumentTypeName());
    solrDoc.setField("datasource_index", Integer.toString(fit.getDataSourceIndex()));
    solrDoc.setField("pull_url", fit.getPullUrl());
    solrDoc.setField("submitted_date", fit.getSubmittedDate().toString());
    solrDoc.setField("num_items_indexed", fit.getNumOfItemsIndexedSoFar());
    String id = hostnameAndIpAddress + "|" + fit.getDocumentTypeName() + "|" + fit.getDataSourceIndex();
    solrDoc.setField("id", id);
    solrDoc.setField("__id", id);
    solrDoc.setField("__type", "SearchMetadata");
    return solrDoc;
  }

  /**
    * Helper method that updates the zooKeeperLiveNodes object in order to get a current
    * list of the Solr nodes that ZooKeeper reports as live.
    *
    * @param url
    * @param collection
    * @param attempt - number of the current attempt; gives up after the fourth
    * @return false if ZooKeeper could not be queried after all attempts
    */
  private static boolean updateZooKeeperLiveNodes(String url, String collection, int attempt) {
   try {
      if(zkConnector == null)
      {
          zkConnector = new ZKConnector();
      }

      if(zkConnector.getZooKeeper() == null)
      {
          try {
              zkConnector.connect(url);
          } catch(Exception e) {
        	  String message = "Zookeeper connection failed. Please contact search administrator.";
        	  LOGGER.error(message);
              throw new Exception(message);
          }
      }

      List<String> urlList = new ArrayList<String>();
      for (String kid : zkConnector.getZooKeeper().getChildren("/live_nodes", false))
      {
          String host = kid.replaceAll("\\:.*","");
          String port = kid.replaceAll(".*\\:","").replaceAll("_.*","");
          urlList.add(httpProtocol + "://" + host + ":" + port + "/solr/" + collection);
      }
      // The list is replaced only after every child has been read, so a failure midway leaves the
      // previous list in place.
      zookeeperLiveNodes = urlList;
    } catch (Exception e) {
    	// Errors from close are ignored. Setting zkConnector to null makes the next attempt build
    	// and connect a fresh connector.
    	try { zkConnector.close(); } catch(Exception ex) {}
    	zkConnector = null;
    	// Attempts are numbered from 0, so this gives up after four tries (0, 1, 2, 3) and reports
    	// false.
    	if(attempt >= 3) {
    		return false;
		}
        return updateZooKeeperLiveNodes(url, collection, attempt + 1);
    }
   return true;
  }
  
  /**
   * Parses one search config xml string and adds its facet configuration
   * and document types to the config Map, and fills the type discriminator
   * and indexer maps as well as the field list sets.
   * @param s - Search config xml which initializes this Search object
   * @throws Exception if XML parsing fails
   */
  private void loadConfig(String s) throws Exception {
    Document document = null;
    try {
      document = new SAXBuilder().build(new StringReader(s));
    } catch (JDOMException e) {
      LOGGER.error(e, e);
      throw e;
    } catch (IOException e) {
      LOGGER.error(e, e);
      throw e;
    }

    Element rootNode = document.getRootElement();

    if ((rootNode.getChild("facet_configuration")) != null) {
      Map<String, Map<String,Object>> facetFieldMapContainer = new LinkedHashMap<String, Map<String,Object>>();

      // Assumes <facet_fields> exists whenever <facet_configuration> does.
      for (Object obj : rootNode.getChild("facet_configuration").getChild("facet_fields").getChildren("facet_field")) {
        Element facetFieldElement = (Element) obj;
        Map<String,Object> facetFieldMap = new HashMap<String,Object>();
        putInMapIfPresent(facetFieldMap, facetFieldElement, "name");
        flSetPreTranslation.add(facetFieldElement.getChildText("name"));
        putInMapIfPresent(facetFieldMap, facetFieldElement, "label");
        putInMapIfPresent(facetFieldMap, facetFieldElement, "type");
        putInMapIfPresent(facetFieldMap, facetFieldElement, "logic");
        putInMapIfPresent(facetFieldMap, facetFieldElement, "granularity");
        putInMapIfPresent(facetFieldMap, facetFieldElement, "floatingPoint");
        List<Map<String,Object>> entityMapList = new ArrayList<Map<String,Object>>();

        if (facetFieldElement.getChild("entities") != null) {
          for (Object entityObj : facetFieldElement.getChild("entities").getChildren("entity")) {
            Map<String,Object> entityMap = new HashMap<String,Object>();
            Element entityElement = (Element) entityObj;
            putInMapIfPresent(entityMap, entityElement, "name");
            putInMapIfPresent(entityMap, entityElement, "value");
            entityMapList.add(entityMap);
          }
        }
        facetFieldMap.put("entities", entityMapList);

        if( facetFieldMap.containsKey( "name" ) ) {
          // Facets without a name are read but not stored. A later facet with the same name
          // replaces the earlier one while keeping its position.
          facetFieldMapContainer.put(facetFieldMap.get("name").toString(), facetFieldMap);
          flSetPreTranslation.add(facetFieldMap.get( "name" ).toString());
        }
      }
      // Each config string with a facet_configuration replaces the previous facet map. It is not
      // merged with it.
      config.put("facet_configuration", facetFieldMapContainer);
    }

    // Iterate all the <document_type> elements that are children
    // of the <document_types> element, and for each one,
    // get its data and put it into a newly allocated Map and, when
    // that Map is populated, add it to the documentTypesList and
    // finally, when all <document_type> elements have been processed,
    // add a new key-"document_types" and value-documentTypesList
    // to the map.
    if (rootNode.getChild("document_types") != null) {
      List<Map<String, Object>> documentTypesList = new ArrayList<Map<String, Object>>();
      for (Object obj : rootNode.getChild("document_types").getChildren("document_type")) {
        Map<String, Object> documentTypeConfig = new LinkedHashMap<String, Object>();
        Element documentTypeElement = (Element) obj;
        
        putInMapIfPresent(documentTypeConfig, documentTypeElement, "document_type_name");
        putInMapIfPresent(documentTypeConfig, documentTypeElement, "indexer_class", "com.ralnoro.fcs.search.GenericIndexer");
        putInMapIfPresent(documentTypeConfig, documentTypeElement, "type_field_value");
        putInMapIfPresent(documentTypeConfig, documentTypeElement, "unique_id_field");
        putInMapIfPresent(documentTypeConfig, documentTypeElement, "unique_id_prefix");
        putInMapIfPresent(documentTypeConfig, documentTypeElement, "security_field", "groups");
        // The type discriminator field/value are used further below to
        // fill typeDiscriminatorMap once all document types are read.
        putInMapIfPresent(documentTypeConfig, documentTypeElement, "type_discriminator_field_name");
        putInMapIfPresent(documentTypeConfig, documentTypeElement, "type_discriminator_field_value");

        Element acceptedExtensionsElement = documentTypeElement.getChild("accepted_extensions");
        if (acceptedExtensionsElement != null) {
          List acceptedExtensionListJdom = acceptedExtensionsElement.getChildren("accepted_extension");
          List<Map<String, String>> acceptedExtentionList = new ArrayList<Map<String, String>>();
          for (int i = 0; i < acceptedExtensionListJdom.size(); i ++) {
            Map<String, String> acceptedExtensionMap = new LinkedHashMap<String, String>();
            Element element = (Element) acceptedExtensionListJdom.get(i);
            // The element's own text is the fallback, so both
            // <accepted_extension>pdf</accepted_extension> and a nested child of the same name are
            // read.
            putInMapIfPresent(acceptedExtensionMap, element, "accepted_extension",element.getValue());
            acceptedExtentionList.add(acceptedExtensionMap);
          }
            documentTypeConfig.put("accepted_extensions", acceptedExtentionList);

            for(int i=0; i < acceptedExtentionList.size(); i ++) {
                String ext = acceptedExtentionList.get(i).get("accepted_extension");
                // ALLOWED_EXTENSIONS is static and shared by all instances. Duplicates across
                // types and config strings are kept out.
                if(!ALLOWED_EXTENSIONS.contains(ext)) {
                    ALLOWED_EXTENSIONS.add(ext);
                }
            }

          }
        Element dataSourcesElement = documentTypeElement.getChild("data_sources");
        if (dataSourcesElement != null) {
          List dataSourceListJdom = dataSourcesElement.getChildren("data_source");
          List<Map<String, String>> dataSourcesList = new ArrayList<Map<String, String>>();
          for (int i = 0; i < dataSourceListJdom.size(); i ++) {
            Map<String, String> dataSourceMap = new LinkedHashMap<String, String>();
            Element element = (Element) dataSourceListJdom.get(i);
            putInMapIfPresent(dataSourceMap, element, "fetcher_class", "com.ralnoro.fcs.search.HttpRestFetcher");
            putInMapIfPresent(dataSourceMap, element, "items_property", "items");
            putInMapIfPresent(dataSourceMap, element, "pull_url");
            putInMapIfPresent(dataSourceMap, element, "append_cas_ticket", "true");
            putInMapIfPresent(dataSourceMap, element, "debug_disable_paging", "false");
            dataSourcesList.add(dataSourceMap);
          }
          documentTypeConfig.put("data_sources", dataSourcesList);
        }
        
        Element fieldsElement = documentTypeElement.getChild("fields");
        // Assumes every document_type has <fields>. Likewise, display_layout with title_fields and
        // meta_fields is assumed below.
        List fieldListJdom = fieldsElement.getChildren("field");
        List<Map<String, String>> fieldsList = new ArrayList<Map<String, String>>();
        for (int i = 0; i < fieldListJdom.size(); i ++) {
          Map<String, String> fieldmap = new LinkedHashMap<String, String>();
          Element fieldElement = (Element) fieldListJdom.get(i);
          putInMapIfPresent(fieldmap, fieldElement, "name_in");
          putInMapIfPresent( fieldmap, fieldElement, "name_out" );

          // If name_out is missing, default it to name_in.
          if( fieldmap.containsKey( "name_out" ) == false ) {
        		 // Copies name_in, which may itself be absent. In that case the comparison below
        		 // fails on the null value.
        		 fieldmap.put( "name_out", fieldmap.get( "name_in" ) );
          }

          // An empty name_out (or empty name_in used as its default) is replaced with a fixed
          // marker name.
          if(fieldmap.get( "name_out" ).compareToIgnoreCase( "" ) == 0 ) { 
        	  fieldmap.put( "name_out", "__search_name_in_or_out_is_missing_or_empty" );
          }

          // Sets "string" first so that a missing <datatype> still leaves a value to trim.
          fieldmap.put( "datatype", "string" );
          putInMapIfPresent( fieldmap, fieldElement, "datatype" );
          fieldmap.put( "datatype", fieldmap.get("datatype").trim( ) );

          String nm = fieldmap.get( "name_in" );

          if(fieldmap.containsKey( "name_out" ) ) {
            nm = fieldmap.get( "name_out" );
          }

          // The datatype is read again from the element, trimmed like the stored one. Compared
          // case-insensitively, so "DATE" gets the __date_ prefix too.
          String datatype = fieldElement.getChildTextTrim( "datatype" );

          if( datatype == null ) {
            datatype = "string";
          }

          String target_nm = nm;

          if( datatype.compareToIgnoreCase( "date" ) == 0 ) {
            target_nm = "__date_".concat(nm);   
          }

          if( datatype.compareToIgnoreCase( "long" ) == 0 ) {
            target_nm = "__long_".concat(nm);   
          }

          if( datatype.compareToIgnoreCase( "double" ) == 0 ) {
            target_nm = "__double_".concat(nm);   
          }
          
          if( datatype.compareToIgnoreCase( "boolean" ) == 0 ) {
              target_nm = "__boolean_".concat(nm);   
            }

          // One output name can collect several typed names when document types declare it with
          // different datatypes, e.g. {amount, __long_amount}.
          if(flSetDataTypes.containsKey(nm) == false) {
            TreeSet<String> nmTreeSet  = new TreeSet<String>();
            nmTreeSet.add( target_nm );
            flSetDataTypes.put( nm, nmTreeSet );
          }else {
            flSetDataTypes.get( nm ).add( target_nm );
          }

          fieldsList.add(fieldmap);
        }
        documentTypeConfig.put("fields", fieldsList);
        
        Element displayLayoutElement = documentTypeElement.getChild("display_layout");
        flSetFieldsFromElement(displayLayoutElement);
        Map<String, Object> displayLayoutMap = new LinkedHashMap<String, Object>();
        String iconClassName = displayLayoutElement.getChildText("icon_class_name");
        displayLayoutMap.put("icon_class_name", iconClassName);

        putInMapIfPresent(displayLayoutMap, displayLayoutElement, "icon_tool_tip_key");
          
        Element titleFieldsElement = displayLayoutElement.getChild("title_fields");          
        // The new style lists <field_name> elements directly. Without any, the old style
        // <fields>/<field> layout is required.
        if(titleFieldsElement.getChildren("field_name").size() != 0) {
            List titleFieldsListJdom = titleFieldsElement.getChildren("field_name");
            List<Map<String,String>> titleFieldsList = new ArrayList<Map<String,String>>();          
            for (int i=0; i<titleFieldsListJdom.size(); i++)
              {
                Element e = (Element) titleFieldsListJdom.get(i);
                String title = e.getText();
                Map<String, String> map = new HashMap<String,String>();
                map.put("field_name", title);
                flSetPreTranslation.add(title);
                titleFieldsList.add(map);
              }
          displayLayoutMap.put("title_fields", titleFieldsList);
        }
        // Old style, which includes <fields> and <field> children elements as well as
        // display_field_name_or_label attribute for each <field>
        else {
            Element dltfElement = titleFieldsElement.getChild("fields");
            List dltfListJdom = dltfElement.getChildren("field");
            List<Map<String, String>> dltfFieldsList = new ArrayList<Map<String, String>>();
            for (int i = 0; i < dltfListJdom.size(); i ++) {
                Map<String, String> fieldmap = new LinkedHashMap<String, String>();
                Element fieldElement = (Element) dltfListJdom.get(i);
                putInMapIfPresent(fieldmap, fieldElement, "field_name");
                flSetPreTranslation.add(fieldmap.get( "field_name" ));
                putInMapIfPresent(fieldmap, fieldElement, "field_label");
                // Default "false", overwritten when the element gives its own value.
                fieldmap.put( "display_field_name_or_label", "false" );
                putInMapIfPresent( fieldmap, fieldElement, "display_field_name_or_label" );
                putInMapIfPresent( fieldmap, fieldElement, "format_number_decimal_places" );
                dltfFieldsList.add(fieldmap);
            }
           displayLayoutMap.put("title_fields", dltfFieldsList);
        }
    
        Element metaFieldsElement = displayLayoutElement.getChild("meta_fields");          
        if(metaFieldsElement.getChildren("field_name").size() != 0) {
            List metaFieldsListJdom = metaFieldsElement.getChildren("field_name");
            List<Map<String,String>> metaFieldsList = new ArrayList<Map<String,String>>();          
            for (int i=0; i<metaFieldsListJdom.size(); i++)
              {
                Element e = (Element) metaFieldsListJdom.get(i);
                String meta = e.getText();
                Map<String, String> map = new HashMap<String,String>();
                map.put("field_name", meta);
                flSetPreTranslation.add(meta);
                metaFieldsList.add(map);
              }
          displayLayoutMap.put("meta_fields", metaFieldsList);
        }
        // Old style, which includes <fields> and <field> children elements as well as
        // display_field_name_or_label attribute for each <field>
        else {
        	Element dlmfElement = metaFieldsElement.getChild("fields");
        	List dlmfListJdom = dlmfElement.getChildren("field");
        	List<Map<String, String>> dlmfFieldsList = new ArrayList<Map<String, String>>();
        	for (int i = 0; i < dlmfListJdom.size(); i ++) {
	          Map<String, String> fieldmap = new LinkedHashMap<String, String>();
	          Element fieldElement = (Element) dlmfListJdom.get(i);
	          putInMapIfPresent(fieldmap, fieldElement, "field_name");
	        flSetPreTranslation.add(fieldmap.get("field_name"));
	          putInMapIfPresent(fieldmap, fieldElement, "field_label");
	          fieldmap.put( "display_field_name_or_label", "false" );
	          putInMapIfPresent( fieldmap, fieldElement, "display_field_name_or_label" );
	          putInMapIfPresent( fieldmap, fieldElement, "format_number_decimal_places" );
              dlmfFieldsList.add(fieldmap);
        	}
        	displayLayoutMap.put("meta_fields", dlmfFieldsList);
        }
    
          
        String displayFieldNameForHighlighting = displayLayoutElement.getChildText("display_field_name_for_highlighting");
        if( (displayFieldNameForHighlighting != null) &&
            (displayFieldNameForHighlighting.compareToIgnoreCase( "true" ) == 0 ) ){
          displayLayoutMap.put("display_field_name_for_highlighting", "true");
        }else{
          displayLayoutMap.put("display_field_name_for_highlighting", "false");
        }

        String showMoreLimit = displayLayoutElement.getChildText( "show_more_limit");
        if (showMoreLimit != null) {
          displayLayoutMap.put( "show_more_limit", showMoreLimit );
        } else {
          // The default is stored as an Integer, while a configured value stays a String. JSON
          // output therefore differs in type.
          displayLayoutMap.put( "show_more_limit", Search.SHOW_MORE_LIMIT_DEFAULT );
        }
        String fieldNamePadding = displayLayoutElement.getChildText( "field_name_padding");
        if (fieldNamePadding != null) {
          displayLayoutMap.put( "field_name_padding", fieldNamePadding);
        } else {
          displayLayoutMap.put( "field_name_padding", Search.FIELD_NAME_PADDING_DEFAULT );
        }

        Element linkElement = displayLayoutElement.getChild("link");
        if (linkElement != null) {
          Map<String, String> linkInfoMap = new LinkedHashMap<String, String>();
          putInMapIfPresent(linkInfoMap, linkElement, "url");

          putInMapIfPresent( linkInfoMap, linkElement, "open_new_window", "false");
          displayLayoutMap.put("link", linkInfoMap);
        }

        Element contentUrlElement = displayLayoutElement.getChild("contentUrl");
        if (contentUrlElement != null) {
          Map<String, String> contentUrlInfoMap = new LinkedHashMap<String, String>();
          putInMapIfPresent(contentUrlInfoMap, contentUrlElement, "url");
          putInMapIfPresent(contentUrlInfoMap, contentUrlElement, "label");

          putInMapIfPresent( contentUrlInfoMap, contentUrlElement, "open_new_window", "false");
          displayLayoutMap.put("contentUrl", contentUrlInfoMap);
        }

        documentTypeConfig.put("display_layout", displayLayoutMap);
        
        documentTypesList.add(documentTypeConfig);
      }
      // Document types accumulate across all config strings, and the discriminator and indexer
      // setup below sees only this string's types.
      if (!config.containsKey("document_types")) {
        config.put("document_types", new ArrayList<Map<String, Object>>());
      }
      ((List) config.get("document_types")).addAll(documentTypesList);

      for(Map<String,Object> documentType: documentTypesList) {
        String tdFieldName = (String)documentType.get("type_discriminator_field_name");
        String tdFieldValue = (String)documentType.get("type_discriminator_field_value");
        
        // Types without both discriminator settings never get an Indexer, so their items cannot be
        // classified or indexed.
        if(tdFieldName == null || tdFieldValue == null) {
          continue;
        }

         if(!this.typeDiscriminatorMap.containsKey(tdFieldName)) {
           this.typeDiscriminatorMap.put(tdFieldName, new HashMap<String,String>());
         }
         Map<String,String> innerMap = this.typeDiscriminatorMap.get(tdFieldName);
         String document_type_name = (String) documentType.get("document_type_name");
         // A repeated field/value pair maps to the document type declared last.
         innerMap.put(tdFieldValue, document_type_name);

         String indexer_class = (String) documentType.get("indexer_class");
         Object indexerObj = null;
         try {
           // The class is loaded by name and must have a no-argument constructor. On failure the
           // type is skipped, not fatal.
           Class   indexerClass = Class.forName( indexer_class  );
           indexerObj = indexerClass.newInstance( );
         }
         catch (Exception e) {
           LOGGER.error("class " + indexer_class
               + " not found or could not be instantiated, this document type will not be available for indexing"); 
           continue;
         } 

         if( (indexerObj instanceof Indexer) == false ) {
           LOGGER.error("class " + indexer_class
               + " does not implement the Indexer interface, this document type will not be available for indexing"); 
           continue;
         }
         Indexer indexer = (Indexer)indexerObj;
         // Each indexer receives the type's config map and the services given to the constructor.
         indexer.init( documentType, attachmentService, commentService );
         this.documentTypeNameToIndexerMap.put( document_type_name, indexer );
      }
    }

    // Do this work AFTER all the config processing is
    // finished (which is why it comes after the
    // if (rootNode.getChild("document_types") != null) block above),
    // because it relies on the data collected in flSetDataTypes
    // and flSetPreTranslation.
    for (String keyPreTranslation: flSetPreTranslation) {
      if (flSetDataTypes.containsKey(keyPreTranslation))
        flSet.addAll(flSetDataTypes.get(keyPreTranslation));
    }
    for (String keyLevel1: flSetDataTypes.keySet()) {
      Iterator<String> it = flSetDataTypes.get(keyLevel1).iterator();
      while(it.hasNext()) {
        String field = it.next();
        // Handles references that already use the typed name, such as {__long_amount}. These are
        // added to flSet as written.
        if (flSetPreTranslation.contains(field)) {
          flSet.add(field); 
        }
      }
    }  
  }
  
  /**
    * Public method that returns the config Map that this Search object was instantiated with.
    *
    * @return the immutable view of the internal config Map
    */
  public Map<String, Object> getConfig() {
      return Collections.unmodifiableMap(this.config);
  }
  
  /**
   * Queries Solr and returns the response.
   * The filter query will be "__groups:(group names ...)" where the list of group names is taken from
   * groups list that is passed in.  For multiple groups it will look
   * like "__groups:("abc" OR "xyz" OR "def")".
   * 
   * @param q - value of the q parameter to pass to Solr
   * @param groupList - List of group names which is used to build the fq parameter.
   * @param start - Starting item number, zero based, for paging; this is the value of the start parameter that will be passed to Solr
   * @param rows - How many rows to get in this result set for paging; this is the value of the rows parameter that will be passed to Solr
   * @param sort - value of the sort parameter to pass to Solr, or null
   * @return String containing Solr's response (or "error" if problems)
   */
  public String query( String q, List<String> groupList, int start, int rows, String sort) {
	  
	// Without a group there would be no security filter to build, so the query is refused. The
	// trimming at the end of the filter loop also relies on at least one group.
	if((groupList == null) || (groupList.size() == 0)) {
		 return "error, this user does not belong to any OMR groups";
	}
	  
	try {
		checkForEnabledAndNullSolrServerObjects("Search is not available.  Please contact the administrator.", true, true);
	} catch (Exception e) {
		// Any failure to obtain a server is reported as this fixed string instead of an exception.
		return "error, solr server object was null.";
	}

    String fq = null;
    if( q.contains( "&fq=" )) {
              // The limit of 2 keeps every later "&fq=" inside fq. That remainder is split again
              // below into separate fq parameters. "a&fq=x&fq=y" gives q "a" and fq "x&fq=y".
              String [] splitQuery = q.split("&fq=", 2);
              q = splitQuery[0];
              fq = splitQuery[1];
    }

    //Build Filter Query String
    StringBuilder filterQuerySB = new StringBuilder(Search.INDEX_SECURITY_FIELD_NAME + ":(");
    for (String groupname: groupList) {
      filterQuerySB.append("\"").append(groupname).append("\"").append(" OR ");
    }
    // Removes the trailing " OR " (four characters) left by the loop. groupList is known to be
    // non-empty here, so there is always one to remove. For groups abc and xyz the filter becomes
    // __groups:("abc" OR "xyz").
    filterQuerySB.delete(filterQuerySB.length()-4, filterQuerySB.length());
    filterQuerySB.append(")");

    //Build Facet String
    //The stats=true correlates to the solr stats.  This is required for stats.field below
    StringBuilder facetFieldQuerySB = new StringBuilder("&facet=true&stats=true");
    if (config.get("facet_configuration") != null) {
      HashMap<String,Object> facetMap = (LinkedHashMap) config.get("facet_configuration");
      Set<String> facetKeySet = facetMap.keySet();
      for (String key: facetKeySet) {
        try {
          String facetField = java.net.URLEncoder.encode(key, "UTF-8");
          // The facet is written as {!ex=name}name. Encoding keeps the braces intact in the URL.
          // Only fq clauses tagged with the same name are excluded from this facet's counts.
          facetFieldQuerySB.append("&facet.field=")
          .append(java.net.URLEncoder.encode("{", "UTF-8"))
          .append("!ex="+facetField) // Exclude facet fields from fq for this specific facet
          .append(java.net.URLEncoder.encode("}", "UTF-8"))
          .append(facetField);
          if (facetMap.get(key) != null) {
            // Facet By Min/Max
            String facetType = ((HashMap)facetMap.get(key)).get("type").toString().toLowerCase();
            if (facetType.equals("range")) {
              facetFieldQuerySB.append("&stats.field=" + facetField );
            }            
          }
        } catch (Exception e) {
          LOGGER.error(e, e);
        }
      }
    }

    //Make Request
    String solrResponseString = null;

    try {
      String urlEncodedQuery = URLEncoder.encode(q, "UTF-8");
      String urlEncodedFilterQuery = URLEncoder.encode(filterQuerySB.toString(), "UTF-8");
      StringBuilder url = new StringBuilder("")
      .append("/select?q=")
      .append(urlEncodedQuery)
      .append("&fq=")
      .append(urlEncodedFilterQuery)
      .append("&start=")
      .append(start)
      .append("&rows=")
      .append(rows)
      .append("&fl=")
       .append(INITIAL_FIELD_LIST.concat(join(flSet,",")))
      .append(facetFieldQuerySB.toString());
      
      if( fq != null ) {
              // Each caller-supplied filter becomes its own encoded fq, added after the group
              // security filter, so both restrictions apply.
              String[] fqList = fq.split("&fq=");
              for( String fQuery : fqList ) {
                      url.append("&fq=").append(URLEncoder.encode(fQuery, "UTF-8"));
              }
      }

      if(sort != null) {
          url.append("&sort=").append(URLEncoder.encode(sort, "UTF-8"));
      }

      HttpGet httpget = null;

      // When we are using solr cloud, will extract servers from zookeeper cluster to
      // balance the load among solr query servers.
      if( getSearchEngineUrl().contains( "/" ))
      {
        // Plain solr server, without zookeeper ensemble to distribute requests and automatically fail over.
    	httpget = new HttpGet(this.getSearchEngineUrl() + url.toString());
      }
      else {

        //Update the local zookeeperLiveNodes datastructure containing all solr hosts in the cluster
        updateZooKeeperLiveNodes( this.getSearchEngineUrl(), collection, 0 ); 

        // Picks a random live node to spread queries. zookeeperLiveNodes is the list from the last
        // successful refresh; if the refresh above failed, the previous list is still used.
        int randNum = (int)(Math.random() * zookeeperLiveNodes.size());
        String solrUrl = zookeeperLiveNodes.get(randNum);
        httpget = new HttpGet(solrUrl + url.toString());
      }

      LOGGER.debug("executing request " + httpget.getURI());
      // Create a custom response handler
      ResponseHandler<String> responseHandler = new BasicResponseHandler();
      // BasicResponseHandler throws for non-2xx statuses, and that is caught below and turned into
      // "error".
      solrResponseString = httpClient.execute(httpget, responseHandler);
    } catch (Exception e) {
      LOGGER.error(e, e);
      return "error";
    }
    StringBuilder response = new StringBuilder(solrResponseString);

    //Insert Form Display Configuration to Response
   response.insert(response.length() - 2, this.configuredDisplayLayoutJsonString);    
  
  //Insert Locale into Response
  HttpServletRequest request = (HttpServletRequest) RequestHolder.getRequest();
  // This is placed five characters from the end, after the display layout fragment has already
  // been inserted two characters from the end. The locale comes from the request bound to the
  // current thread by RequestHolder.
  response.insert(response.length() - 5, ",\"queryRequestLocale\":\"" + request.getLocale() +"\"");

    //Insert Facet Configuration to Response
   response.insert(response.length() - 2, this.configuredFacetJsonString);
   
   return response.toString();
  }
  
  /**
   * Takes the configured facet values and builds a JSON String for displaying their configuration.
   *
   * @return The Facet Configuration JSON that can be added to the response
   */
  private String getFacetConfiguration() {
    if (!config.containsKey("facet_configuration") ) {
      return "";
    }
    Map wrapperMap = Collections.singletonMap("facet_configuration", config.get("facet_configuration"));
    ObjectMapper mapper = new ObjectMapper();
    try {
      final String output = mapper.writeValueAsString(wrapperMap);
      // Strips the outer braces of {"facet_configuration":...} so only the member text remains,
      // prefixed with a comma. For example, {"a":1} becomes ,\n"a":1\n, ready to be spliced into
      // another JSON object.
      return ",\n" + output.substring(1, output.length() - 1) + "\n";
    } catch(IOException e) {
      LOGGER.error(e, e);
      return "error";
    }
  }

  /**
   * Takes all the configured documents types which are setup in the search config xml and builds a JSON String
   * for configuring the display on the client. 
   *
   * @return The configured document types to be display by the form in JSON string that can be added to the response
   */
  private String getConfiguredDisplayLayoutFields(){
    Map<String,Map<String,String>> displayLayoutsMap = new LinkedHashMap<String,Map<String,String>>();
    List<Map<String,Object>> documentTypesList = (List<Map<String,Object>>) config.get("document_types");
    for(Map<String,Object> documentTypeConfig: documentTypesList) {
       String typeFieldValue = (String)documentTypeConfig.get("type_field_value");
       Map<String,String> displayLayoutMap = (Map<String,String>)documentTypeConfig.get("display_layout");
       displayLayoutsMap.put(typeFieldValue, displayLayoutMap);
    }
    
    Map wrapperMap = Collections.singletonMap("SISearchDisplayLayout", displayLayoutsMap);
    ObjectMapper mapper = new ObjectMapper();
    try {
      final String output = mapper.writeValueAsString(wrapperMap);
      // Same trimming as the facet fragment. {"SISearchDisplayLayout":{...}} becomes
      // ,\n"SISearchDisplayLayout":{...}\n.
      return ",\n" + output.substring(1, output.length() - 1) + "\n";
    } catch(IOException e) {
      LOGGER.error(e, e);
      return "error";
    }
  }
  
  /**
   * Deprecated method kept for compatibility with older clients.
   * @deprecated use {@link #showIndexInfo()}
   * @throws Exception
   */
  @Deprecated
  public Map<String, Object> showindexinfo() throws Exception {
    return showIndexInfo();
  }

  /**
   * Shows how many items have been indexed, organized by item type name.
   * The information is returned in a Map which maps item type name to the
   * number of items loaded into the index.
   * @throws Exception 
   */
  public Map<String, Object> showIndexInfo() throws Exception {

    checkForEnabledAndNullSolrServerObjects("Search is not available.  Please contact the administrator.", true, true);

    Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
    SolrQuery query = new SolrQuery();
    query.setQuery("*:*");
    query.setRows(0);
    query.addFacetField(INDEX_TYPE_FIELD_NAME);
    query.setParam("hl", "off");
    QueryResponse rsp = solrServer.query(query);
    // Counts per __type value. setRows(0) means only facet counts come back, not documents.
    FacetField ff = rsp.getFacetField(INDEX_TYPE_FIELD_NAME);
    List<FacetField.Count> list = ff.getValues();
    for (FacetField.Count c : list) {
      if(LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("type \"%s\": %s%n", c.getName(), c.getCount()));
      }
      resultMap.put(c.getName(), c.getCount());
    }
    return resultMap;
  }
  
  /**
   * Invokes SolrJ's ping() method.
   * @return
   * @throws Exception 
   */
  public Map<String, Object> ping() throws Exception {
	  
    checkForEnabledAndNullSolrServerObjects("Search is not available. Ping failed.", true, false);
    // Without a server there is nothing to ping; isAvailable reports the null as unavailable.
    if(solrServer == null) {
      return null;
    }

    Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
    SolrPingResponse pingResponse = solrServer.ping();
    
    if(LOGGER.isDebugEnabled()) {
      String format="Solr ping() returned status %d in %d millis (QTime: %d)";
      if(LOGGER.isTraceEnabled()) {
        format = format + "; response: %s";
        LOGGER.trace(String.format(format, pingResponse.getStatus(), pingResponse.getElapsedTime(), pingResponse.getQTime(), pingResponse.getResponse()));
      } else {
        LOGGER.debug(String.format(format, pingResponse.getStatus(), pingResponse.getElapsedTime(), pingResponse.getQTime()));
      }
    }
    NamedList<Object> response = pingResponse.getResponse();
    // Copies every entry of Solr's ping response. An empty response still returns an empty,
    // non-null map, and isAvailable treats that as available.
    for (Iterator<Map.Entry<String, Object>> iter = response.iterator(); iter.hasNext();) {
      Map.Entry<String,Object> entry = iter.next();
      resultMap.put(entry.getKey(), entry.getValue());
    }
    return resultMap;
  }
  
  /**
   * Does a getById request to the real time getter of Solr, for the items
   * that match the passed-in set of item IDs, and returns the results.
   * @param idSet
   * @return
   * @throws Exception 
   */
  private Map<String, Object> queryByIdSet(Set<String> idSet) throws Exception {

    checkForEnabledAndNullSolrServerObjects("Search is not available.  Please contact the administrator.", true, true);

    // Ids are joined with commas, so an id containing a comma would be split into two by the /get
    // handler.
    String joinedString = StringUtils.join(idSet, ',');
        
    SolrQuery query = new SolrQuery();
    query.setRequestHandler("/get");
    query.set("ids",joinedString);
    // POST is used because the joined id list can be too long for a URL.
    QueryResponse rsp = solrServer.query(query,SolrRequest.METHOD.POST);// using a POST because id list can be pretty big in length
    SolrDocumentList docs = rsp.getResults();
    Map<String, Object> existingItemIdToItemMap = new HashMap<String, Object>();
    for (SolrDocument doc: docs) {
       String id = (String)doc.get(INDEX_ID_FIELD_NAME);
       Map<String,Object> item = new HashMap<String,Object>();
       for (Map.Entry<String,Object> e: doc.entrySet()) {
         String key = e.getKey();
         // Undoes the typed-name prefixes added at load time (__boolean_ is 10 characters, __date_
         // and __long_ are 7, __double_ is 9). Merged items therefore carry the configured names.
         // __date_createDate becomes createDate; other "__" keys such as __id are left as they
         // are.
         if (key.startsWith("__")) {
           if (key.startsWith("__boolean_"))
             key = key.substring(10);
           else if (key.startsWith("__date_"))
             key = key.substring(7);
           else if (key.startsWith("__long_"))
             key = key.substring(7);
           else if (key.startsWith("__double_"))
             key = key.substring(9);
         }
         item.put(key, e.getValue());
       }
       existingItemIdToItemMap.put(id, item);
    }

    return existingItemIdToItemMap;
  }
  
  /**
   * Returns a document type config Map, or null if the document type name is not found.
   * @param documentTypeName
   * @return
   */
  public Map<String,Object> getDocumentTypeConfigByName(String documentTypeName) {
    List<Map<String, Object>> documentTypesList = (List<Map<String, Object>>) config.get("document_types");
    for(Map<String,Object> documentTypeConfig: documentTypesList) {
      String configDocumentTypeName = (String)documentTypeConfig.get("document_type_name");
       // Returns a read-only view; changes to the underlying map still show through.
       if (configDocumentTypeName.equals(documentTypeName)) {
         return Collections.unmodifiableMap(documentTypeConfig);
       }
    }
    return null;
  }
  
  /**
   * Helper method that retrieves the configured search engine URL.
   * @return
   */
  private String getSearchEngineUrl() {
    Map m = (Map)this.config.get("search_engine");
    if (m == null) {
       return null; 
    }
    return (String)m.get("url");
    
  }

  // To enable multiple collection construction
  private String getSearchCollection() {
    Map m = (Map)this.config.get("search_engine");
    if (m == null) {
       return null; 
    }
    return (String)m.get("collection");
    
  }

  /**
   * Helper method that retrieves the proper search engine url to
   * access the SearchMetadata collection (index).
   * @return
   */
  private String getSearchEngineMetadataUrl() {
    String searchEngineUrl = getSearchEngineUrl();
    if(searchEngineUrl.contains("/")) {
    	int idx = searchEngineUrl.lastIndexOf("/");
    	return searchEngineUrl.substring(0, idx) + "/SearchMetadata";
    } else {
    	// For a ZooKeeper address the same ensemble is used, and the collection is picked by the
    	// default collection set in getSolrServer.
    	return searchEngineUrl;
    }
  }

  /**
   * Deprecated method kept for compatibility with older clients.
   * @deprecated use {@link #clearIndex()}
   * @throws Exception
   */
  @Deprecated
  public void clearindex() throws Exception {
	clearIndex();
  }

  /**
   * Provides a way to clear (delete all items from) the index.  Normally
   * this will not be used as it is very dangerous, but it is provided so
   * that a developer can clear the existing index and do a
   * fresh bulk load of items.
   *
   * @throws Exception
   */
  public void clearIndex() throws Exception {

    checkForEnabledAndNullSolrServerObjects("Search is not available.  Please contact the administrator.", true, true);

    // Deletes every document in the main collection and commits at once.
    UpdateResponse ur = solrServer.deleteByQuery("*:*");
    LOGGER.debug("delete response: " + ur);
    ur = solrServer.commit();
    LOGGER.debug("commit response: " + ur);
    LOGGER.debug("finished deleting.\n");
  }
  
  /**
   * Takes pending Solr additions/updates/deletes and puts them into effect
   * immediately.
   * @throws Exception
   */
  public void forceCommit() throws Exception {
	  
    checkForEnabledAndNullSolrServerObjects("Search is not available.  Please contact the administrator.", true, true);
    UpdateResponse ur = solrServer.commit();
    LOGGER.debug("force commit response: " + ur);
  }
  
  /**
   * From a list of items, build a Map whose:
   *  keys are document type names
   *  values are lists of items of the type name in the key
   * @param itemList
   * @param keepOnlyDocTypeName - If not null, then only add items of this document
   *   type name to the map.  If null, then add items of all discovered document
   *   type names.
   * @return
   */
  private Map<String, List<Object>> buildMapByType(List<Map<String, Object>> itemList,
      String keepOnlyDocTypeName) {

    if (itemList == null) {
      throw new NullPointerException("parameter 'itemList' may not be null");
    }

    Map<String,List<Object>> documentTypeNameToItemlistMap = new HashMap<String,List<Object>>();
    
    // Build the initial map, one that contains the document type names
    // mapped to an empty list.  For each entry in this map, a list of
    // items will be added during the next step.
    List<Map<String, Object>> documentTypesList = (List<Map<String, Object>>) config.get("document_types");
    for(Map<String,Object> documentTypeConfig: documentTypesList) {
      String documentTypeName = (String)documentTypeConfig.get("document_type_name");
      // Every configured type gets a list, including ones that end up empty. addUpdate skips those
      // empty lists.
      documentTypeNameToItemlistMap.put(documentTypeName, new ArrayList<Object>());
    }
    
    // Add items to each list, so that each "subList" contains just items of
    // a particular type. The tests (for document type) that we must run
    // for each item are in the map typeDiscriminatorMap.
    for( Map<String,Object> item: itemList ) {
      
      // Go through each top-level key in the Map typeDiscriminatorMap.
      boolean documentTypeDeterminationSuccessful = false;
      for(String tdFieldName: typeDiscriminatorMap.keySet()) {
        
        Object itemTdFieldValueObj = item.get(tdFieldName);
        if(itemTdFieldValueObj == null) {
          continue;
        }
        // Values are compared as strings, so a numeric 5 in the item matches a configured value
        // "5".
        String itemTdFieldValue = itemTdFieldValueObj.toString();
        
        Map<String,String> tdFieldValueToDocumentTypeNameMap = this.typeDiscriminatorMap.get(tdFieldName);
        String documentTypeName = tdFieldValueToDocumentTypeNameMap.get(itemTdFieldValue);
        if(documentTypeName == null) {
          // Not found, continue on to next entry in typeDiscriminatorMap;
          // in other words, the current item does not contain the current
          // td field and its matching value.
          continue;
        } 
        
        // If we get to this point, then, based on the combination of
        // (a) the value of the td field in the item we're looking at
        // now and (b) the particular typeDiscriminatorMap entry in the
        // outer Map we're looking at now, we can determine the document
        // type name of the item.  So, add an entry to the map
        // documentTypeNameToItemlistMap which points back to this item.
        documentTypeDeterminationSuccessful = true;
        // The loop stops only when an item is kept. An item excluded by keepOnlyDocTypeName still
        // counts as classified, but the loop goes on checking the other discriminator fields.
        if((keepOnlyDocTypeName == null) || (documentTypeName.equals(keepOnlyDocTypeName))) {
          List<Object> list = documentTypeNameToItemlistMap.get(documentTypeName);
          list.add(item);
          // Break out of the loop over typeDiscriminatorMap
          break;
        }
      } // end of loop over typeDiscriminatorMap
      
      if(!documentTypeDeterminationSuccessful) {
        LOGGER.info("Unable to associate an item with a document type, please be "
          + "sure that the <type_discriminator_field_name> and <type_discriminator_field_value> "
          + "are present and correct in the search config xml.");
        if(LOGGER.isDebugEnabled()) {
          LOGGER.debug("The item was: " + item);
        }
      }
    }
    return documentTypeNameToItemlistMap;
  }

  /**
   * Takes an array of items, and 'replaces' them in the index.
   * In other words, add each item into the index, replacing
   * any existing items with the same ID, else just add normally
   * if the item wasn't already found in the index.
   *
   * @param itemList
   * @return
   * @throws Exception
   */
  public Map<String, Object> addReplace(List<Map<String, Object>> itemList)
    throws Exception {
      return addUpdate(itemList, null, false);
  }

  /**
   * Takes an array of items, and 'replaces' them in the index, but only
   * do this for one particular type of document.
   * In other words, add each item into the index, replacing
   * any existing items with the same ID, else just add normally
   * if the item wasn't already found in the index.
   *
   * @param itemList
   * @param keepOnlyDocTypeName - Only perform this operation for items
   *   of this particular document type.  Other types are skipped.
   * @return
   * @throws Exception
   */
  public Map<String, Object> addReplace(List<Map<String, Object>> itemList, String keepOnlyDocTypeName)
    throws Exception {
      return addUpdate(itemList, keepOnlyDocTypeName, false);
  }
  
  /**
   * Takes an array of items, and updates them in the index.
   * The existing items are looked up in the index in one batch per
   * document type, by their unique ids.  An item that does NOT exist in
   * the index is added as is; for an item that does exist, the incoming
   * values are merged into the existing item (a null value removes the
   * field) and the result is re-indexed.
   *
   * @param itemList
   * @return
   * @throws Exception
   */
  public Map<String, Object> addUpdate(List<Map<String, Object>> itemList)
    throws Exception {
      return addUpdate(itemList, null, true);
  }
  
  /**
   * Takes an array of items, and updates them in the index, but only
   * do this for one particular type of document.
   * The existing items are looked up in the index in one batch per
   * document type, by their unique ids.  An item that does NOT exist in
   * the index is added as is; for an item that does exist, the incoming
   * values are merged into the existing item (a null value removes the
   * field) and the result is re-indexed.
   *
   * @param itemList
   * @param keepOnlyDocTypeName - Only perform this operation for items
   *   of this particular document type.  Other types are skipped.
   * @return
   * @throws Exception
   */
  public Map<String, Object> addUpdate(List<Map<String, Object>> itemList, String keepOnlyDocTypeName)
    throws Exception {
      return addUpdate(itemList, keepOnlyDocTypeName, true);
  }

  /**
   * This is the workhorse method that does all of the other add/update types
   * of operations.
   * @param itemList
   * @param keepOnlyDocTypeName - if not null, then only add/update this document
   *   type name and do not touch any other document types that may be referred
   *   to in itemList.  The default would be to add/update any and all document
   *   type names.
   * @param update
   * @return
   * @throws Exception
   */
  private Map<String, Object> addUpdate(List<Map<String, Object>> itemList,
      String keepOnlyDocTypeName, boolean update) throws Exception {

    checkForEnabledAndNullSolrServerObjects("Search is not available.  Please contact the administrator.", true, true);

    if (itemList == null) {
      throw new NullPointerException("parameter 'itemList' may not be null");
    }
  
    //First, build up a map of lists, such that each key in the
    // map is a document type name, and for that key, the map will contain a list of items
    // that are of the type found in that key.
    Map<String,List<Object>> documentTypeNameToItemlistMap = this.buildMapByType(itemList, keepOnlyDocTypeName);   
      
    // Now process each item type found in the previous step.
    int numItemsIndexed = 0;
    for( String documentTypeName: documentTypeNameToItemlistMap.keySet() ) {
      
      Indexer indexer = this.documentTypeNameToIndexerMap.get(documentTypeName);
      // Types whose indexer class failed to load or does not implement Indexer have no entry, so
      // their items are silently dropped here.
      if (indexer == null) {
        continue;
      }
      
      List<Object> itemsOfASingleType = documentTypeNameToItemlistMap.get(documentTypeName);
      // Do nothing with document type names that we did not find any items for.
      if((itemsOfASingleType == null) || (itemsOfASingleType.size() == 0)) {
        continue; 
      }

      Map<String, Object> documentTypeConfig = getDocumentTypeConfigByName(documentTypeName);    
      String uniqueIdFieldName = (String)documentTypeConfig.get("unique_id_field");
      String uniqueIdFieldPrefix = (String)documentTypeConfig.get("unique_id_prefix");
      
      Map<String,Map<String,Object>> itemIdToItemMap = new LinkedHashMap<String,Map<String,Object>>();
      for (Object itemObject: itemsOfASingleType) {
        Map<String,Object> item = (Map<String,Object>)itemObject;
            
        Object uniqueIdFieldValue = item.get(uniqueIdFieldName);
        if(uniqueIdFieldValue == null) {
          LOGGER.warn("Unique id field " + uniqueIdFieldName + " not present in this item, so cannot add or update it.  Skipping "
            + "to the next item.  The item was: " + item);
          continue;
        }
        
        String uniqueIdFieldValueAsString = uniqueIdFieldValue.toString();
        // The prefix keeps ids of different document types apart in one index. Prefix "CASE-" with
        // value 42 gives id CASE-42. Ids are the keys of a LinkedHashMap, so a later item with the
        // same id replaces an earlier one while keeping its original position.
        String id = uniqueIdFieldPrefix + uniqueIdFieldValueAsString;
        itemIdToItemMap.put(id, item);
      }
            
      // We have a Map of all the itemIDs and the incoming items
      // build a set of existing itemIds and the actual items present in the index.
      Map<String,Object> existingItemIdToItemMap;
      if(update) {
        // In replace mode no lookup is done, so every incoming item is indexed as sent.
        existingItemIdToItemMap = queryByIdSet(itemIdToItemMap.keySet());
      } else {
        existingItemIdToItemMap = new HashMap<String,Object>();
      }

      List items = new ArrayList();
      for (String incomingId: itemIdToItemMap.keySet()) {
        Map<String,Object> existingItem = (Map<String,Object>)existingItemIdToItemMap.get(incomingId);
        Map<String,Object> incomingItem = itemIdToItemMap.get(incomingId);
        if (existingItem == null) {
          items.add(incomingItem);
        }
        else {
          // We cannot just put all the incoming keys and values into the existing item;
          // this would preserve empty values that are incoming.  If we get a null, we
          // remove that key from the existing item Map.
          for(String updateFieldName: incomingItem.keySet()) {
            Object updateFieldValue = incomingItem.get(updateFieldName);
            if(updateFieldValue == null) {        
              // A null incoming value deletes the field from the merged item. A non-null value
              // overwrites it. Fields absent from the incoming item are kept from the index.
              existingItem.remove(updateFieldName);    
            } else {
              existingItem.put(updateFieldName, updateFieldValue);
            }
          }
          items.add(existingItem);
        }
      }

      if (items.size() > 0) {
        LOGGER.debug( "about to invoke indexer.index() passing in " + items.size() + " items" );
        numItemsIndexed += indexer.index( items, solrServer );
        LOGGER.debug( "finished indexer.index(), numItemsIndexed is now = " + numItemsIndexed );
      }
      
    }
    
    Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
    resultMap.put(NUMBER_OF_ITEMS_RECEIVED_KEY, itemList.size());
    resultMap.put(NUMBER_OF_ITEMS_INDEXED_KEY, numItemsIndexed);
    // Counts every received item that was not indexed. This includes items with no matching
    // document type, items filtered out by keepOnlyDocTypeName, items without a unique id,
    // duplicates collapsed by id, and types whose Indexer could not be created.
    resultMap.put(NUMBER_OF_ITEMS_NOT_INDEXED_KEY, itemList.size() - numItemsIndexed);
    return resultMap;
  }


  /**
   * Takes a json message that consists of an array of items, each item will be 'replaced'
   * in the index. In other words, each item will be added, and if
   * an item with the same ID is already in the index, it will be
   * replaced.
   *
   * @param jsonMessage - A json string that consists of an array of items.
   * The input String must contain a JsonArray which itself contains JsonObject elements.
   * @return
   * @throws Exception
   */
  public Map<String, Object> addReplace(String jsonMessage)
      throws Exception {
    return addUpdate(jsonMessage, false);
  }

  /**
   * Takes a json message that consists of an array of items, each item will be 'updated'
   * in the index.  The existing items are looked up in the index in one batch per
   * document type, by their unique ids.  An item that does NOT exist in
   * the index is added as is; for an item that does exist, the incoming
   * values are merged into the existing item (a null value removes the
   * field) and the result is re-indexed.
   * @param jsonMessage - A json string that consists of an array of items.
   * The input String must contain a JsonArray which itself contains JsonObject elements.
   * @return
   * @throws Exception
   */
  public Map<String, Object> addUpdate(String jsonMessage)
      throws Exception {
    return addUpdate(jsonMessage, true);
  }

  /**
   * Workhorse method that bulk loads data that is passed to it in the form of JSON.
   * @param jsonMessage - A json string that consists of an array of items. The input String must contain a JsonArray which itself contains JsonObject elements.
   * @param update - true means perform updates, false means replace/add 
   * @return Map<String, Object>
   * @throws Exception
   */
  private Map<String, Object> addUpdate(String jsonMessage, boolean update) throws Exception {

    if(jsonMessage == null) {
      throw new NullPointerException("parameter 'jsonMessage' may not be null");
    }
    LOGGER.debug("entering addUpdate() with param jsonMessage length " + jsonMessage.length() + " and update=" + update);
    
    JsonElement rootElement = new JsonParser().parse(jsonMessage);
    if(!rootElement.isJsonArray()) {
      throw new IllegalArgumentException("parameter 'jsonMessage' must contain a json array");
    }
    JsonArray itemsJsonArray = rootElement.getAsJsonArray();
    // An empty array is rejected here instead of producing a zero-item result.
    if(itemsJsonArray.size() == 0) {
      throw new IllegalArgumentException("parameter 'jsonMessage' must contain a json array with length greater than 0");
    }
    List<Map<String,Object>> itemList = SearchJsonParser.jsonArrayToList(itemsJsonArray);

    return addUpdate(itemList, null, update);
  }
  
  /**
   * Deprecated method kept for compatibility with older clients.
   * @deprecated use {@link #isAvailable()}
   * @throws Exception
   */
  @Deprecated
  public boolean isavailable() throws Exception {
	 return isAvailable( );
  }
  
  /**
   * Returns true if search is available.
   * This means that we have some basic configuration, and that
   * we can successfully use the search engine (Solr).
   * In particular, the following things will be checked:
   *   If the config is empty, return false.
   *   If the config does not have a document_types key, return false.
   *   If the value of the document_types key is an empty list, return false.
   *   If the Solr ping() call returns null, return false.
   *   
   * @return
   * @throws Exception if there is a Solr-oriented exception (SolrServerException or IOException) 
   */
  public boolean isAvailable() throws Exception {
    if(config == null) {
      return false;
    }
    if(config.size() == 0) {
      return false;
    }
    Object documentTypesObject = config.get("document_types");
    if(documentTypesObject == null) {
      return false;
    }
    if(!(documentTypesObject instanceof List)) {
      return false;
    }
    List documentTypesList = (List)documentTypesObject;
    if(documentTypesList.size() == 0) {
      return false;
    }
    try {
      Map<String,Object> pingResults = ping();
      if(pingResults == null) {
        return false; 
      } else {
        return true;
      }
    } catch(Exception e) {
      // Log the exception, then re-throw it so that the caller can
      // take the time to figure out how to handle it.
      LOGGER.error(e, e);
      LOGGER.info("Re-throwing Exception...");
      // Ping failures propagate to the caller. Only a null ping result maps to false.
      throw e;
    }
  }
  
  /**
   * Works through all of the document types, and submits a background
   * bulk loading task for every declared data source of every document
   * type, then refreshes the tracking entries.
   *
   * @param request
   * @throws Exception if no data sources are declared or a task could not be submitted
   */
  public void bulkLoadAll(HttpServletRequest request) throws Exception {

    checkForEnabledAndNullSolrServerObjects("Search is not available.  Please contact the administrator.", true, true);

    // Gather up a list of all the data sources.
    Map<DataSourceBean,String> dataSourceToDocumentTypeNameMap = new LinkedHashMap<DataSourceBean,String>();
    Map<DataSourceBean,Integer> dataSourceToIndexMap = new LinkedHashMap<DataSourceBean,Integer>();    
    List<Map<String,Object>> documentTypesList = (List<Map<String,Object>>)this.config.get("document_types");
    for(Map<String,Object> documentTypeConfig: documentTypesList) {
      List<Map<String,String>> dataSourcesList = (List<Map<String,String>>)documentTypeConfig.get("data_sources");
      if((dataSourcesList == null) || (dataSourcesList.size() == 0)) {
        continue; 
      }
      for(int i = 0; i < dataSourcesList.size(); i++) {
        Map<String,String> dataSourceMap = dataSourcesList.get(i);
                
        DataSourceBean dsb = new DataSourceBean(
          dataSourceMap.get("fetcher_class"),
          dataSourceMap.get("items_property"),
          dataSourceMap.get("pull_url"),
          dataSourceMap.get("append_cas_ticket"),
          dataSourceMap.get("debug_disable_paging")
        );
        
        String documentTypeName = (String)documentTypeConfig.get("document_type_name");
        
        // Two maps keep each data source's type name and its zero-based position within that type.
        // Submission order follows the config.
        dataSourceToDocumentTypeNameMap.put(dsb, documentTypeName);
        dataSourceToIndexMap.put(dsb, i);
      }
    }
    if(dataSourceToDocumentTypeNameMap.size() == 0) {
      throw new Exception("None of the document types contain any data source declarations; cannot submit "
          + "any bulk loading tasks.");
    }
      
    TaskLauncherSingleton tls = TaskLauncherSingleton.getInstance();
    for(DataSourceBean dataSourceBean: dataSourceToDocumentTypeNameMap.keySet()) {
      String documentTypeName = dataSourceToDocumentTypeNameMap.get(dataSourceBean);
      int dataSourceIndex = dataSourceToIndexMap.get(dataSourceBean).intValue();
      boolean success = tls.submitTask(this, documentTypeName, dataSourceIndex, request, false);
      if(!success) {
        throw new Exception("Failed to create a background task for bulk loading document type " + documentTypeName
            + ", data source index (zero based) " + dataSourceIndex);
      }
    }
    
    // Tracking is refreshed only after every task was submitted. A failed submission throws before
    // this runs.
    cleanupAndCreateTrackingEntries();
  }
  
  /**
   * Submits a background bulk loading task for every data source of the
   * given document type, then refreshes the tracking entries.
   *
   * @param request
   * @param documentTypeName - The document type to load.
   * @throws Exception if the document type is unknown, has no data sources,
   *   or a task could not be submitted
   */
  public void bulkLoad(HttpServletRequest request, String documentTypeName) throws Exception {

    checkForEnabledAndNullSolrServerObjects("Search is not available.  Please contact the administrator.", true, true);

    // Gather up a list of all the data sources.
    Map<String,Object> documentTypeConfig = getDocumentTypeConfigByName(documentTypeName);
    
    if(documentTypeConfig == null) {
      throw new Exception("Document type " + documentTypeName + " not found in search config, cannot bulk load items of this document type.");
    }
              
    TaskLauncherSingleton tls = TaskLauncherSingleton.getInstance();
    
    List<Map<String,String>> dataSourcesList = (List<Map<String,String>>)documentTypeConfig.get("data_sources");
    if((dataSourcesList == null) || (dataSourcesList.size() == 0)) {
      throw new Exception("Document type " + documentTypeName + " has no declared data sources, cannot bulk load items of this document type.");
    }
    
    for(int i = 0; i < dataSourcesList.size(); i++) {
      boolean success = tls.submitTask(this, documentTypeName, i, request, true);
      if(!success) {
        throw new Exception("Failed to create a background task for bulk loading document type " 
            + documentTypeName + ", data source index (zero based) " + i);
      }
    }
    
    cleanupAndCreateTrackingEntries();
  }
  
  /**
   * Adds (or replaces, as the id is made of host, document type name and
   * data source index) the tracking entry for the given task in the
   * SearchMetadata collection.  No special handling
   * is done if the addition fails; just a warning log message
   * will be written.
   * @param fit
   */
  void addOrReplaceTrackingEntry(FetchAndIndexTask fit) {

    SolrInputDocument solrDoc = buildTrackingEntrySolrInputDoc(fit);

    try {  
    	checkForEnabledAndNullSolrServerObjects("SearchMetadata collection is not available.  Please contact the administrator if you need it.", true, false);
    	if(solrServerSearchMetadata == null) {
          return;
    	}
    	UpdateResponse ur = solrServerSearchMetadata.add(solrDoc);
        LOGGER.debug("add response: " + ur);
        ur = solrServerSearchMetadata.commit();
        LOGGER.debug("commit response: " + ur);
    } catch(Exception e) {
      LOGGER.warn("Could not add/replace an item in the SearchMetadata index; "
          + "background task tracking will not be available.  "
          + "Exception was: " + e);
    }
  }
  
  /**
   * Query the SearchMetadata collection and return all entries (documents).
   * If the query fails, this will return null.
   * @return 
   */
  List<Map<String,String>> queryTrackingEntries() {

    SolrQuery query = new SolrQuery();
    query.setQuery("*:*");
    QueryResponse rsp = null;
    try {
    	checkForEnabledAndNullSolrServerObjects("SearchMetadata collection is not available.  Please contact the administrator if you need it.", true, false);
    	// The null return is the "tracking unavailable" signal shared with the failure branch
    	// below.
    	if(solrServerSearchMetadata == null) return null;
        rsp = solrServerSearchMetadata.query(query);
    } catch(Exception e) {
      LOGGER.warn("Could not query the SearchMetadata index; no background task tracking available.  "
          + "Exception was: " + e);
      return null;
    }
    SolrDocumentList docs = rsp.getResults();
    List<Map<String,String>> result = new ArrayList<Map<String,String>>();
    for (SolrDocument doc: docs) {
      Map<String,String> oneDocMap = new LinkedHashMap<String,String>();
      Collection<String> fieldNames = doc.getFieldNames();
      for(String fieldName: fieldNames) {
        Object fieldValue = doc.getFirstValue(fieldName);
        // Only String values are copied. Fields stored with another type are left out of the
        // returned map, and multi-valued fields contribute only their first value.
        if(fieldValue instanceof String) {
          oneDocMap.put(fieldName, (String)fieldValue);
        } 
      }
      result.add(oneDocMap);
    }
    return result;
  }
  
  /**
     * Removes the old tracking records of this host from the SearchMetadata
     * collection, and then creates new records for all currently submitted
     * tasks.  No special handling is done if a step fails; just a warning
     * log message is written.
   */
  void cleanupAndCreateTrackingEntries() {
	 	 
	  try {
		  checkForEnabledAndNullSolrServerObjects("SearchMetadata collection is not available.  Please contact the administrator if you need it.", true, false);
		  if(solrServerSearchMetadata == null) return;
		  // Only this JVM's records are removed. Records of other hosts in the same SearchMetadata
		  // collection stay.
		  UpdateResponse ur = solrServerSearchMetadata.deleteByQuery("host:" + ClientUtils.escapeQueryChars(hostnameAndIpAddress));
		  LOGGER.debug("delete response: " + ur);
	  } catch(Exception e) {
		  LOGGER.warn("Could not remove items from the SearchMetadata index; background task tracking will not be available.  "
				  + "Exception was: " + e);
	  }
	  
    // The entries are rebuilt from every task currently held by the launcher, not only those
    // submitted by this call.
    Map<Future, FetchAndIndexTask> submittedTasksMap = TaskLauncherSingleton.getInstance().getSubmittedTasksMap();
    List<SolrInputDocument> solrDocList = new ArrayList<SolrInputDocument>();
    for(FetchAndIndexTask fit: submittedTasksMap.values()) {
      SolrInputDocument solrDoc = buildTrackingEntrySolrInputDoc(fit);
      solrDocList.add(solrDoc);
    }

    if(solrDocList.size() > 0) {
    	try {
    		checkForEnabledAndNullSolrServerObjects("SearchMetadata collection is not available.  Please contact the administrator if you need it.", true, false);
    		if(solrServerSearchMetadata == null) return;
    		UpdateResponse ur = solrServerSearchMetadata.add(solrDocList);
    		LOGGER.debug("add response: " + ur);
    	} catch(Exception e) {
    		LOGGER.warn("Could not add to the SearchMetadata index; background task tracking will not be available.  "
    				+ "Exception was: " + e);
    	}
    }

    try {  
    	checkForEnabledAndNullSolrServerObjects("SearchMetadata collection is not available.  Please contact the administrator if you need it.", true, false);
    	if(solrServerSearchMetadata == null) return;
    	UpdateResponse ur = solrServerSearchMetadata.commit();
    	LOGGER.debug("commit response: " + ur);
    } catch(Exception e) {
      LOGGER.warn("Could not commit changes to the SearchMetadata index; background task tracking will not be available.  "
          + "Exception was: " + e);
    }
  }
 
  /**
   * Create a solr connection object for the SearchMetadata collection
   * @return
   * @throws Exception
   */
  private SolrServer getSolrServerSearchMetadata() throws Exception {
    return getSolrServer(getSearchEngineMetadataUrl(), "SearchMetadata");
  }
  
  /**
   * Create a solr url connection object
   * @param url - URL of the solr server, or the ZooKeeper ensemble address
   * @param collection - default collection when connecting through ZooKeeper
   * @return
   * @throws Exception
   */
  private SolrServer getSolrServer(String url, String collection) throws Exception {
	  
	  SolrServer ss = null; 
	  int connectionTimeout = 3000;	  

      //Search is not available so exit block.
      if(!Search.firstSearchActionPerformed) return ss;
      
      //Search is not available so exit block.
      if(!url.contains("/") && !url.contains(":")) return ss;

      // A "/" marks a plain Solr URL. Anything else reaching here (host:port) is taken as a
      // ZooKeeper ensemble address.
      if(url.contains("/")) {
        try {
          //this is a URL for plain vanilla solr
          LBHttpSolrServer hss = new LBHttpSolrServer(new String[]{ url });
          hss.setConnectionTimeout(connectionTimeout);
          hss.setRequestWriter(new BinaryRequestWriter());
          httpClient = hss.getHttpClient();
          ss = hss;
        } catch(Exception e) {
          ss = null;
          String message = "Solr is not available at [" + url + "]";
          LOGGER.error(message, e);
          throw new Exception( message );
        }
      } else {
        try {
          //this is a ZooKeeper ensemble connection
          CloudSolrServer css = new CloudSolrServer(url);
          css.setZkConnectTimeout(connectionTimeout);
          css.setRequestWriter(new BinaryRequestWriter());
          css.setDefaultCollection(collection);
          css.getLbServer().setConnectionTimeout(connectionTimeout);
          css.getLbServer().setRequestWriter(new BinaryRequestWriter());
          ss = css;
          // Get the collection - not for search metadata index.
          if(collection.compareToIgnoreCase("SearchMetadata") != 0
            && updateZooKeeperLiveNodes(url, collection, 0) == false) {
            String message = "Problem with ZooKeeper communication.";
            LOGGER.error(message);
            throw new Exception(message);
          }
          // httpClient is overwritten by every successful getSolrServer call, so it belongs to
          // whichever connection was created last. query() sends its raw GET through it.
          httpClient = css.getLbServer().getHttpClient();
        } catch(Exception e) {
          ss = null;
          String message = "Problem with ZooKeeper communication at [" + url + "]";
          LOGGER.error(message, e);
          throw new Exception( message );
        }
      }
    
    return ss;
  }
  
  /**
     * Private helper method that joins elements in a collection into one string.
     * @param data A (or any) collection of strings.
     * @param separator The string that will separate one entry from another when
     * concatinating the elements into one string.
     * @return The string computed.
     */
  private  String join(Collection<String> data, String separator) {

    // Build an iterator over the submitted data structure.
    Iterator<String> iter = data.iterator();
    StringBuilder sb = new StringBuilder();
    
    // Get the first element, if any.
    if (iter.hasNext()) {
      sb.append(iter.next());

      // Process any remaining elements...
      while(iter.hasNext())
        sb.append(separator).append(iter.next());
    }

    return sb.toString();
  }
  
  /**
   * 
   * Collects the field names that are referenced as {fieldName} in the text of
   * the given element or any of its descendants, so that they are requested
   * from the solr server while querying.
   *
   * @param element - Every field representation is searched for characters found between { and } .
   */
   
  private void flSetFieldsFromElement(Element element) 
  {	  
      Iterator it = element.getDescendants();
      while(it.hasNext()) {
        Object o = it.next();
        if( o instanceof Element ) {
          String text = ((Element)o).getText();
          if ( text.contains("{") && text.contains("}") ) {
              // Non-greedy and without whitespace, so "{a}-{b}" yields a and b separately, while
              // "{a b}" yields nothing.
              Pattern pattern = Pattern.compile("\\{\\S+?\\}"); 
              Matcher matcher =
                      pattern.matcher(text);
              while (matcher.find()){
                      // Drops the surrounding braces: "{caseId}" adds caseId to
                      // flSetPreTranslation.
                      String group = ( matcher.group().substring(1,(matcher.group().length() - 1)) );
                      flSetPreTranslation.add(group);                      
              } 
          }
        }
      }
	} 
 
   /**
   * Marks that a first search action was performed and creates
   * the solr server objects [solrServer, solrServerSearchMetadata] if they are null.
   * 
   * If the search engine is still not available, the error message is logged
   * and, depending on doThrow, an exception is thrown.
   * 
   * @param errorMessage Error message to be logged or thrown
   * @param doLog Not consulted; the error message is always logged
   * @param doThrow Exception is performed depending on the value of the parameter
   */
   private void checkForEnabledAndNullSolrServerObjects(String errorMessage, boolean doLog, boolean doThrow) throws Exception {

  	 // Must be set before any getSolrServer call below, otherwise those calls would return null at
  	 // the firstSearchActionPerformed guard.
  	 Search.firstSearchActionPerformed = true;

       // The metadata connection is created before the main one. A failure here throws before
       // solrServer is attempted.
       if(Search.solrServerSearchMetadata == null) {
           Search.solrServerSearchMetadata = getSolrServerSearchMetadata();
       }
       
	   if(Search.solrServer == null) {
		   Search.solrServer = getSolrServer(getSearchEngineUrl(),getSearchCollection());
	   }

	   // The error is logged whenever solrServer is still null; doLog is not consulted. Without
	   // doThrow, the caller continues with a null solrServer and must cope with that itself.
	   if(Search.solrServer == null) {
		  LOGGER.error(errorMessage);
          if(doThrow) throw new Exception(errorMessage);   
	   }
   }

public void deleteAttachment(long attachmentId) throws Exception {
    checkForEnabledAndNullSolrServerObjects("Search is not available.  Please contact the administrator.", true, true);
    // The second argument is Solr's commitWithin in milliseconds, so the delete becomes visible
    // within 15 seconds without an explicit commit.
    solrServer.deleteByQuery("__type:ATTACHMENT AND __long_attachmentId:"+attachmentId, 15000);
    
  }
}
