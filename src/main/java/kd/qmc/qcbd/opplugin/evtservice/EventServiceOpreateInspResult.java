/*
 * An event service plugin type that declares no members of its own.
 */
package kd.qmc.qcbd.opplugin.evtservice;

import kd.bos.bec.api.IEventServicePlugin;

public class EventServiceOpreateInspResult implements IEventServicePlugin {


}
