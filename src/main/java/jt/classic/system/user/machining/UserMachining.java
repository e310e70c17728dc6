/*
 * Before a user bean is persisted, replaces its "pwd" resource value with the output of
 * EncryptTool.encryptString. Beans without a "pwd" key pass through unchanged. The table,
 * connection and type arguments play no part.
 */
package jt.classic.system.user.machining;

import java.sql.Connection;

import org.limp.basework.SimpleBean;
import org.limp.basework.SimpleBeanMachining;
import org.limp.basework.Table;
import org.limp.basework.impl.CommonBean4HSQ;
import org.limp.mine.EncryptTool;
import org.limp.mine.StringTool;

/**
 * <p>Title: 用户中心信息持久化加工</p>
 * <p>Description: 用户中心信息持久化加工</p>
 */
public class UserMachining
    implements SimpleBeanMachining {

  public UserMachining() {
  }

  public SimpleBean machining(SimpleBean bean, Table table, CommonBean4HSQ cbh,
                              Connection conn, int type) {
      
      if (bean.getResource().containsKey("pwd")) {
          // The value is normalised with checkString before encryption and written back under the
          // same key.
          String pwd = StringTool.checkString((Object) bean.getResource().get("pwd"));
          String encryptPwd = EncryptTool.encryptString(pwd);
          bean.getResource().put("pwd", encryptPwd);
      }

      return bean;
  }
}
