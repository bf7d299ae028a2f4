// Stand-in for the host platform (kd.bos): the id of a linked bill row (its main table).
package kd.bos.entity.botp.runtime;

public class BFRowId {
    private final Long mainTableId;

    public BFRowId(Long mainTableId) {
        this.mainTableId = mainTableId;
    }

    public Long getMainTableId() {
        return mainTableId;
    }
}
