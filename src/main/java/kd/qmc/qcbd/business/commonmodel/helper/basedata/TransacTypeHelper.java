package kd.qmc.qcbd.business.commonmodel.helper.basedata;

import java.util.Arrays;
import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 检验事务类型帮助类
 */
public class TransacTypeHelper {

    private static final String ENTITY = "qcbd_transactype";

    private TransacTypeHelper() {
    }

    /**
     * The default, enabled transaction type of the org and business type with the lowest number,
     * loaded whole (inspsampprojflag, ckvalflag, sampnumrule); null when there is none.
     */
    public static DynamicObject getFirstDefaultTransacType(Long orgId, Long bizTypeId) {
        // All four conditions must hold. More than one default type can still match, so the lowest
        // number is chosen below.
        QFilter filter = new QFilter("createorg", "=", orgId)
                .and("biztype", "=", bizTypeId)
                .and("isdefault", "=", Boolean.TRUE)
                .and("enable", "=", Boolean.TRUE);
        DynamicObject[] types = BusinessDataServiceHelper.load(ENTITY,
                "id,number,inspsampprojflag,ckvalflag,sampnumrule", filter.toArray());
        // Numbers compare as strings, so "10" sorts before "9". A null number sorts last, and no
        // match gives null.
        return Arrays.stream(types)
                .min(Comparator.comparing((DynamicObject x) -> x.getString("number"),
                        Comparator.nullsLast(Comparator.naturalOrder())))
                .orElse(null);
    }
}
