// Stand-in for the host platform (kd.bos): deletes objects matching filters from the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.HostStore;
import kd.bos.servicehelper.QueryServiceHelper;

public class DeleteServiceHelper {
    /** Removes the matching objects; returns how many. */
    public static synchronized int delete(String entity, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", filters)) {
            ids.add(row.get("id"));
        }
        List<DynamicObject> stored = HostStore.all().get(entity);
        if (ids.isEmpty() || stored == null) {
            return 0;
        }
        QFilter hit = new QFilter("id", "in", ids);
        int before = stored.size();
        stored.removeIf(obj -> hit.test(obj::get));
        BusinessDataServiceHelper.removeCache(entity, ids);
        return before - stored.size();
    }
}
