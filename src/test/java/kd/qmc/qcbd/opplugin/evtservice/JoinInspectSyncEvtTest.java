/*
 * Fires qcbd_join entity events and checks that JoinInspectSyncEvt follows each listed join record
 * to its source bill (srcbillentity, srcbillid). There it sets joininspectstatus on the joint
 * inspection items, Y on audit and N on unaudit, before calling the IJoinInspectAuditService
 * extension. The Hook stores its arguments plus the first qcbd_inc item's status in the static
 * seen, which fire returns after checking the event id answer.
 */
package kd.qmc.qcbd.opplugin.evtservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import kd.bos.bec.model.EntityEvent;
import kd.bos.servicehelper.HostStore;
import kd.qmc.qcbd.HostFixture;
import kd.qmc.qcbd.mservice.api.IJoinInspectAuditService;

class JoinInspectSyncEvtTest {
    static String seen;

    /** Extension hook (test META-INF/services): notes its arguments and the status already set. */
    public static class Hook implements IJoinInspectAuditService {
        public void updateMeasureItemLater(String entity, Set<Long> ids, String op) {
            // The ids pass through a TreeSet so the string does not depend on set order.
            seen = entity + new TreeSet<>(ids) + op + (HostStore.list("qcbd_inc").isEmpty() ? "" : st("inc", 0, 0, 0));
        }
    }

    static String st(String e, int bill, int row, int item) {
        return HostStore.list("qcbd_" + e).get(bill).getDynamicObjectCollection("matintoentity").get(row)
                .getDynamicObjectCollection("inspsubentity").get(item).getString("joininspectstatus");
    }

    static Object fire(String op, String... keys) {
        EntityEvent ev = new EntityEvent();
        ev.setEntityNumber("qcbd_join");
        ev.setBusinesskeys(Arrays.asList(keys));
        ev.setOperation(op);
        assertEquals(ev.getEventId(), new JoinInspectSyncEvt().handleEvent(ev));
        return seen;
    }

    @Test
    void auditMarksJointItemsOfSourceBillsThenCallsHook() {
        HostFixture.load("{data:{qcbd_inc:[{id:11,matintoentity:[{id:111,inspsubentity:[{id:1,isjoininspect:true},"
                + "{id:2,isjoininspect:false}]},{id:112,inspsubentity:[{id:3,isjoininspect:true}]}]},"
                + "{id:12,matintoentity:[{id:121,inspsubentity:[{id:4,isjoininspect:true}]}]}],"
                + "qcbd_prc:[{id:21,matintoentity:[{id:211,inspsubentity:[{id:5,isjoininspect:true}]}]}],"
                + "qcbd_join:[{id:31,srcbillentity:'qcbd_inc',srcbillid:11},{id:32,srcbillentity:'qcbd_prc',"
                + "srcbillid:21},{id:33,srcbillentity:'qcbd_inc',srcbillid:12},{id:34,srcbillentity:'',srcbillid:12}]}}");
        // Record 34 has an empty source entity: it is still passed to the hook but changes no
        // bill. Item 2 of bill 11 stays null because it is not joint, and bill 12 is untouched
        // because 33 was not fired.
        assertEquals("qcbd_join[31, 32, 34]auditY", fire("audit", "31", "32", "34"));
        assertEquals("Y|null|Y|null|Y", st("inc", 0, 0, 0) + "|" + st("inc", 0, 0, 1) + "|" + st("inc", 0, 1, 0)
                + "|" + st("inc", 1, 0, 0) + "|" + st("prc", 0, 0, 0));
        // Unaudit of 31 and 33 turns bills 11 and 12 to N, while bill 21 keeps Y.
        assertEquals("qcbd_join[31, 33]unauditN", fire("unaudit", "31", "33"));
        assertEquals("N|N|N|Y", st("inc", 0, 0, 0) + "|" + st("inc", 0, 1, 0) + "|" + st("inc", 1, 0, 0)
                + "|" + st("prc", 0, 0, 0));
    }
}
