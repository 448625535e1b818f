package org.mule.routing.outbound;

import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;

/**
 * Gives access to the rows of an xls sheet, each row as a map of cells.
 */
public interface XlsSplitter
{
    /**
     * Returns the following row as a map of cells; check hasNext before calling.
     */
    public Map<String, HSSFCell> getNextRow();

    public boolean hasNext();
    
    public Map<String, HSSFCell> getRowRange(int startRow, int endRow);
    
    public Map<String, HSSFCell> getSelectedRows(List<Integer> positions);
    
}
