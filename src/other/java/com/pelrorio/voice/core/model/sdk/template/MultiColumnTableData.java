/*
 * Holds the data for a multi-column table and checks its shape. Jackson fills the fields from JSON
 * keys such as "ColumnCount" and "ContentRows". sanityCheck then requires the column count to be
 * at most four, and requires the header and each content row to have exactly that many entries.
 * The header and the rows may each be absent, and only a list that is present is measured.
 */
package com.pelrorio.voice.core.model.sdk.template;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.pelrorio.voice.java.sanity.MustExist;
import com.pelrorio.voice.java.sanity.SanityCheck;
import com.pelrorio.voice.java.sanity.SanityCheckable;
import com.pelrorio.voice.java.sanity.SanityException;

import java.util.List;

@SanityCheck
public class MultiColumnTableData extends ActionableTemplateData implements SanityCheckable {

    /**
     * Upper bound for ColumnCount, so a count of 4 passes and a count of 5 is rejected.
     */
    private static final int COLUMN_COUNT_MAX = 4;

    /**
     * Required count that every size check below is measured against.
     */
    @MustExist
    @JsonProperty("ColumnCount")
    Integer columnCount;

    @JsonProperty("ColumnStretch")
    String columnStretch;

    @JsonProperty("ContentDivider")
    Boolean contentDivider;

    @JsonProperty("Header")
    List<MultiColumnTableTextItem> header;

    @JsonProperty("ContentRows")
    List<MultiColumnTableContentRow> contentRows;

    /**
     * Kept as a raw JSON tree, so it is stored in whatever shape arrives rather than bound to a
     * model class.
     */
    @JsonProperty("ActionAndroidIntent")
    JsonNode actionAndroidIntent;

    @JsonProperty("ActionURIs")
    List<String> actionUris;

    public Integer getColumnCount() {
        return columnCount;
    }

    public void setColumnCount(Integer columnCount) {
        this.columnCount = columnCount;
    }

    public String getColumnStretch() {
        return columnStretch;
    }

    public void setColumnStretch(String columnStretch) {
        this.columnStretch = columnStretch;
    }

    public Boolean getContentDivider() {
        return contentDivider;
    }

    public void setContentDivider(Boolean contentDivider) {
        this.contentDivider = contentDivider;
    }

    public List<MultiColumnTableTextItem> getHeader() {
        return header;
    }

    public void setHeader(List<MultiColumnTableTextItem> header) {
        this.header = header;
    }

    public List<MultiColumnTableContentRow> getContentRows() {
        return contentRows;
    }

    public void setContentRows(List<MultiColumnTableContentRow> contentRows) {
        this.contentRows = contentRows;
    }

    @Override
    public void sanityCheck() throws SanityException {
        // The cap is checked first, so a count of 5 fails here even when the header and rows also
        // have 5 entries.
        if (columnCount > COLUMN_COUNT_MAX) {
            throw new SanityException("You can only have "
                    + COLUMN_COUNT_MAX
                    + " number of columns, given "
                    + columnCount);
        }
        // Sizes must match exactly: with a count of 3, a header of 2 or 4 items throws. size() is
        // an int, so columnCount is unboxed and the values are compared.
        if (header != null &&
                header.size() != columnCount)
            throw new SanityException("The \"Header\" JSON Array must match the count" +
                    " specified in \"ColumnCount\" "
                    + columnCount);
        // Missing rows are accepted, like a missing header.
        if (contentRows == null)
            return;
        // Rows are checked in order and the first mismatch throws: with a count of 3, a row
        // holding 4 columns fails.
        for (MultiColumnTableContentRow row : contentRows) {
            if (row.getColumns().size() != columnCount)
                throw new SanityException("Each \"Column\" JSON Array must match the count" +
                        " specified in \"ColumnCount\" "
                        + columnCount);
        }
    }
}
