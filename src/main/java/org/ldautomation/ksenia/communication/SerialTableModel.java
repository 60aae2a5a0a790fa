/*
 * The device table: one row a SerialPortWrapper, showing its port or address, the device that
 * answered, its firmware version and whether the last probe reached it.
 */
package org.ldautomation.ksenia.communication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.swing.table.AbstractTableModel;

public class SerialTableModel extends AbstractTableModel {

    private static final String[] columns = {"Port", "Device", "Version", "State"};

    /** Rows are added and cleared by the callers, then announced with fireTableDataChanged. */
    private final List<SerialPortWrapper> data = Collections.synchronizedList(new ArrayList<SerialPortWrapper>());

    public List<SerialPortWrapper> getData() {
        return data;
    }

    @Override
    public int getRowCount() {
        return data.size();
    }

    @Override
    public int getColumnCount() {
        return columns.length;
    }

    @Override
    public String getColumnName(int column) {
        return columns[column];
    }

    @Override
    public Object getValueAt(int row, int column) {
        SerialPortWrapper spw = data.get(row);
        switch (column) {
            case 0: return spw.port;
            case 1: return spw.device;
            case 2: return spw.version;
            default: return spw.isEmpty() ? "Offline" : "Online";
        }
    }
}
