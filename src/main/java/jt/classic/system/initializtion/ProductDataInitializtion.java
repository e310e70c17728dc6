package jt.classic.system.initializtion;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;

import jt.classic.system.ISystem;
import jt.classic.system.ISystemException;
import jt.classic.system.database.SystemDataSource;
import jt.classic.system.init.AbstractInitializtion;

import org.limp.basework.console.XSystemConfig;
import org.limp.mine.DataTrimmer;
import org.limp.mine.FileTool;
import org.limp.mine.StringTool;

/**
 * Runs the start data in productloading.sql (next to productloading.xml, under
 * XSYSTEM_SYSTEM_HOME/PRODUCT-LOADING): rows the code needs but never writes itself. Mounted after
 * BaseProductInitializtion. The statements are committed together; a failure is reported and the
 * start goes on, as BaseProductInitializtion does.
 */
public class ProductDataInitializtion extends AbstractInitializtion {

	@Override
	public void load() throws ISystemException {
		String syshome = (String) XSystemConfig.config().getProperty("XSYSTEM_SYSTEM_HOME");
		String productinit = StringTool.checkString(XSystemConfig.config().getProperty("PRODUCT-LOADING"));
		File file = new File(new File(syshome, FileTool.wash(productinit, null)), "productloading.sql");
		if (!file.exists()) {
			return;
		}
		Connection conn = null;
		try {
			String sql = new String(Files.readAllBytes(file.toPath()), "UTF-8");
			conn = SystemDataSource.getInstance().getConnection();
			if (!new DataTrimmer(conn).executeBatch(sql)) {
				throw new ISystemException("productloading.sql: a statement failed.");
			}
			conn.commit();
		} catch (Exception ex) {
			SystemDataSource.rollbackConnection(conn);
			ISystem.catchException(this, ex);
		} finally {
			SystemDataSource.closeConnection(conn);
		}
	}
}
