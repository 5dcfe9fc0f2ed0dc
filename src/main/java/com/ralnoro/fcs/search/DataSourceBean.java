/*
 * Holds five string settings for a data source and compares beans by value. Two beans holding
 * equal strings in all five fields are equal and share a hash code.
 */
package com.ralnoro.fcs.search;

/** @exclude */
final class DataSourceBean {
    private String fetcherClass;
    private String itemsProperty;
    private String pullUrl;
    private String appendCasTicket;
    private String debugDisablePaging;


    /**
     * Stores the arguments as given without checking them, so all five must be non-null for equals
     * and hashCode to work.
     */
    public DataSourceBean(final String fetcherClass,
                          final String itemsProperty,
                          final String pullUrl,
                          final String appendCasTicket,
                          final String debugDisablePaging) {
        this.fetcherClass = fetcherClass;
        this.itemsProperty = itemsProperty;
        this.pullUrl = pullUrl;
        this.appendCasTicket = appendCasTicket;
        this.debugDisablePaging = debugDisablePaging;
    }


    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final DataSourceBean that = (DataSourceBean) o;

        // Each field is dereferenced without a null check, so a null field throws
        // NullPointerException here rather than returning false.
        if (! appendCasTicket.equals(that.appendCasTicket)) return false;
        if (! debugDisablePaging.equals(that.debugDisablePaging)) return false;
        if (! fetcherClass.equals(that.fetcherClass)) return false;
        if (! itemsProperty.equals(that.itemsProperty)) return false;
        if (! pullUrl.equals(that.pullUrl)) return false;

        return true;
    }


    @Override
    public int hashCode() {
        // Folds in the same five fields that equals compares, multiplying by 31 each step, so
        // equal beans always hash alike.
        int result = fetcherClass.hashCode();
        result = 31 * result + itemsProperty.hashCode();
        result = 31 * result + pullUrl.hashCode();
        result = 31 * result + appendCasTicket.hashCode();
        result = 31 * result + debugDisablePaging.hashCode();
        return result;
    }
}
