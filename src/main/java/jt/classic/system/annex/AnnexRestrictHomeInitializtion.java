/*
 * Creates, at startup, the restricted attachment directory and a "temp-store" directory, both
 * resolved under the XSYSTEM_REALPATH setting. Each is created with its parent folders only if it
 * is missing. A failure to create either one stops initialization with an ISystemException naming
 * the absolute path.
 */
package jt.classic.system.annex;

import java.io.File;

import jt.classic.system.ISystemException;
import jt.classic.system.init.AbstractInitializtion;

import org.limp.basework.console.XSystemConfig;

/**
 * 创建附件的放置主目录
 */
public class AnnexRestrictHomeInitializtion extends AbstractInitializtion
{
	private String realpath = (String)XSystemConfig.config().getProperty("XSYSTEM_REALPATH");
	private String restricthome = (String)XSystemConfig.config().getProperty("XSYSTEM_ANNEX_RESTRICTHOME");

	@Override
	public void load() throws ISystemException
	{
		// The configured restrict home is taken relative to the real path, so a setting of "annex"
		// yields a folder named annex inside the real path.
		File restrict = new File(realpath, restricthome);
		
		if (!restrict.exists())
    	{
			if (!restrict.mkdirs())
			{
				throw new ISystemException("can't create annex restrict folder '" + restrict.getAbsolutePath() + "'.");
			}
    	}
		
		// The temporary store has a fixed name and does not depend on the restrict home setting.
		File temp = new File(realpath, "temp-store");
		if (!temp.exists())
		{
			if (!temp.mkdirs())
			{
				throw new ISystemException("can't create annex temporary folder '" + temp.getAbsolutePath() + "'.");
			}
		}
	}
	
	/**
	 * Reload and reset do nothing, so both folders are only ensured by load.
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
