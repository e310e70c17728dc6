/*
 * Stamps a bean's resource map with DateTrimmer.getYMDHMS timestamps as a SimpleBeanMachining hook
 * and returns the same bean, so callers see the change in the object they passed in.
 */
package jt.classic.system.object.machining;

import java.sql.Connection;

import org.limp.basework.SimpleBean;
import org.limp.basework.SimpleBeanMachining;
import org.limp.basework.Table;
import org.limp.basework.impl.CommonBean4HSQ;
import org.limp.mine.DateTrimmer;

public class ObjectMachining implements SimpleBeanMachining {

	public ObjectMachining() {
		super();
	}

	/*
	 * 新建时(type为0)写入创建时间，每次都刷新更新时间
	 */
	public SimpleBean machining(SimpleBean bean, Table table, CommonBean4HSQ cbh,
			Connection conn, int type) {
		if(type == 0) bean.getResource().put("ocreatetime",DateTrimmer.getYMDHMS());
		bean.getResource().put("oupdatetime",DateTrimmer.getYMDHMS());
		return bean;
	}

}
