package com.ralnoro.fcs.search;

import java.util.List;

import org.apache.solr.client.solrj.SolrServer;

/**
 * The default indexer of a document type: the items go to Solr as they are, through the field
 * mapping of {@link Indexer}.
 */
public final class GenericIndexer extends Indexer {

    public GenericIndexer() {
    }


    /**
     * Indexes the whole list in one call and returns the count from indexImpl.
     */
    @Override
    public int index(final List items, final SolrServer solrServer) throws Exception {
        return indexImpl(items, solrServer);
    }
}
