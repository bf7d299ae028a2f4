// Stand-in for the host platform (kd.bos): the organization service; reads relations from store entity bos_org_relation.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.HostStore;

public class OrgUnitServiceHelper {
    /** The orgs the org relates to from one view to the other (a blank view type matches any), plus itself when withSelf. */
    public static List<Long> getAllToOrg(String fromView, String toView, Long orgId, boolean withSelf) {
        Set<Long> out = new LinkedHashSet<>();
        List<DynamicObject> rels = HostStore.all().get("bos_org_relation");
        if (rels != null && orgId != null) {
            for (DynamicObject rel : rels) {
                if (view(fromView, rel.getString("fromviewtype")) && view(toView, rel.getString("toviewtype"))
                    && rel.get("fromorg") != null && rel.getLong("fromorg") == orgId && rel.get("toorg") != null) {
                    out.add(rel.getLong("toorg"));
                }
            }
        }
        if (withSelf && orgId != null) {
            out.add(orgId);
        }
        return new ArrayList<>(out);
    }

    private static boolean view(String asked, String stored) {
        return asked == null || asked.trim().isEmpty() || stored == null || stored.trim().isEmpty()
            || asked.trim().equals(stored.trim());
    }
}
