/*
 * Makes sure the directory named by the XSYSTEM_ANNEX_FREEHOME setting exists at startup. Unlike
 * the restrict home, this path is used as configured and not resolved against the system real
 * path.
 */
package jt.classic.system.annex;

import java.io.File;

import jt.classic.system.ISystemException;
import jt.classic.system.init.AbstractInitializtion;

import org.limp.basework.console.XSystemConfig;

/**
 * 创建附件的放置主目录
 */
public class AnnexFreeHomeInitializtion extends AbstractInitializtion
{
	/**
	 * Read once when the initializer is constructed, so later configuration changes are not seen.
	 */
	private String freehome = (String)XSystemConfig.config().getProperty("XSYSTEM_ANNEX_FREEHOME");

	@Override
	public void load() throws ISystemException
	{
		File free = new File(freehome);
		if (!free.exists())
    	{
			// mkdirs also creates missing parent folders. Failure aborts initialization with an
			// ISystemException.
			if (!free.mkdirs())
			{
				throw new ISystemException("can't create annex restrict folder ['" + freehome + "'].");
			}
    	}
	}
	
	/**
	 * Reload and reset do nothing, so the directory is only checked by load.
	 */
	@Override
	public void reload() throws ISystemException
	{
		
	}
	
	@Override
	public void reset() throws ISystemException
	{
		
	}
}
