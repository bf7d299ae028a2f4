// Stand-in for the host platform (kd.bos): a bill's main table definition.
package kd.bos.entity.botp.runtime;

public class TableDefine {
    private final Long tableId;

    public TableDefine(Long tableId) {
        this.tableId = tableId;
    }

    public Long getTableId() {
        return tableId;
    }
}
