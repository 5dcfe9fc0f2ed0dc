package com.ralnoro.fcs.search;

import com.ralnoro.svcs.attachments.client.AttachmentServiceInterface;
import com.ralnoro.svcs.comments.client.CommentServiceInterface;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import org.apache.log4j.Logger;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.SolrInputField;

/**
 * Implements some of the generic logic to transform pulled items into Solr documents and then get them into Solr.  Dependencies
 * for this object come from {@link #init}.
 * 
 */
abstract class Indexer {
    private static final Logger LOGGER = Logger.getLogger(Indexer.class);
    /**
     * This matches a trailing offset of the form "+HHMM" or "-HHMM", e.g. "-0500", so that a colon
     * can be inserted.
     */
    private final Pattern timezoneWithoutSeparatorPattern = Pattern.compile("([+-]\\d\\d)(\\d\\d)$");
    Map<String, Object> documentTypeConfig; //for the document type being indexed (folder/contentitem/et cetera)
    Map<String, Map<String,String>> fieldNameInToFieldConfigMap;
    AttachmentServiceInterface attachmentService;
    CommentServiceInterface commentService;

    abstract int index(List items, SolrServer solrServer) throws Exception;

    /**
     * This also reads this.documentTypeConfig, so init must assign that field before calling this
     * method.
     */
    private Map<String,Map<String,String>> createFieldNameInToFieldConfigMap(final Map<String, Object> documentTypeConfig) {
        final Map<String,Map<String,String>> result = new HashMap<String,Map<String,String>>();

        //get the list (not set) of the fields declared for this document type.
         List<Map<String, String>> fieldsList = (List) documentTypeConfig.get("fields");
        
        //if a security field is declared, add an element to the 'fieldsList' list to describe it.
        final String securityFieldName = (String) this.documentTypeConfig.get("security_field");
        if (securityFieldName != null) {
            // The synthetic security field maps the configured source field to "__groups" and
            // treats it as a string.
            final Map<String,String> securityMap = new HashMap(2);
            securityMap.put("name_in", securityFieldName);
            securityMap.put("name_out", "__groups");
            securityMap.put("datatype", "string");
            // The security entry is appended to the configured list itself, so the config map ends
            // up changed as well.
            fieldsList.add(securityMap);
        }


        for (Map<String,String> fieldMap : fieldsList) {
            //key each field definition by its "name_in".
            final String nameIn = fieldMap.get("name_in");
            if (nameIn == null)
                throw new IllegalStateException("Error, a field definition lacks a <name_in> element.  Exiting.");
            // If two fields share a name_in, the later definition replaces the earlier one.
            result.put(nameIn, fieldMap);
        }

        return result;
    }


    /**
     * Field order matters: documentTypeConfig must be set before the field map is built from it.
     */
    void init(final Map<String, Object> documentTypeConfig, final AttachmentServiceInterface attachmentService, final CommentServiceInterface commentService) {
        this.documentTypeConfig = documentTypeConfig;
        fieldNameInToFieldConfigMap = createFieldNameInToFieldConfigMap(documentTypeConfig);
        this.attachmentService = attachmentService;
        this.commentService = commentService;
    }


    private int numOfItemsIndexed = 0;
    int getNumOfItemsIndexed() {
        return this.numOfItemsIndexed;
    }
    void setNumOfItemsIndexed(final int numOfItemsIndexed) {
        this.numOfItemsIndexed = numOfItemsIndexed;
    }



