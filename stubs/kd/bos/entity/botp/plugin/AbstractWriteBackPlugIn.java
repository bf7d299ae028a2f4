// Stand-in for the host platform (kd.bos): base class of write-back (BOTP) plug-ins.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterExcessCheckEventArgs;

/** Hooks of a write-back to a source bill; empty here. */
public abstract class AbstractWriteBackPlugIn {
    private MainEntityType targetSubMainType;

    public void afterExcessCheck(AfterExcessCheckEventArgs e) {
    }

    public MainEntityType getTargetSubMainType() {
        return targetSubMainType;
    }

    public void setTargetSubMainType(MainEntityType targetSubMainType) {
        this.targetSubMainType = targetSubMainType;
    }
}