    /**
     * Iterate through the list of items pulled from the web app, transforming them into Solr documents, and send them to
     * Solr.
     *
     * @param items the list of items to be indexed into Solr
     * @param solrServer the instance of the Solr Server-Side object
     * @return the number of items indexed
     * @see org.apache.solr.client.solrj.SolrServer
     * @throws Exception if anything goes wrong
     */
    int indexImpl(final List items, final SolrServer solrServer) throws Exception  {
        LOGGER.debug("entering indexImpl(), about to process this many items: " + items.size());
        final List<SolrInputDocument> solrDocList = new ArrayList<SolrInputDocument>();
        final String securityFieldName = (String) documentTypeConfig.get("security_field");


        for (final Object itemObj : items) {
            if (!(itemObj instanceof Map)) {
                throw new IllegalStateException("'items' list contains one or more objects that are not of type Map");
            }


            final SolrInputDocument solrDoc = new SolrInputDocument();
            final Map<String, Object> itemMap = (Map) itemObj;


            //if the item has both __groups and the security field, drop __groups.
            if (itemMap.containsKey("__groups") && itemMap.containsKey(securityFieldName))
                itemMap.remove("__groups");


            for (Map.Entry<String, Object> fieldNVPair : itemMap.entrySet()) {
                String key = fieldNVPair.getKey();


                //keys with a leading double underscore are application-internal fields.
                if (key.startsWith("__")) {
                    //__id and __type are set separately below, skip them here.
                    if (key.equals("__id") || key.equals("__type")) {
                        continue;
                    }
                    else if (key.equals("__groups")) {
                        //treat __groups as the security field.
                        key = securityFieldName;
                    }
                }


                //if the key is null (__groups without a security field), or not in our field config map
                //and not the security field name, then transferring it to the doc makes no sense.
                if (key == null || !fieldNameInToFieldConfigMap.containsKey(key) && !key.equals(securityFieldName)) {
                    continue;
                }


                final Object value = fieldNVPair.getValue();


                final List<Object> valuesList = new ArrayList<Object>();
                // A List value becomes several values of a multi-valued Solr field. Any other
                // value, including null, becomes a single value.
                if (value instanceof List) {
                    valuesList.addAll((List)value);
                } else {
                    valuesList.add(value);
                }


                //get our target fieldName (from name_out) and metadata (datatype)
                final Map<String,String> fieldConfig = fieldNameInToFieldConfigMap.get(key);


                for (Object valueAsObject : valuesList) {
                    //proceed with each value; a list indicates this is a multi-valued field.
                    String valueAsString = null;
                    Boolean valueAsBoolean = null;
                    Number valueAsNumber = null;
                    Date valueAsDate = null;
                    

                    if (valueAsObject instanceof String) {
                        valueAsString = ((String)valueAsObject).trim();
                    }
                    else if (valueAsObject instanceof Boolean) {
                        valueAsBoolean = (Boolean) valueAsObject;
                    }
                    else if (valueAsObject instanceof Number) {
                        valueAsNumber = (Number) valueAsObject;
                    }
                    else if (valueAsObject instanceof Date) {
                        valueAsDate = (Date) valueAsObject;
                    }


                    //add to solr doc, prefixing fieldName with appropriate indicator (e.g. __date_, __long_) as per datatype
                    final String nameOut = fieldConfig.get("name_out");
                    final String declaredDatatype = fieldConfig.get("datatype");


                    if (declaredDatatype.equals("string")) {
                        if (valueAsString != null) {
                            solrDoc.addField(nameOut, valueAsString);
                        } else if (valueAsObject != null) {
                            solrDoc.addField(nameOut, valueAsObject.toString());
                        } else {
                            // A null value is kept only for string fields; the other datatypes log
                            // it and skip it.
                            solrDoc.addField(nameOut, null); //don't skip fields that come back with null values, pass 'em along.
                        }
                    }
                    else if (declaredDatatype.equals("boolean")) {
                        if (valueAsBoolean != null) {
                            solrDoc.addField("__boolean_" + nameOut, valueAsBoolean);
                        } else if (valueAsString != null) {
                            // parseBoolean returns false for any string other than "true",
                            // ignoring case, so a typo indexes as false rather than being skipped.
                            solrDoc.addField("__boolean_" + nameOut, Boolean.parseBoolean(valueAsString));
                        } else {
                            LOGGER.warn("could not parse field named " + key + " with value " + valueAsObject + " into a boolean, skipping");
                        }
                    }
                    else if (declaredDatatype.equals("date")) {
                        Date date = null;


                        if (valueAsDate != null) {
                            date = valueAsDate;
                        } else if (valueAsString != null) {
                            date = convert(valueAsString);
                        }


                        if (date != null) {
                            solrDoc.addField("__date_" + nameOut, date);
                        }
                        else {
                            LOGGER.warn("could not parse field named " + key + " with value " + valueAsObject + " into a date, skipping");
                        }
                    }
                    else if (declaredDatatype.equals("long")) {
                        if (valueAsNumber != null) {
                            final Long valueAsLong = valueAsNumber.longValue();
                            solrDoc.addField("__long_" + nameOut, valueAsLong);
                        }

                        else if (valueAsString != null) {
                            try {
                                final Long valueAsLong = Long.parseLong(valueAsString);
                                solrDoc.addField("__long_" + nameOut, valueAsLong);
                            }
                            catch (NumberFormatException nfe) {
                                LOGGER.warn("could not parse field named " + key + " with value " + valueAsObject + " into a long, skipping");
                            }
                        }
                        else {
                            LOGGER.warn("could not parse field named " + key + " with value " + valueAsObject + " into a long, skipping");
                        }
                    }
                    else if (declaredDatatype.equals("double")) {
                        if (valueAsNumber != null) {
                            final Double valueAsDouble = valueAsNumber.doubleValue();
                            solrDoc.addField("__double_" + nameOut, valueAsDouble);
                        }

                        else if (valueAsString != null) {
                            try {
                                final Double valueAsDouble = Double.parseDouble(valueAsString);
                                solrDoc.addField("__double_" + nameOut, valueAsDouble);
                            }
                            catch (NumberFormatException nfe) {
                                LOGGER.warn("could not parse field named " + key + " with value " + valueAsObject + " into a double, skipping");
                            }
                        }
                        else {
                            LOGGER.warn("could not parse field named " + key + " with value " + valueAsObject + " into a double, skipping");
                        }
                    }
                    else {
                        throw new IllegalStateException("datatype '" + declaredDatatype + "' declared in search config xml is not a valid datatype");
                    }


                    // The unique id is the prefix plus the raw value, e.g. prefix "doc_" and value
                    // 42 give "doc_42". For a multi-valued field the last value wins.
                    if (key.equals(documentTypeConfig.get("unique_id_field"))) {
                        solrDoc.setField("__id", "" + documentTypeConfig.get("unique_id_prefix") + valueAsObject);
                    }
                }
            } //end of fields of this item


            // __type is always set, even if the item has no fields that map to Solr fields.
            solrDoc.setField("__type", documentTypeConfig.get("type_field_value"));


            //collect the values of all non-internal fields into the catch-all __text field.
            final List<Object> theTextList = new ArrayList<Object>();
            // Only the output fields without a "__" prefix feed __text, so typed copies such as
            // __long_ and __date_ are left out.
            for (SolrInputField sif : solrDoc.values()) {
                if (sif.getName().startsWith("__"))
                    continue;

                if (sif.getValueCount() == 1) {
                    theTextList.add(sif.getValue());
                }
                else if (sif.getValueCount() > 1) {
                    theTextList.addAll(sif.getValues());
                }
            }
            solrDoc.setField("__text", theTextList);


            solrDocList.add(solrDoc);
        } //end of iterating over the items



        //feed them into solr
        if (solrDocList.size() > 0) {
            // Batches of up to 5 documents are committed within 15000 ms. Larger batches are added
            // without a commit hint.
            if (solrDocList.size() <= 5) {
                UpdateResponse ur = solrServer.add(solrDocList, 15000); //will commit within 15 seconds
                if (LOGGER.isDebugEnabled())
                    LOGGER.debug("add (commitwithin) response: " + ur);
            } else {
                UpdateResponse ur = solrServer.add(solrDocList);
                LOGGER.debug("add response: " + ur);
            }


            setNumOfItemsIndexed(getNumOfItemsIndexed() + solrDocList.size());
        }

        return solrDocList.size();
    }



    /**
     * Turn an ISO 8601 date string into a <code>Date</code> object.
     * @param string the string that should resolve to a date.
     * @return the date 'string' as a <code>Date</code> object, or null if it could not be parsed.
     */
    private Date convert(String string) {
		if (string == null || string.trim().length() == 0) return null;

		Calendar cal;
		try {
            //insert the missing colon into a timezone offset such as '+0200'.
            string = timezoneWithoutSeparatorPattern.matcher(string).replaceFirst("$1:$2");
            cal = DatatypeConverter.parseDateTime(string); //can't accept a timezone that is missing a colon in the offset, e.g. -0500
		}
		catch (Exception e) {
			LOGGER.warn("String " + string + " could not be parsed into an ISO 8601 date, returning null");
			return null;
		}


		return cal.getTime();
    }
}
